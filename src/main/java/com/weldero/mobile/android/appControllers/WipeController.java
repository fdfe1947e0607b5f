/*
 * Wipes the app's local data for a user or server change, or on an admin request. It reads its
 * inputs from a Bundle and starts work as soon as it is constructed. WipeTask runs doDeviceWipe
 * off the main thread. That step may delete the server session, then resets files, prefs,
 * encryption keys and app state, and for the admin trigger records the wipe and posts a
 * confirmation. onPostExecute then writes the captured server and tokens back for non-admin
 * triggers and fires the callback.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.StartupActivity;

public class WipeController {

   private ServerController mServerController;

   /**
    * May be null; onPostExecute checks it before calling.
    */
   private WipeCompleteCallback mCallback;
   private String mWipeTrigger;
   private String mUsername;
   private String mServerAddress;
   private String mCallbackUrl;
   private String mCallbackToken;
   private String mClientId;

   private String mOtagToken;
   private String mOtdsTicket;
   private String mOauthToken;
   private String mOauthTokenType;
   private String mOauthRefreshToken;
   private long mSessionExpiry;

   /**
    * Bundle keys the constructor reads. ADMIN and NEWUSER are values that mWipeTrigger is compared
    * against.
    */
   public static final String WIPE_TRIGGER = "wipeTrigger";
   public static final String USERNAME = "username";
   public static final String PREV_USER_NAME = "previousUserName";
   public static final String SERVER_ADDRESS = "serverAddress";
   public static final String OAUTH_TOKEN = "oauthtoken";
   public static final String OTDS_TICKET = "otdsticket";
   public static final String OTAG_TOKEN = "otagtoken";
   public static final String SESSION_EXPIRY = "sessionexpiry";
   public static final String OAUTH_TOKEN_TYPE = "oauthtokentype";
   public static final String OAUTH_REFRESH_TOKEN = "oauthrefreshtoken";
   public static final String ADMIN = "admin";
   public static final String NEWUSER = "newuser";
   public static final String NEWSERVER = "newserver";

   public interface WipeCompleteCallback {
      void onComplete();
   }

   /**
    * The bundle must not be null. Missing strings become null and a missing expiry becomes 0. The
    * wipe starts before the constructor returns, so the callback must be ready when it is passed
    * in.
    */
   public WipeController(Bundle bundle, WipeCompleteCallback callback) {
      super();
      mServerController = new ServerController();
      mWipeTrigger = bundle.getString(WIPE_TRIGGER, null);

      mUsername = bundle.getString(USERNAME, null);
      mServerAddress = bundle.getString(SERVER_ADDRESS, null);
      // These are used only by sendWipeConfirmation, which runs only for the admin trigger.
      mCallbackUrl = bundle.getString("actionUrl", null);
      mCallbackToken = bundle.getString("oneTimeToken", null);
      // The client id is captured here, before doDeviceWipe clears prefs and state.
      mClientId = AWContainerApp.mSessionController.getClientId();
      mCallback = callback;

      mOtagToken = bundle.getString(OTAG_TOKEN, null);
      mOtdsTicket = bundle.getString(OTDS_TICKET, null);
      mOauthToken = bundle.getString(OAUTH_TOKEN, null);
      mOauthTokenType = bundle.getString(OAUTH_TOKEN_TYPE, null);
      mOauthRefreshToken = bundle.getString(OAUTH_REFRESH_TOKEN, null);
      mSessionExpiry = bundle.getLong(SESSION_EXPIRY, 0);

      beginDeviceWipe();
   }

   // Service calls are not allowed on the UI, so ensure this is a background item only.
   private Boolean beginDeviceWipe() {
      WipeTask task = new WipeTask();
      task.startWipe();
      return true;
   }

   /**
    * Builds the URL by joining the current server with "/v3/admin/auth" and sends a DELETE with
    * the current access token. Any exception is logged and swallowed, so the wipe carries on when
    * the logout fails.
    */
   private void clearSession() {
      try {
         ServerController mServerController = new ServerController();
         String server = mServerController.getServer();

         final String[] pathParts = {
                 server,
                 "/v3/admin/auth"
         };

         HttpRequestTask logoutTask = new HttpRequestTask();
         logoutTask.setCallback((final HttpRequestResult result) -> DebugLog.d("WIPE", "Cleared session data during wipe request"));

         logoutTask.execute(
                 TextUtils.join("", pathParts),
                 "DELETE",
                 "",
                 "application/json",
                 AWContainerApp.mSessionController.getAccessToken(),
                 ""
         ).get();   //We explicitly call get making the logout a synchronous request

      } catch (Exception e) {
         DebugLog.d(getClass().getSimpleName(), "Unable to Logout Session", e);
      }
   }

   private Boolean doDeviceWipe() {
      // The session is cleared on the server before any local prefs, files or keys are removed;
      // a new user's valid session is kept, as onPostExecute restores it.
      if (!NEWUSER.equals(mWipeTrigger) || !AWContainerApp.mSessionController.isSessionValid()) clearSession();

      //Clear prefs and Files
      PrefsController mPrefsController = AWContainerApp.mPrefsController;

      AWContainerApp.mFileManager.resetFileSystem();
      mPrefsController.clearAllPrefs();
      mPrefsController.removeEncryptionKeys();
      // The flag passed here is true only for the NEWUSER trigger.
      AWContainerApp.Application.resetOnWipe(NEWUSER.equals(mWipeTrigger));

      //Record the remote wipe, return to startup and confirm the wipe to the server
      if (ADMIN.equals(mWipeTrigger)) {
         mPrefsController.setPrefBoolean("didRemoteWipe", true);

         // The logoff and redirect happen only while the app is in the foreground and signed in
         // online.
         if (AWContainerApp.Application.isInForeground() && !mWipeTrigger.equals(NEWUSER) && AWContainerApp.mSessionController.isSignedInOnline()) {
            AWContainerApp.mSessionController.doLogoff();
            Intent intent = new Intent(AWContainerApp.Application, StartupActivity.class);
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
            // drops the existing back stack so the user cannot navigate back into wiped screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            AWContainerApp.Application.startActivity(intent);
         }
         // The confirmation is sent whether or not the redirect above happened.
         sendWipeConfirmation();
      }
      return true;
   }

   private class WipeTask extends AsyncTask<Void, Void, Boolean> {

      @Override
      protected Boolean doInBackground(final Void... params) {
         return doDeviceWipe();
      }

      public void startWipe(final Void... params) {
         // Uses the thread-pool executor, so this task is not queued behind other AsyncTasks on
         // the serial executor.
         executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      }

      @Override
      protected void onPostExecute(final Boolean result) {
         // For every trigger except ADMIN, the server and session values captured in the
         // constructor are written back after the wipe. This lets the new session continue.
         if (!ADMIN.equals(mWipeTrigger)) {
            mServerController.setServer(mServerAddress);

            AWContainerApp.mSessionController.setOtagToken(mOtagToken);
            AWContainerApp.mSessionController.setOtdsTicket(mOtdsTicket);
            AWContainerApp.mSessionController.setAccessToken(mOauthToken);
            AWContainerApp.mSessionController.setTokenType(mOauthTokenType);
            AWContainerApp.mSessionController.setSessionExpiry(mSessionExpiry);
            AWContainerApp.mSessionController.setRefreshToken(mOauthRefreshToken);
         }
         if (mCallback != null) {
            mCallback.onComplete();
         }
      }
   }

   private void sendWipeConfirmation() {
      //Send remote wipe complete
      String[] extraHeaders = new String[3];
      // Each extra header is encoded as "name;value", for example "type;wipe".
      extraHeaders[0] = "token" + ";" + mCallbackToken;
      extraHeaders[1] = "clientId" + ";" + mClientId;
      extraHeaders[2] = "type" + ";wipe";

      HttpRequestTask.Builder requestBuilder = new HttpRequestTask.Builder();
      requestBuilder.setUrl(mCallbackUrl)
                    .setContentType("application/json")
                    .setExtraHeaders(extraHeaders)
                    .setNoHeaders(String.valueOf(false))
                    .setMethod("POST")
                    .buildAndExecute();
   }

}
