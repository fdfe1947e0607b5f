/*
 * Keeps the app's single login session. It sends a username and password, or an OTDS ticket, to
 * the gateway's /v3/admin/auth endpoint, stores the otag token, OTDS ticket and expiry that come
 * back, and tracks whether the user is logged out, logged in, or logged in offline. Callers get
 * the shared instance from getInstance and then use doLogin or beginAuthenticationRefresh. The
 * refresh path either renews the session silently (a refresh token for oauth2, a stored password
 * for normal logins) or opens the matching login screen, and it reports back through an
 * AuthRefreshCallback. Login results arrive asynchronously in HandleLoginResponse and go to one
 * pending callback held in a field. Username, client ID and refresh token persist in preferences,
 * tokens and password stay in memory, and timers debounce network broadcasts, delay gateway
 * searches and poll notifications.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.NetworkLostDialogActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.device.Device;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages user login, tokens, device info and settings.
 */
public class SessionController {
    /**
     * Reads the username of the last login from preferences, passing an empty string as the
     * default when none was saved.
     */
    public String getPreviousUsername() {
        return prefsController().getPrefString("previousUsername", "");
    }

    public void setPreviousUsername(String previousUsername) {
        prefsController().setPrefString("previousUsername", previousUsername);
    }

    /**
     * Receives the result of beginAuthenticationRefresh; getActivity and getPlugin tell the
     * controller where to open a login screen when no silent refresh is possible.
     */
    public interface AuthRefreshCallback {
        void onRefresh(SessionState sessionState);

        void onError(String error);

        Activity getActivity();

        CordovaPlugin getPlugin();
    }

    /**
     * Result of doLogin; the controller drops its reference after calling either method once, so
     * each registration is single-shot.
     */
    public interface NormalLoginCompleteCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface ReauthenticationCallback {
        void onSuccess();

        void onFail();
    }

    public interface TestConnectionCallback {
        void onComplete();
    }

    /**
     * LOGGEDINOFFLINE counts as a valid session in isSessionValid with no expiry check, while
     * LOGGEDIN is checked against mSessionExpires.
     */
    public enum SessionState {
        LOGGEDOUT,
        LOGGEDIN,
        LOGGEDINOFFLINE
    }

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile SessionController mInstance = null;
    /**
     * Request code passed with the login screens that beginAuthenticationRefresh opens, so the
     * result can be told apart from other activity results.
     */
    public static final int AUTH_REFRESH_REQUEST = 2;
    public static final int SETTINGS_REQUEST = 10;

    public static final String AUTHORIZATION = "Authorization";
    public static final String OTAG_TOKEN_HEADER = "otagtoken";

    /**
     * Login-type values compared with mLoginType; getLoginType falls back to kLoginTypeNormal when
     * no type is set.
     */
    public static final String kLoginTypeAnonymous = "anonymous";
    public static final String kLoginTypeNormal = "normal";
    public static final String kLoginTypeOAuth = "oauth2";
    public static final String kLoginTypeOffline = "offline";
    public static final String kLoginTypeOtds = "otds";

    public static final String kClientInfo = "clientInfo";
    public static final String kUserInfo = "userInfo";
    public static final String kDeviceInfo = "deviceInfo";

    private static final String kRuntime = "runtime";
    private static final String kClientId = "clientId";
    private static final String kLanguage = "language";
    private static final String kUserID = "userID";
    private static final String kClientData = "clientData";
    private static final String kUserName = "userName";

    private static final String kPassword = "password";
    private static final String kOtdsTicket = "otdsTicket";
    private static final String kResOTDSToken = "otdsticket";
    private static final String kResOtagToken = "otagtoken";
    private static final String kResOtagTokenExpiry = "expires";

    private static final String TAG = SessionController.class.getSimpleName();

    public static final String ACTION_DEEP_LINK_RECEIVED = "com.weldero.mobile.android.deeplink.received";
    public static final String ACTION_DEEP_LINK_URL = "launchUrl";
    public static final String ACTION_CONNECT_STATUS_CHANGED = "com.weldero.mobile.android.sessioncontroller.connectstatus";
    /**
     * 1000 × 5 × 4 = 20,000 ms, so connection-status broadcasts go out 20 seconds after the last
     * reported network change.
     */
    private static final int kNetworkChangeTimeout = (1000 * 5 * 4);

