/*
 * Opens a camera away from the main thread and hands it back to the scanner view. The constructor
 * starts a named handler thread. openCamera posts the slow camera open onto that thread's looper,
 * then posts the resulting camera back to the main looper. There the view's setupCameraPreview
 * runs, so preview setup always happens on the main thread.
 */
package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraUtils;
import me.dm7.barcodescanner.core.CameraWrapper;

// this should always run in the background

/**
 * class for preview thread
 *
 */
public class CameraThread extends HandlerThread {

    /**
     * Receives the wrapped camera on the main thread once each openCamera call finishes.
     */
    private BarcodeScannerView previewListener;

    public CameraThread(BarcodeScannerView previewListener) {
        super("CameraHandlerThread");
        this.previewListener = previewListener;
        start();
    }

    public void openCamera(final int cameraId) {
        Handler handler = new Handler(getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Camera camera = CameraUtils.getCameraInstance(cameraId); // operation that takes some time
                // The second hop is needed so the view is touched only from the main thread, never
                // from this background one.
                Handler localHandler = new Handler(Looper.getMainLooper());
                localHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Camera mCamera;
                        mCamera = camera;
                        previewListener.setupCameraPreview(CameraWrapper.getWrapper(mCamera, cameraId));
                    }
                });
            }
        });
    }
}
