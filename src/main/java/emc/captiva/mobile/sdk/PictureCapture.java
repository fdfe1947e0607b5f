package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * PictureCapture is used to contain static methods related to the running camera.
 * (Does not include activity-related methods)
 */
class PictureCapture {

    /**
     * The configured aspect ratio wins whenever it is non-zero. Otherwise width/height is used, e.g.
     * 1920x1080 gives 1.78. If either dimension is zero, defaultAspect is returned.
     */
    private static float resolveAspectRatio(int width, int height) {
        float aspectRatio = ConfigProvider.getSettings().getAspectRatio();
        if(aspectRatio != 0) {
            return aspectRatio;
        }
        else if(width != 0 && height != 0) {
            return (float)width / height;
        }
        else {
            return defaultAspect;
        }
    }

    /**
     * Returns null when targetAspect <= 0. Otherwise at least one supported preview size is
     * required, because sizes.get(0) is read first. Sizes come sorted largest first, and the
     * strict < keeps the larger of two equally close sizes.
     */
    private static FloatPair findBestPreviewSize(Camera.Parameters params, float targetAspect) {
        FloatPair previewSize = null; //placeholder for best preview size
        float bestDiffRatio = 0; //placeholder for saving best aspect ratio diff
        List<Camera.Size> sizes = getSortedSizes(params, true);

        if (targetAspect > 0) {
            Camera.Size bestSize = sizes.get(0);
            float size_ratio;
            for (Camera.Size size : sizes) {
                if (size.height > 0) {
                    size_ratio = (float) size.width / size.height;
                    Log.d(logTag, String.format("DebugAspect: supported preview size, width: %d, height: %d, ratio: %.2f, resolution: %d",
                            size.width, size.height, ((float) size.width / size.height), size.height * size.width));

                    if (Math.abs(size_ratio - targetAspect) < Math.abs(bestDiffRatio - targetAspect)) {
                        bestSize = size;
                        bestDiffRatio = size_ratio;
                    }
                }
            }
            previewSize = new FloatPair(bestSize.width, bestSize.height);
            Log.d(logTag, String.format("DebugAspect_F: BestPreviewSize: height = %d, width = %d, ratio = %.2f, resolution: %d",
                    bestSize.height, bestSize.width, (float) bestSize.width / bestSize.height, bestSize.width * bestSize.height));
        }

        return previewSize;
    }

    /**
     * 0 means "no target", which makes matchPictureSize fall back to the largest picture size.
     */
    private static float findBestPreviewAspect(Camera.Parameters params, float targetAspect) {
        FloatPair pSize = findBestPreviewSize(params, targetAspect);
        return pSize == null ? 0 : pSize.x / pSize.y;
    }

    /**
     * Any value that Color.parseColor rejects yields defValue. defValue itself is not checked.
     */
    static String getColorValue(Map<String, Object> config, String key, String defValue) {
        String color = getConfigValue(config, key, defValue);

        //Check color for correctness
        try {
            Color.parseColor(color); //Should throw exception if invalid
            return color; //Color is valid, return it
        }
        catch(Exception e) {
            return defValue; //Invalid color, return default value
        }
    }

    private static File getPictureDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Get the Size object for the maximum picture size, or null if none found.
     *
     * @param cameraParams
     *            Camera.Parameters object
     * @return Size object or null
     */
    static Camera.Size getLargestPictureSize(Camera.Parameters cameraParams) {
        List<Camera.Size> sizes = PictureCapture.getSortedSizes(cameraParams, false);
        return PictureCapture.matchPictureSize(sizes, 0);
    }

    /**
     * Get the Size object for the maximum picture size that matches the active screen/window aspect ratio
     *
     * @param cameraParams
     *            Camera.Parameters object
     * @return Size object or null
     */
    static Camera.Size getBestPictureSize(Camera.Parameters cameraParams, int scaleX, int scaleY) {

        //get a list of sorted sizes for picture sizes
        List<Camera.Size> sizes = PictureCapture.getSortedSizes(cameraParams, false);

        float targetAspect = resolveAspectRatio(scaleX, scaleY);

        Log.d(logTag, "DebugAspect: Matching aspect ratio for preview: " + targetAspect);
        float previewAspect = findBestPreviewAspect(cameraParams, targetAspect);
        Log.d(logTag, "DebugAspect: Matched aspect ratio:" + previewAspect);

        Camera.Size bestSize = PictureCapture.matchPictureSize(sizes, previewAspect);
        if(bestSize == null) {
            // No picture size matches the ratio within 5%, fall back to the largest available size
            bestSize = PictureCapture.matchPictureSize(sizes, 0);
        }

        return bestSize;
    }

