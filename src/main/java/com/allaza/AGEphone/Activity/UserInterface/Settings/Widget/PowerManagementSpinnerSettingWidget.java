/*
 * Lets the user pick a power management mode from a spinner and stores it as two global boolean
 * settings, one for a wake lock and one for a Wi-Fi lock. The constructor resolves both setting
 * paths, adds an optional description text and the spinner, and fills the spinner from a string
 * array. Spinner positions are treated as ordinals of SipGeneralSettings.PowerManagementType.
 * updateUsedSettings turns the two stored booleans into a type and selects its ordinal, while
 * fillSettingDataWithStoredSettings derives both booleans from the selected position. Profile
 * collections passed in are ignored; only global settings are queried and written.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.Various.PowerManagementSpinner;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

public class PowerManagementSpinnerSettingWidget extends BaseSettingWidget {
	private static final String LOG_TAG = "ToggleButtonSettingWidget";

	private PowerManagementSpinner powerManagementSpinner;
	private CustomTextView powerManagementText;

	/**
	 * Holds the two resolved paths, Wi-Fi lock at index 0 and wake lock at index 1, for the
	 * identifier and query methods; the two single fields are used where each boolean is read or
	 * written.
	 */
	private IndexedPath[] settingIdentifiers;
	private IndexedPath settingIdentifierUseWifiLock;
	private IndexedPath settingIdentifierUseWakeLock;
	
	public PowerManagementSpinnerSettingWidget(Context context, AttributeSet attrs) {
		super(context, attrs, StringFormatter.getString(R.string.power_management), StringFormatter.getString(R.string.power_management_explanation));
		
		TypedArray themedAttributes = context.obtainStyledAttributes(attrs, R.styleable.PowerManagementSpinnerSettingWidget);
		int spinnerId = themedAttributes.getResourceId(R.styleable.PowerManagementSpinnerSettingWidget_spinnerId, -1);
		int descriptionId = themedAttributes.getResourceId(R.styleable.PowerManagementSpinnerSettingWidget_description, -1);
		themedAttributes.recycle();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// A failed path lookup is reported to ErrorManager as a critical error, and construction
		// then continues.
		try {
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			
			settingIdentifiers = new IndexedPath[2];
			settingIdentifierUseWifiLock = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WIFI_LOCK);
			settingIdentifierUseWakeLock = settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_USE_WAKE_LOCK);		
			settingIdentifiers[0] = settingIdentifierUseWifiLock;
			settingIdentifiers[1] = settingIdentifierUseWakeLock;	
		} catch (Exceptions.SettingBaseException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
		}
		
		// The description is added only when the attribute names a string resource, and it appears
		// above the spinner because it is added first.
		if(descriptionId  != -1) {
			powerManagementText = new CustomTextView(context, attrs);
			
			String description = StringFormatter.getString(descriptionId);
			powerManagementText.setText(description);
			
			this.addView(powerManagementText);
		}
		
		// The same XML attributes are passed to the spinner; a missing spinnerId leaves -1, which
		// is View.NO_ID.
		powerManagementSpinner = new PowerManagementSpinner(context, attrs);
		powerManagementSpinner.setId(spinnerId);
		
		this.addView(powerManagementSpinner, layoutParams);
		
		// The order of the choice array has to follow the PowerManagementType constants, because
		// positions are compared with their ordinals and set from them.
		ArrayAdapter<CharSequence> powerManagementAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, 
				StringFormatter.getStringArray(R.array.power_management_choices));
		powerManagementAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		powerManagementSpinner.setAdapter(powerManagementAdapter);
	}

	/**
	 * Selects the position equal to the type's ordinal through the spinner's setSelectionSilent.
	 */
	private void updateSettingValue(SipGeneralSettings.PowerManagementType powerManagementType) {
		this.powerManagementSpinner.setSelectionSilent(powerManagementType.ordinal());
	}
	
	/**
	 * Every choice except NOTHING uses a wake lock. getUseWifiLock is true only for
	 * WIFILOCK_AND_WAKELOCK, so a Wi-Fi lock is never stored without a wake lock.
	 */
	public boolean getUseWakeLock() {
		return (powerManagementSpinner.getSelectedItemPosition() != SipGeneralSettings.PowerManagementType.NOTHING.ordinal());
	}
	
	public boolean getUseWifiLock() {
		return (powerManagementSpinner.getSelectedItemPosition() == SipGeneralSettings.PowerManagementType.WIFILOCK_AND_WAKELOCK.ordinal());
	}
	
	/**
	 * Forwards the view lifecycle to the spinner.
	 */
	@Override
	public void onSettingWidgetViewOpened() {
		powerManagementSpinner.onViewOpen();
	}

	@Override
	public void onSettingWidgetViewClosed() {
		powerManagementSpinner.onViewClose();
	}

	/**
	 * Locking only disables the spinner; the highlight methods below have no effect for this
	 * widget.
	 */
	@Override
	public void lockSettingWidget() {
		powerManagementSpinner.setEnabled(false);
	}

	@Override
	public void unlockSettingWidget() {
		powerManagementSpinner.setEnabled(true);
	}
	
	@Override
	public void highlightSettingWidget(IndexedPath settingIdentifier) {
		// nothing to do
	}

	@Override
	public void unhighlightSettingWidget(IndexedPath settingIdentifier) {
		// nothing to do
	}

	@Override
	public void unhighlightSettingWidget(MixedPath settingIdentifier) {
		// nothing to do
	}

	@Override
	public int getSettingIdentifierCount() {
		return settingIdentifiers.length;
	}

	/**
	 * Wraps the path at index 0 or 1 in a MixedPath; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException {
		return new MixedPath(settingIdentifiers[index]);
	}

	@Override
	public String getSettingName(IndexedPath settingsIdentifier) {
		// Uses the path's element, rendered as a string, as the setting name.
		return settingsIdentifier.getElementAsString();
	}

	/**
	 * Only the two global paths are queued; the profile id, the profile queries and
	 * useDefaultValues are not used.
	 */
	@Override
	public void fillSettingDataForDatabaseQuery(
			GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries,
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, boolean useDefaultValues) {
		try {
			for (IndexedPath settingSubPath : settingIdentifiers)
				globalSettingQueries.addGlobalSettingQueryForValue(settingSubPath);
		} catch (Exceptions.SettingConsistencyException e) {
			// should not occur
			throw new RuntimeException();
		}
	}

	@Override
	public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues) {
		try {
			// Example: a selected WIFILOCK_AND_WAKELOCK stores true for both settings, and NOTHING
			// stores false for both.
			globalSettingValues.addGlobalSettingUpdate(this.settingIdentifierUseWakeLock, getUseWakeLock());
			globalSettingValues.addGlobalSettingUpdate(this.settingIdentifierUseWifiLock, getUseWifiLock());
		} catch (Exceptions.SettingConsistencyException e) {
			// should not occur
			throw new RuntimeException();
		}
	}

	@Override
	public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings) {
		try {
			// fromLockUsage receives the wake-lock value first and the Wi-Fi-lock value second,
			// and the ordinal of the resulting type becomes the spinner selection.
			updateSettingValue(SipGeneralSettings.PowerManagementType.fromLockUsage(globalSettings.getBooleanValue(this.settingIdentifierUseWakeLock),
					 globalSettings.getBooleanValue(this.settingIdentifierUseWifiLock)));
		} catch (Exceptions.SettingBaseException e) {
			// should not occur
			throw new RuntimeException();
		}		
	}
}
