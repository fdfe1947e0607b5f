/*
 * Cordova plugin that passes a backButtonTap call from the web page to the main app view activity
 * and reports success, while a call made from the modal webview activity is answered with an error
 * instead.
 */
package com.weldero.mobile.android.plugins.awbackbutton;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

public class AWBackButton extends CordovaPlugin
{
    private static final String TAG = "AWBackButton";


    AppViewActivity mActivity = null;
    CallbackContext mCallbackContext = null;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
    {
        if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class))
        {
            callbackContext.error(action + " can only be used in main app view");
            return true;
        }

        // The activity and callback are kept in fields, and each call replaces them before the
        // action is checked.
        mActivity = (AppViewActivity)cordova.getActivity();
        mCallbackContext = callbackContext;

        if ("backButtonTap".equals(action))
        {
            mActivity.backButtonTap();
            mCallbackContext.success();
            return true;
        }
        else
        {
            // An unknown action is answered with an error, yet execute still returns false for it.
            mCallbackContext.error("Method not found");
        }

        return false;
    }
}
