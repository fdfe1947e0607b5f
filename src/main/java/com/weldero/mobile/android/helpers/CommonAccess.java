/*
 * Resolves folder paths for app files: a per-app data folder from the container's file manager,
 * and a shared folder in the app's documents directory on external storage.
 */
package com.weldero.mobile.android.helpers;

import android.os.Environment;

import com.weldero.mobile.android.AWContainerApp;

import java.io.File;

public class CommonAccess {

    public static String getFileStorageLocationForApp(String appName)
    {
        String fileStorageLocation = AWContainerApp.mFileManager.getAppDataFolderPath(appName);
        return fileStorageLocation;
    }

    public static String getSharedAccessLocation()
    {
        // Stays null, and is returned as null, when external storage is not mounted.
        String externalDirPath = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            File baseDir;
            if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                baseDir = AWContainerApp.Application.currentActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }
            else
            {
                baseDir = AWContainerApp.Application.currentActivity.getApplicationContext().getCacheDir();
            }
            // Creates the folder when it is absent, so callers get a path that exists.
            if (!baseDir.exists())
                baseDir.mkdirs();

            externalDirPath = baseDir.getPath();
        }
        return externalDirPath;
    }
}
