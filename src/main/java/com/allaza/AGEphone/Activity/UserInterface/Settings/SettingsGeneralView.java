/*
 * Settings page for general options: when inflated it hides the location, hints, ready-mode,
 * address-book, background-type and orientation controls that the profile or the device leaves
 * unavailable, and wires the location and ringtone buttons. The ringtone is not a bound widget; it
 * is held as a URI string that loadFromStorage reads, the system ringtone picker changes through
 * onClick and handleActivityResult, and saveToStorage writes back before delegating to the base
 * class. onViewOpen registers this view as the picker's result handler and onViewClose removes it,
 * so a pick can only be taken over while the view is open.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items.DisplayOrientationSettingQuickInfoItem;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.Special.ReadyModeSettingWidgetCollection;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SpinnerSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.LocationUpdater;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

public class SettingsGeneralView extends SettingsSubView implements View.OnClickListener, ActivityResultManager.ActivityResultHandler
{
    private static final String LOG_TAG = "SettingsGeneralView";

    // request code used for the system ringtone picker
    private static final int RINGTONE_PICKER_REQUEST_CODE = 112;

    private ToggleButton showHintsToggleButton;
    private CustomButton ringtonePickerButton;
    private SpinnerSettingWidget addressBookSubWidget;
    private SpinnerSettingWidget backgroundTypeSubWidget;
    private SpinnerSettingWidget displayOrientationWidget;

    /**
     * Ringtone URI shown on the button and written on save; changed by load, setDefaults and the
     * picker result.
     */
    private String currentRingtoneUriString;
    /**
     * Ringtone URI as read by loadFromStorage; hasChanges compares currentRingtoneUriString
     * against it, and only a load resets it.
     */
    private String lastRingtoneUriString;

    private ViewHeader viewHeader;

    public SettingsGeneralView(Context context)
    {
        super(context);
    }

    public SettingsGeneralView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // Kept so initialize can set the title; onViewClose unregisters and clears it.
        viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsGeneralViewHeader);

        // When the profile uses location, the whole LocationWidgets group stays and only the
        // update button group is hidden if the device cannot update; otherwise the whole group is
        // hidden.
        if (AGEphoneProfile.useLocationService())
        {
            if (LocationUpdater.isAvailable(getContext()))
            {
                final Button button = (Button) UserInterface.findSubViewWithAssertion(this, R.id.GetCurrentCountryButton);

                button.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InteractionMonitoring.interactionEntry("SettingsGeneralView", InteractionMonitoring.InteractionSource.USER, "Location update button pressed");

                        // Disabled until the completion callback re-enables it, so a second
                        // LocationUpdater cannot be started while one is running.
                        button.setEnabled(false);

                        new LocationUpdater(getContext(), true, new LocationUpdater.LocationUpdateFinished()
                        {
                            @Override
                            public void onLocationUpdateFinished(boolean success, boolean wasInterrupted)
                            {
                                // Re-enabled whether or not the update succeeded; wasInterrupted
                                // is not used, so only a failed result shows the message box.
                                button.setEnabled(true);

                                if (success == false)
                                {
                                    DialogManager.showMessageBox(StringFormatter.getString(R.string.current_location),
                                            StringFormatter.getString(R.string.current_location_retrieval_failed));
                                }
                            }
                        });

                        // Logged once the update has been started; the completion callback is
                        // reported separately.
                        InteractionMonitoring.interactionExit("SettingsGeneralView", InteractionMonitoring.InteractionSource.USER);
                    }
                });
            }
            else
            {
                View locationUpdateButton = findViewById(R.id.LocationUpdaterWidgets);

                if (locationUpdateButton != null)
                {
                    locationUpdateButton.setVisibility(GONE);
                }
            }
        }
        else
        {
            View locationDataEntryWidget = findViewById(R.id.LocationWidgets);

            if (locationDataEntryWidget != null)
            {
                locationDataEntryWidget.setVisibility(GONE);
            }
        }

        // get linear layout containing toggle button
        LinearLayout showHintsGroup = (LinearLayout) UserInterface.findSubViewWithAssertion(this, R.id.ShowHintsGroup);
        // Looked up inside the group, so hiding the group also hides the toggle; it is still
        // assigned, which is why load, save and defaults guard its use with showQuickInfoBubbles.
        showHintsToggleButton = (ToggleButton) UserInterface.findSubViewWithAssertion(showHintsGroup, R.id.ShowHintsToggleButton);

        // if quick info is disabled, hide the control
        if (AGEphoneProfile.showQuickInfoBubbles() == false)
        {
            showHintsGroup.setVisibility(GONE);
        }

        ReadyModeSettingWidgetCollection readyModeSettingWidgetCollection = (ReadyModeSettingWidgetCollection) UserInterface.findSubViewWithAssertion(this, R.id.ReadyModeWidgetCollection);

        if (AGEphoneProfile.useReadyMode() == false)
        {
            readyModeSettingWidgetCollection.setVisibility(GONE);
        }

        addressBookSubWidget = (SpinnerSettingWidget) UserInterface.findSubViewWithAssertion(this, R.id.AddressBookSubWidget);

        if (AGEphoneProfile.enableCustomAddressBook() == false)
        {
            addressBookSubWidget.setVisibility(GONE);
        }

        backgroundTypeSubWidget = (SpinnerSettingWidget) UserInterface.findSubViewWithAssertion(this, R.id.BackgroundTypeSubWidget);

        // If the main activity is not valid, only the profile flag decides; otherwise the
        // activity's background setting can also hide the widget.
        if ((AGEphoneProfile.enableBackgroundTypeSetting() == false) || ((GlobalClassAccess.getMainActivity().isValid()) && (GlobalClassAccess.getMainActivity().getActivity().getBackgroundSetting()
                .isAvailableBackgroundSetting() == false)))
        {
            backgroundTypeSubWidget.setVisibility(GONE);
        }

        ringtonePickerButton = (CustomButton) UserInterface.findSubViewWithAssertion(this, R.id.RingtonePicker);
        // Clicks arrive in onClick, which checks the view id against this button.
        ringtonePickerButton.setOnClickListener(this);

        displayOrientationWidget = (SpinnerSettingWidget) UserInterface.findSubViewWithAssertion(this, R.id.DisplayOrientation);

        if (AGEphoneProfile.enableLandscapeOrientation() == false)
        {
            displayOrientationWidget.setVisibility(GONE);
        }
        else
        {
            // if quick info item is created (any restrictions concerning its display are checked "internally")
            if (DisplayOrientationSettingQuickInfoItem.createItemIfApplicable(displayOrientationWidget))
            {
                // if a selection was made, user is aware of the feature, so just dispose the quick info item
                displayOrientationWidget.setOnItemSelectedListener(new MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String>()
                {
                    // Per-listener state, so the initial callback is skipped once for each
                    // listener installed.
                    private boolean isFirstCallback = true;

                    @Override
                    public void onItemSelectionChanged(String selectedVisibleItem, String selectedMappedItem)
                    {
                        ManagedLog.debugPrintTagged("SettingsGeneralView", "TEST", "onItemSelectionChanged(%s, %s)s", selectedVisibleItem, selectedMappedItem);

                        // ignore the first callback (occurs at setup)
                        // we only want the first "real" user change
                        if (isFirstCallback)
                        {
                            isFirstCallback = false;
                        }
                        else
                        {
                            // After the first real change the hint is retired and the listener
                            // removed, so later selections no longer reach it.
                            DisplayOrientationSettingQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                            displayOrientationWidget.setOnItemSelectedListener(null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        super.initialize(context, backButtonHandler, profileUniqueId, additionalInitializationData);

        // Title is fixed to the "general" string; the header also receives the back handler and
        // the profile id.
        viewHeader.updateHeader(StringFormatter.getString(R.string.general), backButtonHandler, true, true, profileUniqueId);
    }

    @Override
    protected void loadFromStorage()
    {
        // The toggle mirrors the stored preference only when quick info is enabled for the
        // profile.
        if (AGEphoneProfile.showQuickInfoBubbles())
        {
            showHintsToggleButton.setChecked(QuickInfoManager.doesUserWantToSeeQuickInfoItems());
        }

        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            // get path with indexes included
            IndexedPath indexedPath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_RINGTONE_URI_STRING);
            // Read from the current profile via the indexed path; the same path is used when
            // saving.
            String uriString = settingsAccessor.readCurrentProfileStringValue(indexedPath);
            RingTonePlayer.RingtoneInfo ringtoneInfo = RingTonePlayer.getRingtoneInfoOrDefault(uriString);
            ManagedLog.d(LOG_TAG, "loadFromStorage() uriString = %s, %s", uriString, ringtoneInfo.toString());
            // Both copies get the same string, so right after a load hasChanges reports no
            // ringtone change.
            currentRingtoneUriString = uriString;
            lastRingtoneUriString = uriString;
            ringtonePickerButton.setText(ringtoneInfo.getTitle());
        }
        catch (Exceptions.SettingBaseException settingBaseException)
        {
            // On failure the ringtone fields and button text keep their previous values, and the
            // base class still loads its widgets below.
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, settingBaseException);
        }

        // The base class loads after this view's own values.
        super.loadFromStorage();
    }

    @Override
    protected boolean saveToStorage(CloseViewSpecialReason closeViewSpecialReason)
    {
        boolean result = false;

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // update quick info data, if user changed what he wants to see
        if (AGEphoneProfile.showQuickInfoBubbles())
        {
            // Acts only when the toggle differs from the stored preference, so an unchanged toggle
            // triggers no QuickInfoManager call.
            if (QuickInfoManager.doesUserWantToSeeQuickInfoItems() != showHintsToggleButton.isChecked())
            {
                if (showHintsToggleButton.isChecked())
                {
                    // if current state changed to "display"
                    QuickInfoManager.userWantsToSeeQuickInfoItems(super.getContext());
                }
                else
                {
                    QuickInfoManager.userDoesNotWantToSeeFurtherQuickInfoItems(super.getContext());
                }
            }
        }

        try
        {
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingsUpdateCollection = new ProfileSettings.ProfileSettingsUpdateCollection();

            // The ringtone is queued for the current profile on every save, changed or not, and
            // before the base class saves, so it is written even if super.saveToStorage later
            // returns false.
            profileSettingsUpdateCollection.addOrReplaceProfileSettingUpdate(settingsAccessor.readCurrentProfileUniqueId(),
                    settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_RINGTONE_URI_STRING), currentRingtoneUriString);

            settingsAccessor.writeSettingRegularValuesAsynchronous(profileSettingsUpdateCollection);

            // valueOf needs the widget value and the stored string to match a constant name
            // exactly.
            SipGeneralSettings.DisplayOrientation requestedDisplayOrientation = SipGeneralSettings.DisplayOrientation.valueOf(displayOrientationWidget.getValue());
            // Read before super.saveToStorage so the comparison is against the value stored before
            // this save.
            final SipGeneralSettings.DisplayOrientation currentDisplayOrientation = SipGeneralSettings.DisplayOrientation.valueOf(settingsAccessor
                    .readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_DISPLAY_ORIENTATION));

            if (super.saveToStorage(closeViewSpecialReason))
            {
                if (requestedDisplayOrientation != currentDisplayOrientation)
                {
                    // if display orientation changed, register setting finished listener
                    // which informs ui of display orientation change according to settings

                    settingsAccessor.registerSettingChangesFinishedListener(new SettingsAccessor.SettingChangesFinishedListener()
                    {
                        @Override
                        public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered)
                        {
                            // One-shot listener: clearing remainRegistered removes it after the
                            // first notification, then the UI applies the now-stored orientation.
                            remainRegistered.setToFalse();
                            UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting();
                        }
                    });
                }

                // True only when the base save succeeded; a SettingBaseException leaves it false.
                result = true;
            }
        }
        catch (Exceptions.SettingBaseException settingBaseException)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, settingBaseException);
        }

        return result;
    }

    @Override
    public void setDefaults()
    {
        if (AGEphoneProfile.showQuickInfoBubbles())
        {
            // Default is "show hints", matching differsFromDefaults, which treats an unchecked
            // toggle as non-default.
            showHintsToggleButton.setChecked(true);
        }

        RingTonePlayer.RingtoneInfo ringtoneInfo = RingTonePlayer.getDefaultRingtoneInfo();
        ringtonePickerButton.setText(ringtoneInfo.getTitle());
        // Only the current URI changes; lastRingtoneUriString keeps the loaded value, so
        // hasChanges reports a change when the stored ringtone was not the default.
        currentRingtoneUriString = ringtoneInfo.getUri().toString();

        super.setDefaults();
    }

    @Override
    public boolean hasChanges()
    {
        // True if hints are enabled and the toggle differs from the stored preference, or the
        // ringtone strings differ (two nulls count as equal, one null as different), or the base
        // class has changes.
        return ((AGEphoneProfile.showQuickInfoBubbles() && (QuickInfoManager.doesUserWantToSeeQuickInfoItems() == showHintsToggleButton.isChecked()) == false)) ||
                !(currentRingtoneUriString == null ? lastRingtoneUriString == null : currentRingtoneUriString.equals(lastRingtoneUriString)) || super.hasChanges();
    }

    @Override
    public boolean differsFromDefaults()
    {
        // A null current URI never equals the default URI string, so it counts as differing from
        // defaults.
        return (AGEphoneProfile.showQuickInfoBubbles() && (showHintsToggleButton.isChecked() == false)) ||
                (RingTonePlayer.getDefaultRingtoneInfo().getUri().toString().equals(currentRingtoneUriString) == false) || super.differsFromDefaults();
    }

    @Override
    public void onViewOpen()
    {
        super.onViewOpen();

        // register activity result handler to receive result of the ringtone picker opened by "RingtonePicker"

        ActivityResultManager.registerActivityResultHandler(RINGTONE_PICKER_REQUEST_CODE, this);

        // if quick info item is created, inform it that we are in forefront again
        DisplayOrientationSettingQuickInfoItem.itemGetsVisibleIfApplicable();
    }

    @Override
    public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
    {
        ManagedLog.d(LOG_TAG, "onViewClose");

        if (viewHeader != null)
        {
            viewHeader.unregisterHeaderHandler();
        }
        // Cleared after unregistering; initialize relies on this field, so it is only usable until
        // the view is closed.
        viewHeader = null;

        ActivityResultManager.unregisterActivityResultHandler(RINGTONE_PICKER_REQUEST_CODE, this);

        // if quick info item is created, inform it that we are not in forefront anymore
        DisplayOrientationSettingQuickInfoItem.itemGetsInvisibleIfApplicable();

        return super.onViewClose(closeViewSpecialReason);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Only the ringtone button is routed to this listener.
        if (id == ringtonePickerButton.getId())
        {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The current URI preselects the entry in the picker, and the "silent" choice is not
            // offered.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtoneUriString);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // The result comes back through handleActivityResult, registered for the same request
            // code.
            GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(intent, RINGTONE_PICKER_REQUEST_CODE);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // take over the ringtone picked in the system ringtone picker
        if ((resultCode == android.app.Activity.RESULT_OK) && (data != null) && (data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null))
        {
            currentRingtoneUriString = (data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)).toString();

            if (currentRingtoneUriString != null)
            {
                ringtonePickerButton.setText(RingTonePlayer.getRingtoneInfoOrDefault(currentRingtoneUriString).getTitle());
            }
        }
    }

    /**
     * Resyncs the toggle from the stored preference; does nothing when quick info is disabled for
     * the profile.
     */
    public void reloadShowHintsSetting()
    {
        if (AGEphoneProfile.showQuickInfoBubbles())
        {
            showHintsToggleButton.setChecked(QuickInfoManager.doesUserWantToSeeQuickInfoItems());
        }
    }
}
