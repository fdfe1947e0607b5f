/*
 * Drives the login screen: it finds the form views, keeps the sign-in button's enabled state in
 * step with the username, password and configured server, and repaints branding, the prefilled
 * username, focus and any error message in refreshView. A click on the sign-in button only hands
 * the username to the activity and asks it to show its wipe dialog. The actual sign-in runs
 * through processLogin, which calls the shared session controller and then either reports success
 * to the activity or stores the error, writes a failure audit event and refreshes the view. The
 * view lookups in addEventListeners must run before refreshView or any listener touches the view
 * fields.
 */
package com.weldero.mobile.android.viewControllers;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.views.StylableEditText;

import org.apache.cordova.device.Device;

public class LoginViewController extends ViewController {
    private LoginActivity mActivity = null;

    private ProgressBar mWaitSpinner = null;

    private StylableEditText mUserNameInput = null;
    private StylableEditText mPasswordInput = null;

    private ImageView mUserNameClear = null;
    private ImageView mPasswordClear = null;

    private LinearLayout mErrorContainer = null;

    private Button mLoginButton = null;

    private TextView mErrorMessage = null;

    /**
     * Last error text from a failed login; refreshView shows the error box whenever this is
     * non-empty.
     */
    private String mDisplayableError = "";
    private Device mDevice = new Device();

    /**
     * Set once the matching field has held text, whether typed or prefilled by refreshView, and
     * not reset when the field is later emptied. Enter on the password field needs both to be
     * true, and refreshView skips refilling a field whose flag is set.
     */
    private boolean mTypedPassword = false;
    private boolean mTypedName = false;
    /**
     * Supplies the configured server address; an empty address keeps the sign-in button disabled.
     */
    private ServerController mServerController = new ServerController();

    public LoginViewController(LoginActivity activity, ViewGroup rootView) {
        mActivity = activity;
        bindToView(rootView);
    }

    /** Complete the login request process.
     */
    private void completeLogin() {
        // Sends the current field text with the session's own login type; the callback either
        // forwards success to the activity or records the error for the next repaint.
        AWContainerApp.mSessionController.doLogin(
                mUserNameInput.getText().toString(),
                mPasswordInput.getText().toString(),
                AWContainerApp.mSessionController.getLoginType(),
                new SessionController.NormalLoginCompleteCallback() {
                    @Override
                    public void onError(String errorString) {
                        mDisplayableError = errorString;
                        // For non-OT users, we have to audit failure when login fails
                        performLoginFailureAuditForNONOTDS();
                        // Repainting shows the stored error and hides the wait spinner that
                        // processLogin made visible.
                        LoginViewController.this.refreshView();
                    }
                    @Override
                    public void onSuccess() {
                        onLogin();
                    }
                }
        );
    }

    /** Enable and rename the login button to paint contextual information.
     */
    private void configureLoginButton() {
        // Enabling needs a non-empty username. An empty password disables the button unless the
        // session is signed in online, and an empty server always disables it. Example: username
        // "a", empty password, signed in online and a server set gives enabled; the same while not
        // signed in online gives disabled.
        boolean enabled = false;

        if (mUserNameInput.getText().toString().length() != 0) enabled = true;
        if (mPasswordInput.getText().toString().length() == 0) {
            if (!AWContainerApp.mSessionController.isSignedInOnline())
                enabled = false;
        }

        // Disable login if no server is set
        if (mServerController.getServer().length() <= 0) {
            enabled = false;
        }

        // The label is reset to the sign-in string on every check, but only when an activity is
        // attached.
        if (mActivity != null) {
            mLoginButton.setText(mActivity.getResources().getString(R.string.login_signin));
        }

        mLoginButton.setEnabled(enabled);
    }

    private void onLogin() {
        mActivity.onLoginComplete();
    }

    private void performLoginCheck() {
        // The click does not log in by itself: the typed username is stored on the activity, and
        // the activity's wipe dialog is shown.
        mActivity.tempUserName = mUserNameInput.getText().toString();
        mActivity.displayWipeDialog();
    }

    /** If the login fails for non OT user we should audit a login failure event
     */
    private void performLoginFailureAuditForNONOTDS() {
        // Device manufacturer and model, joined by a space, fill the second slot of the audit
        // message; the first slot gets the session's username.
        String lan_ip = mDevice.getManufacturer() + " " + mDevice.getModel();

        String resource = mActivity.getResources().getString(R.string.audit_login_failure);
        AuditRequestController.AuditEvent event = AuditRequestController.AuditEvent.LoginFailure;
        String msg = String.format(resource, AWContainerApp.mSessionController.getUsername(), lan_ip);

        AWContainerApp.mAuditRequestController.auditEvent(event, msg, null, null);
    }

