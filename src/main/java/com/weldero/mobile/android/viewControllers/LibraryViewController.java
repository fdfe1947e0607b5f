/*
 * Runs the app library screen: a list of apps from AWContainerApp.mAppsListData, each row showing
 * an icon, name, description, a favourite star and an install, update or remove button.
 * refreshView rebinds the list, shows or hides the first-time welcome controls, creates the
 * adapter once and afterwards only notifies it, then refreshes the unread badges and header
 * buttons. Each row is tagged with its app name, so later callbacks (install progress, icon
 * download, failed reauthentication) find it with findViewWithTag and reconfigure it. An icon
 * comes from a saved thumbnail, else the full icon file, else a download; once a full icon has
 * been drawn, a draw listener posts a task that saves the view's drawing cache as the thumbnail.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.appControllers.AWCacheController;
import com.weldero.mobile.android.appControllers.AppDeleteController;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements AppDeleteController.AsyncResponse so the result of a deletion started in
 * removeApplication comes back through handleDeletedAppAsyncTaskCallback.
 */
public class LibraryViewController extends ViewController implements AppDeleteController.AsyncResponse {

    private static final String TAG = "LibraryViewController";

    private AWActivity mActivity = null;
    private ViewGroup mMainView = null;

    private ListView mListView = null;
    private AppListAdapter mAdapter = null;
    private AppListDataModel mAppList = null;

    /**
     * Set on each pull-to-refresh to whether the session is online; while it is true, setIconImage
     * skips cached icons for apps not yet in mRefreshedIcons.
     */
    private boolean mRefreshIcons = false;
    /**
     * Names of apps whose icon was downloaded since the last pull-to-refresh, so each icon is
     * forced to download at most once per refresh; it is created lazily if a row is bound before
     * any refresh.
     */
    private ArrayList<String> mRefreshedIcons = null;

    public SwipeRefreshLayout mSwipeContainer = null;

    /**
     * Removing the listener first stops later draws from posting more capture tasks. A null or
     * zero-height drawing cache means nothing usable was drawn, so no thumbnail is written; an
     * IOException from saving is only logged.
     */
    final void createImageThumbnail(ImageView view, String appName, ViewTreeObserver.OnDrawListener l) {
        view.getViewTreeObserver().removeOnDrawListener(l);
        view.setDrawingCacheEnabled(true);
        Bitmap bm = view.getDrawingCache();
        if (bm != null && bm.getHeight() > 0) {
            try {
                AWContainerApp.mFileManager.createAppIconThumbnail(bm, appName);
            } catch (IOException e) {
                DebugLog.d(TAG, "createImageThumbnail", e);
            }
        }
    }

    /**
     * Builds the prefix for the removal dialog message, for example displayName "Mail" gives
     * "Mail: ", and gives no prefix when the display name is null or empty.
     */
    public String appMessageRemovalPrefix(AppDataModel app) {
        String s = "";
        if (!StringUtil.isNullOrEmpty(app.displayName)) {
            s = app.displayName + ": ";
        }
        return s;
    }

    /**
     * Called only when a row shows the full-size icon file, so that the next draw of that view
     * produces a thumbnail for later binds.
     */
    private void prepareViewForThumbnail(String appName, ImageView imageView) {
        DebugLog.d(TAG, "Prepare view for thumbnail for app:" + appName);
        // Once the icon has been drawn, its drawing cache is stored as a thumbnail
        ThumbnailDrawListener listener = new ThumbnailDrawListener(this, imageView, appName);
        imageView.getViewTreeObserver().addOnDrawListener(listener);
    }

    /**
     * The main view must contain the library_list ListView; the list is bound to the shared app
     * list before the view is bound.
     */
    public LibraryViewController(AWActivity activity,  ViewGroup mainView) {
        mActivity = activity;
        mMainView = mainView;
        mListView = mMainView.findViewById(R.id.library_list);
        bindToAppList(AWContainerApp.mAppsListData);
        bindToView(mListView);
    }

