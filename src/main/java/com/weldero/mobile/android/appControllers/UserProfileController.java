/*
 * Fetches the user's profile with a GET request and reports the outcome through a callback.
 * requestUserProfile stores the callback and starts an HttpRequestTask, whose completion goes to
 * handleUserProfileResponse. That method either parses the body into a UserDataModel and calls
 * onSuccess, or calls onError with an error string. The callback is a single field, so a new
 * request or a setCallback call replaces the listener of any request still pending.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.UserDataModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class UserProfileController {

    private static final String TAG = "UserProfileController";

    public interface UserProfileControllerCallback {
        void onError(String errorString);

        void onSuccess(UserDataModel userData);
    }

    private HttpRequestTask mHttpRequestTask = null;
    private UserProfileControllerCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    private void onUserProfileFailure(String errorString) {
        this.mCallback.onError(errorString);
    }

    /***************************************************************************
     *
     * Operations between this and the UserDataModel should go here.
     *
     ***************************************************************************/
    private void onUserProfileSuccess(String response) {
        try {
            // Malformed JSON becomes an onError call carrying the parser's message instead of an
            // onSuccess call.
            JSONObject responseJSONObj = new JSONObject(response);
            UserDataModel userData = new UserDataModel();
            //Store key values
            userData.loadFromJSONObject(responseJSONObj);
            this.mCallback.onSuccess(userData);
        } catch (JSONException je) {
            DebugLog.d(TAG, "", je);
            onUserProfileFailure(je.getLocalizedMessage());
        }
    }

    public String getUserProfileUrl() {
        // With no stored server, this is just the bare path.
        return this.mServerController.getServer() + "/v3/admin/auth";
    }

    public void handleUserProfileResponse(HttpRequestResult result) {
        String error;
        // A negative code skips the status checks and reports the result's error string. Status
        // 403 becomes the concurrentSessionError key, and any other status except 200 also uses
        // the error string.
        if (result.getResponseCode() >= 0) {
            if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
                String response = result.getResponseBody();
                onUserProfileSuccess(response);
                return;
            } else if (HttpURLConnection.HTTP_FORBIDDEN == result.getResponseCode()) {
                error = "concurrentSessionError";
            } else {
                error = result.getErrorString();
            }
        } else {
            error = result.getErrorString();
        }
        this.onUserProfileFailure(error);
    }

    public boolean isDifferentUsername(String username, String profileUsername) {
        boolean different = false;
        //Both strings must be non-empty and unequal to be considered different.
        if (null != profileUsername && !profileUsername.isEmpty() && !StringUtil.isNullEmptyOrNullValue(username) && !username.equals(profileUsername)) {
            // Neither string is null or empty. Are they email addresses? Determine this by splitting the string on '@'.
            //Known possible formats: user@domain, user@domain@partner
            different = true;
            // Worked cases: "user1" against profile "user1@domain" equals the first piece, so not
            // different. "user1@domain" against "user1@domain@partner" fails the first-piece test
            // but equals the first two pieces joined again, so not different. A profile made only
            // of '@' splits into no pieces and stays different.
            String[] userNamePieces = profileUsername.split("@");
            if (userNamePieces.length > 0) {
                different = !username.equalsIgnoreCase(userNamePieces[0]);
            }
            if (different && userNamePieces.length == 3) {
                String newString = userNamePieces[0] + "@" + userNamePieces[1];
                different = !newString.equalsIgnoreCase(username);
            }
        }
        return different;

    }

    public void requestUserProfile(String url, final UserProfileControllerCallback callback) {
        this.mCallback = callback;

        this.mHttpRequestTask = new HttpRequestTask();
        this.mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(final HttpRequestResult result) {
                handleUserProfileResponse(result);
            }
        });
        this.mHttpRequestTask.executeTask(url, "GET", "", "", "", "");
    }

    public void setCallback(UserProfileControllerCallback callback) {
        this.mCallback = callback;
    }

}
