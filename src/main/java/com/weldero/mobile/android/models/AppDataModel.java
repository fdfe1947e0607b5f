/*
 * Holds one app or component entry and converts it to and from JSON. The JSON constructor reads
 * each field with opt* defaults, so a missing key gives an empty string, -1, false or the hidden
 * status, matching the no-argument constructor. toJSONObject writes the same keys back, with types
 * as an array that the constructor's types branch reads again. currentVersion and
 * installInProgress are never read or written as JSON, so they are lost on a round trip.
 * isViewable, isLiveComponent and isRunnable derive readiness from the flags, type list,
 * deployment state, checksum and install status.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataModel implements Serializable{

    private static final String TAG = "AppDataModel";

    public static final String STATUS_INSTALLABLE = "installable";
    public static final String STATUS_UPDATABLE = "updatable";
    public static final String STATUS_INSTALLED = "installed";
    public static final String STATUS_HIDDEN = "hidden";

    // model for apps
    public String name;
    public ArrayList<String> types;
    public String displayName;
    public String description;
    public String version;
    public String upgradeVersion;
    public String mobileZipChecksum;
    public String icon;
    public String deploymentState;
    public int releaseNumber;
    public int upgradeReleaseNumber;
    public int minimumClientVersion;
    public long installDate;
    public long initialInstallDate;
    public boolean mobileAvailable;
    public boolean webAvailable;
    public boolean webaccessTab;
    public boolean deleted;
    public boolean isEnabled;
    public boolean availableOffline;
    public boolean isForAllRuntimes;
    public boolean isForEveryone;
    public boolean isInstalled;
    public boolean isFavourite;
    public String installStatus;
    public int listOrder;

    public String currentVersion;
    public boolean installInProgress;

    public AppDataModel(JSONObject jsonObj) {

        name =  jsonObj.optString("name","");

        // A non-empty type string takes priority over types and yields at most one entry. App is
        // checked before component, so app,component gives [app], and a string containing neither
        // gives an empty list.
        if (!jsonObj.optString("type","").equals("")){
            types = new ArrayList<String>();
            if (jsonObj.optString("type","").contains("app")) types.add("app");
            else if (jsonObj.optString("type","").contains("component")) types.add("component");
        }
        else if (jsonObj.optJSONArray("types") != null) {
            try{
                // Entries are lowercased so the contains checks for app and component match any
                // case; if getString throws, the entries read so far are kept.
                types = new ArrayList<String>();
                JSONArray typeArray = jsonObj.optJSONArray("types");
                if (typeArray != null){
                    for (int i=0; i < typeArray.length(); i++){
                        types.add(typeArray.getString(i).toLowerCase());
                    }
                }
            }catch (JSONException ex){
                DebugLog.e(TAG, ex.getLocalizedMessage());
            }
        }
        else if (jsonObj.optString("types") != null){
            // optString returns an empty string, not null, for a missing key, so this branch runs
            // whenever the two above do not, and this constructor never leaves types null.
            String tmpType = jsonObj.optString("types");
            types = new ArrayList<String>();
            if (tmpType.contains("app")) types.add("app");
            else if (tmpType.contains("component")) types.add("component");
        }

        displayName = jsonObj.optString("displayName", "");
        description = jsonObj.optString("description","");
        version = jsonObj.optString("version","");
        upgradeVersion =  jsonObj.optString("upgradeVersion","");
        mobileZipChecksum =  jsonObj.optString("mobileZipChecksum","");
        icon = jsonObj.optString("icon","");
        deploymentState = jsonObj.optString("deploymentState","");
        // -1 marks a missing number in every int and long field here.
        releaseNumber = jsonObj.optInt("releaseNumber", -1);
        upgradeReleaseNumber = jsonObj.optInt("upgradeReleaseNumber", -1);
        minimumClientVersion = jsonObj.optInt("minimumClientVersion", -1);
        installDate = jsonObj.optLong("installDate", -1);
        initialInstallDate = jsonObj.optLong("initialInstallDate", -1);
        mobileAvailable = jsonObj.optBoolean("mobileAvailable", false);
        webAvailable = jsonObj.optBoolean("webAvailable", false);
        webaccessTab = jsonObj.optBoolean("webaccessTab", false);
        deleted = jsonObj.optBoolean("deleted", false);
        isEnabled = jsonObj.optBoolean("isEnabled", false);
        // Reads availableOffline, falling back to isAvailableOffline and then to false;
        // toJSONObject writes only availableOffline.
        availableOffline = jsonObj.optBoolean("availableOffline", jsonObj.optBoolean("isAvailableOffline", false));
        isForAllRuntimes = jsonObj.optBoolean("isForAllRuntimes", false);
        isForEveryone = jsonObj.optBoolean("isForEveryone", false);
        isInstalled = jsonObj.optBoolean("isInstalled", false);
        installStatus = jsonObj.optString("installStatus", STATUS_HIDDEN);
        isFavourite = jsonObj.optBoolean("isFavourite", false);
        listOrder = jsonObj.optInt("listOrder", -1);
    }

    /**
     * currentVersion is left null here, unlike the other string fields.
     */
    public AppDataModel()
    {
        // Set defaults
        name = "";
        types = new ArrayList<String>();
        displayName = "";
        description = "";
        version = "";
        upgradeVersion ="";
        mobileZipChecksum = "";
        icon = "";
        deploymentState = "";
        releaseNumber = -1;
        upgradeReleaseNumber = -1;
        minimumClientVersion = -1;
        installDate = -1;
        initialInstallDate = -1;
        mobileAvailable = false;
        webAvailable = false;
        webaccessTab = false;
        deleted = false;
        isEnabled = false;
        availableOffline = false;
        isForAllRuntimes = false;
        isForEveryone = false;
        isInstalled = false;
        installStatus = STATUS_HIDDEN;
        isFavourite = false;
        listOrder = -1;
        installInProgress = false;
    }

    /**
     * Runs the same test as isViewable but requires the component type instead of app. A checksum
     * of TBD in any case, or one containing null such as NULL, fails the check; mobileZipChecksum
     * must not be null, or toLowerCase throws.
     */
    public boolean isLiveComponent() {
        return (isEnabled &&
                isInstalled &&
                !deleted &&
                types.contains("component") &&
                "DEPLOYED".equalsIgnoreCase(deploymentState) &&
                !("TBD".equalsIgnoreCase(mobileZipChecksum) || mobileZipChecksum.toLowerCase().contains("null")));
    }

    /**
     * True only for a viewable app whose installStatus is updatable or installed; installable and
     * hidden entries are not runnable.
     */
    public boolean isRunnable()
    {
        return (isViewable() && (
                        STATUS_UPDATABLE.equals(installStatus)
                                || STATUS_INSTALLED.equals(installStatus)));
    }

    /**
     * Example: isEnabled and isInstalled true, deleted false, types [app], deploymentState
     * deployed and checksum abc123 gives true. The same entry with types [component] gives false
     * here and true in isLiveComponent.
     */
    public boolean isViewable() {
        return (isEnabled &&
                isInstalled &&
                !deleted &&
                types.contains("app") &&
                "DEPLOYED".equalsIgnoreCase(deploymentState) &&
                !("TBD".equalsIgnoreCase(mobileZipChecksum) || mobileZipChecksum.toLowerCase().contains("null")));
    }

    /**
     * Writes into the caller's object, replacing any values already under these keys. A
     * JSONException is logged and stops the remaining writes, leaving the earlier keys in place.
     */
    public void toJSONObject(JSONObject jsonObj){
        try {
            jsonObj.put("name",name);
            jsonObj.put("types",new JSONArray(types));
            jsonObj.put("displayName",displayName);
            jsonObj.put("description",description);
            jsonObj.put("version",version);
            jsonObj.put("upgradeVersion",upgradeVersion);
            jsonObj.put("mobileZipChecksum",mobileZipChecksum);
            jsonObj.put("icon",icon);
            jsonObj.put("deploymentState",deploymentState);
            jsonObj.put("releaseNumber",releaseNumber);
            jsonObj.put("upgradeReleaseNumber",upgradeReleaseNumber);
            jsonObj.put("minimumClientVersion",minimumClientVersion);
            jsonObj.put("installDate",installDate);
            jsonObj.put("initialInstallDate",initialInstallDate);
            jsonObj.put("mobileAvailable",mobileAvailable);
            jsonObj.put("webAvailable",webAvailable);
            jsonObj.put("webaccessTab",webaccessTab);
            jsonObj.put("deleted",deleted);
            jsonObj.put("isEnabled",isEnabled);
            jsonObj.put("availableOffline",availableOffline);
            jsonObj.put("isForAllRuntimes",isForAllRuntimes);
            jsonObj.put("isForEveryone", isForEveryone);
            jsonObj.put("isInstalled", isInstalled);
            jsonObj.put("isFavourite", isFavourite);
            jsonObj.put("installStatus", installStatus);
            jsonObj.put("listOrder", listOrder);
        }
        catch (JSONException ex)
        {
            DebugLog.d(TAG, "App model to JSON:", ex);
        }
    }

    public String toJSONStr() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        toJSONObject(jsonObj);
        return jsonObj.toString();
    }
}