    /**
     * Done on the username field moves focus to the password without consuming the action. Done on
     * the password field drops focus, clicks sign-in if enabled, and consumes it. refreshView
     * calls this on every repaint, and each call replaces the earlier editor-action listeners.
     */
    private void setKeyboardAction() {
        EditText userName = mActivity.findViewById(R.id.login_userid);
        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mPasswordInput.requestFocus();
                }
                return false;
            }
        });

        EditText password = mActivity.findViewById(R.id.login_password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mPasswordInput.clearFocus();
                    if (mLoginButton.isEnabled()) {
                        mLoginButton.performClick();
                    }
                    return true;
                }

                return false; // pass on to other listeners.
            }
        });
    }

    @Override
    protected void addEventListeners() {
        // Every view field is looked up here, so the listeners below and refreshView depend on
        // this having run first.
        ImageButton settingsButton = mView.findViewById(R.id.login_settings);
        mWaitSpinner = mView.findViewById(R.id.login_spinner);

        mUserNameInput = mView.findViewById(R.id.login_userid);
        mPasswordInput = mView.findViewById(R.id.login_password);
        mLoginButton = mView.findViewById(R.id.login_button);

        mErrorMessage = mView.findViewById(R.id.login_error);

        mErrorContainer = mView.findViewById(R.id.login_error_container);

        mUserNameClear = mView.findViewById(R.id.login_username_clear);
        mPasswordClear = mView.findViewById(R.id.login_password_clear);

        mUserNameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up events count. When signed in online, Enter clicks sign-in if it is
                // enabled and is consumed, while any other key logs the session off and shows the
                // password field. When not signed in online, Enter moves focus to the password
                // field.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if ((AWContainerApp.mSessionController.isSignedInOnline())) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (mLoginButton.isEnabled()) {
                                mLoginButton.performClick();
                            }
                            return true;
                        }
                        else {
                            AWContainerApp.mSessionController.doLogoff();
                            mPasswordInput.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            mPasswordInput.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // We enable and disable the login button based on whether the user and pass fields are filled out. We also enable/disable the remove button next to the user and pass fields
        mUserNameInput.setTextChangeListener(new StylableEditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon follows the current text length, so it hides only when the
                // field is empty.
                configureLoginButton();
                ImageView imageView = mUserNameClear;
                if (s.length() > 0) {
                    imageView.setVisibility(View.VISIBLE);
                    mTypedName = true;
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        });

        mPasswordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter is always consumed here. It clicks login only when both fields
                        // have been typed into and the login button is enabled.
                        if (mTypedName && mTypedPassword && mLoginButton.isEnabled()) {
                            mLoginButton.performClick();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        mPasswordInput.setTextChangeListener(new StylableEditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                configureLoginButton();
                ImageView imageView = mPasswordClear;
                if (s.length() > 0) {
                    imageView.setVisibility(View.VISIBLE);
                    mTypedPassword = true;
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        });


        mLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performLoginCheck();
            }
        });

        mUserNameClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserNameInput.setText("");
            }
        });

        mPasswordClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordInput.setText("");
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToSettingsPage();
            }
        });

        // One config flag shows or hides both the powered-by text and the logo; INVISIBLE keeps
        // their space in the layout.
        int visibility = AWContainerApp.appConfig.isShowLoginLogo() ? View.VISIBLE : View.INVISIBLE;
        mView.findViewById(R.id.login_poweredby).setVisibility(visibility);
        mView.findViewById(R.id.login_aw_logo).setVisibility(visibility);

        showKeyboardForView(mUserNameInput);
        showKeyboardForView(mPasswordInput);
    }

    public void processLogin() {
        // Login goes through the session controller when reauthenticating or not yet logged in. A
        // session that is already logged in skips straight to the activity's completion.
        if (AWContainerApp.mSessionController.isReauthenticating() || AWContainerApp.mSessionController.getSessionState() != SessionController.SessionState.LOGGEDIN) {
            mWaitSpinner.setVisibility(View.VISIBLE);
            completeLogin();
        } else {
            onLogin();
        }
    }


    @Override
    public void refreshView() {
        SessionController.SessionState state = AWContainerApp.mSessionController.getSessionState();

        ViewGroup passwordGroup = mView.findViewById(R.id.login_password_group);
        ImageView combinedImage = mView.findViewById(R.id.login_combined_image);
        ImageView brandImage = mView.findViewById(R.id.login_brand_image);
        TextView appName = mView.findViewById(R.id.login_app_name);

        AppConfig config = AWContainerApp.appConfig;

        // The combined image replaces the brand image and heading. It is null-checked because the
        // layout may not contain it.
        if (config.getLoginUseCombinedImage()) {
            brandImage.setVisibility(View.GONE);
            appName.setVisibility(View.GONE);
            if (combinedImage != null) {
                combinedImage.setVisibility(View.VISIBLE);
            }
        } else {
            appName.setText(config.getLoginHeading());
            brandImage.setVisibility(View.VISIBLE);
            appName.setVisibility(View.VISIBLE);

            if (combinedImage != null) {
                combinedImage.setVisibility(View.GONE);
            }
        }

        //TODO we need to decide the exp on what and when to show the password field

        passwordGroup.setVisibility(View.VISIBLE);
        mPasswordInput.setVisibility(View.VISIBLE);
        mUserNameInput.setVisibility(View.VISIBLE);

        // A name already typed or prefilled is left alone. Otherwise a stored session username is
        // prefilled and the password field gets focus; with no stored name, the username field is
        // emptied and focused.
        if (!mTypedName) {
            EditText fieldToFocus = null;
            if (AWContainerApp.mSessionController.isUsernameSet()) {
                mUserNameInput.setText(AWContainerApp.mSessionController.getUsername());
                mTypedName = true;
                fieldToFocus = mPasswordInput;
            } else {
                mUserNameInput.setText("");
                mTypedName = false;
                fieldToFocus = mUserNameInput;
            }
            fieldToFocus.requestFocus();
        }
        // The password is wiped on each repaint unless text was entered into it at some point.
        if (!mTypedPassword) {
            mPasswordInput.setText("");
        }

        configureLoginButton();

        // Hidden on every repaint, so the refresh after a login error clears the spinner that
        // processLogin showed.
        mWaitSpinner.setVisibility(View.INVISIBLE); // reset

        if (mDisplayableError.equals("")) {
            mErrorContainer.setVisibility(View.INVISIBLE);
        } else {
            mErrorMessage.setText(mDisplayableError);
            mErrorContainer.setVisibility(View.VISIBLE);
        }

        setKeyboardAction();
    }
}
