/*
 * Holds one row for an app information list: its row type, its display name and a third value
 * whose meaning depends on the type.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.AppInfoController;

public class AppInfoRowModel
{

    /**
     * Holds the simple name of SettingsRowModel, not of this class.
     */
    public static final String TAG = SettingsRowModel.class.getSimpleName();

    private AppInfoController.AppInfoType mAppInfoType;
    private String mAppDisplayName;
    private String mAppVersion;
    private String mLink;

    /**
     * For a LINK row the third argument is stored as the link and the version stays null. For
     * every other type it is stored as the version and the link stays null.
     */
    public AppInfoRowModel(AppInfoController.AppInfoType appInfoType, String appDisplayName,
                           String appVersion)
    {
        setAppInfoType(appInfoType);
        setAppDisplayName(appDisplayName);
        if (appInfoType == AppInfoController.AppInfoType.LINK)
            setLink(appVersion);
        else
            setAppVersion(appVersion);
    }

    public String getAppDisplayName()
    {
        return mAppDisplayName;
    }

    public AppInfoController.AppInfoType getAppInfoType()
    {
        return mAppInfoType;
    }

    public String getAppVersion()
    {
        return mAppVersion;
    }

    public String getLink() { return mLink; }

    public void setAppDisplayName(String appDisplayName)
    {
        mAppDisplayName = appDisplayName;
    }

    public void setAppInfoType(AppInfoController.AppInfoType appInfoType)
    {
        mAppInfoType = appInfoType;
    }

    public void setAppVersion(String appVersion)
    {
        mAppVersion = appVersion;
    }

    public void setLink(String link){
        mLink = link;
    }

}
