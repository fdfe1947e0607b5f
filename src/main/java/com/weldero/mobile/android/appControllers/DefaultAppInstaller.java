/*
 * Installs an app bundled in the assets folder "defaultApps", and checks whether the gateway's
 * copy should be used instead. Asset files are named <name>_<version>.zip. getDefaultAppVersion or
 * isDefaultAppAvailable must run first, because they fill the shared fields mAppName, mVersion and
 * mFilename that compareVersions, the gateway request and installDefaultApp all read.
 * compareVersions sends an asynchronous GET for the app's record and answers through the stored
 * version callback. installDefaultApp copies the asset zip into a fresh extract folder and unzips
 * it, turns app.properties into a map, copies mobile.zip to the app download file and hands both
 * to AppInstallController.
 */
package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAppInstaller {
    private static final String TAG = "DefaultAppInstaller";
    private static final String defaultAppDirectory = "defaultApps";
    /**
     * Byte buffer size for every stream copy here: asset to extract folder, zip entries, and
     * mobile.zip to the download file.
     */
    private static final int READ_BUF_SIZE = 16384;

    private static final String PROPERTIES_KEY_VALUE_DELIMETER = "=";
    private static final String EMPTY_STRING = "";

    /**
     * Receives the outcome of installDefaultApp, either complete or error(INSTALLATION_ERROR).
     */
    public interface defaultInstallerCallback {
        void error(ErrorCode errorCode);

        void complete();

        void appInstalled(String appName);
    }

    /**
     * Receives the outcome of compareVersions, called from handleAppResponse once the gateway
     * request finishes.
     */
    public interface defaultInstallVersionCallback {

        void error(ErrorCode errorCode);

        void useRemote();

        void useLocal();
    }

    /**
     * GATEWAY_VERSION_NOT_AVAILABLE comes from the version check, and INSTALLATION_ERROR comes
     * from installDefaultApp.
     */
    public enum ErrorCode {
        GATEWAY_VERSION_NOT_AVAILABLE, INSTALLATION_ERROR
    }

    private ServerController mServerController;
    private defaultInstallerCallback mDefaultInstallerCallback = null;
    private defaultInstallVersionCallback mDefaultInstallerVersionCallback = null;

    /**
     * For an asset named "inbox_1.2.zip", these three fields hold "inbox", "1.2" and
     * "inbox_1.2.zip".
     */
    private String mAppName = null;
    private String mVersion = null;
    private String mFilename = null;
    /**
     * Set by prepareForExtraction to <base folder>/extract, and every later install step reads and
     * writes inside it.
     */
    private File mExtractFolder = null;

    public DefaultAppInstaller() {
        mServerController = new ServerController();
    }

    /**
     * Check for default app update on gateway.
     */
    public void compareVersions(final defaultInstallVersionCallback callback) {
        // The callback is stored rather than passed along, because the answer arrives later from
        // the HTTP task and handleAppResponse reads it from this field.
        mDefaultInstallerVersionCallback = callback;
        requestGatewayAppData();
    }

    /**
     * Splits every asset name on "_": "inbox_1.2.zip" gives "inbox" and "1.2.zip", so the version
     * is "1.2". The first part must be longer than one character and equal appName, and when
     * several files match, the last one listed wins. The field is returned, not the local, so a
     * call that matches nothing returns whatever an earlier call stored, or null if none did.
     */
    public String getDefaultAppVersion(String appName) {
        String version = null;
        String[] defaultApps = getAllDefaultApps();
        for (int i = 0; i < defaultApps.length; i++) {
            String[] fileNameData = defaultApps[i].split("_");

            if (fileNameData[0].length() > 1 && fileNameData[0].equals(appName)){
                version = fileNameData[1].replace(".zip", "");
                mAppName = fileNameData[0];
                mVersion = version;
                mFilename = defaultApps[i];
            }
        }
        return mVersion;
    }

    /**
     * Parses "key=value" lines and trims both sides, so " host = a " gives host→"a". Only the text
     * before a second "=" is kept, so "k=a=b" gives k→"a". A line with no "=", or "k=", maps to
     * the empty string, an empty line stores the key "", and a repeated key keeps its last value.
     */
    public HashMap<String, String> getHashMapFromLines(ArrayList<String> fileLines) {
        HashMap<String, String> returnData = new HashMap<>();

        for (String line : fileLines) {
            String[] keyValue = line.split(PROPERTIES_KEY_VALUE_DELIMETER);
            if (keyValue.length > 1) {
                returnData.put(keyValue[0].trim(), keyValue[1].trim());
            }
            else if (keyValue.length == 1) {
                returnData.put(keyValue[0].trim(), EMPTY_STRING);
            }
        }
        return returnData;
    }

    /**
     * Parses the body as JSON into an AppDataModel, and only a viewable app gets a version
     * comparison. A missing body, a non-viewable app, or any exception while parsing or comparing
     * ends in error(GATEWAY_VERSION_NOT_AVAILABLE).
     */
    public void handleAppResponse(HttpRequestResult result) {
        try {
            if (result.hasResponseBody()) {
                JSONObject body = new JSONObject(result.getResponseBody());
                AppDataModel appData = new AppDataModel(body);
                if (appData.isViewable()) {
                    // The gateway version is the first argument and the version taken from the
                    // asset name is the second; the remote copy is chosen only when the helper
                    // reports the gateway's version as newer.
                    if (AppCompareHelper.isNewerVersion(appData.version, mVersion)) {
                        mDefaultInstallerVersionCallback.useRemote();
                    }
                    else {
                        mDefaultInstallerVersionCallback.useLocal();
                    }
                    // Returning here skips the error call; an app that is not viewable falls
                    // through to it.
                    return;
                }
            }
        }
        catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        catch (Exception e) {
            DebugLog.d(TAG, "No app list data received.", e);
        }

        mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
    }

    /**
     * Runs synchronously up to installLocalApp, then reports from onComplete, or right here when
     * mobile.zip cannot be copied. Failures while copying the asset or unzipping are only logged,
     * so they surface as the IOException from prepareMobileZip when mobile.zip is absent.
     */
    public void installDefaultApp(defaultInstallerCallback defaultInstallerCallback) {
        mDefaultInstallerCallback = defaultInstallerCallback;
        // move to extract folder
        prepareForExtraction();

        // extract mobile.zip & app.properties
        unzipAppZip();

        // load app.properties
        HashMap<String, String> props = getProperties(new File(mExtractFolder, "app.properties"));
        // These keys are set after loading, so they replace whatever app.properties held; when the
        // file is missing or unreadable, they are the only entries.
        props.put("name", mAppName);
        props.put("isEnabled", "true");
        props.put("isInstalled", "true");
        props.put("deleted", "false");
        props.put("deploymentState", "DEPLOYED");
        props.put("mobileZipChecksum", "1234567abcde");

        boolean error = false;

        // copy mobile.zip to the app download file
        try {
            prepareMobileZip();
        }
        catch (IOException e) {
            error = true;
            DebugLog.e(TAG, e.getLocalizedMessage());
        }

        if (error == false) {
            // install default app with the copied mobile.zip, then clean up
            AppInstallController appInstallController = new AppInstallController();
            appInstallController.installLocalApp(props, new AppInstallController.LocalFileInstallCompleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    // The extract folder is removed before the caller hears the result, whether
                    // the install succeeded or not.
                    cleanup(mExtractFolder);

                    if (result) {
                        mDefaultInstallerCallback.complete();
                    } else {
                        mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
                    }
                }
            });
        }
        else {
            // The failure path does the same cleanup, so a failed copy leaves no extract folder
            // behind.
            cleanup(mExtractFolder);
            mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
        }
    }

    /**
     * Does the same scan and sets the same shared fields as getDefaultAppVersion. The answer only
     * tests mVersion, so it stays true after any earlier match even when appName matches nothing
     * now.
     */
    public Boolean isDefaultAppAvailable(String appName) {
        String version = null;
        String[] defaultApps = getAllDefaultApps();
        for (int i = 0; i < defaultApps.length; i++) {
            String[] fileNameData = defaultApps[i].split("_");

            if (fileNameData[0].length() > 1 && fileNameData[0].equals(appName)){
                version = fileNameData[1].replace(".zip", "");
                mAppName = fileNameData[0];
                mVersion = version;
                mFilename = defaultApps[i];
            }
        }
        if (mVersion != null) {
            return true;
        }
        return false;
    }

    /**** Private methods ****/

    // get all files from defaultApps folder in assets
    private String[]  getAllDefaultApps() {
        // Starts as an empty array, so a failed asset listing yields no apps rather than null and
        // callers loop zero times.
        String[] defaultApps = new String[0];
        try {
            // AssetManager.list returns bare file names inside the folder, which the "_" split and
            // copyAssetFile expect.
            defaultApps = AWContainerApp.Application.getAssets().list(defaultAppDirectory);
        }
        catch (IOException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        return defaultApps;
    }

    // create extract folder
    private void prepareForExtraction() {
        File baseFolder = AWContainerApp.mFileManager.getBaseFolder();
        mExtractFolder = new File(baseFolder, "extract");

        // check if folder exists to delete existing directory
        cleanup(mExtractFolder);
        // Retries the folder delete in case cleanup could not remove it.
        if (mExtractFolder.canRead() && !mExtractFolder.delete()) {
            DebugLog.d(TAG, "Failed to delete extract folder");
        }
        // create directory to use for all of the extracting
        if (!mExtractFolder.mkdir()) {
            DebugLog.d(TAG, "Failed to create extract folder");
        }
        try {
            // The asset zip is copied into the folder where it will be unzipped. If this fails,
            // extractFiles later returns false because the zip file is absent.
            copyAssetFile();
        }
        catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
    }

    private void requestGatewayAppData() {
        try {
            // Substitutes mAppName into the path and joins it to the server address without adding
            // a separator: server S and app "inbox" give S + "/v3/admin/apps/inbox". mAppName must
            // already be set, because a null name makes replace throw into the catch below.
            String[] url = new String[]{mServerController.getServer(), "/v3/admin/apps/{appname}".replace("{appname}", mAppName)};
            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    // Runs when the task finishes; handleAppResponse turns the result into one of
                    // the version callbacks.
                    handleAppResponse(result);
                }
            });
            String requestedHeaders = "";
            String excludedHeaders = "";
            String token = AWContainerApp.mSessionController.getOtagToken();
            String filename = "";

            // Passes six positional strings: the joined URL, "GET", two empty header values, the
            // session token and an empty file name.
            task.execute(new String[]{TextUtils.join("", url), "GET", requestedHeaders, excludedHeaders, token, filename});
        }
        catch (Exception e) {
            DebugLog.d(TAG, "Unable to load app list:", e);
        }
    }

    private void copyAssetFile() throws IOException {
        AssetManager assetManager = AWContainerApp.Application.getAssets();
        // The source inside assets and the copy inside the extract folder share a file name, which
        // unzipAppZip relies on to find the zip.
        String filePath = defaultAppDirectory + "/" + mFilename;
        String destinationPath = mExtractFolder + "/" +  mFilename;

        try (InputStream in = assetManager.open(filePath);
            FileOutputStream out = new FileOutputStream(destinationPath)) {

            byte[] buffer = new byte[READ_BUF_SIZE];
            int read;
            // read returns -1 only at the end of the stream, so the >= 0 test copies everything,
            // and a zero-length read writes nothing.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Unzips the copied asset into the extract folder itself, so archive-root files such as
     * mobile.zip and app.properties land beside the zip.
     */
    private boolean unzipAppZip() {
        boolean result = false;
        try {
            File app = new File(mExtractFolder, mFilename);
            result = extractFiles(app, mExtractFolder);
        }
        catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns an empty map for a missing or unreadable file, so installDefaultApp always has a map
     * to add its own keys to.
     */
    private HashMap<String, String> getProperties(File props) {
        HashMap<String, String> returnData = new HashMap<>();

        if (props.canRead() == false) {
            return returnData;
        }

        ArrayList<String> fileLines = getLinesFromFile(props);
        returnData = getHashMapFromLines(fileLines);

        return returnData;
    }

    /**
     * Reads UTF-8 text line by line without line terminators; an IOException mid-read is logged
     * and the lines read so far are returned.
     */
    private ArrayList<String> getLinesFromFile(File file) {
        ArrayList<String> returnValue = new ArrayList<>();
        try (FileInputStream inputStream = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
        ) {
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                // Add the line to the return data array
                returnValue.add(strLine);
            }
        } catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }

        return returnValue;
    }

    /**
     * Copies the unzipped mobile.zip over the path the file manager gives for this app's download,
     * truncating any existing file there; a missing mobile.zip throws FileNotFoundException.
     */
    private void prepareMobileZip() throws IOException {
        File zip = new File(mExtractFolder, "mobile.zip");
        File rename = AWContainerApp.mFileManager.getAppDownloadFile(mAppName);

        try (InputStream in = new FileInputStream(zip);
             FileOutputStream out = new FileOutputStream(rename)) {

            byte[] buffer = new byte[READ_BUF_SIZE];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    // entries whose names contain ".." are skipped; IO failures are logged, a partly written entry
    // file is removed, and success is still reported
    private boolean extractFiles(File zip, File destDirectory) throws IOException {
        // A missing source, or a directory where the zip should be, returns false before anything
        // is opened.
        if (zip.exists() == false || zip.isFile() == false) {
            return false;
        }

        if (!destDirectory.canRead()) {
            if (destDirectory.mkdirs() == false) {
                DebugLog.d(TAG, "Failed to create extract folders");
            }
        }

        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream fout = null;

        byte[] readBuffer = new byte[READ_BUF_SIZE];

        try  {
            fin = new FileInputStream(zip);
            zin = new ZipInputStream(fin);

            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String fileName = entry.getName();
                // Skipping any name that contains ".." keeps entries such as "../x" from resolving
                // outside destDirectory.
                if (fileName.contains("..")) {
                    continue;
                }

                File file = new File(destDirectory, entry.getName());
                // A file entry like "res/a.png" needs its parent "res" to exist before the write,
                // while a directory entry is itself the folder to create.
                File dir = entry.isDirectory() ? file : file.getParentFile();

                // A folder that cannot be created stops the remaining entries, because the
                // exception leaves the loop for the outer catch.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to create directory: " + dir.getAbsolutePath());
                }
                if (entry.isDirectory()) {
                    continue;
                }

                try {
                    fout = new FileOutputStream(file);
                    int read;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the end
                    // of the archive, so this loop copies exactly one entry.
                    while ((read = zin.read(readBuffer)) != -1) {
                        fout.write(readBuffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.d(TAG, e.getLocalizedMessage());
                    file.delete();
                    continue;
                } finally {
                    if (fout != null) {
                        fout.close();
                    }
                }
            }
        }
        catch (IOException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        finally {
            // Closing both streams does no harm: ZipInputStream closes the stream it wraps, and a
            // second close has no effect.
            if (fin != null) {
                fin.close();
            }
            if (zin != null) {
                zin.close();
            }
        }

        return true;
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete fails on a
     * non-empty directory. canRead acts as the existence test, so a missing path is left alone.
     */
    private void cleanup(File file) {
        // check if folder exists to delete existing directory
        if (file.canRead()) {
            // listFiles returns null for a plain file, which then goes straight to its own delete.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    cleanup(child);
                }
            }
            if (!file.delete()) {
                DebugLog.d(TAG, "Failed to cleanup extract folder");
            }
        }
    }
}
