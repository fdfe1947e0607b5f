/*
 * Describes one settings entry by identifier, title, optional subtitle and an associated Intent.
 */
package com.weldero.mobile.android.models;

import android.content.Intent;

public class SettingsRowModel {

    public static final String TAG = "SettingsRowModel";

    private String mDisplayTitle;
    private String mIdentifier;
    private Intent mIntent;
    private String mSubtitle;

    /**
     * The subtitle is not part of construction and stays null until setSubtitle is called.
     */
    public SettingsRowModel(String identifier, String displayTitle, Intent targetIntent) {

        setIdentifier(identifier);
        setDisplayTitle(displayTitle);
        setIntent(targetIntent);
    }

    public String getDisplayTitle() {
        return mDisplayTitle;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.mDisplayTitle = displayTitle;
    }

    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }

    public void setIntent(Intent intent) {
        this.mIntent = intent;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }
}
