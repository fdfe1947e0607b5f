/*
 * Shows a dialog that cannot be cancelled while the configured app installs its update from the
 * gateway. The Done button stays disabled until the install succeeds or an error is shown.
 * onCreate starts the install only when the app's status is "updatable". Otherwise, or if the
 * lookup throws, the dialog shows the install error at once. enableFinish records the update in
 * config, and postError calls it too, so the flag is set on every ending path.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;

public class SingleAppUpdateActivity extends AWActivity {
	
	private static final String TAG = SingleAppUpdateActivity.class.getSimpleName();
	
	private String mAppName = null;
	private String mDisplayName = null;
	/**
	 * Every path calls createDialog before enableFinish or postError, which both dereference this
	 * field.
	 */
	private AlertDialog mDialog = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		try {
			AppDataModel appModel = AWContainerApp.mAppsListData.get(AWContainerApp.appConfig.getSingleAppName());
			
			// Only an "updatable" app starts an install; any other status shows the error dialog
			// and returns.
			if ("updatable".equals(appModel.installStatus)) {
				mAppName = appModel.name;
				mDisplayName = appModel.displayName;
				// createDialog runs after mDisplayName is set, so the name appears in the message.
				createDialog();
			} else {
				createDialog();
				postError();
				return;
			}
			
			AppInstallController appInstallController = new AppInstallController(this, mAppName, "app");			
			appInstallController.setCompleteCallback(new AppInstallController.InstallCompleteCallback() {
				@Override
				public void onComplete(boolean success) {
					if (success) {
						enableFinish();
					} else {
						postError();
					}
				}				
			});			
			appInstallController.startInstall();
		} catch (Exception e) {
			DebugLog.d(TAG, "Missing app.", e);
			createDialog();
			postError();
		}
	}
	
	private void enableFinish() {
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		AppDataModel appModel = AWContainerApp.mAppsListData.get(AWContainerApp.appConfig.getSingleAppName());
		AWContainerApp.appConfig.setSingleAppDidUpdate(true);
	}
	
	private void postError() {
		// Replaces the update message built in createDialog.
		mDialog.setMessage(getResources().getString(R.string.app_install_error));
		enableFinish();
	}
	
	private void createDialog() {
		AlertDialog.Builder alertBuilder = AlertDialogHelper.create(this);
		
		// Before the name is known, "$1" is replaced with an empty string.
		String message = getResources().getString(R.string.app_update_body).replace("$1", mDisplayName != null ? mDisplayName : "");
		
		alertBuilder.setTitle(R.string.app_update_title)
			.setMessage(message)
			.setPositiveButton(R.string.lib_done_starting, new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					finish();				
				}
			}).setCancelable(false);

		mDialog = alertBuilder.create();
		mDialog.show();
		// getButton is called only after show(); the button stays disabled until enableFinish.
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) {}
}
