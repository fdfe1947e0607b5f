/*
 * Looks up storage folders for the web app on a pool thread and answers the stored callback with
 * the folder path or an error. Its one action, containerForCurrentApp, first checks external
 * storage read and write permissions on Android 6.0 and later. If either is missing it requests
 * both, and onRequestPermissionResult resumes the lookup by request code once every permission is
 * granted.
 */
package com.weldero.mobile.android.plugins.awshareddocprovider;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.helpers.CommonAccess;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;

public class AWSharedDocumentProvider extends CordovaPlugin {
	private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final int GET_APP_CONTAINER_REQ_CODE = 10;
	private static final int GET_SHARED_ACCESS_LOCATION_REQ_CODE = 0;
	private static final int PERMISSION_DENIED_ERROR = 20;
	/**
	 * Replaced by each execute call, so the pool tasks and the permission result answer whichever
	 * callback is stored when they run.
	 */
	private CallbackContext callbackContext;
	private Activity mActivity = null;

	/**
	 * Get the location of the shared data container.
	 */
	private void getSharedAccessLocation() {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				String rv = CommonAccess.getSharedAccessLocation();
				// A null location becomes an error instead of an empty success.
				if (rv != null) {
					callbackContext.success(rv);
				} else {
					callbackContext.error("No shared document container available.");
				}
			}
		});
	}

	/**
	 * Get the secure storage location for this application.
	 */
	private void containerForCurrentApp() {
		String appName;
		// Only an activity of exactly ModalAppWebviewActivity takes this branch; any other
		// activity is cast to AppViewActivity.
		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity webView = (ModalAppWebviewActivity) mActivity;
			appName = webView.getAppName();
		} else {
			AppViewActivity appView = (AppViewActivity) mActivity;
			appName = appView.getAppName();
		}
		getFileStorageLocationForApp(appName);
	}

	/**
	 * Get the secure storage location for the specified application.
	 */
	private void getFileStorageLocationForApp(final String appName) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				String rv = CommonAccess.getFileStorageLocationForApp(appName);
				if (rv != null) {
					callbackContext.success(rv);
				} else {
					callbackContext.error("No shared document container available.");
				}
			}
		});
	}

	/**
	 * containerForCurrentApp.
	 * 
	 *    Returns the storage location of the container belonging to this
	 *    application, requesting storage permissions first if needed.
	 */
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		mActivity = this.cordova.getActivity();
        
		if ("containerForCurrentApp".equals(action)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					(!PermissionHelper.hasPermission(this, READ) || !PermissionHelper.hasPermission(this, WRITE))) {
				// The lookup waits for onRequestPermissionResult, so nothing is sent to the
				// callback here.
				getPermission(GET_APP_CONTAINER_REQ_CODE, new String[]{READ, WRITE});
			} else {
				containerForCurrentApp();
			}
			return true;
		}
		return false;
	}

	private void getPermission(int requestCode, String[] permissions) {
		PermissionHelper.requestPermissions(this, requestCode, permissions);
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// A single denied permission ends the request with an ERROR result carrying 20, while an
		// empty grantResults array passes straight on to the lookup.
		for (int r : grantResults) {
			// Denial
			if (r == PackageManager.PERMISSION_DENIED) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
				return;
			}
		}

		// The request code chooses which lookup to resume: 10 for the current app's container and
		// 0 for the shared location; any other code sends nothing.
		switch (requestCode) {
			case GET_SHARED_ACCESS_LOCATION_REQ_CODE:
				getSharedAccessLocation();
				break;
			case GET_APP_CONTAINER_REQ_CODE:
				containerForCurrentApp();
				break;
		}
	}
}
