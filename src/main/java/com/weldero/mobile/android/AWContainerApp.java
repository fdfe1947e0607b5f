/*
 * Builds the app-wide controllers and data models as static fields when the process starts,
 * applies managed restrictions and the build configuration, and then wires up activity lifecycle
 * tracking and a local receiver for push notifications. The order in onCreate matters: preferences
 * are initialised before the restrictions and controllers that use them, appConfig and the file
 * manager are ready before configureApplicationBuild (which may clear preferences and switch
 * server), and models exist before the launcher and notification controllers are obtained.
 * Foreground state comes from counting resumed and paused activities, which in turn switches the
 * network monitor on or off. Cookies gathered with saveCookie are pushed to the WebView
 * CookieManager for the current server.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SingleAppStartActivity;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.ComponentManager;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.models.AutoLogoutModel;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AWContainerApp extends Application
{
	private static final String TAG = AWContainerApp.class.getSimpleName();

	/**
	 * Exists only while the app is in the foreground; enableNetworkMonitor replaces it and
	 * disableNetworkMonitor unregisters it and sets it back to null.
	 */
	public static NetworkStatusReceiver mNetworkStatusReceiver = null;

	public static PrefsController mPrefsController;
	public static SessionController mSessionController;
	public static AppListController mAppListController;
	public static LocationController mLocationController;
	public static AuditRequestController mAuditRequestController;
	public static LauncherController mLauncher;
	public static MDMPolicyController mMdmPolicyController;
    public static NotificationsController mNotificationsController;
    public static ComponentManager mComponentManager;

	public static ClientDataModel mClientData;
	public static DeviceDataModel mDeviceData;
	public static UserDataModel mUserData;
	public static AppListDataModel mAppsListData;
	public static NotificationsListDataModel mNotificationsData;
	public static AppListDataModel mComponentsListData;
	public static OtdsLoginUrlModel mOtdsLoginUrlData;
	public static MdmPolicyDataModel mMdmPolicyDataModel;
	public static ArrayList<DocumentPageModel> mDocumentPageModels = null;

	public static FileManager mFileManager;
	public static AutoLogoutModel mAutoLogoutModel;

	/**
	 * Set at the start of onCreate so other classes, such as AlarmReceiver, can reach this
	 * instance statically.
	 */
	public static AWContainerApp Application;
	private ActivityLifecycleTracker mLifeCycle;
	/**
	 * Last activity passed to onActivityResumed; it is not cleared on pause, stop or destroy.
	 */
	public Activity currentActivity;

	private BroadcastReceiver mLocalReceiver;

	// Cookies that are applied to the WebView for the current server
	public final static HashMap<String, String> mCookieMap = new HashMap<String, String>();


	/**
	 * Created at class load, but its values are only usable after init runs in onCreate.
	 */
	public static final AppConfig appConfig = new AppConfig();

	/**
	 * @return true if app has already been installed
	 */
	public static boolean isInstalled(String appName)
	{
		// Names are stored as one semicolon-separated string and compared case-insensitively, so
		// "Mail;Docs" matches "docs"; needs onCreate to have set mPrefsController.
		String installedApps = mPrefsController.getPrefString("installedApps", "");
		String[] apps = installedApps.split(";");
		for (String app : apps)
		{
			if (app.equalsIgnoreCase(appName))
				return true;
		}

		return false;
	}

	@Override public void onCreate()
	{
		super.onCreate();

		Application = this;

		mPrefsController = PrefsController.getInstance();
		// Must run before the restrictions are consumed, since they are written through this
		// controller.
		mPrefsController.init(this);

		new AppRestrictions().consumeRestrictions(getApplicationContext(), mPrefsController);

		mSessionController = SessionController.getInstance();
		mAppListController = AppListController.getInstance();
		mLocationController = LocationController.getInstance();
		mAuditRequestController = AuditRequestController.getInstance();

		// Must precede configureApplicationBuild and the application id below, which read the
		// build settings loaded here.
		appConfig.init(getApplicationContext(), this.getResources());

		appConfig.setApplicationId(getResources().getString(R.string.general_build_properties_application_id));

		mFileManager = FileManager.getInstance();

		// May clear all preferences and reset the file system, so it runs before the models are
		// created and the remaining controllers are initialised.
		configureApplicationBuild();

		// False here means the OTDS login URL model is always created on a fresh start.
		resetModels(false);

		mLauncher = LauncherController.getInstance();
		mNotificationsController = NotificationsController.getInstance();
		mComponentManager = ComponentManager.getInstance();
		mMdmPolicyController = MDMPolicyController.getInstance();
		mMdmPolicyController.init();

		mLifeCycle = new ActivityLifecycleTracker();
		registerActivityLifecycleCallbacks(mLifeCycle);

		registerBroadcastReceivers();

		//init logger
		DebugLog.enableDebug(getApplicationContext(), appConfig);

		new GooglePlayStoreSecurity(this, true).onPerformSync(null, null, null, null, new SyncResult());
	}

	public static void setBackgroundGradient(View rootView)
	{
		final int[] colors = {appConfig.getBackgroundStart(), appConfig.getBackgroundEnd()};
		// The root view's background must be a GradientDrawable, otherwise this cast throws
		// ClassCastException.
		GradientDrawable gradientDrawable = (GradientDrawable) rootView.getBackground();
		gradientDrawable.setColors(colors);
	}

	/**
	 * A repeated key overwrites its earlier value; this class never removes entries.
	 */
	public static void saveCookie(String key, String value) { mCookieMap.put(key, value); }

	public static void updateWebViewCookies()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		// Acceptance is enabled before the empty check, so it is turned on even when there is
		// nothing to push.
		cookieManager.setAcceptCookie(true);

		if (mCookieMap == null || mCookieMap.size() <= 0)
			return;

		ServerController server = new ServerController();
		String gateway = server.getServer();
		for (Map.Entry<String, String> entry : mCookieMap.entrySet())
		{
			// Each entry becomes one "key=value" cookie on the current server URL, e.g. key
			// "session" and value "abc" give "session=abc".
			cookieManager.setCookie(gateway,
					  entry.getKey() + "=" + entry.getValue());
		}
	}

	private void registerBroadcastReceivers()
	{
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		mLocalReceiver = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				Bundle data = intent.getExtras();
				// Intents without extras are ignored even when the action matches.
				if (data != null)
				{
					if (action.equals("com.weldero.mobile.android.notification.received"))
					{

						NotificationDataModel model = new NotificationDataModel(data);
						mNotificationsController.addEvent(model, true);
						// The sequence number is recorded after the event is added.
						mNotificationsController.addGCMSeqNoToList(model.seqNo);
					}
				}
			}
		};

		IntentFilter f = new IntentFilter("com.weldero.mobile.android.notification.received");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// it; it is not unregistered in this class.
		localBroadcastManager.registerReceiver(mLocalReceiver, f);
	}

	protected boolean isGatewayUpdateRequired(String defaultGateway, String currentGateway, boolean isChangeAllowed)
	{
		// True only when a default gateway exists and either no current gateway is stored or
		// changing it is allowed, e.g. default "a" with current "b" and change not allowed gives
		// false.
		return !StringUtil.isNullOrEmpty(defaultGateway) && (StringUtil.isNullEmptyOrNullValue(currentGateway) || isChangeAllowed);
	}

	private void configureApplicationBuild()
	{
		ServerController server = new ServerController();

		// Only custom builds apply the bundled certificate, default server and default user.
		if (appConfig.getIsCustomBuild())
		{
			File certFile = new File(mFileManager.getCertDownloadPath("cert"));
			AssetManager am = Application.getAssets();

			// The bundled cert.der is copied only once, when a default server is configured and no
			// copy exists yet.
			if( !appConfig.getDefaultServer().isEmpty() && !certFile.exists())
			{
				try (InputStream is = am.open("cert.der");
					 FileOutputStream fos = new FileOutputStream(mFileManager.getCertDownloadPath("cert")))
				{

					int len;
					byte[] buffer = new byte[1024];
					while((len = is.read(buffer)) != -1)
					{
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.flush();
				}
				catch (IOException e)
				{
					// A partial copy is deleted so the exists check lets the next launch retry.
					certFile.delete();
					e.printStackTrace();
				}
			}

			String defaultGateway = appConfig.getDefaultServer();
			String currentServer = server.getServer();

			if (isGatewayUpdateRequired(defaultGateway, currentServer, appConfig.getAllowGatewayChange()))
			{
				String currentGateway = server.getServer(defaultGateway);

				// When the returned gateway differs from the default (ignoring case), preferences,
				// files and the push token are all reset before switching, so state from the other
				// server is not kept.
				if (!currentGateway.equalsIgnoreCase(defaultGateway))
				{
					mPrefsController.clearAllPrefs();
					mFileManager.resetFileSystem();
					refreshGCMToken();
				}

				// Written even when the gateway already equals the default.
				server.setServer(defaultGateway);
			}

			String username = appConfig.getDefaultUser();
			// The default user is applied on every launch of a custom build.
			if (!StringUtil.isNullOrEmpty(username))
				mSessionController.setUsername(username);
		}
	}

	public void cancelPendingRequests()
	{
		// Null checks allow this to be called before onCreate has obtained the controllers.
		if(mNotificationsController!=null)
		{
			mNotificationsController.cancelPendingRequests();
		}

		if(mSessionController!=null)
		{
			mSessionController.cancelPendingRequests();
		}

		if(mAppListController!=null)
		{
			mAppListController.cancelPendingRequests();
		}
	}

	public void receiveGCMToken(String pushKey)
	{
		mPrefsController.setPrefString("GcmToken", pushKey);
		// mDeviceData must already exist, as resetModels creates it; the key is kept both in
		// preferences and in the device model.
		mDeviceData.cloudPushKey = pushKey;

		// The profile is resent only when signed in online, so the server learns the new key.
		if (mSessionController.isSignedInOnline())
			mSessionController.sendClientProfile();
	}

	public void refreshGCMToken()
	{
		DebugLog.d(TAG,"Old GCM Token:" + mPrefsController.getPrefString("GcmToken", ""));
		// The stored token is cleared at once, while deleteInstanceId, a blocking call, runs on a
		// background thread; its failures are only logged.
		mPrefsController.clearPref("GcmToken");
		new Thread(() -> {
			try
			{
				FirebaseInstanceId.getInstance().deleteInstanceId();
			}
			catch (Exception e)
			{
				DebugLog.d(TAG, "refreshGCMToken", e);
			}
		}).start();
	}

	public boolean isInForeground()
	{
		// Also stores the computed state in the session controller as a side effect.
		return mLifeCycle.updateForegroundState();
	}

	// CLEANUP LOGIC

	public void resetOnWipe(boolean isMdmEnabled)
	{
		// Controllers are reset first, preferences re-initialised, then models rebuilt; with
		// isMdmEnabled true the existing OTDS login URL model is kept.
		mAppListController.reset();
		mComponentManager.reset();
		mUserData.reset();
		mMdmPolicyDataModel.reset();
		mPrefsController.init(this);
		mLauncher.reset();
		resetModels(isMdmEnabled);
		mSessionController.stopNotificationPollTimer();
		mSessionController.resetFirstLogin();
		refreshGCMToken();
	}

	private void resetModels(boolean isMdmEnabled)
	{
		mClientData = new ClientDataModel();
		mDeviceData = new DeviceDataModel();
		mUserData = new UserDataModel();
		// Unlike the other models, this one is obtained from getInstance rather than constructed.
		mMdmPolicyDataModel = MdmPolicyDataModel.getInstance();
		mAppsListData = new AppListDataModel();
		mComponentsListData = new AppListDataModel();
		mNotificationsData = new NotificationsListDataModel();
		if (!isMdmEnabled)
			mOtdsLoginUrlData = new OtdsLoginUrlModel();
		mAutoLogoutModel = new AutoLogoutModel();
	}

	public boolean isTablet()
	{
		// Masks out the screen size bits, so both large and xlarge screens count as tablets.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			  >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks
	{
		/**
		 * Foreground means resumed > paused, e.g. A resumed (1,0) is foreground; A paused (1,1)
		 * and then B resumed (2,1) is still foreground.
		 */
		private int resumed;
		private int paused;

		@Override public void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
		{
		}

		@Override public void onActivityStarted(Activity activity)
		{
		}

		@Override public void onActivityResumed(Activity activity)
		{
			resumed++;
			currentActivity = activity;

			if (updateForegroundState())
				enableNetworkMonitor();
		}

		@Override public void onActivityPaused(Activity activity)
		{
			// Only counts; the monitor decision waits for onActivityStopped, so switching between
			// activities does not tear the monitor down.
			paused++;
		}

		@Override public void onActivityStopped(Activity activity)
		{
			// Once counts are equal after a stop, no activity is resumed and the monitor is
			// removed.
			if (!updateForegroundState())
				disableNetworkMonitor();
		}

		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override public void onActivityDestroyed(Activity activity)
		{
		}

		public boolean updateForegroundState()
		{
			// Always writes the state before reading it back, so the session controller stays
			// current.
			mSessionController.setClientInForeground(resumed > paused);
			return mSessionController.isClientInForeground();
		}
	}

	private void checkNetworkStatusImmediate()
	{
		boolean isOnline = mSessionController.testNetworkConnection(this);
		mSessionController.setOnline(isOnline);
	}

	private void enableNetworkMonitor()
	{
		// Clearing first keeps repeated resumes from leaving an older receiver registered.
		disableNetworkMonitor();
		mNetworkStatusReceiver = new NetworkStatusReceiver();
		mNetworkStatusReceiver.enable(this);

		// Sets the online state right away instead of waiting for the first network broadcast.
		checkNetworkStatusImmediate();
	}

	private void disableNetworkMonitor()
	{
		if (mNetworkStatusReceiver != null)
		{
			mNetworkStatusReceiver.unregister(this);
			mNetworkStatusReceiver = null;
		}
	}

	public Class getBaseActivityClass()
	{
		String startPage;
		// Single-app mode takes precedence over the stored start page.
		if (appConfig.isInSingleAppMode())
		{
			return SingleAppStartActivity.class;
		}

		startPage = new StartPageController().getStartPage();

		// Any start page other than "library", including null, leads to NotificationsActivity.
		if ("library".equals(startPage))
		{
			return LibraryActivity.class;
		}
		return NotificationsActivity.class;
	}

}
