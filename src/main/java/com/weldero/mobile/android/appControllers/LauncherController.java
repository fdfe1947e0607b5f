/*
 * Keeps the launcher's ordered list of favourite apps, tracks which apps are running and in which
 * activity class, and starts them. mAppList holds the app names in launcher order and mirrors the
 * listOrder field of each model in AWContainerApp.mAppsListData; reIndexAppsList rewrites those
 * fields after every insertion or removal. Launching takes an activity class from
 * ActivityClassPool, an LruCache of at most mMaxApps app-to-class entries. When the pool evicts an
 * entry, the app using that class is dropped from the run list. A bound LauncherViewController, if
 * any, is told of each change so it can redraw.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.LruCache;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.AppViewActivity10;
import com.weldero.mobile.android.activities.AppViewActivity2;
import com.weldero.mobile.android.activities.AppViewActivity3;
import com.weldero.mobile.android.activities.AppViewActivity4;
import com.weldero.mobile.android.activities.AppViewActivity5;
import com.weldero.mobile.android.activities.AppViewActivity6;
import com.weldero.mobile.android.activities.AppViewActivity7;
import com.weldero.mobile.android.activities.AppViewActivity8;
import com.weldero.mobile.android.activities.AppViewActivity9;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.viewControllers.LauncherViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One shared instance is created lazily by getInstance, and reset rebuilds its state.
 */
public class LauncherController {

    private static final int max_activity_classes = 10;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile LauncherController mInstance = null;

    /**
     * Maps app name to the activity class it was launched into. Entries are added by appLaunched
     * and removed on close, on removeApp, or when the pool evicts that class.
     */
    private HashMap<String, Class> mRunList;
    private int mMaxApps;
    /**
     * After reIndexAppsList, each name's index here equals its model's listOrder.
     */
    private ArrayList<String> mAppList;
    private ActivityClassPool mClassPool;

    /**
     * Null when no view is bound, so every notification checks it first.
     */
    private LauncherViewController mVC = null;

    private LauncherController() {
        reset();
    }

    /**
     * Later names shift up by one before all listOrder values are rewritten. position must be in
     * 0..size, or ArrayList throws IndexOutOfBoundsException.
     */
    private void addApp(String appName, int position) {

        mAppList.add(position, appName);
        reIndexAppsList();
    }

    public static LauncherController getInstance() {

        if (mInstance == null) {
            synchronized (LauncherController.class) {
                if (mInstance == null)
                    mInstance = new LauncherController();
            }
        }
        return mInstance;
    }

    /**
     * Each model gets its index in mAppList, and a model not in the list gets -1 from indexOf.
     * This is one linear search per model.
     */
    private void reIndexAppsList() {

        for (String appKey : AWContainerApp.mAppsListData.keySet()) {
            AWContainerApp.mAppsListData.get(appKey).listOrder = mAppList.indexOf(appKey);
        }
    }


    // -- Public Methods ---------------------------------------------------------------------------

    /**
     * Add App To Launcher List
     *
     * @param appNameToAdd Name of app to add
     */
    public void addApp(String appNameToAdd) {

        // count is the current size, so the app is appended at the end and its listOrder becomes
        // that index.
        int count = mAppList.size();

        AppDataModel model = AWContainerApp.mAppsListData.get(appNameToAdd);
        if (model != null) {
            model.isFavourite = true;
            model.listOrder = count;
            addApp(appNameToAdd, count);
        }

        // The view is told even when no model exists for the name and nothing was added to the
        // list.
        if (mVC != null) {
            mVC.addApp(appNameToAdd, count);
        }
    }

    /**
     * Also reached from removeClassFromRunList when the pool evicts an app's class. The tile is
     * refreshed so it no longer shows as running.
     */
    public void appClosed(String appName) {

        if (mRunList.containsKey(appName)) {
            mRunList.remove(appName);
        }

        if (mVC != null) {
            mVC.refreshTile(appName);
        }
    }

    /**
     * Checks app is being updated
     */
    public boolean appIsUpdating(String appName) {

        AppDataModel model = AWContainerApp.mAppsListData.get(appName);
        return (model != null && model.installInProgress);
    }

