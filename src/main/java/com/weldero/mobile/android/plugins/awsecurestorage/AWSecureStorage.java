/*
 * Serves a web app's file requests against that app's own data folder: storing a download there,
 * reporting a stored file's path and file URI, deleting a file, and testing whether one exists.
 * execute first reads the app name and plugin manager from the hosting activity into shared state.
 * Each branch then resolves the path through the file manager and accepts it only when
 * isWithinAppData confirms it stays inside the folder. Storing is handed to the FileTransfer
 * plugin under the caller's callback id, while the other actions answer from a pool thread.
 */
package com.weldero.mobile.android.plugins.awsecurestorage;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.FileController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that keeps files in the calling app's data folder. Every action except store
 * answers its own callback from a pool thread.
 */
public class AWSecureStorage extends CordovaPlugin {
    private static final String TAG = "AWSecureStorage";
    /**
     * Set by every execute call and read by isWithinAppData and the pool tasks, so it holds the
     * name of the app that made the latest request.
     */
    private String mAppName = null;

    /**
     * Create simulated argument string to be passed through call to Cordova file transfer.
     */
    private String createFileTransferArgStr(final JSONArray args, final String destinationFilePath) {
        JSONArray result = new JSONArray();
        try {
            for (int i = 0; i < args.length(); i++) {
                // Only index 1, the destination, is swapped: [source, "/a.pdf", x] becomes
                // [source, filePath, x], and every other entry is copied unchanged so FileTransfer
                // still receives the caller's own options.
                if (i == 1) {
                    result.put(i, destinationFilePath);
                } else {
                    result.put(i, args.get(i));
                }
            }
        } catch (JSONException ex) {
            // On a JSONException the entries copied so far are still returned, so FileTransfer
            // gets a shorter array.
            DebugLog.e(TAG, ex.getLocalizedMessage());
        } finally {
            result.toString();
        }
        return result.toString();
    }

    /**
     * Decode string in UTF-8.
     */
    private String decode(final String input) {
        // A null input yields an empty string, as does an unsupported encoding.
        if (input == null)
            return "";
        try {
            // Percent escapes and plus signs are decoded, so "docs%2Fa+b.pdf" becomes "docs/a
            // b.pdf" and the containment check sees the decoded path.
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, e.getMessage());
        }
        return "";
    }

    /**
     * Check that a file lies within the data folder of the current application.
     */
    private boolean isWithinAppData(final File file) {
        // The root is the app folder obtained with an empty relative path, which relies on execute
        // having already set mAppName.
        return FileController.isWithin(AWContainerApp.mFileManager.getAppDataFile(mAppName, ""), file);
    }

    /**
     * Map the action to the relevant function.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = this.cordova.getActivity();
        PluginManager pluginManager = null;
        // Only an activity of exactly ModalAppWebviewActivity takes this branch; any other
        // activity, including a subclass of it, is cast to AppViewActivity.
        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
            ModalAppWebviewActivity webView = (ModalAppWebviewActivity) activity;
            pluginManager = webView.getPluginManager();
            mAppName = webView.getAppName();
        } else {
            AppViewActivity appView = (AppViewActivity) activity;
            pluginManager = appView.getPluginManager();
            mAppName = appView.getAppName();
        }

        if ("store".equals(action)) {
            // Use FileTransfer Cordova plugin to store file.
            if (pluginManager != null) {
                // Argument 1 is the destination path within the app folder, and it is decoded
                // before the leading slash is stripped.
                String path = decode(args.getString(1));
                // Only the leading slash is removed: "/docs/a.pdf" becomes "docs/a.pdf".
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                String filePath = AWContainerApp.mFileManager.getAppDataFilePath(mAppName, path);
                // A null path, or one that resolves outside the app folder, ends the call with an
                // error before any download starts.
                if (filePath == null || !isWithinAppData(new File(filePath))) {
                    callbackContext.error("Unable to download file.");
                    return true;
                }
                String argStr = createFileTransferArgStr(args, filePath);
                // FileTransfer answers the caller directly because it is given the same callback
                // id, so this plugin sends nothing further.
                pluginManager.exec("FileTransfer", "download", callbackContext.getCallbackId(), argStr);
            } else {
                callbackContext.error("Unable to download file.");
            }
            return true;
        }

        if ("retrieve".equals(action)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                // This initializer runs on the calling thread when the Runnable is built, so a
                // missing or non-string argument 0 throws JSONException out of execute instead of
                // reaching the callback.
                String path = args.getString(0);

                public void run() {
                    // Get path to secure local storage.
                    File file = AWContainerApp.mFileManager.getAppDataFile(mAppName, path);
                    try {
                        if (isWithinAppData(file) && file.exists() && file.isFile()) {
                            JSONObject obj = new JSONObject();
                            // The reported path regains the leading slash, and nativeURL holds a
                            // file-scheme Uri for the resolved file.
                            obj.put("path", "/" + path);
                            obj.put("nativeURL", Uri.fromFile(file));
                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            callbackContext.sendPluginResult(result);
                        } else {
                            // Directories, missing files and paths outside the app folder all get
                            // this same error.
                            callbackContext.error("File does not exist.");
                        }
                    } catch (JSONException e) {
                        callbackContext.error("Unable to retrieve file information.");
                    }
                }
            });
            return true;
        }

        if ("removeFile".equals(action)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                String path = args.getString(0);

                public void run() {
                    // Get path to secure local storage.
                    try {
                        File file = AWContainerApp.mFileManager.getAppDataFile(mAppName, path);
                        if (isWithinAppData(file) && file.exists() && file.isFile()) {
                            // A failed delete is logged and reported as an error.
                            if (! file.delete()) {
                                DebugLog.d(TAG, "(" + mAppName + ") Could not delete " + path);
                                callbackContext.error("Unable to delete file.");
                            } else {
                                callbackContext.success();
                            }
                        } else {
                            Log.d(TAG, "Attempt to delete non-file.");
                            callbackContext.error("Attempt to delete non-file.");
                        }
                    } catch (Exception e) {
                        // Any exception from resolving or deleting the path is reported as a bad
                        // path rather than escaping the pool thread.
                        Log.d(TAG, "Remove file - bad path.", e);
                        callbackContext.error("Remove file - bad path.");
                    }
                }
            });
            return true;
        }

        if ("fileExistsAtPath".equals(action)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                String path = args.getString(0);

                public void run() {
                    try {
                        // Get path to secure local storage.
                        File file = AWContainerApp.mFileManager.getAppDataFile(mAppName, path);
                        PluginResult r;
                        // The status is OK either way: false covers missing files, directories and
                        // paths outside the folder, and an error is sent only when an exception
                        // occurs.
                        if (isWithinAppData(file) && file.exists() && file.isFile()) {
                            r = new PluginResult(PluginResult.Status.OK, true);
                        } else {
                            r = new PluginResult(PluginResult.Status.OK, false);
                        }
                        callbackContext.sendPluginResult(r);
                    } catch (Exception e) {
                        Log.d(TAG, "Check file exists - bad path.", e);
                        callbackContext.error("Check file exists - bad path.");
                    }
                }
            });
            return true;
        }

        // Unknown actions return false, which Cordova reports to the caller as an invalid action.
        return false;
    }
}
