/*
 * Runs the app's launch sequence, from a splash screen to the main activity. After a short splash
 * delay it settles location permission and checks whether the stored session is still valid; if
 * not, it resolves the sign-in URL, picks a sign-in screen from the stored login type and starts
 * that screen for a result. onActivityResult sends each returning screen, by its request code, to
 * the next step: profile fetch, a data wipe when the user changed, PIN setup, offline resume or
 * retry. After sign-in, three asynchronous loads (MDM policy, app list, notifications) each set a
 * flag and call showNextPage. showNextPage goes on only when all three flags are set, then applies
 * the PIN rules and reaches finishStartup.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.AutoLogoutController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.OtdsRefreshController;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.UserProfileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.UserDataModel;
import com.weldero.mobile.android.services.OnWipeFromRecentService;

import java.io.File;

import org.apache.cordova.device.Device;

/**
 * Class that handles the startup flow of the application.
 * 
 * Other activities that finish successfully appear back in this activity.
 */
public class StartupActivity extends Activity {
	/**
	 * Log tag passed to every DebugLog call in this class.
	 */
	private static final String TAG = StartupActivity.class.getSimpleName();

	// controllers
	private PinController mPinController = new PinController();
	/**
	 * Created per activity instance; getSigninUrl uses it to fetch the sign-in URL before a screen
	 * is chosen.
	 */
	private OtdsController mOtdsController = new OtdsController();
	/**
	 * These fields read AWContainerApp's static fields once, when the activity is constructed. If
	 * those statics are reassigned later, these fields keep the objects they first got.
	 */
	private PrefsController mPrefsController = AWContainerApp.mPrefsController;
	private SessionController mSessionController = AWContainerApp.mSessionController;
	private MdmPolicyDataModel mMdmPolicyDataModel = AWContainerApp.mMdmPolicyDataModel;
	private MDMPolicyController mMdmPolicyController = AWContainerApp.mMdmPolicyController;
	private AppConfig mAppConfig = AWContainerApp.appConfig;
	private LocationController mLocationController = AWContainerApp.mLocationController;
	private AppListController mAppListController = AWContainerApp.mAppListController;
	private NotificationsController mNotificationsController = AWContainerApp.mNotificationsController;
    private LauncherController mLauncher = AWContainerApp.mLauncher;
	/**
	 * Supplies the manufacturer and model used in the login audit text.
	 */
	private Device mDevice = new Device();
	
    /**
     * Used only to read the server address handed to WipeActivity.
     */
    ServerController mServerController = new ServerController();

	// member variables
	private String mLaunchApp = null;
	/**
	 * Notification bundle from the launch intent. With mLaunchApp, it is forwarded to the base
	 * activity and marked as read.
	 */
	private Bundle mLaunchBundle = null;
	/**
	 * True when the launch intent's "sender" extra equals "fileReceiver". finishStartup then only
	 * sets RESULT_OK and finishes, instead of opening the base activity.
	 */
	private boolean mFileLaunch = false;
	private ImageButton mSettingsButton = null;
	private ProgressBar mLoadingSpinner = null;
	private Button mRetryButton = null;
	private TextView mErrorText = null;
	/**
	 * Holds the fetched profile while WipeActivity runs, so that a RESULT_OK in onActivityResult
	 * can store it.
	 */
	private UserDataModel mUserProfile = null;

    /**
     * Request codes for startActivityForResult. onActivityResult tells returning screens apart
     * only by these values, so each one must be distinct.
     */
    public final static int NORMAL_LOGIN = 10;
    public final static int OTDS_LOGIN = 20;
    public final static int OFFLINE_LOGIN = 30;
    public static final int APP_WIPE_REQUEST = 3;
    public final static int SETTINGS_SCREEN = 40;
    public final static int PIN_SETUP_SCREEN = 50;
    public final static int SERVER_SCREEN = 60;
    /**
     * Error string from UserProfileController that sends the user to the concurrent-session screen
     * instead of the retry UI.
     */
    public final static String CONCURRENT_SESSION_ERROR = "concurrentSessionError";

	/**
	 * Most recently built dialog, dismissed from its own button handler. It is shared by the
	 * remote-wipe notice and the rooted-device notice.
	 */
	private AlertDialog mDialog;
	/**
	 * Username captured when a different user signs in. It is written back to the session after
	 * the wipe succeeds.
	 */
	private String mUserName;

