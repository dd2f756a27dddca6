/*
 * Provides the settings quick view that can fill a profile's account from an NTT provisioning
 * server. On open, it shows or hides the CarrierPlan view according to the profile's rate-compare
 * flag. If the profile lacks valid account information, it also sends a provisioning request to
 * whatever server address is currently typed in the domain widget. This view is the request's
 * listener: a valid reply opens a confirmation box, and pressing OK activates the profile and
 * writes the received account values asynchronously. The reply is kept in a field between the
 * dialog and the click, and dismissing the dialog clears that field along with the dialog
 * reference.
 */
package com.allaza.AGEphone.NTT;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsQuickView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.EditTextSettingWidget;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.NTT.Provisioning.NttProvisioningData;
import com.allaza.AGEphone.NTT.Provisioning.NttProvisioningHttpClient;
import com.allaza.AGEphone.NTT.Provisioning.OnRequestProvisioningDataResultListener;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Helper.GlobalAndProfileSettingsUpdateCollections;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneBase.R;

public class NttQuickSettings extends SettingsQuickView implements OnRequestProvisioningDataResultListener {
	private static final String LOG_TAG = "NttQuickSettings";

	/**
	 * Dismissed and set to null before a new confirmation box is shown, and reset to null by the
	 * confirmation box's dismiss listener.
	 */
	private Dialog currentDialog = null;

	/**
	 * Holds the last valid provisioning reply while its confirmation box is open; the OK handler
	 * reads this field rather than the callback argument, and the dismiss listener clears it.
	 */
	private NttProvisioningData provisioningData = null;

	public NttQuickSettings(Context context) {
		super(context);
	}

	public NttQuickSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate(){
		super.onFinishInflate();
	}

	@Override
	public void onViewOpen() {
		super.onViewOpen();

		// Defaults to false, so if reading the profile flag throws, the CarrierPlan view ends up
		// hidden.
		boolean enableRateCompare = false;
		try {
			enableRateCompare = ApplicationBase.getSettingsAccessor().readProfileBooleanValue(getProfileUniqueId(), SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE);
		} catch (Exceptions.SettingBaseException settingBaseException) {
			settingBaseException.printStackTrace();
		}
		if (enableRateCompare) {
			findViewById(R.id.CarrierPlan).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.CarrierPlan).setVisibility(GONE);
		}

