/*
 * Stand-in attachment of the capture SDK's native core: a Robolectric shadow that runs RawImage's
 * native methods in CaptureImages (plain Java). Registered for every run in robolectric.properties.
 * Not the real core.
 */
package emc.captiva.mobile.sdk;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(RawImage.class)
public class ShadowRawImage {
    @RealObject
    private RawImage real;

    private CaptureImages.Img img() {
        return CaptureImages.get(ReflectionHelpers.<Long>getField(real, "_rawImage"));
    }

    private static CaptureImages.Img img(RawImage image) {
        return CaptureImages.get(image.getHandle());
    }

    @Implementation
    protected boolean checkProcessingConstraints() {
        return img().w > 0 && img().h > 0;
    }

    @Implementation
    protected void contrastBrightness(int contrast, int brightness) {
        CaptureImages.contrastBrightness(img(), contrast, brightness);
    }

    @Implementation
    protected static byte[] toBytes(byte[] imageData) {
        return imageData == null ? null : imageData.clone();
    }

    /** The core's pixel address: here the handle. */
    @Implementation
    protected long getData() {
        return real.getHandle();
    }

    /** Bytes per row, four per ARGB pixel. */
    @Implementation
    protected int getStep() {
        return img().w * 4;
    }

    @Implementation
    protected int getHeight() {
        return img().h;
    }

    @Implementation
    protected int getWidth() {
        return img().w;
    }

    @Implementation
    protected void perspective() {
        CaptureImages.perspective(img());
    }

    @Implementation
    protected double compareTo(RawImage other) {
        return CaptureImages.compare(img(), img(other));
    }

    /** The stand-in accepts no key. */
    @Implementation
    protected static boolean addLicenseKey(String path, String key) {
        return false;
    }

    /** The stand-in has no detector model to load. */
    @Implementation
    protected static boolean initializeQuadrilateral(String cascadePath) {
        return false;
    }

    @Implementation
    protected void grayscale() {
        CaptureImages.grayscale(img());
    }

    @Implementation
    protected void adaptiveThreshold(boolean morph, int morphAmount) {
        CaptureImages.adaptiveThreshold(img(), morph, morphAmount);
    }

    @Implementation
    protected void removeNoise(int nWidth, int nHeight) {
        CaptureImages.removeNoise(img(), nWidth, nHeight);
    }

    @Implementation
    protected void resize(int nWidth, int nHeight) {
        CaptureImages.resize(img(), nWidth, nHeight);
    }

    @Implementation
    protected void decimateToGray(int scale, RawImage destRawImage) {
        CaptureImages.set(img(destRawImage), CaptureImages.decimateToGray(img(), scale));
    }

    @Implementation
    protected void rotate(int kAngle) {
        CaptureImages.rotate(img(), kAngle);
    }

    @Implementation
    protected void cropToQuadrilateral(int[] pts) {
        CaptureImages.cropToQuadrilateral(img(), pts);
    }

    @Implementation
    protected int[] findQuadrilateral() {
        return CaptureImages.findQuadrilateral(img());
    }

    @Implementation
    protected int[] findStructuredEdgeQuadrilateral() {
        return CaptureImages.findStructuredEdgeQuadrilateral(img());
    }

    @Implementation
    protected boolean isGray() {
        return CaptureImages.isGray(img());
    }

    @Implementation
    protected boolean isBinary() {
        return CaptureImages.isBinary(img());
    }

    @Implementation
    protected int measureQuality(int[] boundingRect, int[] expectedPoints) {
        return CaptureImages.measureQuality(img(), boundingRect, expectedPoints);
    }

    @Implementation
    protected void autoCrop(double scale) {
        CaptureImages.autoCrop(img(), scale);
    }

    @Implementation
    protected int[] getAutoCropRect(double lowThresh, double highThresh) {
        return CaptureImages.autoCropRect(img(), lowThresh, highThresh);
    }

    @Implementation
    protected int testQuality(int[] modes, int[] thresholds, int[] points) {
        return CaptureImages.testQuality(img(), modes, thresholds, points);
    }

    @Implementation
    protected static long invokeConstructor() {
        return CaptureImages.add(new CaptureImages.Img(0, 0, new int[0]));
    }

    @Implementation
    protected static long invokeCopyConstructor(long rawImage) {
        return CaptureImages.add(CaptureImages.copy(CaptureImages.get(rawImage)));
    }

    @Implementation
    protected static long invokeNV21Contructor(int width, int height, byte[] rawBytes) {
        return CaptureImages.add(CaptureImages.fromNV21(width, height, rawBytes));
    }

    @Implementation
    protected void invokeCrop(int left, int top, int right, int bottom) {
        CaptureImages.crop(img(), left, top, right, bottom);
    }

    @Implementation
    protected void invokeFree() {
        CaptureImages.free(real.getHandle());
    }

    @Implementation
    protected void invokeGetBitmap(Bitmap bitmap) {
        CaptureImages.Img img = img();
        bitmap.setPixels(img.px, 0, img.w, 0, 0, img.w, img.h);
    }
}
