/*
 * Static helpers for handing a local file to other apps: one maps a file extension to a MIME type,
 * the other wraps the file in a FileProvider content URI and launches a view, edit or send intent
 * for it.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.util.Locale;

public class FileShareController
{
    public static String getMimeTypeFromExtension(String extension)
    {
        // Lowercases with Locale.US so the lookup doesn't depend on the device locale; the result
        // is null for unknown extensions other than msg, and a null extension throws
        // NullPointerException.
        String extLower = extension.toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extLower);
        if (mimeType == null && "msg".equals(extLower))
        {
            // Fall back to the Outlook message type for .msg files.
            mimeType = "application/vnd.ms-outlook";
        }
        return mimeType;
    }

    /**
     * Returns silently if the file is missing or unreadable. ACTION_EDIT and ACTION_SEND go
     * through a chooser titled with title; any other action, null included, opens ACTION_VIEW
     * directly.
     */
    public static void openFileWithAction(Activity activity, String action, String mimeType, FileModel fileToView,
                                    String authority, String title) throws StringParameterException
    {
        File file = new File(fileToView.getPath());
        if(!file.exists() || !file.canRead())
            return;
        // The authority must match a FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException; this call sits outside the try block below.
        Uri fileUri = FileProvider.getUriForFile(activity, authority, file);
        Intent intent;
        if(Intent.ACTION_EDIT.equals(action))
        {
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(fileUri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else if(Intent.ACTION_SEND.equals(action))
        {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, mimeType);
        }
        try
        {

            if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action))
                activity.startActivity(Intent.createChooser(intent, title));
            else
                activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            // Any failure to start an activity, not only a missing handler, surfaces as this
            // message.
            throw new StringParameterException("No apps available for this file type");
        }
    }
}
