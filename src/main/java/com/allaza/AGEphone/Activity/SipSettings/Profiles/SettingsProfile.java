package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement.SettingsProfileView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseViewDynamicButtons;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.AccountStatusView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.ResetSettingsDialog;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NetworkProfileInteraction;
import com.allaza.AGEphone.Helper.Quadruple;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.SipManagerRestartCommandQueue;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SettingsProfile extends SettingsTypeMap implements AccountStatusView.AccountStatusViewDataProvider
{
    private static final String LOG_TAG = "SettingsProfile";

    /**
     * Global profile unique identifier which is used by storage classes to assign settings to this profile
     */
    private ProfileUniqueIdentifier profileUniqueId;

    /**
     * The corresponding profile definition which stores the unique identifier with additional meta data
     * like the profile name by user
     */
    private ProfileDefinition profileDefinition;

    /**
     * The template which is utilized by this profile (matches the profile definitions one)
     */
    private SettingsTemplate settingsTemplate;

    /**
     * Map which provides information about custom states texts for specific ready states
     */
    protected Map<SipServiceState.ReadyState, String> mappingReadyStateToStateText = new HashMap<SipServiceState.ReadyState, String>();

    /**
     * Each entry holds the button text resource id, the activity package name, the activity
     * component name and the result handler, in that order.
     */
    private List<Quadruple<Integer, String, String, ActivityResultManager.ActivityResultHandler>> additionalSettingViews = new LinkedList<Quadruple<Integer, String, String, ActivityResultManager.ActivityResultHandler>>();

    /**
     * This is called from initialize() with this instance, during construction.
     */
    protected abstract SettingsTypeMap getProfileSettings(SettingsTypeMap settingsTypeMap);

    /**
     * This is called during construction. Implementations register entries through
     * registerAdditionalSettingView.
     */
    protected abstract void registerAdditionalSettingViews();

    public abstract boolean isShowAllDeleteSettings();

    protected abstract void onActivation(boolean wasCausedByUser);

    protected abstract void onDeactivation(boolean wasCausedByUser, boolean isDeleted);

    public SettingsProfile(Context context, ProfileDefinition profileDefinition)
    {
        this.profileUniqueId = profileDefinition.getProfileUniqueId();
        this.profileDefinition = profileDefinition;

        // get template by definition template id
        this.settingsTemplate = SettingsTemplateRepository.getTemplate(this.profileDefinition.getTemplateId());
        // The lookup can return null. This method reports the error and continues, so
        // settingsTemplate may still be null afterwards.
        if (settingsTemplate == null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Setting template is not accessible! (profile: %s, template: %s)",
                    this.profileDefinition.getProfileNameByUser(), this.profileDefinition.getTemplateId());
        }

        // This runs inside the constructor, so the subclass overrides called from initialize()
        // execute before the subclass's own field initializers and constructor body. Fields
        // declared in a subclass still hold their default values (null, 0, false) at that point.
        initialize(context);
    }

    /**
     * Perform common initialization, called from within the constructor
     */
    protected void initialize(final Context context)
    {
        // call subclass implementation to initialize the profile settings
        getProfileSettings(this);

        // call subclass implementation to specify settings views
        registerAdditionalSettingViews();

        initDefaultReadyStateToTextMap();
        // This runs after the default ready state texts are filled in. A subclass can replace or
        // add entries in mappingReadyStateToStateText here, and those entries will not be
        // overwritten.
        onInitialization();
    }

    public void dispose()
    {
    }

    private void initDefaultReadyStateToTextMap()
    {
        // The map is cleared before filling, so calling this again drops any subclass-specific
        // texts. When the code is used as a jar library, the map stays empty and every state text
        // is "".
        mappingReadyStateToStateText.clear();

        if (!AGEphoneProfile.usedAsJarLibrary())
        {
            mappingReadyStateToStateText.put(SipServiceState.ReadyState.NOT_READY, StringFormatter.getString(R.string.sip_service_state_text_ready_state_not_ready));
            mappingReadyStateToStateText.put(SipServiceState.ReadyState.TRYING, StringFormatter.getString(R.string.sip_service_state_text_ready_state_trying));
            mappingReadyStateToStateText.put(SipServiceState.ReadyState.READY, StringFormatter.getString(R.string.sip_service_state_text_ready_state_ready));
            mappingReadyStateToStateText.put(SipServiceState.ReadyState.DISABLED, StringFormatter.getString(R.string.sip_service_state_text_ready_state_disabled));
        }
    }

    /**
     * Returns the text describing a specific ready state, as stored in the ready state text map.
     *
     * @param readyState  the ready state to get the text for
     * @return profile specific text for the ready state, empty string if no specific text is specified
     */
    public String getReadyStateText(SipServiceState.ReadyState readyState)
    {
        String result = mappingReadyStateToStateText.get(readyState);
        if (result == null)
        {
            // An unmapped state, or any state when the map is empty, yields "" rather than null.
            result = "";
        }
        return result;
    }

    /**
     * Called at the end of the initialization
     */
    public void onInitialization()
    {
    }

    protected void registerAdditionalSettingView(int buttonTextRessourceId, String activityPackageName,
                                                 String activityComponentName, ActivityResultManager.ActivityResultHandler resultHandler)
    {
        // Entries keep their registration order. Duplicates are not checked, so registering the
        // same activity twice adds two buttons.
        additionalSettingViews.add(new Quadruple<Integer, String, String, ActivityResultManager.ActivityResultHandler>(
                buttonTextRessourceId, activityPackageName, activityComponentName, resultHandler));
    }

    /**
     * Returns information about all additional settings the user can access, with one set per activity
     * @return the list that is filled with additional settings activity button texts and package and component name
     */
    public List<Quadruple<Integer, String, String, ActivityResultManager.ActivityResultHandler>> getAdditionalSettingViewInformation()
    {
        // This returns the internal list itself, not a copy, so changes made by a caller affect
        // this profile.
        return additionalSettingViews;
    }

    /**
     * Called when the account gets activated. Calls the internal onActivation method and in addition, if the activation
     * occurred because of a user interaction and if the profile usage is locked because the current network is outside
     * the preferred networks, offers the user to override the lock and connect anyway.
     * @param wasCausedByUser Defines if the activation was caused by user (true) or by SIP service or account
     *                        (internally, false)
     */
    public void activate(boolean wasCausedByUser)
    {
        // onActivation always runs first. The network lock dialog is offered afterwards, and only
        // for user-caused activations.
        onActivation(wasCausedByUser);

        if (wasCausedByUser)
        {
            if (NetworkProfileInteraction.isProfileUsageLockedBecauseOutsidePreferredNetwork(profileUniqueId))
            {
                showNetworkOverrideDialog();
            }
        }
    }

    /**
     * Called when the account gets deactivated, forwards to the internal onDeactivation method
     * @param wasCausedByUser Defines if the deactivation was caused by user (true) or by SIP service or account
     *                        (internally, false)
     * @param isDeleted Defines whether the profile was deleted
     */
    public void deactivate(boolean wasCausedByUser, boolean isDeleted)
    {
        // This forwards both flags unchanged. isDeleted tells the subclass that the profile is
        // being removed, not just deactivated.
        onDeactivation(wasCausedByUser, isDeleted);
    }

    /**
     * Returns if there are settings for this profile available for the user which do not have default values.
     * Settings which are ignored when resetting settings are not considered
     * @return true if there is at least one value which is not provided by the default template values, false if not
     */
    public boolean doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser()
    {
        ManagedLog.d(LOG_TAG, "Checking if profile uses non default settings...");

        // If reading the settings throws, a warning is reported and false is returned. The context
        // menu then shows the reset button as disabled.
        boolean result = false;
        try
        {
            result = doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser(null);
            ManagedLog.d(LOG_TAG, "result: %b", result);
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }

        return result;
    }

    /**
     * Returns if there are settings for this profile available for the user which do not have default values.
     * Settings which are ignored when resetting settings are not considered
     * @param filledSettingsOutput Collection which is filled with the default values of all settings accessible by
     *                             the user; a new collection is used if null is passed
     * @return true if there is at least one value which is not provided by the default template values, false if not
     * @throws Exceptions.SettingBaseException
     */
    private boolean doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser(ProfileSettings.ProfileSettingsUpdateCollection filledSettingsOutput) throws Exceptions.SettingBaseException
    {
        // retrieve default values
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // Defaults are read for profileUniqueId. After a changed unique id in
        // updateProfileDefinition, this uses the new id.
        ProfileSettings.ProfileSettingsResultCollection defaultValues = settingsAccessor.readProfileSettingDefaultValues(profileUniqueId);

        // retrieve resettable exceptions
        Set<String> ignoredSettingPathsAsStrings = getSetOfIgnoredSettingPathStringsWhenResettingSettings();

        // init collection for final settings
        if (filledSettingsOutput == null)
        {
            filledSettingsOutput = new ProfileSettings.ProfileSettingsUpdateCollection();
        }

        // check values and search for differences to default values
        for (ProfileSettings.ProfileSettingsValue profileSettingsValue : defaultValues)
        {
            // get path, but make sure no sub setting index is used here!
            String path = profileSettingsValue.getPath().getBasicPath().getPathAsString();
            if (!ignoredSettingPathsAsStrings.contains(path))
            {
                filledSettingsOutput.addOrReplaceProfileSettingUpdate(profileUniqueId, profileSettingsValue.getPath(),
                        profileSettingsValue.getValue());
            }
            else
            {
                ManagedLog.d(LOG_TAG, "Skipping setting for \"%s\"", profileSettingsValue.getPath());
            }
        }

        // filledSettingsOutput holds the template defaults for every non-ignored path. The
        // accessor compares them against the stored values, so true means at least one stored
        // value differs from its default.
        return settingsAccessor.hasChangesToRegularValues(filledSettingsOutput);
    }

    /**
     * Overwrites all settings accessible by the user (not ignored when resetting) with their default values
     * @return whether any setting with accessible values for the user was changed (true) or if all settings already
     *          had the default values defined for the template (false)
     * @throws Exceptions.SettingBaseException if an exception occurred
     */
    public boolean deleteAllProfileSettingsAccessibleByTheUser() throws Exceptions.SettingBaseException
    {
        ManagedLog.d(LOG_TAG, "Reverting profile settings to default values...");

        // check if any changes occurred and write prepared settings, which are prepared by
        // doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser, to the database
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // The same collection is first filled by the check and then written. What gets written is
        // therefore exactly the set of non-ignored default values that the check compared.
        ProfileSettings.ProfileSettingsUpdateCollection filledSettings = new ProfileSettings.ProfileSettingsUpdateCollection();
        boolean settingsUseNonDefaultValues = doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser(filledSettings);

        if (settingsUseNonDefaultValues)
        {
            // This write happens only when at least one non-ignored value differs from its
            // default. When nothing differs, nothing is written and false is returned.
            settingsAccessor.writeSettingRegularValuesSynchronous(filledSettings);
        }
        else
        {
            ManagedLog.d(LOG_TAG, "No changes to default values detected!");
        }

        return settingsUseNonDefaultValues;
    }

    /**
     * Update internal copy of the profile definition of the profile, reloads all affected settings
     * (template for instance) and checks for changes made to the profile definition (only logging)
     * @param oldEntry value which was still in place before the update
     * @param newEntry new value which was just updated
     */
    void updateProfileDefinition(ProfileDefinition oldEntry, ProfileDefinition newEntry)
    {
        // check which changes were made to the definition (mainly for debugging/informative purpose)
        boolean listIndexChanged = newEntry.getListIndex() != oldEntry.getListIndex();
        // These comparisons only drive the log output below. The update that follows happens
        // whether or not anything changed.
        boolean profileNameByUserChanged = !newEntry.getProfileNameByUser().equals(oldEntry.getProfileNameByUser());
        boolean profileUniqueIdChanged = !newEntry.getProfileUniqueId().equals(oldEntry.getProfileUniqueId());
        boolean templateIdChanged = !newEntry.getTemplateId().equals(oldEntry.getTemplateId());

        // log changes
        ManagedLog.i(LOG_TAG, "Profile definition changed (%s):", profileUniqueId);
        if (profileUniqueIdChanged)
        {
            ManagedLog.i(LOG_TAG, "profileUniqueId: %s -> %s:", oldEntry.getProfileUniqueId(), newEntry.getProfileUniqueId());
        }
        if (templateIdChanged)
        {
            ManagedLog.i(LOG_TAG, "templateId: %s -> %s:", oldEntry.getTemplateId(), newEntry.getTemplateId());
        }
        if (profileNameByUserChanged)
        {
            ManagedLog.i(LOG_TAG, "profileNameByUser: %s -> %s:", oldEntry.getProfileNameByUser(), newEntry.getProfileNameByUser());
        }
        if (listIndexChanged)
        {
            ManagedLog.i(LOG_TAG, "listIndex: %d -> %d:", oldEntry.getListIndex(), newEntry.getListIndex());
        }

        // update definition and settings which are solely loaded on initialization (like template)
        profileDefinition = newEntry;
        if (profileUniqueIdChanged)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "The profile unique id for a settings profile was changed!");
            // The identifier object is replaced. isActivated() compares by reference, so the
            // result now depends on the repository returning this new instance.
            profileUniqueId = profileDefinition.getProfileUniqueId();
        }
        settingsTemplate = SettingsTemplateRepository.getTemplate(profileDefinition.getTemplateId());
        if (settingsTemplate == null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Setting template is not accessible! (profile: %s, template: %s)", profileDefinition.getProfileNameByUser(), profileDefinition.getTemplateId());
        }
    }

    /**
     * Called when this object has been fully instantiated and optionally opens the quick settings view
     */
    protected void onInstantiated()
    {
        // Check if quick settings view should be opened. In this case: only open if there already is a layout and
        // if there is a quick settings layout specified by the instance itself.
        if (UserInterface.isLayoutLoadingCompleted())
        {
            // A layout id of 0 means the subclass has no quick settings, so nothing is opened.
            if (getQuickSettingsLayoutId() != 0)
            {
                // The settings tab is opened first, so the quick settings sub view appears on that
                // tab.
                if (UserInterface.getCurrentTabType() != CustomTabHost.TabType.SETTINGS)
                {
                    UserInterface.openView(CustomTabHost.TabType.SETTINGS);
                }

                // Setup bundle with information that no conformation dialog should be shown
                Bundle additionalInitializationData = new Bundle();
                // With this flag set, the quick settings view is told not to show its confirmation
                // dialog.
                additionalInitializationData.putBoolean("skipConformationDialog", true);

                // extract user id and domain from the profile name and pass them to the quick settings as presets
                String userId = null;
                String domain = null;
                String profileName = profileDefinition.getProfileNameByUser();
                Pattern userIdAndDomainPattern = Pattern.compile("([a-zA-Z0-9._\\-\\s]+)@([a-zA-Z0-9.:-]+)");
                Matcher userIdAndDomainMatcher = userIdAndDomainPattern.matcher(profileName);
                if (userIdAndDomainMatcher.find() && userIdAndDomainMatcher.groupCount() == 2)
                {
                    userId = userIdAndDomainMatcher.group(1);
                    domain = userIdAndDomainMatcher.group(2);
                }
                else if (profileName.matches("[a-zA-Z0-9]+.*\\.[a-zA-Z0-9]+.*"))
                {
                    domain = profileName;
                }

                // Null presets are stored as null values under these keys. The receiving settings
                // view has to use exactly these key strings, including "skipConformationDialog".
                additionalInitializationData.putString("userIdPreset", userId);
                additionalInitializationData.putString("domainPreset", domain);

                // open quick settings view with the presets
                SettingsSubView.showSettingsSubView(getQuickSettingsLayoutId(), this.profileUniqueId, additionalInitializationData);
            }
        }
    }

    public void addOptionsToProfileManagementContextMenu(final SettingsProfileView.ProfileManagementProfileContextMenuBuilder contextMenuBuilder)
    {
        addCommonOptionsToProfileManagementContextMenu(contextMenuBuilder);
    }

    /**
     * Adds common options to the profile management view, calls several methods to enable related subclasses
     * to specialize the content
     * @param contextMenuBuilder the context menu builder used to add button information and set up related data
     */
    protected void addCommonOptionsToProfileManagementContextMenu(final SettingsProfileView.ProfileManagementProfileContextMenuBuilder contextMenuBuilder)
    {
        // check if derived classes have the quick and detailed settings defined and depending on this,
        // show the same or different buttons
        int quickSettingLayoutId = getQuickSettingsLayoutId();
        int detailedSettingLayoutId = getDetailedSettingsLayoutId();
        // A layout id of 0 means "not available". With both layouts present the labels are "quick
        // settings" and "details". With only one present, that button is labelled "settings".
        boolean hasQuickSettings = quickSettingLayoutId != 0;
        boolean hasDetailedSettings = detailedSettingLayoutId != 0;

        if (hasQuickSettings)
        {
            contextMenuBuilder.addContextMenuButton(hasDetailedSettings ? R.string.quick_settings : R.string.settings, new View.OnClickListener()
            {
                // The click is wrapped in interaction entry and exit calls so that user actions
                // are recorded around the view change.
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Quick settings button activated");
                    // The layout id is read again at click time rather than using the value
                    // captured when the menu was built.
                    SettingsSubView.showSettingsSubView(getQuickSettingsLayoutId(), getUniqueProfileIdentifier());
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        }

        if (hasDetailedSettings)
        {
            contextMenuBuilder.addContextMenuButton(hasQuickSettings ? R.string.details : R.string.settings, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Detailed settings button activated");
                    SettingsSubView.showSettingsSubView(getDetailedSettingsLayoutId(), getUniqueProfileIdentifier());
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });

            // The reset option appears only when detailed settings exist. It is enabled only if a
            // non-ignored setting differs from its default, and this check reads the settings
            // every time the menu is built.
            if (doesProfileHaveNonDefaultSettingValuesAccessibleByTheUser())
            {
                contextMenuBuilder.addContextMenuButton(R.string.reset_all_settings, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Revert settings button activated");
                        ResetSettingsDialog.show(profileUniqueId);
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                });
            }
            else
            {
                // The disabled button still appears, so the menu layout stays the same whether or
                // not a reset is possible.
                contextMenuBuilder.addContextMenuDisabledButton(R.string.reset_all_settings);
            }
        }
    }

    public void addProfileSpecificOptionMenuEntries(Menu menu, CustomTabHost.TabType currentTabType)
    {
        // nothing to do here, as the base class has no default option menu entries at the moment,
        // just leave it empty
    }

    /**
     * Add all profile related buttons which allow the user to open the settings of this profile.
     * @param buttonProvider the button provider which allow the user to add dynamic buttons for the view
     */
    public void addProfileSpecificButtonsToSettingBaseView(SettingsBaseViewDynamicButtons.ButtonProvider buttonProvider)
    {
        addCommonProfileSpecificButtonsToSettingBaseView(buttonProvider);
    }

    /**
     * Adds common profile specific button to the settings base view, calls several methods to enable related
     * subclasses to specialize the content
     * @param buttonProvider the button provider which allow the user to add dynamic buttons for the view
     */
    public void addCommonProfileSpecificButtonsToSettingBaseView(SettingsBaseViewDynamicButtons.ButtonProvider buttonProvider)
    {
        // check if derived classes have the quick and detailed settings defined and depending on this,
        // show the same or different buttons
        int quickSettingLayoutId = getQuickSettingsLayoutId();
        int detailedSettingLayoutId = getDetailedSettingsLayoutId();
        // These are the same labelling rules as in the context menu: a layout id of 0 means
        // unavailable, and one available view is labelled "settings".
        boolean hasQuickSettings = quickSettingLayoutId != 0;
        boolean hasDetailedSettings = detailedSettingLayoutId != 0;

        if (hasQuickSettings)
        {
            buttonProvider.addQuickSettingsButton(hasDetailedSettings ? R.string.quick_settings : R.string.settings);
        }

        if (hasDetailedSettings)
        {
            buttonProvider.addDetailedSettingsButton(hasQuickSettings ? R.string.details : R.string.settings);
        }
    }

    /**
     * Retrieve a string of all settings of this profile, with all personal information removed.
     *
     * @return The generated string
     */
    public String writeSettingsToStringWithoutPersonalData()
    {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        return settingsAccessor.readProfileSettingsWithoutPersonalDataToString(profileUniqueId);
    }

    /**
     * Provides information on whether the account should register with the server or if this should be prevented

     * @return true if account should register, false if not
     */
    public boolean shouldAccountGetRegistered()
    {
        // By default every profile registers. A subclass returns false to prevent registration.
        return true;
    }
    /**
     * Defines if the profile wants the uri displayed on the AccountStatusView
     *
     * @return true if profile wants to specify the uri displayed ot false if the standart URI should be displayed
     * instead
     */
    public boolean overrideAccountStatusDisplayAccountUri()
    {
        return false;
    }

    /**
     * Defines if the profile wants the short name displayed on the AccountStatusView
     *
     * @return true if profile wants to specify the short name displayed ot false if the standart short name should be
     * displayed instead
     */
    public boolean overrideAccountStatusDisplayAccountShortName()
    {
        return false;
    }

    /**
     * Defines if the profile wants the state displayed on the AccountStatusView
     *
     * @return true if profile wants to specify the state displayed ot false if the standart state should be displayed
     *         instead
     */
    public boolean overrideAccountStatusDisplayAccountState()
    {
        return false;
    }

    @Override
    public String getActiveAccountUri()
    {
        // The profile name set by the user is reported as the account URI.
        return getProfileNameByUser();
    }

    @Override
    @Deprecated
    public boolean isEmpty()
    {
        return super.isEmpty();
    }

    @Override
    public boolean providesCustomAccountReadyStateIcon()
    {
        return false;
    }

    @Override
    public int getCustomAccountReadyStateIconRessourceId()
    {
        // This is only used when providesCustomAccountReadyStateIcon() returns true. 0 means no
        // custom icon.
        return 0;
    }

    public boolean allowShowingErrorAssistant(Intent errorIntent)
    {
        return true;
    }

    /**
     * Restarts the SIP service which leads to several subclass specific actions like connecting or disconnecting
     * or in general, enabling or disabling the account.
     * @param wasCausedByUser whether the request to reconnect was made by user interaction (true) or
     *                        internally (false)
     * @return whether the request was successfully executed (true) or not (false)
     */
    public boolean conductReconnect(boolean wasCausedByUser)
    {
        // check if this account can actually try to trigger the SIP service for synchronizing
        // the account state or if another account is currently the main profile
        boolean reconnectConducted;
        // A reconnect is possible only for the current profile. Any other profile returns false
        // and sends no command. Because this profile is the current one, the "current profile"
        // lock checks below refer to this profile.
        if (isActivated())
        {
            boolean triggerReconnectAttempt = true;
            reconnectConducted = true;

            // check whether a restart of the SIP service is prohibited by a network lock, although
            // the user tries to reconnect. If so, ask the user if he wants to override the network
            // lock and reconnect anyway
            if (wasCausedByUser)
            {
                // There are two user cases. If the account is DISABLED because of a network lock,
                // only the dialog is shown, no restart happens and false is returned. If the
                // account is not disabled but the profile is network locking, the user already
                // overrode the lock, so the override reason is sent again without asking. The
                // plain restart is skipped in both cases.
                if (GlobalClassAccess.getAccountManager().getReadyState() == SipServiceState.ReadyState.DISABLED)
                {
                    // a normal reconnect is not suitable if the current account state is 'disabled'
                    // and the reason is a network lock, because in this case the user
                    // must first really decide if the account should be reconnected or not
                    if (NetworkProfileInteraction.isCurrentProfileUsageLockedBecauseOutsidePreferredNetwork())
                    {
                        ManagedLog.i(LOG_TAG, "User wants to reconnect but account is locked because of the current network environment, " +
                                "showing dialog to let user confirm...");
                        triggerReconnectAttempt = false;
                        reconnectConducted = false;
                        showNetworkOverrideDialog();
                    }
                }
                else
                {
                    // the account is not disabled although the profile would be network locked, so the user has
                    // already overridden the lock; restart with the override reason without asking again
                    if (NetworkProfileInteraction.isCurrentProfileLockingUsageOutsidePreferredNetwork())
                    {
                        ManagedLog.i(LOG_TAG, "User wants to reconnect an account that would be network locked, " +
                                "but user already has overridden the lock, will not ask again...");
                        triggerReconnectAttempt = false;
                        GlobalClassAccess.getServiceConnector().
                                sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason.OVERRIDE_DISABLED_STATE_NETWORK_LOCK);
                    }
                }
            }

            if (triggerReconnectAttempt)
            {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart();
            }
        }
        else
        {
            ManagedLog.w(LOG_TAG, "Cannot reconnect inactive account");
            reconnectConducted = false;
        }
        return reconnectConducted;
    }

    /**
     * Show dialog informing the user that the current profile has access restricted to connecting/using
     * outside preferred networks and ask the user if he wants to override the lock and connect anyway.
     * If he user agrees, force reconnect to reset service state.
     */
    private void showNetworkOverrideDialog()
    {
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
        messageBoxData.titleResourceId = R.string.override_network_lock_dialog_title;
        messageBoxData.messageResourceId = R.string.override_network_lock_dialog_description;
        messageBoxData.negativeButtonTextResourceId = R.string.override_network_lock_dialog_button_cancel;
        messageBoxData.positiveButtonTextResourceId = R.string.override_network_lock_dialog_button_confirm;
        // Only the confirm button gets a listener. Cancelling sends no restart and leaves the lock
        // in place.
        messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Restarting service by overriding network lock");
                // The override reason lets the service restart even though the account is DISABLED
                // by the network lock.
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason.OVERRIDE_DISABLED_STATE_NETWORK_LOCK);
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };

        DialogManager.showMessageBox(messageBoxData);
    }

    /**
     * Override and return view ressource identifier for the layout which should be used if the quick settings
     * are opened
     * @return view ressource id, by default 0 to indicate no quick settings are available by default
     */
    public int getQuickSettingsLayoutId()
    {
        return 0;
    }

    /**
     * Override and return view ressource identifier for the layout which should be used if the detailed settings
     * for the protocol are opened
     * @return view ressource id, by default 0 to indicate no detailed settings are available by default
     */
    public int getDetailedSettingsLayoutId()
    {
        return 0;
    }

    /**
     * Override and return view ressource identifier for the layout which should be used if the multi line
     * context dialog for this protocol is opened
     * @return view ressource id, returns standard dialog by default
     */
    public int getMultiLineConversationDialogLayoutId()
    {
        // This is the shared default layout. Protocol-specific profiles override it to use their
        // own dialog.
        return R.layout.dialog_multi_line_context_menu;
    }

    /**
     * Override and return view ressource identifier for the layout which should be used if the new call line
     * context menu for this protocol is opened
     * @return view ressource id, returns standard dialog by default
     */
    public int getNewCallLineContextMenuLayoutId()
    {
        return R.layout.dialog_new_call_context_menu;
    }

    public int getProfileThemeColorId()
    {
        return R.color.profile_default_theme_color;
    }

    public int getHeaderThemeColorId()
    {
        return R.color.view_header_button_color_default;
    }

    /**
     * Override and return view ressource identifier for the layout which should be used if the context menu
     * for friend buttons is opened
     * @return view ressource id, returns standard dialog by default
     */
    public int getFriendButtonContextMenuLayoutId()
    {
        return R.layout.dialog_friend_button_context_menu;
    }

    public boolean isActivated()
    {
        // This compares references with ==, so it is true only when the repository returns this
        // same identifier instance. Keep profileUniqueId and the repository's current id as the
        // same object.
        return profileUniqueId == SettingsProfileRepository.getCurrentProfileUniqueId();
    }

    public ProfileUniqueIdentifier getUniqueProfileIdentifier()
    {
        return profileUniqueId;
    }

    public ProfileDefinition getProfileDefinition()
    {
        return profileDefinition;
    }

    public String getProfileNameByUser()
    {
        return profileDefinition.getProfileNameByUser();
    }

    public String getTemplateId()
    {
        return profileDefinition.getTemplateId();
    }

    public int getTemplateIconResourceId()
    {
        // This depends on settingsTemplate, which is null if the template lookup failed.
        return settingsTemplate.getTemplateIconResourceId();
    }

    public String getTemplateName()
    {
        return settingsTemplate.getTemplateName();
    }

    public int getListIndex()
    {
        return profileDefinition.getListIndex();
    }

    /**
     * As not all profiles have super special account screen infos, this can be used by subclasses to just make use of
     * a common implementation
     * @return the generated account screen information
     */
    public String getAccountScreenInfo()
    {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // retrieve whether displaying the user id or the domain is denied
        boolean denyDisplayUserId = false;
        boolean denyDisplayDomain = false;
        // Both flags are read through the current-profile queries; no profile id is passed. If
        // reading fails, both flags fall back to false, so user id and domain may both be shown.
        try
        {
            // query the setting to use their predefined paths
            IndexedPath denyDisplayUserIdPath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_DENY_DISPLAY_USER_ID);
            IndexedPath denyDisplayDomainPath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_DENY_DISPLAY_DOMAIN);

            ProfileSettings.CurrentProfileSettingsQueryForValueCollection currentProfileSettingsQuery = new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(settingsAccessor);

            currentProfileSettingsQuery.addCurrentProfileSettingQueryForValue(denyDisplayUserIdPath);
            currentProfileSettingsQuery.addCurrentProfileSettingQueryForValue(denyDisplayDomainPath);

            ProfileSettings.CurrentProfileSettingsResultCollection results = new ProfileSettings.CurrentProfileSettingsResultCollection(currentProfileSettingsQuery, settingsAccessor);

            denyDisplayUserId = results.getBooleanValue(denyDisplayUserIdPath);
            denyDisplayDomain = results.getBooleanValue(denyDisplayDomainPath);
        }
        catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            denyDisplayUserId = false;
            denyDisplayDomain = false;
        }

        // The deny flags decide what is shown. The overload builds the text and can be overridden
        // by subclasses.
        return getAccountScreenInfo(denyDisplayUserId, denyDisplayDomain);
    }

    /**
     * As not all profiles have super special account screen infos, this can be used by subclasses to just make use of
     * a common implementation, used because "getAccountScreenInfo" with no parameters needs to be public for an
     * interface at the moment and differs.
     * @param denyDisplayUserId true if ID should not be displayed, false otherwise
     * @param denyDisplayDomain true if domain should not be displayed, false otherwise
     * @return the generated account screen information
     */
    protected String getAccountScreenInfo(boolean denyDisplayUserId, boolean denyDisplayDomain)
    {
        // create a settings helper for account information
        String result = "";
        // User id and domain come from the current account settings. No profile id is passed here.
        CurrentAccountSettings currentAccountSettings = new CurrentAccountSettings(ApplicationBase.getSettingsAccessor());

        String userId = currentAccountSettings.getUserId();
        String domain = currentAccountSettings.getDomain();

        if (!denyDisplayUserId && !denyDisplayDomain && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain))
        {
            // All is allowed and two valid values. So just show full user@domain
            result = userId + "@" + domain;
        }
        else if (!denyDisplayUserId && !TextUtils.isEmpty(userId))
        {
            // Only the userId should be displayed
            result = userId;
        }
        else if (!denyDisplayDomain && !TextUtils.isEmpty(domain))
        {
            // Only the domain should be displayed --> use that one
            result = domain;
        }
        else
        {
            // This profile has no user/domain either the values should not been set
            if (profileDefinition != null)
            {
                result = profileDefinition.getProfileNameByUser();
            }
            else
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "No profile definition");
            }
        }

        return result;
    }

    /**
     * Returns the information that should be displayed on the profile screen
     *
     * @return array of strings with at least the profile name by user and the account screen info if this is not empty
     * and not the same as the profile name by user
     */
    public String[] getProfileScreenInfo()
    {
        List<String> result = new ArrayList<String>();

        String accountScreenInfo = getAccountScreenInfo();
        String profileId = getProfileNameByUser();
        // The profile name is always the first element, so the array never has fewer than one
        // entry.
        result.add(profileId);

        if (!TextUtils.isEmpty(accountScreenInfo) && !accountScreenInfo.equals(profileId))
        {
            result.add(accountScreenInfo);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Override and return additional setting paths which should be ignored/not reset to their default values
     * e.g. because they are set during runtime.
     * @return Set of paths which are ignored by the current settings profile when resetting settings
     */
    protected Set<SettingPaths.ProfileSettingPath> getSetOfIgnoredSettingPathsWhenResettingSettings()
    {
        // The default is an empty set, so every setting is reset. Subclasses override this to keep
        // values that are set at runtime.
        Set<SettingPaths.ProfileSettingPath>  ignoredSettingPaths = new HashSet<SettingPaths.ProfileSettingPath>();

        return ignoredSettingPaths;
    }

    /**
     * Return additional setting paths as strings which should be ignored/not reset to their default values
     * e.g. because they are set during runtime.
     * @return Set of paths which are ignored by the current settings profile when resetting settings
     */
    public Set<String>  getSetOfIgnoredSettingPathStringsWhenResettingSettings()
    {
        // The paths are turned into strings because the reset logic compares them with basic path
        // strings. A new set is built on each call.
        Set<SettingPaths.ProfileSettingPath> ignoredSettingPathsWhenResettingSettings = getSetOfIgnoredSettingPathsWhenResettingSettings();
        Set<String>  ignoredSettingPathsWhenResettingSettingsStrings = new HashSet<String>();
        for (SettingPaths.ProfileSettingPath profileSettingPath : ignoredSettingPathsWhenResettingSettings)
        {
            // getPath() yields the basic path string that the reset check compares against.
            ignoredSettingPathsWhenResettingSettingsStrings.add(profileSettingPath.getPath());
        }
        return ignoredSettingPathsWhenResettingSettingsStrings;
    }
}
