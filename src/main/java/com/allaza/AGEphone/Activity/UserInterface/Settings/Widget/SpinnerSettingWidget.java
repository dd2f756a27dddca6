package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * 
 * Widget which provides a spinner to set individual settings. The values of the spinner are in general provided as a
 * String array object.<br>
 * 
 * There are different possibilities to provide the internal representation of the items (the internal representation
 * must be provided):
 * <ul>
 * <li>enum class name</li>
 * <li>resource id referencing an string array</li>
 * <li>delimited value string (delimiter is "|")</li>
 * <li>class name and name of a static collection field of that class, separated by "#"</li>
 * </ul>
 * The same set of possibilities apply to provide the displayed values of the spinner.<br>
 * <br>
 * If a ResourceId is provided, the corresponding resource has to be a string array resource which contains individual
 * string values for each item of the spinner. <br>
 * <br>
 * The provided setting must be from the type String.
 * 
 */
public class SpinnerSettingWidget extends SinglePropertySettingWidget {

	private static final String LOG_TAG = "SpinnerSettingWidget";

	/**
	 * String.split takes a regular expression, so the pipe is escaped. An unescaped "|" would
	 * split between every character. For example, "low|mid|high" gives {"low", "mid", "high"}.
	 */
	public static final String VALUE_STRING_DELIMITER = "\\|";

	private CustomSpinner spinner;
	protected MappedCustomSpinner<String, String> mappedSpinner;

	/**
	 * The constructor is invoked by the Android framework while inflating and inserting a View from an XML file
	 */
	public SpinnerSettingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// When widgetIsInUse is false, spinner and mappedSpinner stay null. Lock, unlock, getValue
		// and the settings methods then have nothing to act on.
		if (widgetIsInUse) {
			// read custom attributes from attribute set
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerSettingWidget);
			// Without the attribute the id is -1, which equals View.NO_ID.
			int spinnerId = a.getResourceId(R.styleable.SpinnerSettingWidget_spinnerId, -1);
			int spinnerBackgroundResourceId = a.getResourceId(R.styleable.SpinnerSettingWidget_spinnerBackground,
					-1);
			int spinnerDisplayedObjectsStringArrayResourceId = a.getResourceId(
					R.styleable.SpinnerSettingWidget_displayedObjectsStringArray, -1);
			int spinnerMappedObjectsStringArrayResourceId = a.getResourceId(
					R.styleable.SpinnerSettingWidget_mappedObjectsStringArray, -1);
			String spinnerDisplayedObjectsEnumClassName = a
					.getString(R.styleable.SpinnerSettingWidget_displayedObjectsEnumClassName);
			String spinnerDisplayedObjectsValueString = a
					.getString(R.styleable.SpinnerSettingWidget_displayedObjectsValueString);
			String spinnerDisplayedObjectsClassAndCollectionStaticFieldName = a
					.getString(R.styleable.SpinnerSettingWidget_displayedObjectsClassAndCollectionStaticFieldName);
			String spinnerMappedObjectsEnumClassName = a
					.getString(R.styleable.SpinnerSettingWidget_mappedObjectsEnumClassName);
			String spinnerMappedObjectsValueString = a
					.getString(R.styleable.SpinnerSettingWidget_mappedObjectsValueString);
			String spinnerMappedObjectsClassAndCollectionStaticFieldName = a
					.getString(R.styleable.SpinnerSettingWidget_mappedObjectsClassAndCollectionStaticFieldName);
			// All attributes are read before recycling, because the TypedArray must not be used
			// afterwards.
			a.recycle();

			LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// The widget's own XML attributes are passed on to the spinner as well.
			spinner = new CustomSpinner(context, attrs);
			spinner.setId(spinnerId);
			if (spinnerBackgroundResourceId != -1) {
				spinner.setBackgroundResource(spinnerBackgroundResourceId);
			}
			addView(spinner, editTextLayoutParams);

			String[] displayedObjectsStringArray = fillStringArray(spinnerDisplayedObjectsEnumClassName,
					spinnerDisplayedObjectsStringArrayResourceId, spinnerDisplayedObjectsValueString,
					spinnerDisplayedObjectsClassAndCollectionStaticFieldName);
			String[] mappedObjectsStringArray = fillStringArray(spinnerMappedObjectsEnumClassName,
					spinnerMappedObjectsStringArrayResourceId, spinnerMappedObjectsValueString,
					spinnerMappedObjectsClassAndCollectionStaticFieldName);

			// Both arrays are required, so a misconfigured layout fails during inflation rather
			// than showing an empty spinner.
			if (displayedObjectsStringArray == null) {
				throw new RuntimeException("You have to provide the displayed values of the spinner items");
			}
			if (mappedObjectsStringArray == null) {
				throw new RuntimeException("You have to provide the internal representation of the spinner items");
			}

