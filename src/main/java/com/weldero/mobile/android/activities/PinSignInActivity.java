/*
 * Signs the user in offline by checking a six-digit PIN against PinController. The digit fields
 * behave as on the setup screen: typing moves focus forward, backspace in an empty field moves
 * back, gaining focus clears the field, and the sign-in button is enabled once all six hold text.
 * On sign-in the joined PIN goes to testPin, whose string result picks one of three outcomes:
 * offline sign-in, a prompt to sign in online again, or an incorrect-PIN alert. The screen closes
 * through closeView, and it reports RESULT_OK only after the shared SessionController is moved to
 * the offline signed-in state.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.SessionController;

import java.util.ArrayList;
import java.util.List;

public class PinSignInActivity extends AWActivity 
{

	/**
	 * Field ids in PIN order; makePin and isPINValid walk the fields in this order.
	 */
	private int[] mIds = { R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4, R.id.signin_pin_5, R.id.signin_pin_6 }; 	
	private PinController mPinController = new PinController();
	/**
	 * The application-wide session controller, so the state set in doOfflineSignin is seen by the
	 * rest of the app.
	 */
	private SessionController mSessionController = AWContainerApp.mSessionController;

	private void addDigitEventHandlers(final EditText editText) {
		if (editText != null) {
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
	        		// The Handler uses the UI thread's looper, so the keyboard request runs after
	        		// this focus callback returns.
	        		Handler h = new Handler();
	        		if (hasFocus) {
		            	h.post(new Runnable()
		            	{
							public void run() {
								InputMethodManager imm = (InputMethodManager)AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
							}			            		
		            	});
	            		// Cleared on every focus gain, so revisiting a field replaces its digit
	            		// instead of appending to it.
	            		editText.setText("");
	    			}
				}
			});	
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable s) {
					// Acts only on non-empty text, so the clear done on focus neither moves focus
					// nor changes the sign-in button.
					if (s.length() > 0) {
						int moveFocusToId = editText.getNextFocusForwardId();
						if (moveFocusToId != View.NO_ID) {
							EditText next = findViewById(moveFocusToId);
							next.requestFocus();				
						}
						// Sign-in becomes enabled once all six fields hold text.
						PinSignInActivity.this.signInButton().setEnabled(isPINValid());
					}
					
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
			});
			editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
					return false;
				}
			});				
			View.OnKeyListener keyListener = new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
		                if ( keyCode == KeyEvent.KEYCODE_DEL ) {
		                	if (editText.getText().length() == 0) {
		                		// Backspace in an empty field moves to the nextFocusLeft field,
		                		// which is then cleared on focus, so repeated backspace erases
		                		// digits from right to left.
		                		int moveFocusToId = editText.getNextFocusLeftId();
		                        if (moveFocusToId != View.NO_ID) {
		                            EditText previous = findViewById(moveFocusToId);
		                            previous.requestFocus();				
		                        }
							}
		                }
		            }
					return false;
				}
			};
			editText.setOnKeyListener(keyListener);
		}
		
	}

	private ImageButton cancelButton() {
		return findViewById(R.id.pin_signin_cancel_button);
	}

	private void closeView(boolean loggedIn) {
		// Callers read RESULT_OK as signed in; cancel and the re-login alert both report
		// RESULT_CANCELED.
		setResult(loggedIn ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	private void doOfflineSignin() {
		// The session state is set before closing, so the caller already sees the offline
		// signed-in state when it gets RESULT_OK.
		mSessionController.setSessionState(SessionController.SessionState.LOGGEDINOFFLINE);
		closeView(true);
	}

	private void setPinEditTextEvents(List<EditText> pinDigits) {
		for (EditText editText: pinDigits) {
			addDigitEventHandlers(editText);
		}		
	}

	private void showPinPage() {
		setContentView(R.layout.pin_signin);
        ViewGroup layout = findViewById(R.id.pin_signin_gradient);
        // The gradient drawable is set as the background first and then passed on to
        // AWContainerApp.setBackgroundGradient.
        layout.setBackgroundResource(R.drawable.login_gradient);
        AWContainerApp.setBackgroundGradient(layout);
	}

	private void showReLoginAlertForOfflineAccessAppUpdate()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AWContainerApp.Application.getApplicationContext()
        		.getString(R.string.concurrent_session_signin_offline_access));
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Confirming the alert closes the screen without signing in.
				closeView(false);
			}
		});
		builder.create().show();

	}

	private void showSignInError() {
		new AlertDialog.Builder(PinSignInActivity.this)
		.setTitle(getString(R.string.settings_offline_pin))
		.setMessage(getString(R.string.app_error_incorrect_pin))
		.setNegativeButton(getString(R.string.settings_alert_ok), null)
.create().show();
	}

	/**
	 * Left empty, so results delivered through this AWActivity hook are ignored.
	 */
	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) 
	{
	}

	boolean isPINValid() {
		boolean isValid = true;
		List<EditText> digits = pinEditTexts();
		for (EditText digit: digits) {
			String digitText = digit.getText().toString();
			if (digitText.isEmpty()) {
				// Stops at the first empty field; all six must hold text for the PIN to count as
				// valid.
				isValid = false;
				break;
			}
		}
		return isValid;
	}

	String makePin() {
		// Joins the fields in mIds order, e.g. 9,8,7,6,5,4 gives "987654".
		StringBuilder pinBuilder = new StringBuilder();
		for (EditText digit: pinEditTexts()) {
			pinBuilder.append(digit.getText().toString());
		}
		return pinBuilder.toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
		// Example: a phone with phone rotation disallowed is locked to portrait; a tablet with
		// tablet rotation allowed keeps its orientation.
		if ((isTablet && !AWContainerApp.appConfig.getAllowRotationTablet()) ||
			(!isTablet && !AWContainerApp.appConfig.getAllowRotationPhone())) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		showPinPage();
		cancelButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PinSignInActivity.this.closeView(false);
			}
		});
		signInButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isPINValid()) {
					// Boolean.valueOf is true only for the string "true" in any letter case; any
					// other result falls through, where "securityUpgradeRequired" brings the
					// re-login prompt and anything else the incorrect-PIN alert.
					if (Boolean.valueOf(testPin(makePin(), mPinController))) {
						doOfflineSignin();
					} else if (
						testPin(makePin(), mPinController).equals(
							"securityUpgradeRequired")) {
						// After an app update the user has to sign in online again
						showReLoginAlertForOfflineAccessAppUpdate();
					} else {
						showSignInError();
					}
				} 
			}
		});
		// Starts disabled until every digit field is filled.
		signInButton().setEnabled(false);
		setPinEditTextEvents(pinEditTexts());
	}

	List<EditText> pinEditTexts() {
		List<EditText> editTexts = new ArrayList<EditText>();
		for (int id : mIds) {
			editTexts.add((EditText)findViewById(id));
		}
		return editTexts;
	}

	Button signInButton() {
		return findViewById(R.id.pin_signin_button);
	}

	/**
	 * Delegates to the given controller; the sign-in click handler interprets the returned string.
	 */
	String testPin(String pin, PinController pinController) {
		return pinController.testPin(pin);
	}

}
