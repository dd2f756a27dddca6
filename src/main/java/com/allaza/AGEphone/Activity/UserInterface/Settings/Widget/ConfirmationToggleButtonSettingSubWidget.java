/*
 * Presents one boolean setting as a ConfirmationToggleButton inside a setting sub-widget.
 * updateUsedSettings reads a boolean from the global or profile settings and applies it with
 * setCheckedSilent. fillSettingDataWithStoredSettings adds the button's current state to an update
 * collection. Confirmation is switched on when the view opens and off when it closes, so it is
 * enabled only between those two calls. Locking changes the enabled state, and both highlight
 * calls do nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.UserInterface.Various.ConfirmationToggleButton;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class ConfirmationToggleButtonSettingSubWidget extends SettingSubWidget
{
    private static final String LOG_TAG = "ToggleButtonSettingWidget";

    private ConfirmationToggleButton confirmationToggleButton;

    public ConfirmationToggleButtonSettingSubWidget(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // get layout params from XML layout file
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ConfirmationToggleButtonSettingWidget);
        final int toggleButtonId = typedArray.getResourceId(R.styleable.ConfirmationToggleButtonSettingWidget_toggleButtonId, -1);

        typedArray.recycle();

        // by default try to set width of the toggle button as long as possible
        final LinearLayout.LayoutParams lpSubWidget = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The button is built from the same attributes as the widget, so button attributes written
        // on the XML element apply to it.
        this.confirmationToggleButton = new ConfirmationToggleButton(context, attrs);
        this.confirmationToggleButton.setId(toggleButtonId);

        // add ToggleButton to the widget
        addView(this.confirmationToggleButton, lpSubWidget);
    }

    private boolean getSettingValue()
    {
        return this.confirmationToggleButton.isChecked();
    }

    private void updateSettingValue(final boolean newValue)
    {
        // Stored values reach the button only through this method; getSettingValue reads
        // isChecked, so a load followed by a save writes the same value back.
        this.confirmationToggleButton.setCheckedSilent(newValue);
    }

    @Override
    protected void fillSettingDataWithStoredSettings(final GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, final IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        // Writes the button's current state, not a stored one, as a global update for the path.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getSettingValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(final ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, final ProfileUniqueIdentifier profileUniqueId, final IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getSettingValue());
    }

    @Override
    protected void updateUsedSettings(final GlobalSettings.GlobalSettingsValueCollection globalSettings,  final IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
    {
        try
        {
            // A stored value that is not a boolean is reported through ErrorManager and the button
            // keeps its state. SettingNotFoundException is declared and propagates to the caller.
            updateSettingValue(globalSettings.getBooleanValue(settingIdentifier));
        }
        catch (ProfileSettings.InvalidConversionException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    @Override
    protected void updateUsedSettings(final ProfileSettings.ProfileSettingsValueCollection profileSettings, final ProfileUniqueIdentifier profileUniqueId, final IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
    {
        try
        {
            // Same as the global case, but the value is looked up under the given profile.
            updateSettingValue(profileSettings.getBooleanValue(profileUniqueId, settingIdentifier));
        }
        catch (ProfileSettings.InvalidConversionException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    @Override
    public void onViewOpened()
    {
        // Confirmation is switched on before onViewOpen runs, and onViewClosed undoes the two
        // steps in reverse order, so confirmation is off whenever the view is closed.
        this.confirmationToggleButton.setConfirmationEnabled(true);
        this.confirmationToggleButton.onViewOpen();
    }

    @Override
    public void onViewClosed()
    {
        this.confirmationToggleButton.onViewClose();
        this.confirmationToggleButton.setConfirmationEnabled(false);
    }

    @Override
    public void lockWidget()
    {
        // Only the button is disabled, because it is the single child this widget adds.
        this.confirmationToggleButton.setEnabled(false);
    }

    @Override
    public void unlockWidget()
    {
        this.confirmationToggleButton.setEnabled(true);
    }

    @Override
    public void highlightWidget()
    {
        // no text to highlight -> nothing to do
    }

    @Override
    public void unhighlightWidget()
    {
        // no text to highlight -> nothing to do
    }
}