			mappedSpinner = new MappedCustomSpinner<String, String>();
			mappedSpinner.initializeSpinner(spinner);
			// The adapter takes the mapped values first and the displayed values second, which is
			// the reverse of the two fillStringArray calls above.
			mappedSpinner.initializeAdapter(context, android.R.layout.simple_spinner_item,
					android.R.layout.simple_spinner_dropdown_item, mappedObjectsStringArray, displayedObjectsStringArray);
		}
	}

	/**
	 * 
	 * The constructor initializes the widget by using the provided explanation texts and sets the corresponding
	 * settingIdentifier which refers to the setting being managed by the widget.
	 * 
	 */
	public SpinnerSettingWidget(Context context, String settingExplanationHeading, String settingExplanationText,
			IndexedPath settingIdentifier, boolean isGlobalSetting, String[] displayedObjectsStringArray,
			String[] mappedObjectsStringArray) {
		super(context, settingExplanationHeading, settingExplanationText, settingIdentifier, isGlobalSetting);

		// Both arrays are checked before any view is added, so a failed construction leaves no
		// spinner attached.
		if (displayedObjectsStringArray == null) {
			throw new RuntimeException("You have to provide the displayed values of the spinner items");
		}
		if (mappedObjectsStringArray == null) {
			throw new RuntimeException("You have to provide the internal representation of the spinner items");
		}

		LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		spinner = new CustomSpinner(context, settingExplanationHeading);
		addView(spinner, editTextLayoutParams);

		mappedSpinner = new MappedCustomSpinner<String, String>();
		mappedSpinner.initializeSpinner(spinner);
		mappedSpinner.initializeAdapter(context, android.R.layout.simple_spinner_item,
				android.R.layout.simple_spinner_dropdown_item, mappedObjectsStringArray, displayedObjectsStringArray);
	}

	/**
	 * This replaces both arrays at once through a new adapter initialization. The argument order
	 * is displayed then mapped, while initializeAdapter receives mapped then displayed.
	 */
	public void setArrays(Context context, String[] displayedObjectsStringArray, String[] mappedObjectsStringArray) {
		// notify the adapter that it should change now
		mappedSpinner.initializeAdapter(context, android.R.layout.simple_spinner_item,
				android.R.layout.simple_spinner_dropdown_item, mappedObjectsStringArray, displayedObjectsStringArray);
	}

	public static String[] fillStringArray(String spinnerMappedObjectsEnumClassName,
			int spinnerMappedObjectsStringArrayResourceId, String spinnerMappedObjectsValueString,
			String spinnerMappedObjectsClassAndCollectionStaticFieldName) {
		String[] mappedObjectsStringArray = null;
		// Sources are tried in a fixed priority: enum class name, then string array resource, then
		// delimited value string, then class#field. Only the first one present is used. If none is
		// given, the result is null, and the XML constructor throws for that.
		if (spinnerMappedObjectsEnumClassName != null) {
			mappedObjectsStringArray = fillStringArrayWithEnumValues(spinnerMappedObjectsEnumClassName,
					mappedObjectsStringArray);
		} else if (spinnerMappedObjectsStringArrayResourceId > 0) {
			// Only ids above zero are used, so the -1 default for an absent attribute falls
			// through to the next source.
			mappedObjectsStringArray = StringFormatter.getStringArray(spinnerMappedObjectsStringArrayResourceId);
		} else if (spinnerMappedObjectsValueString != null) {
			// split drops trailing empty entries, so "a|b|" yields two items, not three.
			mappedObjectsStringArray = spinnerMappedObjectsValueString.split(VALUE_STRING_DELIMITER);
		} else if (spinnerMappedObjectsClassAndCollectionStaticFieldName != null) {
			mappedObjectsStringArray = fillStringArrayWithCollectionValues(
					spinnerMappedObjectsClassAndCollectionStaticFieldName, mappedObjectsStringArray);
		}
		return mappedObjectsStringArray;
	}

	public static String[] fillStringArrayWithEnumValues(String spinnerMappedObjectsEnumClassName,
			String[] mappedObjectsStringArray) {
		try {
			Class<?> spinnerMappedObjectsEnumClass;
			// The name must be fully qualified for Class.forName. Items are the constants'
			// toString() values in declaration order.
			spinnerMappedObjectsEnumClass = Class.forName(spinnerMappedObjectsEnumClassName);
			Object[] spinnerMappedObjectsEnumValues = spinnerMappedObjectsEnumClass.getEnumConstants();

			mappedObjectsStringArray = new String[spinnerMappedObjectsEnumValues.length];
			if (spinnerMappedObjectsEnumValues != null) {
				for (int i = 0; i < spinnerMappedObjectsEnumValues.length; i++) {
					String currentEnumValue = spinnerMappedObjectsEnumValues[i].toString();
					mappedObjectsStringArray[i] = currentEnumValue;
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(
					"the provided class for the internal representation of spinner items is invalid");
		}
		return mappedObjectsStringArray;
	}

	public static String[] fillStringArrayWithCollectionValues(
			String spinnerMappedObjectsClassAndCollectionStaticFieldName, String[] mappedObjectsStringArray) {
		try {
			// expected format: "<class name>#<static collection field name>"
			String[] responseSplit = spinnerMappedObjectsClassAndCollectionStaticFieldName.split("#");
			if (responseSplit.length != 2) {
				throw new RuntimeException(
						String.format(
								"The provided string for the internal representation of spinner items is invalid",
								spinnerMappedObjectsClassAndCollectionStaticFieldName));
			}

			String className = responseSplit[0];
			String fieldName = responseSplit[1];
			Class<?> classWithListField = Class.forName(className);
			// getField finds only public fields. get(null) works only for a static field. The
			// field's value must be a Collection, and its iteration order becomes the item order.
			Field profileParametersCategoriesListField = classWithListField.getField(fieldName);
			@SuppressWarnings("unchecked")
			Collection<Object> parametersCategoryList = (Collection<Object>) profileParametersCategoriesListField
					.get(null);

			mappedObjectsStringArray = new String[parametersCategoryList.size()];

			int i = 0;
			for (Object o : parametersCategoryList) {
				mappedObjectsStringArray[i] = o.toString();
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					"The provided collection class for the internal representation of spinner items is invalid");
		}
		return mappedObjectsStringArray;
	}

	/**
	 * Called to inform the SettingWidget that its view is being shown now.
	 */
	@Override
	public void onSettingWidgetViewOpened() {
		// nothing to do
	}

	/**
	 * Called to inform the SettingWidget that its view is being closed.
	 */
	@Override
	public void onSettingWidgetViewClosed() {
		// nothing to do
	}

	/**
	 * Locks the widget by disabling the spinner. The state is restored by using unlockSettingWidget().
	 */
	@Override
	public void lockSettingWidget() {
		// This only disables the spinner; the selection and the arrays are kept for
		// unlockSettingWidget.
		spinner.setEnabled(false);
	}

	/**
	 * Unlocks the widget by enabling the spinner again.
	 */
	@Override
	public void unlockSettingWidget() {
		spinner.setEnabled(true);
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
			GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier)
			throws Exceptions.SettingConsistencyException {
		// The stored value is the mapped internal string, never the displayed text.
		String spinnerValue = getValue();
		globalSettingValues.addGlobalSettingUpdate(settingIdentifier, spinnerValue);
	}

	@Override
	protected void fillSettingDataWithStoredSettings(
			ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues,
			ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
			throws Exceptions.SettingConsistencyException {
		String spinnerValue = getValue();
		profileSettingValues.addProfileSettingUpdate(profileUniqueId, settingIdentifier, spinnerValue);
	}

	@Override
	protected void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings,
			IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException {
		// Settings are read as strings and matched against the mapped values.
		final String fieldValue = globalSettings.getStringValue(settingIdentifier);
		updateValue(fieldValue);
	}

	@Override
	protected void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings,
			ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
			throws Exceptions.SettingNotFoundException {
		final String fieldValue = profileSettings.getStringValue(profileUniqueId, settingIdentifier);
		updateValue(fieldValue);
	}

	public CustomSpinner getSpinner() {
		return spinner;
	}

	/**
	 * Returns the internal representation of the selected item, not its displayed label.
	 */
	public String getValue() {
		String spinnerValue = mappedSpinner.getSelectedMappedItem();
		return spinnerValue;
	}

	/**
	 * A stored value that is not among the mapped items leaves the current selection unchanged and
	 * only logs a warning. The warning reports the first setting identifier's path.
	 */
	private void updateValue(final String newValue) {
		try {
			mappedSpinner.setSelectedItemPositionByMappedObject(newValue);
		} catch (IndexOutOfBoundsException e) {
			// the value which should be set now doesn't exist in the array. Therefore, keep the current value
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG,
					"Invalid setting value is in use (%s, %s)", super.getSettingIdentifier(0).getPathAsString(),
					newValue);
		}
	}

	public void setOnItemSelectedListener(
			MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String> onMappedItemSelectionChangedListener) {
		mappedSpinner.setOnMappedItemSelectionChangedListener(onMappedItemSelectionChangedListener);
	}

}
