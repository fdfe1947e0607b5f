/*
 * Reads, writes and checks the server address stored under ServerAddress. That key lacks
 * "encrypted", so PrefsController keeps it as plain text. Addresses are validated by URL scheme
 * or, for OTDS servers, through OtdsController.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;

import java.util.Arrays;
import java.util.List;

public class ServerController {

    //Only valid with Http connection
    private List<String> VALID_PROTOCOLS = Arrays.asList("http", "https");
    private String SERVER_KEY = "ServerAddress";
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    public interface ValidServerCallback {
        void onComplete(boolean result);
    }

    public String getServer() {
        return this.mPrefsController.getPrefString(SERVER_KEY, "");
    }

    public String getServer(String defaultValue) {
        return this.mPrefsController.getPrefString(SERVER_KEY, defaultValue);
    }

    public boolean isServerSet() {
        return this.mPrefsController.hasPref(SERVER_KEY);
    }

    /**
     * Only the OTDS path validates anything. For any other server the callback gets false before
     * this method returns.
     */
    public void isValidServer(final String server, boolean isOtdsServer, OtdsController otdsController, final ValidServerCallback callback) {
        if (isOtdsServer) {
            otdsController.validateOtdsUrl(server, new OtdsController.ValidateUrlCallback() {
                @Override
                public void onComplete(boolean success) {
                    callback.onComplete(success);
                }
            });
        } else {
            callback.onComplete(false);
        }
    }

    public boolean isValidUrl(String serverString) {
        Uri serverUri = Uri.parse(serverString);
        return (VALID_PROTOCOLS.contains(serverUri.getScheme()));
    }

    public void setServer(String serverAddress) {
        this.mPrefsController.setPrefString(SERVER_KEY, serverAddress);
    }
}