    public void appLaunched(String appName, Class launchedAppActivityClass) {

        // The class is recorded so that a pool eviction, which only knows the class, can be traced
        // back to this app.
        mRunList.put(appName, launchedAppActivityClass);

        if (mVC != null) {
            mVC.refreshTile(appName);
        }
    }

    /**
     * Binding redraws the whole view so it shows the current list. Passing null just unbinds.
     */
    public void bindToViewController(LauncherViewController viewController) {

        mVC = viewController;

        if (mVC != null) {
            mVC.refreshView();
        }
    }

    public int getAppCount() {
        return mAppList.size();
    }

    public String getAppName(int pos) {

        String result = null;
        if (pos >= 0 && pos < mAppList.size()) {
            result = mAppList.get(pos);
        }
        return result;
    }

    /**
     * Init the list of apps from the apps list data
     */
    public void initAppList() {

        mAppList.clear();

        int numApps = AWContainerApp.mAppsListData.size();

        if (numApps > 0) {

            Set<String> mAppNameSet = AWContainerApp.mAppsListData.keySet();

            // initialise temp array
            int tempSize = numApps;
            // tempSize becomes the larger of the app count and the highest listOrder, so every
            // non-negative order has a slot.
            for (int i = 0; i < numApps; i++) {
                AppDataModel tApp = AWContainerApp.mAppsListData.getByIndex(i);
                if (tApp.listOrder > tempSize)
                    tempSize = tApp.listOrder;
            }

            // add apps list
            ArrayList<String> tempArray = new ArrayList<String>(tempSize + 1);
            // The list is filled with nulls because ArrayList.set only works on indexes that
            // already exist.
            for (int i = 0; i <= tempSize; i++) {
                tempArray.add(i, null);
            }
            // re-order apps list using order numbers
            for (String appName : mAppNameSet) {
                AppDataModel model = AWContainerApp.mAppsListData.get(appName);
                int appOrder = model.listOrder;
                // A negative order leaves the app out of the launcher. If two apps share an order,
                // the one reached later in key iteration overwrites the earlier one.
                if (appOrder >= 0) {
                    tempArray.set(appOrder, model.name);
                }
            }

            // remove nulls from list to give sequential count
            int trueNum = 0;
            // Gaps are squeezed out. For example, orders A=2, B=5, C=-1 give tempSize 5 and slots
            // [-,-,A,-,-,B], so A ends at 0, B at 1 and C at -1.
            for (int i = 0; i < tempArray.size(); i++) {
                if (tempArray.get(i) != null) {
                    // Each call reindexes every model, so apps not yet appended briefly hold -1.
                    // The final values run from 0 to n-1.
                    addApp(tempArray.get(i), trueNum++);
                }
            }
        }

        if (mVC != null) {
            mVC.refreshView();
        }
    }

    public boolean isRunning(String appName) {

        return mRunList.containsKey(appName);
    }

    public void launchApp(Activity activity, String appName, Bundle notificationBundle, String appQuery) {

        // Names found only in mComponentsListData can also be launched. An app whose install is in
        // progress is never started.
        if (activity != null && appName != null && !appIsUpdating(appName)
                && (AWContainerApp.mAppsListData.containsKey(appName)
                || AWContainerApp.mComponentsListData.containsKey(appName))) {

            // On a miss, get calls create, which may hand over the class of the least recently
            // used app and evict it.
            Class launchTarget = mClassPool.get(appName);

            Intent appIntent = new Intent(activity, launchTarget);
            // REORDER_TO_FRONT brings an existing instance of that activity class forward instead
            // of stacking a new one.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
            appIntent.putExtra("launch_app_name", appName);
            if (appQuery != null) {
                appIntent.putExtra("appQuery", appQuery);
            }
            if (notificationBundle != null) {
                appIntent.putExtra("notify_bundle", notificationBundle);
            }
            activity.startActivity(appIntent);
            // The app is recorded only after get has run, so an eviction during get finds the
            // previous holder of the reused class, not this app.
            appLaunched(appName, launchTarget);
        }
    }

    public void releaseViewController(LauncherViewController viewController) {

        // Clears the binding only for the same view, so a stale view released late cannot unbind a
        // newer one.
        if (mVC != null && mVC.equals(viewController)) {
            mVC = null;
        }
    }

