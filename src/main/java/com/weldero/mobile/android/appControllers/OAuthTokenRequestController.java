/*
 * Turns the HTTP result of an OAuth token request into session state and a callback.
 * handlePostResponse stores the callback and sends an HTTP 200 reply to onPostSuccess, which
 * parses the JSON body; every other outcome goes to onPostFailure. On success the tokens go into
 * the shared session controller, the stored SSO ticket is removed and the session is marked logged
 * in. Only then does onRequestComplete fire.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenRequestController {
    
    private static final String TAG = OAuthTokenRequestController.class.getSimpleName();
    /**
     * Set on each handlePostResponse call and read by both private handlers, so those handlers may
     * only run after it has been assigned.
     */
    private OAuthTokenRequestCallback mCallback = null;
    
    // Callback interface
    public interface OAuthTokenRequestCallback {
        public void onRequestComplete();
        public void onErrorComplete(String error);
    }
    
    private void onPostFailure(String error) {
        
        mCallback.onErrorComplete(error);
    }
    
    private void onPostSuccess(String responseText) {
        
        try {
            JSONObject json = new JSONObject(responseText);
            
            // A present, non-null "error" member counts as a failure even with status 200; if
            // "error_description" is then missing, getString throws and the catch reports the
            // exception text instead.
            if (!json.isNull("error")) {
                mCallback.onErrorComplete(json.getString("error_description"));
                
            } else {
                String access_token;
                String token_type;
                
                // The refresh token is optional; when the reply has none, the one already stored
                // is kept.
                if (json.has("refresh_token")) {
                    String refresh_token = json.getString("refresh_token");
                    AWContainerApp.mSessionController.setRefreshToken(refresh_token);
                }
                
                // All three keys are required; a missing one throws into the catch, possibly after
                // a new refresh token was already stored above.
                access_token = json.getString("access_token");
                token_type = json.getString("token_type");
                long expires_in = json.getLong("expires_in");
                
                AWContainerApp.mSessionController.setOAuthModel(access_token, token_type, expires_in);
                // The callback runs last, so it already sees the new OAuth model, the cleared
                // ticket and the LOGGEDIN state.
                OtdsSsoTicketController.removeOtdsSsoTicket();
                AWContainerApp.mSessionController.setSessionState(SessionController.SessionState.LOGGEDIN);
                mCallback.onRequestComplete();
            }
            
        } catch (JSONException e) {
            DebugLog.d(TAG, "Login response JSON decode error on " + responseText, e);
            onPostFailure(e.toString());
        }
    }
    

    public void handlePostResponse(HttpRequestResult result, OAuthTokenRequestCallback callback) {
        
        String error;
        mCallback = callback;
        
        // A negative code means no HTTP status was received. Both non-200 paths build the same
        // message: the error string when hasError is true, otherwise the code as text, e.g. 404
        // gives "404".
        if (result.getResponseCode() >= 0) {
            if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
                onPostSuccess(result.getResponseBody());
                return;
                
            } else {
                error = !result.hasError() ? result.getResponseCode() + "" : result.getErrorString();
            }
            
        } else {
            error = !result.hasError() ? result.getResponseCode() + "" : result.getErrorString();
        }
        
        onPostFailure(error);
    }

}
