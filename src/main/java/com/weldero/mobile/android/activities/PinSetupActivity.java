/*
 * Collects a six-digit PIN in six single-character fields and stores it through PinController.
 * onCreate sets the layout, locks the orientation when configured to, and wires the show/hide,
 * cancel and save buttons. It then attaches the same focus, text, editor-action and key listeners
 * to each digit field. Typing a digit moves focus forward and re-checks whether save may be
 * enabled; backspace in an empty field moves focus back, and gaining focus clears a field. Save
 * joins the fields in mIds order, stores the PIN, finishes and records an audit event, while
 * mIsChangingInputType lets togglePinSecurity change masking without the focus listener wiping
 * digits.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.PinController;

import java.util.ArrayList;
import java.util.List;

public class PinSetupActivity extends Activity 
{

	/**
	 * Field ids in PIN order; pinEditTexts, makePin and isPINValid all walk this array, so its
	 * order decides the digit order of the stored PIN.
	 */
	private int[] mIds = { R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6 }; 	
	private PinController mPinController = new PinController();
	/**
	 * True only while togglePinSecurity runs; while set, a field gaining focus keeps its text
	 * instead of being cleared.
	 */
	private boolean mIsChangingInputType = false;

	private void addDigitEventHandlers(final EditText editText) {
		if (editText != null) {
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
	        		// The Handler binds to the calling thread's looper, here the UI thread, so the
	        		// posted keyboard request runs after this focus callback has returned.
	        		Handler h = new Handler();
	        		if (hasFocus) {
		            	h.post(new Runnable()
		            	{
							public void run() {
								InputMethodManager imm = (InputMethodManager)AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
							}			            		
		            	});
		            	// Clearing on focus means tapping or backing into a filled field replaces
		            	// its digit rather than appending a second character.
		            	if ( !mIsChangingInputType ) {
		            		editText.setText("");
		            	}
	    			}
				}
			});	
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable s) {
					// Acts only on non-empty text, so clearing a field, including the clear done
					// on focus, neither moves focus nor updates the save button.
					if (s.length() > 0) {
						// The next field comes from the layout's nextFocusForward attribute; a
						// field without one yields NO_ID and keeps focus.
						int moveFocusToId = editText.getNextFocusForwardId();
						if (moveFocusToId != View.NO_ID) {
							EditText next = findViewById(moveFocusToId);
							next.requestFocus();				
						}
						// Save becomes enabled once all six fields hold text.
						PinSetupActivity.this.saveButton().setEnabled(isPINValid());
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
					// Returning false leaves the action unconsumed, so the editor's default
					// handling still runs.
					return false;
				}
			});				
			View.OnKeyListener keyListener = new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
		                // Backspace in an already empty field steps to the nextFocusLeft field,
		                // which the focus listener then clears, so repeated backspace erases
		                // digits from right to left.
		                if ( keyCode == KeyEvent.KEYCODE_DEL ) {
		                	if (editText.getText().length() == 0) {
		                		int moveFocusToId = editText.getNextFocusLeftId();
		                        if (moveFocusToId != View.NO_ID) {
		                            EditText previous = findViewById(moveFocusToId);
		                            previous.requestFocus();				
		                        }
							}
		                }
		            }
					// Not consuming the key lets a non-empty field delete its character in the
					// usual way.
					return false;
				}
			};
			editText.setOnKeyListener(keyListener);
		}
		
	}

	private ImageButton cancelButton() {
		return findViewById(R.id.pin_setup_cancel_button);
	}
	private void setPinEditTextEvents(List<EditText> pinDigits) {
		for (EditText editText: pinDigits) {
			addDigitEventHandlers(editText);
		}		
	}

	private TextView showNumbersButton() {
		return findViewById(R.id.pin_setup_show_numbers_button);
	}

	private void showPinPage() {
		setContentView(R.layout.pin_setup);
	}

	private void updatePinSecurityButton(boolean isPinSecured, TextView button) {
		Resources res = AWContainerApp.Application.getResources();
		// Masked fields get the show-numbers label and plain fields the hide-numbers label, so the
		// button names what the next tap does.
		int textId = isPinSecured ? R.string.pin_setup_show_numbers : R.string.pin_setup_hide_numbers; 
		String buttonText = res.getString(textId);
		button.setText(buttonText);
	}

	/**
	 * Returns false at the first field with empty text, so a PIN counts as valid only when all six
	 * fields are filled.
	 */
	boolean isPINValid() {
		boolean isValid = true;
		List<EditText> digits = pinEditTexts();
		for (EditText digit: digits) {
			String digitText = digit.getText().toString();
			if (digitText.isEmpty()) {
				isValid = false;
				break;
			}
		}
		return isValid;
	}

	/**
	 * Joins the field texts in mIds order, e.g. fields holding 1,2,3,4,5,6 give "123456".
	 */
	String makePin() {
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
		// Example: a tablet with tablet rotation disallowed, or a phone with phone rotation
		// disallowed, is locked to portrait; otherwise orientation is left unchanged.
		if ((isTablet && !AWContainerApp.appConfig.getAllowRotationTablet()) ||
			(!isTablet && !AWContainerApp.appConfig.getAllowRotationPhone())) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Must come before the findViewById calls below, since the buttons and fields exist only
		// once the layout is set.
		showPinPage();
		showNumbersButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				togglePinSecurity();
			}
		});
		cancelButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PinSetupActivity.this.finish();
			}
		});
		saveButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isPINValid()) {
					String auditMessage;
					// The message is chosen before savePIN runs, so it reflects whether a PIN
					// existed before this save: a change versus a first setup.
					if ( mPinController.isPinSetup() ) {
						auditMessage = PinSetupActivity.this.getString(R.string.audit_changed_pin);
					} else {
						auditMessage = PinSetupActivity.this.getString(R.string.audit_setup_pin);
					}
					savePIN(makePin());
					finish();
					AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate,
							auditMessage, null, null);
				} 
			}
		});
		// Starts disabled until every digit field is filled.
		saveButton().setEnabled(false);
		setPinEditTextEvents(pinEditTexts());
	}

	List<EditText> pinEditTexts() {
		List<EditText> editTexts = new ArrayList<EditText>();
		for (int id : mIds) {
			editTexts.add((EditText)findViewById(id));
		}
		return editTexts;
	}

	ImageButton saveButton() {
		return findViewById(R.id.pin_setup_save_button);
	}

	void savePIN(String pin) {
		this.mPinController.setPin(pin);		
	}

	/**
	 * Flips each field between masked and plain text on its own; isPinSecured ends up describing
	 * the last field's new state, and that value sets the button label.
	 */
	void togglePinSecurity() {
		boolean isPinSecured = false;
		// Set before the transformation methods change so that any focus gain during the switch
		// does not clear the digits; reset once all fields are done.
		mIsChangingInputType = true;
		for (EditText editText: pinEditTexts()) {
			if (editText.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
				isPinSecured = false;
				editText.setTransformationMethod(null);
			} else {
				isPinSecured = true;
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}
		updatePinSecurityButton(isPinSecured, showNumbersButton());
		mIsChangingInputType = false;
	}

}
