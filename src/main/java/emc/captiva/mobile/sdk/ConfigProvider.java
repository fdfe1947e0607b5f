package emc.captiva.mobile.sdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's one static store: the capture settings, the last reported error, the licence state,
 * the current image with its last encoded data, and the crop screen's keys and results.
 */
class ConfigProvider {
    private static final String TAG = "ConfigProvider";

    /**
     * Measures handed to the core's quality test by their ordinal (CaptureSettings.qualityMeasures).
     */
    enum nxMeasureMode { MeasureQuadrilateral, MeasureQuadrilateralModel, MeasurePerspective }

    /**
     * How the crop screen finds its starting corners: not at all (the whole image), or with one of
     * the core's two quadrilateral detectors.
     */
    enum ImageSource { None, Quadrilateral, StructuredEdge }

    static final String KEY_WIDTH = "width";
    static final String KEY_HEIGHT = "height";
    static final String KEY_RADIUS = "KEY_RADIUS";
    static final String KEY_POINTS = "KEY_POINTS";
    static final String KEY_COLOR = "KEY_COLOR";
    static final String KEY_STROKE_WIDTH = "KEY_STROKE_WIDTH";
    static final String KEY_SHOW_GUIDES = "KEY_SHOW_GUIDES";
    static final String RESULT_KEY = "QuadrilateralCrop";
    static final String RESULT_POINTS_KEY = "points";

    /** Error codes of CodedException set here; 0, 1 and 15 are set by the capture classes. */
    static final int ERROR_NOT_LICENSED = 10;
    static final int ERROR_NO_IMAGE = 11;

    static CropListener cropListener;
    static CropGuide cropGuide;
    static long lastCaptureTime = -1;
    static long continuousDeadline = -1;

    /** Set only when the core has accepted a licence key. */
    static boolean licensed;

    private static final ConfigProvider instance = new ConfigProvider();
    private static CaptureSettings settings = new CaptureSettings();
    private static Exception lastError;
    private static RawImage currentImage;
    private static byte[] lastImageData;

    private ConfigProvider() {
    }

    static ConfigProvider getInstance() {
        return instance;
    }

    /** Light below this many lux fails the light sensor. */
    float getLightThreshold() {
        return 50f;
    }

    /** Acceleration above this many m/s² on any axis fails the motion sensor. */
    float getMotionThreshold() {
        return 0.5f;
    }

    static CaptureSettings getSettings() {
        return settings;
    }

    static void setSettings(CaptureSettings value) {
        settings = value;
        continuousDeadline = -1;
    }

    /**
     * The current image's size under KEY_WIDTH and KEY_HEIGHT, 0 when there is none.
     */
    static synchronized Map<String, Object> getImageSettings() {
        Map<String, Object> result = new HashMap<>();
        result.put(KEY_WIDTH, currentImage != null ? currentImage.getWidth() : 0);
        result.put(KEY_HEIGHT, currentImage != null ? currentImage.getHeight() : 0);
        return result;
    }

    static CodedException reportError(int code, Throwable e) {
        CodedException exception = new CodedException(code, e);
        Log.e(TAG, "Error " + code, e);
        lastError = exception;
        return exception;
    }

    static Exception getLastError() {
        return lastError;
    }

    /**
     * Hands a licence key to the core; capture is allowed from the first key it accepts.
     */
    static boolean addLicenseKey(String path, String key) {
        if (key == null || key.length() == 0)
            return false;
        boolean accepted = RawImage.addLicenseKey(path, key);
        licensed |= accepted;
        return accepted;
    }

    /**
     * The gate before every capture and gallery save: refuses with error 10 until a licence key
     * has been accepted.
     */
    static void ensureReady() {
        if (!licensed)
            throw new RuntimeException(reportError(ERROR_NOT_LICENSED, new Throwable("The capture SDK is not licensed")));
    }

    /**
     * The same gate for the camera preview surface.
     */
    static void checkState() {
        ensureReady();
    }

    /**
     * Takes over an image as the current one, freeing the previous one.
     */
    static synchronized void releaseImage(RawImage image) {
        if (currentImage != null && currentImage != image)
            currentImage.free();
        currentImage = image;
    }

    static synchronized RawImage getImage() {
        return currentImage;
    }

    static synchronized void setLastImageData(byte[] data) {
        lastImageData = data;
    }

    /**
     * Four points, inside the current image, making a convex quadrilateral.
     */
    static synchronized boolean isValidPoints(Point[] points) {
        if (points == null || points.length != 4 || currentImage == null)
            return false;
        int w = currentImage.getWidth(), h = currentImage.getHeight();
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = points[i], b = points[(i + 1) % 4], c = points[(i + 2) % 4];
            if (a == null || a.x < 0 || a.y < 0 || a.x > w || a.y > h)
                return false;
            long cross = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            int s = Long.signum(cross);
            if (s == 0 || (sign != 0 && s != sign))
                return false;
            sign = s;
        }
        return true;
    }

    /**
     * The current image scaled to width x height.
     */
    static synchronized Bitmap createBitmap(int width, int height, Object unused) {
        if (currentImage == null)
            return null;
        Bitmap full = currentImage.toBitmap();
        if (full.getWidth() == width && full.getHeight() == height)
            return full;
        Bitmap scaled = Bitmap.createScaledBitmap(full, width, height, true);
        full.recycle();
        return scaled;
    }

    /**
     * Corners TL, TR, BR, BL in image pixels from the chosen detector, or null.
     */
    static synchronized Point[] detectPoints(ImageSource source) {
        if (currentImage == null || source == null || source == ImageSource.None)
            return null;
        int[] pts = source == ImageSource.StructuredEdge ? currentImage.findStructuredEdgeQuadrilateral() : currentImage.findQuadrilateral();
        if (pts == null || pts.length < 8)
            return null;
        return new Point[] { new Point(pts[0], pts[1]), new Point(pts[2], pts[3]), new Point(pts[4], pts[5]), new Point(pts[6], pts[7]) };
    }

    /**
     * Applies what the crop screen returns: RESULT_KEY crops the current image to the points in
     * RESULT_POINTS_KEY.
     */
    static synchronized void notifyResult(String[] keys, Map<String, Object> values) {
        for (String key : keys) {
            if (RESULT_KEY.equals(key) && currentImage != null) {
                Point[] points = (Point[]) values.get(RESULT_POINTS_KEY);
                int[] pts = new int[8];
                for (int i = 0; i < 4; i++) {
                    pts[i * 2] = points[i].x;
                    pts[i * 2 + 1] = points[i].y;
                }
                currentImage.cropToQuadrilateral(pts);
            }
        }
    }
}
