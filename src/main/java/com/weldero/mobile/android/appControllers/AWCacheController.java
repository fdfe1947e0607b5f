/*
 * Keeps one cache string per app in the preferences store, under the app name with "_CACHE"
 * appended, so each app's cache is read, replaced or cleared as a whole.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.StringUtil;

public class AWCacheController{

    String mAppName;


    public AWCacheController(String appName){
        mAppName = appName;
    }

    private String getDataFromPreferences(){
       // When no entry exists, this falls back to "{}", so a cleared or never-set cache reads back
       // as "{}".
       return AWContainerApp.mPrefsController.getPrefString(makeKey(),"{}");
    }

    private String makeKey(){
        return mAppName + "_CACHE";
    }

    public void clearAllCacheData(){
        AWContainerApp.mPrefsController.clearPref(makeKey());
    }

    public String getAllCacheData(){
        return getDataFromPreferences();
    }

    public void setAllCacheData(String forValueString){
        // Values this check rejects remove the entry instead of being stored.
        if( StringUtil.isNullEmptyOrNullValue(forValueString) ) {
            clearAllCacheData();
        } else {
            AWContainerApp.mPrefsController.setPrefString(makeKey(), forValueString);
        }
    }

}
