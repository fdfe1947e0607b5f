/*
 * Helpers for exchanging a refresh token for an OTDS SSO ticket. The ticket itself is kept in app
 * preferences under one key, while the refresh-token accessors pass through to the session
 * controller. getOtdsSsoTicketParameters builds the grant as JSON, and
 * jsonObjectToUrlEncodedString turns it into a form body. getOtdsSsoTicketUrl maps a login URL to
 * the token URL. getOtdsSsoTicketFromEndpoint posts the body with a caller-supplied
 * HttpRequestTask and passes either the parsed JSON or an error message to its callback.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OtdsSsoTicketController {
    private static String TAG = OtdsSsoTicketController.class.getSimpleName();

    
    public static final String REQUEST_GRANT_TYPE = "grant_type";
    public static final String REQUEST_SCOPE = "scope";
    public static final String REQUEST_OTDS_SSO_TICKET = "otdsssoticket";
    public static final String REQUEST_CLIENT_ID = "client_id";
    public static final String REQUEST_REFRESH_TOKEN = "refresh_token";
    
    public static final String URL_LOGIN = "login";
    public static final String URL_OAUTH = "oauth2/token";
    
    public static final String TOKEN_TYPE_OTDS_SSO = "OTDSSSO";
    
    public static final String DATA_KEY_ACCESS_TOKEN = "access_token";
    public static final String DATA_KEY_TOKEN_TYPE = "token_type";
    public static final String DATA_KEY_REFRESH_TOKEN = "refresh_token";
    
    /**
     * Preference key shared by the get, set and remove ticket helpers.
     */
    static String KEY_OTDS_SSO_TICKET = "otds_sso_ticket";
    
    public static String getOtdsSsoTicket(){
        // Passes null as the fallback value to the preferences lookup.
        return AWContainerApp.mPrefsController.getPrefString(KEY_OTDS_SSO_TICKET, null);
    }
    
    public static void removeOtdsSsoTicket(){
        AWContainerApp.mPrefsController.clearPref(KEY_OTDS_SSO_TICKET);
    }
    
    public static void setOtdsSsoTicket(String ticket){
        AWContainerApp.mPrefsController.setPrefString(KEY_OTDS_SSO_TICKET, ticket);
    }
    
    public static String getRefreshToken(){
        return AWContainerApp.mSessionController.getRefreshToken();
    }
    
    public static void removeRefreshToken(){
        AWContainerApp.mSessionController.clearRefreshToken();
    }
    
    public static void setRefreshToken(String token){
        AWContainerApp.mSessionController.setRefreshToken(token);
    }
    
    public static JSONObject getOtdsSsoTicketParameters(String clientId, String refreshToken){
        JSONObject json = new JSONObject();
        try {
            // REQUEST_REFRESH_TOKEN serves here as the grant type value, so
            // grant_type=refresh_token.
            json.put(REQUEST_GRANT_TYPE, REQUEST_REFRESH_TOKEN);
            json.put(REQUEST_SCOPE, REQUEST_OTDS_SSO_TICKET);
            // With org.json, putting a null value removes the key, so a null client id or refresh
            // token leaves that pair out of the body.
            json.put(REQUEST_CLIENT_ID, clientId);
            json.put(REQUEST_REFRESH_TOKEN, refreshToken);
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return json;
    }
    
    /**
     * Only the last occurrence of "login" in the URL is replaced, the path segment.
     */
    public static String getOtdsSsoTicketUrl(String loginUrl){
        return loginUrl.replaceFirst(URL_LOGIN + "(?!.*" + URL_LOGIN + ")", URL_OAUTH);
    }
    
    /**
     * Joins pairs with "&", e.g. {grant_type:refresh_token, scope:otdsssoticket} gives
     * grant_type=refresh_token&scope=otdsssoticket. Keys and values are URL-encoded as UTF-8. An empty object
     * gives "". After an exception, the pairs built so far are returned.
     */
    public static String jsonObjectToUrlEncodedString(JSONObject parameters){
        Iterator<?> keys = parameters.keys();
        int index = 0;
        String result = "";
        try{        
            while( keys.hasNext() ){
                String key = keys.next().toString();
                // index is above zero only after the first pair, so "&" goes between pairs and
                // never in front.
                if(index >0) result = result + "&";
                // Values are turned into text with toString before encoding, e.g. the number 5
                // becomes "5".
                result = result  + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.get(key).toString(), "UTF-8");
                index++;
            }
        } catch (UnsupportedEncodingException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        
        return result;
    }
    
    public interface OtdsTicketCallback{
        void success(JSONObject result);
        void error(String error);
        
    }
    public void getOtdsSsoTicketFromEndpoint(HttpRequestTask requester, String url, JSONObject parameters, final OtdsTicketCallback ticketCallback){
        // The body is built once, before the request starts, from the parameters as they are at
        // this call.
        String postData = jsonObjectToUrlEncodedString(parameters);
        
        requester.setCallback(new HttpRequestTask.HttpRequestCallback() {
            public void OnComplete(HttpRequestResult result) {
                // Only status 200 is parsed. A 200 with a non-JSON body reports the parse error
                // message; any other status reports the result's error string.
                if(result.getResponseCode() == HttpURLConnection.HTTP_OK){
                    try {
                       JSONObject results = new JSONObject(result.getResponseBody());
                       ticketCallback.success(results);
                    }catch (JSONException e) {
                        ticketCallback.error(e.getLocalizedMessage());
                    }
                } else {
                    ticketCallback.error(result.getErrorString());
                }
            }
        });
        // The requester is supplied by the caller and gets its callback set just above, so it must
        // not have been started before this call.
        requester.executeTask(url, "POST", postData, "application/x-www-form-urlencoded", "", "");
    }
}
