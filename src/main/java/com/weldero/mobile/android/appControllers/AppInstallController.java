/*
 * Downloads or takes a packaged web app or component, unpacks it into the device folders for its
 * name and reports progress and the outcome to the global app list controller and to optional
 * callbacks. startInstall fetches the package zip from the server with the standard session
 * headers and, if the checksum passes, hands off to installTheApp; installLocalApp builds a model
 * from a property map and goes straight to installTheApp. installTheApp clears old folders and
 * runs AppInstallTask off the main thread, which extracts the zip, copies bundled web resources
 * and plugins, and writes the model JSON as a cache file. Progress shares one 0–100 scale:
 * download fills 0–75, extraction fills 75–95, and the final steps reach 100. Successful installs
 * and several failure paths end in handleAppInstalled, which audits the install, rebuilds the
 * installed list and fires the callbacks.
 */
package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallController
{
    private static final String TAG = "AppInstallController";

    /**
     * Phase boundaries on the shared progress scale: download maps to 0–75, zip extraction to
     * 75–95, and web resources plus cache file take it from 95 to 100.
     */
    private static final int DOWNLOAD_PHASE_PERCENT = 75;
    private static final int UNZIP_PHASE_PERCENT = 95;
    /**
     * 16 KiB buffer used for every stream copy in this class.
     */
    private static final int READ_BUF_SIZE = 16384;

    /**
     * Shared by every step of one install; it comes from the global lists in init or is built
     * fresh by installLocalApp.
     */
    private AppDataModel mAppModel;
    private AWActivity mActivity;
    private ServerController mServerController;
    private HttpDownloadTask mDownloadTask;
    /**
     * Optional listener for startInstall flows; on a checksum mismatch or a failed non-component
     * download it is called directly, without handleAppInstalled.
     */
    private InstallCompleteCallback mCompleteCallback = null;
    private LocalFileInstallCompleteCallback mLocalInstallCallback = null;
    /**
     * Set only by installLocalApp; it suppresses list progress updates and enables the local
     * callback in handleAppInstalled.
     */
    private boolean mInstallingLocalFile = false;

    // Constructor
    public AppInstallController() {
        // Leaves mActivity and mAppModel null, so installLocalApp must supply the model before
        // anything else runs.
        mServerController = new ServerController();
    }
    /**
     * Defaults the lookup to the apps list.
     */
    public AppInstallController(AWActivity activity, String appName) {
        this(activity, appName, "app");
    }
    public AppInstallController(AWActivity activity, String appName, String type) {
        mServerController = new ServerController();
        init(activity, appName, type);
    }

    /**
     * Any type other than "app" (case-insensitive) looks the name up in the components list; an
     * unknown name leaves mAppModel null.
     */
    private void init(AWActivity activity, String appName, String type) {
        mActivity = activity;

        // Get our data model from the global list
        HashMap<String, AppDataModel> appModels = type.equalsIgnoreCase("app") ?
                AWContainerApp.mAppsListData : AWContainerApp.mComponentsListData;
        mAppModel = appModels.get(appName);
    }

    // Install controller can be given an external completion callback
    public interface InstallCompleteCallback {
        void onComplete(boolean success);
    }
    public void setCompleteCallback(InstallCompleteCallback callback) {
        mCompleteCallback = callback;
    }
    public interface LocalFileInstallCompleteCallback {
        void onComplete(boolean success);
    }

    /**
     * Marks the model busy, then downloads to the per-app download path; the rest of the install
     * continues in handleDownloadComplete.
     */
    public void startInstall() {
        mAppModel.installInProgress = true;

        // Create download url from server url, app name, and file name
        String urlStr = TextUtils.join("/", new String[]{
                mServerController.getServer(), mAppModel.name, "mobile.zip"
        });

        // The download target is the same file that extractZip later reads back through
        // getAppDownloadFile.
        File appDownloadFile = new File(AWContainerApp.mFileManager.getAppDownloadPath(mAppModel.name));

        // Download file
        JSONObject headersObject = new JSONObject();
        // Session headers are added to the JSON object before it is given to the download task.
        AWContainerApp.mSessionController.addStandardHeaders(headersObject);
        mDownloadTask = new HttpDownloadTask(urlStr, appDownloadFile, headersObject);

        // Callbacks must be registered before executeTask so that no result or progress event is
        // missed.
        mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
            @Override
            public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
                AppInstallController.this.handleDownloadComplete(result);
            }
        });
        mDownloadTask.setProgressCallback(new HttpDownloadTask.HttpDownloadProgressCallback() {
            @Override
            public void onProgressUpdate(int bytesDownloaded, int totalBytesExpected) {
                // Scales the download into 0–75, e.g. 300 of 1000 bytes gives round(300 × 75 /
                // 1000) = round(22.5) = 23.
                int progressPercent = Math.round((bytesDownloaded * (float) DOWNLOAD_PHASE_PERCENT) / totalBytesExpected);
                // Caps the value at 75 so download progress never runs into the extraction range,
                // even when more bytes arrive than were expected.
                progressPercent = progressPercent > DOWNLOAD_PHASE_PERCENT ? DOWNLOAD_PHASE_PERCENT : progressPercent;
                updateViewOnProgress(progressPercent);
            }
        });

        mDownloadTask.executeTask();
    }

    /**
     * Installs a zip already placed at the app's download file location, since installTheApp
     * extracts from there; no download or checksum step takes place.
     */
    public void installLocalApp(HashMap<String, String> appProperties, LocalFileInstallCompleteCallback callback) {
        // Without a name no model can be built, so the callback gets failure at once and no state
        // is changed.
        if (!appProperties.containsKey("name")) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        // Stored before the install starts so that handleAppInstalled can report back to this
        // callback.
        mLocalInstallCallback = callback;
        mInstallingLocalFile = true;

        // Create an AppDataModel object for our install controller
        if (!appProperties.containsKey("type")) {
            appProperties.put("type", "app");
        }
        if (!appProperties.containsKey("displayName")) {
            appProperties.put("displayName", appProperties.get("name"));
        }
        // The map's string values become the model's JSON, after "type" defaults to "app" and
        // "displayName" to the name.
        JSONObject jsonObject = new JSONObject(appProperties);
        mAppModel = new AppDataModel(jsonObject);

        // If this is an app, add to app data list so it shows in app list
        if (mAppModel.types.contains("app")) {
            // Only models whose types include "app" are registered; components are installed
            // without entering the apps list.
            AWContainerApp.mAppsListData.put(mAppModel.name, mAppModel);
        }

        installTheApp();
    }

    /**
     * Deletes only the downloaded zip; extracted folders are handled by handleAppInstalled.
     */
    private void cleanUpDownload() {
        // Clean up files from disk
        File appDownloadFile = AWContainerApp.mFileManager.getAppDownloadFile(mAppModel.name);
        if (appDownloadFile.exists()) {
            appDownloadFile.delete();
        }
    }

    /**
     * A successful download goes on to installTheApp only if the checksum passes. Failure with an
     * external callback resets the list entry and reports false directly; otherwise
     * handleAppInstalled(false) also removes the app folders.
     */
    private void handleDownloadComplete(HttpDownloadTask.HttpDownloadResult result) {
        if (result.success) {
            // Both comparisons ignore case, and install goes ahead if either one matches the
            // model's expected checksum.
            if (!result.checksum.equalsIgnoreCase(mAppModel.mobileZipChecksum)
                    && !HttpDownloadTask.MD5Checksum.equalsIgnoreCase(mAppModel.mobileZipChecksum)) {
                if (mActivity != null) {
                    mActivity.postErrorDialog(R.string.app_error_download_checksum, null, null);
                }
                DebugLog.d(TAG, "Checksum error on: " + mAppModel.name);
                // With an external callback the entry is reset and the callback told directly, so
                // folders are not removed and the installed list is not rebuilt.
                if (mCompleteCallback != null) {
                    mAppModel.installInProgress = false;
                    AWContainerApp.mAppListController.appReset(mAppModel.name);
                    mCompleteCallback.onComplete(false);
                } else {
                    handleAppInstalled(false);
                }
            } else {
                installTheApp();
            }
        } else {
            // On download failure the partial zip is deleted before the model is marked idle.
            cleanUpDownload();
            mAppModel.installInProgress = false;
            // Apps are reset in the list and the callback is told; components go through
            // handleAppInstalled(false) instead, which also removes their folders.
            if (!mAppModel.types.contains("component")) {
                AWContainerApp.mAppListController.appReset(mAppModel.name);
                if (mCompleteCallback != null) {
                    mCompleteCallback.onComplete(false);
                }
            } else {
                handleAppInstalled(false);
            }
            // The error dialog is shown only for apps, never for components.
            if (!mAppModel.types.contains("component")) {
                mActivity.postErrorDialog(R.string.app_error_download_fail, null, null);
            }
        }
    }

    private void handleInstallComplete(boolean success) {
        handleAppInstalled(success);
    }

    /**
     * Always ends the install: on success it records it in the list and sends an audit event, on
     * failure it removes the folders and resets the list entry, and in both cases it rebuilds the
     * installed list before any callback runs.
     */
    private void handleAppInstalled(boolean success) {
        mAppModel.installInProgress = false;
        if (success) {
            DebugLog.d(TAG, mAppModel.name + " installed successfully");
            AWContainerApp.mAppListController.appInstalled(mAppModel.name,
                    mAppModel.types.contains("app") ? "app" : "component");

            // Audit the install, or the upgrade when a newer version replaces the current one
            if (mAppModel.version != null && mAppModel.currentVersion != null && AppCompareHelper.isNewerVersion(mAppModel.version, mAppModel.currentVersion)) {
                // An upgrade is audited only when both versions are set and the new version is
                // newer than the current one; every other success, including a reinstall of the
                // same version, is audited as an install.
                AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UpgradeApp,
                        mAppModel.name + "(" + mAppModel.currentVersion + " - " + mAppModel.version + ")",
                        mAppModel.name, mAppModel.version);
            } else {
                AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.InstallApp,
                        mAppModel.name + "(" + mAppModel.version + ")", mAppModel.name, mAppModel.version);
            }
        } else {
            // Failure removes the app's folders and resets its list entry under the same app or
            // component type used when installing.
            DebugLog.d(TAG, mAppModel.name + " did not install successfully");
            AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name,
                    mAppModel.types.contains("app") ? "app" : "component");
            AWContainerApp.mAppListController.appReset(mAppModel.name,
                    mAppModel.types.contains("app") ? "app" : "component");
        }

        // Make installed app list model current
        AWContainerApp.mAppListController.buildInstalledAppList();

        // Called after buildInstalledAppList, so listeners see the updated installed list.
        if (mCompleteCallback != null) {
            mCompleteCallback.onComplete(success);
        }

        // The local callback fires only for installs started by installLocalApp.
        if (mInstallingLocalFile && mLocalInstallCallback != null) {
            mLocalInstallCallback.onComplete(success);
        }
    }

    /**
     * Old folders and the app's data folder are removed first so nothing from an earlier install
     * is left behind; the returned false means only that the model could not be turned into JSON,
     * in which case no task starts.
     */
    private boolean installTheApp() {
        // Remove existing app folders if they exist
        AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name,
                mAppModel.types.contains("app") ? "app" : "component");
        AWContainerApp.mFileManager.removeAppDataFolder(mAppModel.name);

        // Start install task
        AppInstallTask installTask = new AppInstallTask();
        try {
            // Task parameters are positional: name, then "app" or "component", then the model JSON
            // that writeCacheFile stores.
            installTask.execute(mAppModel.name, mAppModel.types.contains("app") ? "app" : "component", mAppModel.toJSONStr());
        } catch (JSONException e) {
            DebugLog.d(TAG, "Unable to get app model JSON", e);
            return false;
        }

        return true;
    }

    /**
     * Component installs and local installs have no list row, so their progress is dropped here.
     */
    private void updateViewOnProgress(int progress) {
        // For components and local apps, there are no views to be updated
        if (mAppModel.types.contains("component") || mInstallingLocalFile) return;

        AWContainerApp.mAppListController.appInstallProgress(mAppModel.name, progress);
    }

    /**
     * Progress values come in pairs of (done, total): a total above 1 means extraction bytes
     * against the zip size, and a total of 1 means the first value is already a percentage.
     */
    private class AppInstallTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Steps run in order, and any exception stops the rest and returns false; because
                // the cache file is written last, it exists only when extraction and resource
                // copying have succeeded.
                AWContainerApp.mFileManager.createFoldersForApp(params[0], params[1]);
                extractZip(params[0], params[1]);
                // Report installation progress
                Long[] progress = {(long) UNZIP_PHASE_PERCENT, 1L};
                // Total 1 marks this as an absolute 95 percent rather than a byte count.
                publishProgress(progress);
                deployWebResources(params[0], params[1]);
                writeCacheFile(params[0], params[1], params[2]);
                // Report installation progress
                progress = new Long[]{100L, 1L};
                publishProgress(progress);
            } catch (Exception e) {
                // Every failure is logged once more after the type-specific message and makes the
                // task report false.
                if (e instanceof FileNotFoundException) {
                    DebugLog.d(TAG, "Zip extraction File error: " + e.getMessage());
                } else if (e instanceof IOException) {
                    DebugLog.d(TAG, "Zip extraction IO error:" + e.getMessage());
                }
                DebugLog.d(TAG, "Zip extraction IO error:" + e.getLocalizedMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(final Long... values) {
            // Skips malformed pairs and a zero total, such as an empty zip file, which would
            // otherwise divide by zero.
            if (values[0] == null || values[1] == null || values[1] <= 0) return;

            int progress;
            if (values[1] > 1) { // Incrementally moving zip extraction complete
                // Uncompressed bytes are counted against compressed zip size, so the total is
                // doubled and the value capped, e.g. 500 of 1000 gives round(20 × 500 / 2000) + 75
                // = 80.
                progress = Math.round((((UNZIP_PHASE_PERCENT - DOWNLOAD_PHASE_PERCENT) * (float) values[0]) / (float) (values[1] * 2)))
                             + DOWNLOAD_PHASE_PERCENT;
                if (progress > UNZIP_PHASE_PERCENT) {
                    progress = UNZIP_PHASE_PERCENT;
                }
            } else { // Report final install progress
                progress = values[0].intValue();
            }

            updateViewOnProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, so list updates and callbacks in handleAppInstalled happen
            // there.
            handleInstallComplete(success);
        }

        /**
         * Unpacks the downloaded zip into the app or component contents folder, publishing
         * cumulative bytes against the zip's size after each file.
         */
        private void extractZip(String appName, String type) throws IOException {
            FileInputStream fis = null;
            ZipInputStream zipIn = null;

            File zipFile = AWContainerApp.mFileManager.getAppDownloadFile(appName);
            // Compressed size, read once before extraction, is the denominator for progress.
            final long zipFileSize = zipFile.length();
            long fileSizeSum = 0;
            byte[] buffer = new byte[READ_BUF_SIZE];
            String path;

            if (type.equalsIgnoreCase("app")) {
                path = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
            } else {
                path = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
            }

            try {
                fis = new  FileInputStream(zipFile);

                zipIn = new ZipInputStream(fis);
                ZipEntry ze = null;

                while ((ze = zipIn.getNextEntry()) != null) {
                    // Any entry whose name contains ".." anywhere is skipped, including names like
                    // "a..b".
                    if (ze.getName().contains("..")) continue; // ignore attempts at paths containing `..`

                    // Create directories for us to write into if they don't exist
                    File file = new File(path, ze.getName());
                    // A directory entry is created itself; a file entry gets its parent directory
                    // created so the output stream can open.
                    File dir = (ze.isDirectory()) ? file : file.getParentFile();
                    // Creation is attempted only if the directory is missing, and failure aborts
                    // the whole install.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to create directory: " + dir.getAbsolutePath());
                    }
                    // Directory entries have no data, so nothing is written and no progress is
                    // sent for them.
                    if (ze.isDirectory()) continue;

                    // Unzip app
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        int len;

                        // Reads from the zip stream stop at the end of the current entry, so each
                        // file receives only its own bytes.
                        while ((len = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            fileSizeSum += len;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                        throw e;
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    // Report installation progress
                    Long[] progress = {fileSizeSum, zipFileSize};
                    publishProgress(progress);
                }
            } catch (IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
                throw e;
            } finally {
                // Both streams are closed even after an error, and a close error can replace the
                // original exception.
                if (fis != null) {
                    fis.close();
                }
                if (zipIn != null) {
                    zipIn.close();
                }
            }
        }

        /**
         * Copies the fixed set of bundled script files from the assets' www folder next to the
         * app's content, then unpacks the bundled plugins archive into the same folder.
         */
        private void deployWebResources(String appName, String type) throws  IOException {
            AssetManager assetManager = AWContainerApp.Application.getAssets();

            String destPath;
            if (type.equalsIgnoreCase("app")) {
                destPath = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
            } else {
                destPath = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
            }

            String[] fileNames = {
                    "appworks.min.js",
                    "appworks.js",
                    "appworks.js.map",
                    "appworks.min.js.map",
                    "cordova.js",
                    "cordova_plugins.js"};

            for (String resourceName : fileNames) {
                copyAsset(assetManager, "www/" + resourceName,
                        destPath + "/" + resourceName);
            }
            // Runs after the scripts, so a failure here leaves the copied scripts in place and the
            // task reports failure.
            extractPlugins(assetManager, "plugins.zip", destPath);
        }

        /**
         * Copies one asset byte for byte, overwriting dest; try-with-resources closes both streams
         * on success or error.
         */
        private void copyAsset(AssetManager assetManager, String src, String dest) throws IOException {
            try (
                    InputStream input = assetManager.open(src);
                    FileOutputStream output = new FileOutputStream(dest)
            ) {
                byte[] buffer = new byte[READ_BUF_SIZE];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
        }

        /**
         * Stores the model JSON as UTF-8 at the app or component cache path, replacing any earlier
         * file.
         */
        private void writeCacheFile(String appName, String type, String jsonStr) throws IOException {
            String path;
            if (type.equalsIgnoreCase("app")) {
                path = AWContainerApp.mFileManager.getAppCacheFilePath(appName);
            } else {
                path = AWContainerApp.mFileManager.getComponentCacheFilePath(appName);
            }
            try (FileOutputStream fout = new FileOutputStream(path)) {
                fout.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Replaces any existing plugins folder by copying plugins.zip out of assets into dest,
         * unpacking it there with the same rules as extractZip, and deleting the copied zip
         * afterwards; it returns true or throws.
         */
        private boolean extractPlugins(AssetManager assetManager, String src, String dest) throws IOException {
            FileInputStream fis = null;
            ZipInputStream zipIn = null;

            File finalPlugFolder = new File(dest + "/plugins");
            String plugZipPath = dest + "/" + src;
            File plugZipFile = new File(plugZipPath);

            // Old plugins and any leftover zip from an earlier run are deleted before copying so
            // stale files do not mix in.
            if (finalPlugFolder.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(finalPlugFolder);
            }

            if (plugZipFile.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(plugZipFile);
            }

            // copy plugins.zip from assets directory to the destination folder
            copyAsset(assetManager, "www/" + src, plugZipPath);

            // Read after the copy, so the size reflects the copied zip.
            final long zipFileSize = plugZipFile.length();
            long fileSizeSum = 0;
            byte[] buffer = new byte[READ_BUF_SIZE];

            try {
                fis = new FileInputStream(plugZipFile);

                zipIn = new ZipInputStream(fis);
                ZipEntry ze = null;

                while ((ze = zipIn.getNextEntry()) != null) {
                    if (ze.getName().contains("..")) continue; // ignore attempts at paths containing `..`

                    // Create directories for us to write into if they don't exist
                    File file = new File(dest, ze.getName());
                    // Entries are resolved against dest, not the plugins folder, so their paths
                    // inside the archive decide where they land.
                    File dir = (ze.isDirectory()) ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to create directory: " + dir.getAbsolutePath());
                    }
                    if (ze.isDirectory()) continue;

                    // copy plugins from zip to plugins directory.
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        int len;

                        while ((len = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            fileSizeSum += len;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                        throw e;
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    // Report installation progress
                    Long[] progress = {fileSizeSum, zipFileSize};
                    // Uses the same (bytes, size) pairs as extractZip, so onProgressUpdate maps
                    // plugin extraction into the 75–95 range as well.
                    publishProgress(progress);
                }
            } catch (IOException e) {
                Log.d(TAG, e.getLocalizedMessage());
                throw e;
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (zipIn != null) {
                    zipIn.close();
                }
            }

            // The temporary zip is removed only after a successful extraction, since any exception
            // leaves the method earlier.
            if (plugZipFile.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(plugZipFile);
            }

            return true;
        }
    }
}