    @Override
    protected void addEventListeners() {
        mSwipeContainer = mMainView.findViewById(R.id.library_swipe_container);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline refreshes never force icon downloads; a fresh list makes every app
                // eligible for one forced download again.
                mRefreshIcons = !mActivity.getSessionController().isWorkingOffline();
                mRefreshedIcons = new ArrayList<>();
                ((LibraryActivity)mActivity).triggerFetchAppList();
            }
        });
        mSwipeContainer.setColorSchemeResources(R.color.button_fg,
                R.color.button_bg);
    }

    private void hideFirstTimeControls() {
        mMainView.findViewById(R.id.library_first_time).setVisibility(View.GONE);
        mMainView.findViewById(R.id.library_footer).setVisibility(View.GONE);
    }

    private void showFirstTimeControls() {
        // String.replace swaps every "$" in the activity title string for the user's familiar
        // name.
        mMainView.findViewById(R.id.library_first_time).setVisibility(View.VISIBLE);
        ((TextView)mMainView.findViewById(R.id.library_welcome)).setText(
                mActivity.getResources().getString(R.string.activity_title)
                        .replace("$", AWContainerApp.mUserData.getBestFamiliarName()));
        mMainView.findViewById(R.id.library_footer).setVisibility(View.VISIBLE);
        View v = mMainView.findViewById(R.id.library_finished_button);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recording a previous login makes the refreshView that follows hide the
                    // first-time controls.
                    mActivity.getSessionController().setHasPreviousLogin(true);
                    refreshView();
                }
            });
        }
    }

    public void bindToAppList(AppListDataModel appList) {
        mAppList = appList;
    }

    /**
     * The progress value is not used: the row, if it is on screen, is just switched into the
     * spinner state.
     */
    public void updateInstallProgress(String appName, int progress) {
        ViewGroup itemView = (ViewGroup)mListView.findViewWithTag(appName);
        if (itemView != null) {
            setUpViewForInstall(itemView);
        }
    }

    /**
     * Updating uses exactly the same path as a first install.
     */
    private void updateApplication(AppDataModel app, View itemView) {
        installApplication(app, itemView);
    }

    private void installApplication(AppDataModel app, View itemView) {
        // The installer is created before the session check so the reauthentication callback can
        // start this same installer; if reauthentication fails, the row is rebuilt from the model,
        // which brings the command button back.
        final AppInstallController installer = new AppInstallController(mActivity, app.name);
        setUpViewForInstall((ViewGroup)itemView);
        if (mActivity.getSessionController().isSessionValid()) {
            installer.startInstall();
        }
        else {
            mActivity.getSessionController().reauthenticate(mActivity,new SessionController.ReauthenticationCallback() {
                @Override
                public void onSuccess() {
                    installer.startInstall();
                }

                @Override
                public void onFail() {
                    configureItemView(app.name);
                }
            });

        }
    }

    /**
     * Hides the progress bar and command button and shows the spinner; a null row, which
     * findViewWithTag gives for an app not on screen, is ignored.
     */
    private void setUpViewForInstall (ViewGroup itemView) {
        if (itemView != null) {
            ProgressBar progress = itemView.findViewById(R.id.lib_item_progress);
            progress.setProgress(0);
            progress.setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.lib_item_command).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.lib_item_spinner).setVisibility(View.VISIBLE);
        }
    }

    private void removeApplication(AppDataModel app, View itemView) {
        // Nothing is removed until the user confirms in the dialog.
        AlertDialogHelper.create(mActivity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.remove_app_title)
                .setMessage(appMessageRemovalPrefix(app) + mActivity.getResources().getString(R.string.remove_app_body))
                .setPositiveButton(R.string.remove_app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The app is unfavoured and its deletion started, then its local Realm
                        // data, notifications and cache are cleared. The header is rebuilt because
                        // the favourite count may have dropped to zero, the badge is refreshed,
                        // and an uninstall audit event records the app, with detail such as
                        // "mail(1.2)" for name "mail" and version "1.2".
                        AWContainerApp.mAppListController.appDisfavoured(app.name);
                        new AppDeleteController(app.name, AWContainerApp.mAppListController, LibraryViewController.this);
                        removeRealm(app.name);
                        removeNotifications(app.name);
                        removeCache(app.name);
                        setupHeaderView();
                        showNotificationIndicator();
                        dialog.dismiss();
                        AWContainerApp.mAuditRequestController.auditEvent
                                (AuditRequestController.AuditEvent.UninstallApp, app.name + "(" + app.version + ")", app.name, app.version);
                    }
                })
                .setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void handleDeletedAppAsyncTaskCallback(Boolean deleteSuccess) {
        // The app list is fetched again only when the device is offline and the deletion
        // succeeded.
        if (AWContainerApp.mSessionController.isWorkingOffline() && (deleteSuccess == true)) {
            ((LibraryActivity) mActivity).triggerFetchAppList();
        }
    }

    /**
     * A deletion that returns false or throws is only logged, so the rest of the removal goes on.
     */
    private void removeRealm(String appName) {
        RealmController realmController = new RealmController(appName);
        try {
            if (!realmController.deleteAll()) {
                DebugLog.d(TAG, "Couldn't delete app realm objects");
            }
        } catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    private void removeNotifications(String appName) {
        AWContainerApp.mNotificationsController.deleteEventsForApp(appName, false);
    }

    private void removeCache(String appName) {
        AWCacheController cacheController = new AWCacheController(appName);
        cacheController.clearAllCacheData();
    }

    private void leftButtonOneTap(){
        mActivity.mLayoutController.toggleSideView();
    }

    private void leftButtonTwoTap(){
    }

    /**
     * After toggling the top menu, the right-one button is highlighted when the menu is now shown
     * and plain when it is not.
     */
    private void rightButtonOneTap(){
        mActivity.mLayoutController.toggleTopView();
        if(mActivity.mLayoutController.appMenuIsDisplayed()){
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
        }else{
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
        }
    }

    private void rightButtonTwoTap(){
        ((LibraryActivity)mActivity).showAppSorter();
    }

    /**
     * LEFT_ONE is always set to the hamburger image. RIGHT_ONE and RIGHT_TWO show the app menu and
     * settings images only while there is at least one favourite; with zero favourites both are
     * set to NONE. LEFT_TWO matches no branch and is left as it is.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName button){
        if(button.equals(LayoutController.ButtonName.LEFT_ONE)){
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.HAMBURGER);
        }
        if(button.equals(LayoutController.ButtonName.RIGHT_ONE)){
            if(AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            }else{
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
            }
        }
        if(button.equals(LayoutController.ButtonName.RIGHT_TWO)){
            if(AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.SETTINGS);
            }else{
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.NONE);
            }
        }
    }

    private void setupHeaderView(){
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);
        // Each call replaces the layout's tap handler and switcher callback, so the most recent
        // setup decides what the header buttons do.
        mActivity.mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler() {
            @Override
            public void onLeftButtonOneTap() {
                leftButtonOneTap();
            }

            @Override
            public void onLeftButtonTwoTap() {
                leftButtonTwoTap();
            }

            @Override
            public void onRightButtonOneTap() {
                rightButtonOneTap();
            }

            @Override
            public void onRightButtonTwoTap() {
                rightButtonTwoTap();
            }
        };
        mActivity.mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle(){
            @Override
            public void onSwitcherDidOpen() {
            }

            @Override
            public void onSwitcherDidClose() {
                // When the switcher closes, the right-one button goes back from its highlighted
                // image to its default.
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }
        };
    }

    /**
     * The first two arguments are view ids. The same count goes to the header badge and the side
     * navigation badge: 3 shows "3", while 0 or less clears and hides the badge. Either badge view
     * may be absent, and then it is skipped.
     */
    private void updateNotificationIndicator(int headerColourCount, int sideColourCount, int number) {
        TextView headerCount = mActivity.mLayoutController.getHeaderView().findViewById(headerColourCount);
        if (headerCount != null) {
            if (number > 0) {
                headerCount.setText(String.valueOf(number));
                headerCount.setVisibility(View.VISIBLE);
            }
            else {
                headerCount.setText("");
                headerCount.setVisibility(View.GONE);
            }
        }
        TextView sideCount = mActivity.mLayoutController.getSideViewContainer().findViewById(sideColourCount);
        if (sideCount != null) {
            if (number > 0) {
                sideCount.setText(String.valueOf(number));
                sideCount.setVisibility(View.VISIBLE);
            }
            else {
                sideCount.setText("");
                sideCount.setVisibility(View.GONE);
            }
        }
        setupHeaderView();
    }

    /**
     * The adapter reuses row views, so every property is set again here: the tag used by lookups
     * by name, the text, the icon, the star, the progress state, the command button and the row
     * click handler.
     */
    public void configureItemView(final AppDataModel app, final View itemView) {
        itemView.setTag(app.name);
        final TextView nameText = itemView.findViewById(R.id.lib_item_name);
        nameText.setText(app.displayName);
        ImageView imgView = ((ImageView) itemView.findViewById(R.id.lib_item_icon));
        // Clearing the bitmap and the drawing cache keeps a reused row from showing the previous
        // app's icon, or saving it as a thumbnail, before the new icon loads.
        imgView.setImageBitmap(null);
        imgView.destroyDrawingCache();
        setIconImage(imgView, app);
        final TextView descText = itemView.findViewById(R.id.lib_item_desc);
        descText.setText(app.description);
        ImageView imgViewFav = itemView.findViewById(R.id.lib_item_fav);
        // The star is shown only for apps that are not installable; a listOrder of 0 or more
        // counts as favoured.
        if (!app.installStatus.equals("installable")) {
            imgViewFav.setVisibility(View.VISIBLE);
            if (app.listOrder >= 0) {
                imgViewFav.setImageResource(R.drawable.favourite_on);
            }
            else {
                imgViewFav.setImageResource(R.drawable.favourite_off);
            }
            imgViewFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFavourite(app, view);
                }
            });
        } else {
            imgViewFav.setVisibility(View.INVISIBLE);
        }
        ProgressBar progress = itemView.findViewById(R.id.lib_item_progress);
        progress.setProgress(0);
        progress.setVisibility(View.INVISIBLE);
        View command = itemView.findViewById(R.id.lib_item_spinner);
        command.setVisibility(View.INVISIBLE);
        ImageButton imgButton = itemView.findViewById(R.id.lib_item_command);
        imgButton.setVisibility(View.VISIBLE);
        setAppCommand(app, imgButton);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The install status is read when the button is tapped, not when the row is bound, so
            // the model's current state decides the action; any other status does nothing.
            final String appState = app.installStatus;
            if (appState.equals("installable")) {
                installApplication(app, itemView);
            } else if (appState.equals("updatable")) {
                updateApplication(app, itemView);
            } else if (appState.equals("installed")) {
                removeApplication(app, itemView);
            }
            }
        });
        // Alpha and click handling are reset first so a reused row does not keep a previous app's
        // dimming or launch action.
        itemView.setAlpha(1f);
        itemView.setOnClickListener(null);
        itemView.setClickable(false);
        // Only runnable apps can be launched by tapping the row, and while offline only those
        // available offline; a runnable app that cannot be used offline is dimmed to 0.35 and left
        // unclickable.
        if (app.isRunnable()) {
            if (!AWContainerApp.mSessionController.isWorkingOffline() || app.availableOffline) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchTheApp(app, itemView);
                    }
                });
            } else {
                itemView.setAlpha(0.35f);
            }
        }
        // An install in progress puts the spinner back after the reset above, so a reused or
        // refreshed row keeps showing the install.
        if (app.installInProgress) {
            setUpViewForInstall((ViewGroup)itemView);
        }
    }

    /**
     * Finds both the row and the model by app name and does nothing if the row is not on screen or
     * the app is no longer in the list.
     */
    public void configureItemView(String appName) {
        View itemView = mListView.findViewWithTag(appName);
        AppDataModel app = mAppList.get(appName);
        if (itemView != null && app != null) {
            configureItemView(app, itemView);
        }
    }

    /**
     * The default image is remove; installable gives add and updatable gives refresh. While
     * offline, the button is hidden unless the app is installed, overriding the visibility that
     * configureItemView has just set.
     */
    public void setAppCommand(AppDataModel app, ImageButton imgButton) {
        final String appState = app.installStatus;
        Resources r = AWContainerApp.Application.getResources();
        Drawable d = r.getDrawable(R.drawable.remove);
        if (appState.equals("installable")) {
            d = r.getDrawable(R.drawable.add);
        } else if (appState.equals("updatable")) {
            d = r.getDrawable(R.drawable.refresh);
        }
        if (!mActivity.getSessionController().isWorkingOffline() || appState.equals("installed")) {
            imgButton.setImageDrawable(d);
        }
        else {
            imgButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setIconImage(final ImageView imgView, AppDataModel app) {
        final String appName = app.name;
        if (mRefreshedIcons == null) {
            mRefreshedIcons = new ArrayList<String>();
        }
        // For example, after an online pull-to-refresh an app not yet in mRefreshedIcons is
        // downloaded even if a thumbnail exists. Once that download succeeds the app is recorded,
        // and later binds use the cached files again.
        final boolean refreshThis = mRefreshIcons && !mRefreshedIcons.contains(appName) && !mActivity.getSessionController().isWorkingOffline();
        if (AWContainerApp.mFileManager.hasAppIconThumbnail(app.name) && !refreshThis) {
            updateIconView(app.name, imgView, true);
        }
        else if (AWContainerApp.mFileManager.hasAppIconFile(app.name) && !refreshThis) {
            updateIconView(app.name, imgView, false);
        } else {
            // The download result is applied by looking up the row by tag rather than through
            // imgView, because by then the row may have been reused for another app.
            AWContainerApp.mFileManager.downloadAppIcon(app.name, new FileManager.FileOpCallback() {
                @Override
                public void onComplete(FileManager.FileOpResult result) {
                    if (result.success) {
                        if (mRefreshedIcons != null && !mRefreshedIcons.contains(appName)) {
                            mRefreshedIcons.add(appName);
                        }
                        updateAppIcon(result.file, appName);
                    } else {
                        DebugLog.d(TAG, "Unable to load icon file for " + app.name + ";" + result.errorString);
                    }
                }
            });
        }
    }

    /**
     * Decodes the chosen file into the view. For the full icon file it also registers a draw
     * listener, so that a thumbnail exists and is used on later binds.
     */
    private void updateIconView(String appName, ImageView imgView, boolean thumbnail) {
        File iconFile;
        if (thumbnail) {
            iconFile = AWContainerApp.mFileManager.getAppIconThumbnail(appName);
        }
        else {
            iconFile = AWContainerApp.mFileManager.getAppIconFile(appName);
        }
        Bitmap bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        imgView.invalidate();
        imgView.setImageBitmap(bmp);
        if (!thumbnail) {
            prepareViewForThumbnail(appName, imgView);
        }
    }

    private void updateAppIcon(final File iconFile, String appName) {
        // If the row is not on screen, nothing is updated now.
        ViewGroup itemView = (ViewGroup)mListView.findViewWithTag(appName);
        if(itemView != null) {
            ImageView imgView = itemView.findViewById(R.id.lib_item_icon);
            if (imgView != null) {
                updateIconView(appName, imgView, false);
            }
        }
    }

    /**
     * Launches the app only if it is runnable and a launcher exists; otherwise the tap does
     * nothing.
     */
    private void launchTheApp(AppDataModel app, View view) {
        if (app.isRunnable()) {
            LauncherController launcher = AWContainerApp.mLauncher;
            if (launcher != null) {
                launcher.launchApp(mActivity, app.name, null, null);
            }
        }
    }

    /**
     * A listOrder of 0 or more means the app is favoured, so it is unfavoured, and otherwise
     * favoured. The header is rebuilt because the favourite count may cross zero.
     */
    private void toggleFavourite(AppDataModel app, final View itemView) {
        if (app.listOrder >= 0) {
            AWContainerApp.mAppListController.appDisfavoured(app.name);
        }
        else {
            AWContainerApp.mAppListController.appFavoured(app.name);
        }
        setupHeaderView();
    }

    /**
     * Reads mAppList on every call, so rebinding the list and calling notifyDataSetChanged is
     * enough to show new data.
     */
    private class AppListAdapter extends BaseAdapter {

        AppListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int i) {
            return mAppList.getByIndex(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is the hash code of the app model at that position.
            return mAppList.getByIndex(i).hashCode();
        }

        @Override
        public View getView(int i, View cell, ViewGroup vg) {
            final AppDataModel app = (AppDataModel)getItem(i);
            // A new row is inflated only when the ListView supplies no view to reuse; either way
            // configureItemView sets up all of the row's state.
            if (cell == null) {
                cell = mActivity.getLayoutInflater().inflate(R.layout.app_library_item, vg, false);
            }
            configureItemView(app, cell);
            return cell;
        }
    }

    @Override
    public void refreshView() {
        bindToAppList(AWContainerApp.mAppsListData);
        if (mActivity.getSessionController().hasPreviousLogin()) {
            hideFirstTimeControls();
        } else {
            showFirstTimeControls();
        }
        // With no app list, the list view keeps whatever adapter and data it had before.
        if (mAppList != null) {
            if (mAdapter == null) {
                mAdapter = new AppListAdapter();
                mListView.setAdapter(mAdapter);
            }
            else {
                mAdapter.notifyDataSetChanged();
            }
        }
        showNotificationIndicator();
        // The callback is replaced on every refresh, and because new notifications may arrive off
        // the UI thread, the badge update is posted with runOnUiThread.
        AWContainerApp.mNotificationsController.setNewNotificationCallback(new NotificationsController.NewNotificationCallback() {
            @Override
            public void newNotification() {
                mActivity.runOnUiThread(() -> showNotificationIndicator());
            }
        });
    }

    private void showNotificationIndicator () {
        int count = AWContainerApp.mNotificationsData.getUnreadNotificationCount();
        updateNotificationIndicator(R.id.app_header_activity_count, R.id.side_nav_activity_count, count);
    }
}
