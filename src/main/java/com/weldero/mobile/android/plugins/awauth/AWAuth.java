/*
 * Cordova plugin that gives web apps the gateway URL, the online status, an OTDS SSO ticket and
 * the current session's authentication data. execute resolves the app name from the host activity
 * and runs each action on Cordova's thread pool. Authentication requests wait in
 * mPendingCallbacks. authenticate either answers at once for a valid session or starts a refresh
 * through SessionController, and that refresh ends in sendAuthResponse, either from its callback
 * or from onActivityResult when a sign-in activity returns. replyPending then empties the queue,
 * so requests made at the same time share one result.
 */
package com.weldero.mobile.android.plugins.awauth;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.OtdsSsoTicketController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.CommonAccess;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AWAuth extends CordovaPlugin {
    private static final String TAG = AWAuth.class.getSimpleName();

    private static final String AUTHENTICATE = "authenticate";
    private static final String GATEWAY = "gateway";
    private static final String ONLINE = "online";
    private static final String AUTH_OBJECT = "authobject";
    private static final String OTDS_SSO_TICKET = "otdsssoticket";

    /**
     * Set on every execute and returned to SessionController through
     * AuthRefreshCallback.getActivity, so a refresh uses the activity of the most recent call.
     */
    private Activity mActivity = null;
    private CallbackContext mCallbackContext = null;
    /**
     * Callers waiting for an authentication result. execute adds to it, and replyPending empties
     * it from pool or activity-result threads, so every access locks the list itself.
     */
    private final List<CallbackContext> mPendingCallbacks = new ArrayList<>();

    private String mAppName;

    /**
     * These shared AWContainerApp objects are captured when the plugin is created, so later
     * reassignments of those static fields are not seen here.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;
    private ServerController mServerController = new ServerController();
    private UserDataModel mUserData = AWContainerApp.mUserData;
    private OtdsLoginUrlModel mOtdsLoginModel = AWContainerApp.mOtdsLoginUrlData;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        mActivity = cordova.getActivity();
        // Modal web views and app views both expose getAppName, and the name is used later to
        // build sharedDocumentUrl in the auth reply.
        mAppName = (mActivity.getClass().equals(ModalAppWebviewActivity.class))
                ? ((ModalAppWebviewActivity)mActivity).getAppName()
                : ((AppViewActivity)mActivity).getAppName();
        if (GATEWAY.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(mServerController.getServer());
                }
            });
            return true;
        } else if (ONLINE.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    sendOnlineStatus(callbackContext);
                }
            });
            return true;
        } else if (AUTHENTICATE.equals(action) || AUTH_OBJECT.equals(action)) {
            // Every pending caller is answered by authenticate and sendAuthResponse, also when the sign-in screen's result comes back; the
            // other actions answer their own callback, so that calls made at once don't take each other's answers.
            mCallbackContext = callbackContext;
            synchronized (mPendingCallbacks) {
                mPendingCallbacks.add(callbackContext);
            }
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    authenticate(args);
                }
            });
            return true;
        } else if (OTDS_SSO_TICKET.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getOtdsSsoTicket(callbackContext);
                }
            });

            return true;
        } else {
            return false;
        }
    }

    private void authenticate(CordovaArgs args) {
        // Stays false when argument 0 is missing, null or cannot be read as a boolean, and a parse
        // failure is only logged.
        Boolean forceRefresh = false;
        if(!args.isNull(0)) {
            try {
                forceRefresh = args.getBoolean(0);
            } catch (JSONException e) {
                DebugLog.d(TAG, String.format("AWAuth.authentication parameter exception: %s", e.getLocalizedMessage()));
            }
        }

        // A forced refresh runs even when the session is valid. For example, authenticate(true)
        // refreshes, while authenticate() on a valid session replies at once with the current
        // data.
        if (forceRefresh || !mSessionController.isSessionValid()) {
            // Cleared again in onRefresh, in onError and in sendAuthResponse, so every way a
            // refresh can finish resets the flag.
            mSessionController.setIsReauthenticating(true);
            mSessionController.beginAuthenticationRefresh(
                    forceRefresh,
                    new SessionController.AuthRefreshCallback() {
                        @Override
                        public Activity getActivity() {
                            return mActivity;
                        }

                        @Override
                        public CordovaPlugin getPlugin() {
                            return AWAuth.this;
                        }

                        @Override
                        public void onRefresh(SessionController.SessionState newState) {
                            mSessionController.setIsReauthenticating(false);
                            sendAuthResponse(newState == SessionController.SessionState.LOGGEDIN);
                        }

                        @Override
                        public void onError(String errMsg) {
                            mSessionController.setIsReauthenticating(false);
                            // The error goes to every queued caller, not only the one whose call
                            // started this refresh.
                            replyPending(null, errMsg);
                        }
                    });
        } else {
            sendAuthResponse(true);
        }
    }

    private void sendOnlineStatus(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isOnline()));
    }

    private boolean isOnline() {
        // Offline mode wins over connectivity: a session working offline reports false even when
        // the network is up.
        return !mSessionController.isWorkingOffline() && mSessionController.isOnline();
    }

    private void getOtdsSsoTicket(CallbackContext callbackContext) {
        String otdsTicket;

        // OAuth sessions get an SSO ticket from the OTDS token endpoint, while other signed-in
        // sessions use the ticket held by the session.
        if (mSessionController.isOAuthSession() && mSessionController.isSignedInOnline()
                && mSessionController.isSessionValid()) {
            otdsTicket = OtdsSsoTicketController.getOtdsSsoTicket();

            // A cached ticket answers at once and skips the network request.
            if (otdsTicket != null) {
                callbackContext.success(otdsTicket);
                return;
            }

            HttpRequestTask http = new HttpRequestTask();
            String url = OtdsSsoTicketController.getOtdsSsoTicketUrl(mOtdsLoginModel.getLoginUrl());
            // The request body combines the login model's client id with the stored refresh token,
            // which is swapped for a new ticket.
            JSONObject body = OtdsSsoTicketController.getOtdsSsoTicketParameters(
                    mOtdsLoginModel.getClientId(),
                    OtdsSsoTicketController.getRefreshToken());

            new OtdsSsoTicketController().getOtdsSsoTicketFromEndpoint(
            http,
            url,
            body,
            new OtdsSsoTicketController.OtdsTicketCallback() {
                @Override
                public void success(JSONObject result) {
                    try {
                        // Checks run in order: an explicit server error, then the three required
                        // fields, then the token type. The first check that fails becomes the
                        // reply.
                        if (!result.isNull("error")) {
                            callbackContext.error(result.getString("error"));
                            return;
                        }

                        if (result.isNull("token_type") ||
                                result.isNull("refresh_token") ||
                                result.isNull("access_token")) {
                            callbackContext.error("Response did not include required properties");
                            return;
                        }

                        if (!"OTDSSSO".equals(result.getString("token_type"))) {
                            callbackContext.error("Response ticket was not of type: OTDSSSO");
                            return;
                        }

                        // The rotated refresh token and the new ticket are both stored before the
                        // reply, so the next call returns the cached ticket without a request.
                        OtdsSsoTicketController.setRefreshToken(result.getString("refresh_token"));
                        String otdsSsoTicket = result.getString("access_token");
                        OtdsSsoTicketController.setOtdsSsoTicket(otdsSsoTicket);
                        callbackContext.success(otdsSsoTicket);
                    } catch (JSONException e) {
                        callbackContext.error(e.getLocalizedMessage());
                    }
                }

                @Override
                public void error(String errorMessage) {
                    callbackContext.error(errorMessage);
                }
            });
        } else if (mSessionController.isSignedInOnline() && mSessionController.isSessionValid()) {
            otdsTicket = mSessionController.getOtdsTicket();
            if (otdsTicket != null) {
                callbackContext.success(otdsTicket);
            } else {
                callbackContext.error("No OTDS Ticket available");
            }
        } else {
            callbackContext.error("No online session");
        }
    }

    private boolean isNonEmptyString(String s) {
        // The literal text "null" counts as empty along with null and "", so such values are left
        // out of the auth reply.
        return s != null && s.length() > 0 && !"null".equals(s);
    }

    private void sendAuthResponse(boolean isSuccess) {
        // Also covers the paths that reach here without a refresh callback, such as a valid
        // session or onActivityResult.
        mSessionController.setIsReauthenticating(false);

        if (isSuccess) {
            JSONObject cbData = new JSONObject();

            try {
                JSONObject authData = new JSONObject();
                JSONObject authResponse = mSessionController.getAuthResponse();

                if (authResponse != null) {
                    authData.put("authResponse", authResponse);

                    // Any "addtl" object from the auth response is copied to the top level of the
                    // reply, next to authData.
                    if (!authResponse.isNull("addtl")){
                        cbData.put("addtl", authResponse.getJSONObject("addtl"));
                    }
                }
                // Token and user fields are added only when non-empty, so web content sees a
                // missing key rather than an empty or "null" string. The keys after these are put
                // without that check.
                setIfNonEmpty(authData, "accessToken", mSessionController.getAccessToken());
                setIfNonEmpty(authData, "tokenType", mSessionController.getTokenType());
                setIfNonEmpty(authData, "otagtoken", mSessionController.getOtagToken());
                // OAuth sessions report the cached SSO ticket, and other sessions report the
                // session's OTDS ticket.
                setIfNonEmpty(authData, "otdsticket", mSessionController.isOAuthSession()
                    ? OtdsSsoTicketController.getOtdsSsoTicket() : mSessionController.getOtdsTicket());
                setIfNonEmpty(authData, "firstName", mUserData.firstName);
                setIfNonEmpty(authData, "lastName", mUserData.lastName);
                setIfNonEmpty(authData, "fullName", mUserData.userName);
                setIfNonEmpty(authData, "email", mUserData.email);
                setIfNonEmpty(authData, "userId", mUserData.userID);
                setIfNonEmpty(authData, "title", mUserData.title);
                setIfNonEmpty(authData, "phone", mUserData.phone);
                authData.put("clientId", mSessionController.getClientId());
                authData.put("gatewayUrl", mServerController.getServer());
                authData.put("sharedDocumentUrl", CommonAccess.getFileStorageLocationForApp(mAppName));
                authData.put("loginType", mSessionController.getLoginType());
                authData.put("authorizationHeader", mSessionController.getAuthorizationObject());
                cbData.put("authData", authData);

                // refresh the webview cookies for app views
                if(cordova.getActivity() instanceof AppViewActivity) {
                    AWContainerApp.updateWebViewCookies();
                }
            } catch (JSONException e) {
                // A JSON failure is only logged. Callers still receive cbData holding whatever was
                // put before the failure.
                DebugLog.d(TAG, "Authenticate", e);
            }

            replyPending(cbData, null);
        } else {
            replyPending(null, "Unable to authenticate user.");
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == SessionController.AUTH_REFRESH_REQUEST) {
            // Are we completing the login?
            if ("otds".equals(mSessionController.getLoginType())) {
                // Need to get the OTDS ticket now. Call the regular login sequence.
                mSessionController.doLogin(
                    null,
                    null,
                    mSessionController.getLoginType(),
                    new SessionController.NormalLoginCompleteCallback() {
                        @Override
                        public void onSuccess() {
                            sendAuthResponse(true);
                        }

                        @Override
                        public void onError(String errMsg) {
                            sendAuthResponse(false);
                        }
                    });
            } else {
                // Any result other than RESULT_OK, such as a cancelled sign-in, becomes the
                // generic "Unable to authenticate user." failure.
                sendAuthResponse(resultCode == Activity.RESULT_OK);
            }
        } else {
            // A result for any other request code still fails every pending authentication caller.
            replyPending(null, "Error during authentication attempt.");
        }
    }

    private void replyPending(JSONObject data, String errMsg) {
        List<CallbackContext> pending;
        synchronized (mPendingCallbacks) {
            // The list is copied and cleared under the lock and answered outside it, so a caller
            // added during the replies waits for the next result instead of being answered twice.
            pending = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
        }
        for (CallbackContext cb : pending) {
            if (data != null) {
                cb.success(data);
            } else {
                cb.error(errMsg);
            }
        }
    }

    private void setIfNonEmpty(
        JSONObject target,
        String key,
        String value) throws JSONException {
        if (isNonEmptyString(value)) {
            target.put(key, value);
        }
    }
}
