package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.captiva.CoreHelper;
import com.weldero.mobile.android.captiva.CustomWindow;
import com.weldero.mobile.android.captiva.EnhanceImageActivity;
import com.weldero.mobile.android.models.DocumentPageModel;

import emc.captiva.mobile.sdk.f_2;
import emc.captiva.mobile.sdk.PictureTakenListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Creates a project of scanned document pages for creating a PDF. Allows the user to take a photo,
 * enhance an image and edit a document page.
 */
public class DocumentProjectActivity extends Activity implements PictureTakenListener {
    /**
     * Extra key read in onCreate. Its integer value selects how returnResults hands back the PDF:
     * 0 returns the path, 1 returns Base64 content, and 2 opens a share chooser.
     */
    public static final String RESULT_TYPE = "RESULT_TYPE";
    /**
     * Request code for EnhanceImageActivity. A page is added in onActivityResult only when that
     * activity returns RESULT_OK with a "filepath" extra.
     */
    public static final int DOCUMENT_CAPTURE = 600;
    public static final int DOCUMENT_EDIT = 601;
    /**
     * Result code a child activity can return to make this activity build the PDF at once.
     */
    public static final int RESULT_DOCUMENT_COMPLETE = 609;
    public static final String DOCUMENT_CAPTURE_FILEPATH = "filepath";
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean _newLoad = true;
    public static final int PERMISSION_REQUEST_ID = 123;
    private static final String TAG = DocumentProjectActivity.class.getSimpleName();
    Runnable _continuePermissionRequest;
    CustomWindow _customWindow;
    private ListView mListView;
    private PageThumbnailAdapter mAdapter = null;
    private boolean firstLaunch = true;
    private final DocumentProjectActivity mActivity = this;
    private Point mScreenSize;
    private int mResultType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get(RESULT_TYPE) != null) {
                // The extra must be an Integer, or this cast fails. When a file exists, a value
                // other than 0, 1 or 2 makes returnResults neither set a result nor finish.
                mResultType = (int) getIntent().getExtras().get(RESULT_TYPE);
            }
        }

        // Setup SDK clientId and licenses
        setCaptivaPreferences(this);

        // apply() updates the in-memory preferences at once, so later reads in this process see
        // the values just written, even before the disk write ends.
        CoreHelper.license(this);

        // Only builds the views. The first capture is started later from onResume.
        setupInterface();
    }

    /**
     * Cancels the current project of scanned pages.
     */
    private void cancelProject() {
        // returnResults(null) sets RESULT_CANCELED and calls finish(). finish() does not stop this
        // method, so the pages below are still cleared.
        returnResults(null);

        if (AWContainerApp.mDocumentPageModels != null) {
            // Empties the shared list in place. The list object stays, so the adapter and later
            // captures keep using it.
            AWContainerApp.mDocumentPageModels.removeAll(AWContainerApp.mDocumentPageModels);
        }
    }

    /**
     * Called when the capture is cancelled or results in an error.
     *
     * @param result Code of the cancel event.
     * @param requestCallback Callback called when requesting permissions.
     */
    private void captureCanceled(int result, Runnable requestCallback) {
        String errMsg = null;

        // Result 2 and any code above 4 fall to default and are reported as a camera error.
        switch (result) {
            // The user explicitly canceled capture.
            case 0:
                Log.i(TAG, "Capture was explicitly canceled by the user.");
                break;
            // The optimal conditions were not met.
            case 1:
                errMsg = "The optimal conditions were not met and the picture was canceled.";
                break;
            // Camera Permission was denied
            case 3:
                // The callback is kept in _continuePermissionRequest so the interrupted step can
                // resume after the permission dialog.
                requestPermission(new String[]{Manifest.permission.CAMERA}, requestCallback);
                break;
            case 4:
                // The external storage permission was denied.
                requestPermission(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCallback);
                break;
            // Any other result is reported as a camera error.
            default:
                StringBuilder sb = new StringBuilder();

                // Get the exception reported by the SDK, if any.
                Exception e = f_2.v();
                if (e != null) {
                    sb.append("\n\n************ Stack Trace ************\n\n");
                    sb.append(Log.getStackTraceString(e));
                }

                errMsg = "An error occurred while accessing the camera." + sb;
        }

        // Case 0 and the permission cases leave errMsg null and show nothing.
        if (errMsg != null) {
            CoreHelper.displayError(this, errMsg);
        }
    }

    /**
     * Completes the project and creates a PDF from the project pages.
     */
    private void completeProject() {
        if (AWContainerApp.mDocumentPageModels != null) {
            File resultFile = PdfController.createPDFDocument(AWContainerApp.mDocumentPageModels);

            // With no file the pages stay in place, so the user can keep adding to the project.
            if (resultFile == null) {
                Toast.makeText(
                        this, "Please scan and upload a document to save", Toast.LENGTH_SHORT)
                        .show();
            } else {
                returnResults(resultFile);
                // In mode 2 the activity stays open after sharing, but the pages are still
                // cleared.
                AWContainerApp.mDocumentPageModels.removeAll(AWContainerApp.mDocumentPageModels);
            }
        }
    }

    /**
     * Sets the camera capture parameters.
     *
     * @return Collection of camera parameters used for capturing images.
     */
    private HashMap<String, Object> createCaptureParameters() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // params is read again below for "UseQuadView", so after this call it must hold that key
        // as a Boolean. A missing entry fails when unboxed.
        HashMap<String, Object> tpParams = CoreHelper.getTakePictureParametersFromPrefs(this, params);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String noneStr = CoreHelper.getStringResource(this, R.string.GPREF_CAPTURE_CUSTOM_OPTIONS_NONE);
        String customWindowName = sharedPref.getString(CoreHelper.getStringResource(this, R.string.GPREF_CAPTURE_CUSTOM_OPTIONS), noneStr);
        // The stored name is compared to the None label ignoring case.
        if (customWindowName.compareToIgnoreCase(noneStr) != 0) {
            // Create the custom window we are going to use if not None.
            _customWindow = new CustomWindow(this, customWindowName, params);
            tpParams.put(f_2.j0, _customWindow);
        } else if ((Boolean) params.get("UseQuadView")) {
            // QuadView is set to true so we need to set a default custom window.
            _customWindow = new CustomWindow(this, customWindowName, params);
            tpParams.put(f_2.j0, _customWindow);
        }

        return tpParams;
    }

    /**
     * Converts the specified input file to a byte array.
     *
     * @return A byte array sized to the input file; read errors are only logged.
     */
    private byte[] fileToBytes(File file) {
        // The file must be under 2 GiB for this int cast and array to hold it.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream buf = null;

        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            // Only one read call is made. Any bytes it does not fill stay zero.
            buf.read(bytes, 0, bytes.length);
            buf.close();

            return bytes;
        } catch (IOException e) {
            Log.d(TAG, e.getLocalizedMessage());
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }
        }
        // Reached after an IOException. The full-size array is returned here too, so this method
        // never returns null.
        return bytes;
    }

    /**
     * Launches the enhance image activity for the photo stored at the specified file URI.
     *
     * @param fileUri The file URI location of the newly taken photo.
     */
    private void gotoEnhanceImage(Uri fileUri) {
        // trySaveImageData returns null when saving fails, and then no enhancement screen opens.
        if (fileUri != null && fileUri.getPath() != null) {
            f_2.F(fileUri.getPath());
            String fileName = CoreHelper.getFilePathFromContentUri(this, fileUri);
            Intent intent = new Intent(this, EnhanceImageActivity.class);
            intent.putExtra("Filename", fileName);

            _newLoad = true;

            // The result arrives in onActivityResult under DOCUMENT_CAPTURE.
            startActivityForResult(intent, DOCUMENT_CAPTURE);
        }
    }

    /**
     * Launches the activity to allow the user to edit the specified document page.
     *
     * @param position Position of the document page to edit.
     */
    private void launchEdit(int position) {
        Intent i = new Intent(this, DocumentPageActivity.class);
        // The adapter reads AWContainerApp.mDocumentPageModels directly, so position is also the
        // index into that list.
        i.putExtra("index", position);

        startActivityForResult(i, DOCUMENT_EDIT);
    }

    /**
     * Requests runtime permissions specified.
     *
     * @param permission String array of permissions to request.
     * @param request Callback stored to continue after the permission request.
     */
    private void requestPermission(String[] permission, Runnable request) {
        // Only one pending callback is kept, and a newer request replaces the earlier one.
        this._continuePermissionRequest = request;
        ActivityCompat.requestPermissions(this, permission, DocumentProjectActivity.PERMISSION_REQUEST_ID);
    }

    /**
     * Sets the result code of the calling activity and result file information.
     *
     * @param resultFile Result information of the completed task.
     */
    private void returnResults(File resultFile) {
        // A null or non-existent file always cancels and finishes, whatever the mode.
        if (resultFile != null && resultFile.exists()) {
            switch(mResultType){
                case 0:
                    // The path is added to the launching intent, which is then handed back as the
                    // result.
                    getIntent().putExtra("document_scanner_result", resultFile.getAbsolutePath());
                    setResult(RESULT_OK, getIntent());
                    finish();
                    break;
                case 1:
                    byte[] bytes = fileToBytes(resultFile);
                    if(bytes != null){
                        // Base64.DEFAULT inserts line breaks into the output, so receivers must
                        // accept them.
                        byte[] base64Bytes = Base64.encode(bytes, Base64.DEFAULT);
                        String base64String = new String(base64Bytes);
                        getIntent().putExtra("document_scanner_result", base64String);
                        setResult(RESULT_OK, getIntent());
                    }
                    else{
                        setResult(RESULT_CANCELED);
                    }

                    finish();
                    break;
                case 2:
                    Uri uri = FileProvider.getUriForFile(
                            mActivity, AWContainerApp.appConfig.getApplicationId() + ".fileprovider", resultFile);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
                    Intent sendResultIntent = new Intent(Intent.ACTION_SEND);
                    sendResultIntent.setDataAndType(uri, "application/pdf");
                    // setType clears the data URI set just above, so the file reaches the receiver
                    // only through EXTRA_STREAM. The type comes from the extension, so "pdf" gives
                    // "application/pdf".
                    sendResultIntent.setType(type);
                    sendResultIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    PackageManager packageManager = mActivity.getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(sendResultIntent, 0);
                    // If no app matches, nothing is shown. In this mode no result is set and the
                    // activity does not finish.
                    boolean isIntentSafe = activities.size() > 0;
                    // Start an activity if it's safe
                    if (isIntentSafe) {
                        mActivity.startActivity(Intent.createChooser(sendResultIntent, "Share file to app"));
                    }
                    break;
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Saves the specified byte array as an image on the external storage.
     *
     * @param data Byte array of the image.
     */
    private Uri saveImageData(byte[] data) throws IOException {
        // A unique name keeps each capture from overwriting an earlier image.
        File file = new File(
                CoreHelper.getImageGalleryPath(),
                CoreHelper.getUniqueFilename("Img", ".JPG"));

        Log.d(TAG, "save to path: " + file);
        CoreHelper.saveFile(new ByteArrayInputStream(data), file);

        Uri uri = Uri.fromFile(file);

        // Asks the media scanner to index the file so it appears in the gallery.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        this.sendBroadcast(scanIntent);

        return uri;
    }

    /**
     * Sets the list of added document pages.
     */
    private void setListAdapter() {
        if (AWContainerApp.mDocumentPageModels != null) {
            // The adapter is created once and later only notified, because it reads the shared
            // list directly rather than a copy.
            if (mAdapter == null) {
                mAdapter = new PageThumbnailAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets up all the interface objects to catch user interactions.
     */
    private void setupInterface() {
        setContentView(R.layout.document_project);

        Display display = getWindowManager().getDefaultDisplay();
        mScreenSize = new Point();
        // Measured once, so thumbnails keep this width until the activity is recreated.
        display.getSize(mScreenSize);

        mListView = findViewById(R.id.document_page_listView);

        setListAdapter();

        // Allow the user to take an additional photo.
        ImageButton takeAnother = findViewById(R.id.document_toolbar_take_another);
        takeAnother.setOnClickListener(view -> onTakePicture());

        // Allow the user to cancel the entire project.
        ImageButton cancel = findViewById(R.id.document_toolbar_cancel);
        cancel.setOnClickListener(view -> cancelProject());

        // Allow the user to complete the entire project and create a PDF.
        ImageButton complete = findViewById(R.id.document_toolbar_complete);
        complete.setOnClickListener(view -> completeProject());
    }

    /**
     * Tries to save the image and displays an error if an exception occurs.
     *
     * @param data Byte array of the image.
     *
     * @return URI of the image file or {@code null} if an exception occurs.
     */
    private Uri trySaveImageData(byte[] data) {
        Uri uri = null;
        try {
            uri = saveImageData(data);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            CoreHelper.displayError(this, "Could not save the image to the gallery.");
        }

        // null tells gotoEnhanceImage to skip launching.
        return uri;
    }

    /**
     * Gets the list view of document pages.
     *
     * @return List view of document pages.
     */
    public ListView getListView() {
        return mListView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DOCUMENT_CAPTURE:
                    // The intent must be non-null for a RESULT_OK capture.
                    if (intent.getStringExtra(DOCUMENT_CAPTURE_FILEPATH) != null) {
                        String filepath = intent.getStringExtra(DOCUMENT_CAPTURE_FILEPATH);
                        File captureImage = new File(filepath);
                        try {
                            // The list was created in onPictureTaken before enhancement started,
                            // so add() has a target.
                            DocumentPageModel main = new DocumentPageModel(captureImage, 0, 0);
                            AWContainerApp.mDocumentPageModels.add(main);
                        } catch (Exception e) {
                            // A page that fails to construct is only logged and not added.
                            Log.d(TAG, e.getLocalizedMessage());
                        }
                    }
                    break;
            }
        }

        // Document is complete, return result
        if (resultCode == DocumentProjectActivity.RESULT_DOCUMENT_COMPLETE) {
            // Checked apart from RESULT_OK and from the request code, so any child returning this
            // code completes the project.
            completeProject();
        }

        // Runs after every result, including edits, so changed pages show.
        setListAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_ID && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && _continuePermissionRequest != null) {
            _continuePermissionRequest.run();
        }
    }

    /**
     * Handles a canceled or failed capture.
     */
    @Override
    public void onPictureCanceled(int result) {
        // Passing onTakePicture lets capture start again once a denied permission is handled.
        captureCanceled(result, this::onTakePicture);
    }

    @Override
    public void onPictureTaken(byte[] data, Map<String, Object> params) {
        if (data != null) {
            Uri uri = trySaveImageData(data);

            if (AWContainerApp.mDocumentPageModels == null) {
                // Created here, before enhancement, because onActivityResult adds to this list
                // without a null check.
                AWContainerApp.mDocumentPageModels = new ArrayList<>();
            }

            gotoEnhanceImage(uri);
        } else {
            Exception e = f_2.v();
            if (e != null) {
                String msg = "";
                // Only a FileNotFoundException two causes deep gets the storage hint. Any other
                // error shows its own message.
                if (e.getCause() != null && e.getCause().getCause() instanceof FileNotFoundException) {
                    msg =
                            "Please check that path is correct and application has permission for " +
                                    "External storage";
                } else {
                    msg = e.getMessage();
                }
                CoreHelper.displayError(this, msg);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // firstLaunch belongs to the instance, so a recreated activity opens the camera again.
        if (firstLaunch) {
            onTakePicture();
            firstLaunch = false;
        } else {
            setListAdapter();
        }
    }

    /**
     * Starts the camera to take a picture using the default capture parameters.
     */
    public void onTakePicture() {
        if (ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) < 0) {
            // Capture waits for the grant, and this::onTakePicture is stored to start it
            // then.
            requestPermission(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    this::onTakePicture);
            return;
        }

        HashMap<String, Object> tmpTknPicParams = createCaptureParameters();
        f_2.O(this, tmpTknPicParams);
    }

    /**
     * Sets the SDK client ID and licenses from resource constants.
     *
     * @param context Application context.
     */
    protected void setCaptivaPreferences(Context context) {
        // Runs on every onCreate, so these keys are reset each time and changes made to them
        // elsewhere last only until the next launch.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPref.edit();

        // Setup licensing terms.
        editor.putString(CoreHelper.getStringResource(context, R.string.GPREF_LICENSE),
                CoreHelper.getStringResource(context, R.string.CAPTIVA_LICENSE));
        editor.putString(CoreHelper.getStringResource(context, R.string.GPREF_APPLICATIONID),
                CoreHelper.getStringResource(context, R.string.CAPTIVA_APPLICATION_LICENSE));

        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_LIGHT), false);
        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_MOTION), true);
        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_FOCUS), true);
        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_QUALITY), true);

        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_GUIDELINES), true);
        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_PICTURE_CROP), true);
        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_OPTIMALCONDREQ), true);
        editor.putBoolean(CoreHelper.getStringResource(context, R.string.GPREF_AUTOCAPTURE), true);

        // Both values are stored as strings, not numbers.
        editor.putString(CoreHelper.getStringResource(context, R.string.GPREF_CAPTUREDELAY), "500");
        editor.putString(CoreHelper.getStringResource(context, R.string.GPREF_CAPTURETIMEOUT), "60000");

        editor.putString(CoreHelper.getStringResource(context, R.string.GPREF_SENSOR_QUALITY_QUADRILATERAL_VALUE), "50");

        editor.apply();
    }

    /**
     * Thumbnail list backed directly by AWContainerApp.mDocumentPageModels. It holds no copy, so
     * that list must stay non-null while the adapter is attached.
     */
    private class PageThumbnailAdapter extends BaseAdapter {

        /**
         * pos is captured by the click listener, so a recycled view edits the row it was last
         * bound to.
         */
        private void bindView(DocumentPageModel item, View view, final int pos) {
            view.setTag(item.getImageLocation().getAbsolutePath());

            final ImageView imageView = view.findViewById(R.id.document_project_item_imageview);

            Bitmap bitmap = BitmapFactory.decodeFile(item.getImageLocation().getAbsolutePath());
            imageView.setImageBitmap(bitmap);

            double scale = 4;
            // A page whose size is 0 gets a thumbnail twice as large.
            if (item.getSize() == 0) {
                scale = 2;
            }

            int width, height;
            double pageWidth = 1224, pageHeight = 1584, newWidth, newHeight;

            // Scale the page thumbnail relative to the screen width
            newWidth = mScreenSize.x / pageWidth;
            newHeight = newWidth;

            imageView.setRotation(item.getAngle());
            // newWidth * pageWidth gives back about the screen width. The width is therefore
            // screen width / scale, and the height keeps the 1224:1584 page ratio. On a 1080 px
            // screen this is about 270 x 349 at scale 4 and about 540 x 698 at scale 2.
            width = (int)((int) (newWidth * pageWidth) / scale);
            height = (int)((int) (newHeight * pageHeight) / scale);
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = height;
            imageView.requestLayout();

            imageView.setOnClickListener(view1 -> onItemClick(pos, view1));

        }

        private void onItemClick(int index, View view) {
            launchEdit(index);
        }

        @Override
        public int getCount() {
            return AWContainerApp.mDocumentPageModels.size();
        }

        @Override
        public Object getItem(int i) {
            return AWContainerApp.mDocumentPageModels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return AWContainerApp.mDocumentPageModels.get(i).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final DocumentPageModel voucherItem = (DocumentPageModel) getItem(position);
            View v = view;
            if (v == null) {
                v = mActivity.getLayoutInflater().inflate(R.layout.document_project_item, viewGroup, false);
            }

            bindView(voucherItem, v, position);

            return v;
        }
    }

}
