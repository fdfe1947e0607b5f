package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.hardware.Camera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test fixture, the host's part of a capture: the licence flag that only the core sets on an accepted key (tests
 * that go behind the licence check set it and clear it again), and the camera handing a picture to the
 * CameraActivity's picture callback as the device would after the SDK asked for it.
 */
public final class CaptureHost {
    private CaptureHost() {
    }

    /** Sets the licence flag; no capture is left running (a new process, as far as the SDK goes). */
    public static void licensed(boolean on) {
        ConfigProvider.licensed = on;
        PictureCapture.resetCaptureMode();
    }

    /** The camera that the capture screen's preview surface opened. */
    public static Camera camera(Activity cameraActivity) {
        Object surface = ReflectionHelpers.getField(cameraActivity, "previewSurface");
        return ReflectionHelpers.getField(surface, "camera");
    }

    /** The corners the crop screen shows, in its view's pixels. */
    public static android.graphics.Point[] corners(android.view.View cropView) {
        return ((QuadrilateralCropView) cropView).getCropBounds();
    }

    /** The camera delivers a JPEG to the capture screen's picture callback. The SDK's wait for steady sensors (a
     *  background task that the picture ends on a device) is stopped first, as the picture's save task queues
     *  behind it. */
    public static void picture(Activity cameraActivity, byte[] jpeg) {
        ReflectionHelpers.callInstanceMethod(cameraActivity, "cancelCaptureTask");
        Camera.PictureCallback callback = ReflectionHelpers.getField(cameraActivity, "pictureCallback");
        callback.onPictureTaken(jpeg, camera(cameraActivity));
    }
}
