/*
 * Camera scanner that reads every format in ZXingScannerView.ALL_FORMATS except QR codes and
 * returns the scanned texts to the caller. Options come from intent extras in onCreate:
 * multiple-scan mode, a timeout in seconds and optional button titles. Each resume checks the
 * camera permission, then starts the camera and a timeout. Each decoded result stops the camera,
 * is recorded once and, when new, flashes the preview green before capture restarts. Finishing by
 * the Done button, the timeout or a single-mode scan returns the list under barcode_result with
 * RESULT_OK; back or cancel returns 0 with no data.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String BARCODE_CANCEL_TITLE = "cancel_title";
    public static final String BARCODE_FINISH_TITLE = "finish_title";
    public static final String BARCODE_IS_MULTIPLE = "is_multiple";
    public static final String BARCODE_TIMEOUT = "timeout";
    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();
    /**
     * Only the camera permission is requested.
     */
    public static final String[] PERMISSIONS = {"android.permission.CAMERA"};
    private ZXingScannerView mScannerView;
    private PermissionsActivity mPermissions;
    private boolean mIsMultiple = false;
    /**
     * Seconds until finishScan runs on its own; the count starts again from each capture start.
     */
    private int mTimeoutSeconds = 30;
    private String mFinishTitle = null;
    private String mCancelTitle = null;
    private Handler mHandler = null;
    private Runnable mRunnable = null;
    /**
     * Scanned texts in order of arrival, with no duplicates; package-visible.
     */
    ArrayList<String> mBarcodes = new ArrayList<>();

    public String getCancelTitle() {
        return this.mCancelTitle;
    }

    public String getFinishTitle() {
        return this.mFinishTitle;
    }

    public boolean getIsMultiple() {
        return this.mIsMultiple;
    }

    public int getTimeout() {
        return this.mTimeoutSeconds;
    }

    /**
     * A null title is ignored, so the button keeps its layout text.
     */
    public void setCancelTitle(String title) {
        if (title != null) {
            this.mCancelTitle = title;
        }
    }

    public void setFinishTitle(String title) {
        if (title != null) {
            this.mFinishTitle = title;
        }
    }

    public void setIsMultiple(boolean isMultiple) {
        this.mIsMultiple = isMultiple;
    }

    /**
     * Stored as given; startTimer multiplies it by 1000 to get milliseconds.
     */
    public void setTimeout(int timeoutSeconds) {
        this.mTimeoutSeconds = timeoutSeconds;
    }

    @Override
    public void onBackPressed() {
        cancelScan();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        setIsMultiple(intent.getBooleanExtra(BARCODE_IS_MULTIPLE, false));
        setTimeout(intent.getIntExtra(BARCODE_TIMEOUT, 30));
        setFinishTitle(intent.getStringExtra(BARCODE_FINISH_TITLE));
        setCancelTitle(intent.getStringExtra(BARCODE_CANCEL_TITLE));
        setContentView(R.layout.barcode_scanning_activity);
        // Copies the library's format list before removing QR_CODE, so the library's own list is
        // left unchanged.
        ViewGroup viewGroup = findViewById(R.id.barcode_scanner_container);
        this.mScannerView = new ZXingScannerView(this);
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.addAll(ZXingScannerView.ALL_FORMATS);
        formats.remove(BarcodeFormat.QR_CODE);
        this.mScannerView.setFormats(formats);
        this.mScannerView.setAutoFocus(true);
        viewGroup.addView(this.mScannerView);
        TextView cancelButton = findViewById(R.id.barcode_scanner_cancel);
        cancelButton.setOnClickListener(view -> cancelScan());
        if (getCancelTitle() != null) {
            cancelButton.setText(getCancelTitle());
        }
        TextView completeButton = findViewById(R.id.barcode_scanner_complete);
        completeButton.setOnClickListener(view -> finishScan());
        // Done is shown only in multiple-scan mode, since single mode finishes on the first scan.
        completeButton.setVisibility(!getIsMultiple() ? View.GONE : View.VISIBLE);
        if (getFinishTitle() != null) {
            completeButton.setText(getFinishTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume starts it
        // again.
        this.mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the permission granted, capture restarts directly; otherwise the request callback
        // restarts or cancels it.
        if (hasPermissions(PERMISSIONS, this)) {
            restartCapture();
        } else {
            requestPermissions(PERMISSIONS, this);
        }
    }

    @Override
    public void handleResult(Result result) {
        // The camera stops for every result; processBarcode or the end of the flash starts it
        // again.
        this.mScannerView.stopCamera();
        if (result != null) {
            String text = result.getText();
            DebugLog.d(TAG, "Barcode received in format: " + result.getBarcodeFormat().toString());
            if (text != null) {
                processBarcode(text);
            }
        }
    }

    public ArrayList<String> getBarcodes() {
        return this.mBarcodes;
    }

    /**
     * Runtime permissions apply only from Android 6.0 (M), so older versions always report them as
     * granted.
     */
    public boolean hasPermissions(String[] permissions, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return new PermissionsActivity().hasPermission(permissions, activity);
    }

    /**
     * Keeps the helper in mPermissions so onRequestPermissionsResult can pass the system's answer
     * to it. Granted restarts capture; denied shows a toast and cancels.
     */
    public void requestPermissions(String[] permissions, final Activity activity) {
        mPermissions = new PermissionsActivity();
        mPermissions.requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {
            @Override
            public void success() {
                BarcodeScannerActivity.this.restartCapture();
            }

            @Override
            public void error() {
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                BarcodeScannerActivity.this.cancelScan();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissions != null) {
            mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A repeated text is not added and capture restarts at once; a new text is added and capture
     * restarts after the flash. In single mode the scan then finishes either way with the list as
     * it stands.
     */
    public void processBarcode(String barcode) {
        if (getBarcodes().contains(barcode)) {
            restartCapture();
        } else {
            getBarcodes().add(barcode);
            flash();
        }
        if (!getIsMultiple()) {
            finishScan();
        }
    }

    /**
     * Lays a full-size green view over the preview and fades it from 1.0 to 0.1 alpha over 250 ms;
     * when the fade ends, the overlay is removed and capture restarts.
     */
    void flash() {
        final View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.GREEN);
        this.mScannerView.addView(view);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(250L);
        alphaAnimation.setStartOffset(0L);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                BarcodeScannerActivity.this.mScannerView.removeView(view);
                BarcodeScannerActivity.this.restartCapture();
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Registers this as the result handler, starts the camera and restarts the timeout, so the
     * timeout counts from the latest capture start.
     */
    public void restartCapture() {
        this.mScannerView.setResultHandler(this);
        this.mScannerView.startCamera();
        startTimer();
    }

    /**
     * Removes any pending timeout before posting a new one, so only one finishScan waits; the
     * default of 30 posts it 30000 ms later.
     */
    private void startTimer() {
        stopTimer();
        this.mHandler = new Handler();
        this.mRunnable = () -> finishScan();
        this.mHandler.postDelayed(this.mRunnable, getTimeout() * 1000);
    }

    /**
     * Does nothing when no timeout has been posted yet.
     */
    private void stopTimer() {
        Handler handler = this.mHandler;
        if (handler != null && this.mRunnable != null) {
            handler.removeCallbacks(this.mRunnable);
        }
    }

    /**
     * Result code 0 (RESULT_CANCELED) with no data intent.
     */
    private void cancelScan() {
        stopTimer();
        setResult(0);
        DebugLog.d(TAG, "Bar code scan cancelled by user.");
        finish();
    }

    /**
     * Returns all collected texts, possibly none, under barcode_result with RESULT_OK (-1).
     */
    private void finishScan() {
        stopTimer();
        Intent intent = new Intent();
        intent.putExtra("barcode_result", getBarcodes());
        setResult(-1, intent);
        finish();
    }
}
