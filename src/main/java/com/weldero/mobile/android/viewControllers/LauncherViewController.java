/*
 * Builds and keeps up one tile per app inside the app switcher container, each showing an icon,
 * the display name, a running indicator and an unread notification badge. Every tile is tagged
 * with its app name, which is how refreshTile, removeApp and setAppNotificationCount find it again
 * and how a click reports the app to the activity. refreshView rebuilds all tiles in the
 * launcher's order, while addApp inserts a single tile at a given position.
 */
package com.weldero.mobile.android.viewControllers;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.models.AppDataModel;

public class LauncherViewController extends ViewController {
	private LauncherController mLauncher = null;

	AWActivity mActivity = null;

	/**
	 * Binds to the app_switcher child of parentView rather than parentView itself, so mView is
	 * that container and all tiles go into it.
	 */
	public LauncherViewController(AWActivity activity, ViewGroup parentView,
			LauncherController launcher) {
		mLauncher = launcher;
		mActivity = activity;

		// set the container view and bind to it
		ViewGroup view = (ViewGroup) parentView
				.findViewById(R.id.app_switcher);
		bindToView(view);
	}

	@Override
	protected void addEventListeners() {
		// nothing to do here as event handlers are added directly to each app
		// tile
	}

	/**
	 * The tag is read at click time, so a tile reconfigured for another app launches the app it
	 * currently shows.
	 */
	private void addClickHandler(final View tile) {
		tile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchApp((String) tile.getTag());
			}
		});
	}

	private void configureTile(AppDataModel data, View tileView) {
		// set app icon
		ImageView appIcon = (ImageView) tileView
				.findViewById(R.id.app_tile_icon);
		// Prefers the thumbnail and otherwise falls back to the full icon file for the same app
		// name.
		Uri iconUri = Uri.fromFile((AWContainerApp.mFileManager
				.hasAppIconThumbnail(data.name)
				? AWContainerApp.mFileManager.getAppIconThumbnail(data.name)
				: AWContainerApp.mFileManager.getAppIconFile(data.name)));
		appIcon.setImageURI(iconUri);

		TextView appName = (TextView) tileView
				.findViewById(R.id.app_tile_name);
		appName.setText(data.displayName);

		// set running indicator (invisible for an inactive app)
		tileView.findViewById(R.id.app_tile_run).setVisibility(
				(mLauncher.isRunning(data.name) ? View.VISIBLE
						: View.INVISIBLE));

		// save common properties
		tileView.setTag(data.name);

		// add event handler
		addClickHandler(tileView);

		// set app notification count
		int count = AWContainerApp.mNotificationsData
				.getUnreadNotificationCountForApp(data.name);

		TextView notifyCountTxt = (TextView) tileView
				.findViewById(R.id.app_tile_notify_count);

		// The badge view may be absent from the layout; a count of zero or less uses GONE, so the
		// badge takes no space.
		if (notifyCountTxt != null) {
			if (count > 0) {
				notifyCountTxt.setText(String.valueOf(count));
				notifyCountTxt.setVisibility(View.VISIBLE);
			} else {
				notifyCountTxt.setVisibility(View.GONE);
			}
		}
	}

	private View createTile(String appName) {

		AppDataModel data = AWContainerApp.mAppsListData.get(appName);

		// init app tile
		View appTile = mActivity.getLayoutInflater().inflate(
				R.layout.app_switcher_tile, mView, false);

		// configure the tile
		configureTile(data, appTile);

		return appTile;
	}

	/**
	 * Does nothing when no launcher was supplied; otherwise passes the app name on to the
	 * activity.
	 */
	private void launchApp(String id) {
		if (mLauncher == null)
			return;

		if (mActivity != null) {
			mActivity.appLaunched(id);
		}
	}

	/**
	 * index is a child position in the container, so it must lie between 0 and the current tile
	 * count.
	 */
	public void addApp(String appName, int index) {
		View tile = createTile(appName);
		mView.addView(tile, index);
	}

	public void refreshTile(String appName) {
		AppDataModel data = AWContainerApp.mAppsListData.get(appName);
		// Matches the tag set in configureTile; an app with no tile is skipped.
		View tile = mView.findViewWithTag(appName);

		if (tile != null) {
			configureTile(data, tile);
		}
	}

	@Override
	public void refreshView() {
		// Clears the old tiles first so the rebuild does not duplicate them; null names from the
		// launcher are skipped and leave no gap.
		mView.removeAllViews();

		for (int i = 0; i < mLauncher.getAppCount(); i++) {
			String appName = mLauncher.getAppName(i);
			if (appName != null) {
				View tile = createTile(appName);
				mView.addView(tile);
			}
		}
	}

	public void removeApp(String name) {
		View view = mView.findViewWithTag(name);
		if (view != null) {
			mView.removeView(view);
		}
	}

	/**
	 * Changes only the badge; for example, a count of 0 hides a badge reading "3" without clearing
	 * its text.
	 */
	public void setAppNotificationCount(String appName, int count) {

		ViewGroup appTile = (ViewGroup) mView.findViewWithTag(appName);

		if (appTile != null) {
			TextView notifyCountTxt = (TextView) appTile
					.findViewById(R.id.app_tile_notify_count);

			if (notifyCountTxt != null) {
				if (count > 0) {
					notifyCountTxt.setText(String.valueOf(count));
				}

				notifyCountTxt.setVisibility(count > 0 ? View.VISIBLE
						: View.GONE);

			}
		}
	}
}
