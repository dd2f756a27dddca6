/*
 * Settings sub-view that lets the user keep an ordered list of park slot names for a profile: add
 * a named slot from a text field, move slots up or down, and delete them. The in-memory list
 * parkSlots is the adapter's only data store, and each edit changes it and then calls
 * notifyDataSetChanged, which redraws the rows and re-checks the add button. Through the setting
 * widget methods, fillSettingDataForDatabaseQuery requests the slot count plus one indexed entry
 * per slot, updateUsedSettings loads those values into the list, and
 * fillSettingDataWithStoredSettings writes the list back the same way. While attached to a window
 * it listens to the park manager and redraws rows so each status icon follows the slot's live
 * state.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.LinearLayoutListView;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;

public class SettingsParkView extends SettingsSubView implements SettingWidgetInterface, ParkManager.ParkSlotChangeListener {
	
	private static final String LOG_TAG = "SettingsParkView";
	
	private ViewHeader viewHeader;
	
	private LinearLayoutListView widgetParkSlotList;
	private ArrayAdapter<String> widgetParkSlotListAdapter;
	
	private EditText widgetNewParkSlotName;
	private ImageButton widgetNewParkSlotButton;
	
	
	//! Setting paths and name used by the class.
	private BasicPath settingBasicPathParkSlotListEntry;
	/**
	 * Number of stored slots; the names live under the list entry path at indices 0 to count-1, so
	 * the count and the entries are always read and written together.
	 */
	private IndexedPath settingIndexedPathParkSlotCount;
	private String settingName;
	
	
    public SettingsParkView(Context context) {
		super(context);
	}

	public SettingsParkView(Context context, AttributeSet set) {
		super(context, set);
	}
	
	/**
	 * Resolves the setting paths and the header name, registers this view as a setting widget,
	 * calls the superclass, then finds the child views and wires their listeners; if a path cannot
	 * be resolved the error is reported as critical and the method carries on, leaving any
	 * unresolved field unset.
	 */
	@Override
	public void onFinishInflate()
	{
		SettingsAccessor settingAccessor = ApplicationBase.getSettingsAccessor();
		try
		{
			settingIndexedPathParkSlotCount     = settingAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.PARK_SLOT_COUNT                );
			settingBasicPathParkSlotListEntry   = settingAccessor.getBasicPath  (SettingPaths.ProfileSettingPath.PARK_SLOT_LIST_ENTRY           );
			settingName         = StringFormatter.getString(R.string.park_settings);
		}
		catch (Exceptions.SettingBaseException ex)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, ex);
		}
		
		SettingsSubView.registerSettingWidget(this);
		
		super.onFinishInflate();
		
		
		viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.ViewHeader);
		
		widgetParkSlotList = (LinearLayoutListView) UserInterface.findSubViewWithAssertion(this, R.id.ParkSlotList);
		widgetNewParkSlotName = (EditText) UserInterface.findSubViewWithAssertion(this, R.id.NewParkSlotName);
		widgetNewParkSlotButton = (ImageButton) UserInterface.findSubViewWithAssertion(this, R.id.NewParkSlotButton);
		
		{
			widgetNewParkSlotButton.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New park slot button activated");
					
					// The text is used as typed, with no trimming or duplicate check; the button
					// is only enabled for non-empty text below the slot limit, and clearing the
					// field afterwards fires the text watcher, which disables the button again.
					String newSlotName = widgetNewParkSlotName.getText().toString();
					addSlot(newSlotName);
					widgetNewParkSlotName.setText("");
					
					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			});
			
			// Every edit of the name field re-evaluates the add button against the current text,
			// the field's enabled state and the slot count.
			widgetNewParkSlotName.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					updateNewSlotButtonEnabledState();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
				
				@Override
				public void afterTextChanged(Editable s) 
				{
				}
			});
			
		}
		
		{
			// Park slot list
			widgetParkSlotListAdapter = new ArrayAdapter<String>(GlobalClassAccess.getMainActivity().getDisplayContext(), R.layout.view_settings_park_slot_list_item, R.id.Name)
			{
				// ArrayAdapter inflates or reuses the row layout and fills its Name view; the row
				// is then completed from parkSlots at this position. The listeners capture this
				// position, and because every list change calls notifyDataSetChanged the rows are
				// rebuilt, so the captured positions match the current list.
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) 
				{
					View v = super.getView(position, convertView, parent);
					
					// Get park slot item
					final String parkSlot = parkSlots.get(position);
					
					// Get individual item widget references
					ImageButton buttonMoveUp   = (ImageButton) UserInterface.findSubViewWithAssertion(v, R.id.MoveUpButton  );
					ImageButton buttonMoveDown = (ImageButton) UserInterface.findSubViewWithAssertion(v, R.id.MoveDownButton);
					
					ImageView pictureStatus = (ImageView) UserInterface.findSubViewWithAssertion(v, R.id.Status);
					TextView  textName      = (TextView)  UserInterface.findSubViewWithAssertion(v, R.id.Name  );
					
					ImageButton buttonDelete = (ImageButton) UserInterface.findSubViewWithAssertion(v, R.id.DeleteButton);
					
					
					// Setup name string
					textName.setText(parkSlot);
					
					
					// Setup icon
					// Setup accordingly to the slot status
					ParkManager.ApplicationParkSlotData parkSlotData = GlobalClassAccess.getParkManager().getParkSlotData(parkSlot);
					
					// Stays -1 when none of the cases below applies, and that value is passed to
					// setImageResource unchanged.
					int statusResourceId = -1;
					
					// No park manager data for this name is shown like a freshly created slot,
					// with the sync icon.
					if (parkSlotData == null)
					{
						// Assume: "CREATED" status
						statusResourceId = android.R.drawable.stat_notify_sync;
					}
					else
					{
						switch (parkSlotData.getState())
						{
							case CREATED:
								statusResourceId = android.R.drawable.stat_notify_sync;
								break;
								
								
							// For monitored and dead slots the icon follows the SIP state: unknown
							// gives the error icon, empty and occupied both give the star, and any
							// other SIP state leaves -1.
							case MONITORED:
							case DEAD:
								switch (parkSlotData.getSipState())
								{
									case UNKNOWN:
										statusResourceId = android.R.drawable.stat_notify_error;
										break;
										
									
									case EMPTY:
									case OCCUPIED:
										statusResourceId = android.R.drawable.star_on;
										break;
										
									
									default:
										break;
								}
								
								break;
								
							
							default:
								break;
						}
					}
					pictureStatus.setImageResource(statusResourceId);
					
					
					// Setup name string
					textName.setText(parkSlot);
					

					// Setup up button
					if (position > 0)
					{
						// Only rows after the first can move up; a click swaps this row with the
						// one before it, so position 2 swaps indices 1 and 2.
						buttonMoveUp.setEnabled(true);
						buttonMoveUp.setOnClickListener(new View.OnClickListener() 
						{
							
							@Override
							public void onClick(View v) 
							{
								// Sanity check
								if (position > 0)
								{
									InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Up button activated");
									
									swapSlots(position - 1, position);
									
									InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
								}
							}
						});
						
					}
					else
					{
						buttonMoveUp.setEnabled(false);
					}
					
					
					// Setup down button
					if (position < (getCount() - 1))
					{
						// getCount is parkSlots.size(), so with 3 slots rows 0 and 1 get an active
						// down button and row 2 does not; a click on row 0 swaps indices 0 and 1.
						buttonMoveDown.setEnabled(true);
						buttonMoveDown.setOnClickListener(new View.OnClickListener() 
						{
							
							@Override
							public void onClick(View v) 
							{
								// Sanity check
								if (position < (getCount() - 1))
								{
									InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Down button activated");
									
									swapSlots(position, position + 1);
									
									InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
								}
							}
						});
						
					}
					else
					{
						buttonMoveDown.setEnabled(false);
					}
					
					
					// Setup delete button
					buttonDelete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Delete button activated");
							
							// Removes the entry at the captured index; the adapter is then
							// notified and all rows are rebuilt with new positions.
							deleteSlot(position);
							
							InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
						}
					});
					
					
					// Return view
					return v;
				}
				
				// getItem and getCount read parkSlots directly instead of the ArrayAdapter's own
				// item storage, which is never filled, so parkSlots alone defines the rows.
				@Override
				public String getItem (int position) throws IndexOutOfBoundsException 
				{
					return  parkSlots.get(position);
				}
				
				@Override
				public int getCount() 
				{
					return parkSlots.size();
				}
				
				// Hooking the notification means every list change also re-checks the add button,
				// so reaching 20 slots disables it and deleting one enables it again if the field
				// holds text.
				@Override
				public void notifyDataSetChanged() 
				{
					super.notifyDataSetChanged();
					
					updateNewSlotButtonEnabledState();
				}
				
			};
			
			
			widgetParkSlotList.setAdapter(widgetParkSlotListAdapter);
			
		}
		
		
	}
	
	
	//! Add a new slot
	private void addSlot(String slotName)
	{
		// Store new slot at the end of the list
		parkSlots.add(slotName);
		
		
		// Update adapter
		widgetParkSlotListAdapter.notifyDataSetChanged();
		
	}
	
	//! Handle a press on a slot's "DELETE" button
	private void deleteSlot(int index)
	{
		// Delete slot at given index
		parkSlots.remove(index);
		
		
		// Update adapter
		widgetParkSlotListAdapter.notifyDataSetChanged();
		
	}
	
	//! Swap slots at the given indices
	private void swapSlots(int index1, int index2)
	{
		// Get entries to be swaped
		String item1 = parkSlots.get(index1);
		// Both values are read before either is written, so neither is lost; ArrayList throws for
		// an index outside 0 to size-1, and the callers only pass adjacent valid indices.
		String item2 = parkSlots.get(index2);
		
		// Swap entries
		parkSlots.set(index1, item2);
		parkSlots.set(index2, item1);
		
		
		// Update adapter
		widgetParkSlotListAdapter.notifyDataSetChanged();
		
	}
	
	
	/**
	 * Sets the header title to the park settings name after the superclass setup.
	 */
	@Override
	public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface buttonHandler, ProfileUniqueIdentifier localProfileUniqueIdentifier, Bundle extras)
	{
		super.initialize(context, buttonHandler, localProfileUniqueIdentifier, extras);
		
		viewHeader.updateHeader(settingName, buttonHandler, true, true, localProfileUniqueIdentifier);
	}
	
	/**
	 * Registration here is paired with removal in onDetachedFromWindow, so park manager callbacks
	 * only reach this view while it is attached.
	 */
	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		
		// Register for certain events of the park status
		GlobalClassAccess.getParkManager().addParkStatusChangedListener(this);
		
	}
	
	@Override
	public void onDetachedFromWindow() 
	{
		// Unregister from events
		GlobalClassAccess.getParkManager().removeParkStatusChangedListener(this);
		
		// The listener is removed before the superclass detaches the view.
		super.onDetachedFromWindow();
		
	}
	
	public void onSettingWidgetViewOpened()
	{
		
	}
	
	public void onSettingWidgetViewClosed()
	{
		
	}
	
	/**
	 * Passing false turns the add button off whatever the field holds, and disabling the field
	 * keeps it off, because later text or list changes read the field's enabled state.
	 */
	public void lockSettingWidget()
	{
		// Disable widgets
		widgetParkSlotList.setEnabled(false);
		widgetNewParkSlotName.setEnabled(false);
		
		updateNewSlotButtonEnabledState(false);
		
	}
	
	/**
	 * Passing true lets the add button follow the text and the slot count again, so an empty field
	 * still leaves it disabled.
	 */
	public void unlockSettingWidget()
	{
		// Enable widgets
		widgetParkSlotList.setEnabled(true);
		widgetNewParkSlotName.setEnabled(true);
		
		updateNewSlotButtonEnabledState(true);
		
	}
	
	public void highlightSettingWidget(IndexedPath settingsIdentifier)
	{
		
	}
	
	public void unhighlightSettingWidget(IndexedPath settingsIdentifier)
	{
		
	}
	
	public void unhighlightSettingWidget(MixedPath settingsIdentifier)
	{
		
	}
	
	/**
	 * Matches the two cases of getSettingIdentifier: the count path and the list entry path.
	 */
	public int getSettingIdentifierCount()
	{
		return 2;
	}
	
	/**
	 * Index 0 is the slot count and index 1 the list entry path; any other index throws.
	 */
	public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException
	{
		switch (index)
		{
			default:
				throw new IndexOutOfBoundsException();
				
				
			case 0:
				return new MixedPath(settingIndexedPathParkSlotCount);
				
				
			case 1:
				return new MixedPath(settingBasicPathParkSlotListEntry);
				
				
		}
	}
	
	/**
	 * The same name is returned for any identifier.
	 */
	public String getSettingName(IndexedPath settingsIdentifier)
	{
		return settingName;
	}
	
	/**
	 * Reads the count from the stored profile value or its default, then queries the count and one
	 * indexed entry per slot, so a count of 3 queries the count plus entries 0, 1 and 2. Only the
	 * profile collection is filled, and a setting error is logged and stops further queries.
	 */
	public void fillSettingDataForDatabaseQuery(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueryCollection, 
												ProfileUniqueIdentifier localProfileUniqueIdentifier, 
												ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueryCollection, 
												boolean useDefaultValues)
	{
		try
		{
			int count;
			if (useDefaultValues)
			{
				count = ApplicationBase.getSettingsAccessor(). readCurrentProfileIntDefaultValue  (settingIndexedPathParkSlotCount);
			}
			else
			{
				count = ApplicationBase.getSettingsAccessor(). readCurrentProfileIntValue         (settingIndexedPathParkSlotCount);
			}
			
			profileSettingQueryCollection.addOrReplaceProfileSettingQueryForValue(localProfileUniqueIdentifier, settingIndexedPathParkSlotCount);
			
			
			for (int i = 0; i < count; i++)
			{
				IndexedPath indexedPath = settingBasicPathParkSlotListEntry.createIndexedPath(i);
				
				profileSettingQueryCollection.addOrReplaceProfileSettingQueryForValue(localProfileUniqueIdentifier, indexedPath);
			}
		}
		catch (Exceptions.SettingBaseException ex)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, ex);
		}
	}
	
	//! Write stored setting values into given update collection.
	public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingUpdateCollection, 
												  ProfileUniqueIdentifier localProfileUniqueIdentifier, 
												  ProfileSettings.ProfileSettingsUpdateCollection profileSettingUpdateCollection)
	{
		// The list size at this moment becomes the stored count, and each name is written at its
		// index.
		final int count = parkSlots.size();
		
		
		profileSettingUpdateCollection.addOrReplaceProfileSettingUpdate(localProfileUniqueIdentifier, settingIndexedPathParkSlotCount, count);
		
		ManagedLog.debugPrint(LOG_TAG, "count: %d", count);
		
		for (int i = 0; i < count; i++)
		{
			try
			{
				IndexedPath indexedPath = settingBasicPathParkSlotListEntry.createIndexedPath(i);
				
				profileSettingUpdateCollection.addOrReplaceProfileSettingUpdate(localProfileUniqueIdentifier, indexedPath,     parkSlots.get(i));
				
				ManagedLog.debugPrint(LOG_TAG, "slot: %s", parkSlots.get(i));
			}
			catch (SettingPathInconsistencyException ex)
			{
				// The loop stops at the first index whose path cannot be built, so no later
				// entries are written.
				ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, ex);
				break;
			}
		}
		
	}
	
	//! Update the view to the used settings.
	public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettingValueCollection, 
								   ProfileUniqueIdentifier localProfileUniqueIdentifier, 
								   ProfileSettings.ProfileSettingsValueCollection profileSettingValueCollection)
	{
		// Reads the count, clears the list, then reads each entry in index order before notifying
		// the adapter; if a read throws, the list keeps the entries read so far and the adapter is
		// not notified.
		try
		{
			// Read count
			int count = profileSettingValueCollection.getIntValue(localProfileUniqueIdentifier, settingIndexedPathParkSlotCount);
			
			// Clear array list
			parkSlots.clear();
			
			// Read park slots into array list
			for (int i = 0; i < count; i++)
			{
				IndexedPath indexedPath = settingBasicPathParkSlotListEntry.createIndexedPath(i);
				
				String parkSlot = profileSettingValueCollection.getStringValue(localProfileUniqueIdentifier, indexedPath);
				
				parkSlots.add(parkSlot);
			}
			
			widgetParkSlotListAdapter.notifyDataSetChanged();
			
		}
		catch (Exceptions.SettingNotFoundException ex)
		{
			// Invalid widget settings
			ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, ex);
		}
		catch (Exceptions.SettingBaseException ex)
		{
			// Any other setting error is reported as an indexed path setup error with its
			// user-facing description.
			ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Invalid indexed path setup (%s)", ex.getUserErrorDescription());
		}

		
		
	}
	
	/**
	 * The field's enabled state serves as the lock flag, so the lock set by lockSettingWidget
	 * holds through text changes and list edits.
	 */
	private void updateNewSlotButtonEnabledState()
	{
		updateNewSlotButtonEnabledState(widgetNewParkSlotName.isEnabled());
	}
	
	
	/**
	 * The button is off when locked, when the name is empty, or when the list already holds the
	 * maximum, so 20 slots disable it even with text typed; otherwise it is on.
	 */
	private void updateNewSlotButtonEnabledState(boolean enabled)
	{
		boolean enableButton;
		if (enabled == false)
		{
			enableButton = enabled;
		}
		else if (widgetNewParkSlotName.getText().toString().length() == 0)
		{
			enableButton = false;
		}
		else if (parkSlots.size() >= maximumParkSlotCount)
		{
			enableButton = false;
		}
		else
		{
			// Finally enable button
			enableButton = true;
		}
		
		// Set result
		widgetNewParkSlotButton.setEnabled(enableButton);
		
	}

	//! Hold list of all park slots
	private ArrayList<String> parkSlots = new ArrayList<>();
	
	/**
	 * Upper bound on the slot count, enforced only through the add button's enabled state.
	 */
	private int maximumParkSlotCount = 20;

	/**
	 * Every change type redraws all rows, so each status icon re-reads the park manager's data for
	 * its slot.
	 */
	@Override
	public void onParkSlotChanged(ParkManager.ParkSlotChangeType changeType, String parkSlot, ParkManager.ApplicationParkSlotData slotData) 
	{
		// At least update adaper
		widgetParkSlotListAdapter.notifyDataSetChanged();
	}
	
}
