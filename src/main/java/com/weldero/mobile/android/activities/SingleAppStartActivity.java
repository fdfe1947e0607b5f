/*
 * Shows the startup screen for the one configured app and decides whether to launch it at once,
 * install or update it from the gateway, or install the bundled default copy. onCreate looks the
 * app up in the shared AWContainerApp.mAppsListData and hands the result to proceedToLaunch, which
 * is the decision point. beginAppInstall calls proceedToLaunch again when the install succeeds.
 * Failures end in postAppError, which shows a retry button; retry reloads the gateway list and
 * re-enters beginAppInstall. Every launch goes through startTheApp, which passes along any
 * notification bundle kept from the starting intent.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.DefaultAppInstaller;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

public class SingleAppStartActivity extends AWActivity {
	
	private static final String TAG = SingleAppStartActivity.class.getSimpleName();
	/**
	 * Read from config once in onCreate; it is the key for both mAppsListData and the cache list.
	 */
	private String mAppName = null;
	/**
	 * One instance serves the version lookup, the version comparison and the bundled install.
	 */
	private final DefaultAppInstaller defaultAppInstaller = new DefaultAppInstaller();
	/**
	 * Stays null unless the starting intent targets this same app, and is passed unchanged to the
	 * launcher.
	 */
	private Bundle mLaunchNotification = null;
	
	private Button mRetryButton;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.single_startup);
		
		mAppName = AWContainerApp.appConfig.getSingleAppName();
		
		mRetryButton = findViewById(R.id.startup_retry_button);
		
		AWContainerApp.setBackgroundGradient(findViewById(R.id.startup_page));
		
		addEventListeners();
		configureLogo();		
				
		Intent intent = getIntent();		
		// Both extras are required, and a notification meant for a different app name is dropped.
		if (intent.hasExtra("launch_app_name")
				&& intent.hasExtra("notify_bundle")) {
			String launchAppName = intent.getStringExtra("launch_app_name");
			Bundle notificationBundle = intent.getBundleExtra("notify_bundle");
			if (mAppName.equals(launchAppName)) {
				mLaunchNotification = notificationBundle;
			}
		}
		
		// App list may not be loaded yet; look again after a second
		AppDataModel appModel = AWContainerApp.mAppsListData.get(mAppName);
		// The one-second delay is posted once with no repeat. When working offline, the
		// installed-app list is switched in before the second lookup. A model that is still null
		// makes canLaunchApp fail in proceedToLaunch, which then takes the fallback path.
		if (appModel == null) {			
			Handler delay = new Handler();
			delay.postDelayed(new Runnable() {		
				public void run() {
					if (AWContainerApp.mSessionController.isWorkingOffline()) {
						AWContainerApp.mAppListController.useInstalledAppList();
					}
					AppDataModel appModel = AWContainerApp.mAppsListData.get(mAppName);	
					proceedToLaunch(appModel);
				}
			}, 1000);			
		} else {
			proceedToLaunch(appModel);
		}
	}
	
	protected void addEventListeners() {
		mRetryButton.setOnClickListener(view -> retry());
	}

	private void proceedToLaunch(AppDataModel appModel) {
		if (!canLaunchApp(appModel)) {
			// Anonymous user: fall back to cached data or the bundled default app
			if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
				// Anonymous fallback order: a cached entry comes first and is copied into the
				// shared list before launching. A bundled default copy comes second.
				if (AWContainerApp.mAppListController.getCacheList().containsKey(mAppName)) {
					AWContainerApp.mAppsListData.put(mAppName, AWContainerApp.mAppListController.getCacheList().get(mAppName));					
					startTheApp();
					finish();
					return;
				}
				
				// A non-null version means a bundled copy of the app exists.
				if (defaultAppInstaller.getDefaultAppVersion(mAppName) != null) {
					startLocalInstall();
					return;
				}
			} 	
			// Authenticated user
			// --OR--
			// No cached data or default app for anonymous user
			postAppError();
			return;
		}
		
		String localVersion = defaultAppInstaller.getDefaultAppVersion(mAppName);			
		// False whenever there is no bundled copy. Otherwise the bundled version is compared with
		// the model's version through AppCompareHelper.
		boolean localUpdateAvailable = (localVersion != null) && AppCompareHelper.isNewerVersion(localVersion, appModel.version);
		
		if (!localUpdateAvailable && appModel.isRunnable()) {
			// Auto-update needs both the config flag and the status "updatable". Without both, a
			// runnable app launches as it is.
			if (AWContainerApp.appConfig.getIsSingleAppAutoUpdate() && "updatable".equals(appModel.installStatus)) {
				// app exists, running, update available, is autoupdate
				beginAppInstall();
			} else {
				// app exists, running, no update to apply
				startTheApp();
				finish();
			}
		} else {
			// local update available
			// --OR--
			// app is not runnable
			if (defaultAppInstaller.isDefaultAppAvailable(mAppName)) {
				// compareVersions picks the source: useRemote installs from the gateway and
				// useLocal installs the bundled copy. Only GATEWAY_VERSION_NOT_AVAILABLE is acted
				// on among error codes, by falling back to the bundled copy.
				defaultAppInstaller.compareVersions(new DefaultAppInstaller.defaultInstallVersionCallback() {
					@Override
					public void useRemote() {
						DebugLog.d(TAG, "Gateway version is newer... installing gateway version");
						beginAppInstall();
					}
					
					@Override
					public void useLocal() {
						DebugLog.d(TAG, "Local version is newer or equal... installing local version");
						startLocalInstall();
					}
					
					@Override
					public void error(DefaultAppInstaller.ErrorCode errorCode) {
						if (errorCode == DefaultAppInstaller.ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE) {
							DebugLog.d(TAG, "Obtaining gateway app version failed... installing default version");
							startLocalInstall();
						}
					}
				});
			} else {
				// With no bundled copy the gateway is the only source.
				beginAppInstall();
			}
		}		
	}
	
	/**
	 * Reverses postAppError's visibility changes, then reloads the gateway list. The install
	 * starts only after a successful load; a load error shows the error panel again.
	 */
	private void retry() {
		((TextView)findViewById(R.id.startup_error)).setText("");
		findViewById(R.id.startup_error_container).setVisibility(View.INVISIBLE);		
		findViewById(R.id.startup_spinner).setVisibility(View.VISIBLE);
		mRetryButton.setVisibility(View.INVISIBLE);
		
		AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
			@Override
			public void onLoaded() {
				beginAppInstall();
			}

			@Override
			public void onError() {
				postAppError();
			}
		});
	}
					
	/**
	 * A null or non-viewable model always fails. Anonymous users pass on any viewable model. Other
	 * users need to be signed in online, or be working offline with an app marked
	 * availableOffline.
	 */
	private boolean canLaunchApp(AppDataModel appModel) {
		if (appModel == null) return false;
		if (!appModel.isViewable()) return false;
		
		if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
			return true;
		}
		
		return (AWContainerApp.mSessionController.isSignedInOnline()
				|| (AWContainerApp.mSessionController.isWorkingOffline() && appModel.availableOffline));
	}
	
	private void beginAppInstall() {
		AppDataModel appModel = AWContainerApp.mAppsListData.get(mAppName);
		
		if (appModel != null) {
			// The "$1" placeholder in the string resource is replaced with the app's display name.
			String message = getResources().getString(R.string.app_update_body).replace("$1", appModel.displayName);
			((TextView)findViewById(R.id.startup_wait)).setText(message);
			
			AppInstallController appInstallController = new AppInstallController(this, mAppName, "app");
			// On success the decision runs again with the model captured before the install, not
			// one read again from the list.
			appInstallController.setCompleteCallback(success -> {
				if (success) {
					proceedToLaunch(appModel);
				} else {
					postAppError();
				}
			});
			appInstallController.startInstall();
		} else {
			// A model missing from the list is treated as a failure.
			postAppError();
		}
	}
	
	private void startLocalInstall() {
		// complete launches the app and closes this screen. appInstalled is ignored, and only
		// INSTALLATION_ERROR falls back to a gateway install.
		defaultAppInstaller.installDefaultApp(new DefaultAppInstaller.defaultInstallerCallback() {			
			@Override
			public void complete() {
				startTheApp();
				finish();
			}

			@Override
			public void appInstalled(String appName) {}
			
			@Override
			public void error(DefaultAppInstaller.ErrorCode errorCode) {
				if (errorCode == DefaultAppInstaller.ErrorCode.INSTALLATION_ERROR) {
					DebugLog.d(TAG, "Default install failed... installing gateway version");
					beginAppInstall();
				}
			}
		});
	}
	
	/**
	 * Shows the error text and retry button and hides the spinner; retry undoes exactly these four
	 * changes.
	 */
	private void postAppError() {
		((TextView)findViewById(R.id.startup_error)).setText(R.string.app_install_error);
		findViewById(R.id.startup_error_container).setVisibility(View.VISIBLE);
		findViewById(R.id.startup_spinner).setVisibility(View.INVISIBLE);	
		mRetryButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows either the combined image or the brand image with the heading text. Each view is
	 * null-checked, so a layout without one of them still works.
	 */
	private void configureLogo() {		
		ImageView combinedImage = findViewById(R.id.login_combined_image);
		ImageView brandImage = findViewById(R.id.login_brand_image);
		TextView appNameView = findViewById(R.id.login_app_name);
		
		AppConfig appConfig = AWContainerApp.appConfig;
		
		if (appConfig.getLoginUseCombinedImage()) {
			if (brandImage != null) brandImage.setVisibility(View.GONE);
			if (appNameView != null) appNameView.setVisibility(View.GONE);
			if (combinedImage != null) combinedImage.setVisibility(View.VISIBLE);
		} else {
			if (appNameView != null) {
				appNameView.setText(appConfig.getLoginHeading());
				appNameView.setVisibility(View.VISIBLE);
			}
			if (brandImage != null) brandImage.setVisibility(View.VISIBLE);
			if (combinedImage != null) combinedImage.setVisibility(View.GONE);
		}
	}
	private void startTheApp() {		
		// The last launcher argument is always null here.
		AWContainerApp.mLauncher.launchApp(this, AWContainerApp.appConfig.getSingleAppName(), mLaunchNotification, null);
	}
	
	/**
	 * Deliberately empty; this screen handles no activity results.
	 */
	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) {}
}
