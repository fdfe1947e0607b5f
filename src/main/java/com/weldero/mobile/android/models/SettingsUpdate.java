/*
 * Carries a server address and user name as a Serializable Intent extra under
 * SETTINGS_UPDATE_DATA, and reads that extra back from an Intent.
 */
package com.weldero.mobile.android.models;

import android.content.Intent;

import java.io.Serializable;

public class SettingsUpdate implements Serializable {

    public static final String SETTINGS_UPDATE_DATA = "settings.update";

    private String serverAddress;
    private String userName;

    public SettingsUpdate(String serverAddress, String userName) {

        this.serverAddress = serverAddress;
        this.userName = userName;

    }

    /**
     * Returns null when the Intent is null, lacks the extra, or holds an extra of another type,
     * because the NullPointerException or cast failure is swallowed.
     */
    public static SettingsUpdate getSettingsUpdate(Intent intent) {
        SettingsUpdate settingsUpdate = null;
        try {

            settingsUpdate = (SettingsUpdate) intent.getSerializableExtra(SETTINGS_UPDATE_DATA);
        }
        catch (Exception ex) {

            // settingsUpdate should still = null so it will get returned as null, we don't need to do anything here.
        }
        return settingsUpdate;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getUserName() {
        return this.userName;
    }
}
