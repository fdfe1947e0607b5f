/*
 * Cordova plugin that forwards menu actions from the web layer to the hosting AppViewActivity on
 * the UI thread, and refuses calls while the modal activity is current. For push, execute
 * immediately sends a kept NO_RESULT, and the posted Runnable later sends success or error. For
 * receive, the callback is handed to enableMenus, which owns any result. showMenu only toggles the
 * menu and never answers the callback.
 */
package com.weldero.mobile.android.plugins.awmenu;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWMenu extends CordovaPlugin {

    /**
     * The tag used to log debug messages.
     */
    private static final String TAG = AWMenu.class.getSimpleName();

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callback) {

        // Exact class equality is compared, so subclasses of ModalAppWebviewActivity pass; a
        // refused call also returns false.
        if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
            callback.error(action + " can only be used in main app view");
            return false;
        }

        final AppViewActivity appView = (AppViewActivity)cordova.getActivity();

        // Each recognised action returns true immediately, and its work runs later on the UI
        // thread.
        if ("push".equals(action)) {
            appView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A JSON error is logged and sent as an error to the callback, which
                        // already holds a kept NO_RESULT.
                        JSONArray menuList = args.getJSONArray(0);
                        appView.configureAppCommands(menuList);
                        callback.success();
                    } catch (JSONException e) {
                        DebugLog.d(TAG, "Push menu array", e);
                        callback.error("push needs a menu array");
                    }
                }
            });
            // This is sent from execute itself with keepCallback set, so the web side holds the
            // callback open until the posted Runnable answers it.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
            return true;

        } else if ("receive".equals(action)) {
            appView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback is passed on, and this branch sends no result of its own.
                    appView.enableMenus(callback);
                }
            });
            return true;
        } else if ("showMenu".equals(action)) {
            appView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No result is ever sent for showMenu.
                    appView.toggleHamburgerMenu();
                }
            });
            return true;
        }
        return false;
    }
}
