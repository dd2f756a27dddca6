/*
 * Shows a single string setting as an editable text field and moves its value between the field
 * and the global or profile setting collections. When built from XML, attributes give the field an
 * id and an optional background wrapper. When built in code from an explanation, a setting path
 * and a global/profile flag, it adds a plain field. updateUsedSettings shows a stored value and
 * fillSettingDataWithStoredSettings queues the current text, both through updateSettingValue and
 * getSettingValue. Highlight calls do nothing, and getTextView hands out the field for callers to
 * configure.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomEditText;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class EditTextSettingWidget extends SinglePropertySettingWidget {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "EditTextSettingWidget";

	/**
	 * Set by either constructor before any other method runs; all value, lock and listener
	 * handling goes through this view.
	 */
	private CustomEditText editText;
	
	public EditTextSettingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray themedAttributes = context.obtainStyledAttributes(attrs, R.styleable.EditTextSettingWidget);
		// -1 is returned when the attribute is absent; as View.NO_ID it leaves the field without
		// an id.
		int editTextId = themedAttributes.getResourceId(R.styleable.EditTextSettingWidget_editTextId, -1);
		int editTextBackgroundId = themedAttributes.getResourceId(R.styleable.EditTextSettingWidget_editTextBackgroundId, -1);
		themedAttributes.recycle();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Passing the widget's attrs lets XML attributes declared on the widget also style and
		// configure the text field.
		editText = new CustomEditText(context, attrs);
		editText.setId(editTextId);
		
		// if a background is given, wrap the edit text in a layout carrying that background
		if(editTextBackgroundId != -1) {
			RelativeLayout layout = new RelativeLayout(getContext());
			// setBackgroundResource loads the drawable by id itself, so no API-level branch is
			// needed here.
			layout.setBackgroundResource(editTextBackgroundId);
			
			// pass along the layout parameters
			editText.setLayoutParams(layoutParams);
			layout.addView(editText);
			
			this.addView(layout);
		} else {
			this.addView(editText, layoutParams);	
		}
	}
	
	/**
	 * Programmatic construction reads no styled attributes, so the field gets no id and no
	 * background wrapper, only the full-width layout parameters.
	 */
	public EditTextSettingWidget(Context context, String explanationHeading, String explanationText, IndexedPath settingIdentifier, boolean appliesToGlobalSettings) {
		super(context, explanationHeading, explanationText, settingIdentifier, appliesToGlobalSettings);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		editText = new CustomEditText(context);
		this.addView(editText, layoutParams);
	}

	/**
	 * Current text of the field; an empty string rather than null when nothing was typed.
	 */
	protected String getSettingValue() {
		return editText.getText().toString();
	}

	protected void updateSettingValue(String newValue) {
		editText.setText(newValue);
	}

	@Override
	public void onSettingWidgetViewOpened() {
		// nothing to do
	}

	@Override
	public void onSettingWidgetViewClosed() {
		// nothing to do
	}
	
	/**
	 * Disabling, removing focusability and clearing focus together keep a locked field from
	 * holding input focus; unlockSettingWidget restores enable and focusability but leaves focus
	 * unchanged.
	 */
	@Override
	public void lockSettingWidget() {
		editText.setEnabled(false);
		// clear TextView's focus when disabling it
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.clearFocus();
	}
	
	@Override
	public void unlockSettingWidget() {
		editText.setEnabled(true);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
	}
	
	/**
	 * Highlight requests have no visible effect for this widget.
	 */
	@Override
	public void highlightSettingWidget(IndexedPath settingIdentifier) {
	}

	@Override
	public void unhighlightSettingWidget(IndexedPath settingIdentifier) {
	}

	@Override
	public void unhighlightSettingWidget(MixedPath settingIdentifier) {
	}

	@Override
	protected void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues,
			IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
		// Queues the field's current text as the update for the global setting at the given path.
		globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getSettingValue());
	}

	@Override
	protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues,
			ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
		profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getSettingValue());	
	}

	@Override
	protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
		// A missing setting throws before updateSettingValue runs, so the displayed text is kept
		// in that case.
		updateSettingValue(globalSettings.getStringValue(settingIdentifier));
	}
	
	@Override
	protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
		updateSettingValue(profileSettings.getStringValue(profileUniqueId, settingIdentifier));
	}
	
	/**
	 * Returns the live field, so changes made through it affect what
	 * fillSettingDataWithStoredSettings later reads.
	 */
	public CustomEditText getTextView() {
		return editText;
	}
}
