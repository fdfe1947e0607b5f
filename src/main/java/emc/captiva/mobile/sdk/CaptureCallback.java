package emc.captiva.mobile.sdk;

public interface CaptureCallback {
    /** Reason codes passed to onPictureCanceled. */
    int REASON_CODE_0 = 0;
    int REASON_CODE_1 = 1;
    int REASON_CODE_2 = 2;
    int REASON_CODE_3 = 3;
    int REASON_CODE_4 = 4;

    /**
     * This callback method is triggered when capturing is canceled.
     * @param reason the reason for exit
     * @see #REASON_CODE_0
     * @see #REASON_CODE_1
     * @see #REASON_CODE_2
     * @see #REASON_CODE_3
     * @see #REASON_CODE_4
     */
    void onPictureCanceled(int reason);
}
