/*
 * Builds audit records and posts them as JSON to the server's "/v3/admin/audit" endpoint.
 * auditEvent turns an AuditEvent into a fixed event-type key and a detail string, then calls
 * requestAuditLog. requestAuditLog fills in a missing app name or version from the current
 * activity's package, adds the session username and client id, and sends the body through an
 * HttpRequestTask. When the task completes, handlePostResponse reports success to the caller's
 * callback only for HTTP 200 and an error string otherwise.
 */
package com.weldero.mobile.android.appControllers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AuditRequestController {
	private static final String TAG = AuditRequestController.class.getSimpleName();
	private static AuditRequestController mInstance;
	
	/**
	 * JSON field names for the posted audit object.
	 */
	private String	kAppName = "appName";
	private String	kVersion = "version";
	private String	kEventType = "eventType";
	private String	kUsername = "username";
	private String	kClientID = "clientID";
	private String	kDetails = "details";
	
	/**
	 * Each kX value is the event type sent to the server. Its unprefixed partner is a localized
	 * label read from string resources when the singleton is built, so the application context
	 * must exist by the first getInstance call.
	 */
	private String	kListApps = "ListingApps";
	private String	ListApps = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_list_apps);
	private String	kInstallApp = "InstallApp";
	private String	InstallApp = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_install_app);
	private String	kUpgradeApp = "UpgradeApp";
	private String	UpgradeApp = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_upgrade_app);
	private String	kUninstallApp = "UninstallApp";
	private String	UninstallApp = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_uninstall_app);
	private String	kSettingUpdate = "SettingUpdate";
	private String	SettingUpdate = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_setting_change);
	private String	kServerChange = "ServerChange";
	private String	ServerChange = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_server_change);
	/**
	 * These five events have no label field, so their details are sent unchanged.
	 */
	private String	kUserLogin = "UserLogin";
	private String	kUserLogout = "UserLogout";
	private String	kLoginFailure = "LoginFailure";
	private String	kUserChange = "UserChange";
	private String  kUserConcurrentSessionTerminated = "UserConcurrentSessionTerminated";
	
	public enum AuditEvent {
		
		ListApps, 
		InstallApp, 
		UpgradeApp,
		UninstallApp,
		SettingUpdate, 
		ServerChange, 
		UserLogin, 
		UserLogout,
		LoginFailure, 
		UserChange, 
		UserConcurrentSessionTerminated
	}
	
	public interface AuditRequestCallback {
        public void onRequestComplete();
        public void onErrorComplete(String error);
    }

	private AuditRequestCallback mCallback = null;
	
	/**
	 * The holder class is initialized on the first getInstance call, which creates the instance
	 * and runs the resource lookups above exactly once; class initialization makes this
	 * thread-safe.
	 */
	private static class InstanceHolder {
        private static final AuditRequestController instance = new AuditRequestController();
    }
	
	public static AuditRequestController getInstance() {
		
		return InstanceHolder.instance;
	}
	
	private AuditRequestController()
	{
		
	}
	
	/**
	 * Reads the package name through currentActivity, which is dereferenced directly. If the
	 * package manager cannot find the package, the error is logged and "" is returned.
	 */
	private String getAppName() {
		String appName = "";
		try {
			PackageInfo packageInfo = AWContainerApp.Application.currentActivity.getPackageManager().getPackageInfo(AWContainerApp.Application.currentActivity.getPackageName(), 0);
			appName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
		}
		return appName;
	}
	
	/**
	 * Same lookup as getAppName but returns versionName, or "" if the package is not found.
	 */
	private String getVersion() {
		String version = "";
		try {
			PackageInfo packageInfo = AWContainerApp.Application.currentActivity.getPackageManager().getPackageInfo(AWContainerApp.Application.currentActivity.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
		}
		return version;
	}
	
	/**
	 * Each enum constant maps to its kX key, e.g. UpgradeApp gives "UpgradeApp". A constant with
	 * no case would give "".
	 */
	private String getAuditEventName(AuditEvent eventType) {
		String strEventType = "";
		switch(eventType) {
			case ListApps: 
				strEventType = kListApps; 
				break; 
			case InstallApp: 
				strEventType = kInstallApp; 
				break;
			case UpgradeApp: 
				strEventType = kUpgradeApp; 
				break;
			case UninstallApp: 
				strEventType = kUninstallApp; 
				break;
			case SettingUpdate: 
				strEventType = kSettingUpdate; 
				break;
			case ServerChange: 
				strEventType = kServerChange; 
				break;
			case UserLogin: 
				strEventType = kUserLogin; 
				break;
			case UserLogout: 
				strEventType = kUserLogout; 
				break;
			case LoginFailure: 
				strEventType = kLoginFailure; 
				break;
			case UserChange: 
				strEventType = kUserChange; 
				break;
			case UserConcurrentSessionTerminated: 
				strEventType = kUserConcurrentSessionTerminated; 
				break;
		}
		return strEventType;
	}
	
	/**
	 * In the case labels, names like ListApps are enum constants, but in the assignments they
	 * resolve to the String label fields. With label L and details "Mail", the result is "L Mail";
	 * a null details becomes "L null" through string concatenation.
	 */
	private String getAuditEventDetails(AuditEvent eventType, String details) {
		String strDetails = "";
		switch(eventType) {
			case ListApps: 
				strDetails = ListApps + " " + details; 
				break; 
			case InstallApp: 
				strDetails = InstallApp + " " + details; 
				break;
			case UpgradeApp: 
				strDetails = UpgradeApp + " " + details; 
				break;
			case UninstallApp: 
				strDetails = UninstallApp + " " + details; 
				break;
			case SettingUpdate: 
				strDetails = SettingUpdate + " " + details; 
				break; 
			case ServerChange: 
				strDetails = ServerChange + " " + details; 
				break;
			case UserLogin: 
			case UserLogout: 
			case LoginFailure: 
			case UserChange: 
			case UserConcurrentSessionTerminated:
				strDetails = details; 
				break;				
		}
		return strDetails;
	}
	
	/**
	 * The outcome is only written to the debug log. A null appName or version is filled in by
	 * requestAuditLog.
	 */
	public void auditEvent(AuditEvent eventType, String details, String appName, String version) {
		requestAuditLog(appName, version, getAuditEventName(eventType), getAuditEventDetails(eventType, details), new AuditRequestCallback(){

			@Override
			public void onRequestComplete() {
				DebugLog.d(TAG, "Audit information recorded");
			}

			@Override
			public void onErrorComplete(String error) {
				DebugLog.d(TAG, "Failed to log audit information : " + error);
			}
			
		});
	}
	
	/**
	 * The callback is stored in mCallback before dispatch, so the field holds the latest
	 * response's callback. Any code other than 200 counts as an error, including other 2xx codes.
	 * The message is the result's error string if there is one, else the code as text, e.g. "500".
	 */
	public void handlePostResponse(HttpRequestResult result, AuditRequestCallback callback) {
		mCallback = callback;
		 if (result.getResponseCode() >= 0) {
             if(HttpURLConnection.HTTP_OK == result.getResponseCode()) {
            	 mCallback.onRequestComplete();
             }
             else {
            	 mCallback.onErrorComplete(result.hasError() ? result.getErrorString() : "" + result.getResponseCode());
             }
         } else {
        	 // A negative code takes the same error path and is also logged.
        	 mCallback.onErrorComplete(result.hasError() ? result.getErrorString() : "" + result.getResponseCode());
        	 DebugLog.d(TAG, result.hasError() ? result.getErrorString() : "" + result.getResponseCode());
         }
	}
	
	/**
	 * Record audit event.
	 * 
	 * appName and version are optional, eventType is required
	 * @param appName: {@value #kAppName}
	 * @param version: {@value #kVersion}
	 * @param eventType: {@value #kEventType}
	 * @param details: {@value #kDetails}
	 * @param callback
	 */
	public void requestAuditLog(String appName, String version, String eventType, String details, AuditRequestCallback callback) {
		JSONObject jsonAudit = new JSONObject();
		// A null or empty event type is rejected before any network work, and the callback is
		// called synchronously.
		if (eventType == null || eventType.isEmpty() ) {
			callback.onErrorComplete("Invalid arguements were passed ");
			return;
		}
		try {
				// Only null triggers the fallback; an empty appName or version is sent as given.
				jsonAudit.put(kAppName, (appName == null) ? getAppName() : appName );
				jsonAudit.put(kVersion, (version == null) ? getVersion() : version);
				jsonAudit.put(kEventType, eventType);
				jsonAudit.put(kUsername, AWContainerApp.mSessionController.getUsername());
				jsonAudit.put(kClientID, AWContainerApp.mSessionController.getClientId());
				jsonAudit.put(kDetails, details);
		} catch (Exception e) {
			callback.onErrorComplete("Invalid arguements were passed " + e.getLocalizedMessage());
			return;
		}

		HttpRequestTask httpTask = new HttpRequestTask();
		httpTask.setCallback(new HttpRequestTask.HttpRequestCallback(){

			@Override
			public void OnComplete(HttpRequestResult requestResult) {
				handlePostResponse(requestResult, callback);
			}
			
		});
		// The server base comes from a new ServerController on each call. The body is posted as
		// UTF-8 JSON.
		httpTask.executeTask(new ServerController().getServer() + "/v3/admin/audit", "POST", jsonAudit.toString(), "application/json;charset=utf-8", "","");
	}
}
