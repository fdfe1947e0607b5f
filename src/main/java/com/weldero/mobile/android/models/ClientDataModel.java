/*
 * Describes this client installation for the server. The constructor fills the fields from the
 * global AppConfig, the OS build, app resources and the Firebase project, so
 * AWContainerApp.appConfig and the application must be set up before construction. toJSONObject
 * then writes the fields under fixed keys.
 */
package com.weldero.mobile.android.models;

import android.os.Build;

import com.google.firebase.FirebaseApp;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDataModel {

    public String status = "temp status";
    public String os = "android";
    public String location = "temp location";
    public String app;
    public String osVersion;
    public String wipeStatus;
    public String bitness; // Only set on API level 21 and above
    public String version;
    public String type;
    public String extraInfo;
    public String runtime;
    public String firebaseId;

    public ClientDataModel(){
        AppConfig appConfig = AWContainerApp.appConfig;

        // In single-app mode this reports the single app's name instead of getAppName().
        app = appConfig.isInSingleAppMode() ? appConfig.getSingleAppName() : appConfig.getAppName();
        int OSVersionInt = android.os.Build.VERSION.SDK_INT;
        osVersion = Integer.toString(OSVersionInt);
        wipeStatus = "temp wipeStatus";
        // Below API level 21 bitness stays null, and JSONObject.put with a null value removes the
        // key, so no bitness is sent.
        if (OSVersionInt >= 21)
        {
            // Reports 64 when the device lists any 64-bit ABI, and 32 otherwise.
            bitness = Build.SUPPORTED_64_BIT_ABIS.length > 0 ? "64" : "32";
        }
        version = AWContainerApp.Application.getResources().getString(R.string.android_config_app_version_name);
        type = "mobile";
        extraInfo = "temp extraInfo";
        runtime = appConfig.getRuntimeSpecifier();
        firebaseId = getFirebaseProjectId();
    }

    private String getFirebaseProjectId() {
        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        if (firebaseApp != null) {
            return firebaseApp.getOptions().getProjectId();
        }
        return "";
    }

    public void toJSONObject(JSONObject jsonObj) throws JSONException {
        jsonObj.put("status", status);
        jsonObj.put("os", os);
        jsonObj.put("location", location);
        jsonObj.put("app", app);
        jsonObj.put("osVersion", osVersion);
        jsonObj.put("wipeStatus", wipeStatus);
        jsonObj.put("bitness", bitness);
        jsonObj.put("version", version);
        jsonObj.put("type", type);
        jsonObj.put("extraInfo", extraInfo);
        jsonObj.put("runtime", runtime);

        // firebaseProjectId is sent only when the stored apiVersion preference is v4. With no
        // stored value the lookup falls back to v3 and the key is left out.
        if (AWContainerApp.mPrefsController.getPrefString("apiVersion",APIModel.defaultApiVersion).equals(APIModel.API_VERSION_4)){
            jsonObj.put("firebaseProjectId", firebaseId);
        }
    }

}
