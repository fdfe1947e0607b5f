/*
 * Holds a native image through the long handle in _rawImage; each constructor gets that handle
 * from native code or takes one as given, and the native methods act on the image behind it. free
 * releases the native side once and zeroes the handle, while crop and toBitmap adapt Android types
 * to native calls.
 */
package emc.captiva.mobile.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

class RawImage {
    private long _rawImage;

    RawImage() {
        _rawImage = invokeConstructor();
    }

    RawImage(int width, int height, byte[] rawBytes) {
        _rawImage = invokeNV21Contructor(width, height, rawBytes);
    }

    /**
     * Adopts a handle produced natively, as FileHelper.decode does with its decoder results,
     * without copying.
     */
    RawImage(long rawImage) {
        _rawImage = rawImage;
    }

    RawImage(RawImage source) {
        _rawImage = invokeCopyConstructor(source._rawImage);
    }

    native boolean checkProcessingConstraints();

    native void contrastBrightness(int contrast, int brightness);

    static native byte[] toBytes(byte[] imageData);

    native long getData();

    native int getStep();

    native int getHeight();

    native int getWidth();

    native void perspective();

    native double compareTo(RawImage other);

    static native boolean addLicenseKey(String path, String key);

    static native boolean initializeQuadrilateral(String cascadePath);

    native void grayscale();

    native void adaptiveThreshold(boolean morph, int morphAmount);

    native void removeNoise(int nWidth, int nHeight);

    native void resize(int nWidth, int nHeight);

    native void decimateToGray(int scale, RawImage destRawImage);

    native void rotate(int kAngle);

    native void cropToQuadrilateral(int[] pts);

    native int[] findQuadrilateral();

    native int[] findStructuredEdgeQuadrilateral();

    native boolean isGray();

    native boolean isBinary();

    native int measureQuality(int[] boundingRect, int[] expectedPoints);

    native void autoCrop(double scale);

    native int[] getAutoCropRect(double lowThresh, double highThresh);

    native int testQuality(int[] characterHeight, int[] nColumns, int[] blackFlag);

    private static native long invokeConstructor();

    private static native long invokeCopyConstructor(long rawImage);

    private static native long invokeNV21Contructor(int width, int height, byte[] rawBytes);

    private native void invokeCrop(int left, int top, int right, int bottom);

    void crop(Rect rect) {
        // Passes the Rect edges in left, top, right, bottom order.
        invokeCrop(rect.left, rect.top, rect.right, rect.bottom);
    }

    void free() {
        Log.d("RawImage", String.format("Freeing %s - %d", this, _rawImage));
        // Zeroing the handle after the native free makes later calls do nothing but log.
        if (_rawImage != 0) {
            invokeFree();
            _rawImage = 0;
        }
    }

    private native void invokeFree();

    long getHandle() {
        return _rawImage;
    }

    private native void invokeGetBitmap(Bitmap bitmap);

    Bitmap toBitmap() {
        // ARGB_8888 at the native image's width and height, for the native side to fill.
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        try {
            invokeGetBitmap(result);
        }
        catch (RuntimeException e) {
            result.recycle();
            throw e;
        }
        return result;
    }
}
