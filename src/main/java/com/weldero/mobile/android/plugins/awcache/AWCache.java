/*
 * Cordova plugin that reads, replaces or clears the cache data of the app shown by the calling
 * activity. execute finds the app name on the calling thread and hands each known action to the
 * Cordova thread pool. There a new AWCacheController built for that name does the work and answers
 * the callback. execute itself returns true as soon as the task is queued, before the work is
 * done.
 */
package com.weldero.mobile.android.plugins.awcache;

import android.app.Activity;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.AWCacheController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWCache extends CordovaPlugin
{
    private static final String GET_ALL_CACHE_DATA = "getAllCacheData";
    private static final String SET_ALL_CACHE_DATA = "setAllCacheData";
    private static final String CLEAR_ALL_CACHE_DATA = "clearAllCacheData";

    private void clearAllCacheData(String appName, CallbackContext callbackContext)
    {
        AWCacheController cacheController = new AWCacheController(appName);
        cacheController.clearAllCacheData();

        callbackContext.success();
    }

    private void getAllCacheData(String appName, CallbackContext callbackContext)
    {
        AWCacheController cacheController = new AWCacheController(appName);
        String data = cacheController.getAllCacheData();

        // The whole cache comes back as one string result, passed on as the controller returns it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * The exact modal class is checked first, and any other activity is cast to AppViewActivity.
     * Both kinds provide getAppName.
     */
    private String getAppNameFromActivity(Activity activity)
    {
        String appName = "";

        if (activity.getClass().equals(ModalAppWebviewActivity.class))
        {
            ModalAppWebviewActivity modalAppWebviewActivity = (ModalAppWebviewActivity) activity;
            appName = modalAppWebviewActivity.getAppName();
        }
        else
        {
            AppViewActivity mainWebPlusViewActivity = (AppViewActivity) activity;
            appName = mainWebPlusViewActivity.getAppName();
        }

        return appName;
    }

    private void setAllCacheData(String appName, CallbackContext callbackContext, String cacheData)
    {
        AWCacheController cacheController = new AWCacheController(appName);
        cacheController.setAllCacheData(cacheData);

        callbackContext.success();
    }

    @Override
    public boolean execute(final String action, final JSONArray data,
                           final CallbackContext callbackContext)
            throws JSONException
    {
        // The name is read once here on the calling thread and captured by the pooled task, so the
        // worker never touches the activity.
        String appName = getAppNameFromActivity(cordova.getActivity());

        switch (action)
        {
            case GET_ALL_CACHE_DATA: {
                cordova.getThreadPool().execute(() -> getAllCacheData(appName, callbackContext));
                break;
            }

            case SET_ALL_CACHE_DATA: {
                // If the first argument is missing, getString throws JSONException out of execute
                // before anything is scheduled.
                final String cacheData = data.getString(0);

                cordova.getThreadPool().execute(() -> setAllCacheData(appName, callbackContext, cacheData));
                break;
            }

            case CLEAR_ALL_CACHE_DATA: {
                cordova.getThreadPool().execute(() -> clearAllCacheData(appName, callbackContext));
                break;
            }

            default: {
                // An unknown action returns false without answering the callback, which leaves
                // Cordova to report it as an invalid action.
                return false;
            }
        }

        return true;
    }
}
