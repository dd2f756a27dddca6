/*
 * Builds a spinner sub-widget from layout attributes. It creates a CustomSpinner with an optional
 * background, builds a list of display labels and a list of mapped internal strings, and hands
 * both to a MappedCustomSpinner that pairs them. Setting values always travel as the mapped
 * strings: saving reads the mapped item of the current selection, and loading selects the item
 * whose mapped value equals the stored string. Lock and unlock toggle the spinner's enabled state;
 * highlighting and view open or close do nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class SpinnerSettingSubWidget extends SettingSubWidget {
    private static final String LOG_TAG = "SpinnerSettingWidget";

    /**
     * The visible child view; all item handling goes through mappedSpinner, which is initialized
     * on top of it.
     */
    private CustomSpinner spinner;

    /**
     * Both type parameters are String: the mapped internal value and the displayed label.
     */
    private MappedCustomSpinner<String, String> mappedSpinner;

    public SpinnerSettingSubWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Missing resource attributes come back as -1, and missing string attributes come back as
        // null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerSettingSubWidget);

        // save values
        int spinnerId = a.getResourceId(R.styleable.SpinnerSettingSubWidget_spinnerId, -1);
        // Only the background is guarded against -1 below; the other ids go straight to their
        // consumers.
        int spinnerBackgroundResourceId = a.getResourceId(R.styleable.SpinnerSettingSubWidget_spinnerBackground, -1);
        // The two array resources are one of several possible sources for each list; see the
        // fillStringArray calls below.
        int spinnerDisplayedObjectsStringArrayResourceId = a.getResourceId(R.styleable.SpinnerSettingSubWidget_displayedObjectsStringArray, -1);
        int spinnerMappedObjectsStringArrayRessourceId = a.getResourceId(R.styleable.SpinnerSettingSubWidget_mappedObjectsStringArray, -1);
        // The displayed list can come from an enum class name, a string array resource, a value
        // string, or a class-and-static-field name; fillStringArray receives all four.
        String spinnerDisplayedObjectsEnumClassName = a.getString(R.styleable.SpinnerSettingSubWidget_displayedObjectsEnumClassName);
        String spinnerDisplayedObjectsValueString = a.getString(R.styleable.SpinnerSettingSubWidget_displayedObjectsValueString);
        String spinnerDisplayedObjectsClassAndCollectionStaticFieldName = a.getString(R.styleable.SpinnerSettingWidget_displayedObjectsClassAndCollectionStaticFieldName);

        // The mapped list has the same four source kinds as the displayed list.
        String spinnerMappedObjectsEnumClassName = a.getString(R.styleable.SpinnerSettingSubWidget_mappedObjectsEnumClassName);
        String spinnerMappedObjectsValueString = a.getString(R.styleable.SpinnerSettingSubWidget_mappedObjectsValueString);
        String spinnerMappedObjectsClassAndCollectionStaticFieldName = a.getString(R.styleable.SpinnerSettingWidget_mappedObjectsClassAndCollectionStaticFieldName);

        // clean up
        a.recycle();

        // generate new spinner
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, // width
                LayoutParams.WRAP_CONTENT);	// height

        // The same attribute set also configures the child spinner, so spinner-related layout
        // attributes reach it.
        this.spinner = new CustomSpinner(context, attrs);
        this.spinner.setId(spinnerId);

        // The background is applied only when the attribute was given.
        if (spinnerBackgroundResourceId != -1) {
            this.spinner.setBackgroundResource(spinnerBackgroundResourceId);
        }
        // The spinner fills the widget's width and takes its own height.
        this.addView(this.spinner, layoutParams);

        // get displayed string array values
        String[] displayedStringArray = SpinnerSettingWidget.fillStringArray(
                spinnerDisplayedObjectsEnumClassName,
                spinnerDisplayedObjectsStringArrayResourceId,
                spinnerDisplayedObjectsValueString,
                spinnerDisplayedObjectsClassAndCollectionStaticFieldName
        );

        // get mapped string array values
        String[] mappedStringArray = SpinnerSettingWidget.fillStringArray(
                spinnerMappedObjectsEnumClassName,
                spinnerMappedObjectsStringArrayRessourceId,
                spinnerMappedObjectsValueString,
                spinnerMappedObjectsClassAndCollectionStaticFieldName
        );

        // check if we have enough information to display the spinner
        if (displayedStringArray == null) {
            // Both lists are required; a null result from fillStringArray for either one ends
            // construction.
            throw new RuntimeException("You have to provide the displayed values of the spinner items");
        }

        if (mappedStringArray == null) {
            // After this check, the mapped array is passed to the adapter before the displayed
            // array.
            throw new RuntimeException("You have to provide the internal representation of the spinner items");
        }

        // prepare mapped spinner
        this.mappedSpinner = new MappedCustomSpinner<String, String>();

        // initialize frontend of the spinner instance
        this.mappedSpinner.initializeSpinner(this.spinner);

        // finally fill this thing with some content
        this.mappedSpinner.initializeAdapter(
                context,
                android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item,
                mappedStringArray,
                displayedStringArray
        );
    }

    /**
     * mappedSpinner is private, so this is the only way for outside code to observe selection
     * changes, which arrive as mapped and displayed values.
     */
    public void setOnItemSelectedListener(MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String> onMappedItemSelectionChangedListener) {
	/*
	 * the mapped spinner is not reachable from outside, so the listener
	 * is passed on to its mappedItemSelectionChangedListener-set-method.
	 */
        this.mappedSpinner.setOnMappedItemSelectionChangedListener(onMappedItemSelectionChangedListener);
    }

    /**
     * {@link SettingSubWidget} overrides
     */

    @Override
    public void onViewOpened() {
        // nothing to do...
    }

    /**
     * The spinner keeps its state between openings, so closing needs no cleanup.
     */
    @Override
    public void onViewClosed() {
        // nothing to do...
    }

    @Override
    public void lockWidget() {
        // Locking only disables user interaction; the current selection is kept.
        this.spinner.setEnabled(false);
    }

    @Override
    public void unlockWidget() {
        // Re-enables selection after lockWidget.
        this.spinner.setEnabled(true);
    }

    /**
     * Highlighting has no visual effect on this widget.
     */
    @Override
    public void highlightWidget() {
        // intentionally left blank - is currently unsupported operation for this widget.
    }

    /**
     * Left empty to match highlightWidget.
     */
    @Override
    public void unhighlightWidget() {
        // intentionally left blank - is currently unsupported operation for this widget.
    }

    @Override
    protected void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier)
            throws Exceptions.SettingConsistencyException {
        // Stores the mapped string of the current selection, not its displayed label.
        globalSettingValues.addGlobalSettingUpdate(settingIdentifier, this.getValue());
    }

    @Override
    protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
            throws Exceptions.SettingConsistencyException {
        // Same as the global case, keyed additionally by the profile id.
        profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, this.getValue());
    }

    @Override
    protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier)
            throws Exceptions.SettingNotFoundException {
        // The stored value is read as a string and used to select the spinner item with the same
        // mapped value.
        this.updateValue(globalSettings.getStringValue(settingIdentifier));
    }

    @Override
    protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
            throws Exceptions.SettingNotFoundException {
        // Same as the global case, read for the given profile.
        this.updateValue(profileSettings.getStringValue(profileUniqueId, settingIdentifier));
    }

    /**
     * Useful methods
     */

    private String getValue() {
        // Used only when saving, so the value written is always an entry of the mapped list.
        return this.mappedSpinner.getSelectedMappedItem();
    }

    /**
     * Selects the item whose mapped value equals newValue.
     */
    private void updateValue(String newValue) {
        try {
            this.mappedSpinner.setSelectedItemPositionByMappedObject(newValue);
        } catch (IndexOutOfBoundsException e) {
            // A stored value that no item maps to is reported only as a WARNING with the path and
            // the value, so one stale value does not abort loading.
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.WARNING,
                    LOG_TAG,
                    "Invalid setting value is in use (%s, %s)",
                    super.getSettingIdentifier().getPathAsString(),
                    newValue
            );
        }
    }
}
