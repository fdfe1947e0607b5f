package emc.captiva.mobile.sdk;

/**
 * This interface listens for raw picture data.
 */
public interface RawPictureListener extends CaptureCallback{
    /**
     * Gets the captured bytes alone, without the info map of onPictureTaken.
     */
    void onRawPictureTaken(byte[] data);
}