    /**
     * Sorts the list returned by Camera.Parameters in place, ordered by pixel count from largest
     * to smallest. Equal counts keep their order because Collections.sort is stable. Null params
     * give an empty list.
     */
    private static List<Camera.Size> getSortedSizes(Camera.Parameters cameraParams, boolean getPreviewSizes) {

        //get a list of picture or preview sizes from the active camera parameters
        List<Camera.Size> sizes = (cameraParams == null)
                ? new ArrayList<>()
                : (getPreviewSizes ? cameraParams.getSupportedPreviewSizes() : cameraParams.getSupportedPictureSizes());

        if (cameraParams != null) {
            //sort list from largest to smallest
            Collections.sort(sizes, new Comparator<Camera.Size>() {

                @Override
                public int compare(Camera.Size entity, Camera.Size entity2) {
                    int o1SzeProd = entity.width * entity.height;
                    int o2SzeProd = entity2.width * entity2.height;
                    return o1SzeProd > o2SzeProd ? -1 :
                            o2SzeProd > o1SzeProd ? 1 :
                                    0;
                }
            });
        }

        return sizes;
    }

    /**
     * The name is prefix + "_yyyyMMdd_HHmmss" + a 4-digit counter + extension. Names from the same
     * second differ only in the counter. The counter is static, starts at 0 in each process, and
     * from the 10000th call on the number stays 0000.
     */
    @SuppressLint("SimpleDateFormat")
    static String buildFileName(String prefix, String extention) {
        if (prefix == null) prefix = "";
        if (extention == null) extention = "";

        SimpleDateFormat df = new SimpleDateFormat("_yyyyMMdd_HHmmss");
        String filePictureTaken = df.format(new Date());

        /* Adding 4 digits at the end of the file name:
         * Number 0001, 0002 0003 and so on, 0000 once the counter reaches 10000.
         */
        pictureCounter++;
        int fileNumber = pictureCounter >= 10000 ? 0 : pictureCounter;

        return prefix + filePictureTaken + String.format(Locale.US, "%04d", fileNumber) + extention;
    }

    /**
     * A null map or a missing key gives defValue. With a null defValue, or a value of exactly the
     * same class, the value is returned with an unchecked cast. Any other case goes through
     * convertToType.
     */
    @SuppressWarnings("unchecked")
    static <T> T getConfigValue(Map<String, Object> config, String key, T defValue) {
        if(config == null) { return defValue; }

        Object value = config.get(key);
        if(value == null) { return defValue; }

        if(defValue == null || value.getClass().equals(defValue.getClass())) {
            return (T)value;
        }
        else {
            //Type mismatch, make an attempt to convert the input value to the requested type
            T convertedValue = convertToType(value, defValue);
            if(convertedValue != null) {
                return convertedValue;
            }
            else {
                Log.w(logTag, String.format("Type mismatch: Key: %s, returning default value (%s). [Input value = %s (Type = %s), Expected Type = %s]", key, defValue, value, value.getClass(), defValue.getClass()));
                return defValue;
            }
        }
    }