    /**
     * Callback for the refresh in progress; the background refresh paths read it only when their
     * asynchronous result arrives, so it must still be set at that point.
     */
    private AuthRefreshCallback mAuthRefreshCallback = null;
    private Timer mNetworkChangedTimer = null;
    private Timer mGatewayTimer = null;
    private Timer mNotificationPollTimer = null;
    /**
     * Starts false and is forced back to false by startGatewayReachabilityTimer whenever the
     * device is offline; isWorkingOffline treats false as working offline.
     */
    private boolean mCanSeeGateway = false;
    private boolean mIsOnline;
    private SessionState mSessionState = SessionState.LOGGEDOUT;
    private boolean mIsClientInForeground;
    private String mLegacyPassword = null;
    private boolean mSupportsAnonymousAccess = false;
    /**
     * Absolute expiry in epoch milliseconds, compared with System.currentTimeMillis in
     * isSessionValid; clearSession resets it to 0, which makes a LOGGEDIN session invalid.
     */
    private long mSessionExpires = 0;
    private String mAccessToken = null; // oauth2
    private String mTokenType = null;  // oauth2
    private String mLoginType = null;
    /**
     * The login request currently in flight, kept so cancelPendingRequests can abort it before a
     * new login starts.
     */
    private HttpRequestTask mAuthReq = null;
    private Boolean mIsReauthenticating = false;
    /**
     * The one caller waiting on the current login; set to null again after its onSuccess or
     * onError has run.
     */
    private NormalLoginCompleteCallback mLoginCallback = null;
    private String mLaunchURL = null;
    private String mLaunchData = null;
    private ReauthenticationCallback mReauthenticationCallback = null;
    private JSONObject mResponseBody = null; //Response from server during Authorization
    private String mOtagToken = null;
    private String mOtdsTicket = null;

    public boolean isClientInForeground() {
        return mIsClientInForeground;
    }

    public String getLaunchData() {
        return mLaunchData;
    }

    public String getLaunchURL() {
        return mLaunchURL;
    }

    /**
     * Broadcasts the new URL straight away, so registered receivers hear about it without polling
     * getLaunchURL.
     */
    public void setLaunchURL(String launchURL) {
        mLaunchURL = launchURL;
        broadcastLaunchUrl();
    }

    public void clearLaunchURL() {
        mLaunchURL = null;
    }

    public void setLaunchData(String launchData) {
        mLaunchData = launchData;
    }

    public void clearLaunchData() {
        mLaunchData = null;
    }

    public void setClientInForeground(boolean isClientInForeground) {
        mIsClientInForeground = isClientInForeground;
    }

    public boolean isCanSeeGateway() {
        return mCanSeeGateway;
    }

    public void setCanSeeGateway(boolean canSeeGateway) {
        mCanSeeGateway = canSeeGateway;
    }

    public AuthRefreshCallback getAuthRefreshCallback() {
        return mAuthRefreshCallback;
    }

    private void setAuthRefreshCallback(AuthRefreshCallback authRefreshCallback) {
        mAuthRefreshCallback = authRefreshCallback;
    }

    public String getLegacyPassword() {
        return mLegacyPassword;
    }

    public void setLegacyPassword(String password) {
        mLegacyPassword = password;
    }

    /**
     * Clears only the in-memory password; the stored refresh token is removed separately by
     * clearRefreshToken.
     */
    public void clearPassword() {
        mLegacyPassword = null;
    }

    /**
     * Creates a random UUID on first use and saves it, so later calls and later launches return
     * the same ID until clearClientId removes the preference.
     */
    public String getClientId() {
        String clientId;

        if (prefsController().hasPref("ClientID")) {
            clientId = prefsController().getPrefString("ClientID", "");
        } else {
            clientId = java.util.UUID.randomUUID().toString();
            setClientId(clientId);
        }
        return clientId;
    }

    public void setClientId(String clientId) {
        prefsController().setPrefString("ClientID", clientId);
    }

    public void clearClientId() {
        prefsController().clearPref("ClientID");
    }

    public SessionState getSessionState() {
        return mSessionState;
    }

    public void setSessionState(SessionState sessionState) {
        mSessionState = sessionState;
    }

    public boolean isSessionValid() {
        // Anonymous Session is always valid as we don't need credentials.
        if (kLoginTypeAnonymous.equals(this.getLoginType())) {
            return true;
        }

        // A LOGGEDIN session is valid only before its stored expiry: an expiry of now + 3,600,000
        // ms stays valid for one hour, while -1 from a response without "expires" is already past.
        // LOGGEDOUT falls through to false.
        switch (mSessionState) {
            case LOGGEDIN:
                return System.currentTimeMillis() < mSessionExpires;
            case LOGGEDINOFFLINE:
                return true;
        }
        return false;
    }

    public String getOtagToken() {
        return this.mOtagToken;
    }

    public void setOtagToken(String otagToken) {
        this.mOtagToken = otagToken;
    }

    public String getOtdsTicket() {
        return this.mOtdsTicket;
    }

    public void setOtdsTicket(String otdsTicket) {
        this.mOtdsTicket = otdsTicket;
    }

    /**
     * Clears the password and refresh token as well; doLogoff(false) keeps them so a later
     * background refresh can still use them.
     */
    public void doLogoff() {
        doLogoff(true);
    }

