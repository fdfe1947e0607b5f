/*
 * Sends this device's client profile to the gateway and reports the outcome through a callback.
 * The profile is the session's login body with the client id added. It is first sent as a PUT to
 * the client's own address; a non-200 reply causes one fallback POST to the clients collection. A
 * second non-200 reply, or a reply with a negative response code, is reported through onError, and
 * a 200 reply through onSuccess.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientProfileController
{
   public interface ClientProfileControllerCallback
   {
      void onSuccess();
      void onError(String message);
   }

   private static final String TAG = ClientProfileController.class.getSimpleName();

   public static final String CLIENT_ID = "clientId";
   private static final String HTTP_POST = "POST";
   private static final String HTTP_PUT = "PUT";
   private HttpRequestTask mHttpRequestTask = null;
   /**
    * Set by sendClientData and used for every response that follows, including the one from the
    * fallback POST.
    */
   private ClientProfileControllerCallback mCallback = null;
   private ServerController mServerController = new ServerController();
   /**
    * Counts non-200 replies; handleClientResponse gives up once it reaches 2.
    */
   private int mErrorCount = 0;
   private SessionController mSessionController;

   public ClientProfileController( SessionController sessionController )
   {
      mSessionController = sessionController;
   }

   public String getClientId()
   {
      return mSessionController.getClientId();
   }

   public JSONObject getClientProfile()
   {
      JSONObject userProfile = new JSONObject();
      try
      {
         // If the login body cannot be built, the empty object created above is still sent, with
         // only the client id.
         userProfile = mSessionController.assembleLoginBody(null, null, mSessionController.getLoginType(), false);
      }catch( JSONException jse )
      {
         DebugLog.d(TAG, "Could not build client body", jse);
      }

      try
      {
         userProfile.put(CLIENT_ID, getClientId());
      }catch( JSONException jse )
      {
         DebugLog.d(TAG, "Add client Id ", jse);
      }

      return userProfile;
   }


   public String getUserProfilePostUrl()
   {
      return mServerController.getServer() + "/v3/admin/clients";
   }

   public String getUserProfilePutUrl(String clientId)
   {
      // The client id replaces the placeholder, giving for example "<server>/v3/admin/clients/abc"
      // for id "abc".
      return mServerController.getServer() + "/v3/admin/clients/{clientId}".replace("{clientId}", clientId);
   }

   public void sendClientData( ClientProfileControllerCallback callback )
   {
      mCallback = callback;

      // The PUT is tried first; the POST fallback is chosen later in handleClientResponse.
      sendClientDataToGateway(getUserProfilePutUrl(getClientId()), HTTP_PUT, getClientProfile());
   }

   // Private

   private void handleClientResponse(HttpRequestResult result)
   {
      // A negative code means no HTTP status came back, so the task's error string is reported
      // instead.
      if (result.getResponseCode() >= 0)
      {

         if (HttpURLConnection.HTTP_OK == result.getResponseCode())
         {
            if (null != mCallback)
            {
               mCallback.onSuccess();
            }
         }
         else
         {
            mErrorCount++;

            // Example: the PUT returns 404, the count becomes 1 and a POST follows; if the POST
            // returns 500 the count becomes 2 and onError is called.
            if(mErrorCount >= 2)
            {
               if (null != mCallback)
               {
                  mCallback.onError("Unable to send client profile to gateway");
               }
               return;
            }

            //failed to update client, try to post new client
            sendClientDataToGateway(getUserProfilePostUrl(), HTTP_POST, getClientProfile());
         }

      }
      else
      {
         if (null != mCallback)
         {
            mCallback.onError(result.getErrorString());
         }
      }
   }

   private void sendClientDataToGateway( String sUrl, String method, JSONObject requestData )
   {
      mHttpRequestTask = new HttpRequestTask();
      mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback()
      {
         @Override
         public void OnComplete(HttpRequestResult result)
         {
            handleClientResponse(result);
         }
      });

      // The profile is serialized as UTF-8 JSON for the request body.
      mHttpRequestTask.executeTask(sUrl, method, requestData.toString(), "application/json;charset=utf-8", "", "");

   }
}
