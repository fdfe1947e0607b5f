/*
 * Static helpers only, since the constructor is private. license passes two preference strings to
 * f_2.addLicenseKey. getTakePictureParametersFromPrefs builds a new map of sensor and capture
 * options keyed by f_2 constants, and also writes two flags into the caller's map. The file
 * helpers resolve a picture's path, name new files and copy a stream to disk. Every preference key
 * is looked up through a string resource, so changing a resource's text changes which stored
 * setting is read.
 */
package com.weldero.mobile.android.captiva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.weldero.mobile.android.R;

import emc.captiva.mobile.sdk.f_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's side of the capture SDK: licence, take-picture parameters from the preferences, and
 * the gallery files.
 */
public final class CoreHelper {
    /** Argument-map keys read back by the caller and by CustomWindow. */
    static final String USE_QUAD_VIEW = "UseQuadView";
    static final String USE_MOTION = "UseMotion";

    /**
     * Shared by every getUniqueFilename call and wraps to stay within 0 to 9999.
     */
    private static int fileCounter = 0;

    private CoreHelper() {
    }

    /**
     * Registers the licence strings stored in the preferences with the SDK.
     */
    public static void license(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys are passed together with the same files-directory path. An unset preference
        // passes an empty key.
        String path = context.getFilesDir().getAbsolutePath();
        f_2.addLicenseKey(path, prefs.getString(getStringResource(context, R.string.GPREF_LICENSE), ""));
        f_2.addLicenseKey(path, prefs.getString(getStringResource(context, R.string.GPREF_APPLICATIONID), ""));
    }

    public static void displayError(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The SDK's take-picture parameters from the preferences. Also puts USE_QUAD_VIEW and
     * USE_MOTION into params, for the caller and its custom window.
     */
    public static HashMap<String, Object> getTakePictureParametersFromPrefs(Context context, HashMap<String, Object> params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, Object> result = new HashMap<>();
        // motion and quality are read once because each is used twice: in the returned map and in
        // params.
        boolean motion = getBoolean(context, prefs, R.string.GPREF_SENSOR_MOTION);
        boolean quality = getBoolean(context, prefs, R.string.GPREF_SENSOR_QUALITY);
        result.put(f_2.KEY_SENSOR_LIGHT, getBoolean(context, prefs, R.string.GPREF_SENSOR_LIGHT));
        result.put(f_2.KEY_SENSOR_MOTION, motion);
        result.put(f_2.KEY_SENSOR_FOCUS, getBoolean(context, prefs, R.string.GPREF_SENSOR_FOCUS));
        result.put(f_2.KEY_SENSOR_QUALITY, quality);
        result.put(f_2.KEY_GUIDELINES, getBoolean(context, prefs, R.string.GPREF_GUIDELINES));
        result.put(f_2.KEY_CROP, getBoolean(context, prefs, R.string.GPREF_PICTURE_CROP));
        result.put(f_2.KEY_OPTIMAL_CONDITIONS, getBoolean(context, prefs, R.string.GPREF_OPTIMALCONDREQ));
        result.put(f_2.KEY_AUTO_CAPTURE, getBoolean(context, prefs, R.string.GPREF_AUTOCAPTURE));
        // These three values are read with getString, so they must be stored as strings. When
        // unset, they default to "500", "60000" and "50".
        result.put(f_2.KEY_CAPTURE_DELAY, prefs.getString(getStringResource(context, R.string.GPREF_CAPTUREDELAY), "500"));
        result.put(f_2.KEY_CAPTURE_TIMEOUT, prefs.getString(getStringResource(context, R.string.GPREF_CAPTURETIMEOUT), "60000"));
        result.put(f_2.KEY_QUALITY_QUADRILATERAL,
                prefs.getString(getStringResource(context, R.string.GPREF_SENSOR_QUALITY_QUADRILATERAL_VALUE), "50"));
        // params is the caller's map and is changed in place, so it must not be null.
        params.put(USE_QUAD_VIEW, quality);
        params.put(USE_MOTION, motion);
        return result;
    }

    private static boolean getBoolean(Context context, SharedPreferences prefs, int keyId) {
        // An unset boolean reads as false, so every option left unset is passed as off.
        return prefs.getBoolean(getStringResource(context, keyId), false);
    }

    public static String getStringResource(Context context, int id) {
        return context.getString(id);
    }

    /**
     * The file path of a file: URI, or of a content: URI that the media store knows; else null.
     */
    public static String getFilePathFromContentUri(Context context, Uri uri) {
        // A file: URI gives its path directly. Any other scheme is looked up through the content
        // resolver.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // try-with-resources closes the cursor and also accepts a null cursor. An empty cursor
        // falls through to return null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        }
        return null;
    }

    public static File getImageGalleryPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * prefix_yyyyMMdd_HHmmss, a four-digit counter, then the extension.
     */
    public static String getUniqueFilename(String prefix, String extension) {
        // The counter wraps around: the first call gives 1, and the call after 9999 gives (9999 +
        // 1) % 10000 = 0, which prints as "0000".
        fileCounter = (fileCounter + 1) % 10000;
        String date = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // No separator goes between the time and the counter. For example, the prefix "Enhanced",
        // counter 7 and ".JPG" give Enhanced_<date>_<time>0007.JPG. Locale.US keeps the digits
        // ASCII whatever the device locale is.
        return prefix + date + String.format(Locale.US, "%04d", fileCounter) + extension;
    }

    /**
     * Copies the stream into the file, creating its folder, and closes the stream.
     */
    public static void saveFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        // A bare file name has no parent, so no folder is created. A failed mkdirs is not checked;
        // it shows up as the exception from FileOutputStream.
        if (parent != null)
            parent.mkdirs();
        // Passing false truncates an existing file. Both streams close even when the copy throws,
        // so the caller's stream is always closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file, false)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }
}
