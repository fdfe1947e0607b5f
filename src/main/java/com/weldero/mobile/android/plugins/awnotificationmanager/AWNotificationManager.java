/*
 * Cordova plugin that lets the web layer control push notifications, FCM topic registration and
 * client-side notifications through the hosting AppViewActivity. execute first refuses the modal
 * activity. For removeNotification, the topic actions and the client-notification actions, it then
 * checks arguments synchronously, so bad input is answered at once. It posts the real work to the
 * UI thread, where the callback gets success or error. For the enable, get and open-listener
 * actions, an optional boolean at position 0 is read by getIncludeSeqNo. For
 * getOpeningNotification, that flag selects between a plain message and a JSON object carrying the
 * sequence number.
 */
package com.weldero.mobile.android.plugins.awnotificationmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.fcm.ClientSideNotifications;
import com.weldero.mobile.android.fcm.FCMNotificationController;
import com.weldero.mobile.android.models.NotificationDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin is used to facilitate controlling push and client-side notifications.
 */
public class AWNotificationManager extends CordovaPlugin {

    /**
     * The tag used to log debug messages.
     */
    private static final String TAG = AWNotificationManager.class
            .getSimpleName();
    /**
     * The name of the action for registering for a topic.
     */
    private static final String METHOD_REGISTER_TOPIC = "registerForTopic";
    /**
     * The name of the action for unregistering for a topic.
     */
    private static final String METHOD_UNREGISTER_TOPIC = "unregisterFromTopic";
    /**
     * Creates a client notification
     */
    private static final String METHOD_CREATE_CLIENTNOTIFICATION = "createClientNotification";
    /**
     * Removes a client notification
     */
    private static final String METHOD_REMOVE_CLIENTNOTIFICATION = "removeClientNotification";
    /**
     * Removes all client notifications
     */
    private static final String METHOD_REMOVEALL_CLIENTNOTIFICATION = "removeAllClientNotifications";

