/*
 * Shows one boolean setting as a CheckBox inside a single-property setting widget, bound either to
 * a global setting or to a profile setting. The XML constructor builds the box from the layout's
 * attributes and takes its id from them. The code constructor hands the heading, text, setting
 * path and global flag to the parent and adds a plain box. Loading runs from updateUsedSettings
 * into updateSettingValue, and saving from getSettingValue into fillSettingDataWithStoredSettings.
 * Lock and unlock change the box's enabled state, while the highlight and view hooks do nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class CheckBoxSettingWidget extends SinglePropertySettingWidget
{
    private static final String LOG_TAG = "CheckBoxSettingWidget";

    private CheckBox checkBox;

    public CheckBoxSettingWidget(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // get layout params from XML layout file
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxSettingWidget);
        final int checkBoxId = typedArray.getResourceId(R.styleable.CheckBoxSettingSubWidget_checkBoxId, -1);
        typedArray.recycle();

        // by default try to set width of the checkbox as long as possible
        final LinearLayout.LayoutParams lpSubWidget = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The box shares the widget's attribute set, so text and similar XML attributes reach it.
        // The setId call below overrides any id it took from them, using -1 (no id) when the
        // attribute is absent.
        this.checkBox = new CheckBox(context, attrs);
        this.checkBox.setId(checkBoxId);

        // add checkbox to the widget
        addView(checkBox, lpSubWidget);
    }

    public CheckBoxSettingWidget(final Context context, final String explanationHeading, final String explanationText, final IndexedPath settingIdentifier, final boolean isGlobalSetting)
    {
        super(context, explanationHeading, explanationText, settingIdentifier, isGlobalSetting);

        // by default try to set width of the checkbox as long as possible
        final LinearLayout.LayoutParams lpSubWidget = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // No id or text is set on this box here.
        this.checkBox = new CheckBox(context);

        // add checkbox to the widget
        addView(checkBox, lpSubWidget);
    }

    private boolean getSettingValue()
    {
        return this.checkBox.isChecked();
    }

    private void updateSettingValue(final boolean newValue)
    {
        // CheckBox.setChecked notifies any checked-change listener whenever the state actually
        // changes, so listeners added through getCheckBox also see values loaded from storage.
        this.checkBox.setChecked(newValue);
    }

    @Override
    public void onSettingWidgetViewOpened()
    {
        // nothing to do currently
    }

    @Override
    public void onSettingWidgetViewClosed()
    {
        // nothing to do currently
    }

    @Override
    public void lockSettingWidget()
    {
        this.checkBox.setEnabled(false);
    }

    @Override
    public void unlockSettingWidget()
    {
        this.checkBox.setEnabled(true);
    }

    /**
     * The path is ignored because the single checkbox has no separate part to mark.
     */
    @Override
    public void highlightSettingWidget(final IndexedPath localSettingIdentifier)
    {
        // nothing to do
    }

    @Override
    public void unhighlightSettingWidget(final IndexedPath localSettingIdentifier)
    {
        // nothing to do
    }

    @Override
    public void unhighlightSettingWidget(MixedPath mixedSettingIdentifier)
    {
        // nothing to do
    }

    @Override
    protected void fillSettingDataWithStoredSettings(final GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, final IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        // Takes the live checked state, not stored data, and queues it as a global update for the
        // given path.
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
            // A stored value that cannot be converted to a boolean is reported to ErrorManager and
            // the box is left unchanged. SettingNotFoundException is not caught and propagates to
            // the caller.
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
            // Same as the global case, but the value is looked up for the given profile.
            updateSettingValue(profileSettings.getBooleanValue(profileUniqueId, settingIdentifier));
        }
        catch (ProfileSettings.InvalidConversionException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    public CheckBox getCheckBox()
    {
        // Returns the live box rather than a copy, so callers can attach listeners to it or change
        // it directly.
        return this.checkBox;
    }
}
