/*
 * Callback that receives one flag telling whether a crop succeeded.
 */
package emc.captiva.mobile.sdk;

public interface CropListener {
    void cropComplete(boolean isSucceeded);
}
