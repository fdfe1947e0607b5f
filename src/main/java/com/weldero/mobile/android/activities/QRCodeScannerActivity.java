/*
 * Scans one QR code with the camera and returns its text to the caller. onCreate builds a
 * ZXingScannerView limited to QR codes with autofocus and adds it to the container. Each onResume
 * registers this activity as the result handler and then either starts the camera or asks for the
 * camera permission through a PermissionsActivity helper; onPause stops the camera. The permission
 * answer arrives at this activity and is forwarded to that helper, whose callback starts the
 * camera or cancels the scan. handleResult and cancelScan both set a result and finish the
 * activity.
 */
package com.weldero.mobile.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

public class QRCodeScannerActivity extends Activity
    implements ZXingScannerView.ResultHandler {

    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();
    /**
     * Only the camera permission is checked and requested.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    private ZXingScannerView mScannerView;
    /**
     * Kept so onRequestPermissionsResult can forward the answer to the helper that holds the
     * callback; null until a request has been made.
     */
    private PermissionsActivity mPermissions;

    private void cancelScan() {
        setResult(RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan cancelled by user.");
        finish();
    }

    @Override
    public void handleResult(Result result) {
        // The camera is stopped before the outcome is decided, so no further scans are delivered.
        mScannerView.stopCamera();
        if (result != null) {
            String qrCode = result.getText();
            if (qrCode != null) {
                DebugLog.d(TAG, "QRCode received in format: " + result.getBarcodeFormat().toString());
                final Intent data = new Intent();
                // The caller reads the scanned text from the "qr_code_result" extra.
                data.putExtra("qr_code_result", qrCode);
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        }
        // Reached when the result or its text is null: finishes with RESULT_CANCELED and no data.
        setResult(RESULT_CANCELED);
        DebugLog.d(TAG, "Bar code scan failure.");
        finish();
    }

    /**
     * Below Android M permissions are granted at install, so this returns true; otherwise it is
     * true only when no listed permission is denied.
     */
    public boolean hasPermissions(final String[] permissions, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            PermissionsActivity permOb = new PermissionsActivity();
            return permOb.hasPermission(permissions, activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scanner);

        final ViewGroup layout = findViewById(R.id.qr_scanner_container);

        mScannerView = new ZXingScannerView(this);

        // Set the scanner to use only QRCODE format
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        // Enable autofocus
        mScannerView.setAutoFocus(true);

        layout.addView(mScannerView);

        final View cancelButton = findViewById(R.id.qr_scanner_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelScan();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the camera starts so decoded codes reach handleResult.
        mScannerView.setResultHandler(this);

        if (hasPermissions(PERMISSIONS, QRCodeScannerActivity.this)) {
            mScannerView.startCamera();
        } else {
            // The camera stays off until the permission callback's success starts it.
            requestPermissions(PERMISSIONS, QRCodeScannerActivity.this);
        }
    }

    public void requestPermissions(final String[] permissions, final Activity activity) {
        // A new helper per request; it keeps the callback and only answers to request code 10,
        // which it also uses for the request.
        mPermissions = new PermissionsActivity();
        mPermissions.requestPermission(permissions, activity,
                new PermissionsActivity.PermissionCallback() {
                    @Override
                    public void success() {
                        mScannerView.startCamera();
                    }

                    @Override
                    public void error() {
                        Toast.makeText(activity,
                                "Permission Denied",
                                Toast.LENGTH_SHORT)
                                .show();
                        // A denied permission ends the scan as cancelled after the toast.
                        cancelScan();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissions != null) {
            // Without this forwarding the helper's callback would never run, because the system
            // delivers the answer to this activity.
            mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