	// enumeration of all the login screens  
	public enum SignInScreen {
		/**
		 * Chosen when no "ServerAddress" preference is stored.
		 */
		SERVER, 
		LEGACY, 
		OTDS, 
		OFFLINE, 
		ANONYMOUS, 
		OAUTH, 
		/**
		 * Chosen for an unrecognised login type, or for offline use when offline access is not
		 * available. showSignInScreen treats it as an error.
		 */
		UNDETERMINED
	}
	
	/**
	 * Gate for showNextPage. For example, if the MDM and app-list loads are done but notifications
	 * are still pending, this returns false and showNextPage exits. The notification callback's
	 * own showNextPage call then gets through.
	 */
	private boolean allRequestsComplete() {
		return mAppListRequestComplete && mMdmRequestComplete && mNotificationCacheLoaded;
	}

	/**
	 * Loads the cached app list first and asks the gateway for its list only after the cache load
	 * succeeds. An error at either step shows the retry UI and leaves mAppListRequestComplete
	 * false, so showNextPage cannot proceed from this round.
	 */
	private void beginAppListCollection() {
	    mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
			@Override
			public void onError() {
				showErrorMessage();
			}
			@Override
			public void onLoaded() {
				mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
					@Override
					public void onError() {
						showErrorMessage();
					}

					@Override
					public void onLoaded() {
						mAppListRequestComplete = true;
						showNextPage();
					}
				});
			}
			});
	}

	/**
	 * The three load flags are set to true by load callbacks, or all at once by checkSession for a
	 * valid session. Nothing in this class sets them back to false, so once set they stay set for
	 * this activity instance.
	 */
	private boolean mMdmRequestComplete = false;
	private boolean mAppListRequestComplete = false;
	private boolean mNotificationCacheLoaded = false;

	/**
	 * Both the error and the completion callback mark notifications as loaded, so a failed
	 * notification load never blocks startup.
	 */
	private void beginNotificationListCollection() {
		mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
			@Override
			public void onError() {
				mNotificationCacheLoaded = true;
				showNextPage();
			}

			@Override
			public void onComplete() {
				mNotificationCacheLoaded = true;
				showNextPage();
			}
		});
	}

	/**
	 * Resets the screen to its loading state before deciding what to do. It is reached from
	 * location setup, Retry, the remote-wipe notice and cancelled child screens.
	 */
	private void checkSession() {
		mSettingsButton.setVisibility(View.GONE);
		mRetryButton.setVisibility(View.GONE);
		mErrorText.setVisibility(View.GONE);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		// The flag is cleared before the notice is shown, so the notice appears once. Its button
		// calls checkSession again, which then takes the session branch.
		if(mPrefsController.getPrefBoolean("didRemoteWipe", false)) {
			mPrefsController.clearPref("didRemoteWipe");
			postRemoteWipeDialog();
		} else {
			// A valid session needs no loads, so all three flags are set here to let showNextPage
			// pass its gate at once.
			if(mSessionController.isSessionValid()) {
				mAppListRequestComplete = true;
				mMdmRequestComplete = true;
				mNotificationCacheLoaded = true;
				showNextPage();
			} else {
				getSigninUrl();
				// Runs right after getSigninUrl starts. When online, getSigninUrl's URL request
				// finishes asynchronously, later than this call.
				SessionController.getInstance().updateGatewayVersion();
			}
		}
	}

	/**
	 * Starts WipeActivity with the current session credentials and the previous username. Its
	 * result returns under APP_WIPE_REQUEST.
	 */
	private void displayWipeDialog(UserDataModel userProfile) {
		Intent wipeIntent = new Intent(this, WipeActivity.class);
		wipeIntent.putExtra("wipeTrigger", "newuser");
		wipeIntent.putExtra("serverAddress", mServerController.getServer());
		wipeIntent.putExtra("otagtoken", mSessionController.getOtagToken());
		wipeIntent.putExtra("otdsticket", mSessionController.getOtdsTicket());
		wipeIntent.putExtra("oauthtoken", mSessionController.getAccessToken());
		wipeIntent.putExtra("oauthtokentype", mSessionController.getTokenType());
		wipeIntent.putExtra("oauthrefreshtoken", mSessionController.getRefreshToken());
		wipeIntent.putExtra("sessionexpiry", mSessionController.getSessionExpiry());
		wipeIntent.putExtra("previousUserName", mSessionController.getPreviousUsername());
		startActivityForResult(wipeIntent, APP_WIPE_REQUEST);
	}

	/**
	 * Anonymous sign-in has no credentials or profile fetch; it goes straight to the post-sign-in
	 * loads.
	 */
	private void doAnonymousSignIn() {
		doPostSignInActions();
	}

	/**
	 * Starts the three loads whose callbacks meet in showNextPage. It also fires the login audit,
	 * the component update and the push-token refresh, none of which affect the gate.
	 */
	private void doPostSignInActions() {
		Context context = getBaseContext();
		// start listening to wipe requests
		Intent serviceIntent = new Intent(context, OnWipeFromRecentService.class);
		startService(serviceIntent);

		mSessionController.completeSigninProcess();

		// send the update client profile off
		mSessionController.sendClientProfile();

		// set up the auto logout handling
		new AutoLogoutController();

		// On error the MDM flag stays false and the retry UI is shown, so showNextPage cannot
		// proceed until Retry.
		mMdmPolicyController.doUpdate(new MDMPolicyController.MDMUpdateCallback() {
			@Override
			public void onError() {
				showErrorMessage();
			}

			@Override
			public void onSuccess() {
				mMdmRequestComplete = true;
				showNextPage();
			}
		});

		beginAppListCollection();
		beginNotificationListCollection();

        performLoginSuccessAudit();

        ComponentInstallController componentInstallController = new ComponentInstallController();
        componentInstallController.updateComponents();

        boolean isFCMToken = isFCMToken();

        // The push token is refreshed only when cloudPushKey is null, empty or a null value as
        // judged by StringUtil.
        if (!isFCMToken)
		{
        	AWContainerApp.Application.refreshGCMToken();
		}

	}

	/**
	 * Ends startup. A file launch just returns RESULT_OK to the caller; otherwise the base
	 * activity is opened. This activity finishes in both cases.
	 */
	private void finishStartup() {
		if (mFileLaunch) {
			mFileLaunch = false;
			setResult(Activity.RESULT_OK);
		} else {
			Class<?> baseClass = AWContainerApp.Application.getBaseActivityClass();
			Intent mainIntent = new Intent(this, baseClass);

			// The extras are added, and the notification marked read, only when both the app name
			// and the bundle are present.
			if (mLaunchApp != null && mLaunchBundle != null) {
				markAsRead(mLaunchBundle);
				mainIntent.putExtra("launch_app_name", mLaunchApp);
				mainIntent.putExtra("notify_bundle", mLaunchBundle);
			}

			startActivity(mainIntent);

			// Outside single-app mode, the requested app is also launched directly after the base
			// activity starts.
			if ((mLaunchApp != null) && (mAppConfig.isInSingleAppMode() == false)) {
				launchRequestedApp();
			}
		}
		finish();
	}

	/**
	 * Starts location monitoring only when permission is held. Either way checkSession runs next,
	 * after monitoring reports completion when monitoring was started.
	 */
	private void getLocation() {
		if (mLocationController.hasPermissions(LocationController.PERMISSIONS, this)) {
			mLocationController.startMonitoring(this, new LocationController.LocationPermissionCallback() {
				@Override
				public void onComplete() {
					checkSession();
				}
			});
		} else {
			checkSession();
		}
	}

	/**
	 * Gets the signin URL for this server. If there is no server stored in the preferences, show the server page
	 * 
	 */
	private void getSigninUrl() {
		// With no stored server, the server page is shown. When online, both the success and the
		// error callback of the URL request go on to pick a screen. When offline, the login type
		// is forced to "offline", so calculateSignInScreen returns OFFLINE or UNDETERMINED.
		if (mPrefsController.hasPref("ServerAddress")) {
			if (mSessionController.testNetworkConnection(StartupActivity.this)) {
				mOtdsController.getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {
					@Override
					public void onRequestComplete() {
						showSignInScreen(calculateSignInScreen());
					}
					@Override
					public void onRequestError() {
						showSignInScreen(calculateSignInScreen());
					}
				});
			} else {
				mSessionController.setLoginType("offline");
				showSignInScreen(calculateSignInScreen());
			}
		} else {
			goToServerPage();
		}
	}

	/**
	 * Fetches the signed-in user's profile and branches on whether the user differs from the
	 * previous one.
	 */
	private void getUserProfile() {
		final UserProfileController controller = new UserProfileController();
		String nextUserUrl = controller.getUserProfileUrl();
		controller.requestUserProfile(nextUserUrl, new UserProfileController.UserProfileControllerCallback() {
			@Override
			public void onError(String error) {
				// Only the concurrent-session error leads to another screen; any other error is
				// logged and shows the retry UI. The sign-in is incomplete without the profile, so
				// Retry signs in again.
				if (error.equals(CONCURRENT_SESSION_ERROR))	{
					goToConcurrentSessionScreen();
				} else {
					mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
					showErrorMessage();
				}
				DebugLog.e(TAG, error);
			}

			@Override
			public void onSuccess(UserDataModel userProfile) {
				// For a new user, the profile and username are held and a wipe runs first. The
				// data is stored only after WipeActivity returns RESULT_OK.
				if (controller.isDifferentUsername(mSessionController.getUsername(),
						mSessionController.getPreviousUsername())) {
					DebugLog.d(TAG, "Username is different");
					mUserProfile = userProfile;
					mUserName = mSessionController.getUsername();
					displayWipeDialog(userProfile);
				} else {
					// The profile and previous username are stored before the post-sign-in loads
					// and the audit start.
					storeUserData(userProfile);
					doPostSignInActions();
				}
			}
		});
	}

	private void goToConcurrentSessionScreen() {
		// The callback sits in a static field of ConcurrentSessionActivity. onContinue retries the
		// profile request. The screen is started without a result code, so onActivityResult gets
		// nothing from it.
		ConcurrentSessionActivity.mConcurrentTaskCallback = new ConcurrentSessionActivity.ConcurrentSessionTaskCallback() {
			@Override
			public void onContinue() {
				getUserProfile();
			}
		};

		Intent concurrentSessionIntent = new Intent(this, ConcurrentSessionActivity.class);
		startActivity(concurrentSessionIntent);
	}

	private void goToOtdsSigninScreen() {
		// clear cookies before showing the sign in page
		mSessionController.clearCookies();
		Intent intent = new Intent(this, OtdsWebViewActivity.class);
		// The result arrives under OTDS_LOGIN. onActivityResult then chooses ticket sign-in or a
		// profile fetch based on the login type.
		startActivityForResult(intent, OTDS_LOGIN, null);
	}

	private void goToPinSetupScreen() {
		// Built with the application object as its context rather than this activity.
		Intent pinSetupIntent = new Intent(AWContainerApp.Application, PinSetupActivity.class);
		startActivityForResult(pinSetupIntent, PIN_SETUP_SCREEN, null);
	}

	private void goToPinSigninScreen() {
		Intent pinSigninIntent = new Intent(this, PinSignInActivity.class);
		startActivityForResult(pinSigninIntent, OFFLINE_LOGIN, null);
	}

	private void goToServerPage() {
		Intent serverIntent = new Intent(this, ServerActivity.class);
		serverIntent.putExtra(CustomURIHandlerActivity.GATEWAY_URL_FIELD, getIntent().getStringExtra(CustomURIHandlerActivity.GATEWAY_URL_FIELD));
		// Passes the gateway URL extra from this activity's launch intent through to the server
		// screen.
		startActivityForResult(serverIntent, SERVER_SCREEN, null);
	}

	private void goToSettingsPage() {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		startActivityForResult(settingsIntent, SETTINGS_SCREEN, null);
	}

	private void goToSignInScreen() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivityForResult(loginIntent, NORMAL_LOGIN, null);
	}

    /**
     * True when a non-empty push key is already stored in the device data.
     */
    private boolean isFCMToken()
    {
	    return !(StringUtil.isNullEmptyOrNullValue(AWContainerApp.mDeviceData.cloudPushKey));
    }

	/**
	 * Rebuilds the notification from the bundle, flags it as read, records it and adds its
	 * sequence number to the controller's list.
	 */
	private void markAsRead(Bundle bundle) {
		NotificationDataModel notification = new NotificationDataModel(bundle);
		notification.read = true;
		mNotificationsController.addEvent(notification, true);

		mNotificationsController.addGCMSeqNoToList(notification.seqNo);
	}

	/**
	 * This function returns true when the conditions are met to perform a full offline session resume.
	 * If the server allows offline access and a PIN has been set up,
	 * we can try to resume an offline session.
	 * 
	 * @return true if an offline session can be resumed
	 */
	private boolean offlineAvailable() {
		return (mMdmPolicyDataModel.offlineAccessPermitted && mPinController.isPinSetup());
	}

	/**
	 * Offline resume. It loads the cached app list, clears the list callback, switches to
	 * installed apps, then loads notifications and finishes whether that load fails or not. MDM,
	 * audit and the showNextPage gate are skipped.
	 */
	private void offlineStartup() {
		mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
			@Override
			public void onError() {
				showErrorMessage();
			}
			@Override
			public void onLoaded() {
				mAppListController.setCallback(null);
				mAppListController.useInstalledAppList();
				mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
					@Override
					public void onComplete() {
						finishStartup();
					}

					@Override
					public void onError() {
						finishStartup();
					}
				});
			}
		});
	}

    /**
     * Builds the audit text from the audit_user_login string, the username and "manufacturer
     * model". For example, manufacturer "Maker" and model "Z5" give the device text "Maker Z5".
     */
    private void performLoginSuccessAudit()
	{
		final String space = " ";
		String manufacturer = mDevice.getManufacturer();
		String model = mDevice.getModel();
		String device = manufacturer+space+model;
		String userDevice = String.format(getString(R.string.audit_user_login), mSessionController.getUsername(), device);

		AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserLogin, userDevice, null, null);

    }

	/**
	 * An anonymous login never needs a PIN. Otherwise a PIN is needed when offline access is
	 * permitted and none is set up yet.
	 */
	private boolean pinRequiresSetup() {
		if ("anonymous".equals(mSessionController.getLoginType())) {
			// if in anonymous mode, no PIN required
			return false;
		}
		return (mMdmPolicyDataModel.offlineAccessPermitted && !mPinController.isPinSetup());
	}

	/**
	 * Tells the user a remote wipe has finished; confirming restarts checkSession.
	 */
	private void postRemoteWipeDialog() {
		AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.create(StartupActivity.this);
		alertDialogBuilder.setMessage(R.string.wipe_complete_notice)
				.setPositiveButton(R.string.wipe_dialog_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialog.dismiss();
						mPrefsController.clearPref("didRemoteWipe");
						checkSession();
					}
				});

		mDialog = alertDialogBuilder.create();
		mDialog.show();
	}

	/**
	 * The reverse of checkSession's UI reset: it shows Settings, Retry and the error text and
	 * hides the spinner.
	 */
	private void showErrorMessage() {
		mSettingsButton.setVisibility(View.VISIBLE);
		mRetryButton.setVisibility(View.VISIBLE);
		mErrorText.setVisibility(View.VISIBLE);
		mLoadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * The dialog's only button opens PIN setup, and returning from PIN setup finishes startup.
	 */
	private void showNewPINSetupSecurityUpdateAlert() {
		Context context = AWContainerApp.Application.getApplicationContext();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartupActivity.this);
		
		alertDialogBuilder.setTitle(context.getString(R.string.concurrent_session_set_offline_pin_security));

		alertDialogBuilder.setPositiveButton(context.getString(R.string.error_dialog_dismiss), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						goToPinSetupScreen();
					}
				});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Called by each load callback. It does nothing until all three loads are done, then either
	 * moves toward the main screen or restarts sign-in.
	 */
	private void showNextPage() {
		if (allRequestsComplete() == false) {
			return;
		}

		if (mSessionController.isSessionValid()) {
			if (pinRequiresSetup()) {
				goToPinSetupScreen();
			} else {
				String pin = null;
				
				if(mMdmPolicyDataModel.offlineAccessPermitted){
					pin = mPrefsController.getPrefString("encryptedPIN", "not_set");

					// The default "not_set" has 7 characters, so a missing PIN preference triggers
					// the alert. Only a stored value of exactly 6 characters passes.
					if (pin == null || pin.length() != 6) {
						showNewPINSetupSecurityUpdateAlert();
					} else {
						finishStartup();
					}
				} else {
					finishStartup();
				}
			}
		} else {
			// The session became invalid while the loads ran, so the start screen is shown again
			// and sign-in restarts.
			setContentView(R.layout.start_screen);
			getSigninUrl();
			SessionController.getInstance().updateGatewayVersion();
		}
	}

	/**
	 * Maps each sign-in type to its screen or action. UNDETERMINED, and any value not listed
	 * including null, shows the retry UI.
	 */
	private void showSignInScreen(SignInScreen signInType) {
		if (SignInScreen.SERVER.equals(signInType)) {
			goToServerPage();
		} else if (SignInScreen.ANONYMOUS.equals(signInType)) {
			doAnonymousSignIn();
		} else if (SignInScreen.LEGACY.equals(signInType)) {
			goToSignInScreen();
		} else if (SignInScreen.OTDS.equals(signInType)) {
			goToOtdsSigninScreen();
		} else if (SignInScreen.OAUTH.equals(signInType)) {
			tryAutoAuthenticate();
		} else if (SignInScreen.OFFLINE.equals(signInType)) {
			goToPinSigninScreen();
		} else {
			showErrorMessage();
		}
	}

	/**
	 * Logs in with a null username and password under the current login type. Success continues to
	 * the profile fetch.
	 */
	private void signInWithOTDSTicket() {
		mSessionController.doLogin(null, null, mSessionController.getLoginType(), new SessionController.NormalLoginCompleteCallback() {
			@Override
			public void onError(String errorMessage) {
				DebugLog.e(TAG, "Sign in with OTDS Ticket failed");
				showErrorMessage();
			}

			@Override
			public void onSuccess() {
				getUserProfile();
			}
		});
	}

	/**
	 * Publishes the profile app-wide and makes the current username the previous one, so later
	 * sign-ins compare against it.
	 */
	private void storeUserData(UserDataModel userData) {
		AWContainerApp.mUserData = userData;
		mSessionController.setPreviousUsername(mSessionController.getUsername());
		mPrefsController.setPrefString("firstName", userData.firstName);
	}

	/**
	 * Tries a silent refresh login when the controller allows it. If the refresh is not possible
	 * or fails, the OTDS web sign-in screen is opened.
	 */
	private void tryAutoAuthenticate() {
		final OtdsRefreshController controller = new OtdsRefreshController();
		if (controller.canAutoAuthenticate()) {
			controller.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {
				@Override
				public void onRefreshComplete() {
					getUserProfile();
				}
				@Override
				public void onRefreshError(String error) {
					goToOtdsSigninScreen();
				}});
		} else {
			goToOtdsSigninScreen();
		}
	}

	/**
	 * The checks run in order: stored server, then anonymous, then offline, then the other login
	 * types. For example, type "otds" while isWorkingOffline is true takes the offline branch,
	 * giving OFFLINE if offlineAvailable and UNDETERMINED otherwise.
	 */
	public SignInScreen calculateSignInScreen()	{
		DebugLog.d(TAG, "Using " + mSessionController.getLoginType() + " login");
		SignInScreen signInType = null;
		
		if (!mPrefsController.hasPref("ServerAddress")) {
			signInType = SignInScreen.SERVER;
		} else if ("anonymous".equals(mSessionController.getLoginType())) {
			signInType = SignInScreen.ANONYMOUS;
		} else if ("offline".equals(mSessionController.getLoginType()) ||
				mSessionController.isWorkingOffline()) {
			if (offlineAvailable()) {
				signInType = SignInScreen.OFFLINE;
			} else {
				signInType = SignInScreen.UNDETERMINED;
			}
		} else if ("normal".equals(mSessionController.getLoginType())) {
			signInType = SignInScreen.LEGACY;
		} else if ("otds".equals(mSessionController.getLoginType())) {
			signInType = SignInScreen.OTDS;
		} else if ("oauth2".equals(mSessionController.getLoginType())) {
			signInType = SignInScreen.OAUTH;
		} else {
			signInType = SignInScreen.UNDETERMINED;
		}
		return signInType;
	}
	
	/**
	 * Must run after setContentView(R.layout.start_screen), since it looks up views from that
	 * layout.
	 */
	public void initControls() {
		AWContainerApp.setBackgroundGradient(findViewById(R.id.start_screen));

		mSettingsButton = findViewById(R.id.login_settings);
		mLoadingSpinner = findViewById(R.id.loading_spinner);
		mRetryButton = findViewById(R.id.retry_button);
		mErrorText = findViewById(R.id.error_text);
		
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSettingsPage();
			}
		});

		// Retry restarts the whole session check from its loading state.
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSession();
			}
		});
	}

	/**
	 * Looks for a file named "su" in each listed directory and stops at the first match. For
	 * example, "/system/xbin/" plus "su" checks "/system/xbin/su".
	 */
	public static boolean isRooted() {
		boolean isRooted = false;
		String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
				"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
				"/data/local/" };
		for (String path : paths) {
			if (new File(path + "su").exists()) {
				isRooted = true;
				break;
			}
		}
		return isRooted;
	}

	/**
	 * Launches the app named at startup, with its notification bundle if there is one.
	 */
	public void launchRequestedApp() {
		if (mLaunchApp != null) {
			if (mLaunchBundle != null) {
				markAsRead(mLaunchBundle);
				mLauncher.launchApp(this, mLaunchApp, mLaunchBundle, null);
			} else {
				mLauncher.launchApp(this, mLaunchApp, null, null);
			}
			// Both fields are cleared, so a later call does nothing.
			mLaunchApp = null;
			mLaunchBundle = null;
		}
	}

	/**
	 * Branch order matters. Wipe and PIN-setup results are handled for any result code. An offline
	 * login cancel shows the retry UI, and any other cancel reruns checkSession. For example,
	 * OTDS_LOGIN with RESULT_CANCELED reruns checkSession and never reaches the OTDS branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		if (requestCode == APP_WIPE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// Restores the new username captured before the wipe, then stores the held
				// profile.
				mSessionController.setUsername(mUserName);
				storeUserData(mUserProfile);
				doPostSignInActions();
			} else {
				// If the wipe is declined, the session is cleared, the user is logged out and the
				// username reverts before a sign-in screen is picked again.
				mSessionController.clearSession();
				mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
				mSessionController.setUsername(mSessionController.getPreviousUsername());
				showSignInScreen(calculateSignInScreen());
			}
		} else if (requestCode == PIN_SETUP_SCREEN) {
			finishStartup();
		} else if (requestCode == OFFLINE_LOGIN && resultCode == RESULT_CANCELED) {
			showErrorMessage();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			checkSession();
		} else if (requestCode == OTDS_LOGIN) {
			if ("otds".equals(mSessionController.getLoginType())) {
				signInWithOTDSTicket();
			} 
			else if ("oauth2".equals(mSessionController.getLoginType())) {
				getUserProfile();
			} else {
				showErrorMessage();
			}
		} else if (requestCode == NORMAL_LOGIN) {
			getUserProfile();
		} else if (requestCode == OFFLINE_LOGIN) {
			offlineStartup();
		} else if (requestCode == SETTINGS_SCREEN || requestCode == SERVER_SCREEN) {
			// After a settings or server change, the sign-in URL and gateway version are resolved
			// again.
			getSigninUrl();
			SessionController.getInstance().updateGatewayVersion();
		} else {
			showErrorMessage();
		}
	}

	/**
	 * Locks the screen to portrait when the device type's config forbids rotation. A rooted device
	 * gets a blocking dialog whose button ends the process. Otherwise it reads the launch extras,
	 * shows the splash and, after an 800 ms delay, switches to the start screen and begins
	 * location setup. Granted permission leads to getLocation; otherwise a permission request is
	 * made, and its result comes back through onRequestPermissionsResult.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.isTablet)) {
			if (!mAppConfig.getAllowRotationTablet()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (!mAppConfig.getAllowRotationPhone()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (isRooted()) {
			AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.create(StartupActivity.this);
			alertDialogBuilder.setMessage("This device is rooted and not eligible to launch application")
					.setPositiveButton(R.string.wipe_dialog_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDialog.dismiss();
							StartupActivity.this.finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
			mDialog = alertDialogBuilder.create();
			mDialog.show();
		} else {
			Intent receivedIntent = getIntent();
			mLaunchApp = receivedIntent.getStringExtra("launch_app_name");
			mLaunchBundle = receivedIntent.getBundleExtra("notify_bundle");

			Bundle extras = receivedIntent.getExtras();
			 if (extras != null && extras.getString("sender") != null && extras.getString("sender").equals("fileReceiver")) {
			 	mFileLaunch = true;
			 } else {
				 mFileLaunch = false;
			 }
			setContentView(R.layout.splash);

			final Activity activity = this;
			new Handler().postDelayed(new Runnable() {
		  		@Override public void run() {
					setContentView(R.layout.start_screen);		
					initControls();

					if (mLocationController.hasPermissions(LocationController.PERMISSIONS, activity)) {
						getLocation();
					} else {
						mLocationController.requestPermissions(LocationController.PERMISSIONS, activity);
					}
		  		}
			}, 800);
		}
	}

	/**
	 * Ignores the request code and grant results; getLocation checks permission again, so startup
	 * goes on to checkSession even when permission is denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		getLocation();
	}

}