    public void removeApp(String appNameToRemove) {

        AppDataModel model = AWContainerApp.mAppsListData.get(appNameToRemove);
        // listOrder is -1 for an app not in the list, which skips the list removal below.
        int index = model.listOrder;

        // remove from list only at correct index
        if (index >= 0 && index < mAppList.size()) {
            mAppList.remove(index);
        }
        // Later apps shift down one place, and the removed app's listOrder becomes -1.
        reIndexAppsList();

        mRunList.remove(appNameToRemove);

        if (mVC != null) {
            mVC.removeApp(appNameToRemove);
        }
    }

    public void removeClassFromRunList(Class lruClass) {

        for (String key : mRunList.keySet()) {
            if (mRunList.get(key).equals(lruClass)) {
                appClosed(key);
                // Stopping here is required: appClosed removes the key from mRunList during this
                // keySet loop, and continuing would throw ConcurrentModificationException. Only
                // the first app using the class is closed.
                break;
            }
        }
    }

    /**
     * All list, run and pool state is replaced, but mVC stays bound and is not told to redraw.
     */
    public void reset() {

        AppConfig appConfig = AWContainerApp.appConfig;
        // The value is capped at 9. For example, a configured 12 gives 9 and a configured 4 stays
        // 4. LruCache rejects a size of 0 or less with IllegalArgumentException.
        mMaxApps = appConfig.getMaxAllowedOpenApps() < 9 ? appConfig.getMaxAllowedOpenApps() : 9;
        mAppList = new ArrayList<String>();
        mRunList = new HashMap<String, Class>();
        mClassPool = new ActivityClassPool(mMaxApps);
    }

    /**
     * Sends notification to a running App
     *
     * @param activity           Activity Object
     * @param appName            Name of the App to notify
     * @param notificationBundle Notification
     * @return Success of message notify
     */
    public boolean sendNotificationToApp(Activity activity, String appName, Bundle notificationBundle) {

        // When the app is not running, nothing is started and false is returned.
        boolean success = true;
        if (isRunning(appName)) {
            // get also marks this app's entry as most recently used in the pool.
            Class launchTarget = mClassPool.get(appName);
            Intent notificationIntent = new Intent(activity, launchTarget);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notificationIntent.putExtra("launch_app_name", appName);
            notificationIntent.putExtra("notify_bundle", notificationBundle);
            activity.startActivity(notificationIntent);
        } else
            success = false;

        return success;
    }

    public void updateAppState(String appName) {

        if (mVC != null) {
            mVC.refreshTile(appName);
        }
    }

    // -- LRUCache for Activity Classes ------------------------------------------------------------

    private class ActivityClassPool extends LruCache<String, Class> {

        /**
         * Ten classes are available, but maxSize is at most 9, so nextIndex never reaches the end
         * of the array.
         */
        private Class[] activityClasses = {
                AppViewActivity1.class,
                AppViewActivity2.class,
                AppViewActivity3.class,
                AppViewActivity4.class,
                AppViewActivity5.class,
                AppViewActivity6.class,
                AppViewActivity7.class,
                AppViewActivity8.class,
                AppViewActivity9.class,
                AppViewActivity10.class
        };

        private int maxSize = 0;
        /**
         * Counts the classes handed out. It rises to maxSize and then stays there.
         */
        private int nextIndex = 0;
        /**
         * Set in the constructor, so create never returns null even if the snapshot is empty.
         */
        private Class lastClass;

        public ActivityClassPool(int size) {

            super(size);
            maxSize = size;
            nextIndex = 0;
            lastClass = activityClasses[nextIndex];
        }

        /**
         * A new class is handed out until maxSize is reached. After that, the eldest entry's class
         * is reused, and LruCache then evicts that entry. For example, with size 3, apps A, B and
         * C get classes 1, 2 and 3. Launching D while A is least recent gives D class 1 and evicts
         * A.
         */
        @Override
        protected Class create(String key) {

            if (nextIndex < maxSize) {
                lastClass = activityClasses[nextIndex++];
            } else {
                // pool is full: reuse the class of the eldest entry
                Set entries = snapshot().entrySet();
                Iterator iterator = entries.iterator();
                if (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    lastClass = (Class) entry.getValue();
                }
            }

            return lastClass;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Class oldValue, Class newValue) {
            // Runs for the eviction that follows create, ending the previous app's run entry and
            // refreshing its tile.
            removeClassFromRunList(oldValue);
        }
    }
}