    private static boolean isOnMainThread(){
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Get the Size object for the maximum picture size.
     *
     * @param sizes
     *            List to search through
     * @param targetAspect
     *            target aspect ratio.  If <= 0, the match method will return the largest picture size.
     * @return Camera.Size object
     */
    private static Camera.Size matchPictureSize(List<Camera.Size> sizes, float targetAspect) {

        //declaring some image metadata parameters
        long maxByteSize = 0;
        float aspectRatio = 0;
        int pictureHeight = 0;
        int pictureWidth = 0;

        //loop through the supported picture sizes
        Camera.Size maxSize = null;

        Log.d(logTag, "DebugAspect: Matching aspect ratio for matchPictureSize: " + targetAspect);

        for (int x = 0; x < sizes.size(); x++) {
            Camera.Size size = sizes.get(x);
            pictureWidth = size.width;
            pictureHeight = size.height;
            // A size matches only if its ratio is within 5% of the target, relative to the target,
            // and it has more than 4,000,000 pixels. Example: target 1.78, 4032x2268 has ratio
            // 1.778 and 9,144,576 pixels, so it matches, while 4032x3024 is 25% off. The list is
            // sorted largest first, so the first hit is the largest match.
            long pictureByteSize = pictureWidth * pictureHeight;
            aspectRatio = (float) pictureWidth / pictureHeight;
            Log.d(logTag, String.format("DebugAspect: Supported picture size - height = %d, width = %d, ratio = %.2f",
                    pictureHeight, pictureWidth, (float) pictureWidth / pictureHeight));

            if (targetAspect > 0) {
                if (Math.abs(targetAspect - aspectRatio) / targetAspect < 0.05f &&
                        pictureByteSize > 2000 * 2000) {
                    maxSize = size;
                    break;
                }
            }
            else {
                //if no aspect target, just set the size with the largest number of pixels
                if (pictureByteSize > maxByteSize) {
                    maxByteSize = pictureByteSize;
                    maxSize = size;
                }
            }
        }

        if (maxSize != null) {
            Log.d(logTag, String.format("DebugAspect_F: MaxPictureSize: height = %d, width = %d, ratio = %.2f",
                    maxSize.height, maxSize.width, (float) maxSize.width / maxSize.height));
        }

        // Null when nothing qualifies or the list is empty.
        return maxSize;
    }

    static void resetCaptureMode() {
        captureMode = CaptureMode.None;
        Log.d(logTag, "Capturing mode reset to None");
    }

    /**
     * Overwrites the file and always closes inputStream, so the caller must not reuse it. An
     * IOException from the copy is rethrown only after both streams are closed. Other exceptions
     * are logged, not rethrown.
     */
    private static void saveStream(InputStream inputStream, File file) throws IOException {
        final int BUF_SIZE = 1000;
        byte[] buffer = new byte[BUF_SIZE];
        int bytesRead = 0;

        //Ensure that the parent directory exists
        file.getParentFile().mkdirs();

        OutputStream outputStream = null;
        IOException storedException = null;
        try {
            outputStream = new FileOutputStream(file, false);

            while ((bytesRead = inputStream.read(buffer, 0, BUF_SIZE)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch(IOException e) {
            storedException = e;
        }
        catch(Exception e) {
            Log.d(logTag, String.format("saveFile: Error reading from the input stream or writing to the output stream.  Exception message: %s", e.getMessage()));
        }

        if(outputStream != null) {
            try {
                outputStream.flush();
            }
            catch(Exception e) {
                Log.d(logTag, String.format("saveFile: Error flushing the output stream.  Exception message: %s", e.getMessage()));
            }

            outputStream.close();
        }

        if(inputStream != null) {
            inputStream.close();
        }

        if(storedException != null) {
            throw storedException;
        }
    }

    /**
     * The media scanner broadcast makes the saved file visible in the gallery. broadcastPermission
     * limits which receivers get it. A save failure is reported with code 0 rather than thrown.
     */
    static void savePictureToGallery(Activity activity, byte[] data, String broadcastPermission) {
        File destination = new File(getPictureDirectory(), buildFileName("Img", ".JPG"));
        InputStream inputStream = new ByteArrayInputStream(data);
        ConfigProvider.ensureReady();
        try {
            saveStream(inputStream, destination);
            Log.d(logTag, "Picture saved in gallery");
            Uri pictureUrl = Uri.fromFile(destination);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUrl), broadcastPermission);
        } catch (IOException e) {
            ConfigProvider.reportError(0, e);
        }
    }

    /**
     * Leaves the preview size unchanged when no best size is found, i.e. when targetAspect <= 0.
     */
    static void setBestPreviewSize(Camera.Parameters params, float targetAspect) {
        FloatPair pSize = findBestPreviewSize(params, targetAspect);
        if(pSize != null) {
            params.setPreviewSize((int) pSize.x, (int) pSize.y);
            Log.d(logTag, String.format("DebugAspect_F: setBestPreviewSize, width: %d, height: %d, ratio : %.2f", (int) pSize.x, (int) pSize.y, pSize.x / pSize.y));
        }
    }

    /**
     * The picture callback takes precedence over the frame listener. If neither is set, the previous mode is kept.
     */
    static void updateCaptureMode() {
        if (ConfigProvider.getSettings().getPictureCallback() != null) {
            captureMode = CaptureMode.Single;
        }
        else if (ConfigProvider.getSettings().getFrameListener() != null) {
            captureMode = CaptureMode.Continuous;
        }
        Log.d(logTag, "Capturing mode: " + captureMode);
    }

    /**
     * Try to convert the input 'value' object to the specified type (defined by T).
     * @param value Input value
     * @param type Requested type
     * @return the converted value, 'type' itself for a blank non-string input, or null in case of failure
     */
    private static <T> T convertToType(Object value, T type) {
        try {
            String strVal = value.toString();
            if(strVal.trim().length() == 0 && !(type instanceof String)) {
                return type;
            }

            if(type instanceof Float) { return (T)Float.valueOf(strVal); }
            if(type instanceof Double) { return (T)Double.valueOf(strVal); }
            if(type instanceof Long) { return (T)Long.valueOf(strVal); }
            if(type instanceof Integer) { return (T)Integer.valueOf(Float.valueOf(strVal).intValue()); }
        }
        catch(Exception e) {
            Log.d(logTag, String.format("tryConvert: Error converting input to a numeric value.  Exception message: %s", e.getMessage()));
        }

        return null;
    }

    /**
     * This method is used to get the best matched available preview size with input aspect ratio.
     * Meanwhile configures highest picture size that matches the preview aspect.
     * @param params Camera parameters.
     * @return true if successful, false otherwise.
     */
    static boolean setPreviewAndPictureSize(Camera.Parameters params, int scaleX, int scaleY) {
        float targetAspect = resolveAspectRatio(scaleX, scaleY);
        FloatPair pSize =  findBestPreviewSize(params, targetAspect);

        if (pSize == null) return false;

        // get a list of highest picture sizes that matches the requested aspect ratio
        List<Camera.Size> sizes = getSortedSizes(params, false);
        Camera.Size pictureSize = matchPictureSize(sizes, pSize.y != 0 ? pSize.x / pSize.y : targetAspect);

        if (pictureSize == null) return false;

        params.setPreviewSize((int) pSize.x, (int) pSize.y);
        params.setPictureSize(pictureSize.width, pictureSize.height);

        Log.d(logTag, String.format("DebugAspect_F: SetPictureAndPreviewSize, preview width: %d, preview height: %d, preview ratio : %.2f, " +
                "maxPicture width: %d, maxPicture height: %d, maxPicture ratio: %.2f",
                (int) pSize.x, (int) pSize.y, pSize.x / pSize.y,
                pictureSize.width, pictureSize.height, (float) pictureSize.width / pictureSize.height));
        return true;
    }

    static void startCapture() {
        ensureNotCapturing(false);
    }

    /**
     * Throws a RuntimeException wrapping error 15 while any capture mode is active, unless
     * bypassCaptureCheck is set. Only resetCaptureMode returns the mode to None.
     */
    static void ensureNotCapturing(boolean bypassCaptureCheck) {
        boolean UiThread = isOnMainThread();
        Log.d(logTag, String.format("UI Thread: %s, Capturing mode: %s, Bypass mode check: %s.", String.valueOf(UiThread), captureMode, String.valueOf(bypassCaptureCheck)));

        ConfigProvider.ensureReady();

        if(!bypassCaptureCheck && captureMode != CaptureMode.None) {
            String errorMessage = "Picture taking is already in progress";
            CodedException exception = ConfigProvider.reportError(15, new Throwable(errorMessage));
            throw new RuntimeException(exception);
        }
    }

    private static CaptureMode captureMode = CaptureMode.None;
    /**
     * Width over height, used when neither the configured aspect ratio nor the dimensions are set.
     */
    static float defaultAspect = 1.78f;

    private static final String logTag = "i";

    private static int pictureCounter = 0;

    private enum CaptureMode { None, Single, Continuous }

    /**
     * value is assigned before run(), so run() can read it.
     */
    static abstract class ValueRunnable implements Runnable {
        Object value;
        public void runWithValue(Object value) {
            this.value = value;
            run();
        }
    }
}
