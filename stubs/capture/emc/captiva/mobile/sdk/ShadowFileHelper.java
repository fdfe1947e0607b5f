/*
 * Stand-in attachment of the capture SDK's native core: a Robolectric shadow that runs
 * FileHelper's native codecs in CaptureImages (javax.imageio). Registered for every run in
 * robolectric.properties. Not the real core.
 */
package emc.captiva.mobile.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileHelper.class)
public class ShadowFileHelper {
    @Implementation
    protected static long decodeJpg(byte[] data) {
        return CaptureImages.add(CaptureImages.decode(data));
    }

    @Implementation
    protected static long decodePng(byte[] data) {
        return CaptureImages.add(CaptureImages.decode(data));
    }

    @Implementation
    protected static long decodeTif(byte[] data) {
        return CaptureImages.add(CaptureImages.decode(data));
    }

    @Implementation
    protected static byte[] encodeJpg(RawImage source, int quality, int dpiX, int dpiY) {
        return CaptureImages.encodeJpg(CaptureImages.get(source.getHandle()), quality, dpiX, dpiY);
    }

    @Implementation
    protected static byte[] encodePng(RawImage source, int compressionLevel, int bitsPerSample) {
        return CaptureImages.encodePng(CaptureImages.get(source.getHandle()), compressionLevel, bitsPerSample);
    }

    @Implementation
    protected static byte[] encodeTif(RawImage image, int bitsPerSample, int dpiX, int dpiY) {
        return CaptureImages.encodeTif(CaptureImages.get(image.getHandle()), bitsPerSample, dpiX, dpiY);
    }
}
