/*
 * Drives the activation screen's controls after the activity inflates the layout. finalize looks
 * up each child view, wires buttons and text fields, and then picks the initial mode from the
 * profile named in the starting intent. Activate mode leaves the code and PIN editable; switch
 * mode locks them and offers a button that asks to clear the stored data. An overlay group holds
 * five panels: switch confirmation, progress, success, failure and error. Each show method makes
 * the overlay visible with exactly one panel, and hideActivationStatus hides them all. Each
 * accepted edit sends the current code and PIN back to the activity as a CONDUCT_ACTIVATION
 * result, and a valid pair on Activate goes to the activity's login request.
 */
package com.allaza.AGEphone.Brastel;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomFrameLayout;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneBase.R;

public class BrastelCardActivationView extends CustomFrameLayout
		implements CustomComponent.CustomComponentInterface {
	
	private static final String LOG_TAG = "BrastelCardActivationView";

	/**
	 * Set in finalize, where the child views are also looked up; the show and set methods need
	 * finalize to have run first.
	 */
	protected BrastelCardActivation activity;

	protected Button buttonBack;

	protected LinearLayout useActivationGroup;

	protected Button buttonActivate;

	protected LinearLayout switchActivationGroup;

	protected Button buttonSwitchActivationCode;

	protected LinearLayout activationDialogsGroup;

	/**
	 * Taken from the starting intent's "uniqueProfileIdentifier" extra; prepareInitialView loads
	 * the profile with it.
	 */
	private ProfileUniqueIdentifier profileUniqueIdentifier;

	protected LinearLayout activationFrameSwitchActivationDialog;

	protected Button activationFrameSwitchActivationDialogButtonOk;

	protected Button activationFrameSwitchActivationDialogButtonCancel;

	protected LinearLayout activationFramePendingDialog;

	protected Button activationFramePendingDialogButton;

	protected LinearLayout activationFrameSuccessfulDialog;

	protected Button activationFrameSuccessfulDialogButton;

	protected LinearLayout activationFrameFailedDialog;

	protected TextView activationFrameFailedDialogText;

	protected Button activationFrameFailedDialogButton;

	protected LinearLayout activationFrameErrorDialog;

	protected TextView activationFrameErrorDialogText;

	protected Button activationFrameErrorDialogButton;

	protected EditText textCode;

	protected EditText textPin;

	/**
	 * The code must be 6 to 8 characters long and the PIN exactly 4. handleActivate checks these
	 * bounds, and the text watchers stop typing past the maximum.
	 */
	public static final int LOGIN_CODE_MIN_CHARACTER_COUNT = 6;

	public static final int LOGIN_CODE_MAX_CHARACTER_COUNT = 8;

	public static final int LOGIN_PIN_EXACT_CHARACTER_COUNT = 4;

	/**
	 * Unlike the attribute-set constructor used when inflating from XML, this one loads no custom
	 * attributes.
	 */
	public BrastelCardActivationView(Context context) {
		super(context);
	}

	public BrastelCardActivationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		CustomComponent.loadAttributesForCustomComponent(context, this, attrs);
	}

	/**
	 * Call this once after inflation. Each view lookup asserts that the view exists, and the
	 * listeners and initial mode depend on the activity field set here.
	 */
	public void finalize(BrastelCardActivation brastelActivity) {
		
		this.activity = brastelActivity;

		Intent startingIntent = brastelActivity.getIntent();
		String profileUniqueIdentifierStr = startingIntent
				.getStringExtra("uniqueProfileIdentifier"); 
		
		profileUniqueIdentifier = ProfileUniqueIdentifier
				.getOrCreate(profileUniqueIdentifierStr);

		this.buttonBack = (Button) UserInterface.findSubViewWithAssertion(this, R.id.BrastelBackButton);

		this.useActivationGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.BrastelUseActivationCodeGroup);

		this.buttonActivate = (Button) UserInterface.findSubViewWithAssertion(this, R.id.BrastelOkButton);

		this.switchActivationGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.BrastelSwitchActivationCodeGroup);

		this.buttonSwitchActivationCode = (Button) UserInterface.findSubViewWithAssertion(this, R.id.BrastelSwitchActivationCodeButton);

		this.textCode = (EditText) UserInterface.findSubViewWithAssertion(this, R.id.BrastelCode);

		this.textPin = (EditText) UserInterface.findSubViewWithAssertion(this, R.id.BrastelPin);

		this.activationDialogsGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.BrastelActivationStatus);
				
		this.activationFrameSwitchActivationDialog = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.SwitchActivationConfirmationGroup);

		// Panel buttons are looked up inside their own panel, because four panels share the
		// R.id.Button id; searching each panel ties every button to its own panel.
		this.activationFrameSwitchActivationDialogButtonOk = (Button) UserInterface.findSubViewWithAssertion(this.activationFrameSwitchActivationDialog, R.id.ButtonOk);

		this.activationFrameSwitchActivationDialogButtonCancel = (Button) UserInterface.findSubViewWithAssertion(this.activationFrameSwitchActivationDialog, R.id.ButtonCancel);

		this.activationFramePendingDialog = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.ActivationInProgressGroup);

		this.activationFramePendingDialogButton = (Button) UserInterface.findSubViewWithAssertion(this.activationFramePendingDialog, R.id.Button);

		this.activationFrameSuccessfulDialog = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.ActivationSuccessfulGroup);

		this.activationFrameSuccessfulDialogButton = (Button) UserInterface.findSubViewWithAssertion(this.activationFrameSuccessfulDialog, R.id.Button);

		this.activationFrameFailedDialog = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.ActivationFailedGroup);

		this.activationFrameFailedDialogText = (TextView) UserInterface.findSubViewWithAssertion(this.activationFrameFailedDialog, R.id.FailureText);

		this.activationFrameFailedDialogButton = (Button) UserInterface.findSubViewWithAssertion(this.activationFrameFailedDialog, R.id.Button);

		this.activationFrameErrorDialog = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.ActivationErrorGroup);

		this.activationFrameErrorDialogText = (TextView) UserInterface.findSubViewWithAssertion(this.activationFrameErrorDialog, R.id.ErrorText);

		this.activationFrameErrorDialogButton = (Button) UserInterface.findSubViewWithAssertion(this.activationFrameErrorDialog, R.id.Button);

		
		// A click listener makes the overlay consume taps, so touches on it do not reach the
		// inputs and buttons beneath.
		this.activationDialogsGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing
			}
		});

		this.buttonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		this.buttonActivate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleActivate();
			}
		});

		this.buttonSwitchActivationCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSwitchActivationCodeDialog();
			}
		});

		// Confirming empties both fields, sets CLEAR_ACTIVATION_DATA as the result, and unlocks
		// the inputs for a new code.
		this.activationFrameSwitchActivationDialogButtonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				hideActivationStatus();
				clearCurrentActivationData();
				showActivateMode();
			}
		});

		this.activationFrameSwitchActivationDialogButtonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				hideActivationStatus();
			}
		});

		// Cancelling the pending request comes before hiding the overlay, so the user is not left
		// waiting on a request the screen no longer shows.
		this.activationFramePendingDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				
				activity.cancelLoginRequest();
				hideActivationStatus();
			}
		});

		this.activationFrameFailedDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				hideActivationStatus();
			}
		});

		this.activationFrameErrorDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				hideActivationStatus();
			}
		});

		// The code is capped at 8 characters and the PIN at 4 as the user types; the code's
		// minimum of 6 is checked only on Activate and when choosing where focus goes.
		this.textCode.addTextChangedListener(new LoginTextWatcher(
				LOGIN_CODE_MAX_CHARACTER_COUNT, this.textCode));
		this.textPin.addTextChangedListener(new LoginTextWatcher(
				LOGIN_PIN_EXACT_CHARACTER_COUNT, this.textPin));

		this.textCode.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					// Puts the caret at the end of the existing text on focus.
					textCode.setSelection(textCode.getText().length());
				}
			}
		});

		this.textPin.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {

					textPin.setSelection(textPin.getText().length());

				} else {
					// if we are leaving the pin focus we need to close the
					// soft keyboard as it is no longer necessary
					InputMethodManager imm = (InputMethodManager) ApplicationBase
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					// Closes the keyboard for this view's window when the PIN field loses focus.
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
			}
		});

		// Runs after all lookups and listeners are set, because filling the fields fires the text
		// watchers, which call into the activity.
		prepareInitialView();

		// When the caller asks for deletion, the switch confirmation opens over the initial mode;
		// data is cleared only if the user presses OK.
		boolean deleteLoginInformation = startingIntent.getBooleanExtra(
				"deleteLoginInformation", false);

		if (deleteLoginInformation) {

			this.showSwitchActivationCodeDialog();
		}
	}

	protected void prepareInitialView() {

		hideActivationStatus();

		SettingsProfile currentSettingsProfile = SettingsProfileRepository.getProfile(this.profileUniqueIdentifier);
		
		// If the profile is not a BrastelSettingsProfile, an error is reported and neither mode is
		// applied; the overlay stays hidden.
		if (!(currentSettingsProfile instanceof BrastelSettingsProfile)) {

			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
					"BrastelSettingsProfile is not activated!");
		
		} else {

			BrastelSettingsProfile profile = (BrastelSettingsProfile) currentSettingsProfile;
			
			// The fields are filled first, so switch mode shows the stored code and PIN locked,
			// while activate mode leaves them editable.
			setCurrentInput(profile.getLoginCode(), profile.getLoginPin());

			if (profile.hasStoredLoginInformation()) {
				
				showSwitchActivationCodeMode();
			
			} else {
				
				showActivateMode();
			}
		}
	}

	protected void clearCurrentActivationData() {

		// Setting empty text fires the watchers and setCurrentInput, and each of them sets a
		// CONDUCT_ACTIVATION result with empty values; the clear result is set after them so it is
		// the one returned.
		setCurrentInput("", "");
		activity.setResultAsClearActivationData();
	}

	/**
	 * Example: code "12345" and PIN "1234" fail the 6-character minimum, so the code field takes
	 * focus, the failure panel shows the incomplete-input text, and nothing is sent. Code "123456"
	 * with PIN "123" focuses the PIN field instead. With both valid, the activity shows progress
	 * and sends the request.
	 */
	public void handleActivate() {

		String accessCode = this.textCode.getText().toString();
		String pinNumber = this.textPin.getText().toString();

		boolean invalidInput = false;

		if (accessCode.length() > LOGIN_CODE_MAX_CHARACTER_COUNT
				|| accessCode.length() < LOGIN_CODE_MIN_CHARACTER_COUNT) {

			this.textCode.requestFocus();
			
			invalidInput = true;
		}

		if (pinNumber.length() != LOGIN_PIN_EXACT_CHARACTER_COUNT) {

			// Focus goes to the first invalid field only, so an invalid code keeps focus even when
			// the PIN is also wrong.
			if (!invalidInput) {

				this.textPin.requestFocus();
			}
			
			invalidInput = true;
		}

		if (invalidInput) {

			showInvalidInputDialog();
			
		} else {

			activity.sendLoginInfo(accessCode, pinNumber);
		}
	}

	public void showSwitchActivationCodeDialog() {

		this.activationDialogsGroup.setVisibility(View.VISIBLE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.VISIBLE);
		this.activationFramePendingDialog.setVisibility(View.GONE);
		this.activationFrameSuccessfulDialog.setVisibility(View.GONE);
		this.activationFrameFailedDialog.setVisibility(View.GONE);
		this.activationFrameErrorDialog.setVisibility(View.GONE);
	}

	public void showProgressDialog() {

		this.activationDialogsGroup.setVisibility(View.VISIBLE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.GONE);
		this.activationFramePendingDialog.setVisibility(View.VISIBLE);
		this.activationFrameSuccessfulDialog.setVisibility(View.GONE);
		this.activationFrameFailedDialog.setVisibility(View.GONE);
		this.activationFrameErrorDialog.setVisibility(View.GONE);
	}

	public void showActivationSuccessfulDialog() {

		this.activationDialogsGroup.setVisibility(View.VISIBLE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.GONE);
		this.activationFramePendingDialog.setVisibility(View.GONE);
		this.activationFrameSuccessfulDialog.setVisibility(View.VISIBLE);
		this.activationFrameFailedDialog.setVisibility(View.GONE);
		this.activationFrameErrorDialog.setVisibility(View.GONE);
	}

	public void showActivationFailedDialog(String failureCode) {

		// The message comes from the login client's code lookup, with the activity as context; the
		// activity uses this panel for codes "401" and "404".
		String failureString = BrastelLoginClient.retrieveErrorMessageForErrorCode(failureCode, this.activity);

		this.activationFrameFailedDialogText.setText(failureString);

		this.activationDialogsGroup.setVisibility(View.VISIBLE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.GONE);
		this.activationFramePendingDialog.setVisibility(View.GONE);
		this.activationFrameSuccessfulDialog.setVisibility(View.GONE);
		this.activationFrameFailedDialog.setVisibility(View.VISIBLE);
		this.activationFrameErrorDialog.setVisibility(View.GONE);
	}

	public void showActivationErrorDialog(String errorCode) {

		String errorString = BrastelLoginClient.retrieveErrorMessageForErrorCode(errorCode, this.activity);

		this.activationFrameErrorDialogText.setText(errorString);

		this.activationDialogsGroup.setVisibility(View.VISIBLE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.GONE);
		this.activationFramePendingDialog.setVisibility(View.GONE);
		this.activationFrameSuccessfulDialog.setVisibility(View.GONE);
		this.activationFrameFailedDialog.setVisibility(View.GONE);
		this.activationFrameErrorDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses the failure panel with a fixed incomplete-input message instead of a server code.
	 */
	public void showInvalidInputDialog() {

		this.activationFrameFailedDialogText.setText(StringFormatter
				.getString(R.string.brastel_error_input_incomplete));

		this.activationDialogsGroup.setVisibility(View.VISIBLE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.GONE);
		this.activationFramePendingDialog.setVisibility(View.GONE);
		this.activationFrameSuccessfulDialog.setVisibility(View.GONE);
		this.activationFrameFailedDialog.setVisibility(View.VISIBLE);
		this.activationFrameErrorDialog.setVisibility(View.GONE);
	}

	public void hideActivationStatus() {

		this.activationDialogsGroup.setVisibility(View.GONE);
		this.activationFrameSwitchActivationDialog.setVisibility(View.GONE);
		this.activationFramePendingDialog.setVisibility(View.GONE);
		this.activationFrameSuccessfulDialog.setVisibility(View.GONE);
		this.activationFrameFailedDialog.setVisibility(View.GONE);
		this.activationFrameErrorDialog.setVisibility(View.GONE);
	}

	/**
	 * Unlocks both fields and focuses the code field; showSwitchActivationCodeMode reverses the
	 * first part and leaves focus unchanged.
	 */
	public void showActivateMode() {

		this.useActivationGroup.setVisibility(View.VISIBLE);
		this.switchActivationGroup.setVisibility(View.GONE);
		this.textCode.setFocusable(true);
		this.textCode.setFocusableInTouchMode(true);
		this.textCode.setEnabled(true);
		this.textPin.setFocusable(true);
		this.textPin.setFocusableInTouchMode(true);
		this.textPin.setEnabled(true);
		this.textCode.requestFocus();
	}

	public void showSwitchActivationCodeMode() {

		this.useActivationGroup.setVisibility(View.GONE);
		this.switchActivationGroup.setVisibility(View.VISIBLE);
		this.textCode.setFocusable(false);
		this.textCode.setFocusableInTouchMode(false);
		this.textCode.setEnabled(false);
		this.textPin.setFocusable(false);
		this.textPin.setFocusableInTouchMode(false);
		this.textPin.setEnabled(false);
	}

	public void setCurrentInput(String loginCode, String loginPin) {

		this.textCode.setText(loginCode);
		this.textPin.setText(loginPin);
		
		// After both fields are set, records them as the activity result, whatever the watchers
		// did during setText.
		this.handleCurrentInputChanged();
	}
	
	private void handleCurrentInputChanged() {

		activity.setResultAsConductActivation(this.textCode.getText()
				.toString(), this.textPin.getText().toString());
	}

	/**
	 * Blocks any edit that would lengthen text already at or past maximumLength by restoring the
	 * text saved before the change. Otherwise it reports the input to the activity and moves focus
	 * once the field reaches its maximum.
	 */
	private class LoginTextWatcher implements TextWatcher {

		private boolean isAllowedToChange = true;

		private String textBeforeChange = "";

		private int maximumLength = 0;
		
		private EditText editTextView;

		public LoginTextWatcher(int maximumLength, EditText editTextView) {
			this.maximumLength = maximumLength;
			this.editTextView = editTextView;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// nothing to do here
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			// check if the overall length is exceeding the maximum allowed
			// length, in this case, we will prohibit any further input
			this.isAllowedToChange = true;
			// The text is saved before every change so afterTextChanged can restore it if the edit
			// is blocked.
			this.textBeforeChange = s.toString();

			// Example with max 4 and PIN "1234": typing "5" gives count 0, after 1 and length 4,
			// so it is blocked. Replacing a selected "12" with "9" gives after 1, which is not
			// greater than count 2, so it is allowed. Replacing all 8 code characters with 8 new
			// ones is also allowed, because after equals count.
			if ((after > count) && (s.length() >= this.maximumLength)) {

				this.isAllowedToChange = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (!this.isAllowedToChange) {

				// now we need to reset the text and the cursor position
				// remove the listener for that time
				editTextView.removeTextChangedListener(this);

				editTextView.setText(this.textBeforeChange);
				editTextView.setSelection(this.textBeforeChange.length());

				editTextView.addTextChangedListener(this);
			} else {

				// Each accepted edit updates the CONDUCT_ACTIVATION result with both fields'
				// current text.
				handleCurrentInputChanged();

				// When this field reaches its maximum, focus moves to the first field still
				// invalid: a code under 6 characters first, then a PIN that is not 4 characters.
				// When both are valid, the keyboard is hidden and Activate takes focus. Example:
				// typing an 8-character code with the PIN empty moves focus to the PIN.
				if (s.length() >= this.maximumLength) {

					if (textCode.length() < LOGIN_CODE_MIN_CHARACTER_COUNT) {

						textCode.requestFocus();

					} else if (textPin.length() != LOGIN_PIN_EXACT_CHARACTER_COUNT) {

						textPin.requestFocus();

					} else {

						// if we reach this point, we will hide the soft
						// keyboard
						InputMethodManager imm = (InputMethodManager) ApplicationBase
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						
						buttonActivate.requestFocus();
					}
				}
			}
		}
	}
	
	/**
	 * No work is needed when the view opens or closes; all setup happens in finalize.
	 */
	@Override
	public void onViewOpen() {
		// empty on purpose
	}
	
	@Override
	public void onViewClose() {
		// empty on purpose
	}
}
