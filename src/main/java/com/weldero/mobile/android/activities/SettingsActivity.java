/*
 * Builds a settings screen as a list of rows, each holding an Intent for another screen, and shows
 * a row only when the app config or session allows it. onCreate gets the rows from
 * getSettingsListItems and hands them to bindListView, which sets the adapter and the tap handler.
 * The server row is opened for a result. If that screen returns RESULT_OK, this activity also
 * finishes with RESULT_OK so the caller may update its apps list. The back button finishes with
 * RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.SettingsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

public class SettingsActivity extends AutoLogoutActivity {
	private static final String SERVER_IDENTIFIER = "server";
	private static final String OFFLINE_PIN_IDENTIFIER = "offline_pin";
	private static final String START_PAGE_IDENTIFIER = "start_page";
	private static final String APP_INFO_IDENTIFIER = "app_info";
	private static final String MORE_SETTINGS_IDENTIFIER = "more_settings";
	/**
	 * Request code used only for the server row. onActivityResult reacts to the result code alone.
	 */
	public static final int SERVER_REQUEST_CODE = 10;

	private ServerController mServerController = new ServerController();

	private ImageButton backButton() {
		return findViewById(R.id.settings_back_button);
	}

	/**
	 * setResult must come before finish so the caller receives the result.
	 */
	private void closeView(boolean canUpdateAppsList) {
		setResult(canUpdateAppsList ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	public boolean allowDebugLogs(AppConfig appConfig) {
		return appConfig.getAllowDebugLogs();
	}

	/**
	 * models must be the same list, in the same order, that the adapter shows, because the tapped
	 * position indexes it directly.
	 */
	void bindListView(ListView settingsListView, SettingsAdapter adapter, final ArrayList<SettingsRowModel> models) {
		settingsListView.setAdapter(adapter);
		settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SettingsRowModel model = models.get(position);
				// Only the server row waits for a result; every other row is started without one.
				if (SERVER_IDENTIFIER.equals(model.getIdentifier())) {
					startActivityForResult(model.getIntent(), SERVER_REQUEST_CODE);
				} else {
					startActivity(model.getIntent());
				}
			}
		});
	}

	public boolean canShowPINOption(SessionController sessionController) {
		// The && checks the session first, so the MDM policy is read only for a valid session.
		return sessionController.isSessionValid() && sessionController.mdmPolicyDataModel().offlineAccessPermitted;
	}

	public boolean canShowServerURLOptions(AppConfig appConfig) {
		return appConfig.getAllowGatewayChange();
	}

	public boolean canShowStartPageOption(AppConfig appConfig) {
		return !appConfig.isInSingleAppMode();
	}

	public AppConfig getAppConfig() {
		return AWContainerApp.appConfig;
	}

	public SessionController getSessionController() {
		return AWContainerApp.mSessionController;
	}

	ArrayList<SettingsRowModel> getSettingsListItems(ServerController serverController,
			SessionController sessionController, AppConfig appConfig) {
		// Rows are added in a fixed order: server, offline PIN, start page, app info, more
		// settings. Only app info is always present. Example: gateway change allowed, invalid
		// session, single-app mode and debug logs off give two rows, server and app info.
		ArrayList<SettingsRowModel> settingRows = new ArrayList<>();
		if (canShowServerURLOptions(appConfig)) {
			SettingsRowModel serverRow = new SettingsRowModel(SERVER_IDENTIFIER, getString(R.string.settings_server),
					new Intent(this, ServerActivity.class));
			// With no server set, the row shows only its title.
			if (serverController.isServerSet()) {
				serverRow.setSubtitle(serverController.getServer());
			}
			settingRows.add(serverRow);
		}
		if (canShowPINOption(sessionController)) {
			settingRows.add(new SettingsRowModel(OFFLINE_PIN_IDENTIFIER, getString(R.string.settings_offline_pin), new Intent(this, PinSetupActivity.class)));
		}
		if (canShowStartPageOption(appConfig)) {
			settingRows.add(new SettingsRowModel(START_PAGE_IDENTIFIER, getString(R.string.settings_start_page),
					new Intent(this, StartPageActivity.class)));
		}
		settingRows.add(new SettingsRowModel(APP_INFO_IDENTIFIER, getString(R.string.settings_app_info), new Intent(this,
				AppInfoActivity.class)));

		if (allowDebugLogs(appConfig)) {
			settingRows.add(new SettingsRowModel(MORE_SETTINGS_IDENTIFIER, getString(R.string.settings_more_settings),
					new Intent(this, MoreSettingsActivity.class)));
		}
		return settingRows;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, because the server row is the only screen this class starts
		// for a result.
		if (RESULT_OK == resultCode) {
			closeView(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		ListView settingsListView = settingsListView();
		// The same models list goes to both the adapter and the click handler, so positions match.
		final ArrayList<SettingsRowModel> models = getSettingsListItems(mServerController, getSessionController(),
				getAppConfig());
		bindListView(settingsListView, settingsAdapter(models), models);

		backButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView(false);
			}
		});
	}

	SettingsAdapter settingsAdapter(ArrayList<SettingsRowModel> models) {
		return new SettingsAdapter(this, models);
	}

	ListView settingsListView() {
		return findViewById(R.id.settings_list_view);
	}
}
