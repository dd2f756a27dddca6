/*
 * Provides a setting widget that offers a fixed list of choices as radio buttons, pairing each
 * displayed label with the mapped string that the settings store holds. It can be inflated from
 * XML, where both arrays come from attributes through SpinnerSettingWidget.fillStringArray, or
 * built in code from two given arrays. Both paths create one button per index with id base plus
 * index and register that id in a sparse id-to-index map. Loading a global or profile setting
 * checks the button whose mapped string matches, saving writes the checked button's mapped string
 * into an update collection, and two static helpers turn enum constants or a static collection
 * field into a string array.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RadioButtonsSettingWidget extends SinglePropertySettingWidget
		implements RadioGroup.OnCheckedChangeListener
{
	private static final String LOG_TAG = "RadioButtonsSettingWidget";

	/**
	 * A regular expression matching a literal vertical bar; a bare "|" in a split pattern would be
	 * read as an empty alternation.
	 */
	public final static String VALUE_STRING_DELIMITER = "\\|";

	/**
	 * Button i gets view id RADIO_BUTTON_VIEW_ID_BASE + i, for example 1000, 1001 and 1002 for
	 * three options; the sparse map turns such an id back into i.
	 */
	private static final int RADIO_BUTTON_VIEW_ID_BASE = 1000;

	private RadioGroup radioGroup;

	/**
	 * Parallel arrays: position i holds the label of button i and the string stored in settings
	 * when that button is checked.
	 */
	private String[] displayedStringArray = null;
	private String[] mappedStringArray = null;

	/**
	 * Maps each button's view id to its array index; SparseIntArray.get returns 0 for an id that
	 * was never put.
	 */
	private SparseIntArray radioButtonsViewIdToIndexMapping = new SparseIntArray();

	private List<RadioButton> radioButtons;

	/**
	 * Stays null until setOnItemSelectedListener is called, and onCheckedChanged forwards nothing
	 * while it is null.
	 */
	private MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String> onMappedItemSelectionChangedListener = null;

	public RadioButtonsSettingWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// XML setup runs only when the inherited widgetIsInUse flag is set; otherwise no group or
		// buttons are created and radioButtons stays null.
		if (widgetIsInUse)
		{
			// get attribute parameters
			TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.RadioButtonsSettingWidget);

			// TODO: what values are good for defaults?
			int displayedObjectsStringArrayResourceId = array
					.getResourceId(
							R.styleable.RadioButtonsSettingWidget_displayedObjectsStringArray,
							-1);
			int mappedObjectsStringArrayResourceId = array
					.getResourceId(
							R.styleable.RadioButtonsSettingWidget_mappedObjectsStringArray,
							-1);
			String displayedObjectsEnumClassName = array
					.getString(R.styleable.RadioButtonsSettingWidget_displayedObjectsEnumClassName);
			String displayedObjectsValueString = array
					.getString(R.styleable.RadioButtonsSettingWidget_displayedObjectsValueString);
			String displayedObjectsClassAndCollectionStaticFieldName = array
					.getString(R.styleable.RadioButtonsSettingWidget_displayedObjectsClassAndCollectionStaticFieldName);
			String mappedObjectsEnumClassName = array
					.getString(R.styleable.RadioButtonsSettingWidget_mappedObjectsEnumClassName);
			String mappedObjectsValueString = array
					.getString(R.styleable.RadioButtonsSettingWidget_mappedObjectsValueString);
			String mappedObjectsClassAndCollectionStaticFieldName = array
					.getString(R.styleable.RadioButtonsSettingWidget_mappedObjectsClassAndCollectionStaticFieldName);

			// All attribute values have been copied into locals above, so the TypedArray can be
			// returned before any views are built.
			array.recycle();

			LinearLayout.LayoutParams viewLayoutParameters = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// The widget's own attribute set is passed on to the group and to each button, so they
			// take their styling from the same XML element.
			radioGroup = new RadioGroup(context, attrs);

			addView(radioGroup, viewLayoutParameters);

			displayedStringArray = null;
			mappedStringArray = null;

			// setup the options
			displayedStringArray = SpinnerSettingWidget.fillStringArray(
					displayedObjectsEnumClassName,
					displayedObjectsStringArrayResourceId,
					displayedObjectsValueString,
					displayedObjectsClassAndCollectionStaticFieldName);

			mappedStringArray = SpinnerSettingWidget.fillStringArray(
					mappedObjectsEnumClassName,
					mappedObjectsStringArrayResourceId,
					mappedObjectsValueString,
					mappedObjectsClassAndCollectionStaticFieldName);

			// fillStringArray returns null when no source was given for that array; the checks
			// below require both arrays present, non-empty and of equal length.
			if (displayedStringArray == null)
			{
				throw new RuntimeException(
						"You have to provide the displayed values for the radio button texts");
			}

			if (mappedStringArray == null)
			{
				throw new RuntimeException(
						"You have to provide the internal representation of the radio buttons");
			}

			if (displayedStringArray.length == 0)
			{
				throw new RuntimeException("No options available!");
			}

			if (displayedStringArray.length != mappedStringArray.length)
			{
				throw new RuntimeException(
						"Displayed and mapped values do not match!");
			}

			// create the buttons
			int choiceCount = displayedStringArray.length;

			// No button is checked here, so getCheckedValue finds nothing checked until
			// updateUsedSettings has loaded a stored value.
			radioButtons = new ArrayList<RadioButton>(choiceCount);

			for (int i = 0; i < choiceCount; ++i)
			{
				String displayedString = displayedStringArray[i];

				RadioButton radioButton = new RadioButton(context, attrs);

				// assign an id so we will be able to map the button to its
				// corresponding displayed/mapped string
				int viewId = RADIO_BUTTON_VIEW_ID_BASE + i;

				radioButton.setId(viewId);

				radioButton.setText(displayedString);

				radioButtons.add(radioButton);
				radioButtonsViewIdToIndexMapping.put(viewId, i);

				radioGroup.addView(radioButton, viewLayoutParameters);
			}

			radioGroup.setOnCheckedChangeListener(this);
		}
	}

	/**
	 * Builds the widget in code from the caller's arrays, which are stored by reference; both must
	 * be non-null and of equal length, or a RuntimeException is thrown.
	 */
	public RadioButtonsSettingWidget(Context context,
			String explanationHeading, String explanationText,
			IndexedPath settingIdentifier, boolean isGlobalSetting,
			String[] displayedStringArray, String[] mappedStringArray)
	{
		super(context, explanationHeading, explanationText, settingIdentifier,
				isGlobalSetting);

		if (displayedStringArray == null)
		{
			throw new RuntimeException(
					"You have to provide the displayed values of the spinner items");
		}

		if (mappedStringArray == null)
		{
			throw new RuntimeException(
					"You have to provide the internal representation of the spinner items");
		}

		this.displayedStringArray = displayedStringArray;
		this.mappedStringArray = mappedStringArray;

		if (this.displayedStringArray.length != this.mappedStringArray.length)
		{
			throw new RuntimeException(
					"Displayed and mapped values do not match!");
		}

		LinearLayout.LayoutParams viewLayoutParameters = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Here the group and its buttons are created without an attribute set, so they use default
		// styling.
		radioGroup = new RadioGroup(context);

		// add the RadioGroup containing the radio buttons
		addView(radioGroup, viewLayoutParameters);

		// create the buttons
		int choiceCount = this.displayedStringArray.length;

		radioButtons = new ArrayList<RadioButton>(choiceCount);

		for (int i = 0; i < choiceCount; ++i)
		{
			String displayedString = this.displayedStringArray[i];

			RadioButton radioButton = new RadioButton(context);

			// assign an id so we will be able to map the button to its
			// corresponding displayed/mapped string
			int viewId = RADIO_BUTTON_VIEW_ID_BASE + i;

			radioButton.setId(viewId);

			radioButton.setText(displayedString);

			radioButtons.add(radioButton);
			radioButtonsViewIdToIndexMapping.put(viewId, i);

			radioGroup.addView(radioButton, viewLayoutParameters);
		}

		radioGroup.setOnCheckedChangeListener(this);

		/*
		 * initially selected radio button is configured by
		 * updateUsedSettings(..)
		 */
	}

	/**
	 * Loads the class by its fully qualified name and turns each enum constant into its toString()
	 * text in declaration order; for example, an enum declaring A then B gives {"A","B"} unless
	 * toString is overridden. A class that cannot be found becomes a RuntimeException.
	 */
	public static String[] fillStringArrayWithEnumValues(
			String spinnerMappedObjectsEnumClassName, String[] stringArray)
	{
		String[] stringArrayWithEnumValues = null;

		try
		{
			Class<?> cls = Class.forName(spinnerMappedObjectsEnumClassName);

			Object[] enumObjects = cls.getEnumConstants();

			stringArrayWithEnumValues = new String[enumObjects.length];

			if (enumObjects != null)
			{
				for (int i = 0; i < enumObjects.length; ++i)
				{
					String enumValue = enumObjects[i].toString();

					stringArrayWithEnumValues[i] = enumValue;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(
					"the provided class for the internal representation of spinner items is invalid");
		}

		return stringArrayWithEnumValues;
	}

	/**
	 * Reads a static Collection field named in "<class>#<field>" form, for example
	 * "com.example.Options#VALUES". getField finds the public field, get(null) reads it as a
	 * static, and each element's toString() fills the array in the collection's iteration order.
	 */
	public static String[] fillStringArrayWithCollectionValues(
			String classAndCollectionStaticFieldName, String[] stringArray)
	{
		String[] stringArrayWithCollectionValues = null;

		try
		{
			// expected format: "<class name>#<static collection field name>"
			String[] classAndCollectionStaticFieldNameParts = classAndCollectionStaticFieldName
					.split("#");

			// Exactly one "#" between two non-empty parts is needed: "A#B#C" splits into three
			// parts and "A" or "A#" into one, so all of these throw here.
			if (classAndCollectionStaticFieldNameParts.length != 2)
			{
				throw new RuntimeException(
						String.format(
								"The provided string for the internal representation of spinner items is invalid",
								classAndCollectionStaticFieldName));
			}

			String mappedObjectsValueClassName = classAndCollectionStaticFieldNameParts[0];
			String mappedObjectsCollectionName = classAndCollectionStaticFieldNameParts[1];

			Class<?> cls = Class.forName(mappedObjectsValueClassName);

			Field objectListField = cls
					.getField(mappedObjectsCollectionName);

			Collection<?> objectList = (Collection<?>) objectListField
					.get(null);

			stringArrayWithCollectionValues = new String[objectList
					.size()];

			int i = 0;

			for (Object obj : objectList)
			{
				String value = obj.toString();

				stringArrayWithCollectionValues[i] = value;

				++i;
			}

		}
		catch (Exception e)
		{
			// Every failure ends here and is replaced by one RuntimeException after the stack
			// trace is printed; this includes the part-count error above, a missing class or
			// field, and a value that is not a Collection.
			e.printStackTrace();

			throw new RuntimeException(
					"The provided collection class for the internal representation of spinner items is invalid");
		}

		return stringArrayWithCollectionValues;
	}

	public void setOnItemSelectedListener(
			MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String> onMappedItemSelectionChangedListener)
	{
		this.onMappedItemSelectionChangedListener = onMappedItemSelectionChangedListener;
	}

	@Override
	public void onSettingWidgetViewOpened()
	{
	}

	@Override
	public void onSettingWidgetViewClosed()
	{
	}

	/**
	 * Only the buttons are disabled, which stops user clicks; updateCheckedValue can still change
	 * the selection in code.
	 */
	@Override
	public void lockSettingWidget()
	{
		for (RadioButton radioButton : radioButtons)
		{
			radioButton.setEnabled(false);
		}
	}

	@Override
	public void unlockSettingWidget()
	{
		for (RadioButton radioButton : radioButtons)
		{
			radioButton.setEnabled(true);
		}
	}

	@Override
	public void highlightSettingWidget(IndexedPath settingIdentifier)
	{
	}

	@Override
	public void unhighlightSettingWidget(IndexedPath settingIdentifier)
	{
	}

	@Override
	public void unhighlightSettingWidget(MixedPath settingIdentifier)
	{
	}

	@Override
	protected void fillSettingDataWithStoredSettings(
			GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues,
			IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
	{
		// When no button is checked, getCheckedValue reports a BUG and returns null, and that null
		// goes into the update collection as the value.
		String savedValue = getCheckedValue();

		globalSettingValues.addGlobalSettingUpdate(settingIdentifier,
				savedValue);
	}

	@Override
	protected void fillSettingDataWithStoredSettings(
			ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues,
			ProfileUniqueIdentifier profileUniqueId,
			IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
	{
		String savedValue = getCheckedValue();

		profileSettingValues.addProfileSettingUpdate(profileUniqueId,
				settingIdentifier, savedValue);
	}

	@Override
	protected void updateUsedSettings(
			GlobalSettings.GlobalSettingsValueCollection globalSettings,
			IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
	{
		// The stored mapped string picks the button to check; an unknown value is reported as a
		// warning and the selection stays as it was.
		String mappedValue = globalSettings.getStringValue(settingIdentifier);

		updateCheckedValue(mappedValue);
	}

	@Override
	protected void updateUsedSettings(
			ProfileSettings.ProfileSettingsValueCollection profileSettings,
			ProfileUniqueIdentifier profileUniqueId,
			IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException
	{
		String mappedValue = profileSettings.getStringValue(
				profileUniqueId, settingIdentifier);

		updateCheckedValue(mappedValue);
	}

	public String getCheckedValue()
	{
		String result = null;

		// RadioGroup returns -1 when nothing is checked, so only positive ids are looked up; the
		// ids from 1000 upward always pass.
		int checkedViewId = radioGroup.getCheckedRadioButtonId();

		if (checkedViewId > 0)
		{
			int i = radioButtonsViewIdToIndexMapping.get(checkedViewId);

			result = mappedStringArray[i];
		}

		if (result == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG,
					"No RadioButton is checked!");
		}

		return result;
	}

	private void updateCheckedValue(String newValue)
	{
		boolean validSettingValueIsInUse = false;

		int index = getIndexOfMappedObject(newValue);

		validSettingValueIsInUse = (index >= 0);

		if (validSettingValueIsInUse)
		{
			// Checking a button in the RadioGroup unchecks the others and fires onCheckedChanged,
			// so the listener also sees selections loaded from settings.
			radioButtons.get(index).setChecked(true);
		}
		else
		{
			// log error and don't change the checked radio button
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG,
					"Invalid setting value is in use (%s, %s)",
					getSettingIdentifier().getPathAsString(), newValue);
		}
	}

	private int getIndexOfMappedObject(String mappedObject)
	{
		int index = -1;

		for (int i = 0; i < mappedStringArray.length; ++i)
		{
			String mappedValue = mappedStringArray[i];

			// The first equal entry wins when mapped values repeat, and a null argument matches
			// nothing and gives -1; for example, mapped {"on","off"} and "off" give 1.
			if (mappedValue.equals(mappedObject))
			{
				index = i;
				break;
			}
		}

		return index;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// pass on the listener call
		if (onMappedItemSelectionChangedListener != null)
		{
			// Turns the id back into the shared index, so id 1002 gives index 2, and passes the
			// displayed and mapped strings at that index.
			int checkedIndex = radioButtonsViewIdToIndexMapping
					.get(checkedId);

			onMappedItemSelectionChangedListener.onItemSelectionChanged(
					displayedStringArray[checkedIndex],
					mappedStringArray[checkedIndex]);
		}
	}
}
