/*
 * Shows one integer setting as a seek bar with a text label above or below it, and keeps the bar
 * position, the stored value and the label in step. The constructor looks up the setting's
 * definition, reads its validity checks and picks one of two mappings: a contiguous min..max
 * interval, where progress is the offset from the minimum, or a sorted set of allowed values,
 * where progress is an index into that set. Stored values arrive through updateUsedSettings and
 * are checked in updateValue. User drags arrive through onProgressChanged, both paths refresh the
 * label, and fillSettingDataWithStoredSettings writes currentValue back. Lock and unlock calls are
 * counted, so the controls re-enable only once the count returns to zero.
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
import com.allaza.AGEphone.Settings.Path.MixedPath;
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

public class SeekbarSettingWidget extends SinglePropertySettingWidget implements SeekBar.OnSeekBarChangeListener {

    /**
     * Chooses how seekbar progress maps to a setting value; it is fixed once in the constructor
     * and never changed afterwards.
     */
    private enum OperationType {
        INTERVAL,
        GROUP
    }

    private static final String LOG_TAG = "SeekbarSettingWidget";
    /**
     * Last accepted or user-chosen value, and the value written back on save; it stays 0 until a
     * stored value passes updateValue or the user moves the bar.
     */
    private int currentValue = 0;

    private SeekBar seekbar;
    private TextView currentValueIndication;

    /**
     * Used in interval mode only: the lower bound, and max minus min, which is also the seekbar
     * maximum; e.g. min 5 and max 20 give start 5 and length 15.
     */
    private int intervalStartValue, intervalLength;
    /**
     * Used in group mode only: the allowed values in ascending order, so an array index doubles as
     * the seekbar position and binarySearch can be used on it.
     */
    private Integer[] groupValues;

    private OperationType operationType;

    /**
     * Optional format strings from XML; each one receives the value already converted to a string,
     * so it must take it through a %s placeholder.
     */
    private String currentValueDisplayedFormatString;
    private String currentValueDisplayedFormatStringForSingularValue;

    /**
     * Maps a value to text that is shown instead of the number; it is checked before any format
     * string is applied.
     */
    private SparseArray<String> specificValueDisplayOverrides = new SparseArray<String>();

    /**
     * Number of outstanding lock calls; the child controls are enabled only while this is zero.
     */
    private int lockedCount = 0;

    public SeekbarSettingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both TypedArrays are fully read and recycled before the setting lookup below, which may
        // throw.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.SeekbarSettingWidget);
        currentValueDisplayedFormatString = attributeArray.getString(R.styleable.SeekbarSettingWidget_displayedFormatString);
        currentValueDisplayedFormatStringForSingularValue = attributeArray.getString(R.styleable.SeekbarSettingWidget_displayedFormatStringForSingularValue);
        TypedArray subAttributeArray = context.obtainStyledAttributes(attrs, R.styleable.SeekbarSettingSubWidget);
        boolean putDescriptionTextAboveSeekbar = subAttributeArray.getBoolean(R.styleable.SeekbarSettingSubWidget_putDescriptionTextAboveSeekbar, false);
        subAttributeArray.recycle();
        attributeArray.recycle();       

        // get the corresponding setting element definition
        SettingsElementDefinition settingDefinition;
        // The definition is looked up by basic path in the global or the profile table, depending
        // on scope; a consistency failure aborts inflation.
        SettingsValidator settingsValidator = ApplicationBase.getSettingsAccessor().getSettingsValidator();
        try {
            if (super.isGlobalSetting()) {
                settingDefinition = settingsValidator.getGlobalSettingElementDefinition(super.getSettingIdentifier().getBasicPath());
            } else {
                settingDefinition = settingsValidator.getProfileSettingElemenDefinition(super.getSettingIdentifier().getBasicPath());
            }
        } catch (Exceptions.SettingConsistencyException e) {
            throw new InflateException(e);
        }

        // error if we have a non-integer setting
        if (settingDefinition.getDataType() != SettingsElementDefinition.SettingsElementDataType.INTEGER) {
            throw new InflateException(String.format("Seekbar setting widget is only valid for use with an integer based setting (%s)", getSettingIdentifier().getPathAsString()));
        }

        // analyze used validity checks
        boolean definesIntervalMinimum = false;
        int definedIntervalMinimum = 0;
        boolean definesIntervalMaximum = false;
        int definedIntervalMaximum = 0;
        boolean definesGroupBasedValues = false;
        Set<Integer> definedGroupValues = null;

        // If several checks of the same kind are present, the last one seen wins.
        for (ValidityCheck validityCheck : settingDefinition.getValidityChecks()) {
            if (validityCheck instanceof MinimumIntegerValueCheck) {
                definesIntervalMinimum = true;
                definedIntervalMinimum = ((MinimumIntegerValueCheck) validityCheck).getMinimumIntegerValue();
            } else if (validityCheck instanceof MaximumIntegerValueCheck) {
                definesIntervalMaximum = true;
                definedIntervalMaximum = ((MaximumIntegerValueCheck) validityCheck).getMaximumIntegerValue();
            } else if (validityCheck instanceof ValidIntegerValueCheck) {
                definesGroupBasedValues = true;
                definedGroupValues = ((ValidIntegerValueCheck) validityCheck).getValidIntegerValues();
            }
        }

        // A valid-values check takes priority, so any min and max checks are then ignored even
        // when present.
        if (definesGroupBasedValues) {

            // arrange values for later use

            operationType = OperationType.GROUP;

            // Sorting is required because updateValue uses Arrays.binarySearch, which needs
            // ascending order, and it makes bar order follow value order; e.g. {10, 1, 5} becomes
            // [1, 5, 10].
            groupValues = definedGroupValues.toArray(new Integer[definedGroupValues.size()]);
            Arrays.sort(groupValues);
            
        } else {

            // check if everything exists

            if (!definesIntervalMinimum || !definesIntervalMaximum) {
                throw new InflateException(String.format("No defintion found for valid values (%s)", getSettingIdentifier().getPathAsString()));
            }

            // arrange values for later use

            operationType = OperationType.INTERVAL;

            intervalStartValue = definedIntervalMinimum;
            // Both bounds are inclusive, so the bar offers intervalLength + 1 positions.
            intervalLength = definedIntervalMaximum - intervalStartValue;

        }

        // Build the layout
        LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // initialize the seekbar
        seekbar = new SeekBar(context, attrs);
        // Both child views are created with this widget's own XML attributes.
        currentValueIndication = new TextView(context, attrs);

        // add the two views in the expected order
        if (putDescriptionTextAboveSeekbar) {
            this.addView(currentValueIndication, linearLayout);
            this.addView(seekbar, linearLayout);
        } else {
            this.addView(seekbar, linearLayout);
            this.addView(currentValueIndication, linearLayout);
        }       

        // setup the content
        currentValueIndication.setTextColor(
                super.getResources().getColorStateList(com.allaza.AGEphoneLibraryBase.R.color.text_black));
        currentValueIndication.setGravity(Gravity.CENTER);

        seekbar.setProgressDrawable(super.getResources().getDrawable(R.drawable.setting_seekbar));
        seekbar.setProgress(0);

        // init the seekbar according to the operation type
        switch (operationType) {
            case INTERVAL:
                seekbar.setMax(intervalLength);
                break;

            case GROUP:
                // The maximum is the last index, so three allowed values give positions 0 to 2.
                seekbar.setMax(groupValues.length - 1);
                break;
        }

        // connect the listener for further changes
        seekbar.setOnSeekBarChangeListener(this);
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
        ManagedLog.debugPrintAndStack(LOG_TAG, "lockWidget() lockedCount: %d", lockedCount);

        // Only the first lock disables the controls; e.g. two locks followed by one unlock leave
        // them disabled.
        if (lockedCount == 0) {
            ManagedLog.debugPrint(LOG_TAG, "locking...");
            seekbar.setEnabled(false);
            currentValueIndication.setEnabled(false);
        }
        lockedCount++;
    }

    @Override
    public void unlockSettingWidget() {
        ManagedLog.debugPrintAndStack(LOG_TAG, "unlockWidget() lockedCount: %d", lockedCount);

        // An unbalanced unlock is clamped back to zero, and any unlock that leaves the count at
        // zero re-enables the controls.
        lockedCount--;
        if (lockedCount <= 0) {
            lockedCount = 0;
            ManagedLog.debugPrint(LOG_TAG, "unlocking...");
            seekbar.setEnabled(true);
            currentValueIndication.setEnabled(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Routes setEnabled through the lock counter, so setEnabled(false) counts as one lock and
        // setEnabled(true) releases one.
        super.setEnabled(enabled);

        if (enabled) {
            unlockSettingWidget();
        } else {
            lockSettingWidget();
        }
    }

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
    protected void fillSettingDataWithStoredSettings(
            GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
        // Writes the cached currentValue; nothing is read from the seekbar here.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, getValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, getValue());
    }

    @Override
    protected void updateUsedSettings(
            GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
        try {
            // A value that cannot be read as an int is reported with its string form, and the
            // widget is left unchanged.
            updateValue(globalSettings.getIntValue(settingIdentifier));
        } catch (ProfileSettings.InvalidConversionException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "Invalid setting value is in use, will be ignored! (%s, %s)", globalSettings.getStringValue(settingIdentifier), getSettingIdentifier().getPathAsString());
        }
    }

    @Override
    protected void updateUsedSettings(
            ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
        try {
            updateValue(profileSettings.getIntValue(profileUniqueId, settingIdentifier));
        } catch (ProfileSettings.InvalidConversionException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "Invalid setting value is in use, will be ignored! (%s, %s)", profileSettings.getStringValue(profileUniqueId, settingIdentifier), getSettingIdentifier().getPathAsString());
        }
    }

    private int getValue() {
        return currentValue;
    }

    /**
     * An out-of-range or non-member value is reported and dropped, leaving currentValue, the bar
     * and the label as they were.
     */
    private void updateValue(int newValue) {
        // verify validity of new value while applying
        switch (operationType) {
            case INTERVAL:               

                // check value
                if ((newValue < intervalStartValue) || (newValue > (intervalStartValue + intervalLength))) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid setting value is in use, will be ignored! (%d, %s)", newValue, getSettingIdentifier().getPathAsString());
                    return;
                }

                seekbar.setProgress(newValue - intervalStartValue);
                break;

            case GROUP:
                // check value; the found index is also the seekbar position
                int newValidValueIndex = Arrays.binarySearch(groupValues, newValue);
                if (newValidValueIndex < 0) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid setting value is in use, will be ignored! (%d, %s)", newValue, getSettingIdentifier().getPathAsString());
                    return;
                }

                seekbar.setProgress(newValidValueIndex);
                break;
        }

        // Assigned here because onProgressChanged ignores programmatic setProgress calls, for
        // which fromUser is false.
        currentValue = newValue;

        updateDisplayedValue();
    }

    private void updateDisplayedValue() {

        // SparseArray.get returns null for any value without an override.
        String currentValueIndicationText = specificValueDisplayOverrides.get(currentValue);

        if (currentValueIndicationText == null) {

            currentValueIndicationText = String.valueOf(currentValue);

            if (currentValueDisplayedFormatString != null) {
                // The singular format is used for both 1 and -1; e.g. with "%s minute" and "%s
                // minutes", -1 shows "-1 minute" and 2 shows "2 minutes".
                if ((currentValueDisplayedFormatStringForSingularValue != null) && (Math.abs(currentValue) == 1)) {
                    currentValueIndicationText = String.format(currentValueDisplayedFormatStringForSingularValue, currentValueIndicationText);
                } else {
                    currentValueIndicationText = String.format(currentValueDisplayedFormatString, currentValueIndicationText);
                }
            }
        }

        currentValueIndication.setText(currentValueIndicationText);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags update the value here; progress set from stored settings is handled in
        // updateValue.
        if (fromUser) {
            switch (operationType) {
                case INTERVAL:
                    // E.g. start 5 and progress 3 give 8, so progress 0..max covers min..max.
                    currentValue = intervalStartValue + progress;
                    break;

                case GROUP:
                    // Progress is bounded by setMax to a valid index into groupValues.
                    currentValue = groupValues[progress];
                    break;
            }

            updateDisplayedValue();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //nothing to be done here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //nothing to be done here
    }

    /**
     * Replaces the whole override map; the label is not refreshed until the value next changes.
     */
    public void setSpecificValueDisplayOverrides(SparseArray<String> specificValueDisplayOverrides) {
        this.specificValueDisplayOverrides = specificValueDisplayOverrides;
    }

    /**
     * Adds to the current map; as with the bulk setter, the label only updates on the next value
     * change.
     */
    public void setSpecificValueDisplayOverride(int value, String displayedString) {
        specificValueDisplayOverrides.put(value, displayedString);
    }

}
