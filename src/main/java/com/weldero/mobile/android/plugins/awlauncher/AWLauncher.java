/*
 * Cordova plugin that gives the web layer the launch URL and launch data held by the static
 * session controller, plus the configured custom URI scheme. Each getter has a matching clear
 * action. Every action except registerListener answers the callback synchronously within execute.
 * registerListener hands the callback to AppViewActivity, which then owns any later result, and an
 * unknown action returns false.
 */
package com.weldero.mobile.android.plugins.awlauncher;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

/**
 * This plugin is used to facilitate getting information about the data that was sent to the
 * application when it was launched.
 */
public class AWLauncher extends CordovaPlugin {

    /**
     * These strings must match the action names sent from the web side.
     */
    private static final String GET_LAUNCH_URL = "getLaunchURL";
    private static final String CLEAR_LAUNCH_URL = "clearLaunchURL";
    private static final String GET_LAUNCH_DATA = "getLaunchData";
    private static final String CLEAR_LAUNCH_DATA = "clearLaunchData";
    private static final String REGISTER_LISTENER = "registerListener";
    private static final String GET_CUSTOM_SCHEME = "getCustomScheme";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext context) {
        if (GET_LAUNCH_URL.equals(action)) {
            // A null URL is reported as an error, not as an empty success, so callers must handle
            // the error path to detect "no URL".
            if (AWContainerApp.mSessionController.getLaunchURL() == null) {
                context.error("No launch url");
            } else {
                context.success(AWContainerApp.mSessionController.getLaunchURL());
            }
            return true;
        }
        if (CLEAR_LAUNCH_URL.equals(action)) {
            // Clearing always answers success with no payload.
            AWContainerApp.mSessionController.clearLaunchURL();
            context.success();
            return true;
        }
        if (GET_LAUNCH_DATA.equals(action)) {
            if (AWContainerApp.mSessionController.getLaunchData() == null) {
                context.error("No launch data");
            } else {
                context.success(AWContainerApp.mSessionController.getLaunchData());
            }
            return true;
        }
        if (CLEAR_LAUNCH_DATA.equals(action)) {
            AWContainerApp.mSessionController.clearLaunchData();
            context.success();
            return true;
        }
        if (GET_CUSTOM_SCHEME.equals(action)) {
            // Unlike the launch URL and launch data, this value is passed without a null check.
            context.success(AWContainerApp.appConfig.getCustomUriScheme());
            return true;
        }
        if (REGISTER_LISTENER.equals(action)) {
            // No modal-activity check is made here, so if the current activity is not an
            // AppViewActivity this cast throws ClassCastException.
            AppViewActivity appView = ((AppViewActivity) cordova.getActivity());
            // Nothing is sent to the callback here, because the activity receives it and is
            // responsible for any result.
            appView.registerDeepLinkReceiver(context);
            return true;
        }
        return false;
    }
}
