/*
 * Shows one boolean setting as a sub widget that holds a single toggle button, whose checked state
 * is the setting value. The constructor reads the button id from the styleable attributes, builds
 * the button with the same attributes and adds it at full width. Stored values come in through the
 * global or profile updateUsedSettings, which set the checked state. The
 * fillSettingDataWithStoredSettings overloads read the checked state back and add it to an update
 * collection under the same path. Locking toggles the button's enabled state, and highlighting
 * switches its text between red and black.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomToggleButton;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class ToggleButtonSettingSubWidget extends SettingSubWidget {

    private static final String LOG_TAG = "ToggleButtonSettingSubWidget";

    private CustomToggleButton toggleButton;

    public ToggleButtonSettingSubWidget(Context context, AttributeSet attrs) {

        super(context, attrs);

//
// load styleable attributes
//

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonSettingSubWidget);

        // Falls back to -1 when the layout gives no toggleButtonId attribute, and that value is
        // then used as the button's id.
        int toggleButtonId = typedArray.getInt(R.styleable.ToggleButtonSettingSubWidget_toggleButtonId, -1);

        // The typed array is released here, so it must not be read after this line.
        typedArray.recycle();

//
// construct all view components
//

        toggleButton = new CustomToggleButton(context, attrs);
        // The id lets the button be found in the view tree and keep its saved view state.
        toggleButton.setId(toggleButtonId);
        toggleButton.setSingleLine(); // ensure that text is not wrapped, it needs to be displayed in one line

//
// create layout
//

        LinearLayout.LayoutParams compoundButtonLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The button spans the full width of the parent, and its height follows its content.
        addView(toggleButton, compoundButtonLayoutParameter);

    }

    @Override
    public void onViewOpened() {
        // nothing to do here
    }

    @Override
    public void onViewClosed() {
        // nothing to do here
    }

    @Override
    public void lockWidget() {
        toggleButton.setEnabled(false);
    }

    @Override
    public void unlockWidget() {
        toggleButton.setEnabled(true);
    }

    @Override
    public void highlightWidget() {
        toggleButton.setTextColor(Color.RED);
    }

    @Override
    public void unhighlightWidget() {
        toggleButton.setTextColor(Color.BLACK);
    }

    @Override
    protected void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
        // Saves the current checked state under the given path. A SettingConsistencyException from
        // the collection is passed on to the caller.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getValue());
    }

    @Override
    protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {

        try {
            // If the stored value cannot be converted to a boolean, the error goes to ErrorManager
            // and the button keeps its previous state. A missing setting throws
            // SettingNotFoundException to the caller instead.
            setValue(globalSettings.getBooleanValue(settingIdentifier));
        } catch (ProfileSettings.InvalidConversionException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e); // critical error
        }

    }

    @Override
    protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {

        try {
            // Same as the global case, but the value is read for the given profile.
            setValue(profileSettings.getBooleanValue(profileUniqueId, settingIdentifier));
        } catch (ProfileSettings.InvalidConversionException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e); // critical error
        }

    }






    /**
     * Returns the current value of the widget
     *
     * @return the current value
     */
    private boolean getValue() {
        return toggleButton.isChecked();
    }

    /**
     * Sets the given value of the widget
     *
     * @param newValue the new value
     */
    private void setValue(boolean newValue) {
        toggleButton.setChecked(newValue);
    }

    /**
     * Replaces any listener set earlier. Because setChecked on a CompoundButton notifies this
     * listener when the state changes, loading stored settings through setValue can also trigger
     * it.
     */
    public void setToggleButtonOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        toggleButton.setOnCheckedChangeListener(listener);
    }

}
