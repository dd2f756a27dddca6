/*
 * Wraps one CheckBox as a setting sub-widget that mirrors a single boolean setting, either global
 * or per profile. Stored values come in through updateUsedSettings, which reads a boolean for the
 * given path and sets the box. Values go out through fillSettingDataWithStoredSettings, which adds
 * the current checked state to an update collection. Lock, unlock and highlight act only on the
 * box, and the view open and close hooks do nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class CheckBoxSettingSubWidget extends SettingSubWidget
{
    private static final String LOG_TAG = "CheckBoxSettingSubWidget";

    private CheckBox checkBox;

    public CheckBoxSettingSubWidget(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // get layout params from XML layout file
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxSettingSubWidget);
        final int checkBoxId = typedArray.getInt(R.styleable.CheckBoxSettingSubWidget_checkBoxId, -1);
        typedArray.recycle();

        // The box is built from this widget's own attribute set, so XML attributes such as
        // android:text apply to it as well. setId then replaces any id it took from those
        // attributes, using -1 (View.NO_ID) when the layout gives none.
        this.checkBox = new CheckBox(context, attrs);
        this.checkBox.setId(checkBoxId);

        // by default try to set width of the checkbox as long as possible
        final LinearLayout.LayoutParams lpCheckbox = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        addView(this.checkBox, lpCheckbox);
    }

    @Override
    public void onViewOpened()
    {
        // nothing to do currently
    }

    @Override
    public void onViewClosed()
    {
        // nothing to do currently
    }

    @Override
    public void lockWidget()
    {
        // Disabling only the box is enough to block user changes, because it is the only input
        // this widget adds.
        this.checkBox.setEnabled(false);
    }

    @Override
    public void unlockWidget()
    {
        this.checkBox.setEnabled(true);
    }

    @Override
    public void highlightWidget()
    {
        // 0xFFFF0000 is opaque red in ARGB; unhighlightWidget sets opaque black rather than
        // restoring any earlier colour.
        this.checkBox.setTextColor(0xFFFF0000);
    }

    @Override
    public void unhighlightWidget()
    {
        this.checkBox.setTextColor(0xFF000000);
    }

    @Override
    protected void fillSettingDataWithStoredSettings(final GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, final IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        // Despite the method name, this copies the box's live state into the update collection;
        // nothing is read from storage here.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(final ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, final ProfileUniqueIdentifier profileUniqueId, final IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getValue());
    }

    @Override
    protected void updateUsedSettings(final GlobalSettings.GlobalSettingsValueCollection globalSettings,  final IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
    {
        try
        {
            // If the stored value cannot be converted to a boolean, the error goes to ErrorManager
            // and the box keeps its state. A missing setting is not caught and reaches the caller
            // as SettingNotFoundException.
            setValue(globalSettings.getBooleanValue(settingIdentifier));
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
            setValue(profileSettings.getBooleanValue(profileUniqueId, settingIdentifier));
        }
        catch (ProfileSettings.InvalidConversionException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    public void setCheckBoxOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener)
    {
        // Because CheckBox.setChecked notifies this listener whenever the state actually changes,
        // it also fires when setValue applies loaded settings, not only on user taps.
        this.checkBox.setOnCheckedChangeListener(listener);
    }

    public boolean getValue()
    {
        return this.checkBox.isChecked();
    }

    private void setValue(final boolean newValue)
    {
        this.checkBox.setChecked(newValue);
    }

    /**
     * Gives the same result as getValue.
     */
    public boolean isChecked()
    {
        return this.checkBox.isChecked();
    }

}
