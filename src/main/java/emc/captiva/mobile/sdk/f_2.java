package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The SDK's public face: licence, take picture, the last error, and the current image with the
 * enhancements applied to it.
 */
public final class f_2 {
    /** Take-picture parameter holding a CameraController2 to show instead of the default overlay. */
    public static final String j0 = "CaptureWindow";

    /** Take-picture parameters; the Boolean ones switch a sensor or a step on. */
    public static final String KEY_SENSOR_LIGHT = "SensorLight";
    public static final String KEY_SENSOR_MOTION = "SensorMotion";
    public static final String KEY_SENSOR_FOCUS = "SensorFocus";
    public static final String KEY_SENSOR_QUALITY = "SensorQuality";
    public static final String KEY_QUALITY_QUADRILATERAL = "QualityQuadrilateral";
    public static final String KEY_GUIDELINES = "Guidelines";
    public static final String KEY_CROP = "CropToGuide";
    public static final String KEY_OPTIMAL_CONDITIONS = "OptimalConditionsRequired";
    public static final String KEY_AUTO_CAPTURE = "AutoCapture";
    public static final String KEY_CAPTURE_DELAY = "CaptureDelay";
    public static final String KEY_CAPTURE_TIMEOUT = "CaptureTimeout";

    private f_2() {
    }

    /**
     * Registers a licence key with the core; returns whether the core accepted it.
     */
    public static boolean addLicenseKey(String path, String key) {
        return ConfigProvider.addLicenseKey(path, key);
    }

    /**
     * The last error the SDK reported, or null.
     */
    public static Exception v() {
        return ConfigProvider.getLastError();
    }

    /**
     * Opens the camera for one picture. The activity gets the result as a PictureTakenListener (or
     * RawPictureListener), or frames as a FrameListener; a refused start is reported as cancel 2
     * (to a FrameListener through onContinuousCaptureCanceled).
     */
    public static void O(final Activity activity, Map<String, Object> params) {
        CaptureSettings settings = new CaptureSettings();
        settings.setSensorLight(PictureCapture.getConfigValue(params, KEY_SENSOR_LIGHT, false));
        settings.setSensorMotion(PictureCapture.getConfigValue(params, KEY_SENSOR_MOTION, false));
        settings.setSensorFocus(PictureCapture.getConfigValue(params, KEY_SENSOR_FOCUS, false));
        settings.setSensorQuality(PictureCapture.getConfigValue(params, KEY_SENSOR_QUALITY, false));
        settings.setQualityMeasures(new int[] { ConfigProvider.nxMeasureMode.MeasureQuadrilateral.ordinal() });
        settings.setQualityThresholds(new int[] { PictureCapture.getConfigValue(params, KEY_QUALITY_QUADRILATERAL, 50) });
        settings.setGuidelines(PictureCapture.getConfigValue(params, KEY_GUIDELINES, false));
        settings.setCropToGuide(PictureCapture.getConfigValue(params, KEY_CROP, false));
        settings.setOptimalConditionsRequired(PictureCapture.getConfigValue(params, KEY_OPTIMAL_CONDITIONS, false));
        settings.setAutoCapture(PictureCapture.getConfigValue(params, KEY_AUTO_CAPTURE, false));
        settings.setCaptureDelay(PictureCapture.getConfigValue(params, KEY_CAPTURE_DELAY, 500));
        settings.setCaptureTimeout(PictureCapture.getConfigValue(params, KEY_CAPTURE_TIMEOUT, 60000));
        settings.setShowBackButton(true);
        settings.setShowTorchButton(true);
        settings.setPrimaryColor("#00FF00");
        settings.setSecondaryColor("#FF0000");
        settings.setAccentColor("#FFFF00");
        settings.setFlags(1);
        Object window = params != null ? params.get(j0) : null;
        settings.setCaptureWindow(window instanceof CameraController2 ? (CameraController2) window : new CameraController2());
        if (activity instanceof FrameListener)
            settings.setFrameListener((FrameListener) activity);
        else
            settings.setPictureCallback((CaptureCallback) activity);
        ConfigProvider.setSettings(settings);

        final CaptureCallback callback = settings.getPictureCallback();
        final FrameListener frames = settings.getFrameListener();
        PictureCapture.ValueRunnable cancel = new PictureCapture.ValueRunnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onPictureCanceled((Integer) value);
                else
                    frames.onContinuousCaptureCanceled((Integer) value);
            }
        };
        try {
            PictureCapture.startCapture();
        } catch (RuntimeException e) {
            cancel.runWithValue(2);
            return;
        }
        CameraActivity.launchCamera(activity, settings, cancel);
    }

    /**
     * Loads an image file as the current image; false when it cannot be read or decoded.
     */
    public static boolean F(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            ConfigProvider.releaseImage(FileHelper.decode(out.toByteArray()));
            return true;
        } catch (IOException | RuntimeException e) {
            ConfigProvider.reportError(ConfigProvider.ERROR_NO_IMAGE, e);
            return false;
        }
    }

    /**
     * The current image fitted into maxWidth x maxHeight, or null.
     */
    public static Bitmap getImage(int maxWidth, int maxHeight) {
        RawImage image = ConfigProvider.getImage();
        if (image == null)
            return null;
        float scale = Math.min(1f, Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight()));
        return ConfigProvider.createBitmap(Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), null);
    }

    /** Turns the current image clockwise by 90, 180 or 270 degrees. */
    public static void rotate(int degrees) {
        RawImage image = ConfigProvider.getImage();
        if (image != null)
            image.rotate(degrees);
    }

    /** Makes the current image gray. */
    public static void grayscale() {
        RawImage image = ConfigProvider.getImage();
        if (image != null)
            image.grayscale();
    }

    /** Makes the current image black and white. */
    public static void blackAndWhite() {
        RawImage image = ConfigProvider.getImage();
        if (image != null)
            image.adaptiveThreshold(false, 0);
    }

    /**
     * Opens the crop screen on the current image, starting from the detected document corners.
     */
    public static void crop(Activity activity, CropListener listener) {
        ConfigProvider.cropListener = listener;
        String prefix = "emc.captiva.mobile.sdk.";
        Intent intent = new Intent(activity, QuadrilateralCropActivity.class);
        intent.putExtra(prefix + ConfigProvider.KEY_COLOR, "#FFFF00");
        intent.putExtra(prefix + ConfigProvider.KEY_STROKE_WIDTH, 6);
        intent.putExtra(prefix + ConfigProvider.KEY_RADIUS, 24);
        intent.putExtra(prefix + ConfigProvider.KEY_SHOW_GUIDES, true);
        intent.putExtra(prefix + ConfigProvider.KEY_POINTS, ConfigProvider.ImageSource.Quadrilateral);
        activity.startActivity(intent);
    }

    /**
     * Writes the current image as a JPEG file.
     */
    public static void save(File file) throws IOException {
        RawImage image = ConfigProvider.getImage();
        if (image == null)
            throw new IOException("No image");
        byte[] data = FileHelper.encodeJpg(image, 95, 72, 72);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
