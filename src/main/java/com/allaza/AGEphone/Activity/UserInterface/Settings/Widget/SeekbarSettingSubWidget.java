/*
 * Shows an integer setting as a seek bar with a text label above or below it. The constructor
 * reads display attributes and looks up the setting's definition through the settings validator.
 * From that definition it picks one of two modes: interval mode, where progress is the value minus
 * the minimum, or group mode, where progress is an index into a sorted array of allowed values.
 * Stored values arrive through updateUsedSettings and updateValue, which move the bar and refresh
 * the label. User drags arrive through onProgressChanged, which maps progress back to a value, and
 * fillSettingDataWithStoredSettings writes currentValue out. Locking is counted, so nested locks
 * need matching unlocks.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InflateException;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.Validity.MaximumIntegerValueCheck;
import com.allaza.AGEphone.Settings.Validity.MinimumIntegerValueCheck;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidIntegerValueCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.Set;

/**
 * Registers itself as the seek bar's change listener, so user drags reach onProgressChanged on
 * this same object.
 */
public class SeekbarSettingSubWidget extends SettingSubWidget implements SeekBar.OnSeekBarChangeListener
{
    //********************************************** Constants ********************************************************//
    private static final String LOG_TAG = "SeekbarSettingSubWidget";

    //********************************************* Operation type ****************************************************//
    private static enum OperationType
    {
        /**
         * Progress runs from 0 to intervalLength, and the value is intervalStartValue plus
         * progress.
         */
        INTERVAL,
        /**
         * Progress is an index into groupValues, so the bar steps through allowed values in
         * ascending order regardless of the gaps between them.
         */
        GROUP
    }

    //********************************************** Attributes *******************************************************//
    private int currentValue = 0;

    /**
     * Passed to String.format with the decimal text of the value as its only argument; when null,
     * the bare number is shown.
     */
    private String currentValueDisplayedFormatString;
    /**
     * Used only when the main format string is non-null and the value is 1 or -1; otherwise the
     * main format string applies.
     */
    private String currentValueDisplayedFormatStringForSingularValue;
    /**
     * Exact-value replacements for the label text, checked before any formatting; a value with an
     * entry here ignores both format strings.
     */
    private SparseArray<String> specificValueDisplayOverrides = new SparseArray<String>();

    private SeekBar seekbar;
    private TextView currentValueIndication;

    /**
     * Fixed once in the constructor; every value-to-progress and progress-to-value mapping
     * branches on it.
     */
    private OperationType operationType;
    //for interval mode
    private int intervalStartValue;
    /**
     * Maximum minus minimum, used directly as the seek bar maximum; with min 5 and max 20 it is
     * 15, giving progress 0..15.
     */
    private int intervalLength;
    //for group mode
    private Integer[] groupValues;

    /**
     * Nesting depth of lockWidget calls; the children are enabled only while it is zero.
     */
    private int lockedCount = 0;

    //******************************************* Constructors & Initialization *******************************************//
    /**
     * Used for creating this from layout
     */
    public SeekbarSettingSubWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The TypedArray is recycled right after the three attributes are read and must not be
        // used after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekbarSettingSubWidget);

        //get the information about how the displayed value is formatted (if there is a format... = not null)
        currentValueDisplayedFormatString = a.getString(R.styleable.SeekbarSettingSubWidget_displayedFormatString);
        currentValueDisplayedFormatStringForSingularValue = a.getString(R.styleable.SeekbarSettingSubWidget_displayedFormatStringForSingularValue);

        //get the information about the orientation of the text in relation to the seekbar
        boolean putDescriptionTextAboveSeekbar = a.getBoolean(R.styleable.SeekbarSettingSubWidget_putDescriptionTextAboveSeekbar, false);

        a.recycle();

        //determine the operation type of this seekbar
        SettingsValidator settingsValidator = ApplicationBase.getSettingsAccessor().getSettingsValidator();
        SettingsElementDefinition settingDefinition;
        try
        {
            // Global and profile settings keep separate definitions, so the lookup must match the
            // kind of setting the base class reports.
            if (super.isGlobalSetting())
            {
                settingDefinition = settingsValidator.getGlobalSettingElementDefinition(super.getSettingIdentifier().getBasicPath());
            }
            else
            {
                settingDefinition = settingsValidator.getProfileSettingElemenDefinition(super.getSettingIdentifier().getBasicPath());
            }
        }
        catch (Exceptions.SettingConsistencyException e)
        {
            // Rethrown as InflateException so a bad setting path makes layout inflation fail
            // instead of yielding a half-built widget.
            throw new InflateException(e);
        }
        // Only integer settings can be mapped to seek bar progress.
        if (settingDefinition.getDataType() != SettingsElementDefinition.SettingsElementDataType.INTEGER)
        {
            throw new InflateException(String.format("Seekbar setting widget is only valid for use with an integer based setting (%s)", super.getSettingIdentifier().getPathAsString()));
        }

