/*
 * Lays out and manages the app's on-device storage tree under the files directory. The tree holds
 * a base folder with application and component folders, downloads, icons, notifications and
 * per-app data. A lazily created singleton builds the folder skeleton when constructed. Path
 * helpers turn an app or component id into a File or an absolute path string for its folder, web
 * contents, cache JSON, data folder, download zip and icons. Cache methods read files as UTF-8
 * text and rebuild JSON arrays from folder listings plus the in-memory app and notification maps
 * held by AWContainerApp. Other helpers delete trees recursively, fetch app icons over HTTP, store
 * thumbnails and log folder trees.
 */
package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager
{
    /**
     * Result handed to FileOpCallback; the defaults describe a failed operation with no file and
     * no error text until a caller fills the fields in.
     */
    public static class FileOpResult
    {
        public boolean success = false;
        public File file = null;
        public String errorString = null;
    }

    /**
     * Receives the outcome of an asynchronous file operation; downloadAppIcon calls it from the
     * download task's completion callback.
     */
    public interface FileOpCallback
    {
        public void onComplete(FileOpResult result);
    }

    private static final String TAG = "FileManager";
    /**
     * Chunk size, in chars, that getTextFileContents reads per call.
     */
    private static final int READ_BUF_SIZE = 4096;

    // Folder names
    private static final String BASE_FOLDER = "appworks";
    /**
     * All folder paths are relative to the app's files directory and get it prepended by
     * selectFile or the path builders, so APP_LIST_FOLDER resolves to
     * <filesDir>/appworks/applications/apps.
     */
    private static final String APPLICATIONS_FOLDER = BASE_FOLDER + "/applications";
    private static final String APP_LIST_FOLDER = APPLICATIONS_FOLDER + "/apps";
    private static final String COMPONENTS_LIST_FOLDER = APPLICATIONS_FOLDER + "/components";
    private static final String DOWNLOAD_FOLDER = BASE_FOLDER + "/downloads";
    private static final String NOTIFICATIONS_FOLDER = BASE_FOLDER + "/notifications";
    private static final String ICONS_FOLDER = BASE_FOLDER + "/icons";

    /**
     * Inserted before the .png extension, so id abc gives icons/abc_thumb.png beside the full icon
     * icons/abc.png.
     */
    private static final String ICON_THUMBNAIL_SUFFIX = "_thumb";

    // Caches
    private static final String APPS_CACHE_FILE = APPLICATIONS_FOLDER + "/apps_cache.json";
    private static final String COMPONENTS_CACHE_FILE = APPLICATIONS_FOLDER + "/components_cache.json";
    /**
     * The notifications cache sits directly in the base folder, not inside the notifications
     * folder.
     */
    private static final String NOTIFICATIONS_CACHE_FILE = BASE_FOLDER + "/notifications.json";

    /**
     * Subfolder for web contents and file name of each app's own cache record, both placed inside
     * <list folder>/<id>/ for apps and components alike.
     */
    private static final String CONTENTS_SUBFOLDER = "webapp";
    private static final String APP_CACHE_FILENAME = "app_cache.json";

    /**
     * Root of the per-app data folders; getDocProviderRoot exposes this relative path.
     */
    private static final String DATA_FILES_FOLDER = BASE_FOLDER + "/app_data";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile FileManager mInstance;

    /**
     * Private so that only getInstance constructs it; the singleton runs createFolders once, when
     * it is built.
     */
    private FileManager()
    {
        createFolders();
    }

    public static FileManager getInstance()
    {
        // The first check skips locking once the instance exists; the second, under the class
        // lock, stops two threads from both constructing one.
        if (mInstance == null)
        {
            synchronized (FileManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new FileManager();
                }
            }
        }

        return mInstance;
    }

    private File selectFile(String relativePath)
    {
        // Joins the files directory and the relative path with a slash, e.g. appworks/icons gives
        // <filesDir>/appworks/icons.
        return new File(AWContainerApp.Application.getFilesDir() + "/" + relativePath);
    }

    public boolean createAppDataFolder(String appID)
    {
        // Becomes true only when the id is non-null and the folder was missing, so mkdirs was
        // called; an existing folder or a null id returns false.
        boolean result = false;

        if (appID != null)
        {
            File folder = getAppDataFolder(appID);

            if (folder != null && !folder.exists())
            {
                folder.mkdirs();
                result = true;
            }
        }

        return result;
    }

    /**
     * Writes the bitmap as PNG at quality 100 to icons/<appID>_thumb.png, replacing any earlier
     * thumbnail; a null bitmap or id does nothing, and errors while opening or writing are caught
     * and logged.
     */
    public void createAppIconThumbnail(Bitmap input, String appID) throws IOException
    {
        if (input != null && appID != null)
        {
            File destination = getAppIconThumbnail(appID);

            try (FileOutputStream output = new FileOutputStream(destination))
            {
                input.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
            }
            catch (Exception ex)
            {
                DebugLog.d(TAG, "createAppIconThumbnail", ex);
            }
        }
    }

    /**
     * Order matters: File.mkdir creates only the last path element, so base comes before
     * applications, and applications before apps and components. Existing folders are left alone,
     * which lets resetFileSystem call this again after a wipe.
     */
    public void createFolders()
    {
        File tmp = getBaseFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getApplicationsFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getAppListFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getComponentsListFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getDownloadFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getNotificationFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getIconCacheFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = getDataFilesFolder();

        if (!tmp.exists())
        {
            tmp.mkdir();
        }
    }

    /**
     * Uses the app delivery type, so the apps folder is targeted.
     */
    public void createFoldersForApp(String appID)
    {
        createFoldersForApp(appID, "app");
    }

    /**
     * deliverType equal to app, ignoring case, targets the apps folder; any other value targets
     * the components folder, and a null one throws NullPointerException. The id folder is made
     * before its webapp subfolder because mkdir needs the parent, while the data folder under
     * app_data is made with mkdirs in both cases.
     */
    public void createFoldersForApp(String id, String deliverType)
    {
        File tmp = deliverType.equalsIgnoreCase("app") ? getAppFolder(id) : getComponentFolder(id);

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        tmp = deliverType.equalsIgnoreCase("app") ? getAppContentsFolder(id) : getComponentContentsFolder(id);

        if (!tmp.exists())
        {
            tmp.mkdir();
        }

        createAppDataFolder(id);
    }

    /**
     * Depth-first: children go before their directory because File.delete removes only empty
     * directories; a plain file skips straight to the delete.
     */
    public void deleteFileOrFolder(File root)
    {
        if (root.isDirectory())
        {
            File[] list = root.listFiles();

            for (File node : list)
            {
                this.deleteFileOrFolder(node);
            }
        }

        root.delete();
    }

    public void downloadAppIcon(final String appID, final FileOpCallback callback)
    {
        // Fetches <server>/<appID>/icon.png into <filesDir>/appworks/icons/<appID>.png, the same
        // file getAppIconFile returns to the callback.
        String url = TextUtils.join("/", new String[] { new ServerController().getServer(), appID, "icon.png" });

        String file = TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), ICONS_FOLDER, appID + ".png" });

        File download = new File(file);
        JSONObject headers = new JSONObject();

        try
        {
            // Content-Type is set first; the session's standard headers are then added to the same
            // object.
            headers.put("Content-Type", "image/PNG");
        }
        catch (JSONException jsonEx)
        {
            Log.d(TAG, jsonEx.getLocalizedMessage());
        }

        AWContainerApp.mSessionController.addStandardHeaders(headers);

        HttpDownloadTask task = new HttpDownloadTask(url, download, headers);

        task.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback()
        {
            @Override
            public void onComplete(HttpDownloadTask.HttpDownloadResult result)
            {
                // With no callback the icon is still downloaded but the outcome is not reported.
                // The result copies success and error text and points at the icon file whether or
                // not the download succeeded.
                if (callback != null)
                {
                    FileOpResult opResult = new FileOpResult();

                    opResult.success = result.success;
                    opResult.errorString = result.errorString;
                    opResult.file = getAppIconFile(appID);

                    callback.onComplete(opResult);
                }
            }
        });

        task.executeTask();
    }

    /**
     * File form of getAppCacheFilePath.
     */
    public File getAppCacheFile(String uuid)
    {
        return new File(getAppCacheFilePath(uuid));
    }

    /**
     * Returns the record's UTF-8 text, or null when the file can't be read.
     */
    public String getAppCacheFileContents(String uuid)
    {
        File appCacheFile = getAppCacheFile(uuid);
        return getTextFileContents(appCacheFile);
    }

    public String getAppCacheFilePath(String uuid)
    {
        // Example: uuid abc gives <filesDir>/appworks/applications/apps/abc/app_cache.json.
        return TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), APP_LIST_FOLDER, uuid, APP_CACHE_FILENAME });
    }

    public File getAppContentsFolder(String uuid)
    {
        return new File(getAppContentsFolderPath(uuid));
    }

    public String getAppContentsFolderPath(String uuid)
    {
        // Example: uuid abc gives <filesDir>/appworks/applications/apps/abc/webapp.
        return TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), APP_LIST_FOLDER, uuid, CONTENTS_SUBFOLDER });
    }

    public File getAppDataFile(String uuid, String name)
    {
        String fullpath = getAppDataFilePath(uuid, name);
        File output = new File(fullpath);

        return output;
    }

    public String getAppDataFilePath(String uuid, String name)
    {
        // Example: uuid abc and name prefs.json give <filesDir>/appworks/app_data/abc/prefs.json.
        String output = TextUtils.join("/", new String[] { getAppDataFolderPath(uuid), name });
        return output;
    }

    public File getAppDataFolder(String uuid)
    {
        return new File(getAppDataFolderPath(uuid));
    }

    public String getAppDataFolderPath(String uuid)
    {
        // encodeAppName returns the id unchanged, so the data folder is named after the id itself.
        String appName = encodeAppName(uuid);
        String output = getAppDataFolderPathEncoded(appName);
        return output;
    }

    public File getAppDownloadFile(String uuid)
    {
        // Same location that getAppDownloadPath returns as a string:
        // <filesDir>/appworks/downloads/<uuid>.zip.
        return selectFile(DOWNLOAD_FOLDER + "/" + uuid + ".zip");
    }

    public String getAppDownloadPath(String uuid)
    {
        String output = TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), DOWNLOAD_FOLDER, uuid + ".zip" });
        return output;
    }

    public File getAppFolder(String uuid)
    {
        return selectFile(APP_LIST_FOLDER + "/" + uuid);
    }

    public String getAppFolderPath(String uuid)
    {
        return TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), APP_LIST_FOLDER, uuid });
    }

    public File getAppIconFile(String uuid)
    {
        return selectFile(ICONS_FOLDER + "/" + uuid + ".png");
    }

    public File getAppIconThumbnail(String uuid)
    {
        return selectFile(ICONS_FOLDER + "/" + uuid + ICON_THUMBNAIL_SUFFIX + ".png");
    }

    public File getAppListFolder()
    {
        return selectFile(APP_LIST_FOLDER);
    }

    public File getApplicationsFolder()
    {
        return selectFile(APPLICATIONS_FOLDER);
    }

    public File getAppsCacheFile()
    {
        return selectFile(APPS_CACHE_FILE);
    }

    public String getAppsCacheFileContents()
    {
        File output = getAppsCacheFile();
        return getTextFileContents(output);
    }

    public File getBaseFolder()
    {
        return selectFile(BASE_FOLDER);
    }

    public String getCertDownloadPath(String alias)
    {
        // Lies directly in the files directory, outside the base folder, so resetFileSystem does
        // not delete certificates stored here.
        return TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), alias + ".der" });
    }

    public File getComponentCacheFile(String id)
    {
        return new File(getComponentCacheFilePath(id));
    }

    public String getComponentCacheFileContents(String id)
    {
        File componentCacheFile = getComponentCacheFile(id);
        return getTextFileContents(componentCacheFile);
    }

    public String getComponentCacheFilePath(String id)
    {
        // Mirrors the app layout: id c1 gives
        // <filesDir>/appworks/applications/components/c1/app_cache.json.
        return TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), COMPONENTS_LIST_FOLDER, id, APP_CACHE_FILENAME });
    }

    public File getComponentContentsFolder(String id)
    {
        return new File(getComponentContentsFolderPath(id));
    }

    public String getComponentContentsFolderPath(String id)
    {
        return TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), COMPONENTS_LIST_FOLDER, id, CONTENTS_SUBFOLDER });
    }

    public File getComponentFolder(String id)
    {
        File output = selectFile(COMPONENTS_LIST_FOLDER + "/" + id);
        return output;
    }

    public String getComponentFolderPath(String id)
    {
        String output = TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), COMPONENTS_LIST_FOLDER, id });
        return output;
    }

    public File getComponentsCacheFile()
    {
        File output = selectFile(COMPONENTS_CACHE_FILE);
        return output;
    }

    public String getComponentsCacheFileContents()
    {
        String output = null;
        File componentFolder = getComponentsCacheFile();

        output = getTextFileContents(componentFolder);

        return output;
    }

    public File getComponentsListFolder()
    {
        File output = selectFile(COMPONENTS_LIST_FOLDER);
        return output;
    }

    public File getDataFilesFolder()
    {
        return selectFile(DATA_FILES_FOLDER);
    }

    public File getDownloadFolder()
    {
        return selectFile(DOWNLOAD_FOLDER);
    }

    public File getIconCacheFolder()
    {
        File output = selectFile(ICONS_FOLDER);
        return output;
    }

    public File getNotificationFolder()
    {
        File output = selectFile(NOTIFICATIONS_FOLDER);
        return output;
    }

    public File getNotificationsCacheFile()
    {
        File output = selectFile(NOTIFICATIONS_CACHE_FILE);
        return output;
    }

    public String getNotificationsFileContents()
    {
        String output = null;
        File notificationsCacheFile = getNotificationsCacheFile();

        output = getTextFileContents(notificationsCacheFile);

        return output;
    }

    public boolean hasAppIconFile(String uuid)
    {
        // Checks existence only; an empty or partly written icon file still counts.
        return getAppIconFile(uuid).exists();
    }

    public boolean hasAppIconThumbnail(String uuid)
    {
        return getAppIconThumbnail(uuid).exists();
    }

    /**
     * Logs the files in the base folder first, then walks each subfolder through listToConsole
     * with full recursion.
     */
    public void listBaseToConsole()
    {
        File baseFolder = getBaseFolder();

        DebugLog.d(TAG, ">>Start>> " + baseFolder.getPath());

        ArrayList<String> leaves = new ArrayList<String>();
        File[] list = baseFolder.listFiles();

        for (File item : list)
        {
            if (item.isDirectory())
            {
                leaves.add(item.getPath());
            }
            else
            {
                DebugLog.d(TAG, "(F) " + item.getName());
            }
        }

        for (int i = 0; i < leaves.size(); i++)
        {
            listToConsole(new File(leaves.get(i)), true);
        }

        DebugLog.d(TAG, "<<End<< " + baseFolder.getPath());
    }

    /**
     * A directory logs a start marker, its files with byte sizes, then its subfolders, then an end
     * marker; with fullTrace false the subfolders are only named. A plain file logs just its name
     * and size.
     */
    public void listToConsole(File node, boolean fullTrace)
    {
        if (node.isDirectory())
        {
            DebugLog.d(TAG, ">>Start>> " + node.getPath());

            ArrayList<String> leaves = new ArrayList<String>();
            File[] list = node.listFiles();

            for (File item : list)
            {
                if (item.isDirectory())
                {
                    leaves.add(item.getPath());
                }
                else
                {
                    String strMsg = "(F) " + item.getName() + " : " + item.length();
                    DebugLog.d(TAG, strMsg);
                }
            }

            for (int i = 0; i < leaves.size(); i++)
            {
                File subdir = new File(leaves.get(i));

                if (fullTrace)
                {
                    listToConsole(subdir, fullTrace);
                }
                else
                {
                    String strMsg = "(D) " + subdir.getName();
                    DebugLog.d(TAG, strMsg);
                }
            }

            String strEnd = "<<End<< " + node.getPath();
            DebugLog.d(TAG, strEnd);
        }
        else
        {
            String strText = "(F) " + node.getName() + " : " + node.length();
            DebugLog.d(TAG, strText);
        }
    }

    /**
     * Rebuilds apps_cache.json as a JSON array with one record for each folder name under the apps
     * folder that also has an entry in AWContainerApp.mAppsListData. Folders with no entry are
     * skipped, and no folders give []. The file is overwritten, and write errors are logged rather
     * than thrown.
     */
    public void refreshApplicationsCacheFile()
    {
        JSONArray list = new JSONArray();

        File appList = getAppListFolder();

        // File.list returns null when the folder is missing or can't be listed.
        if (appList.list() != null)
        {
            for (String node : appList.list())
            {
                AppDataModel app = AWContainerApp.mAppsListData.get(node);

                if (app != null)
                {
                    JSONObject item = new JSONObject();
                    app.toJSONObject(item);

                    list.put(item);
                }
            }
        }

        File cacheFile = getAppsCacheFile();

        try (FileOutputStream stream = new FileOutputStream(cacheFile))
        {
            stream.write(list.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
        catch (Exception ex)
        {
            DebugLog.d(TAG, "Rebuilding apps cache.", ex);
        }
    }

    /**
     * Rebuilds components_cache.json from each component folder's own app_cache.json. An
     * unreadable record throws NullPointerException and bad JSON throws JSONException, both before
     * the cache file is opened, so the previous cache stays untouched. Only IOExceptions from the
     * write are caught and logged.
     */
    public void refreshComponentsCacheFile() throws JSONException
    {
        JSONArray jsonArray = new JSONArray();

        File componentsList = getComponentsListFolder();

        if (componentsList.list() != null)
        {
            for (String node : componentsList.list())
            {
                String componentData = getComponentCacheFileContents(node);

                if (componentData != null)
                {
                    JSONObject component = new JSONObject(componentData);
                    jsonArray.put(component);
                }
                else
                {
                    throw new NullPointerException("Empty component cache file for " + node);
                }
            }
        }

        File cacheFile = getComponentsCacheFile();

        try (FileOutputStream stream = new FileOutputStream(cacheFile))
        {
            stream.write(jsonArray.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
        catch (IOException ex)
        {
            DebugLog.d(TAG, "Rebuilding components cache.", ex);
        }
    }

    public boolean removeAppDataFolder(String appID)
    {
        boolean result = false;

        // Returns true when the id is non-null and the folder existed before delete was called.
        if (appID != null)
        {
            File folder = getAppDataFolder(appID);

            if (folder != null && folder.exists())
            {
                folder.delete();
                result = true;
            }
        }

        return result;
    }

    public void removeApplicationFolders(String appID)
    {
        removeApplicationFolders(appID, "app");
    }

    /**
     * Uses the same app/component choice as createFoldersForApp; the id folder is deleted
     * recursively, then the data folder under app_data is removed.
     */
    public void removeApplicationFolders(String appID, String deliverType)
    {
        File appFolder = deliverType.equalsIgnoreCase("app") ? getAppFolder(appID) : getComponentFolder(appID);

        deleteFileOrFolder(appFolder);
        removeAppDataFolder(appID);
    }

    /**
     * Wipes the whole base tree, then recreates the empty folder skeleton.
     */
    public void resetFileSystem()
    {
        File baseFolder = getBaseFolder();

        deleteFileOrFolder(baseFolder);
        createFolders();
    }

    /**
     * Writes the in-memory record for appID over <apps folder>/<appID>/app_cache.json. The app
     * folder must already exist, e.g. from createFoldersForApp, or FileOutputStream throws
     * FileNotFoundException. An id missing from mAppsListData leaves appData null, so toJSONObject
     * throws NullPointerException.
     */
    public void saveAppCacheFile(String appID) throws IOException
    {
        AppDataModel appData = AWContainerApp.mAppsListData.get(appID);

        JSONObject appRecord = new JSONObject();
        appData.toJSONObject(appRecord);

        String fullpath = getAppCacheFilePath(appID);

        try (FileOutputStream stream = new FileOutputStream(fullpath))
        {
            stream.write(appRecord.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
    }

    /**
     * Streams the notification map as a JSON array without building the whole array in memory: an
     * opening bracket, each record in key-set order, then the closing bracket.
     */
    public void saveNotificationsCacheFile() throws IOException
    {
        String notificationsFilePath = TextUtils.join("/", new String[] {AWContainerApp.Application.getFilesDir().toString(), NOTIFICATIONS_CACHE_FILE});

        try(FileOutputStream stream = new FileOutputStream(notificationsFilePath))
        {
            Set<Long> keys = AWContainerApp.mNotificationsData.keySet();
            boolean first = true;

            stream.write("[".getBytes(StandardCharsets.UTF_8));

            for(Long key: keys)
            {
                // The first flag puts a comma before every record but the first, so two entries
                // give [{...},{...}] and an empty map gives [].
                if(first == false)
                    stream.write(",".getBytes(StandardCharsets.UTF_8));

                NotificationDataModel notification = AWContainerApp.mNotificationsData.get(key);
                JSONObject notificationRecord = new JSONObject();
                notification.toJSONObject(notificationRecord);
                stream.write(notificationRecord.toString().getBytes(StandardCharsets.UTF_8));

                first = false;
            }

            stream.write("]".getBytes(StandardCharsets.UTF_8));

            stream.flush();
        }
    }

    /**
     * Returns the id unchanged; every data folder path passes through it.
     */
    private String encodeAppName(String uuid)
    {
        String output = uuid;

        return output;
    }

    private String getAppDataFolderPathEncoded(String encoded)
    {
        String output = TextUtils.join("/", new String[] { AWContainerApp.Application.getFilesDir().toString(), DATA_FILES_FOLDER, encoded });
        return output;
    }

    // Text manipulation
    private String getTextFileContents(File file)
    {
        String output = null;

        // A missing file makes the FileInputStream constructor throw FileNotFoundException, an
        // IOException caught below, so null comes back for absent files as well as for read
        // errors.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            if (file.exists())
            {
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[READ_BUF_SIZE];

                while (true)
                {
                    // read returns how many chars it filled, up to 4096, or -1 at end of stream;
                    // only the filled part of the buffer is appended.
                    int ct = reader.read(buffer);

                    if (ct < 0)
                    {
                        break;
                    }

                    builder.append(buffer, 0, ct);
                }

                output = builder.toString();
            }
        }
        catch (IOException ex)
        {
            String errMsg = "Could not read app list cache";
            DebugLog.d(TAG, errMsg, ex);
        }

        return output;
    }

    public static String getDocProviderRoot()
    {
        // Returns the relative path appworks/app_data, not an absolute one.
        return DATA_FILES_FOLDER;
    }
}
