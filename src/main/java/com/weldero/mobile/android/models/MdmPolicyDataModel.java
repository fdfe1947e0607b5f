/*
 * Holds one process-wide set of device-management policy values, created lazily under a
 * double-checked lock on a volatile field. It starts from the reset() defaults until a policy JSON
 * is loaded.
 */
package com.weldero.mobile.android.models;

import org.json.JSONObject;

public class MdmPolicyDataModel {

    private static volatile MdmPolicyDataModel mInstance = null;
    public boolean offlineAccessPermitted;
    public boolean alertUserOnOfflineAccessUpdate;
    public boolean canStorePassword;
    public long passwordExpiry;

    private MdmPolicyDataModel() {
        reset();
    }

    public static MdmPolicyDataModel getInstance() {

        if (mInstance == null) {

            synchronized (MdmPolicyDataModel.class) {

                if (mInstance == null) {

                    mInstance = new MdmPolicyDataModel();
                }
            }
        }

        return mInstance;
    }

    /**
     * Missing booleans read as false, so an absent alert flag replaces the true default with
     * false. passwordExpiry becomes an absolute epoch time in ms: an offset of 3600 seconds gives
     * now + 3,600,000, and a missing offset gives now.
     */
    public void loadFromJSONObject(JSONObject mdmPolicyJSON) {

        offlineAccessPermitted = mdmPolicyJSON.optBoolean("offlineAccessPermitted");
        alertUserOnOfflineAccessUpdate = mdmPolicyJSON.optBoolean("alertUserOnOfflineAccessUpdate");
        canStorePassword = mdmPolicyJSON.optBoolean("canStorePassword");

        long offset = mdmPolicyJSON.optLong("passwordExpiry");
        passwordExpiry = System.currentTimeMillis() + offset * 1000;
    }

    public void reset() {

        offlineAccessPermitted = false;
        alertUserOnOfflineAccessUpdate = true;
        canStorePassword = false;
        passwordExpiry = -1;
    }
}