        boolean definesMinimumIntegerValue = false;
        int definedMinimumValue = 0;
        boolean definesMaximumIntegerValue = false;
        int definedMaximumValue = 0;
        boolean definesGroupOfValues = false;
        Set<Integer> validIntegerValues = null;
        //only min + max or list of valid values are checked for...
        for (ValidityCheck validityCheck : settingDefinition.getValidityChecks())
        {
            // Other kinds of checks are ignored, and if a kind appears more than once the last one
            // seen wins.
            if (validityCheck instanceof MinimumIntegerValueCheck)
            {
                definesMinimumIntegerValue = true;
                definedMinimumValue = ((MinimumIntegerValueCheck) validityCheck).getMinimumIntegerValue();
            }
            else if (validityCheck instanceof MaximumIntegerValueCheck)
            {
                definesMaximumIntegerValue = true;
                definedMaximumValue = ((MaximumIntegerValueCheck) validityCheck).getMaximumIntegerValue();
            }
            else if (validityCheck instanceof ValidIntegerValueCheck)
            {
                definesGroupOfValues = true;
                validIntegerValues = ((ValidIntegerValueCheck) validityCheck).getValidIntegerValues();
            }
        }

        // A list of allowed values takes precedence even when minimum and maximum checks are also
        // present.
        if (definesGroupOfValues)
        {
            operationType = OperationType.GROUP;

            //put all valid values in an array, so it can be accessed every time a value is needed...
            groupValues = validIntegerValues.toArray(new Integer[validIntegerValues.size()]);
            // Sorting keeps progress order ascending and is required for the binarySearch in
            // updateValue; {10, 1, 5} becomes [1, 5, 10], so max is 2 and progress 1 means 5.
            Arrays.sort(groupValues);
        }
        else if (definesMinimumIntegerValue && definesMaximumIntegerValue)
        {
            operationType = OperationType.INTERVAL;

            intervalStartValue = definedMinimumValue;
            intervalLength = definedMaximumValue - intervalStartValue;
        }
        else
        {
            // Without a value list and without both bounds there is no way to size the bar, so
            // inflation fails.
            throw new InflateException(String.format("No defintion found for valid values (%s)", super.getSettingIdentifier().getPathAsString()));
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        super.setOrientation(LinearLayout.VERTICAL);

        // Both children get the widget's own layout attributes, so styling given to the widget
        // also reaches them.
        seekbar = new SeekBar(context, attrs);
        currentValueIndication = new TextView(context, attrs);

        if (putDescriptionTextAboveSeekbar)
        {
            addView(currentValueIndication, layoutParams);
            addView(seekbar, layoutParams);
        }
        else
        {
            addView(seekbar, layoutParams);
            addView(currentValueIndication, layoutParams);
        }

        //set defaults
        //use static color list (from own resources) and not from text appearance
        currentValueIndication.setTextColor(super.getResources().getColorStateList(R.color.text_black));
        currentValueIndication.setGravity(Gravity.CENTER);
        //set custom seekbar drawable
        seekbar.setProgressDrawable(super.getResources().getDrawable(R.drawable.setting_seekbar));

        // The label text stays unset until the first updateValue or user drag, since only those
        // paths call updateDisplayedValue.
        seekbar.setProgress(0);
        switch (operationType)
        {
            case INTERVAL:
                seekbar.setMax(intervalLength);
                break;
            case GROUP:
                // Maximum is the last index, so every progress value from 0 to max indexes
                // groupValues.
                seekbar.setMax(groupValues.length - 1);
                break;
        }
        // Registered after the bar's initial progress and maximum are set.
        seekbar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onViewOpened()
    {
        //do nothing
    }

    @Override
    public void onViewClosed()
    {
        //do nothing
    }

    @Override
    public void lockWidget()
    {
        // Only the transition from unlocked to locked disables the children; deeper locks just
        // raise the count.
        if (lockedCount == 0)
        {
            ManagedLog.debugPrint(LOG_TAG, "locking...");
            seekbar.setEnabled(false);
            currentValueIndication.setEnabled(false);
        }
        lockedCount++;
    }

    @Override
    public void unlockWidget()
    {
        // Extra unlocks clamp the count to zero, so an unlock without a matching lock simply
        // re-enables the children.
        lockedCount--;
        if (lockedCount <= 0)
        {
            lockedCount = 0;
            ManagedLog.debugPrint(LOG_TAG, "unlocking...");
            seekbar.setEnabled(true);
            currentValueIndication.setEnabled(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Enabling and disabling go through the lock counter, so two setEnabled(false) calls need
        // two setEnabled(true) calls before the bar works again.
        super.setEnabled(enabled);

        if (enabled)
        {
            unlockWidget();
        }
        else
        {
            lockWidget();
        }
    }

    @Override
    public void highlightWidget()
    {
        //do nothing
    }

    @Override
    public void unhighlightWidget()
    {
        //do nothing
    }

    @Override
    protected void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        // Writes the tracked currentValue, which updateValue and onProgressChanged keep in step
        // with the bar.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, this.getValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
    {
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, this.getValue());
    }

    @Override
    protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
    {
        try
        {
            // A stored value that cannot be read as an int is reported, and the widget keeps its
            // previous value.
            this.updateValue(globalSettings.getIntValue(settingIdentifier));
        }
        catch (ProfileSettings.InvalidConversionException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "Invalid setting value is in use, will be ignored! (%s, %s)", globalSettings.getStringValue(settingIdentifier), super.getSettingIdentifier().getPathAsString());
            //don't update the current value
        }
    }

    @Override
    protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
    {
        try
        {
            // Same handling as the global variant, but the value is read for the given profile.
            this.updateValue(profileSettings.getIntValue(profileUniqueId, settingIdentifier));
        }
        catch (ProfileSettings.InvalidConversionException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "Invalid setting value is in use, will be ignored! (%s, %s)", profileSettings.getStringValue(profileUniqueId, settingIdentifier), super.getSettingIdentifier().getPathAsString());
            //don't update the current value
        }
    }