    /**
     * Sends a DELETE to the gateway auth endpoint carrying the OAuth access token, and tears the
     * local session down inside the completion callback.
     */
    public void doLogoff(Boolean clearCredentials) {
        try {
            String[] gatewayServer = new String[2];
            gatewayServer[0] = new ServerController().getServer();
            gatewayServer[1] = "/v3/admin/auth";
            HttpRequestTask mAuthReq = new HttpRequestTask();
            mAuthReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult httpRequestResult) {
                    // The teardown runs in the completion callback without checking the response
                    // code, so the local session ends even when the gateway answers the DELETE
                    // with an error.
                    setSessionState(SessionState.LOGGEDOUT);
                    clearSession(clearCredentials);
                    launcherController().reset();      // Clear launch tile state
                    application().cancelPendingRequests();
                    stopNotificationPollTimer();
                    clearCookies();
                    // Runs after clearSession, which leaves the username in preferences, so the
                    // audit message can still name the user who logged out.
                    performLogoutAudit();
                }
            });
            // get() waits for the request to finish, so doLogoff blocks its caller until the
            // teardown has had its chance to run; any exception from executing or waiting is only
            // logged.
            mAuthReq.execute(new String[]{TextUtils.join("", gatewayServer), "DELETE",
                    "", "application/json",
                    AWContainerApp.mSessionController.getAccessToken(), ""}).get();
        } catch (Exception e) {
            DebugLog.d(this.getClass().getSimpleName(), "Unable to Logout Session", e);
        }
    }

    /**
     * The audit text comes from a string resource filled with the stored username and a device
     * name made of manufacturer and model separated by a space.
     */
    public void performLogoutAudit() {
        Device d = new Device();
        String deviceName = d.getManufacturer() + " " + d.getModel();

        String auditMessage = String.format(AWContainerApp.Application.getResources().getString(R.string.audit_user_logout),
                AWContainerApp.mSessionController.getUsername(), deviceName);

        AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserLogout,
                auditMessage, null, null);
    }

    /**
     * Reached only after hasStoredCredentials has confirmed a non-null password; if the username
     * or password is blank after trimming, no login is sent and the callback is never called.
     */
    private void doOtagSessionRefresh(NormalLoginCompleteCallback callback) {

        // Establish basic credentials.
        String userName = this.getUsername();
        String password = this.getLegacyPassword();

        if ((userName.trim().length() > 0) && (password.trim().length() > 0)) {
            doLogin(userName, password, getLoginType(), callback);
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * expiresIn is in seconds: 3600 becomes now + 3,600,000 ms. The session is marked LOGGEDIN at
     * once, with no request to the gateway.
     */
    public void setOAuthModel(String accessToken, String tokenType, long expiresIn) {
        setAccessToken(accessToken);
        setTokenType(tokenType);
        setSessionExpiry(System.currentTimeMillis() + (expiresIn * 1000));
        setSessionState(SessionState.LOGGEDIN);
    }

    public String getTokenType() {
        return mTokenType;
    }

    public void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    /**
     * Reads mLoginType directly, so an unset type gives false here even though getLoginType would
     * report normal; such sessions fall back to the login screen.
     */
    private boolean canDoBackgroundRefresh() {
        boolean result = false;

        if (kLoginTypeOAuth.equals(this.mLoginType)) {
            result = canUseRefreshToken();
        } else if (kLoginTypeNormal.equals(this.mLoginType)) {
            result = hasStoredCredentials();
        }

        return result;
    }

    /**
     * For oauth2 the OTDS refresh controller performs a silent re-login; otherwise a stored
     * password triggers a fresh doLogin. Either outcome goes to the AuthRefreshCallback saved by
     * beginAuthenticationRefresh.
     */
    private void doBackgroundAuthRefresh() {
        if (kLoginTypeOAuth.equals(this.getLoginType())) {
            // Perform a silent re-login using the stored refresh token.
            OtdsRefreshController refreshController = new OtdsRefreshController();

            refreshController.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {
                @Override
                public void onRefreshComplete() {
                    SessionController.this.getAuthRefreshCallback().onRefresh(SessionController.this.getSessionState());
                }

                @Override
                public void onRefreshError(String errorMessage) {
                    AuthRefreshCallback callback = SessionController.this.getAuthRefreshCallback();
                    callback.onError(errorMessage);
                }
            });
        } else if (this.hasStoredCredentials()) {
            // Stored credentials are available: log in again with them.
            doOtagSessionRefresh(new NormalLoginCompleteCallback() {
                @Override
                public void onSuccess() {
                    SessionController.this.getAuthRefreshCallback().onRefresh(SessionController.this.getSessionState());
                }

                @Override
                public void onError(String errorMessage) {
                    AuthRefreshCallback callback = SessionController.this.getAuthRefreshCallback();
                    // The error text from the login is replaced by a fixed message before it
                    // reaches the refresh callback.
                    callback.onError("Failed to refresh login");
                }
            });
        }
    }

    /**
     * Refreshes when forced, when the session is invalid and the app is not working offline, or
     * when an offline session finds the network back. For example, an expired LOGGEDIN session
     * refreshes while the gateway is visible but not while it is unseen. In all other cases the
     * current state is reported at once.
     */
    public void beginAuthenticationRefresh(Boolean forced, AuthRefreshCallback callback) {
        Boolean isConnected = false;
        Activity activity = null;

        this.setAuthRefreshCallback(callback);

        // Determine whether the session state warrants a re-negotiation of a fresh session.
        isConnected = this.isSignedInOffline() && this.testNetworkConnection(application().getApplicationContext());

        // && binds tighter than ||, so the test reads forced || (!valid && !workingOffline) ||
        // isConnected.
        if (forced || !this.isSessionValid() && !this.isWorkingOffline() || isConnected) {
            // The silent refresh leaves the callback registered, because its result arrives
            // asynchronously and is delivered through it.
            if (this.canDoBackgroundRefresh()) {
                this.doBackgroundAuthRefresh();
            } else {
                // No background refresh is possible, so present the login screen to the user so they can re-login.
                activity = getAuthRefreshCallback().getActivity();
                // Needs the callback registered above, because intentForLoginType builds the
                // intent from that callback's activity.
                Intent startupIntent = this.intentForLoginType();

                // Login types other than oauth2, otds and normal have no login screen, so they end
                // here as an error.
                if (startupIntent == null) {
                    AuthRefreshCallback cb = this.getAuthRefreshCallback();
                    cb.onError("No intent for login type");
                } else if (activity instanceof AppViewActivity) {
                    ((AppViewActivity) activity).startActivityForResult(this.getAuthRefreshCallback().getPlugin(), startupIntent, AUTH_REFRESH_REQUEST);
                } else if (activity instanceof ModalAppWebviewActivity) {
                    ((ModalAppWebviewActivity) activity).startActivityForResult(this.getAuthRefreshCallback().getPlugin(), startupIntent, AUTH_REFRESH_REQUEST);
                } else {
                    // A plain activity receives the login result through its own onActivityResult,
                    // with request code AUTH_REFRESH_REQUEST (2).
                    activity.startActivityForResult(startupIntent, AUTH_REFRESH_REQUEST);
                }
            }
        } else {
            // Nothing needs refreshing, so the current state is reported synchronously and the
            // callback reference is released.
            AuthRefreshCallback cb = this.getAuthRefreshCallback();
            cb.onRefresh(this.getSessionState());
            this.setAuthRefreshCallback(null);
        }
    }

    /**
     * Builds the auth request body. With encapsulate true the result is {"userName", "password",
     * "runtime":"client", "clientData":{"clientId", "userInfo", "clientInfo", "deviceInfo"}}; with
     * false only the clientData object is returned.
     */
    public JSONObject assembleLoginBody(String userName, String password, String loginType, boolean encapsulate) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject userInfo = new JSONObject();
        JSONObject clientInfo = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        JSONObject clientData = new JSONObject();

        // The login params sit at the top level of the body, next to the clientData key.

        // Adjust for the specific logintype.
        if (loginType.equals(kLoginTypeOtds)) {
            // OTDS logins send the ticket held from an earlier login in place of the username and
            // password.
            body.put(kOtdsTicket, getOtdsTicket());
        } else {
            if (userName != null) {
                body.put(kUserName, userName);
            }

            if (password != null) {
                body.put(kPassword, password);
            }
        }

        body.put(kRuntime, "client");

        /// <-- Start clientData.
        // Populate the clientData collection.
        clientData.put(kClientId, this.getClientId());

        // Set the userInfo collection.
        if (userName != null) {
            userInfo.put(kUserID, userName);
        }

        userInfo.put(kLanguage, Locale.getDefault().getLanguage());
        // Overwrites the userID set just above with the username stored in preferences, so the
        // stored value is the one sent.
        userInfo.put(kUserID, this.getUsername());

        clientData.put(kUserInfo, userInfo);

        // Set the clientInfo collection.
        clientDataModel().location = locationController().getCoordinates();
        // Location monitoring stops once the coordinates have been copied into the client model
        // for this body.
        locationController().stopMonitoring();
        clientDataModel().toJSONObject(clientInfo);

        // When no username is given, the wipeStatus entry is left out of clientInfo.
        if (userName == null) {
            clientInfo.remove("wipeStatus");
        }

        clientData.put(kClientInfo, clientInfo);

        // Set the deviceInfo collection.
        deviceDataModel().toJSONObject(deviceInfo);

        clientData.put(kDeviceInfo, deviceInfo);
        /// --> End clientData.

        DebugLog.d(TAG, "ClientId: " + this.getClientId());
        DebugLog.d(TAG, "Cloud Push Key: " + deviceDataModel().cloudPushKey);

        if (encapsulate) {
            body.put(kClientData, clientData);
            return body;
        } else {
            return clientData;
        }
    }

    /**
     * Sends the login asynchronously, and HandleLoginResponse handles the result. A null callback
     * keeps whatever callback is already registered instead of clearing it.
     */
    public void doLogin(String userName, String password, String loginType, NormalLoginCompleteCallback callback) {
        if (callback != null) {
            this.mLoginCallback = callback;
        }

        try {
            // At least one of username, password or held OTDS ticket must be present; otherwise
            // the InvalidParameterException thrown below is caught and reported through the
            // callback.
            if (userName != null || password != null || getOtdsTicket() != null) {
                // Create the gateway URL
                ServerController serverController = new ServerController();
                String gatewayServer = serverController.getServer();

                JSONObject loginBody = assembleLoginBody(userName, password, loginType, true);

                // Store the password for use in re-authentication without re-prompting the user.
                this.setLegacyPassword(password);

                // Perform the login.
                String body = loginBody.toString();

                String contentType = "application/json;charset=utf-8";
                String accepttype = "";
                String otagtoken = "";

                // Cancel any login that might be processing at this time.
                this.cancelPendingRequests();

                // The previous request was cancelled just before this, so only the newest login
                // can deliver a result to mLoginCallback.
                this.mAuthReq = new HttpRequestTask();
                this.mAuthReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                    @Override
                    public void OnComplete(HttpRequestResult result) {
                        SessionController.this.HandleLoginResponse(result);
                    }
                });
                // The empty otagtoken argument means the login request itself carries no session
                // token.
                this.mAuthReq.executeTask(gatewayServer + "/v3/admin/auth", "POST", body, contentType, accepttype, otagtoken);
            } else {
                throw new InvalidParameterException("Login attempted with a missing user input.");
            }
        } catch (JSONException jsonException) {
            DebugLog.d(TAG, "JSON Exception forming login body ", jsonException);
            // Errors raised before the request starts are reported synchronously, before doLogin
            // returns.
            if (mLoginCallback != null) {
                mLoginCallback.onError(jsonException.getLocalizedMessage());
                mLoginCallback = null;
            }
        } catch (InvalidParameterException invalidException) {
            DebugLog.d(TAG, "Login attempt with invalid parameter", invalidException);
            if (mLoginCallback != null) {
                mLoginCallback.onError(invalidException.getLocalizedMessage());
                mLoginCallback = null;
            }
        }
    }

    /**
     * Only exactly 200 counts as success; a negative code means no response arrived, and codes
     * such as 401 or 302 are treated as rejected credentials.
     */
    private void HandleLoginResponse(HttpRequestResult httpRequestResult) {
        if (httpRequestResult.getResponseCode() >= 0 && HttpURLConnection.HTTP_OK == httpRequestResult.getResponseCode()) {
            // Login succeeded
            onLoginSuccess(httpRequestResult.getResponseBody());
        } else {
            // Login connection failed.
            onLoginFailure(httpRequestResult.getResponseCode());
        }
    }

    private void onLoginSuccess(String responseString) {
        JSONObject authResult = null;
        try {
            String loginType = this.mLoginType;
            // An unset login type is recorded as normal at this point, so later checks that read
            // mLoginType directly see it.
            if (StringUtil.isNullOrEmpty(loginType)) {
                this.setLoginType(kLoginTypeNormal);
            }

            // Succeeded.
            authResult = new JSONObject(responseString);

            // Set the tokens.
            setOtagToken(authResult.getString(kResOtagToken));
            // getString throws when otagtoken or otdsticket is missing from the response, which
            // leads to the catch block and a reported failure.
            setOtdsTicket(authResult.getString(kResOTDSToken));
            // A response without "expires" stores -1, which isSessionValid treats as already
            // expired.
            setSessionExpiry(authResult.optLong(kResOtagTokenExpiry, -1));
            // Since the login passed, the session is now logged in.
            this.setSessionState(SessionState.LOGGEDIN);

            // Signal the model to load itself and update its prefs entries.
            userDataModel().loadFromJSONObject(authResult);
            // Only the first name is copied into preferences here; the rest of the user data stays
            // in the shared user model.
            prefsController().setPrefString("firstName", userDataModel().firstName);

            setAuthResponse(authResult);

            // Signal the calling object.
            mLoginCallback.onSuccess();
            mLoginCallback = null;
        } catch (JSONException e) {
            // The response holds session tokens, so it is not logged.
            DebugLog.d(TAG, "Login response JSON decode error", e);
            // Passing 200 makes onLoginFailure show the rejected-credentials message rather than
            // the connection message.
            onLoginFailure(HttpURLConnection.HTTP_OK);
        }
    }

    /**
     * A non-negative code means the server answered and refused the login; a negative code means
     * no connection was made.
     */
    private void onLoginFailure(int responseCodeState) {
        String errormessage = "";
        if (responseCodeState >= 0) {
            // Response received, login rejected
            errormessage = application().getResources().getString(R.string.app_error_login_credentials);
        } else {
            // No response received
            errormessage = application().getResources().getString(R.string.app_error_login_connect);
        }

        mLoginCallback.onError(errormessage);
        mLoginCallback = null;
    }

    /**
     * cancel(true) asks the task to stop; setting the field to null makes a second call do
     * nothing.
     */
    public void cancelPendingRequests() {
        if (this.mAuthReq != null) {
            mAuthReq.cancel(true);
            mAuthReq = null;
        }
    }

    public void clearSession() {
        clearSession(true);
    }

    /**
     * Tokens and expiry are always cleared. With clearCredentials false, the in-memory password
     * and stored refresh token survive, so canDoBackgroundRefresh can still succeed later.
     */
    public void clearSession(Boolean clearCredentials) {
        setOtdsTicket(null);
        setOtagToken(null);
        setAccessToken(null);
        setTokenType(null);
        setSessionExpiry(0);
        if (clearCredentials) {
            clearPassword();
            clearRefreshToken();
        }
    }

    /**
     * Adds one header entry to the JSON object: for oauth2, "Authorization" set to the token type
     * and access token, such as "Bearer abc"; for every other type, "otagtoken" set to the otag
     * token.
     */
    public void addStandardHeaders(JSONObject request) {
        String tokenHeader = "";
        String tokenValue = "";

        try {
            // Set the header, token type and value based on the type of connection.
            if (kLoginTypeOAuth.equals(getLoginType())) {
                tokenHeader = AUTHORIZATION;
                tokenValue = getTokenType() + " " + getAccessToken();

            } else {
                tokenHeader = OTAG_TOKEN_HEADER;
                tokenValue = this.getOtagToken();
            }

            // With org.json, putting a null value removes the key, so when no otag token is held
            // no header entry is added.
            request.put(tokenHeader, tokenValue);
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Reuses beginAuthenticationRefresh without forcing it and without a plugin. Only one
     * reauthentication can be pending, because its callback is kept in a single field.
     */
    public void reauthenticate(Activity activity, ReauthenticationCallback callback) {
        this.mReauthenticationCallback = callback;

        this.beginAuthenticationRefresh(false, new AuthRefreshCallback() {
            @Override
            public void onRefresh(SessionState sessionState) {
                SessionController.this.mReauthenticationCallback.onSuccess();
                SessionController.this.mReauthenticationCallback = null;
            }

            @Override
            public void onError(String error) {
                SessionController.this.mReauthenticationCallback.onFail();
                SessionController.this.mReauthenticationCallback = null;
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public CordovaPlugin getPlugin() {
                return null;
            }
        });
    }

    /**
     * The first test skips the lock once the instance exists; the second test, inside the lock,
     * keeps two threads from both creating one.
     */
    public static SessionController getInstance() {
        if (mInstance == null) {
            synchronized (SessionController.class) {
                if (mInstance == null) {
                    mInstance = new SessionController();
                }
            }
        }
        return mInstance;
    }

    private LauncherController launcherController() {
        return LauncherController.getInstance();
    }

    private AWContainerApp application() {
        return AWContainerApp.Application;
    }

    private AppConfig appConfig() {
        return AWContainerApp.appConfig;
    }

    private UserDataModel userDataModel() {
        return AWContainerApp.mUserData;
    }

    private ClientDataModel clientDataModel() {
        return AWContainerApp.mClientData;
    }

    private DeviceDataModel deviceDataModel() {
        return AWContainerApp.mDeviceData;
    }

    private LocationController locationController() {
        return LocationController.getInstance();
    }

    private NotificationsController notificationsController() {
        return NotificationsController.getInstance();
    }

    private PrefsController prefsController() {
        return PrefsController.getInstance();
    }

    /**
     * Restarts polling: an interval of 15 minutes schedules the first gateway fetch after 900,000
     * ms and repeats at that rate. A zero or negative interval leaves polling off.
     */
    private void startNotificationPollTimer() {
        stopNotificationPollTimer();
        int notificationInterval = appConfig().getNotificationIntervalMinutes();

        if (notificationInterval > 0) {
            mNotificationPollTimer = new Timer();
            long notificationIntervalMs = notificationInterval * 60 * 1000;

            mNotificationPollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notificationsController().loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
                        @Override
                        public void onComplete() {
                            // Nothing to do here.
                        }

                        @Override
                        public void onError() {
                            // Nothing to do here.
                        }
                    });
                }
            }, notificationIntervalMs, notificationIntervalMs);
        }
    }

    public void stopNotificationPollTimer() {
        if (mNotificationPollTimer != null) {
            mNotificationPollTimer.cancel();
            mNotificationPollTimer = null;
        }
    }

    /**
     * All three must hold: policy allows storing the password, a password is held in memory from
     * the last doLogin, and a username preference exists.
     */
    public boolean hasStoredCredentials() {
        return (mdmPolicyDataModel().canStorePassword &&
                mLegacyPassword != null &&
                isUsernameSet());
    }

    public void clearCookies() {
        CookieManager cm = CookieManager.getInstance();
        // Passing null means the outcome of the asynchronous removal is not reported back.
        cm.removeAllCookies(null);
    }

    public boolean hasPreviousLogin() {
        return prefsController().hasPref("NotFirstLogin");
    }

    public void setHasPreviousLogin(boolean hadFirstSession) {
        prefsController().setPrefBoolean("NotFirstLogin", hadFirstSession);
    }

    public JSONObject getAuthResponse() {
        return mResponseBody;
    }

    public void setAuthResponse(JSONObject value) {
        mResponseBody = value;
    }

    /**
     * oauth2 and otds map to the OTDS web view, normal maps to LoginActivity, and any other type
     * gives null. An AuthRefreshCallback must be set, because both intents are built from its
     * activity.
     */
    public Intent intentForLoginType() {
        Intent returnVal = null;

        if (kLoginTypeOAuth.equals(this.getLoginType()) || kLoginTypeOtds.equals(this.getLoginType())) {
            // OAuth and OTDS logins use the OTDS web view.
            returnVal = new Intent(this.getAuthRefreshCallback().getActivity(), OtdsWebViewActivity.class);
        } else if (kLoginTypeNormal.equals(this.getLoginType())) {
            // Normal logins use the legacy login screen.
            returnVal = new Intent(this.getAuthRefreshCallback().getActivity(), LoginActivity.class);
        }

        return returnVal;
    }

    /**
     * An unset or empty type reads as normal, so callers never receive null.
     */
    public String getLoginType() {
        return (StringUtil.isNullOrEmpty(this.mLoginType)) ? kLoginTypeNormal : this.mLoginType;
    }

    public void setLoginType(String value) {
        this.mLoginType = value;
    }

    public boolean getSupportsAnonymousAccess() {
        return this.mSupportsAnonymousAccess;
    }

    public void setSupportsAnonymousAccess(boolean value) {
        this.mSupportsAnonymousAccess = value;
    }

    public MdmPolicyDataModel mdmPolicyDataModel() {
        return AWContainerApp.mMdmPolicyDataModel;
    }

    /**
     * Membership tests.
     */

    public boolean isOnline() {
        return this.mIsOnline;
    }

    public void setOnline(boolean online) {
        this.mIsOnline = online;
    }

    public boolean isSignedInOnline() {
        return (this.getSessionState() == SessionState.LOGGEDIN);
    }

    public boolean isSignedInOffline() {
        return (mSessionState == SessionState.LOGGEDINOFFLINE);
    }

    /**
     * True when any one holds: the session is offline, the last testNetworkConnection found no
     * network, or the gateway has not been seen.
     */
    public boolean isWorkingOffline() {
        return (this.getSessionState() == SessionState.LOGGEDINOFFLINE) || !this.isOnline() || !this.isCanSeeGateway();
    }

    public boolean isReauthenticating() {
        return this.mIsReauthenticating;
    }

    public void setIsReauthenticating(boolean value) {
        this.mIsReauthenticating = value;
    }

    /**
     * Session information
     */

    public long getSessionExpiry() {
        return this.mSessionExpires;
    }

    public void setSessionExpiry(long value) {
        this.mSessionExpires = value;
    }

    /**
     * Requires both a policy that allows storing credentials and a saved refresh token in
     * preferences.
     */
    public boolean canUseRefreshToken() {
        return mdmPolicyDataModel().canStorePassword && this.hasRefreshToken();
    }

    public String getRefreshToken() {
        return prefsController().getPrefString("refreshToken", null);
    }

    public void setRefreshToken(String value) {
        prefsController().setPrefString("refreshToken", value);
    }

    public boolean hasRefreshToken() {
        return prefsController().hasPref("refreshToken");
    }

    public void clearRefreshToken() {
        prefsController().clearPref("refreshToken");
    }

    /**
     * Username Related Methods
     */

    public String getUsername() {
        return prefsController().getPrefString("Username", "");
    }

    public void setUsername(String username) {
        prefsController().setPrefString("Username", username);
    }

    public boolean isUsernameSet() {
        return prefsController().hasPref("Username");
    }

    /**
     * Makes the same choice as addStandardHeaders but returns only the value; it reads mLoginType
     * directly, which gives the same result because an unset type is never oauth2.
     */
    public String getAuthorizationHeader() {
        String authorizationHeader = null;

        if (kLoginTypeOAuth.equals(this.mLoginType)) {
            authorizationHeader = getTokenType() + " " + getAccessToken();

        } else {
            //Token key is the otagToken
            authorizationHeader = getOtagToken();
        }

        return authorizationHeader;
    }

    public JSONObject getAuthorizationObject() throws JSONException {
        String authorizationHeader = getAuthorizationHeader();

        JSONObject authObj = new JSONObject();
        // The key matches the value: an oauth2 session gives {"Authorization":"Bearer abc"}, and
        // any other gives {"otagtoken": token}.
        String authType = isOAuthSession() ? AUTHORIZATION : OTAG_TOKEN_HEADER;
        authObj.put(authType, authorizationHeader);
        return authObj;
    }

    public boolean isOAuthSession() {
        return kLoginTypeOAuth.equals(this.mLoginType);
    }

    /**
     * Only Wi-Fi and mobile networks count as online; a null network or any other type, such as
     * Ethernet, counts as offline.
     */
    public boolean calculateNetworkState(NetworkInfo activeNetwork) {
        return (activeNetwork != null &&
                (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                        activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        );
    }

    /**
     * Updates mIsOnline as a side effect; when no ConnectivityManager is available it returns
     * false and leaves mIsOnline as it was.
     */
    public boolean testNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            boolean online = calculateNetworkState(connMgr.getActiveNetworkInfo());
            this.setOnline(online);
            return online;
        }
        return false;
    }

    public void testConnectionChange(final Activity activity, final TestConnectionCallback callback) {
        // Read before testNetworkConnection overwrites mIsOnline, so a drop from online to offline
        // can be detected below.
        boolean wasOnline = isOnline();
        boolean isConnected = testNetworkConnection(activity);

        // An offline session whose network has come back: fetch the OTDS login URL, then
        // reauthenticate, and on success push the client profile before completing.
        if (isSignedInOffline() && isConnected) {
            final SessionController sessionController = this;
            OtdsController otdsController = new OtdsController();

            // Fetch the OTDS login URL, then re-authenticate now that the network is back.
            otdsController.getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {
                @Override
                public void onRequestComplete() {
                    reauthenticate(activity, new ReauthenticationCallback() {
                        @Override
                        public void onSuccess() {
                            new ClientProfileController(sessionController).sendClientData(null);
                            callback.onComplete();
                        }

                        @Override
                        public void onFail() {
                            callback.onComplete();
                        }
                    });
                }

                @Override
                public void onRequestError() {
                    callback.onComplete();
                }
            });
        } else {
            // A user signed in online whose network is gone is told so (offline, or signed out on dismiss).
            if (wasOnline && !isConnected && isSignedInOnline()) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the dialog is started from the
                // application context rather than from an activity.
                application().startActivity(new Intent(application(), NetworkLostDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            callback.onComplete();
        }
    }

    /**
     * Debounces network changes: each call cancels the pending timer, so one broadcast goes out 20
     * s after the last call. Calls at 0 s and 5 s give a single broadcast at 25 s.
     */
    public void updateNetworkStatus() {
        if (mNetworkChangedTimer != null) {
            mNetworkChangedTimer.cancel();
        }
        //Wait before reporting an update after each change is received
        mNetworkChangedTimer = new Timer();
        mNetworkChangedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                broadcastConnectStateChange();
            }
        }, kNetworkChangeTimeout);
    }

    private void broadcastConnectStateChange() {
        Intent intent = new Intent();
        intent.setAction(ACTION_CONNECT_STATUS_CHANGED);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(application());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current launch URL as the "launchUrl" extra under ACTION_DEEP_LINK_RECEIVED, and
     * only within this app through LocalBroadcastManager.
     */
    private void broadcastLaunchUrl() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(ACTION_DEEP_LINK_URL, mLaunchURL);
        intent.putExtras(bundle);
        intent.setAction(ACTION_DEEP_LINK_RECEIVED);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(application());
        broadcaster.sendBroadcast(intent);
    }

    public void resetFirstLogin() {
        prefsController().clearPref("NotFirstLogin");
    }

    /**
     * Sends the client profile without waiting; success or failure is only logged.
     */
    public void sendClientProfile() {
        ClientProfileController controller = new ClientProfileController(this);

        // Send the client profile.
        controller.sendClientData(new ClientProfileController.ClientProfileControllerCallback() {
            @Override
            public void onSuccess() {
                DebugLog.d(TAG, "sendClientProfile sent successfully");
            }

            @Override
            public void onError(String error) {
                DebugLog.d(TAG, "sendClientProfile error: " + error);
            }
        });
    }

    /**
     * Loads the locally saved notifications first and reports to the caller, then fetches from the
     * gateway; the poll timer starts only after that fetch succeeds. If the local load fails, the
     * caller still completes, but no gateway fetch or polling starts.
     */
    public void loadNotifications(final NotificationsController.NotificationsLoadedCallback callback) {

        NotificationsController.NotificationsLoadedCallback timerCallback = new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                startNotificationPollTimer();
            }

            @Override
            public void onError() {
                // Nothing to do here.
            }
        };

        final NotificationsController.NotificationsLoadedCallback timerCb = timerCallback;

        // Load notifications saved for this user locally
        notificationsController().loadNotificationList(new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                // Signal the caller that the local list has been loaded.
                callback.onComplete();

                // Populate from the gateway.
                notificationsController().loadListFromGateway(timerCb);
            }

            @Override
            public void onError() {
                // "Normal" callback completes, to allow sync call to completion.
                callback.onComplete();
            }
        });
    }

    /**
     * When online, restarts a one-shot 30,000 ms delay before searching for the gateway. When
     * offline, cancels any pending search and marks the gateway unseen.
     */
    public void startGatewayReachabilityTimer() {
        if (!isOnline()) {
            stopGatewayReachabilityTimer();
            this.setCanSeeGateway(false);
        } else {
            stopGatewayReachabilityTimer();
            mGatewayTimer = new Timer();

            // Wait 30 seconds before trying to find the gateway.
            mGatewayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    GatewayReachabilityController.getInstance().searchForGateway();
                }
            }, 1000 * 30);
        }
    }

    public void stopGatewayReachabilityTimer() {
        if (mGatewayTimer != null) {
            mGatewayTimer.cancel();
            mGatewayTimer = null;
        }

    }

    /**
     * Sets LOGGEDIN without touching tokens or expiry, so isSessionValid still depends on the
     * expiry already stored.
     */
    public void completeSigninProcess() {
        this.setSessionState(SessionState.LOGGEDIN);
    }

    /**
     * Fetch the gateway API version and save it in preferences as apiVersion.
     */
    public void updateGatewayVersion() {
        String gatewayServer[] = new String[2];
        // The server address comes straight from the "ServerAddress" preference rather than
        // through ServerController as the login does.
        gatewayServer[0] = AWContainerApp.mPrefsController.getPrefString("ServerAddress", "");
        gatewayServer[1] = "/version/api";
        final HttpRequestTask httpRequestTask = new HttpRequestTask();
        httpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult httpRequestResult) {
                if (httpRequestResult.getResponseBody() != null) {
                    try {
                        JSONObject jsonUrl = new JSONObject(httpRequestResult.getResponseBody());
                        String version = jsonUrl.getString("version");
                        // An empty version leaves the saved apiVersion unchanged; a response
                        // without a "version" key throws, and the exception is only logged.
                        if (!version.isEmpty()) {
                            AWContainerApp.mPrefsController.setPrefString("apiVersion", version);
                        }
                    } catch (JSONException jsonException) {
                        DebugLog.d(TAG, "Unable to process gateway api." + jsonException.getMessage());
                    }
                }
            }
        });
        httpRequestTask.execute(new String[]{TextUtils.join("", gatewayServer), "GET", "", "", "", "", "true"});
    }
}
