/*
 * Finds out how the app should log in by asking the server for its login URL, and stores the
 * result in the shared session controller and login URL model. getOtdsLoginUrl keeps the callback
 * and sends a GET to the server's loginurl endpoint. handleLoginUrlResponse parses the reply and
 * picks a login type of normal, anonymous, oauth2, otds or offline; for the two web types it
 * builds and stores the login query string. For otds and oauth2 the login page is probed with
 * isLoginPageReachable before the callback completes. A failed probe, unreadable JSON or null body
 * resets everything to offline and reports an error. validateOtdsUrl is a separate HEAD check that
 * reports only whether the status was 200.
 */
package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.HttpServerRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OtdsController {

    private static final String TAG = OtdsController.class.getSimpleName();
    /**
     * Replaced by each getOtdsLoginUrl call and read when responses arrive, so only the latest
     * caller is notified.
     */
    private OtdsController.LoginUrlCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    /**
     * Already percent-encoded so it can go straight into a query string; getReturnUri fills
     * {SCHEME} and {METHOD}.
     */
    private static final String RETURN_URI = "{SCHEME}%3A%2F%2F%3Faction%3Dauth%26method%3D{METHOD}";

    // Query string for OTDS login.
    private static final String OTDS_QUERYSTRING = "&RFA=%3A{RETURN_URI}";

    // This is the query string for using OAuth. 
    private static final String OAUTH_QUERYSTRING = "response_type=code&client_id={CLIENTID}&redirect_uri={RETURN_URI}";

    // Resource Id query string portion
   private static final String RESOURCEID_QUERYSTRING = "&scope=resource:{RESOURCEID}";

    /**
     * Lets handleLoginUrlResponse wait for the page probe before reporting to mCallback.
     */
    private interface LoginPageReachableCallback {
        void onSuccess();

        void onError();
    }


    public interface ValidateUrlCallback {
        void onComplete(boolean isValid);
    }

    // Callback interface
    public interface LoginUrlCallback {
        public void onRequestComplete();

        public void onRequestError();
    }

    // Response keys
    public static final String RESPONSE_LOGIN_URL = "loginUrl";
    public static final String RESPONSE_CLIENT_ID = "clientId";
    public static final String RESPONSE_RESOURCE_ID = "resourceId";
    public static final String RESPONSE_SUPPORTS_ANONYMOUS_ACCESS = "supportsAnonymousAccess";

    private SessionController sessionController() {

        return AWContainerApp.mSessionController;
    }


    public String getUrlScheme() {

        return AWContainerApp.Application.getResources().getString(R.string.general_build_properties_custom_uri_scheme);
    }


    public String getReturnUri() {

        // {METHOD} is the current login type, so this must run after setLoginType;
        // handleLoginUrlResponse fills the return URI only after setting oauth2 or otds.
        return RETURN_URI.replace("{SCHEME}", getUrlScheme()).replace("{METHOD}", sessionController().getLoginType());
    }



    public void getOtdsLoginUrl(OtdsController.LoginUrlCallback callback) {

        mCallback = callback;
        getOtdsUrl();
    }


    private void getOtdsUrl() {

        try {
            // The parts are joined with no separator, so the server string is used exactly as
            // returned, followed by the path.
            String[] urlParts = {mServerController.getServer(), "/v3/admin/auth/loginurl"};

            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {

                public void OnComplete(HttpRequestResult result) {

                    handleLoginUrlResponse(result);
                }
            });

              task.execute(new String[] {TextUtils.join("", urlParts), "GET", "", "", "", "", "true"});

        } catch (Exception e) {

            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }



    public void handleLoginUrlResponse(HttpRequestResult result) {
        // A null body skips parsing and takes the final else branch, which sets offline and
        // reports an error.
        if (result.getResponseBody() != null) {
            boolean parseFailed = false;
            try {
                try {
                    // Set to true before parsing; the catch sets it back to false when the body is
                    // not valid JSON.
                    AWContainerApp.mSessionController.setCanSeeGateway(true);
                    JSONObject json = new JSONObject(result.getResponseBody());

                    // Runs before any field of this reply is stored, so every value set below
                    // comes from this response.
                    AWContainerApp.mOtdsLoginUrlData.reset();

                    // The login URL counts as absent when the key is missing, JSON null or the
                    // literal string "null".
                    if (json.isNull(RESPONSE_LOGIN_URL) ||
                            json.getString(RESPONSE_LOGIN_URL) == null ||
                            json.getString(RESPONSE_LOGIN_URL).equals("null")) {
                        // No login URL - normal login; a login URL without a client id is OTDS
                        sessionController().setLoginType("normal");
                    } else {
                        AWContainerApp.mOtdsLoginUrlData.setLoginUrl(json.getString(RESPONSE_LOGIN_URL));
                        // A missing or null supportsAnonymousAccess is stored as false.
                        if (!json.isNull(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS)) {
                            AWContainerApp.mSessionController.setSupportsAnonymousAccess(json.getBoolean(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS));
                        } else {
                            AWContainerApp.mSessionController.setSupportsAnonymousAccess(false);
                        }

                        // Setting the login type for anonymous users
                        if (AWContainerApp.mSessionController.getSupportsAnonymousAccess() && AWContainerApp.appConfig.getIsAnonymousUser()) {
                            // Chosen only when the server supports anonymous access and the app
                            // config marks the user as anonymous; no query string is stored on
                            // this path.
                            sessionController().setLoginType("anonymous");
                        } else {
                            String qs = "";
                            // Same three-way absence test as for the login URL. Example: clientId
                            // "abc" and resourceId "r1" give
                            // "response_type=code&client_id=abc&redirect_uri={RETURN_URI}&scope=resource:r1"
                            // before the return URI is filled in.
                            if (!json.isNull(RESPONSE_CLIENT_ID) && json.getString(RESPONSE_CLIENT_ID) != null && !json.getString(RESPONSE_CLIENT_ID).equals("null")) {
                                // Let's use OAuth
                                sessionController().setLoginType("oauth2");
                                AWContainerApp.mOtdsLoginUrlData.setClientId(json.getString(RESPONSE_CLIENT_ID));

                                qs = OAUTH_QUERYSTRING.replace("{CLIENTID}", AWContainerApp.mOtdsLoginUrlData.getClientId());

                                // resource id
                                if (!json.isNull(RESPONSE_RESOURCE_ID) && json.getString(RESPONSE_RESOURCE_ID) != null && !json.getString(RESPONSE_RESOURCE_ID).equals("null")) {
                                    AWContainerApp.mOtdsLoginUrlData.setResourceId(json.getString(RESPONSE_RESOURCE_ID));
                                    qs += RESOURCEID_QUERYSTRING.replace("{RESOURCEID}", AWContainerApp.mOtdsLoginUrlData.getResourceId());
                                }
                            } else {
                                // Use OTDS querystring
                                sessionController().setLoginType("otds");
                                // Without a client id, the OTDS query string is used; it also
                                // carries only the {RETURN_URI} placeholder.
                                qs = OTDS_QUERYSTRING;
                            }

                            // It will either be OTDS or OAuth
                            qs = qs.replace("{RETURN_URI}", getReturnUri());

                            // We have our query string - now we need to store this
                            AWContainerApp.mOtdsLoginUrlData.setLoginUrlQueryString(qs);
                        }
                    }

                } catch (JSONException e) {

                    // An unreadable reply is handled like a missing one.
                    DebugLog.d(TAG, "Unable to process loginUrl:" + e.getMessage());
                    // The state is reset to match the null-body case: gateway unreachable, type
                    // offline, client id and login URL cleared. parseFailed makes the finally
                    // block report an error.
                    e.printStackTrace();
                    parseFailed = true;
                    AWContainerApp.mSessionController.setCanSeeGateway(false);
                    sessionController().setLoginType("offline");
                    AWContainerApp.mOtdsLoginUrlData.setClientId(null);
                    AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
                }
            } finally {

                // The finally block runs after both the parsed and the failed path; with no
                // callback set, the state is still updated but nobody is told.
                if (mCallback != null) {
                    // Parse failure reports an error at once. Only otds and oauth2 need the page
                    // probe; normal and anonymous complete immediately.
                    if (parseFailed) {
                        mCallback.onRequestError();
                    } else if ("otds".equals(sessionController().getLoginType()) || "oauth2".equals(sessionController().getLoginType())) {

                        // Check if the the URL is reachable
                        isLoginPageReachable(new LoginPageReachableCallback() {
                            @Override
                            public void onSuccess() {

                                // mCallback is read when the probe answers, so a newer
                                // getOtdsLoginUrl call in between receives this result.
                                mCallback.onRequestComplete();
                            }

                            @Override
                            public void onError() {
                                // Mark the Website as not reachable
                                AWContainerApp.mSessionController.setCanSeeGateway(false);
                                // Same offline reset as for a parse failure, so the stored state
                                // matches the error reported.
                                sessionController().setLoginType("offline");
                                AWContainerApp.mOtdsLoginUrlData.setClientId(null);
                                AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
                                mCallback.onRequestError();
                            }
                        });
                    } else {
                        mCallback.onRequestComplete();
                    }

                }
            }
        }
        else {
            // Failing to get a login URL is an automatic error
            AWContainerApp.mSessionController.setCanSeeGateway(false);

                sessionController().setLoginType("offline");

            AWContainerApp.mOtdsLoginUrlData.setClientId(null);
            AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
            if (mCallback!=null) {
                mCallback.onRequestError();
            }
        }
    }



    public void validateOtdsUrl(String url, final ValidateUrlCallback callback) {

        try {
            HttpServerRequestTask task = new HttpServerRequestTask();

            task.setCallback(new HttpServerRequestTask.HttpRequestCallback() {
                public void OnComplete(HttpRequestResult result) {
                    // Only an exact 200 gives true; any other status, including a redirect or a
                    // failed request, gives false.
                    callback.onComplete((result.getResponseCode() == HttpURLConnection.HTTP_OK));
                }
            });

            // HEAD fetches just the status, which is all the callback uses.
            task.execute(new String[]{url, "HEAD", "", "", "", "", "true"});

        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }

    private void isLoginPageReachable(final LoginPageReachableCallback callback) {

        SessionController sessionController = AWContainerApp.mSessionController;
        OtdsLoginUrlModel otdsLoginUrlData = AWContainerApp.mOtdsLoginUrlData;

        // Query string with the user name filled in
        String rfaValue = otdsLoginUrlData.getLoginUrlQueryString().replace("{USERNAME}", sessionController.getUsername());

        // Append the query string to the login URL
        String rfaUrl = otdsLoginUrlData.getLoginUrl() + "?" + rfaValue + "&otdsauth=no-sso";
        // If the login URL already carries ?otdsauth=no-sso, the query string follows with "&" so
        // no second "?" or flag is added. Example: ".../login" becomes
        // ".../login?QS&otdsauth=no-sso", and ".../login?otdsauth=no-sso" becomes
        // ".../login?otdsauth=no-sso&QS".
        if (otdsLoginUrlData.getLoginUrl().contains("?otdsauth=no-sso")) {
            rfaUrl = otdsLoginUrlData.getLoginUrl() + "&" + rfaValue;

        }
        try {
            HttpRequestTask task = new HttpRequestTask();

            task.setCallback(new HttpRequestTask.HttpRequestCallback() {

                public void OnComplete(HttpRequestResult result) {
                    // A 401 still shows the page answered, so it counts as reachable along with
                    // 200.
                    if (result.getResponseCode() == HttpURLConnection.HTTP_OK ||
                            result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.onSuccess();

                    } else {
                        callback.onError();
                        DebugLog.d(TAG, "Status: " + result.getResponseCode() + "");
                        DebugLog.d(TAG, "Error: " + result.getErrorString());
                    }
                }
            });

            // A request that cannot be started is only logged below, and neither probe callback
            // runs.
            task.execute(new String[] {rfaUrl, "GET", "", "", "", "", "true"});

        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }
}
