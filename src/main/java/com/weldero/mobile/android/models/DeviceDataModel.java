/*
 * Gathers identifying facts about the running app and device when constructed, and copies them
 * into a caller-supplied JSON object under keys that match the field names.
 */
package com.weldero.mobile.android.models;

import android.os.Build;
import android.provider.Settings;

import com.weldero.mobile.android.AWContainerApp;

import org.json.JSONException;
import org.json.JSONObject;

import integrity.device.checks.JailbreakChecker;

public class DeviceDataModel {

    public String jailBreakStatus;
    public String appID;
    public String deviceID;
    public String model;
    public String cloudPushKey;

    /**
     * Reads the static application context and prefs controller, so both must be set up before
     * this runs; the push key is "" when no "GcmToken" preference is stored, and the jailbreak
     * flag is kept as the string "true" or "false".
     */
    public DeviceDataModel() {

        jailBreakStatus = "false";
        try
        {
            jailBreakStatus = JailbreakChecker.isJailbroken() ? "true" : "false";
        }
        catch (Exception ex)
        {
            throw ex;
        }

        appID = AWContainerApp.Application.getPackageName();

        deviceID = Settings.Secure.getString(AWContainerApp.Application.getContentResolver(), Settings.Secure.ANDROID_ID);

        model = Build.MANUFACTURER + " " + Build.MODEL;

        cloudPushKey = AWContainerApp.mPrefsController.getPrefString("GcmToken", "");
    }

    public void toJSONObject(JSONObject output) throws JSONException {

        output.put("jailBreakStatus", jailBreakStatus);
        output.put("appID", appID);
        output.put("deviceID", deviceID);
        output.put("model", model);
        output.put("cloudPushKey", cloudPushKey);
    }
}
