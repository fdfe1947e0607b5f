/*
 * Starts a QR-code or barcode scanning activity for a Cordova web view and returns the scanned
 * text to JavaScript. execute stores the call's CallbackContext in a field. The launch methods
 * then start the scanner through the hosting activity with a fixed request code. onActivityResult
 * uses that code to pick the result extra and answer the stored context. Because one field holds
 * the context, the result goes to whichever call ran execute last.
 */
package com.weldero.mobile.android.plugins.awqrcodereader;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.BarcodeScannerActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.QRCodeScannerActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AWQRCodeReader extends CordovaPlugin {

    /**
     * Intent extra keys read in onActivityResult: a single string for a QR scan, a string list for
     * a barcode scan.
     */
    public static final String kBarcodeResult = "barcode_result";
    public static final String kQRCodeResult = "qr_code_result";

    private static final String ACTION_SCAN = "scan";
    private static final String ACTION_BARCODE = "barcode";

    /**
     * Request codes that let onActivityResult tell the two scanners apart; the two values must
     * stay different.
     */
    private int QR_CODE_SCAN_REQUEST = 501;
    private int BARCODE_SCAN_REQUEST = 502;
    private CallbackContext mCallbackContext = null;

    /**
     * The scanner options travel as the extras is_multiple, timeout, finish_title and
     * cancel_title.
     */
    private void launchBarcodeScanner(Activity context, boolean isMultiple, int timeout, String finishTitle, String cancelTitle) {

        Intent intent = new Intent(AWContainerApp.Application.getApplicationContext(), BarcodeScannerActivity.class);
        intent.putExtra("is_multiple", isMultiple);
        intent.putExtra("timeout", timeout);
        intent.putExtra("finish_title", finishTitle);
        intent.putExtra("cancel_title", cancelTitle);

        // A modal host starts the scanner with this plugin passed along. Any other host is treated
        // as AppViewActivity and first gets a result callback forwarding to onActivityResult,
        // registered before the scanner starts.
        if (context.getClass().equals(ModalAppWebviewActivity.class)) {
            ModalAppWebviewActivity activity = (ModalAppWebviewActivity) context;
            activity.startActivityForResult(this, intent, BARCODE_SCAN_REQUEST);

        } else {
            AppViewActivity activity = (AppViewActivity) context;
            activity.setAppWorksActivityResultCallback(this::onActivityResult);
            activity.startActivityForResult(this, intent, BARCODE_SCAN_REQUEST);
        }

    }

    private void launchQRScanner(Activity context) {
        Intent intent = new Intent(context, QRCodeScannerActivity.class);

        if (context.getClass().equals(ModalAppWebviewActivity.class)) {
            ModalAppWebviewActivity activity = (ModalAppWebviewActivity) context;
            activity.startActivityForResult(this, intent, QR_CODE_SCAN_REQUEST);

        } else {
            AppViewActivity activity = (AppViewActivity) context;
            // Same forwarding as in launchBarcodeScanner, written as an anonymous class instead of
            // a method reference.
            activity.setAppWorksActivityResultCallback(new AppViewActivity.ActivityResultCallback() {
                @Override
                public void onComplete(int requestCode, int resultCode, Intent data) {
                    onActivityResult(requestCode, resultCode, data);
                }
            });
            activity.startActivityForResult(this, intent, QR_CODE_SCAN_REQUEST);
        }
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        Activity activity = this.cordova.getActivity();
        mCallbackContext = callbackContext;

        if (ACTION_SCAN.equals(action)) {

            launchQRScanner(activity);
            return true;

        } else if (ACTION_BARCODE.equals(action)) {
            // All barcode arguments are optional by position: [isMultiple = false, timeout = 30,
            // finishTitle = null, cancelTitle = null]. A null or missing entry keeps the default,
            // because isNull is true past the end of the array.
            boolean isMultiple = false;
            if (!args.isNull(0))
                isMultiple = args.getBoolean(0);

            int timeout = 30;
            if (!args.isNull(1))
                timeout = args.getInt(1);

            String finishTitle = null;
            if (!args.isNull(2))
                finishTitle = args.getString(2);

            String cancelTitle = null;
            if (!args.isNull(3))
                cancelTitle = args.getString(3);

            launchBarcodeScanner(activity, isMultiple, timeout, finishTitle, cancelTitle);
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // success starts true and is cleared on every path that has not answered the context, so
        // each result gets exactly one reply.
        boolean success = true;

        if (requestCode == QR_CODE_SCAN_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {

                String qrCode = data.getStringExtra(kQRCodeResult);

                if (qrCode != null) {
                    mCallbackContext.success(qrCode);
                } else {
                    success = false;
                }
            } else {
                success = false;
            }

        } else if (requestCode == BARCODE_SCAN_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {

                ArrayList<String> results = data.getStringArrayListExtra(kBarcodeResult);

                if (results != null) {
                    JSONArray reportArray = new JSONArray(results);
                    // The barcode list is sent as a JSON array; for example, results ["A1", "B2"]
                    // reach JavaScript as an array of two strings.
                    mCallbackContext.success(reportArray);

                } else {
                    success = false;
                }

            } else {
                success = false;
            }
        } else {
            success = false;
        }

        // Every failure, including an unknown request code or a missing extra, maps to one of two
        // messages. RESULT_CANCELED gives "CANCELLED", for example a barcode scan (502) closed by
        // the user. Any other result code gives "Unable to read QR Code", also for barcode scans.
        if (!success) {

            if (resultCode == Activity.RESULT_CANCELED) {
                mCallbackContext.error("CANCELLED");

            } else {
                mCallbackContext.error("Unable to read QR Code");
            }
        }
    }
}
