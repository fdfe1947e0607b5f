package com.weldero.mobile.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.weldero.mobile.android.appControllers.PrefsController;

/**
 * Managed configuration: an MDM may set the gateway server and the username, under the same keys
 * as the prefs. A value that is given replaces the stored one; others are left as they are.
 */
public class AppRestrictions
{
	private static final String[] KEYS = {PrefsController.kPrefServerAddress, PrefsController.kPrefUsername};

	public void consumeRestrictions(Context context, PrefsController prefsController)
	{
		RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
		if (restrictions == null)
			return;

		for (String key : KEYS)
		{
			String value = restrictions.getString(key);
			if (!StringUtil.isNullOrEmpty(value))
				prefsController.setPrefString(key, value);
		}
	}
}