		// Runs on every opening of the view, but a request is only sent while the profile's
		// account information is not valid.
		sendNttProvisioningRequestIfEmpty();
	}

	@Override
	public void onViewClose() {
		super.onViewClose();
	}

	@Override
	protected GlobalAndProfileSettingsUpdateCollections createSettingUpdateCollection(SettingsAccessor settingsAccessor){
		// Starts from the base collection and adds the profile's current already-initialized flag,
		// so writing this collection keeps that flag at its stored value.
		GlobalAndProfileSettingsUpdateCollections updateCollection = super.createSettingUpdateCollection(settingsAccessor);
		ProfileUniqueIdentifier profileUniqueIdentifier = getProfileUniqueId();

		// carry the current already-initialized value over into the update collection
		IndexedPath alreadyInitializedPath;
		try {
			alreadyInitializedPath = SettingsPath.getIndexedPath(settingsAccessor, SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ALREADY_INITIALIZED);
			boolean alreadyInitializedValue = settingsAccessor.readProfileBooleanValue(profileUniqueIdentifier, alreadyInitializedPath);
			updateCollection.getProfileSettingsCollections().addOrReplaceProfileSettingUpdate(profileUniqueIdentifier, alreadyInitializedPath, alreadyInitializedValue);
		} catch (Exceptions.SettingBaseException e) {
			// On a read failure the error is reported and the collection is returned without the
			// flag entry.
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}

		return updateCollection;
	}

	private void sendNttProvisioningRequestIfEmpty() {
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		// check if there are already all account data available
		CurrentAccountSettings accountSettings = new CurrentAccountSettings(getProfileUniqueId(), settingsAccessor);
		// Provisioning is skipped entirely once the current account settings report valid
		// information.
		if(!accountSettings.hasValidAccountInformation()){
			try {
				// read the serverAddress that is used for the provisioning request from the domain widget
				EditTextSettingWidget domainSettingWidget = (EditTextSettingWidget)super.getSettingWidget(settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN));
				String serverAddress = domainSettingWidget.getTextView().getText().toString();

				// create and send request
				ManagedLog.d(LOG_TAG, "sendNttProvisioningRequestIfEmpty() sending provisioning request to serverAddress=" + serverAddress);
				NttProvisioningHttpClient dataClient = new NttProvisioningHttpClient(serverAddress, "", "");
				// Registers this view so the reply arrives in onRequestProvisioningDataResult.
				dataClient.setOnRequestProvisioningDataResultListener(this);
				dataClient.requestProvisioningData();
			} catch (Exceptions.SettingBaseException e) {
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
			}
		} else {
			ManagedLog.d(LOG_TAG, "sendNttProvisioningRequestIfEmpty() All user data exists, skipping provisioning");
		}
	}

	@Override
	public void onRequestProvisioningDataResult(NttProvisioningData provisioningData) {
		// check if provisioning was successful
		if(provisioningData.isValid){
			// provisioning was successful, show confirmation dialog
			ManagedLog.d(LOG_TAG, "onRequestProvisioningDataResult() Received valid provisioning data");

			// Any tracked dialog is closed first, so at most one confirmation box is referenced by
			// this view.
			if (currentDialog != null) {
				currentDialog.dismiss();
				currentDialog = null;
			}
			this.provisioningData = provisioningData;
			DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
			messageBoxData.titleResourceId = R.string.ntt_provisioning_confirmation_dialog_heading;
			// The confirmation text is formatted with the received SIP domain and extension, so
			// the user sees which account would be applied.
			messageBoxData.message = StringFormatter.getString(R.string.ntt_provisioning_confirmation_dialog_text, provisioningData.sipDomain, provisioningData.sipExtension);
			messageBoxData.positiveButtonTextResourceId = R.string.ok;
			messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The profile is activated before its settings are written; the second
					// argument is passed as false.
					SettingsProfileRepository.activateProfile(getProfileUniqueId(), false);

					applyProvisioningData(NttQuickSettings.this.provisioningData);
				}
			};
			messageBoxData.negativeButtonTextResourceId = R.string.cancel;
			messageBoxData.onDismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Closing the box by any route drops both references, so a later reply starts
					// from a clean state.
					NttQuickSettings.this.currentDialog = null;
					NttQuickSettings.this.provisioningData = null;
				}
			};

			DialogManager.showMessageBox(messageBoxData);
		} else {
			// provisioning was not successful, show alert unless the response code is 0 or -1
			ManagedLog.d(LOG_TAG, "onRequestProvisioningDataResult() Did not receive valid provisioning data (error code=%d)", provisioningData.responseCode);
			// Response codes 0 and -1 produce no alert, -2 shows the no-free-slots text, and any
			// other code, for example 503, shows the generic error text formatted with 503.
			if(provisioningData.responseCode != 0 && provisioningData.responseCode != -1){
				String errorMessage;
				if(provisioningData.responseCode == -2){
					errorMessage = StringFormatter.getString(R.string.ntt_provisioning_error_no_free_slots);
				} else {
					errorMessage = StringFormatter.getString(R.string.ntt_provisioning_error_code, provisioningData.responseCode);
				}

				DialogManager.showMessageBox("", errorMessage);
			}
		}
	}

	/**
	 * Combines the quick view's update collection, which includes the already-initialized flag,
	 * with the provisioned account values and writes the result asynchronously; a failure of the
	 * write call is reported and nothing else is retried.
	 */
	private void applyProvisioningData(NttProvisioningData data){
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		ProfileSettings.ProfileSettingsUpdateCollection updatedProfileSettingsCollection;
		GlobalAndProfileSettingsUpdateCollections updateCollection = createSettingUpdateCollection(settingsAccessor);

		// apply new data to the settings
		updatedProfileSettingsCollection = retrieveSettingValuesFromProvisioningData(data, updateCollection.getProfileSettingsCollections());

		try {
			settingsAccessor.writeSettingRegularValuesAsynchronous(updatedProfileSettingsCollection);
		} catch (Exceptions.SettingBaseException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	/**
	 * Returns a copy of the given collection with four profile paths set for this profile: domain
	 * from sipDomain, user id from sipExtension, authentication id from userName and password from
	 * password. Because every update goes into a copy, the caller's collection is left unchanged.
	 */
	private ProfileSettings.ProfileSettingsUpdateCollection retrieveSettingValuesFromProvisioningData(
			NttProvisioningData data, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
	{
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		ProfileUniqueIdentifier profileUniqueIdentifier = getProfileUniqueId();
		ProfileSettings.ProfileSettingsUpdateCollection updatedProfileSettingValues = new ProfileSettings.ProfileSettingsUpdateCollection(profileSettingValues);

		try
		{
			updatedProfileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueIdentifier, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN), data.sipDomain);
			updatedProfileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueIdentifier, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID), data.sipExtension);
			updatedProfileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueIdentifier, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID), data.userName);
			updatedProfileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueIdentifier, settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD), data.password);
		} catch (Exceptions.SettingBaseException settingBaseException)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, settingBaseException);
			// Replaces the partly filled copy with a fresh copy of the input, so either all four
			// account values are applied or none are.
			updatedProfileSettingValues = new ProfileSettings.ProfileSettingsUpdateCollection(profileSettingValues);
		}
		catch (NullPointerException nullPointerException){
			// A NullPointerException here is reported as the known invalid settings-accessor
			// access issue, and the same all-or-none fallback follows.
			ErrorManager.handleKnownException(ErrorManager.KnownIssueType.INVALID_ACCESS_OF_SETTINGSACCESSOR, ErrorManager.ErrorEventType.ERROR, LOG_TAG, nullPointerException);
			updatedProfileSettingValues = new ProfileSettings.ProfileSettingsUpdateCollection(profileSettingValues);
		}

		return updatedProfileSettingValues;
	}
}
