/*
 * Represents one push notification and converts it between flat JSON, Android Bundles and the
 * gateway's nested JSON. The JSON constructor and toJSONObject share the same keys. toBundle
 * writes the nested "notification" bundle and the "aw_target_app" key that the Bundle constructor
 * reads, so each pair round-trips. Ordering, equality and hashing all depend only on the created
 * timestamp.
 */
package com.weldero.mobile.android.models;

import android.os.Bundle;

import com.weldero.mobile.android.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two notifications with the same created value compare equal, so sorted and hashed collections
 * keep only one of them.
 */
public class NotificationDataModel implements Comparable<NotificationDataModel> {

    public static final String kEventInstalled = "app_installed";
    public static final String kEventUpgraded = "app_upgraded";
    public static final String kEventDowngraded = "app_downgraded";
    public static final String kEventUninstalled = "app_uninstalled";
    private static final String TAG = "notificationDataModel";

    /**
     * Creation time; the Bundle and gateway paths scale second values to milliseconds, and -1 is
     * the unset default.
     */
    public long created;
    public String gcmId;
    public String summary;
    public String event;
    public Long seqNo;
    public String message;
    public String target;
    public String title;
    public String body;
    public String positiveUrl;
    public String negativeUrl;
    public boolean read;

    /**
     * Every string starts as "" rather than null, and created starts at -1 as the unset marker.
     */
    public NotificationDataModel() {
        super();

        this.summary        = "";
        this.event          = "";
        this.target         = "";
        this.gcmId          = "";
        this.seqNo          = 0L;
        this.message        = "";
        this.title          = "";
        this.body           = "";
        this.positiveUrl    = "";
        this.negativeUrl    = "";
        this.created        = -1L;
        this.read           = false;
    }

    /**
     * Reads the flat keys toJSONObject writes, with the same defaults as the no-arg constructor;
     * created is taken as-is, with no seconds-to-milliseconds scaling.
     */
    public NotificationDataModel(JSONObject fromNotificationJSON){

        super();
        this.summary        = fromNotificationJSON.optString("summary", "");
        this.event          = fromNotificationJSON.optString("event", "");
        this.target         = fromNotificationJSON.optString("target", "");
        this.gcmId          = fromNotificationJSON.optString("gcmId", "");
        this.seqNo          = fromNotificationJSON.optLong("seqNo", 0L);
        this.message        = fromNotificationJSON.optString("message", "");
        this.title          = fromNotificationJSON.optString("title", "");
        this.body           = fromNotificationJSON.optString("body", "");
        this.positiveUrl    = fromNotificationJSON.optString("positiveUrl", "");
        this.negativeUrl    = fromNotificationJSON.optString("negativeUrl", "");
        this.created        = fromNotificationJSON.optLong("created", -1L);
        this.read           = fromNotificationJSON.optBoolean("read", false);
    }

    /**
     * Expects the layout toBundle produces: numbers as strings, title and body in a nested
     * "notification" bundle, and the target under "aw_target_app".
     */
    public NotificationDataModel(Bundle fromBundle) {
        super();

        Bundle bundle;
        bundle = fromBundle.getBundle("notification");
        this.summary        = fromBundle.getString("summary", "");
        this.event          = fromBundle.getString("event", "");
        this.target         = fromBundle.getString("aw_target_app", "");
        this.gcmId          = fromBundle.getString("gcmId", "");
        // Long.decode also accepts hex and signs, so "0x1F" gives 31; a non-numeric string throws
        // NumberFormatException out of the constructor.
        this.seqNo          = Long.decode(fromBundle.getString("seqNo", "0"));
        this.message        = fromBundle.getString("message", "");
        if (bundle!=null){
            // A key the nested bundle lacks gives "", as when there is no nested bundle.
            this.title          = bundle.getString("title", "");
            this.body           = bundle.getString("body", "");
        }
        else{
            this.title          = "";
            this.body           = "";
        }
        this.positiveUrl    = fromBundle.getString("positiveUrl", "");
        this.negativeUrl    = fromBundle.getString("negativeUrl", "");
        this.created        = Long.decode(fromBundle.getString("created", "-1"));
        // Values below 10^12 are taken as seconds and scaled, so 1500000000 becomes 1500000000000,
        // while a value already in milliseconds is unchanged.
        if (this.created < 1000000000000L){
            this.created *= 1000;
        }
        this.read           = fromBundle.getBoolean("read", false);
    }

