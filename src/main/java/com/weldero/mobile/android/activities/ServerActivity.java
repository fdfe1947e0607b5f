/*
 * Lets the user enter a server URL and saves it through ServerController after validating it.
 * onCreate wires cancel and save, then configureControls may make the field read-only and prefills
 * it. Save first checks the URL format, then asks ServerController asynchronously whether the
 * address is a valid server, with the controls disabled until the answer arrives. A valid URL that
 * differs from the stored one is not saved at once but sent through WipeActivity, and
 * onActivityResult saves it on RESULT_OK. Both valid outcomes record a ServerChange audit event,
 * the change case before the wipe is confirmed.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;

public class ServerActivity extends AutoLogoutActivity 
{
	/**
	 * Request code for the wipe confirmation started in showServerChangeDialog.
	 */
	public static final int WIPE_REQUEST = 10;

	private ServerController mServerController = new ServerController();
	private SessionController mSessionController = AWContainerApp.mSessionController;

	private ImageButton cancelButton()
	{
		return findViewById(R.id.server_cancel_button);
	}

	private void closeView(boolean loggedIn)
	{
		setResult(loggedIn ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	private void saveServerUrl(String serverUrl) {
		mServerController.setServer(serverUrl);
		// Saving always closes the screen as successful.
		closeView(true);
	}


	private void showInvalidServerError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.http_protocol_error_title));
		builder.setMessage(getString(R.string.http_protocol_error_message));
		builder.setNegativeButton(getString(R.string.settings_alert_ok),
				null);
		builder.create().show();
	}

	private void showNonAppWorksServerError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.settings_server_not_found_title));
		builder.setMessage(getString(R.string.settings_server_not_found_message));
		builder.setNegativeButton(getString(R.string.settings_alert_ok),null);
		builder.create().show();	
	}

	private void showServerChangeDialog() {
		final Intent dialog = new Intent(this, WipeActivity.class);
		dialog.putExtra("wipeTrigger", "newserver");
		// The answer returns to onActivityResult under WIPE_REQUEST.
		startActivityForResult(dialog, WIPE_REQUEST);
	}
	
	void configureControls() {
		// When signed in online or offline and the gateway may not be changed, the field becomes
		// read-only and save is hidden.
		if ( (mSessionController.isSignedInOnline() || mSessionController.isSignedInOffline() )
			&& !AWContainerApp.appConfig.getAllowGatewayChange() ) 
		{
				serverEditText().setFocusable(false);
				serverEditText().setKeyListener(null);
				saveButton().setVisibility(View.GONE);
		} 

		// Prefills the field with the stored server, else with the gateway that a profile link proposes.
		if ( mServerController.isServerSet() ) {
			serverEditText().setText(mServerController.getServer());
		} else if (getIntent().getStringExtra(CustomURIHandlerActivity.GATEWAY_URL_FIELD) != null) {
			serverEditText().setText(getIntent().getStringExtra(CustomURIHandlerActivity.GATEWAY_URL_FIELD));
		}
	}

	void enableControls(boolean enabled) {
		serverEditText().setEnabled(enabled);
		saveButton().setEnabled(enabled);
		cancelButton().setEnabled(enabled);
	}

	boolean isServerChange(String enteredServerUrl) {
		if (mServerController.isServerSet() ) 
		{
			return !(mServerController.getServer().equals(enteredServerUrl));
		}
		return false;
	}

	boolean isValidUrl(String enteredServerUrl) {
		return this.mServerController.isValidUrl(enteredServerUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Any RESULT_OK saves what the field currently holds, which is the URL validated
			// before the wipe screen opened, since the controls stay disabled meanwhile.
			saveServerUrl(serverEditText().getText().toString());
		} else if (requestCode == WIPE_REQUEST) {
			// A declined wipe keeps the old server and gives the controls back to the user.
			enableControls(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_server);
		cancelButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				closeView(false);
			}
		});
		saveButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Disabled for the whole check so the URL cannot be edited or resubmitted while
				// validation is pending; each branch below re-enables them except the
				// server-change branch, which waits for the wipe result.
				enableControls(false);
				final String serverUrl = serverEditText().getText().toString();
				if (isValidUrl(serverUrl)) {
					OtdsController otdsCtrl = new OtdsController();
					// The result arrives later in onComplete; the session's online state and an
					// OtdsController are passed in for the check.
					mServerController.isValidServer(
						serverUrl, 
						mSessionController.isOnline(),
						otdsCtrl, 
						new ServerController.ValidServerCallback() {
							@Override
							public void onComplete(boolean isValid) {
								if (isValid) {
									if (isServerChange(serverUrl))
									{
										showServerChangeDialog();
										// getServer still returns the old URL here, so the audit
										// message records both the old and the new value.
										AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.ServerChange,
												String.format(getString(R.string.audit_changed_server_url), 
														mServerController.getServer(), serverUrl),
												null, null);
									} else {
										enableControls(true);
										saveServerUrl(serverUrl);
										AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.ServerChange,
												serverUrl,
												null, null);
									}
								} else {
									enableControls(true);
									// Format was fine but the address did not validate as a
									// server, so a different alert is shown than for a malformed
									// URL.
									showNonAppWorksServerError();
								}
							}
					});
				} else {
					enableControls(true);
					showInvalidServerError();
				}
			}
		});
		// Runs after the listeners are set; it may hide the save button and prefill the field.
		configureControls();
	}

	ImageButton saveButton()
	{
		return findViewById(R.id.server_save_button);
	}

	EditText serverEditText()
	{
		return findViewById(R.id.server_edit_text);
	}

	/**
	 * Replaces the controller set at construction; the listeners read this field when they run, so
	 * a replacement affects later clicks, but configureControls only sees it if it is set before
	 * onCreate.
	 */
	void setServerController(ServerController serverController) {
		mServerController = serverController;
	}

	void setSessionController(SessionController sessionController) {
		mSessionController = sessionController;
	}

}
