package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

public class PinController {

    public static final String SECURITY_UPGRADE_KEY = "securityUpgradeRequired";

    private static final String PIN_PREFERENCE = "encryptedPIN";
    private static final String PIN_DEFAULT = "not_set";

    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    /**
     * Retrieve the Pin from the SharedPreferences
     *
     * @return the stored pin, or the default value if none is stored
     */
    private String getPin() {
        return this.mPrefsController.getPrefString(PIN_PREFERENCE, PIN_DEFAULT);
    }

    /**
     * Return Wether a PIN has been setup
     */
    public boolean isPinSetup() {
        return this.mPrefsController.hasPref(PIN_PREFERENCE);
    }

    /**
     * Store a Pin in the SharedPreferences
     */
    public void setPin(String pin) {
        this.mPrefsController.setPrefString(PIN_PREFERENCE, pin);
    }

    /**
     * Test a pin returning an error code if any
     *
     * @param _pinNumber the pin to compare with the stored one
     * @return 'true' or 'false' or error code
     */
    public String testPin(String _pinNumber) {
        //  check if the offline pin is valid (must be 6 characters), and the pin that was passed in (_pinNumber) matches what's on device
        if ((getPin() != null) && (getPin().length() == (6))) {
            return String.valueOf(getPin().equals(_pinNumber));
        } else {
            return SECURITY_UPGRADE_KEY;
        }
    }
}
