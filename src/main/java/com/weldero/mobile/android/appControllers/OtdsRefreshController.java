/*
 * Logs an OAuth2 user back in with a stored refresh token and no user input. canAutoAuthenticate
 * checks, in order: online, MDM policy allows stored passwords, login type oauth2, a non-empty
 * username, then a stored refresh token whose saved password has not expired. otdsRefreshLogin
 * posts a form-encoded refresh_token grant to the token URL derived from the stored login URL. The
 * reply goes to OAuthTokenRequestController, which stores the new tokens; the outcome reaches the
 * callback given to otdsRefreshLogin.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

public class OtdsRefreshController {
    private OAuthTokenRequestController mOAuthTokenRequestController = new OAuthTokenRequestController();
    private OtdsController mOtdsController = new OtdsController();
    
    /**
     * Set by otdsRefreshLogin and used on every outcome path, including the later network reply.
     */
    private otdsRefreshCallback mCallback = null;

    public Boolean canAutoAuthenticate() {
        // Can connect to the network?
        if (!sessionController().isOnline()) {
            return false;
        }
        
        // Is storing the password allowed?
        if (!mdmPolicyDataModel().canStorePassword) {
            return false;
        }
        
        // Login type OAUTH2?
        if (!"oauth2".equals(sessionController().getLoginType())) {
            return false;
        }
        
        // Has the user entered a username?
        if (sessionController().getUsername().length() == 0) {
            return false;
        }
        
        // Checked last because it also consults the MDM policy controller for password expiry.
        return isRefreshTokenValid();
    }
    
    public void otdsRefreshLogin(otdsRefreshCallback callback) {
        mCallback = callback;

        String refreshToken = refreshToken();
        // With a null or empty token, the error is reported at once and no request is sent.
        if (refreshToken.length() > 0) {
            String username = sessionController().getUsername(); 
            
            // %1s to %5s are width specifiers, not positions. Arguments are used in order, a null
            // becomes "null" and an empty value is padded to one space. Values are URL-encoded
            // before insertion, but for the return URI, which comes encoded.
            String bodyFormat = "grant_type=%1s&client_id=%2s&username=%3s&redirect_uri=%4s&refresh_token=%5s";
            String body = String.format(bodyFormat, "refresh_token", Uri.encode(otdsLoginUrlData().getClientId()), Uri.encode(username), mOtdsController.getReturnUri(), Uri.encode(refreshToken));
            // Only the last occurrence of "login" is replaced, e.g. /otdsws/login becomes
            // /otdsws/oauth2/token.
            String url = OtdsSsoTicketController.getOtdsSsoTicketUrl(otdsLoginUrlData().getLoginUrl());
            
            // The body from the format above goes out as form data; the token URL comes from the
            // stored login URL.
            doRefresh(url, body);
        } else {
            mCallback.onRefreshError("No refresh token");
        }
    }
    
    private SessionController sessionController() {       
        return AWContainerApp.mSessionController;
    }
    
    private OtdsLoginUrlModel otdsLoginUrlData() {
        return AWContainerApp.mOtdsLoginUrlData;
    }
    
    private MdmPolicyDataModel mdmPolicyDataModel() {
        return AWContainerApp.mMdmPolicyDataModel;
    }
    
    /**
     * Null is mapped to "" so callers can test length() without a null check.
     */
    private String refreshToken() {
        String result = sessionController().getRefreshToken();
        
        if (result == null) {
            result = "";
        }
        
        return result;
    }
    
    private Boolean isRefreshTokenValid() {
        MDMPolicyController mdmPolicyController = MDMPolicyController.getInstance();
        
        // Both conditions are needed: a token must be stored and the saved password must not have
        // expired.
        if (refreshToken().length() > 0 && mdmPolicyController.savedPasswordHasNotExpired()) {
            return true;
        } else {
            return false;
        }
    }

    
    private void doRefresh(String url, String body) {
        HttpRequestTask task = new HttpRequestTask();
        
        task.setCallback(new HttpRequestTask.HttpRequestCallback() {
            public void OnComplete(HttpRequestResult result) {
                handlePostResponse(result);
            }
        });
        
        task.executeTask(url, "POST", body, "application/x-www-form-urlencoded", "", "", "true");
    }
    
    private void handlePostResponse(HttpRequestResult result) {       
        // A new callback wraps each reply, translating the token controller's outcome into this
        // class's callback.
        mOAuthTokenRequestController.handlePostResponse(result, new OAuthTokenRequestController.OAuthTokenRequestCallback() {            
            @Override
            public void onRequestComplete() {
                onRefreshComplete();
            }
            
            @Override
            public void onErrorComplete(String error) {
                mCallback.onRefreshError(error);
            }
        });
    }
    
    /**
     * Reached only after OAuthTokenRequestController has stored the tokens and set LOGGEDIN; the
     * state is set again here before the caller is told.
     */
    private void onRefreshComplete() {
        sessionController().setSessionState(SessionController.SessionState.LOGGEDIN);
        mCallback.onRefreshComplete();
    }
    
    // Callback interface
    public interface otdsRefreshCallback {
        public void onRefreshComplete();
        public void onRefreshError(String error);
    }        
}
