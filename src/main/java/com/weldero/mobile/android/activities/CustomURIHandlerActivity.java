package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class CustomURIHandlerActivity extends Activity {
    public static final String ACTION_Q_PARAM = "action";
    public static final String DATA_Q_PARAM = "data";
    public static final String GATEWAY_URL_FIELD = "gatewayUrl";
    public static final String LAUNCH_URL = "launchUrl";
    public static final String LAUNCH_URL_LOWER = "launchurl";
    private static final String PROFILE_ACTION = "profile";
    public static final String TARGET_Q_PARAM = "target";
    private static final String TAG = CustomURIHandlerActivity.class.getSimpleName();
    public static final String USER_NAME_FIELD = "userName";
    private ServerController mServerController = new ServerController();

    private void goHome(String str, String str2) {
        DebugLog.d(TAG, str);
        Intent intent = new Intent(getBaseContext(), StartupActivity.class);
        if (str2 != null) {
            intent.putExtra("launch_app_name", str2);
        }
        startActivity(intent);
    }

    private void processProfileAction(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            String optString = jSONObject.optString(USER_NAME_FIELD);
            String optString2 = jSONObject.optString(GATEWAY_URL_FIELD);
            if (this.mServerController.getServer().equals("") && !optString2.equals("")) {
                this.mServerController.setServer(optString2);
            }
            if (AWContainerApp.mSessionController.getUsername().equals("") && !optString.equals("")) {
                AWContainerApp.mSessionController.setUsername(optString);
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "Failed to parse profile action data - " + str, e);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String str;
        super.onCreate(bundle);
        Intent intent = getIntent();
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String queryParameter = data.getQueryParameter(ACTION_Q_PARAM);
                String queryParameter2 = data.getQueryParameter(data.getQueryParameter(LAUNCH_URL) == null ? LAUNCH_URL_LOWER : LAUNCH_URL);
                try {
                    if (queryParameter2 != null) {
                        AWContainerApp.mSessionController.setLaunchURL(queryParameter2);
                    } else {
                        AWContainerApp.mSessionController.setLaunchURL(URLDecoder.decode(data.toString(), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }
                String queryParameter3 = data.getQueryParameter(DATA_Q_PARAM);
                if (queryParameter3 != null) {
                    try {
                        AWContainerApp.mSessionController.setLaunchData(queryParameter3);
                    } catch (IllegalArgumentException e2) {
                        DebugLog.d(TAG, e2.getLocalizedMessage());
                    }
                }
                if (PROFILE_ACTION.equals(queryParameter)) {
                    processProfileAction(queryParameter3);
                    AWContainerApp.mSessionController.clearLaunchData();
                    str = "Processed CustomURIHandler processProfileAction";
                } else {
                    String queryParameter4 = data.getQueryParameter(TARGET_Q_PARAM);
                    if (queryParameter4 != null) {
                        goHome("Target to be opened", queryParameter4);
                        return;
                    }
                    str = "Handler does not cater for the supplied path yet!";
                }
            } else {
                str = "No data (URI) found in intent?";
            }
            goHome(str, null);
        }
    }
}