    /**
     * Returns true if args has an element located at argPos, and that element is true
     */
    private boolean getIncludeSeqNo(JSONArray args, int argPos ) {
        // If the flag is missing, the default is false. For example, [] has length 0 and gives
        // false, [true] gives true, and ["x"] throws inside getBoolean, which is logged and gives
        // false.
        boolean result = false;
        if( args.length() > argPos ) {
            try {
                result = args.getBoolean( argPos );
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * The loop stops at the first element whose string value is empty. For example,
     * ["Hi","","id1",7] returns true at index 1. A JSONException from getString propagates out of
     * execute.
     */
    boolean checkIfArgsHasEmptyValues(JSONArray args) throws JSONException {
        boolean hasEmpty = false;
        for (int argsCount = 0; argsCount< args.length(); argsCount ++)
        {
            if(args.getString(argsCount).equals(""))
            {
                hasEmpty = true;
                break;
            }
        }
        return hasEmpty;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callback) throws JSONException
    {
        final Activity activity = cordova.getActivity();
        // Unlike an unknown action, this refusal returns true, so Cordova treats the call as
        // handled after the error is sent.
        if( activity.getClass().equals(ModalAppWebviewActivity.class ) ) {
            callback.error(action + " can only be used in main app view");
            return true;
        }else {
            // The cast assumes that any non-modal activity is an AppViewActivity.
            final AppViewActivity appView = (AppViewActivity) cordova.getActivity();

            if ("enablePushNotifications".equals(action)) {
                appView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean includeSeqNo = getIncludeSeqNo(args,0);
                        // enableNotifications receives the callback and the flag, and sends any
                        // result itself.
                        appView.enableNotifications(callback,includeSeqNo);
                    }
                });
                return true;

            } else if ("disablePushNotifications".equals(action)) {
                appView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appView.disableNotifications();
                        // Success with no payload is sent after disableNotifications returns.
                        callback.success();
                    }
                });
                return true;
            } else if ("getPushNotifications".equals(action)) {
                appView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean includeSeqNo = getIncludeSeqNo(args,0);
                        // Send the queued notifications, keeping the callback open
                        JSONArray array = appView.getQueuedNotifications(includeSeqNo);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, array);
                        // Execute has already returned true by the time this runs, so the result
                        // reaches the callback asynchronously.
                        result.setKeepCallback(true);
                        callback.sendPluginResult(result);
                    }
                });
                return true;
            } else if ("getOpeningNotification".equals(action)) {
                appView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean includeSeqNo = getIncludeSeqNo(args,0);

                        NotificationDataModel msg = appView.getOpeningNotification();
                        if( msg != null ) {
                            // Without the flag, the success payload is the bare message string.
                            // With it, the payload is an object, and title and body are added only
                            // when they are non-null; for example, with a null title the object
                            // holds only message, seqno and body.
                            if (!includeSeqNo) {
                                callback.success(msg.message);
                            } else {
                                // Create JSON object with the message details.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("message", msg.message);
                                    // The sequence number is sent as a string, not a number.
                                    jsonObject.put("seqno", msg.seqNo.toString());
                                    if (msg.title != null) {
                                        jsonObject.put("title", msg.title);
                                    }
                                    if (msg.body != null) {
                                        jsonObject.put("body", msg.body);
                                    }
                                } catch (JSONException e) {
                                    // If a put fails, the error is logged and the object is still
                                    // sent with whatever keys were added before the failure.
                                    DebugLog.d(TAG, e.getLocalizedMessage());
                                }
                                callback.success(jsonObject);
                            }
                            // The clear runs only in the found branch, after the success result
                            // has been sent.
                            appView.clearOpeningNotification();
                        } else {
                            callback.error("App was not opened by notification.");
                        }
                    }
                });
                return true;
            } else if ("openListener".equals(action)) {
                appView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean includeSeqNo = getIncludeSeqNo(args,0);
                        // The callback is handed to the activity together with the flag, and no
                        // result is sent here.
                        appView.openNotificationListener(callback, includeSeqNo);
                    }
                });
                return true;
            } else if ("removeNotification".equals(action)) {
                // isNull is true both for a missing index and for a JSON null, so [] and [null]
                // are each refused synchronously.
                if (args.isNull(0)) {
                    callback.error("No notification seqNo provided.");
                    return true;
                }
                // A value that getString cannot read throws a JSONException, which propagates out
                // of execute.
                final String seqNo = args.getString(0);
                appView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The boolean returned by deleteEventFromPlugin decides between success
                        // and error.
                        if (AWContainerApp.mNotificationsController.deleteEventFromPlugin(seqNo)) {
                            callback.success();
                        } else {
                            callback.error("Failed to delete notification");
                        }
                    }
                });
                return true;

            } else if (METHOD_REGISTER_TOPIC.equals(action)) {
                if (args.isNull(0)) {
                    callback.error("No topic name provided.");
                    return true;
                }
                final String topicName = args.getString(0);
                appView.runOnUiThread(() -> {
                    // A new controller is built from the activity on each call, and success is
                    // sent as soon as registerForTopic returns, with nothing from it checked.
                    new FCMNotificationController(activity).registerForTopic(topicName);
                    callback.success();
                });
                return true;
            } else if (METHOD_UNREGISTER_TOPIC.equals(action)) {
                if (args.isNull(0)) {
                    callback.error("No topic name provided.");
                    return true;
                }
                final String topicName = args.getString(0);
                appView.runOnUiThread(() -> {
                    // This mirrors registration: success follows unregisterFromTopic without
                    // checking any outcome from it.
                    new FCMNotificationController(activity).unregisterFromTopic(topicName);
                    callback.success();
                });

                return true;
            } else if (METHOD_CREATE_CLIENTNOTIFICATION.equals(action)) {
                // At least four arguments are needed and none may be an empty string. For example,
                // ["Hi","Title","id1",7] passes, while ["Hi","Title","id1"] fails the length
                // check.
                if (args.isNull(0) || args.length() < 4 || checkIfArgsHasEmptyValues(args) ) {
                    callback.error("Please provide all parameters. See documentation for me information");
                    return true;
                }
                final String messageBody = args.getString(0);
                final String messageTitle = args.getString(1);
                final String messageID = args.getString(2);
                // getInt accepts a number or a numeric string, so "7" gives 7; anything else
                // throws a JSONException out of execute.
                final int seqNo = args.getInt(3);
                appView.runOnUiThread(() -> {
                            new ClientSideNotifications(activity).createClientSideNotification(messageBody, messageTitle, messageID, seqNo);
                            callback.success();
                        });
        return true;
        } else if (METHOD_REMOVE_CLIENTNOTIFICATION.equals(action)) {
                // checkIfArgsHasEmptyValues scans every element, so an empty string anywhere in
                // the array, not only at position 0, makes the call fail.
                if (args.isNull(0) || args.length() < 1 || checkIfArgsHasEmptyValues(args) ) {
                    callback.error("Please provide all parameters. See documentation for me information.");
                    return true;
                }
                final String notificationID = args.getString(0);
                appView.runOnUiThread(() -> {
                    new ClientSideNotifications(activity).removeClientSideNotification(notificationID);
                    callback.success();
                });
                return true;
            }
            else if (METHOD_REMOVEALL_CLIENTNOTIFICATION.equals(action)) {
                // This action reads no arguments, and success is sent after
                // removeAllClientSideNotifications returns.
                appView.runOnUiThread(() -> {
                    new ClientSideNotifications(activity).removeAllClientSideNotifications();
                    callback.success();
                });
                return true;
            }
            // Returning false makes Cordova report the action as invalid.
            return false;
        }
    }
}
