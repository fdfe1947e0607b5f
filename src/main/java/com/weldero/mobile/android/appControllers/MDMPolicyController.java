/*
 * Fetches the device-management policy from the server, applies it to the shared
 * MdmPolicyDataModel and saves it in preferences. init restores it from those preferences.
 * doUpdate sends an authenticated GET to the policy endpoint. On a 200 reply with a body, it
 * parses the JSON and passes it to savePolicyUpdates, then reports the outcome once through the
 * stored MDMUpdateCallback. A Bundle of string values can also be applied through the Bundle
 * overload, which turns it into JSON and takes the same path. Saving clears stored password data
 * when the policy forbids storing it, and opens a dialog when offline access is withdrawn and the
 * policy asks for an alert.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.OfflineDisabledDialogActivity;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MDM Policy Controller controls all MDM Policy update and state management
 */

public class MDMPolicyController {

    private static final String TAG = MDMPolicyController.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile MDMPolicyController mInstance = null;

    /**
     * One-shot: cleared after firing. A new doUpdate replaces a callback that has not yet been
     * reported.
     */
    private MDMUpdateCallback mCallback = null;

    private ServerController mServerController;
    HttpRequestTask mUpdateReq;

    private MDMPolicyController() {
        mServerController = new ServerController();
    }

    public static MDMPolicyController getInstance() {

        if (mInstance == null) {
            synchronized (MDMPolicyController.class) {
                if (mInstance == null) {
                    mInstance = new MDMPolicyController();
                }
            }
        }
        return mInstance;
    }


    // -- Private Methods --------------------------------------------------------------------------

