/*
 * Sets the screen's content view to a single checkbox, built in code, whose state reflects the
 * debug logging preference. Each toggle writes the preference first and then calls
 * DebugLog.enableDebug.
 */
package com.weldero.mobile.android.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PrefsController;

/**
 * Settings screen with the debug logging switch, which DebugLog reads from the default preferences.
 * A change takes effect, and is audited, at once.
 */
public class MoreSettingsActivity extends AutoLogoutActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.settings_more_settings);
		CheckBox debugLogging = new CheckBox(this);
		debugLogging.setText(R.string.settings_debug_logging);
		// The default of false means an unset preference shows as unchecked.
		debugLogging.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(PrefsController.kPrefDebugLogging, false));
		debugLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// apply() updates the in-memory preferences at once and writes to disk later, so
				// the enableDebug call on the next line already reads the new value.
				PreferenceManager.getDefaultSharedPreferences(MoreSettingsActivity.this).edit()
						.putBoolean(PrefsController.kPrefDebugLogging, isChecked).apply();
				DebugLog.enableDebug(getApplicationContext(), AWContainerApp.appConfig);
			}
		});
		setContentView(debugLogging);
	}
}
