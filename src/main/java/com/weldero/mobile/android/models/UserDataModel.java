package com.weldero.mobile.android.models;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.StringUtil;

import org.json.JSONObject;

/**
 * Holds the signed-in user's profile as strings. After construction, reset or loading, no field is
 * null.
 */
public class UserDataModel {
    public static final String kUserName = "userName";
    public String firstName;
    public String lastName;
    public String fullName;
    public String isOTAG;
    public String admin;
    public String userName;
    public String userID;
    public String email;
    public String title;
    public String phone;


    public UserDataModel() {
        reset();
    }

    /**
     * Every field is overwritten. A key missing from userData clears the old value to an empty
     * string, so no value from an earlier load survives.
     */
    public void loadFromJSONObject(JSONObject userData) {
        firstName = userData.optString("firstName", "");
        lastName = userData.optString("lastName", "");
        fullName = userData.optString("fullName", "");
        isOTAG = userData.optString("isOTAG", "");
        admin = userData.optString("admin", "");
        userName = userData.optString("userName", "");
        userID = userData.optString("userID", "");
        email = userData.optString("email", "");
        title = userData.optString("title", "");
        phone = userData.optString("phone", "");
    }

    public void reset() {
        firstName = "";
        lastName = "";
        fullName = "";
        isOTAG = "";
        admin = "";
        userName = "";
        userID = "";
        email = "";
        title = "";
        phone = "";
    }

    /**
     * Retrieves the user's best known familiar name. The first non-empty value of {@code firstName},
     * {@code fullName}, {@code userName} and {@code userID} is used. If none of these are set, the first name
     * stored in preferences is returned, falling back to the session user name.
     *
     * @return The best known familiar name of this user.
     */
    public String getBestFamiliarName() {
        // This local shadows the field, which is read below through this.firstName.
        String firstName = null;

        if (!StringUtil.isNullEmptyOrNullValue(this.firstName)) {
            firstName = this.firstName;
        } else if (!StringUtil.isNullEmptyOrNullValue(fullName)) {
            firstName = fullName;
        } else if (!StringUtil.isNullEmptyOrNullValue(userName)) {
            firstName = userName;
        } else if (!StringUtil.isNullEmptyOrNullValue(userID)) {
            firstName = userID;
        }

        // Reached only when all four fields are null, empty or null-like. The stored preference is
        // read, with the session user name as its default.
        if (firstName == null) {
            firstName = AWContainerApp.mPrefsController.getPrefString("firstName", AWContainerApp.mSessionController.getUsername());
        }

        return firstName;
    }


}
