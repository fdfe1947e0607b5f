/*
 * Binds SettingsRowModel rows to a ListView with one layout that shows a title and an optional
 * subtitle. Each inflated view keeps a SettingsViewHolder in its tag, so a recycled convertView
 * skips the view lookups. Because a recycled row keeps its previous state, getView sets the
 * subtitle's visibility on every call.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter
{
    public static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<SettingsRowModel> mDataSource;

    public SettingsAdapter(Context context, ArrayList<SettingsRowModel> items)
    {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches the two text views of one row so a reused view skips findViewById.
     */
    private static class SettingsViewHolder
    {
        TextView titleView;
        TextView subtitleView;
    }

    @Override
    public int getCount()
    {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SettingsViewHolder holder;
        View view;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            view = mInflater.inflate(R.layout.settings_list_item, parent, false);
            holder = new SettingsViewHolder();
            holder.titleView = view.findViewById(R.id.settings_display_title);
            holder.subtitleView = view.findViewById(R.id.settings_display_subtitle);

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (SettingsViewHolder) view.getTag();
        }

        TextView titleTextView = holder.titleView;
        TextView subtitleTextView = holder.subtitleView;

        SettingsRowModel model = (SettingsRowModel) getItem(position);
        titleTextView.setText(model.getDisplayTitle());
        if (!StringUtil.isNullOrEmpty(model.getSubtitle()))
        {
            subtitleTextView.setText(model.getSubtitle());
            // a recycled row may have hidden its subtitle
            subtitleTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE, unlike INVISIBLE, frees the subtitle's space, so a row with a null or empty
            // subtitle shows only its title.
            subtitleTextView.setVisibility(View.GONE);
        }

        return view;
    }
}
