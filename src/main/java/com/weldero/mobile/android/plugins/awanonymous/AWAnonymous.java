/*
 * Cordova plugin answering two queries from web content: whether the session's login type is
 * "anonymous", sent as a boolean, and the anonymous URL from the app configuration. Both reply on
 * the calling thread, and any other action returns false so Cordova reports it as unknown.
 */
package com.weldero.mobile.android.plugins.awanonymous;

import com.weldero.mobile.android.AWContainerApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

public class AWAnonymous extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        if ("isAnonymousMode".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    "anonymous".equals(AWContainerApp.mSessionController.getLoginType())));
            return true;
        } else if ("getAnonymousUrl".equals(action)){
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    AWContainerApp.appConfig.getAnonymousUrl()));
            return true;
        }

        return false;
    }
}
