/*
 * Exposes file operations to a Cordova web view: listing, existence and lock checks, rename, copy,
 * move, remove, read, metadata, HTTP download and upload, and handing files to other apps or a PDF
 * viewer. execute runs on the bridge thread, reads the app name from the current activity, and
 * passes each recognised action to a private handler on Cordova's thread pool. Each handler takes
 * positional JSON arguments, resolves names with resolveInDirectory against the directory
 * FileController.getRequestDirectory picks for the storage flag and app name, calls FileController
 * or an HTTP task, and answers through the CallbackContext. mAction, mArgs and mCallbackContext
 * are the state onRequestPermissionResult reads when it replays a request through execute.
 */
package com.weldero.mobile.android.plugins.awmobilefilesystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HTTPUploadFileTask;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.HttpUploadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.appControllers.FileShareController;
import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWMobileFileSystem extends CordovaPlugin {

    private static final String TAG = AWMobileFileSystem.class.getSimpleName();

    /**
     * Action names compared against the action string in execute, one constant per handler.
     */
    private static final String READ = "read";
    private static final String EXISTS = "exists";
    private static final String RENAME = "rename";
    private static final String COPY = "copy";
    private static final String MOVE = "move";
    private static final String REMOVE = "remove";
    private static final String OPEN = "open";
    private static final String QUICK_LOOK = "quicklook";
    private static final String LIST = "list";
    private static final String LIST_IMPORTS = "listImports";
    private static final String MOVE_IMPORT = "moveImport";
    private static final String REMOVE_DIRECTORY = "removeDirectory";
    private static final String UPLOAD  = "upload";
    private static final String UPLOAD_FILE  = "uploadFile";
    private static final String DOWNLOAD  = "download";
    /**
     * JSON keys of the object that attributes returns.
     */
    private static final String MIME_TYPE = "mimeType";
    private static final String MODIFICATION_DATE = "modificationDate";
    private static final String FILE_SIZE = "fileSize";
    private static final String GET_METADATA  = "attributes";
    private static final String IS_OPEN = "isOpen";
    /**
     * Keys of the progress messages that uploadFile sends while the upload runs; FINISH is always
     * false in those messages.
     */
    private static final String TOTAL_SIZE = "totalUnitCount";
    private static final String COMPLETED_SIZE = "completedUnitCount";
    private static final String FINISH = "finished";
    private static final String EDIT = "edit";
    private static final String SHARE = "share";
    /**
     * Error text used by every handler whose args array is shorter than it needs.
     */
    private static final String MISSING_ARGUMENTS = "There were missing arguments";
    /**
     * Names that removeDirectory refuses outright, because either one would point at the storage
     * root itself.
     */
    private static final String EMPTY_STRING = "";
    private static final String SLASH_STRING = "/";
    /**
     * Appended to the application id to form the FileProvider authority; for example, an id of
     * "x.y" becomes "x.y.fileprovider".
     */
    private static final String FILEPROVIDER = ".fileprovider";

    private static final String WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Read by onRequestPermissionResult, which passes them back into execute to replay the request
     * after permissions are granted.
     */
    private String mAction;
    private CallbackContext mCallbackContext;
    private JSONArray mArgs;

    private static final int PERMISSION_REQUEST_CODE = 0x9B;
    /**
     * Integer payload of the ERROR result sent when any requested permission is denied.
     */
    private static final int PERMISSION_DENIED_ERROR = 20;


    /**
     * Runs on the calling thread, so it only resolves the activity and app name and queues the
     * work. Returning true tells Cordova the action is handled; the reply comes later through
     * callbackContext. Returning false for an unknown action lets Cordova report it as invalid.
     * Every branch follows the same pattern, so a new action needs a constant, a branch here and a
     * handler.
     */
    @Override
    public boolean execute(String action, final JSONArray args,
            final CallbackContext callbackContext) {

        final Activity activity = cordova.getActivity();
        // Captured before any work is queued so each Runnable gets a fixed value; this throws
        // ClassCastException if the activity is neither of the two classes getAppNameFromActivity
        // expects.
        final String appName = getAppNameFromActivity(activity);

        if (LIST.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    list(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (LIST_IMPORTS.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    listImports(activity, appName, callbackContext);
                }
            });
            return true;
        } else if(MOVE_IMPORT.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    moveImport(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if(EXISTS.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    exists(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (IS_OPEN.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    isOpen(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (RENAME.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    rename(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (COPY.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    copy(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (MOVE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    move(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (REMOVE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    remove(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (REMOVE_DIRECTORY.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    removeDirectory(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (READ.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    read(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (GET_METADATA.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    attributes(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (DOWNLOAD.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    download(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (UPLOAD.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    upload(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (UPLOAD_FILE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    uploadFile(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (OPEN.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    open(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (EDIT.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    edit(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (SHARE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    share(activity, appName, args, callbackContext);
                }
            });
            return true;
        } else if (QUICK_LOOK.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    quicklook(activity, appName, args, callbackContext);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Expects [name, isInternalStorage] and returns a JSON array with one FileModel.toJSON() entry
     * per item that FileController.list yields for the resolved path.
     */
    private void list(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            // org.json accepts a real boolean or the strings "true"/"false" here; any other value
            // throws JSONException, which ends in the error callback below.
            boolean isInternalStorage = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            // Throws JSONException when the name leaves outDir (for example "../x"), so the catch
            // below also covers path escapes.
            File targetFile = resolveInDirectory(outDir, fileName);

            JSONArray fileList = new JSONArray();

            for (FileModel file : FileController.list(targetFile)) {
                fileList.put(file.toJSON());
            }

            callbackContext.success(fileList);

        } catch (JSONException e) {
            // Covers bad argument types and rejected paths alike; the caller gets only the message
            // text.
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Takes no arguments; it always lists the "imports" subfolder of the directory chosen with the
     * storage flag false, so the JS storage choice has no effect here.
     */
    private void listImports(Context context, String appName, CallbackContext callbackContext) {

        try {
            File outDir = FileController.getRequestDirectory(false, appName, context);
            File importsDir = new File(outDir, "imports");

            JSONArray imports = new JSONArray();

            for (FileModel file : FileController.list(importsDir)) {
                imports.put(file.toJSON());
            }

            callbackContext.success(imports);

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [importedName, destinationName, isInternalStorage]. The source always comes from the
     * "imports" folder of the false-flag directory, and only the destination follows the storage
     * flag.
     */
    private void moveImport(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 3) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String importedFileName = args.getString(0);
            String fileName = args.getString(1);
            boolean isInternalStorage = args.getBoolean(2);

            File outDir = FileController.getRequestDirectory(false, appName, context);
            File inDir = new File(outDir, "imports");
            File inFile = resolveInDirectory(inDir, importedFileName);
            File destinationFile = resolveInDirectory(FileController.getRequestDirectory(isInternalStorage, appName, context), fileName);

            // A false result is reported as a missing path, even though FileController.move can
            // return false for other reasons too.
            boolean success = FileController.move(inFile, destinationFile);

            if (success) {
                callbackContext.success();
            } else {

                callbackContext.error("Path does not exist");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [name, isInternalStorage]; success has no payload, and a missing path is reported
     * through the error callback, not as a false value.
     */
    private void exists(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            boolean isInternalStorage = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(outDir, fileName);

            boolean success = FileController.exists(targetFile);

            if (success) {
                callbackContext.success();
            } else {

                callbackContext.error("Path does not exist");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Tests whether a file can be opened for writing at this moment. Success sends the integer 0,
     * and any failure, missing path included, goes to the error callback.
     */
    private void isOpen(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            boolean isInternalStorage = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(outDir, fileName);

            boolean exists = FileController.exists(targetFile);

            if (exists) {

                boolean success = true;
                RandomAccessFile buf = null;
                try {
                    // Mode "rw" needs write access; FileNotFoundException here means the file
                    // could not be opened that way, which this method treats as "open elsewhere or
                    // locked".
                    buf = new RandomAccessFile(targetFile, "rw");
                } catch (FileNotFoundException e) {
                    success = false;
                    callbackContext.error(e.getLocalizedMessage());
                } finally {
                    try {
                        if (buf != null) {
                            buf.close();
                        }
                    } catch (Exception e) {
                        success = false;
                        callbackContext.error(e.getLocalizedMessage());

                    }
                    if (success) {
                        callbackContext.success(0);
                    }
                }
            } else {
                callbackContext.error("Path does not exist");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [oldName, newName, isInternalStorage]; both names are resolved in the same storage
     * directory, so a rename cannot move a file between storages.
     */
    private void rename(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 3) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String oldFileName = args.getString(0);
            String newFileName = args.getString(1);
            boolean isInternalStorage = args.getBoolean(2);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File oldFile = resolveInDirectory(outDir, oldFileName);
            File newFile = resolveInDirectory(outDir, newFileName);

            boolean success = FileController.rename(oldFile, newFile);

            if (success) {
                callbackContext.success();
            } else {

                callbackContext.error("Path does not exist");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [sourceName, sourceIsInternal, destName, destIsInternal], so one call can copy
     * between the two storage directories. Each name is checked against its own directory.
     */
    private void copy(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileNameIn = args.getString(0);
            boolean isInternalInput = args.getBoolean(1);

            String fileNameOut = args.getString(2);
            boolean isInternalOutput = args.getBoolean(3);

            File outDirIn = FileController.getRequestDirectory(isInternalInput, appName, context);
            File fileIn = resolveInDirectory(outDirIn, fileNameIn);
            File outDirOut = FileController.getRequestDirectory(isInternalOutput, appName, context);
            File fileOut = resolveInDirectory(outDirOut, fileNameOut);

            // The inner catch separates I/O failures from FileController.copy from the argument
            // and path errors handled by the outer catch; both report only the message.
            try {
                FileController.copy(fileIn, fileOut);
                callbackContext.success();
            } catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Same four-argument layout as copy. FileController.move reports failure as false instead of
     * throwing, so the error text is generic.
     */
    private void move(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileNameIn = args.getString(0);
            boolean isInternalInput = args.getBoolean(1);

            String fileNameOut = args.getString(2);
            boolean isInternalOutput = args.getBoolean(3);

            File outDirIn = FileController.getRequestDirectory(isInternalInput, appName, context);
            File fileIn = resolveInDirectory(outDirIn, fileNameIn);
            File outDirOut = FileController.getRequestDirectory(isInternalOutput, appName, context);
            File fileOut = resolveInDirectory(outDirOut, fileNameOut);

            boolean success = FileController.move(fileIn, fileOut);

            if (success) {
                callbackContext.success();
            } else {
                callbackContext.error("Couldn't move file");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [name, isInternalStorage] and reports success only when FileController.remove
     * returns true.
     */
    private void remove(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            boolean isInternalStorage = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(outDir, fileName);

            if (FileController.remove(targetFile)) {
                callbackContext.success();
            } else {

                callbackContext.error("File was not removed");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [name, isInternalStorage] and removes a directory, refusing any name that resolves
     * to the storage root itself.
     */
    private void removeDirectory(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            // A quick check on the raw name before resolving; names that only canonicalise to the
            // root are caught further down.
            if (EMPTY_STRING.equals(fileName) || SLASH_STRING.equals(fileName)) {
                callbackContext.error("Cannot remove root directory");
                return;
            }
            boolean isInternalStorage = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(outDir, fileName);
            try {
                // Comparing canonical paths catches names such as "." or "a/..": new File(outDir,
                // "a/..") differs from outDir as text but has the same canonical path, so the
                // request is refused.
                if (targetFile.getCanonicalPath().equals(outDir.getCanonicalPath())) {
                    callbackContext.error("Cannot remove root directory");
                    return;
                }
            } catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
                return;
            }

            if (FileController.removeDirectory(targetFile)) {
                callbackContext.success();
            } else {

                callbackContext.error("File was not removed");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [path, isInternalStorage, relative?]. Returns fileSize, mimeType and
     * modificationDate for the file.
     */
    private void attributes(Context context, String appName, JSONArray args, CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String targetPath = args.getString(0);
            boolean isInternalStorage = args.getBoolean(1);
            File file;

            // optBoolean returns false when the third argument is absent, so the default treats
            // targetPath as a plain path, used as given without resolveInDirectory.
            if (args.optBoolean(2)) {
                File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
                file = resolveInDirectory(outDir, targetPath);
            } else {
                file = new File(targetPath);
            }


            FileModel fileObj = new FileModel(file);
            // The MIME type comes only from the file name extension; the file's contents are never
            // read.
            String mimeType = FileShareController.getMimeTypeFromExtension(fileObj.getExtension());

            JSONObject metadata = new JSONObject();
            // java.io.File returns 0 for both length and lastModified when the file does not
            // exist, so a missing file gives fileSize 0 and modificationDate 0 rather than an
            // error.
            metadata.put(FILE_SIZE, file.length());
            metadata.put(MIME_TYPE, mimeType);
            metadata.put(MODIFICATION_DATE, file.lastModified());

            callbackContext.success(metadata);

        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [name, isInternalStorage] and returns whatever FileController.read produces for the
     * resolved file as the success payload.
     */
    private void read(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            boolean isInternalStorage = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(outDir, fileName);

            try {
                callbackContext.success(FileController.read(targetFile));
            } catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
            }
        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [url, fileName, headers, isInternalStorage]. The file is written inside the chosen
     * storage directory, and the reply comes later from the download task's completion callback,
     * not from this method.
     */
    private void download(final Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {

        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String url = args.getString(0);
            String fileName = args.getString(1);
            JSONObject headersObj = args.getJSONObject(2);
            boolean isInternalStorage = args.getBoolean(3);

            File outDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(outDir, fileName);

            // The resolved file is always a child of outDir, so getParent is not null here. mkdirs
            // also returns false when the directory already exists, so the second log line appears
            // for a folder that is already there too.
            File parent = new File(targetFile.getParent());
            if (parent.mkdirs()) {
                DebugLog.d(TAG, "Created download destination directory");
            } else {
                DebugLog.d(TAG, "failed to created download destination directory");
            }

            // Session headers are added to the caller's header object before the task is built
            // from it.
            AWContainerApp.mSessionController.addStandardHeaders(headersObj);

            HttpDownloadTask downloadTask = new HttpDownloadTask(url, targetFile, headersObj);

            downloadTask.setCompleteCallback(response -> {

                JSONObject responseObj = new JSONObject();

                try {
                    responseObj.put("success", response.success);
                    responseObj.put("status", String.valueOf(response.responseCode));
                    if (response.errorString != null) {
                        responseObj.put("error", response.errorString);
                    }
                } catch (JSONException ex) {
                    Log.d(TAG, ex.getLocalizedMessage());
                }

                // On success the reply looks like {success, status, data:{fileName, filePath},
                // headers}, with status as a string, for example 200 becomes "200".
                JSONObject result = new JSONObject();

                try {
                    result.put("success", response.success);
                    result.put("status", response.responseCode+"");
                    if (response.errorString != null) {
                        result.put("error", response.errorString);
                    }

                    if (response.success) {
                        JSONObject info = new JSONObject();
                        info.put("fileName", targetFile.getName());
                        info.put("filePath", targetFile.getPath());

                        result.put("data", info);
                    }

                    if (response.responseHeaders != null) {

                        JSONObject headers = new JSONObject();

                        // Entries with a null key, or the literal key "null", are skipped because
                        // a JSON object needs a real name; each value list is stored as a JSON
                        // array.
                        for (Map.Entry<String,List<String>> entry : response.responseHeaders.entrySet()) {
                            if (entry.getKey() != null && !entry.getKey().equals("null")) {
                                headers.put(entry.getKey(), entry.getValue());
                            }
                        }

                        result.put("headers", headers);
                    }

                } catch (JSONException ex) {
                    DebugLog.d(TAG, ex.getLocalizedMessage());
                }

                // On failure the caller receives only errorString, not the result object built
                // above.
                if (response.success) {
                    callbackContext.success(result);
                } else {
                    callbackContext.error(response.errorString);
                }
            });

            downloadTask.executeTask(url, fileName, AWContainerApp.mSessionController.getOtagToken(), null);

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [fileName, url, method, params, headers, isInternalStorage]. The task callback
     * builds {success, status, error?, data?, headers?}, with status passed through unchanged.
     */
    private void upload(final Context context, String appName, final JSONArray args, final CallbackContext callbackContext) {

        if (args.length() < 6) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            String url = args.getString(1);
            String method = args.getString(2);
            JSONObject paramsObj = args.getJSONObject(3);
            JSONObject headersObj = args.getJSONObject(4);
            boolean isInternalStorage = args.getBoolean(5);

            File inDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
            File targetFile = resolveInDirectory(inDir, fileName);

            AWContainerApp.mSessionController.addStandardHeaders(headersObj);

            HttpUploadTask uploadTask = new HttpUploadTask(targetFile, url, method, paramsObj, headersObj);

            uploadTask.setCallback((success, statusCode, data, error, headers) -> {
                JSONObject result = new JSONObject();

                try {
                    result.put("success", success);
                    result.put("status", statusCode);
                    if (error != null) {
                        result.put("error", error);
                    }
                    if (data != null) {
                        result.put("data", data);
                    }
                    if (headers != null) {
                        result.put("headers", headers);
                    }
                } catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }

                // The result always goes through the success channel, even when the upload failed,
                // so JS callers must check the success field.
                callbackContext.success(result);
            });

            uploadTask.execute(context);

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [fileName, url, method, params, headers, isInternalStorage, relative?]. Progress
     * messages keep the JS callback open, and a final OK or ERROR result closes it.
     */
    private void uploadFile(final Context context, String appName, final JSONArray args, final CallbackContext callbackContext) {

        if (args.length() < 6) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            String url = args.getString(1);
            String method = args.getString(2);
            JSONObject paramsObj = args.getJSONObject(3);
            JSONObject headersObj = args.getJSONObject(4);
            boolean isInternalStorage = args.getBoolean(5);

            File targetFile;
            // The seventh argument is optional; when it is absent or false, fileName is taken as a
            // full path.
            if (args.optBoolean(6)) {
                File inDir = FileController.getRequestDirectory(isInternalStorage, appName, context);
                targetFile = resolveInDirectory(inDir, fileName);
            } else {
                targetFile = new File(fileName);
                // An absolute path must lie inside the storage directory too.
                if (!FileController.isWithin(FileController.getRequestDirectory(isInternalStorage, appName, context), targetFile)) {
                    // Thrown as JSONException so that the catch at the bottom reports it the same
                    // way as a malformed argument.
                    throw new JSONException("Path is outside of the storage directory");
                }
            }

            AWContainerApp.mSessionController.addStandardHeaders(headersObj);

            HTTPUploadFileTask uploadTask = new HTTPUploadFileTask(targetFile, url, method, paramsObj, headersObj);

            uploadTask.setCompleteCallback(response -> {
                JSONObject result = new JSONObject();

                try {
                    result.put("success", response.success);
                    result.put("status", String.valueOf(response.responseCode));
                    if (response.errorString != null) {
                        result.put("error", response.errorString);
                    }

                    if (response.successString != null) {
                        // The response body must be JSON text. If it is not, this line throws, the
                        // catch below only logs, and the result has no data and no headers because
                        // those steps come later in the block.
                        JSONObject info = new JSONObject(response.successString);
                        result.put("data", info);
                    }

                    if (response.responseHeaders != null) {

                        JSONObject headers = new JSONObject();

                        for (Map.Entry<String,List<String>> entry : response.responseHeaders.entrySet()) {
                            if (entry.getKey() != null && !entry.getKey().equals("null")) {
                                headers.put(entry.getKey(), entry.getValue());
                            }
                        }

                        result.put("headers", headers);
                    }

                } catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }

                if (response.success) {
                    // The final OK result does not set keepCallback, so it ends the callback.
                    // Unlike progress messages, it carries no "finished" key.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                } else {
                    // On failure the whole result is sent as a string under "data", so JS must
                    // parse it again to read status or headers.
                    JSONObject error = new JSONObject();
                    try {
                        error.put("data", result.toString());
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
                }

            });

            // Each progress step sends {finished:false, completedUnitCount, totalUnitCount};
            // setKeepCallback(true) keeps the JS callback registered for later messages.
            uploadTask.setProgressCallback((completedUnits, totalUnits) -> {
                JSONObject status = new JSONObject();
                try {
                    status.put(FINISH, false);
                    status.put(COMPLETED_SIZE, completedUnits);
                    status.put(TOTAL_SIZE, totalUnits);
                } catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, status);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            });

            // The task gets the raw fileName string as received, not the resolved targetFile.
            uploadTask.executeTask(fileName, url);

        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Expects [name, isInternal] and hands the file to another app with ACTION_VIEW. The context
     * must be an Activity, because it is cast before the intent is started.
     */
    private void open(Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        final Resources resources = context.getResources();

        FileModel file = null;

        try {
            String fileName = args.getString(0);
            boolean isInternal = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternal, appName, context);
            File fileArg = resolveInDirectory(outDir, fileName);

            file = new FileModel(fileArg);

            try {
                // The MIME type comes from the extension, and the authority is the application id
                // plus ".fileprovider". The string resource is passed as the message used when no
                // app can view the file.
                FileShareController.openFileWithAction((Activity)context, Intent.ACTION_VIEW, FileShareController.getMimeTypeFromExtension(file.getExtension()), file, AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER, resources.getString(R.string.no_app_to_view_document_body));
                // Success is reported as soon as openFileWithAction returns without throwing; it
                // does not wait for the other app.
                callbackContext.success();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as open, but with ACTION_EDIT and the edit_share_title string.
     */
    private void edit(Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        final Resources resources = context.getResources();

        FileModel file = null;
        try {
            String fileName = args.getString(0);
            boolean isInternal = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternal, appName, context);
            File fileArg = resolveInDirectory(outDir, fileName);

            file = new FileModel(fileArg);

            try {
                FileShareController.openFileWithAction((Activity)context, Intent.ACTION_EDIT, FileShareController.getMimeTypeFromExtension(file.getExtension()), file, AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER, resources.getString(R.string.edit_share_title));
                callbackContext.success();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as open, but with ACTION_SEND. It reuses the same "no app to view" message that
     * open passes.
     */
    private void share(Context context, final String appName, final JSONArray args, final CallbackContext callbackContext) {
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        final Resources resources = context.getResources();

        FileModel file = null;
        try {
            String fileName = args.getString(0);
            boolean isInternal = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternal, appName, context);
            File fileArg = resolveInDirectory(outDir, fileName);

            file = new FileModel(fileArg);

            try {
                FileShareController.openFileWithAction((Activity)context, Intent.ACTION_SEND, FileShareController.getMimeTypeFromExtension(file.getExtension()), file, AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER, resources.getString(R.string.no_app_to_view_document_body));
                callbackContext.success();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Shows PDFs in the app's own PdfViewerActivity and passes every other type to open with the
     * same args.
     */
    private void quicklook(Context context, String appName, JSONArray args, CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {
            String fileName = args.getString(0);
            boolean isInternal = args.getBoolean(1);

            File outDir = FileController.getRequestDirectory(isInternal, appName, context);
            File fileArg = resolveInDirectory(outDir, fileName);

            FileModel file = new FileModel(fileArg);

            Activity currentActivity = ((Activity) context);

            // The extension is lowercased first, so "Report.PDF" also goes to the built-in viewer.
            if (file.getExtension().toLowerCase().equals("pdf")) {
                Intent intent = new Intent(currentActivity, PdfViewerActivity.class);
                intent.putExtra("document_filename", file.getPath());
                // Request code 0 is fixed, and success is sent right after the activity starts,
                // without waiting for a result.
                currentActivity.startActivityForResult(intent, 0);
                callbackContext.success("File opened");
            } else {
                // open parses args again and resolves the path a second time, and it sends the
                // only callback for this request.
                this.open(context, appName, args, callbackContext);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Resolves a name against a directory and makes sure the result stays inside it
     * @param baseDir Directory the name is relative to
     * @param name Relative file name
     * @return Resolved file
     */
    private static File resolveInDirectory(File baseDir, String name) throws JSONException {
        // A name given as an absolute path is still treated as a child of baseDir by the
        // File(parent, child) constructor; FileController.isWithin then decides whether the result
        // stays inside.
        File file = new File(baseDir, name);
        if (FileController.isWithin(baseDir, file)) {
            return file;
        }
        // Using JSONException lets every handler report a rejected path through the catch block it
        // already has for argument errors.
        throw new JSONException("Path is outside of the storage directory");
    }

    /**
     * Based on the activity type, returns the appropriate application name
     * @param activity Current activity
     * @return Application name
     */
    private String getAppNameFromActivity(Activity activity) {
        String appName;
        // An exact class match is used, so a subclass of ModalAppWebviewActivity falls into the
        // else branch and is cast to AppViewActivity.
        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
            appName = ((ModalAppWebviewActivity) activity).getAppName();
        } else {
            appName = ((AppViewActivity) activity).getAppName();
        }
        return appName;
    }

    /**
     * Requests the given permissions through Cordova's permission helper
     * @param requestCode Request code passed back with the result
     * @param permissions Permissions to request
     */
    private void getPermission(int requestCode, String[] permissions) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denial stops the loop and fails the request. An empty grantResults array
        // skips the loop and goes straight to the replay.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }

        // Replays the stored request through execute, which queues the matching handler again with
        // the saved arguments and callback.
        execute(mAction, mArgs, mCallbackContext);
    }

}
