package com.weldero.mobile.android.plugins.awappmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.AppManagerController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

/**
 * Lets an app view close itself and read or set its version and first-run state. The app name
 * comes from the hosting activity on each call.
 */
public class AWAppManager extends CordovaPlugin {
    private static final String CLOSE_ACTIVE_APP = "closeActiveApp";
    private static final String GET_APP_NAME = "getAppName";
    private static final String SET_APP_HAS_RUN = "setAppHasRun";
    private static final String RESET_SHOULD_CLEAR_CACHE = "resetShouldClearCache";
    private static final String IS_FIRST_RUN = "isFirstRun";
    private static final String SHOULD_CLEAR_CACHE = "shouldClearCache";
    private static final String GET_APP_VERSION = "getAppVersion";

    private Activity mActivity = null;
    private CallbackContext mCallbackContext = null;
    /**
     * Stays empty unless an AppViewActivity has hosted this plugin.
     */
    private String mAppName = "";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        // The helpers below read these fields when they run on the UI thread, so they see the
        // values from the most recent execute call.
        mActivity = cordova.getActivity();
        if (mActivity instanceof AppViewActivity) {
            mAppName = ((AppViewActivity)mActivity).getAppName();
        }
        mCallbackContext = callbackContext;

        if (CLOSE_ACTIVE_APP.equals(action)) {
            // Outside an AppViewActivity nothing happens, yet the action is still reported as
            // handled and no reply is sent.
            if(mActivity instanceof AppViewActivity){
                mActivity.runOnUiThread(((AppViewActivity)mActivity)::appClosed);
            }
            return true;
        } else if (GET_APP_NAME.equals(action)) {
            mActivity.runOnUiThread(
                    (mActivity instanceof AppViewActivity)
                            ? () -> callbackContext.success(mAppName)
                            : () -> callbackContext.error("No app name"));
            return true;
        } else if (GET_APP_VERSION.equals(action)) {
            mActivity.runOnUiThread(this::getAppVersion);
            return true;
        } else if (SHOULD_CLEAR_CACHE.equals(action) || IS_FIRST_RUN.equals(action)) {
            mActivity.runOnUiThread(this::isFirstRun);
            return true;
        } else if (RESET_SHOULD_CLEAR_CACHE.equals(action) || SET_APP_HAS_RUN.equals(action)) {
            mActivity.runOnUiThread(this::setAppHasRun);
            return true;
        } else {
            return false;
        }
    }

    private void getAppVersion() {
        String version = new AppManagerController().getAppVersion(mAppName, AWContainerApp.mAppsListData);
        mCallbackContext.success(version);
    }

    private void isFirstRun() {
        boolean hasRun = new AppManagerController().hasAppRun(mAppName);
        // The reply is inverted: true means the app has not yet been marked as run.
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, !hasRun));
    }

    private void setAppHasRun() {
        // well... we're running now...
        new AppManagerController().setAppHasRun(mAppName);
        mCallbackContext.success();
    }
}
