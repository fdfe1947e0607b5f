/*
 * Receives files that another app opens or shares with this one, lets the user pick a target from
 * the app names stored in the "installedApps" preference, and copies each file into that app's
 * request directory and then into its "imports" subdirectory. onCreate collects the file URIs. It
 * cancels when the intent has no files, an unhandled action or no installed apps. It also sends a
 * user who is not signed in online to StartupActivity first, and activityResult then resumes. With
 * exactly one app the list is skipped and the save starts at once. FileCopyTask copies on a
 * background thread, shows the outcome in a dialog, and its button launches the chosen app through
 * StartupActivity. mSelectedApp and mSharedFileUris are shared by the UI code and the task.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class SharedFileReceiverActivity extends AWActivity {

    /**
     * Extra key and value passed to StartupActivity when sign-in is needed before choosing an app.
     */
    public static final String SENDER = "sender";
    public static final String FILERECEIVER = "fileReceiver";

    private static final String TAG = AWActivity.class.getSimpleName();
    /**
     * Copy buffer of 16384 bytes (16 KiB), used by both copy steps.
     */
    private static final int READ_BUF_SIZE = 16384;

    /**
     * App names split from the preference string. Each name is also a key into
     * AWContainerApp.mAppsListData.
     */
    private String[] mInstalledApps;
    private ArrayList<Uri> mSharedFileUris;
    private Activity mActivity;

    private ListView mListView;
    private AppListAdapter mListAdapter;
    /**
     * Null until the user taps a row or only one app exists. doSave does nothing while it is null.
     */
    private String mSelectedApp;
    private FileCopyTask mFileSaveTask = null;

    private class AppListAdapter extends BaseAdapter {
        public AppListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mInstalledApps.length;
        }

        @Override
        public Object getItem(int position) {
            return mInstalledApps[position];
        }

        @Override
        public long getItemId(int position) {
            return mInstalledApps[position].hashCode();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            String appName = (String) getItem(pos);
            // Recycled row views are reused, so configureItemView must reset every visual property
            // it sets.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shared_file_item, parent, false);
            }
            configureItemView(appName, (ViewGroup) convertView);
            return convertView;
        }
    }

    private void configureItemView(String appName, ViewGroup itemView) {
        if (appName == null || itemView == null) {
            return;
        }

        // Names with no entry in the apps data are left unconfigured.
        AppDataModel model = AWContainerApp.mAppsListData.get(appName);
        if (model != null) {

            ImageView icon = itemView.findViewById(R.id.share_item_icon);
            // A stored thumbnail takes precedence over the full icon file.
            File thumbNailFile = AWContainerApp.mFileManager.hasAppIconThumbnail(model.name) ? AWContainerApp.mFileManager.getAppIconThumbnail(model.name) :
                    AWContainerApp.mFileManager.getAppIconFile(model.name);
            icon.setImageURI(Uri.fromFile(thumbNailFile));

            TextView tv = itemView.findViewById(R.id.share_item_name);
            tv.setText(model.displayName);

            View ll = itemView.findViewById(R.id.share_item_base);
            // The selected row swaps the normal colours: button_fg as background, button_bg as
            // text.
            if (appName.equals(mSelectedApp)) {
                ll.setBackgroundResource(R.color.button_fg);
                tv.setTextColor(getResources().getColor(R.color.button_bg));
            } else {
                ll.setBackgroundResource(R.color.button_bg);
                tv.setTextColor(getResources().getColor(R.color.text_edit_fg));
            }

            // The name is stored on the view and read back at click time, so a recycled row
            // reports the app it currently shows.
            ll.setTag(appName);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedApp = (String) view.getTag();
                    // Redraws all rows so the highlight moves to the newly selected app.
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showPageOrSave(String[] installedApps) {
        if (isSingleApp(installedApps)) {
            // only one app, save without prompting for app selection
            mSelectedApp = installedApps[0];
            doSave();
        } else {
            showPage();
        }
    }

    private void doCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void doSave() {
        // A save tap with nothing selected is silently ignored.
        if (mSelectedApp != null) {
            mFileSaveTask = new FileCopyTask();
            mFileSaveTask.execute();
        }
    }

    private void doComplete() {
        // Hands the chosen app name to StartupActivity, then finishes this activity with
        // RESULT_OK.
        Intent launchAppIntent = new Intent(this, StartupActivity.class);
        launchAppIntent.putExtra("launch_app_name", mSelectedApp);
        launchAppIntent.putExtra("launch_app_name", mSelectedApp);
        startActivityForResult(launchAppIntent, 100);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showPage() {
        // Clears any earlier selection so the user must choose again each time the page is shown.
        mSelectedApp = null;
        setContentView(R.layout.shared_file_receiver);

        mListView = findViewById(R.id.share_app_list);
        mListAdapter = new AppListAdapter();
        mListView.setAdapter(mListAdapter);

        View saveButton = findViewById(R.id.share_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });

        View cancelButton = findViewById(R.id.share_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancel();
            }
        });

        String sharedFile;
        TextView v = findViewById(R.id.share_file_name);
        if (isMultiFile()) {
            // For several files the caption's {FILECOUNT} becomes the count, e.g. 3 URIs give "3".
            // A single file shows its resolved name.
            sharedFile = getResources().getString(R.string.file_copy_multiple_caption).replace("{FILECOUNT}",
                    "" + mSharedFileUris.size());
        } else {
            sharedFile = processFilename(mSharedFileUris.get(0));
        }
        v.setText(sharedFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mActivity = this;

        boolean launchAppsList = false;
        mSharedFileUris = new ArrayList<>();
        Intent receivedIntent = getIntent();
        String action = receivedIntent.getAction();

        // An intent data URI takes precedence. Clip data is read only when there is none, and clip
        // items without a URI are skipped.
        if (receivedIntent.getData() != null) {
            mSharedFileUris.add(receivedIntent.getData());
        } else if (receivedIntent.getClipData() != null) {
            ClipData clipData = receivedIntent.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item != null && item.getUri() != null) {
                    mSharedFileUris.add(item.getUri());
                }
            }
        } else {
            // With neither source, the activity cancels and returns before any UI is set up.
            doCancel();
            return;
        }

        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Clip data whose items all lack a URI leaves the list empty, which leads to cancel.
            if (mSharedFileUris.size() > 0) {
                String appsList = AWContainerApp.mPrefsController.getPrefString("installedApps",
                        "");
                if (!StringUtil.isNullOrEmpty(appsList)) {
                    // Names are ';'-separated, e.g. "a;b" gives two entries. A value of only ";"
                    // splits to an empty array, which the length check turns into cancel.
                    mInstalledApps = appsList.split(";");
                    if (mInstalledApps.length > 0) {
                        launchAppsList = true;
                    }
                }
            }
        }
        if (launchAppsList) {
            if (AWContainerApp.mSessionController.isSignedInOnline()) {
                showPageOrSave(mInstalledApps);
            } else {// Launch startup activity to sign in first
                // Sign-in first. activityResult continues once StartupActivity returns.
                Intent soloIntent = new Intent(this, StartupActivity.class);
                soloIntent.putExtra(SENDER, FILERECEIVER);
                startActivityForResult(soloIntent, 100);
            }
        } else {
            doCancel();
        }
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored. Returning from StartupActivity always leads to the
        // app list or a direct save.
        showPageOrSave(mInstalledApps);
    }

    private class FileCopyTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each URI is copied to the request directory and then into imports. It counts as done
         * only when both resulting files exist. Example: 3 URIs with one failed copy give 2 != 3,
         * so the result is false.
         */
        @Override protected Boolean doInBackground(Void... params) {

            int copyCount = 0;
            for (Uri sharedFileUri: mSharedFileUris) {
                String sharedFilename = processFilename(sharedFileUri);
                File requestDir = copyUriToRequestDir(mSelectedApp, sharedFilename, sharedFileUri, mActivity);
                File importFile = copyFileToImports(mSelectedApp, sharedFilename, requestDir, mActivity);
                // requestDir holds the copied file returned by copyUriToRequestDir, not a
                // directory.
                copyCount += requestDir.exists() && importFile.exists() ? 1 : 0;
            }
            return copyCount == mSharedFileUris.size();
        }

        /**
         * Runs on the UI thread once copying finishes, so it may build and show the dialog.
         */
        @Override protected void onPostExecute(Boolean copiedSuccess) {
            super.onPostExecute(copiedSuccess);

            String resultMessage;
            if (isMultiFile()) {
                // The multi-file message fills {APPNAME} and {FILECOUNT}.
                resultMessage = (copiedSuccess ? getResources().getString(R.string.file_copy_multiple_success) :
                        getResources().getString(R.string.file_copy_multiple_fail)).replace("{APPNAME}", mSelectedApp);
                resultMessage = resultMessage.replace("{FILECOUNT}", "" + mSharedFileUris.size());
            } else {
                if (copiedSuccess) {
                    resultMessage = mSelectedApp.toLowerCase();
                    // The app name is matched case-insensitively, so "eDocs" and "EDOCS" both pick
                    // the dedicated success string.
                    switch (resultMessage) {
                        case "edocs":
                            resultMessage = getResources().getString(R.string.file_copy_success_edocs);
                            break;
                        default:
                            resultMessage = getResources().getString(R.string.file_copy_success);
                            break;
                    }
                } else {
                    resultMessage = getResources().getString(R.string.file_copy_fail);
                }
                resultMessage = resultMessage.replace("{APPNAME}", mSelectedApp);
                // The single-file message fills {APPNAME} and {FILENAME}. The name is resolved
                // again through processFilename.
                resultMessage = resultMessage.replace("{FILENAME}", processFilename(mSharedFileUris.get(0)));
            }
            // The dialog cannot be cancelled, so its button and doComplete are the only way out.
            AlertDialogHelper.create(SharedFileReceiverActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.file_copy_result)
                    .setMessage(resultMessage)
                    .setPositiveButton(R.string.remove_app_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doComplete();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        private File copyUriToRequestDir(String selectedApp, String sharedFilename, Uri sharedFileUri,
                Context context) {
            // Puts the file in the chosen app's request directory, which is created first, under
            // the resolved shared file name.
            File requestDir = FileController.getRequestDirectory(false, selectedApp, context);
            FileController.create(requestDir);
            File destFile = new File(requestDir, sharedFilename);

            // Both streams close when the block exits. The destination file is opened for output
            // before the null check on the input. Errors are logged and an incomplete copy is
            // deleted. destFile is returned either way; the caller checks whether it exists.
            boolean copied = false;
            try (InputStream in = getContentResolver().openInputStream(sharedFileUri);
                 FileOutputStream out = new FileOutputStream(destFile)) {

                if (in != null) {
                    byte[] buff = new byte[READ_BUF_SIZE];
                    int bytesRead;
                    // read returns -1 at end of stream. Each chunk is written with its actual
                    // length, so the final partial buffer is not padded.
                    while ((bytesRead = in.read(buff)) >= 0) {
                        out.write(buff, 0, bytesRead);
                    }
                    out.flush();
                    copied = true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            if (!copied) {
                destFile.delete();
            }

            return destFile;
        }

        /**
         * Copies the request-directory file into an "imports" subdirectory under the same name. If
         * the source does not exist, no copy is attempted and the returned File is only a path. A
         * failed copy is deleted before returning.
         */
        private File copyFileToImports(String selectedApp, String sharedFilename, File sourceFile, Context context) {

            File destFile;
            File requestDir = FileController.getRequestDirectory(false, selectedApp, context);
            File importDir = new File(requestDir, "imports");
            FileController.create(importDir);
            destFile = new File(importDir, sharedFilename);

            if (sourceFile.exists()) {
                try (InputStream in = new FileInputStream(sourceFile);
                     FileOutputStream out = new FileOutputStream(destFile)) {

                    byte[] buff = new byte[READ_BUF_SIZE];
                    int bytesRead;
                    while ((bytesRead = in.read(buff)) >= 0) {
                        out.write(buff, 0, bytesRead);
                    }
                    out.flush();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    destFile.delete();
                }
            }
            return destFile;
        }
    }

    public void setSharedFileUris(ArrayList<Uri> sharedFileUris) {
        // Replaces the URI list that isMultiFile, showPage and FileCopyTask read.
        mSharedFileUris = sharedFileUris;
    }

    public boolean isMultiFile() {
        // True only for two or more URIs. One URI uses the single-file captions and messages.
        return mSharedFileUris.size() > 1;
    }

    public boolean isSingleApp(String[] installedApps) {
        return installedApps.length == 1;
    }

    public String processFilename(Uri sharedFileUri) {
        String fileName = null;
        // Resolves a name in three steps: the provider's DISPLAY_NAME, else the URI's last path
        // segment, else that segment plus an extension taken from the MIME type.
        ContentResolver contentResolver = getContentResolver();

        // Retrieve filename from content source
        try (Cursor cursor = contentResolver.query(sharedFileUri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
        }

        // If filename can't be obtained then default to using path segment
        if (fileName == null) {
            fileName = sharedFileUri.getLastPathSegment();

            // If the path segment has no extension then append one derived from the MIME type
            if (!fileName.contains(".")) {
                // Example: segment "1234" with MIME type image/png becomes "1234.png". An unmapped
                // or unknown type gives "1234.txt".
                String mimeType = contentResolver.getType(sharedFileUri);
                String fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (fileExt != null) {
                    fileName += "." + fileExt;
                } else {
                    // Assume filetype is text
                    fileName += ".txt";
                }
            }
        }

        // Keeps only the final path component, e.g. "a/b/report.pdf" becomes "report.pdf", so the
        // name cannot point outside the target directory.
        return new File(fileName).getName();
    }

}
