package com.weldero.mobile.android.viewControllers;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppSorterActivity;
import com.weldero.mobile.android.models.AppDataModel;

import java.util.ArrayList;
import java.util.Set;

public class AppSorterViewController extends ViewController {
	private AppSorterActivity mActivity;
	private DragSortController mDragSortController;
	private DragSortListView mListView;
	private DragSortListView.DropListener mDropListener;

	private AppSorterAdapter mAdapter;
	private ArrayList<String> mAppList;

	public AppSorterViewController(AppSorterActivity activity, ViewGroup view) {
		mActivity = activity;

		// prepare a ordered app list first
		initAppList();

		// do the binding
		bindToView(view);
	}

	/**
	 * Builds mAppList from the favourite apps, ordered by listOrder. Non-favourites and negative
	 * orders are skipped. Each order must be below the total app count, or the write into
	 * tempArray goes out of bounds. When two apps share an order, the one iterated last keeps the
	 * slot.
	 */
	private void initAppList() {
		Set<String> apps = AWContainerApp.mAppsListData.keySet();
		int count = apps.size();

		mAppList = new ArrayList<String>(count);

		String[] tempArray = new String[count];
		int maxIndex = -1;

		for (String app : apps) {
			AppDataModel appData = AWContainerApp.mAppsListData.get(app);
			if (appData.isFavourite) {
				int order = appData.listOrder;
				if (order >= 0) {
					// update temp array in the correct position to have the
					// right order
					tempArray[order] = appData.name;

					// update the maximum array index
					if (order > maxIndex) {
						// Orders 2, 0, 1 fill slots 0 to 2 and leave maxIndex at 2, so three names
						// are copied.
						maxIndex = order;
					}
				}
			}
		}

		// populate mAppList with ordered app list
		for (int i = 0; i <= maxIndex; i++) {
			if (tempArray[i] != null) {
				mAppList.add(tempArray[i]);
			}
		}
	}

	/**
	 * Writes each app's list position back as its listOrder, so the next initAppList rebuilds the
	 * same order. The cache file is rewritten per app, and the launcher reloads its list before
	 * this activity closes.
	 */
	private void saveOrderAndExit() {
		// store the current list order in each AppDataModel
		for (int i = 0; i < mAppList.size(); i++) {
			String appName = mAppList.get(i);
			AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
			appData.listOrder = i;

			// update the app cache file to store the new app list order
			AWContainerApp.mAppListController.updateAppCacheFile(appName);
		}

		// request launchers app list to refresh its UI as the app list
		// order might have changed
		AWContainerApp.mLauncher.initAppList();

		// exit the current activity
		mActivity.finish();
	}

	private void setIconImage(String appName, ImageView imgView) {
		// When no icon file exists, the image view is left as it was.
		if (AWContainerApp.mFileManager.hasAppIconFile(appName)) {
			Uri iconUri = Uri.fromFile(AWContainerApp.mFileManager
					.getAppIconFile(appName));
			imgView.setImageURI(iconUri);
		}
	}

	private void setUpListView() {
		mListView = mView.findViewById(R.id.app_sorter_list);

		// The adapter is created and attached only once, and only when both the list view and
		// mAppList exist.
		if (mListView != null && mAppList != null) {
			if (mAdapter == null) {
				mAdapter = new AppSorterAdapter();
				mListView.setAdapter(mAdapter);
			}

			// prepare a drop listener
			mDropListener = new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					// Removes the name by value and reinserts it at the target index. For example,
					// [A, B, C] with drop(0, 2) becomes [B, C, A].
					if (from != to) {
						String item = mAppList.get(from);

						mAppList.remove(item);
						mAppList.add(to, item);

						// update the list UI
						mAdapter.notifyDataSetChanged();
					}

				};
			};

			// configure the drag controller on the item base view
			mDragSortController = new DragSortController(mListView);
			mDragSortController.setDragHandleId(R.id.app_sort_item_base);
			mDragSortController.setDragInitMode(1);
			mDragSortController.setRemoveEnabled(false);
			mDragSortController.setSortEnabled(true);

			mListView.setDropListener(mDropListener);
			mListView.setFloatAlpha(0.5f);
			mListView.setFloatViewManager(mDragSortController);
			mListView.setOnTouchListener(mDragSortController);
			mListView.setDragEnabled(true);
		}
	}

	protected void addEventListeners() {
		// prepare event handler to exit the app sorter without saving
		ImageButton btnCancel = (ImageButton) mView
				.findViewById(R.id.app_sorter_cancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.finish();
			}
		});

		// prepare event handler to save order and exit
		ImageButton btnSave = (ImageButton) mView
				.findViewById(R.id.app_sorter_save);

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveOrderAndExit();
			}
		});
	}

	public void configureItemView(AppDataModel data, View itemView) {
		// The tag holds the app name, which is the key into mAppsListData.
		itemView.setTag(data.name);

		TextView title = (TextView) itemView
				.findViewById(R.id.app_sort_item_title);
		title.setText(data.displayName);

		ImageView icon = (ImageView) itemView
				.findViewById(R.id.app_sort_item_icon);
		setIconImage(data.name, icon);

		TextView desc = (TextView) itemView
				.findViewById(R.id.app_sort_item_desc);
		desc.setText(data.description);
	}

	private class AppSorterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public Object getItem(int position) {
			String id = mAppList.get(position);
			return AWContainerApp.mAppsListData.get(id);
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the app name rather than the position, so it stays with the app
			// when the list is reordered.
			return mAppList.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppDataModel item = (AppDataModel) getItem(position);

			// reuse a view if one exist
			View v = ((convertView != null) ? convertView : mActivity
					.getLayoutInflater().inflate(R.layout.app_sorter_item,
							parent, false));

			// configure the view to represent the given data
			configureItemView(item, v);

			// return the completed view
			return v;
		}
	}

	@Override
	public void refreshView() {
		// The first refresh builds the list view and drag handling. Later refreshes only redraw
		// rows.
		if (mListView == null) {
			setUpListView();
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
}