    //********************************************** Get / set state of view (updateUsedSettings / fillSettingDataWithStoredSettings) ************************************************/

    private int getValue()
    {
        return currentValue;
    }

    private void updateValue(int newValue)
    {
        switch (operationType)
        {
            case INTERVAL:
                // Bounds are inclusive; with start 5 and length 15, a value of 20 becomes progress
                // 15, while 4 or 21 is rejected.
                if (newValue >= intervalStartValue && newValue <= intervalStartValue + intervalLength)
                {
                    seekbar.setProgress(newValue - intervalStartValue);
                }
                else
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,"Invalid setting value is in use, will be ignored! (%d, %s)", newValue, super.getSettingIdentifier().getPathAsString());
                    // The early return leaves currentValue and the label unchanged, so a rejected
                    // value never reaches fillSettingDataWithStoredSettings.
                    return; //don't update the current value
                }
                break;
            case GROUP:
                // binarySearch needs the sorted array and returns a negative number when the value
                // is not one of the allowed values.
                int index = Arrays.binarySearch(groupValues, newValue);
                if (index < 0)
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,"Invalid setting value is in use, will be ignored! (%d, %s)", newValue, super.getSettingIdentifier().getPathAsString());
                    return; //don't update the current value
                }
                else
                {
                    seekbar.setProgress(index);
                }
        }

        // Reached only after the value passed the mode's check and the bar was moved to match it.
        currentValue = newValue;

        updateDisplayedValue();
    }

    private void updateDisplayedValue()
    {
        // SparseArray returns null for a missing key, which selects the formatted numeric text
        // below.
        String currentValueIndicationText = specificValueDisplayOverrides.get(currentValue);
        if (currentValueIndicationText == null)
        {
            // no specific replacement found, just show numeric value
            currentValueIndicationText = String.valueOf(currentValue);
            if (currentValueDisplayedFormatString != null)
            {
                // Math.abs makes -1 singular as well as 1; 0 and 2 use the main format string.
                if (currentValueDisplayedFormatStringForSingularValue != null && Math.abs(currentValue) == 1)
                {
                    // use specific format string for the singular value (no plural)
                    currentValueIndicationText = String.format(currentValueDisplayedFormatStringForSingularValue, currentValueIndicationText);
                }
                else
                {
                    // default format string, as we did not find the specific one
                    currentValueIndicationText = String.format(currentValueDisplayedFormatString, currentValueIndicationText);
                }
            }
        }

        currentValueIndication.setText(currentValueIndicationText);
    }

    //********************************************** SeekBar.OnSeekBarChangeListener ************************************************//
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress set by updateValue arrives with fromUser false; skipping it avoids overwriting
        // the value updateValue already stored.
        if (fromUser)
        {
            switch (operationType)
            {
                case INTERVAL:
                    // With start 5, progress 3 gives 8.
                    currentValue = intervalStartValue + progress;
                    break;
                case GROUP:
                    // Progress is within 0..length-1 because the bar maximum was set to the last
                    // index.
                    currentValue = groupValues[progress];
                    break;
            }

            updateDisplayedValue();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // do nothing
    }

    //********************************************** Special value display override ************************************************/

    public void setSpecificValueDisplayOverrides(SparseArray<String> specificValueDisplayOverrides)
    {
        // Replaces the whole map without refreshing the label, so the new texts show at the next
        // value change.
        this.specificValueDisplayOverrides = specificValueDisplayOverrides;
    }

    public void setSpecificValueDisplayOverride(int value, String override)
    {
        // Adds or replaces one entry in the current map; like the bulk setter, it does not refresh
        // the label.
        specificValueDisplayOverrides.put(value, override);
    }
}
