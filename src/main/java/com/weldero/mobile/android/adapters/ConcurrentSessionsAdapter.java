/*
 * Feeds the ConcurrentSessionActivity's session list to a RecyclerView. The adapter reads the list
 * from the activity on every count and bind instead of keeping its own, so list changes show once
 * the adapter is notified. Each card is inflated from concurrent_session_card_view and given the
 * activity, which the holder uses to reach the server address, the list and the continue button.
 */
package com.weldero.mobile.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;

public class ConcurrentSessionsAdapter extends RecyclerView.Adapter<ConcurrentSessionViewHolder>  {

    private ConcurrentSessionActivity activity;

    public ConcurrentSessionsAdapter(ConcurrentSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.activity.getSessionsList().size();
    }

    @Override
    public void onBindViewHolder(ConcurrentSessionViewHolder viewHolder, int position) {
        viewHolder.bind(this.activity.getSessionsList().get(position), position);
    }

    @Override
    public ConcurrentSessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.concurrent_session_card_view, parent, false);
        return new ConcurrentSessionViewHolder(view, activity);
    }

}