    /**
     * Catches and logs any JSONException instead of throwing, so keys written before the failure
     * stay in the caller's object.
     */
    public void toJSONObject(JSONObject objectToFill) {

        try {

            objectToFill.put("summary", this.summary);
            objectToFill.put("event", this.event);
            objectToFill.put("target", this.target);
            objectToFill.put("gcmId", this.gcmId);
            // seqNo is a boxed Long and is stored as a number, matching the optLong read in the
            // JSON constructor.
            objectToFill.put("seqNo", this.seqNo);
            objectToFill.put("message", this.message);
            objectToFill.put("title", this.title);
            objectToFill.put("body", this.body);
            objectToFill.put("positiveUrl", this.positiveUrl);
            objectToFill.put("negativeUrl", this.negativeUrl);
            objectToFill.put("created", this.created);
            objectToFill.put("read", this.read);
        } catch (JSONException e) {

            DebugLog.d(TAG, "to JSON", e);
        }
    }

    @Override
    public int compareTo(NotificationDataModel object) {

        // An explicit comparison keeps the sign right for any two longs, which a subtraction cast
        // to int would not.
        return (this.created > object.created) ? 1
                : (this.created < object.created) ? -1
                : 0;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) return true;
        // Requires an exact class match, so a subclass instance never equals a
        // NotificationDataModel.
        if (object == null || object.getClass() != this.getClass()) return false;

        return this.compareTo((NotificationDataModel)object) == 0;
    }

    /**
     * Merges a gateway message into this instance. Under "notification", fields other than title
     * keep their current values when absent, while title and every "data" field fall back to
     * defaults once their parent object is present.
     */
    public void fillFromGatewayJSON(JSONObject fromJson){
        try {
            if (fromJson.has("notification")) {
                JSONObject notificationData = fromJson.getJSONObject("notification");
                this.title = notificationData.optString("title", "");
                this.body = notificationData.optString("body", this.body);
                this.positiveUrl = notificationData.optString("positiveUrl", this.positiveUrl);
                this.negativeUrl = notificationData.optString("negativeUrl", this.negativeUrl);
            } else {
                DebugLog.d(TAG, "no notification on item");
            }
            if (fromJson.has("data")) {
                // now use the data item
                JSONObject data = fromJson.getJSONObject("data");
                this.summary = data.optString("summary", "");
                this.seqNo = data.optLong("seqNo", 0L);
                this.created = data.optLong("created", -1L);
                this.message = data.optString("message", "");
                this.target = data.optString("target", "");
                this.event = data.optString("event", "");
            } else {
                DebugLog.d(TAG, "no data on notification item");
            }
            // A top-level seqNo, when present, overrides the one taken from "data".
            if (fromJson.has("seqNo")){
                this.seqNo = fromJson.optLong("seqNo", 0L);
            }
            if (fromJson.has("registration_ids")){
                JSONArray recipients = fromJson.getJSONArray("registration_ids");
                // Takes the first recipient; optString gives "" for an empty array.
                this.gcmId = recipients.optString(0);
            }
            if (this.created < 1000000000000L){
                this.created *= 1000;
            }
            // Each message merged without error is marked unread.
            read = false;
        } catch (JSONException notificationDataModelError){
            // Only logged; fields assigned before the failing lookup keep their new values, and
            // read is left unchanged.
            DebugLog.d(TAG, "Configure event", notificationDataModelError);
        }

    }
    @Override
    public int hashCode() {

        // Folds the 64-bit created value into an int the same way Long.hashCode does, which keeps
        // hashCode consistent with equals.
        return (int) (this.created ^ (this.created >>> 32));
    }

    public Bundle toBundle(){
        Bundle bundle = new Bundle();

        Bundle notificationBundle = new Bundle();
        notificationBundle.putString("title", this.title);
        notificationBundle.putString("body", this.body);
        bundle.putBundle("notification", notificationBundle);

        bundle.putString("summary", this.summary);
        bundle.putString("event", this.event);
        bundle.putString("target", this.target);
        // The target is written under both keys; the Bundle constructor reads only
        // "aw_target_app".
        bundle.putString("aw_target_app", this.target);
        bundle.putString("gcmId", this.gcmId);
        // Numbers are stored as strings because the Bundle constructor parses them with
        // Long.decode.
        bundle.putString("seqNo", Long.toString(this.seqNo));
        bundle.putString("message", this.message);
        bundle.putString("positiveUrl", this.positiveUrl);
        bundle.putString("negativeUrl", this.negativeUrl);
        bundle.putString("created", Long.toString(this.created));
        bundle.putBoolean("read", this.read);
        return bundle;
    }
}
