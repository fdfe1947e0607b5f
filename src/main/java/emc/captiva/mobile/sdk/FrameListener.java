package emc.captiva.mobile.sdk;

import java.util.Map;

/**
 * Callbacks that receive video frames during continuous capture.
 */
public interface FrameListener {
	/**
	 * Key for the similarity value.
	 */
	String SIMILARITY_KEY = "Similarity";

	/**
	 * Key for the quality corners value.
	 */
	String QUALITY_CORNERS_KEY = "QualityCorners";

	/**
	 * User callback result for continuous capture.
	 */
	enum ContinuousCaptureResult {
		/**
		 * Declaration order matches the STATUS constants, so each value's ordinal() equals its
		 * STATUS code, 0 to 3. Keep both in step.
		 */
		ContinuousCaptureInvalid,
		ContinuousCaptureStop,
		ContinuousCaptureContinue,
		ContinuousCaptureContinueWithPrevious
	}

    /**
	 * Status codes for continuous capture.
	 */
    @SuppressWarnings("unused")
    int STATUS_INVALID = 0;
	int STATUS_STOP = 1;
	int STATUS_CONTINUE = 2;
	int STATUS_CONTINUE_WITH_PREVIOUS = 3;

	/**
	 * Provides the raw bytes of a frame captured by the camera.
	 *
	 * @param data the raw image data
	 * @param extras extra values for the frame
	 * @return the result deciding how continuous capture goes on
	 */
	ContinuousCaptureResult analyzeFrame(byte[] data, Map<String, Object> extras);

	/**
	 * Called when continuous capture is canceled.
	 *
	 * @param reason the reason for the cancel, one of the CaptureCallback REASON_CODE values
	 */
	void onContinuousCaptureCanceled(int reason);
}
