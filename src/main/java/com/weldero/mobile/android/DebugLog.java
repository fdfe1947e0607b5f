package com.weldero.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldero.mobile.android.appControllers.AuditRequestController;

/**
 * Simple log wrapper around android's {@link android.util.Log}.
 * <p>
 *
 * Output is only sent to LogCat when debug logging is switched on in the
 * preferences and the app configuration allows debug logs.
 */
public class DebugLog
{
	/**
	 * Both flags start false, so every call made before enableDebug is dropped. Each log method
	 * writes only when both flags are true.
	 */
	private static boolean allowLogs = false;
	private static boolean debugMode = false;
	private static boolean debugModeRead = false;
	
	public static void d( String Tag, String Msg )
	{
		if ( debugMode && allowLogs )
		{
			Log.d( Tag, Msg );
		}
	}
	
	public static void d( String Tag, String Msg, Throwable Thr )
	{
		if ( debugMode && allowLogs )
		{
			Log.d( Tag, Msg, Thr );
		}
	}
	
	public static void e( String Tag, String Msg )
	{
		if ( debugMode && allowLogs )
		{
			Log.e( Tag, Msg );
		}
	}
	
	public static void e( String Tag, String Msg, Throwable Thr )
	{
		if ( debugMode && allowLogs )
		{
			Log.e( Tag, Msg, Thr );
		}
	}
	
	/**
	 * Re-reads the "debugLogging" preference (default false) and the config flag. The log methods
	 * only see these cached statics, so call this again after either one changes.
	 */
	public static void enableDebug(Context context, AppConfig appConfig) 
	{
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
				
		// debugMode still holds the previous value here, so the audit text gets the old value and
		// then the new one. The first call in a process only loads the preference and audits nothing.
		if(debugModeRead && debugMode != settings.getBoolean("debugLogging", false))
		{

			AWContainerApp.mAuditRequestController.auditEvent(
					AuditRequestController.AuditEvent.SettingUpdate,
					String.format(AWContainerApp.Application
							.getApplicationContext().getString(
									R.string.audit_changed_debug_mode),
							String.valueOf(debugMode), String
									.valueOf(settings.getBoolean("debugLogging", false))),
					null, null);
		}
		
		debugMode = settings.getBoolean("debugLogging", false);
		debugModeRead = true;
	    // allowLogs is refreshed on every call, but a change to it is never audited.
	    allowLogs = appConfig.getAllowDebugLogs();
	}
	
	public static void i( String Tag, String Msg )
	{
		if ( debugMode && allowLogs )
		{
			Log.i( Tag, Msg );
		}
	}
	
	public static void i( String Tag, String Msg, Throwable Thr )
	{
		if ( debugMode && allowLogs )
		{
			Log.i( Tag, Msg, Thr );
		}
	}
	
	public static void v( String Tag, String Msg )
	{
		if ( debugMode && allowLogs )
		{
			Log.v( Tag, Msg );
		}
	}
	
	public static void v( String Tag, String Msg, Throwable Thr )
	{
		if ( debugMode && allowLogs )
		{
			Log.v( Tag, Msg, Thr );
		}
	}
	
	public static void w( String Tag, String Msg )
	{
		if ( debugMode && allowLogs )
		{
			Log.w( Tag, Msg );
		}
	}
	
	public static void w( String Tag, String Msg, Throwable Thr )
	{
		if ( debugMode && allowLogs )
		{
			Log.w( Tag, Msg, Thr );
		}
	}
	
}
