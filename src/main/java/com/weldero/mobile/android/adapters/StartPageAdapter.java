/*
 * Lists start-page choices in a ListView; each row has a title and an icon that is visible only
 * when the model reports itself selected. Views are recycled through convertView with a
 * StartPageViewHolder kept in the tag. getView sets both the text and the icon visibility on each
 * call, so a reused row never keeps the previous row's mark. The adapter shows the isSelected
 * flags as given and does not limit how many rows are selected.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

public class StartPageAdapter extends BaseAdapter
{
    public static final String TAG = StartPageAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<StartPageRowModel> mDataSource;

    public StartPageAdapter(Context context, ArrayList<StartPageRowModel> items)
    {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches the title and icon views of one row so a reused view skips findViewById.
     */
    private static class StartPageViewHolder
    {
        TextView titleView;
        ImageView selectedIconView;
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
        StartPageViewHolder holder;
        View view;

        if (convertView == null)
        {
            view = mInflater.inflate(R.layout.settings_startpage_list_item, parent, false);
            holder = new StartPageViewHolder();

            holder.titleView = view.findViewById(R.id.startpage_display_title);
            holder.selectedIconView = view.findViewById(R.id.startpage_list_item_selected);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (StartPageViewHolder) view.getTag();
        }

        TextView titleTextView = holder.titleView;
        ImageView selectedIconView = holder.selectedIconView;

        StartPageRowModel model = (StartPageRowModel) getItem(position);
        titleTextView.setText(model.getDisplayTitle());
        // INVISIBLE keeps the icon's space reserved, so the row layout does not shift when the
        // selection changes.
        selectedIconView.setVisibility(model.isSelected() ?
            View.VISIBLE :
            View.INVISIBLE);

        return view;
    }

}
