package emc.captiva.mobile.sdk;

import java.util.Map;

/**
 * This interface listens for pictures taken by the camera.
 */
public interface PictureTakenListener extends CaptureCallback {
    /** This callback returns the picture bytes captured by the camera together with additional information */
    void onPictureTaken(byte[] data, Map<String, Object> info);

    /**
     * Key for the additional information returned to the application in the onPictureTaken callback parameter that contains
     * the file name of the saved image.
     */
    String KEY_FILE_NAME = "FileName";

    /**
     * Key for the additional information returned to the application in the onPictureTaken callback parameter that contains
     * the similarity value.
     */
    String KEY_SIMILARITY = "Similarity";

    /**
     * Key for the additional information returned to the application in the onPictureTaken callback parameter that contains
     * the quality corners value.
     */
    String KEY_QUALITY_CORNERS = "QualityCorners";
}
