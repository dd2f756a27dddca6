/*
 * Presents one string setting as an editable text field inside a settings sub-widget. The
 * constructor builds the field from XML attributes and can wrap it in a layout that carries a
 * background. After that, updateUsedSettings shows a stored global or profile value in the field,
 * and fillSettingDataWithStoredSettings queues the current text as an update. Locking, unlocking
 * and highlighting act only on the field, and the two listener setters attach callers' listeners
 * directly to it.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomEditText;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class EditTextSettingSubWidget extends SettingSubWidget {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "EditTextSettingSubWidget";

	/**
	 * Created once in the constructor and never reassigned; every other method reads or changes
	 * this view, so it is never null after construction.
	 */
	private CustomEditText editText;
	
	@SuppressLint("NewApi")
	public EditTextSettingSubWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray themedAttributes = context.obtainStyledAttributes(attrs, R.styleable.EditTextSettingSubWidget);
		int editTextId = themedAttributes.getResourceId(R.styleable.EditTextSettingSubWidget_editTextId, -1);
		int editTextBackgroundId = themedAttributes.getResourceId(R.styleable.EditTextSettingWidget_editTextBackgroundId, -1);
		// The ids are already read out as plain ints, so the TypedArray can be recycled before
		// they are used.
		themedAttributes.recycle();

		// Full width of the parent and as tall as the content; the field gets these parameters in
		// both branches below.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The widget's own XML attributes are passed on, so attributes set on the widget also
		// apply to the text field.
		editText = new CustomEditText(context, attrs);
		// A missing attribute yields -1, which equals View.NO_ID, so the field is then left
		// without an id.
		editText.setId(editTextId);
		
		// if a background is given, wrap the edit text in a layout carrying that background
		if(editTextBackgroundId != -1) {
			RelativeLayout layout = new RelativeLayout(getContext());
			
			// setBackground() requires API Level 16 (Jelly Bean)
			if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN)) {
				layout.setBackground(getResources().getDrawable(editTextBackgroundId));
			} else {
				layout.setBackgroundDrawable(getResources().getDrawable(editTextBackgroundId));
			}
			
			// pass along the layout parameters
			editText.setLayoutParams(layoutParams);
			layout.addView(editText);
			
			this.addView(layout);
		} else {
			this.addView(editText, layoutParams);	
		}
	}


	@Override
	public void onViewOpened() {
		// nothing to do
	}
	
	@Override
	public void onViewClosed() {
		// nothing to do
	}
	
	/**
	 * Makes the field unusable for input; unlockWidget restores the enabled state and both focus
	 * flags but does not request focus again.
	 */
	@Override
	public void lockWidget() {
		editText.setEnabled(false);
		// clear TextView's focus when disabling it
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.clearFocus();
	}
	
	@Override
	public void unlockWidget() {
		editText.setEnabled(true);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
	}
	
	@Override
	public void highlightWidget() {
		// Highlighting only changes the text colour; unhighlightWidget sets black rather than
		// restoring whatever colour was used before.
		editText.setTextColor(Color.RED);
	}

	@Override
	public void unhighlightWidget() {
		editText.setTextColor(Color.BLACK);
	}

	@Override
	protected void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues,
			IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
		// Queues the current text as an update for the global setting at the given path; a blank
		// field gives an empty string.
		globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getValue());
	}

	@Override
	protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues,
			ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
		// Same as the global case, but the update is also keyed by the profile id.
		profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getValue());
	}

	@Override
	protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
		// A missing setting throws SettingNotFoundException before setValue runs, so the field
		// keeps its text in that case.
		setValue(globalSettings.getStringValue(settingIdentifier));
	}

	@Override
	protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
		setValue(profileSettings.getStringValue(profileUniqueId, settingIdentifier));
	}
	
	private String getValue() {
		// Takes a String snapshot of the editable content.
		return editText.getText().toString();
	}
	
	private void setValue(String newValue) {
		this.editText.setText(newValue);
	}
	
	/**
	 * Both listener setters attach to the inner field rather than this widget, so they receive
	 * taps and focus changes of the text field itself.
	 */
	public void setEditTextOnClickListener(View.OnClickListener onClickListener) {
		this.editText.setOnClickListener(onClickListener);
	}

	public void setEditTextOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
		this.editText.setOnFocusChangeListener(onFocusChangeListener);
	}
}
