/*
 * Cordova plugin that routes header-bar actions from the web layer to the hosting AppViewActivity
 * and does the work on the UI thread. Calls made while the current activity is exactly
 * ModalAppWebviewActivity are refused with an error. For setHeader and getHeader, execute builds a
 * Runnable and posts it at its end. For setHeaderButtons and maskHeader, helper methods post their
 * own Runnables and execute returns at once. Results always reach the callback asynchronously,
 * after execute has returned true, and an unknown action returns false.
 */
package com.weldero.mobile.android.plugins.awheaderbar;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin is used to control the header bar in the main app view.
 */
public class AWHeaderBar extends CordovaPlugin {
    /**
     * The tag used to log debug messages.
     */
    private static final String TAG = AWHeaderBar.class.getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callback) {
        // Exact class equality is compared, so only ModalAppWebviewActivity itself is refused; the
        // error goes to the callback and execute also returns false.
        if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
            callback.error(action + " can only be used in main app view");
            return false;
        }
        // Every branch that leaves this null returns before the post at the end, so runOnUiThread
        // never receives a null Runnable.
        Runnable runnable = null;
        // Any activity that is not the modal one is assumed to be an AppViewActivity; any other
        // type makes this cast throw ClassCastException.
        final AppViewActivity appView = (AppViewActivity)cordova.getActivity();

        if ("setHeader".equals(action)) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the first argument is missing or is not an object, the error is
                        // logged and reported to the callback.
                        JSONObject jsonObject = args.getJSONObject(0);
                        // On success nothing is sent here, because setTopBarConfig receives the
                        // callback and answers it.
                        appView.setTopBarConfig(jsonObject, callback);
                    } catch (JSONException e) {
                        DebugLog.d(TAG, "SetHeader", e);
                        callback.error("Header config object not provided correctly.");
                    }
                }
            };
        } else if ("getHeader".equals(action)) {
            runnable = new Runnable() {
                @Override
                public void run() {

                    // The current top-bar config is the OK payload, and the callback is not kept.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, appView.getTopBarConfig());
                    callback.sendPluginResult(result);
                }
            };
        } else if ( "setHeaderButtons".equals(action) ) {
            // The helper posts its own Runnable, so this early return skips the shared post at the
            // end.
            setHeaderButtons( args, callback );
            return true;
        } else if ("maskHeader".equals(action)) {
            maskHeader(args, callback);
            return true;
        } else {
            return false;
        }

        // This is the single post point for setHeader and getHeader.
        appView.runOnUiThread(runnable);
        return true;
    }

    /**
     * Masks or unmasks the header bar
     *
     * @param args expects a single boolean element; a missing or invalid value unmasks
     */
    public void maskHeader( final JSONArray args, final CallbackContext callback ) {

        final AppViewActivity appView = (AppViewActivity)cordova.getActivity();

        appView.runOnUiThread( new Runnable() {
            public void run() {
                // The false default means that an empty argument array, or one whose first element
                // is not a boolean, unmasks the header.
                boolean parameter = false;
                try {
                    parameter = args.getBoolean(0);
                } catch(JSONException e) {
                }
                appView.maskHeader(parameter);
                // OK with no payload is sent whether the header was masked or unmasked.
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                callback.sendPluginResult(result);
            }
        } );
    }

    /**
     * Sets the header bar buttons
     *
     * @param args expects a single element that is a JSONArray of buttons
     */
    public void setHeaderButtons( final JSONArray args, final CallbackContext callback ) {

        final AppViewActivity appView = (AppViewActivity)cordova.getActivity();

        appView.runOnUiThread( new Runnable() {
            public void run() {
                JSONArray buttons;
                try {
                    buttons = args.getJSONArray(0);
                } catch(JSONException e) {
                    DebugLog.d(TAG, "setHeaderButtons", e);
                    // After the error result is sent, setHeaderButtons is still called with an
                    // empty array and the same callback.
                    buttons = new JSONArray();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR,
                            "Array of buttons not provided correctly.");
                    callback.sendPluginResult(result);
                }
                appView.setHeaderButtons(buttons, callback);
            }
        } );
    }
}
