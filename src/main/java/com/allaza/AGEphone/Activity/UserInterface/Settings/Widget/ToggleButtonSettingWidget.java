/*
 * Shows one boolean property as a standalone setting widget backed by a plain toggle button. There
 * are two ways to build it. The inflation constructor reads the button id as a resource id and
 * passes the layout attributes on to the button. The programmatic constructor gives the heading,
 * explanation, setting path and global or profile scope to the base class and assigns no id.
 * Loading and saving work as in the sub widget version: the updateUsedSettings overloads set the
 * checked state from a stored boolean, and the fillSettingDataWithStoredSettings overloads write
 * it back to an update collection. Only locking changes the button's appearance, since all three
 * highlight methods do nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class ToggleButtonSettingWidget extends SinglePropertySettingWidget {

    private static final String LOG_TAG = "ToggleButtonSettingWidget";

    private ToggleButton toggleButton;

    public ToggleButtonSettingWidget(Context context, AttributeSet attrs) {

        super(context, attrs);

//
// load styleable attributes
//

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonSettingWidget);

        // Reads the id as a resource reference and falls back to -1 when the attribute is missing.
        int toggleButtonId = typedArray.getResourceId(R.styleable.ToggleButtonSettingWidget_toggleButtonId, -1);

        typedArray.recycle();

//
// create setting widget itself
//

        LinearLayout.LayoutParams compoundButtonLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The layout attributes are passed on, so toggle-related XML attributes such as on and off
        // texts apply to the button.
        toggleButton = new ToggleButton(context, attrs);
        toggleButton.setId(toggleButtonId);
        // The button spans the full parent width, and its height follows its content.
        addView(toggleButton, compoundButtonLayoutParameter);

    }

    /**
     * Constructs a new setting widget with the given setting information.
     *
     * @param context             the context
     * @param explanationHeading  the heading text
     * @param explanationText     the explanation text
     * @param settingIdentifier   the setting identifier
     * @param isGlobalSetting     whether setting is global or profile setting
     */
    public ToggleButtonSettingWidget(Context context, String explanationHeading, String explanationText, IndexedPath settingIdentifier, boolean isGlobalSetting) {

        // The base class keeps the setting path and scope, and later calls the update and fill
        // methods with them.
        super(context, explanationHeading, explanationText, settingIdentifier, isGlobalSetting);

//
// create setting widget itself
//

        LinearLayout.LayoutParams compoundButtonLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // No id is assigned here, so the button keeps the default View.NO_ID.
        toggleButton = new ToggleButton(context);
        addView(toggleButton, compoundButtonLayoutParameter);

    }


    private boolean getSettingValue() {
        return toggleButton.isChecked();
    }

    private void updateSettingValue(boolean newValue) {
        // setChecked notifies any listener set through setToggleButtonOnCheckedChangeListener when
        // the state changes, including while stored settings are being loaded.
        toggleButton.setChecked(newValue);

    }

    @Override
    public void onSettingWidgetViewOpened() {
        // nothing to do here
    }

    @Override
    public void onSettingWidgetViewClosed() {
        // nothing to do here
    }

    @Override
    public void lockSettingWidget() {
        toggleButton.setEnabled(false);
    }

    @Override
    public void unlockSettingWidget() {
        toggleButton.setEnabled(true);
    }

    /**
     * Validation highlighting has no visual effect on this widget, unlike the sub widget version,
     * which turns its text red.
     */
    @Override
    public void highlightSettingWidget(IndexedPath settingIdentifier) {
        // nothing to do here
    }

    @Override
    public void unhighlightSettingWidget(MixedPath settingIdentifier) {
        // nothing to do here
    }

    @Override
    public void unhighlightSettingWidget(IndexedPath settingIdentifier) {
        // nothing to do here
    }

    @Override
    protected void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
        // Writes the current checked state under the given path. A SettingConsistencyException
        // from the collection is passed on to the caller.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getSettingValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getSettingValue());
    }

    @Override
    protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {

        try {
            // A conversion failure goes to ErrorManager and leaves the button unchanged. A missing
            // setting throws SettingNotFoundException to the caller.
            updateSettingValue(globalSettings.getBooleanValue(settingIdentifier));
        } catch (ProfileSettings.InvalidConversionException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

    }

    @Override
    protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {

        try {
            // Same as the global case, but the value is looked up for the given profile.
            updateSettingValue(profileSettings.getBooleanValue(profileUniqueId, settingIdentifier));
        } catch (ProfileSettings.InvalidConversionException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

    }

    /**
     * Replaces any earlier listener on the button. The listener sees both user taps and changes
     * made by loading stored values.
     */
    public void setToggleButtonOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        toggleButton.setOnCheckedChangeListener(listener);
    }


}
