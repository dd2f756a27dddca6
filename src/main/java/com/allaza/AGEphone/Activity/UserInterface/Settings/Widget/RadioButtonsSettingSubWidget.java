/*
 * Builds a settings sub-widget that shows a fixed set of choices as radio buttons, one for each
 * entry of a displayed-text array. Each button is paired by position with an entry of a
 * mapped-value array. The constructor reads both arrays from XML attributes through
 * SpinnerSettingWidget.fillStringArray, creates the buttons with ids offset from a base, and
 * records each id-to-index pair in a sparse map. Loading a stored setting checks the button whose
 * mapped string equals the stored value. Saving reads back the checked button's mapped string, and
 * selection changes are passed to an optional listener with both strings.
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
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonsSettingSubWidget extends SettingSubWidget implements
		RadioGroup.OnCheckedChangeListener
{
	private static final String LOG_TAG = "RadioButtonsSettingSubWidget";

	/**
	 * Button i gets view id RADIO_BUTTON_VIEW_ID_BASE + i, so three options get ids 1000, 1001 and
	 * 1002; radioButtonsViewIdToIndexMapping turns such an id back into i.
	 */
	private static final int RADIO_BUTTON_VIEW_ID_BASE = 1000;

	private RadioGroup radioGroup;

	/**
	 * Parallel arrays: index i of displayedStringArray is the label of button i, and index i of
	 * mappedStringArray is the value stored for that button.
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

	public RadioButtonsSettingSubWidget(Context context, AttributeSet attrs)
	{
		// constructor is called by android widget inflater
		super(context, attrs);

		// get attribute parameters
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.RadioButtonsSettingSubWidget);

		// TODO: what values are good for defaults?
		int displayedObjectsStringArrayResourceId = array.getResourceId(
				R.styleable.RadioButtonsSettingSubWidget_displayedObjectsStringArray,
				-1);
		int mappedObjectsStringArrayResourceId = array
				.getResourceId(
						R.styleable.RadioButtonsSettingSubWidget_mappedObjectsStringArray,
						-1);
		String displayedObjectsEnumClassName = array
				.getString(R.styleable.RadioButtonsSettingSubWidget_displayedObjectsEnumClassName);
		String displayedObjectsValueString = array
				.getString(R.styleable.RadioButtonsSettingSubWidget_displayedObjectsValueString);
		String displayedObjectsClassAndCollectionStaticFieldName = array
				.getString(R.styleable.RadioButtonsSettingSubWidget_displayedObjectsClassAndCollectionStaticFieldName);
		String mappedObjectsEnumClassName = array
				.getString(R.styleable.RadioButtonsSettingSubWidget_mappedObjectsEnumClassName);
		String mappedObjectsValueString = array
				.getString(R.styleable.RadioButtonsSettingSubWidget_mappedObjectsValueString);
		String mappedObjectsClassAndCollectionStaticFieldName = array
				.getString(R.styleable.RadioButtonsSettingSubWidget_mappedObjectsClassAndCollectionStaticFieldName);

		// All attribute values have been copied into locals above, so the TypedArray can be
		// returned before the layout is built.
		array.recycle();

		// setup base layout
		LinearLayout.LayoutParams viewLayoutParameters = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The widget's own attribute set is passed on to the group and to every button, so they
		// are styled from the same XML attributes.
		radioGroup = new RadioGroup(context, attrs);

		addView(radioGroup, viewLayoutParameters);

		// setup the options
		displayedStringArray = null;
		mappedStringArray = null;

		// fillStringArray takes an enum class name, a string-array resource, a value string or a
		// class#field collection name, and returns null when none of these was given.
		displayedStringArray = SpinnerSettingWidget.fillStringArray(
				displayedObjectsEnumClassName,
				displayedObjectsStringArrayResourceId,
				displayedObjectsValueString,
				displayedObjectsClassAndCollectionStaticFieldName);

		mappedStringArray = SpinnerSettingWidget.fillStringArray(
				mappedObjectsEnumClassName, mappedObjectsStringArrayResourceId,
				mappedObjectsValueString,
				mappedObjectsClassAndCollectionStaticFieldName);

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

		// Only the displayed array is checked for emptiness; because equal length is enforced
		// next, the mapped array cannot be empty either.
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

		// check first element by default
		radioGroup.check(radioButtons.get(0).getId());

		// listen to changes in radio button selection
		radioGroup.setOnCheckedChangeListener(this);
	}

	public void setOnItemSelectedListener(
			MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String> onMappedItemSelectionChangedListener)
	{
		this.onMappedItemSelectionChangedListener = onMappedItemSelectionChangedListener;
	}

	@Override
	public void onViewOpened()
	{
	}

	@Override
	public void onViewClosed()
	{
	}

	@Override
	public void lockWidget()
	{
		// Only the buttons are disabled, which stops user clicks; updateCheckedValue can still
		// change the selection in code.
		for (RadioButton radioButton : radioButtons)
		{
			radioButton.setEnabled(false);
		}
	}

	@Override
	public void unlockWidget()
	{
		for (RadioButton radioButton : radioButtons)
		{
			radioButton.setEnabled(true);
		}
	}

	@Override
	public void highlightWidget()
	{
	}

	@Override
	public void unhighlightWidget()
	{
	}

	@Override
	protected void fillSettingDataWithStoredSettings(
			GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues,
			IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException
	{
		// When no button is checked, getCheckedValue reports a BUG and returns null, and that null
		// is stored as the update value.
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
		// The stored mapped string picks the button to check; a value not in mappedStringArray
		// leaves the current selection as it was.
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
		// ids from 1000 upward always pass this test.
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
			// Checking a button inside the RadioGroup unchecks the others and fires
			// onCheckedChanged, so the listener also hears about selections loaded from settings.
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

			// The first equal entry wins if mapped values repeat, and a null argument matches
			// nothing and gives -1; for example, mapped {"a","b"} and "b" give 1.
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
			// Turns the id back into the shared index, so id 1001 gives index 1, and passes the
			// displayed and mapped strings at that index.
			int checkedIndex = radioButtonsViewIdToIndexMapping
					.get(checkedId);

			onMappedItemSelectionChangedListener.onItemSelectionChanged(
					displayedStringArray[checkedIndex],
					mappedStringArray[checkedIndex]);
		}
	}
}