    private void savePolicyUpdates(JSONObject policyDataObj) {

        // get current policy settings
        boolean offlineAccessPermitted = AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted;

        // update to new policy
        AWContainerApp.mMdmPolicyDataModel.loadFromJSONObject(policyDataObj);

        // store policy
        PrefsController pc = AWContainerApp.mPrefsController;
        // The old offlineAccessPermitted value was read before loadFromJSONObject, so the
        // withdrawal check below compares the old policy with the new one.
        pc.setPrefBoolean("canStorePassword", AWContainerApp.mMdmPolicyDataModel.canStorePassword);

        // When storing is allowed, only the expiry is saved. Otherwise the password, its encrypted
        // pref, the expiry pref and the refresh token are all cleared.
        if (AWContainerApp.mMdmPolicyDataModel.canStorePassword) {
            long passwordExpiry = AWContainerApp.mMdmPolicyDataModel.passwordExpiry;
            pc.setPrefLong("passwordExpiry", passwordExpiry);

        } else {
            // clear stored password data
            AWContainerApp.mSessionController.clearPassword();
            pc.clearPref("encryptedPass");
            pc.clearPref("passwordExpiry");
            AWContainerApp.mSessionController.clearRefreshToken();
        }

        // These flags are saved so that init can restore them on the next start.
        pc.setPrefBoolean("canLoginOffline", AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
        pc.setPrefBoolean("alertOnOffline", AWContainerApp.mMdmPolicyDataModel.alertUserOnOfflineAccessUpdate);

        // Offline access withdrawn: the user is told when the policy asks for it.
        if (offlineAccessPermitted && !AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted
                && AWContainerApp.mMdmPolicyDataModel.alertUserOnOfflineAccessUpdate) {
            // The dialog starts from the application context, not an activity, and Android
            // requires FLAG_ACTIVITY_NEW_TASK for that. For example, offline access going from
            // true to false with alerting on shows it; staying false does not.
            AWContainerApp.Application.startActivity(new Intent(AWContainerApp.Application, OfflineDisabledDialogActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        Log.d(TAG, "MDM Policy has been updated successfully");
    }

    // -- Public Methods ---------------------------------------------------------------------------

    /**
     * Do MDM Policy Update
     */
    public void doUpdate(MDMUpdateCallback callback) {

        // The callback is stored before the sign-in check. When the user is not signed in online,
        // nothing is reported, and the callback stays stored until a later update completes.
        mCallback = callback;
        if (AWContainerApp.mSessionController.isSignedInOnline()) {

            mUpdateReq = new HttpRequestTask();
            mUpdateReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {

                    // Outcomes: a 200 reply with a body that parses and saves gives onSuccess. An
                    // empty body, a parse or save failure, or any other response code gives
                    // onError.
                    if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {

                        // Only handle non-empty responses
                        if (result.getResponseBody().length() > 0) {

                            try {

                                // retrieved policy object
                                JSONObject policyDataObj = new JSONObject(result.getResponseBody());

                                savePolicyUpdates(policyDataObj);

                                if (mCallback != null) {
                                    mCallback.onSuccess();
                                    mCallback = null;
                                }
                            } catch (Exception e) {

                                // Catching Exception covers both JSON parsing and any failure
                                // inside savePolicyUpdates.
                                DebugLog.d(TAG, "Update MDM policy", e);

                                if (mCallback != null) {
                                    mCallback.onError();
                                    mCallback = null;
                                }
                            }
                        } else if (mCallback != null) {
                            mCallback.onError();
                            mCallback = null;
                        }
                    } else {

                        DebugLog.d(TAG, "Update MDM policy error. Response code: " + result.getResponseCode());

                        if (mCallback != null) {
                            mCallback.onError();
                            mCallback = null;
                        }
                    }
                }
            });


            // The request is sent only when a ServerAddress pref exists. Otherwise the task is
            // built but never run, and no callback fires.
            if (AWContainerApp.mPrefsController.hasPref("ServerAddress")) {

                // Build the policy URL with the server
                String[] urlParts = {mServerController.getServer(), "/v3/mobile/mdm/policy"};

                // The URL is the server value with the policy path appended directly, with no
                // separator added between them.
                mUpdateReq.executeTask(TextUtils.join("", urlParts), "GET", "", "application/json",
                        AWContainerApp.mSessionController.getOtagToken(), "");
            }
        }
    }

    /**
     * Init the MDM Policy Data Model from stored preferences
     */
    public void init() {

        // Restores the saved policy flags. Nothing happens when the model or the prefs controller
        // is absent.
        MdmPolicyDataModel mdmPolicyDataModel = AWContainerApp.mMdmPolicyDataModel;
        PrefsController pc = AWContainerApp.mPrefsController;

        if (mdmPolicyDataModel != null && pc != null) {
            mdmPolicyDataModel.offlineAccessPermitted = pc.getPrefBoolean("canLoginOffline", false);
            mdmPolicyDataModel.alertUserOnOfflineAccessUpdate = pc.getPrefBoolean("alertOnOffline", false);
            // canStorePassword comes from its stored value, and is false when the pref is absent.
            mdmPolicyDataModel.canStorePassword = pc.getPrefBoolean("canStorePassword", false);
            // -1 marks that no expiry is stored, and savedPasswordHasNotExpired treats it as
            // already passed.
            mdmPolicyDataModel.passwordExpiry = pc.getPrefLong("passwordExpiry", -1l);
        }
    }

    /**
     * Bundle values arrive as strings, and only keys that are present are copied. parseBoolean
     * yields false for anything but "true", ignoring case. A non-numeric passwordExpiry drops the
     * whole update, as a JSONException does.
     */
    public void savePolicyUpdates(Bundle policyData) {

        // Only keys present in the bundle are put into the JSON.
        JSONObject jsonObject = new JSONObject();

        try {
            if (policyData.containsKey("offlineAccessPermitted")) {
                jsonObject.put("offlineAccessPermitted", Boolean.parseBoolean(policyData.getString("offlineAccessPermitted")));
            }

            if (policyData.containsKey("alertUserOnOfflineAccessUpdate")) {
                jsonObject.put("alertUserOnOfflineAccessUpdate", Boolean.parseBoolean(policyData.getString("alertUserOnOfflineAccessUpdate")));
            }

            if (policyData.containsKey("canStorePassword")) {
                jsonObject.put("canStorePassword", Boolean.parseBoolean(policyData.getString("canStorePassword")));
            }

            if (policyData.containsKey("passwordExpiry")) {
                jsonObject.put("passwordExpiry", Long.parseLong(policyData.getString("passwordExpiry")));
            }

            // Routed through the JSON overload, so the same storing, clearing and offline alert
            // apply.
            savePolicyUpdates(jsonObject);

        } catch (JSONException | NumberFormatException e) {
            // A parse failure is thrown before savePolicyUpdates is reached, so no part of that
            // update is applied.
            DebugLog.d(TAG, "Decode MDM policy bundle", e);
        }
    }

    public boolean savedPasswordHasNotExpired() {

        // When storing is forbidden, any stored expiry is ignored.
        if (!AWContainerApp.mMdmPolicyDataModel.canStorePassword) {

            return false;
        }

        Long expiry = AWContainerApp.mPrefsController.getPrefLong("passwordExpiry", -1l);
        Long now = (new Date()).getTime();
        // Both values are milliseconds since the epoch. For example, an expiry of now plus 60000
        // gives true, and the default -1 gives false.
        return (expiry > now);
    }

    // -- Public Interfaces ------------------------------------------------------------------------

    public interface MDMUpdateCallback {

        /**
         * Called after the fetched policy has been saved.
         */
        public void onSuccess();

        /**
         * Called for a non-200 reply, an empty body, or a parse or save failure. A completed
         * request reports either this or onSuccess, never both.
         */
        public void onError();
    }
}
