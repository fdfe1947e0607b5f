/*
 * Reads three gateway admin settings and stores them in the shared auto logout model. Constructing
 * the controller starts two asynchronous GET requests, one for the auto logout flag and one for
 * the concurrent session flag. Each request's callback parses the JSON body and copies its "value"
 * into AWContainerApp.mAutoLogoutModel. The interval request is only sent from the flag callback,
 * and only once the model reports auto logout as enabled, so the interval is never fetched before
 * the flag is known.
 */
package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

// Reads the auto logout and concurrent session settings from the gateway
// and stores them in the auto logout model.

public class AutoLogoutController
{
   ////////////////////////////////////////////////////////////////////////////
   // Members
   private static final String TAG = AutoLogoutController.class.getSimpleName();
   /**
    * Supplies the gateway base address that each settings path is appended to.
    */
   private ServerController mServerController = new ServerController();

   ///////////////////////////////////////////////////////////////////////////
   // Construction
   public AutoLogoutController()
   {
      // Both requests are started here without waiting on each other, so their callbacks can
      // complete in either order.
      getAutoLogoutTimeFlag();
      getConcurrentSessionFlag();
   }

   ///////////////////////////////////////////////////////////////////////////
   // Work Methods
   private void getAutoLogoutTime()
   {
      try
      {
         // The setting name is the last path segment, so each request reads exactly one admin
         // setting.
         String[] urlPieces = { mServerController.getServer(), "/v3/admin/settings/otag.session.autologouttime.interval"};

         // Joining with an empty separator is plain concatenation of the base address and the
         // path.
         String urlString = TextUtils.join("", urlPieces);

         HttpRequestTask task = new HttpRequestTask();
         task.setCallback(new HttpRequestTask.HttpRequestCallback()
         {
            @Override
            public void OnComplete(HttpRequestResult result)
            {
               processAutoLogoutTimeResponse(result);
            }
         });

         // Sent with no body; the session controller's token is read at the moment the request
         // starts, not when this controller is built.
         task.execute(urlString, "GET", "", "application/json", AWContainerApp.mSessionController.getOtagToken(), "");

      }
      catch(Exception e)
      {
         // Any exception while building or starting the request is only logged, so the model keeps
         // whatever interval it already held.
         DebugLog.d(TAG, "GetAutoLogoutTime", e);
      }
   }

   private void getAutoLogoutTimeFlag()
   {
      try
      {
         String[] urlPieces = { mServerController.getServer(), "/v3/admin/settings/otag.session.autologouttime.flag"};

         String urlString = TextUtils.join("", urlPieces);

         HttpRequestTask task = new HttpRequestTask();
         task.setCallback(new HttpRequestTask.HttpRequestCallback()
         {
            @Override
            public void OnComplete(HttpRequestResult result)
            {
               processAutoLogoutTimeFlagResponse(result);
            }
         });

         task.execute(urlString, "GET", "", "application/json", AWContainerApp.mSessionController.getOtagToken(), "");
      }
      catch(Exception e)
      {
         DebugLog.d(TAG, "GetAutoLogoutTimeFlag", e);
      }
   }

   private void getConcurrentSessionFlag()
   {
      try
      {
         String[] urlPieces = { mServerController.getServer(), "/v3/admin/settings/otag.concurrent.session.limit.flag"};

         String urlString = TextUtils.join("", urlPieces);

         HttpRequestTask task = new HttpRequestTask();
         task.setCallback(new HttpRequestTask.HttpRequestCallback()
         {
            @Override
            public void OnComplete(HttpRequestResult result)
            {
               processConcurrentSessionFlagResponse(result);
            }
         });

         task.execute(urlString, "GET", "", "application/json", AWContainerApp.mSessionController.getOtagToken(), "");
      }
      catch(Exception e)
      {
         DebugLog.d(TAG, "GetConcurrentSessionFlag", e);
      }
   }

   /**
    * A null body is ignored, which leaves the model's flag unchanged.
    */
   private void processAutoLogoutTimeFlagResponse(HttpRequestResult result)
   {
      if(result.getResponseBody() != null)
      {
         try
         {
            JSONObject response = new JSONObject(result.getResponseBody());
            // optBoolean yields false when "value" is missing or not a boolean, so a response
            // without it turns auto logout off.
            AWContainerApp.mAutoLogoutModel.setAutoLogOutTimeEnabled(response.optBoolean("value"));

            // If auto logout is enabled, fetch the auto logout time interval
            if (AWContainerApp.mAutoLogoutModel.isAutoLogOutTimeEnabled())
            {
               // The interval is fetched only after the flag has been stored as true; when the
               // flag is false no interval request is made.
               getAutoLogoutTime();
            }
         }
         catch(JSONException e)
         {
            DebugLog.d(TAG, "Unable to process autologouttimeflag:" + e.getMessage());
            e.printStackTrace();
         }
      }
   }

   private void processAutoLogoutTimeResponse(HttpRequestResult result)
   {
      if(result.getResponseBody() != null)
      {
         try
         {
            JSONObject response = new JSONObject(result.getResponseBody());
            // optInt yields 0 when "value" is missing or not numeric, and that 0 is stored as the
            // logout time.
            AWContainerApp.mAutoLogoutModel.setAutoLogoutTime(response.optInt("value"));
         }
         catch(JSONException e)
         {
            DebugLog.d(TAG, "Unable to process autologouttime:" + e.getMessage());
            e.printStackTrace();
         }
      }
   }

   private void processConcurrentSessionFlagResponse(HttpRequestResult result)
   {
      if(result.getResponseBody() != null)
      {
         try
         {
            JSONObject response = new JSONObject(result.getResponseBody());
            // As with the auto logout flag, a missing "value" stores false.
            AWContainerApp.mAutoLogoutModel.setConcurrentSessionsEnabled(response.optBoolean("value"));
         }
         catch(JSONException e)
         {
            DebugLog.d(TAG, "Unable to process concurrent session flag:" + e.getMessage());
            e.printStackTrace();
         }
      }
   }
}
