/*
 * Tracks which apps have been run, as a JSON array of app names kept in preferences under
 * "appsHasRunList", and reads an app's version from a given list model. Each has-run call reads
 * the array fresh from preferences.
 */
package com.weldero.mobile.android.appControllers;

import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import org.json.JSONArray;
import org.json.JSONException;

public class AppManagerController
{
	private static final String TAG = AppManagerController.class.getSimpleName();

	/**
	 * Exact, case-sensitive linear scan. A null list or a JSON read error gives false, and the
	 * error is only logged.
	 */
	private boolean isInList(String item, JSONArray list)
	{
		if (list != null)
		{
			try
			{
				for(int i = 0; i<list.length(); i++)
				{
					if (item.equals(list.getString(i)))
					{
						return true;
					}
				}
			}
			catch (JSONException ex)
			{
				Log.e(TAG, ex.getLocalizedMessage());
			}
		}
				
		return false;
	}
		
	/**
	 * Returns an empty string rather than null when the app is not in the list.
	 */
	public String getAppVersion(String appName, AppListDataModel appList)
	{
		String strVersion = "";
		AppDataModel adm = appList.get(appName);
		if (adm != null)
		{
			strVersion = adm.version;
		}
		return strVersion;
	}
		
	public boolean hasAppRun(String appName)
	{
		JSONArray jsonHasRun = AWContainerApp.mPrefsController.getPrefJSONArray("appsHasRunList", new JSONArray());
		return isInList(appName, jsonHasRun);
	}	

	public void setAppHasRun(String appName)
	{
		JSONArray jsonHasRun = AWContainerApp.mPrefsController.getPrefJSONArray("appsHasRunList", new JSONArray());
		// The check keeps names unique, so repeated calls still save the array with one entry per
		// app.
		if (!isInList(appName, jsonHasRun))
		{
			jsonHasRun.put(appName);
		}
		AWContainerApp.mPrefsController.setPrefJSONArray("appsHasRunList", jsonHasRun);
	}
}
