/*
 * Hosts the interactive server login page, whose web view and login steps are driven by
 * OtdsWebViewController. displayWipeDialog expects tempUserName to be set first. If that name
 * differs from the previous user, it starts WipeActivity with the current session tokens, and the
 * login resumes only when activityResult receives the result, stores the new username and calls
 * processLogin; otherwise processLogin runs at once. Returning from settings with RESULT_OK
 * cancels the login and closes the activity.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.UserProfileController;
import com.weldero.mobile.android.viewControllers.OtdsWebViewController;

/**
 * Implementation of the code to allow for an interactive login to the Appworks server.  See the {@link WebView Android Library}
 * for details on the WebView.
 *
 * See the view controller (webview) in res/layout/otds_login.xml
 *
 */
@SuppressWarnings("unused")
public class OtdsWebViewActivity extends AWActivity {

    /**
     * Request code that activityResult matches to resume the login after WipeActivity returns.
     */
    public static final int APP_WIPE_REQUEST = 3;
    private OtdsWebViewController mViewController = null;

    /**
     * Username being logged in; it is compared with the previous username and, after a wipe,
     * stored as the session username.
     */
    public String tempUserName;

    private void showPage () {
        setContentView(R.layout.otds_login);

        // Get the webview container view and create the controller
        View webview = findViewById(R.id.otds_login_page);
        mViewController = new OtdsWebViewController(this, (ViewGroup) webview);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SessionController.SETTINGS_REQUEST &&
                resultCode == RESULT_OK){
            // Reports the login as cancelled to the caller when settings returned RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        }

        // Any result code, including a cancelled wipe, continues the login with the new username.
        if (requestCode == APP_WIPE_REQUEST) {
            // set the username to the new username
            AWContainerApp.mSessionController.setUsername(tempUserName);
            mViewController.processLogin();
        }
    }

    public void displayWipeDialog() {

        UserProfileController controller = new UserProfileController();
        // check whether the username differs from the previous username
        boolean userToBeWiped = controller.isDifferentUsername(tempUserName,AWContainerApp.mSessionController.getPreviousUsername());

        if(userToBeWiped) {
            // start confirm users action activity
            Intent intent = new Intent(this, WipeActivity.class);
            // The wipe trigger, server address, session tokens, expiry and current username all
            // travel as extras for WipeActivity.
            String wipeTrigger = "newuser";
            intent.putExtra("wipeTrigger", wipeTrigger);
            String serverName = new ServerController().getServer();
            intent.putExtra("serverAddress", serverName);
            intent.putExtra("otagtoken", AWContainerApp.mSessionController.getOtagToken());
            intent.putExtra("otdsticket", AWContainerApp.mSessionController.getOtdsTicket());
            intent.putExtra("oauthtoken", AWContainerApp.mSessionController.getAccessToken());
            intent.putExtra("oauthtokentype", AWContainerApp.mSessionController.getTokenType());
            intent.putExtra("oauthrefreshtoken", AWContainerApp.mSessionController.getRefreshToken());
            intent.putExtra("sessionexpiry", AWContainerApp.mSessionController.getSessionExpiry());
            intent.putExtra("previousUserName",AWContainerApp.mSessionController.getUsername());
            startActivityForResult(intent, APP_WIPE_REQUEST);
        } else {
            // proceed as normal and set as a success as the wipe check is complete
            mViewController.processLogin();
        }

    }

    /**
     * Finish the activity
     */
    @Override
    public void finish () {
        // The web view is looked up by id and, if it is present, stopped and destroyed on the main
        // thread; the slide animations reverse the ones set in onCreate.
        WebView webView = findViewById(R.id.webview);
        if (webView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    webView.destroy();
                }
            });
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    public OtdsWebViewController getViewController() {
        return mViewController;
    }

    public void goToSettingsPage () {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SessionController.SETTINGS_REQUEST);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the login page in from the top; finish plays the reverse animation.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        showPage();
    }
}
