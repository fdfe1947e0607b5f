/*
 * Handles VIEW intents carrying a custom URI. It stores the launch URL and launch data on the
 * session controller, handles profile links, and then forwards to the startup screen. For a
 * profile action, the data parameter is read as JSON that may fill in the username and propose a
 * gateway URL, which goHome passes on as an extra. A non-profile link with a target parameter
 * opens the startup screen with that target as the app to launch. Intents with any other action
 * start nothing.
 */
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
    /**
     * Set only by a profile link when no server is stored yet; goHome passes it on.
     */
    private String mGatewayUrl;

    /**
     * Logs the message and starts StartupActivity, adding launch_app_name and gatewayUrl only when
     * they are non-null.
     */
    private void goHome(String logMessage, String launchAppName) {
        DebugLog.d(TAG, logMessage);
        Intent intent = new Intent(getBaseContext(), StartupActivity.class);
        if (launchAppName != null) {
            intent.putExtra("launch_app_name", launchAppName);
        }
        if (mGatewayUrl != null) {
            intent.putExtra(GATEWAY_URL_FIELD, mGatewayUrl);
        }
        startActivity(intent);
    }

    private void processProfileAction(String profileJson) {
        try {
            JSONObject profile = new JSONObject(profileJson);
            // optString returns an empty string for a missing key, and the checks below treat that
            // as absent.
            String userName = profile.optString(USER_NAME_FIELD);
            String gatewayUrl = profile.optString(GATEWAY_URL_FIELD);
            // The gateway is only proposed on the server screen; the user saves it there.
            if (this.mServerController.getServer().equals("") && !gatewayUrl.equals("")) {
                this.mGatewayUrl = gatewayUrl;
            }
            // The username is filled only when none is stored, so a link never replaces an
            // existing one.
            if (AWContainerApp.mSessionController.getUsername().equals("") && !userName.equals("")) {
                AWContainerApp.mSessionController.setUsername(userName);
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "Failed to parse profile action data - " + profileJson, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String logMessage;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String action = data.getQueryParameter(ACTION_Q_PARAM);
                // Reads launchUrl, or launchurl when launchUrl is absent; for example,
                // ?launchurl=x gives x.
                String launchUrl = data.getQueryParameter(data.getQueryParameter(LAUNCH_URL) == null ? LAUNCH_URL_LOWER : LAUNCH_URL);
                try {
                    if (launchUrl != null) {
                        AWContainerApp.mSessionController.setLaunchURL(launchUrl);
                    } else {
                        // With neither parameter, the whole decoded URI becomes the launch URL.
                        AWContainerApp.mSessionController.setLaunchURL(URLDecoder.decode(data.toString(), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }
                String launchData = data.getQueryParameter(DATA_Q_PARAM);
                if (launchData != null) {
                    try {
                        AWContainerApp.mSessionController.setLaunchData(launchData);
                    } catch (IllegalArgumentException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }
                }
                // The profile data is used here, so it is cleared instead of being left as launch
                // data.
                if (PROFILE_ACTION.equals(action)) {
                    processProfileAction(launchData);
                    AWContainerApp.mSessionController.clearLaunchData();
                    logMessage = "Processed CustomURIHandler processProfileAction";
                } else {
                    String target = data.getQueryParameter(TARGET_Q_PARAM);
                    // A target opens the startup screen with that target as the app name and
                    // returns, skipping the generic goHome.
                    if (target != null) {
                        goHome("Target to be opened", target);
                        return;
                    }
                    logMessage = "Handler does not cater for the supplied path yet!";
                }
            } else {
                logMessage = "No data (URI) found in intent?";
            }
            // Reached for profile actions, links without a target and intents without data.
            goHome(logMessage, null);
        }
    }
}
