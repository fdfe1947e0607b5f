/*
 * Bridges JavaScript calls from a Cordova web view to the hosting activity. execute matches the
 * action name, and most branches post a Runnable to the UI thread. That Runnable checks the
 * arguments, checks whether the host is exactly ModalAppWebviewActivity, and then calls into that
 * activity or an AppViewActivity. Results reach JavaScript through the CallbackContext, usually
 * after execute has already returned true. An unrecognised action returns false.
 */
package com.weldero.mobile.android.plugins.awpage;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.Html5Video;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin lets a web view set the URL of the main app view, open and close
 * modal web views and play a video.
 */
public class AWPage extends CordovaPlugin {

    private static final String TAG = "AWPage";

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callback) throws JSONException {
        // The activity is read once and captured by every Runnable below; they run later on the UI
        // thread, so it has to be final.
        final Activity activity = this.cordova.getActivity();

        if ("setPageUrl".equals(action)) {

            // The body runs later on the UI thread, so success or error is reported from inside
            // the Runnable, not from execute.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Expects args[0] to be the URL; an empty array fails with "No URL
                        // provided", and any extra entries are ignored.
                        if (args.length() != 0) {
                            final String s = args.getString(0);

                            /* This method should only be called from an app view activity */
                            if (!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                AppViewActivity appViewActivity = (AppViewActivity) activity;
                                appViewActivity.setPageUrl(s);
                                callback.success();

                            } else {
                                callback.error((action + " can only be used in main app view"));
                            }

                        } else {
                            callback.error("No URL provided");
                        }

                    } catch (JSONException ex) {
                        // args.getString throws JSONException when the entry cannot be read; the
                        // exception is logged and its message is sent back as the error.
                        DebugLog.d(TAG, action, ex);
                        callback.error(ex.getLocalizedMessage());
                    }
                }
            });
            // Returning true tells Cordova the action was handled, even though the callback is
            // answered later from the Runnable.
            return true;
        }

        if ("showModalExternalWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Needs at least [uri, title]. An optional third entry is the menu title,
                        // and an optional fourth is an object whose "headers" member is passed on.
                        // For example, ["u", "t"] gives menuTitle = null and headers = null.
                        if (args.length() >= 2) {
                            String uri = args.getString(0);
                            String title = args.getString(1);
                             String menuTitle = null;
                            if (args.length() > 2)
                                menuTitle = args.getString(2);


                            JSONObject headers = null;

                            // Any problem reading the headers object is only logged; headers then
                            // stays null and the web view is still opened.
                            if (args.length() > 3) {
                                try {
                                    JSONObject jsonObject = args.getJSONObject(3);
                                    if (jsonObject.getJSONObject("headers") != null) {
                                        headers = jsonObject.getJSONObject("headers");
                                    }
                                } catch (JSONException ex) {
                                    DebugLog.d(TAG, ex.getLocalizedMessage());
                                } catch (Exception ex) {
                                    DebugLog.d(TAG, ex.getLocalizedMessage());
                                }
                            }
                            /* This method should only be called from an app view activity */
                            if (!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                AppViewActivity appViewActivity = (AppViewActivity) activity;
                                appViewActivity.showModalExternalWebview(uri, title, menuTitle, headers);
                            } else {
                                callback.error((action + " can only be used in main app view"));
                            }

                        } else {
                            callback.error("No URL provided");
                        }
                    } catch (JSONException ex) {
                        DebugLog.d(TAG, action, ex);
                        callback.error(ex.getLocalizedMessage());
                    }

                }
            });
            return true;
        }

        if ("showModalAppWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same argument layout as showModalExternalWebView without the headers
                        // entry: [uri, title, menuTitle?].
                        if (args.length() >= 2) {
                            final String uri = args.getString(0);
                            final String title = args.getString(1);
                            String menuTitle = null;

                            if (args.length() > 2)
                                menuTitle = args.getString(2);

                            /* This method should only be called from an app view activity */
                            if (!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                AppViewActivity appViewActivity = (AppViewActivity) activity;
                                appViewActivity.showModalAppWebView(uri, title, menuTitle);
                            } else {
                                callback.error((action + " can only be used in main app view"));
                            }

                        } else {
                            callback.error("No URL provided");
                        }

                    } catch (JSONException ex) {
                        DebugLog.d(TAG, action, ex);
                        callback.error(ex.getLocalizedMessage());
                    }
                }
            });
            return true;
        }

        if ("setModalAppWebViewActionCallback".equals(action)) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The title is optional; with no argument it stays the empty string.
                        String title = "";
                        if (args.length() > 0)
                            title = args.getString(0);


                        /* This method should only be called from a modal app web view activity */
                        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
                            ModalAppWebviewActivity appViewActivity = (ModalAppWebviewActivity) activity;
                            // This branch sends no reply itself; the CallbackContext is handed to
                            // setActionButton along with the title.
                            appViewActivity.setActionButton(title, callback);

                        } else {
                            callback.error((action + " can only be used in main app view"));
                        }

                    } catch (JSONException ex) {
                        DebugLog.d(TAG, action, ex);
                        callback.error(ex.getLocalizedMessage());
                    }
                }
            });
            return true;
        }

        if ("closeModalAppWebView".equals(action)) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    /* This method should only be called from a modal app web view activity */
                    if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
                        ModalAppWebviewActivity appViewActivity = (ModalAppWebviewActivity) activity;
                        appViewActivity.closeActivity();
                        callback.success();
                    } else {
                        callback.error((action + " can only be used in main app view"));
                    }

                }
            });
            return true;
        }

        // Unlike the branches above, video runs on the thread that called execute, not on the UI
        // thread.
        if ("video".equals(action)) {
            if (args.length() < 1) {
                callback.error("No URL provided");
            }else {
                // args[0] goes to Html5Video as the "url" extra. The activity starts with request
                // code 0, and success is sent as soon as it has started, not when playback ends.
                String value = args.getString(0);
                Intent intent = new Intent(activity, Html5Video.class);
                intent.putExtra("url", value);
                activity.startActivityForResult(intent, 0);
                callback.success();
            }
            return true;
        }

        // Any other action name falls through to false.
        return false;
    }
}
