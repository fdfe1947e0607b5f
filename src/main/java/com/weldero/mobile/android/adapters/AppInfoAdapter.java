/*
 * Binds AppInfoRowModel rows to a ListView with two row layouts. APP rows show a display name and
 * a version; every other type shows a single link label. getViewTypeCount and getItemViewType
 * report those two types, so the list only hands back a recycled view for a row of the same type.
 * The holder kept in each view's tag therefore always matches its layout.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppInfoRowModel;

import java.util.ArrayList;

public class AppInfoAdapter extends BaseAdapter
{
    public static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<AppInfoRowModel> mDataSource;

    public AppInfoAdapter(Context context, ArrayList<AppInfoRowModel> items)
    {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches the view lookups for one inflated row. versionView stays null in the link layout.
     */
    private static class AppInfoViewHolder
    {
        TextView displayNameView;
        TextView versionView;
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
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returns 0 for APP and 1 for every other type. The result must stay in the range 0 to
        // getViewTypeCount() - 1.
        return ((AppInfoRowModel) getItem(position)).getAppInfoType() == AppInfoController.AppInfoType.APP ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AppInfoViewHolder holder;
        View view;
        AppInfoRowModel model = (AppInfoRowModel) getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            holder = new AppInfoViewHolder();

            // The layout is fixed when the view is inflated. The list reuses a view only for a row of
            // the same view type, and only the APP layout sets versionView.
            if (model.getAppInfoType() == AppInfoController.AppInfoType.APP)
            {
                view = mInflater.inflate(R.layout.settings_app_info_list_item, parent, false);
                holder.versionView = view.findViewById(R.id.appinfo_app_version);
                holder.displayNameView = view.findViewById(R.id.appinfo_app_display_name);
            }
            else
            {
                // The link layout has only a label, so displayNameView is the only field set.
                view = mInflater.inflate(R.layout.settings_list_item_link, parent, false);
                holder.displayNameView = view.findViewById(R.id.settings_link);
            }

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (AppInfoViewHolder) view.getTag();
        }

        holder.displayNameView.setText(model.getAppDisplayName());

        // The type check matches the inflate choice, so versionView is only touched when the APP
        // layout created it.
        if (model.getAppInfoType() == AppInfoController.AppInfoType.APP)
        {
            holder.versionView.setText(model.getAppVersion());
        }

        return view;
    }
}
