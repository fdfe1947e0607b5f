/*
 * Cordova plugin that lets an app's web content close its own view and read or mark its run state.
 * execute takes the app name from the hosting AppViewActivity, then posts each known action to the
 * UI thread. The private helpers create a fresh AppManagerController per call, look up the version
 * in the global apps list, and read or set whether the app has run. Two action names share each
 * run-state helper, so shouldClearCache reports first run and resetShouldClearCache marks the app
 * as run.
 */
package com.weldero.mobile.android.plugins.awappmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.AppManagerController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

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
     * Keeps the last name read: if the host activity is not an AppViewActivity, the previous
     * call's name, or the empty string, is reused.
     */
    private String mAppName = "";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        // The helpers below are handed this call's app name and callback, so each reply goes
        // to the call that asked for it.
        mActivity = cordova.getActivity();
        if (mActivity instanceof AppViewActivity) {
            mAppName = ((AppViewActivity)mActivity).getAppName();
        }
        mCallbackContext = callbackContext;
        // Copied into a local so each posted runnable uses this call's name even if a later
        // execute changes mAppName before the runnable runs.
        final String appName = mAppName;

        if (CLOSE_ACTIVE_APP.equals(action)) {
            if(mActivity instanceof AppViewActivity){
                mActivity.runOnUiThread(((AppViewActivity)mActivity)::appClosed);
            }
            return true;
        } else if (GET_APP_NAME.equals(action)) {
            // The reply is chosen now, not when the runnable runs: outside an AppViewActivity the
            // caller gets an error instead of an empty or stale name.
            mActivity.runOnUiThread(
                    (mActivity instanceof AppViewActivity)
                            ? () -> callbackContext.success(appName)
                            : () -> callbackContext.error("No app name"));
            return true;
        } else if (GET_APP_VERSION.equals(action)) {
            mActivity.runOnUiThread(() -> getAppVersion(appName, callbackContext));
            return true;
        } else if (SHOULD_CLEAR_CACHE.equals(action) || IS_FIRST_RUN.equals(action)) {
            mActivity.runOnUiThread(() -> isFirstRun(appName, callbackContext));
            return true;
        } else if (RESET_SHOULD_CLEAR_CACHE.equals(action) || SET_APP_HAS_RUN.equals(action)) {
            mActivity.runOnUiThread(() -> setAppHasRun(appName, callbackContext));
            return true;
        } else {
            return false;
        }
    }

    private void getAppVersion(String appName, CallbackContext callbackContext) {
        String version = new AppManagerController().getAppVersion(appName, AWContainerApp.mAppsListData);
        callbackContext.success(version);
    }

    private void isFirstRun(String appName, CallbackContext callbackContext) {
        boolean hasRun = new AppManagerController().hasAppRun(appName);
        // Inverted on purpose: the reply is true when the controller says the app has not run yet.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, !hasRun));
    }

    private void setAppHasRun(String appName, CallbackContext callbackContext) {
        // well... we're running now...
        new AppManagerController().setAppHasRun(appName);
        callbackContext.success();
    }
}
