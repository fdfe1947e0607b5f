/*
 * Runs the login screen and decides what happens after the user signs in. Each onResume rebuilds
 * the login page a short moment later. When the entered username differs from the previous user,
 * displayWipeDialog first launches WipeActivity with the current session's tokens, and its result
 * resumes the login; otherwise the login proceeds at once. The settings screen returning OK closes
 * this activity with a cancelled result.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.UserProfileController;
import com.weldero.mobile.android.viewControllers.LoginViewController;

public class LoginActivity extends AWActivity {
    /**
     * Request code for WipeActivity; activityResult matches it to continue the login.
     */
    public static final int APP_WIPE_REQUEST = 3;
    private static final String TAG = LoginActivity.class.getSimpleName();
    private LoginViewController mViewController;
    /**
     * Username entered on this screen; displayWipeDialog compares it with the previous username,
     * and it becomes the session username once login completes or the wipe screen returns.
     */
    public String tempUserName;

    /**
     * OVERRIDDEN METHODs
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        clearTrayNotifications();
        // The page is built 50 ms after onResume rather than inside it, and each resume creates a
        // new LoginViewController and binds it again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLogin();
            }
        }, 50);
    }

    private void startLogin() {
        showLoginPage();
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == SessionController.SETTINGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        // Any result from the wipe screen, whatever its result code, stores the new username and
        // carries on with the login.
        if (requestCode == APP_WIPE_REQUEST) {
            AWContainerApp.mSessionController.setUsername(tempUserName);
            mViewController.processLogin();
        }

    }

    /**
     * Stores the entered username as the session username, then returns RESULT_OK to the activity
     * that started this one.
     */
    public void onLoginComplete() {
        AWContainerApp.mSessionController.setUsername(tempUserName);
        setResult(RESULT_OK);
        finish();
    }

    public void goToSettingsPage() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SessionController.SETTINGS_REQUEST);
    }

    private void showLoginPage() {
        setContentView(R.layout.login);
        View pageLayout = findViewById(R.id.login_page);
        AWContainerApp.setBackgroundGradient(pageLayout);
        mViewController = new LoginViewController(this, (ViewGroup) pageLayout);
        bindViewsToAppControllers();
    }

    public void displayWipeDialog() {
        UserProfileController userProfileController = new UserProfileController();
        // Only a changed username takes the wipe path; the extras carry the server address, the
        // session's tokens, its expiry and the current username to WipeActivity.
        if (userProfileController.isDifferentUsername(tempUserName, AWContainerApp.mSessionController.getPreviousUsername())) {
            Intent intent = new Intent(this, WipeActivity.class);
            intent.putExtra("wipeTrigger", "newuser");
            intent.putExtra("serverAddress", new ServerController().getServer());
            intent.putExtra("otagtoken", AWContainerApp.mSessionController.getOtagToken());
            intent.putExtra("otdsticket", AWContainerApp.mSessionController.getOtdsTicket());
            intent.putExtra("oauthtoken", AWContainerApp.mSessionController.getAccessToken());
            intent.putExtra("oauthtokentype", AWContainerApp.mSessionController.getTokenType());
            intent.putExtra("oauthrefreshtoken", AWContainerApp.mSessionController.getRefreshToken());
            intent.putExtra("sessionexpiry", AWContainerApp.mSessionController.getSessionExpiry());
            intent.putExtra("previousUserName", AWContainerApp.mSessionController.getUsername());
            startActivityForResult(intent, APP_WIPE_REQUEST);
        } else {
            mViewController.processLogin();
        }
    }
}
