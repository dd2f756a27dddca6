/*
 * Offers a spinner choice from 1 up to the conversation manager's global active conversation
 * limit, and builds the entries at construction. Before a profile value is written, it rebuilds
 * the list if the limit has dropped below the entry count and moves the selection back into range.
 * The base class then queues the selected value.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

public class MaxLineSpinnerSettingWidget extends SpinnerSettingWidget {

	public MaxLineSpinnerSettingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeSpinner(context);
	}

	private void initializeSpinner(Context context) {
		String[] values = createDynamicallyStringArray();
		
		// The same strings serve as display texts and mapped values, so a selected item parses
		// back to its number.
		mappedSpinner.initializeAdapter(context, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item, values, values);
	}
	
	// returns the values from 1 up to the current limit of active conversations
	private String[] createDynamicallyStringArray() {
		int start = 1;
		int maxSize = GlobalClassAccess.getConversationManager().getGlobalActiveConversationCountLimit();

		// A limit of 4 gives length 4 and the entries "1" to "4"; a limit of 0 gives an empty
		// list.
		String[] strings = new String[maxSize - start + 1];
		for (int i = 0; i < strings.length; ++i)
			strings[i] = String.valueOf(i + start);
			
		return strings;
	}
	
	@Override
	protected void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier) throws Exceptions.SettingConsistencyException {
		int newSize = GlobalClassAccess.getConversationManager().getGlobalActiveConversationCountLimit();
		int oldSize = mappedSpinner.getAdapter().getCount();
		
		// Only a lower limit triggers a rebuild. Example: with 6 entries, a limit now of 4 and "5"
		// selected, the list becomes 1 to 4 and position 3 ("4") is chosen. With "3" selected,
		// position 2 is kept.
		if (oldSize > newSize) {
			// Read before rebuilding, because initializeSpinner replaces the adapter and with it
			// the selection.
			int oldValue = Integer.valueOf(mappedSpinner.getSelectedMappedItem());

			initializeSpinner(GlobalClassAccess.getMainActivity().getDisplayContext());
			
			if (oldValue > newSize)
				mappedSpinner.setSelectedItemPosition(newSize - 1);
			else
				mappedSpinner.setSelectedItemPosition(oldValue - 1);
		}
		
		super.fillSettingDataWithStoredSettings(profileSettingValues, profileUniqueId, settingIdentifier);
	}

}
