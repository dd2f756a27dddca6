/*
 * Settings profile for a card-based SIP account whose account settings are filled in from a login
 * service, using a stored login code and PIN. On activation it loads the code and PIN from profile
 * settings and sends a login request through the login client. The result can arrive through the
 * client's callback or from the activation activity's result. A success writes the server-supplied
 * domain, user ID, password, registrar, proxy and display name into the profile's account
 * settings; a failure resets them to their template defaults. Code, PIN and validity are kept both
 * in fields and in three profile-specific settings paths, and service events and library restarts
 * change validity or resend the request.
 */
package com.allaza.AGEphone.Brastel;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.ApplicationStatus.ApplicationAccountStatus;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.DefaultSettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTypeMap;
import com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement.SettingsProfileView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseViewDynamicButtons;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Messaging.MessagingTypes;
import com.allaza.AGEphone.Messaging.ServiceEventIntent;
import com.allaza.AGEphone.Service.SipManagerRestartCommandQueue;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Database.UnencryptedSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneBase.R;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * holds Brastel specific features and setting details
 */
public class BrastelSettingsProfile extends SettingsProfile implements
        BrastelLoginClient.BrastelLoginResultHandler, ActivityResultManager.ActivityResultHandler,
        AGEphone.LibraryRestartListener,
        ApplicationAccountStatus.AccountStatusViewCustomAccountStateProvider,
        ApplicationAccountStatus.AccountStatusViewCustomAccountIconProvider,
        ActivityBroadcastReceiver.CustomServiceEventHandler,
        AGEphone.StartupCompletedCallback {

    /**
     * Intent extra key that carries the profile's unique identifier string to the activation
     * activity; startCardActivationActivity sets it on every launch.
     */
    public static final String BRASTEL_ACTIVITY_EXTRA_PROFILE_UNIQUE_ID = "uniqueProfileIdentifier";
    /**
     * Intent extra key that carries the boolean asking the activation screen to delete login
     * information. The switch-activation-code buttons pass true and every other launch passes
     * false.
     */
    public static final String BRASTEL_ACTIVITY_EXTRA_DELETE_LOGIN_INFORMATION = "deleteLoginInformation";
    public static final String UNIQUE_PROFILE_IDENTIFIER = "Brastel";
    /**
     * Empty defaults for code and PIN. With both empty, hasStoredLoginInformation returns false
     * and onActivation sends no login request.
     */
    public static final String DEFAULT_LOGIN_CODE = "";
    public static final String DEFAULT_LOGIN_PIN = "";
    /**
     * Request code taken once, when the class is initialized, and shared by all instances.
     * startCardActivationActivity registers this profile under it, and handleActivityResult
     * unregisters it again.
     */
    public static final int BRASTEL_ACTIVITY_REQUEST_CODE = ActivityResultManager.getNextUniqueRequestCode();
    private static final String LOG_TAG = "BrastelSettingsProfile";
    private static final boolean DEFAULT_LOGIN_IS_VALID = false;
    private static final long serialVersionUID = -5954132076958076156L;
    /**
     * Client that sends and cancels login requests. onActivation creates a new one and
     * onDeactivation sets it to null. While it is null, handleActivityResult and
     * onLibraryRestarted skip their requests and conductReconnect opens the activation screen
     * instead.
     */
    private BrastelLoginClient brastelLoginClient;
    /**
     * In-memory copies of the values stored under the profile-specific paths. storeActivationData
     * and storeActivationValidity update a field and write its setting together, so the two stay
     * in step.
     */
    private String loginCode = DEFAULT_LOGIN_CODE;
    private String loginPin = DEFAULT_LOGIN_PIN;
    private boolean loginIsValid = DEFAULT_LOGIN_IS_VALID;

    /**
     * Paths of the six account settings that a successful login overwrites and
     * resetAccountSettings restores. onInitialization resolves them; if resolution throws, the
     * paths not yet reached stay null.
     */
    private IndexedPath indexedPathAccountDomain;
    private IndexedPath indexedPathAccountUserId;
    private IndexedPath indexedPathAccountPassword;
    private IndexedPath indexedPathAccountRegistrar;
    private IndexedPath indexedPathAccountProxy;
    private IndexedPath indexedPathAccountDisplayName;

    /**
     * Maps each stored result type (login code, PIN, result code) to its settings path, so the
     * store and load helpers can turn enum keys into paths. Only these three keys have entries.
     */
    private Map<BrastelLoginClient.BrastelResultType, IndexedPath> mappingBrastelSettingPaths;
    /**
     * Failure dialog to dismiss when a new failure dialog is shown or the profile is deactivated.
     * The dialogs' dismiss listeners set it back to null.
     */
    private Dialog activeDialog = null;

    /**
     * The fields stay at their defaults until onInitialization resolves the settings paths and
     * onActivation loads the login data.
     */
    public BrastelSettingsProfile(Context applicationContext, ProfileDefinition profileDefinition) {
        super(applicationContext, profileDefinition);
    }

    /**
     * Fills the ready-state text map inherited from the base class, then resolves the settings
     * paths. NOT_READY and DISABLED share the same text. A SettingBaseException is reported as a
     * critical error, and the paths and mapping after the failing call stay unset.
     */
    @Override
    public void onInitialization() {
        // create state to state text mapping
        mappingReadyStateToStateText.clear();
        mappingReadyStateToStateText.put(SipServiceState.ReadyState.NOT_READY,
                StringFormatter.getString(R.string.not_ready));
        mappingReadyStateToStateText.put(SipServiceState.ReadyState.TRYING,
                StringFormatter.getString(R.string.sip_service_state_text_ready_state_trying));
        mappingReadyStateToStateText.put(SipServiceState.ReadyState.READY,
                StringFormatter.getString(R.string.sip_service_state_text_ready_state_ready));
        mappingReadyStateToStateText.put(SipServiceState.ReadyState.DISABLED,
                StringFormatter.getString(R.string.not_ready));

        // Six account paths are resolved first and the three profile-specific paths after them, so
        // a failure among the account paths also leaves the mapping unset.
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        try {
            // store paths for settings which will be changed as result of the card validation
            this.indexedPathAccountDomain = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN);
            this.indexedPathAccountUserId = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID);
            this.indexedPathAccountPassword = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD);
            this.indexedPathAccountRegistrar = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTRAR);
            this.indexedPathAccountProxy = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PROXY);
            this.indexedPathAccountDisplayName = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_DISPLAY_NAME);

            mappingBrastelSettingPaths = new HashMap<BrastelLoginClient.BrastelResultType, IndexedPath>();
            mappingBrastelSettingPaths.put(
                    BrastelLoginClient.BrastelResultType.LOGIN_CODE,
                    settingsAccessor.getIndexedPath("Profile/BrastelSpecific/LoginCode"));
            mappingBrastelSettingPaths.put(
                    BrastelLoginClient.BrastelResultType.LOGIN_PIN,
                    settingsAccessor.getIndexedPath("Profile/BrastelSpecific/LoginPin"));
            mappingBrastelSettingPaths.put(
                    BrastelLoginClient.BrastelResultType.RESULT_CODE,
                    settingsAccessor.getIndexedPath("Profile/BrastelSpecific/ResultCode"));
            // Wrapping the map after the three puts freezes the mapping, so no other code can add
            // or replace paths later.
            mappingBrastelSettingPaths = Collections.unmodifiableMap(mappingBrastelSettingPaths);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
    }

    /**
     * After the base class has finished, opens the activation screen without asking it to delete
     * login data. This happens only once the user interface layout has finished loading; otherwise
     * nothing is launched here.
     */
    @Override
    protected void onInstantiated() {
        super.onInstantiated();
        // check all conditions for showing the card activation screen automatically
        if (UserInterface.isLayoutLoadingCompleted()) {
            startCardActivationActivity(false);
        }
    }

    /**
     * Adds one activation button whose label and action depend on whether login data is stored,
     * then the base class's common options. With a stored code or PIN, the button opens the
     * activation screen with the delete flag set; without one, it opens the screen normally.
     */
    @Override
    public void addOptionsToProfileManagementContextMenu(
            SettingsProfileView.ProfileManagementProfileContextMenuBuilder contextMenuBuilder) {

        if (hasStoredLoginInformation()) {
            contextMenuBuilder.addContextMenuButton(R.string.switch_activation_code,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each click is wrapped in matching entry and exit calls so the
                            // interaction monitor sees a complete user interaction.
                            InteractionMonitoring.interactionEntry(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER,
                                    "Switch activation code button activated");
                            startCardActivationActivity(true);
                            InteractionMonitoring.interactionExit(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER);
                        }
                    });
        } else {
            contextMenuBuilder.addContextMenuButton(R.string.open_activation_screen,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InteractionMonitoring.interactionEntry(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER,
                                    "Show card activation button activated");
                            startCardActivationActivity(false);
                            InteractionMonitoring.interactionExit(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER);
                        }
                    });
        }

        super.addCommonOptionsToProfileManagementContextMenu(contextMenuBuilder);
    }

    /**
     * Makes the same choice as the context menu, but for the settings base view's dynamic buttons,
     * and then adds the base class's common buttons.
     */
    @Override
    public void addProfileSpecificButtonsToSettingBaseView(
            SettingsBaseViewDynamicButtons.ButtonProvider buttonProvider) {

        if (hasStoredLoginInformation()) {
            buttonProvider.addButton(R.string.switch_activation_code,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InteractionMonitoring.interactionEntry(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER,
                                    "Switch activation code button activated");
                            startCardActivationActivity(true);
                            InteractionMonitoring.interactionExit(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER);
                        }
                    });
        } else {
            buttonProvider.addButton(R.string.open_activation_screen,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InteractionMonitoring.interactionEntry(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER,
                                    "Show card activation button activated");
                            startCardActivationActivity(false);
                            InteractionMonitoring.interactionExit(LOG_TAG,
                                    InteractionMonitoring.InteractionSource.USER);
                        }
                    });
        }

        super.addCommonProfileSpecificButtonsToSettingBaseView(buttonProvider);
    }

    /**
     * Stores the code and PIN passed back from the first-start view, writing both to the fields
     * and, synchronously, to settings. No login request is sent from here.
     */
    void handleFirstStartViewResult(String loginCode, String loginPin) {
        storeActivationData(loginCode, loginPin);
    }

    /**
     * Turns off the detailed account settings display, because these account fields are written by
     * handleAndApplyLoginResult. Returns the same mapping object it received, after changing it.
     */
    @Override
    protected SettingsTypeMap getProfileSettings(SettingsTypeMap settingsMapping) {
        // hide some settings which are not necessary in Brastel Card
        settingsMapping.setShowDetailedAccountSettings(false);
        return settingsMapping;
    }

    /**
     * Registers the activation activity as an extra settings view, identified by this
     * application's package name and the activity's class name, with this profile as the handler.
     */
    @Override
    protected void registerAdditionalSettingViews() {
        // add activation settings view
        registerAdditionalSettingView(R.string.open_activation_screen, ApplicationBase.getContext().getPackageName(),
                BrastelCardActivation.class.getName(), this);
    }

    /**
     * When the profile is not being deleted, its account settings go back to their defaults before
     * the base class deactivates it. On deletion they are left untouched.
     */
    @Override
    public void deactivate(boolean causedByUser, boolean isDeleting) {
        if (!isDeleting) {
            resetAccountSettings();
        }

        super.deactivate(causedByUser, isDeleting);
    }

    /**
     * Reads the template default values for the six account paths and writes them back as regular
     * values. Any SettingBaseException is reported as a critical error, and nothing is written in
     * that case.
     */
    private void resetAccountSettings() {
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            ProfileUniqueIdentifier profileUniqueId = getUniqueProfileIdentifier();

            // retrieve default values for all settings paths required when activation fails
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountDomain);
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountUserId);
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountPassword);
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountRegistrar);
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountProxy);
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountDisplayName);
            ProfileSettings.ProfileSettingsResultCollection defaultValues =
                    settingsAccessor.readProfileSettingDefaultValues(profileSettingQueries);

            // write back the default values for all settings paths
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate
                    = new ProfileSettings.ProfileSettingsUpdateCollection();
            profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountDomain,
                    defaultValues.getStringValue(profileUniqueId, indexedPathAccountDomain));
            profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountUserId,
                    defaultValues.getStringValue(profileUniqueId, indexedPathAccountUserId));
            profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountPassword,
                    defaultValues.getStringValue(profileUniqueId, indexedPathAccountPassword));
            profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountRegistrar,
                    defaultValues.getStringValue(profileUniqueId, indexedPathAccountRegistrar));
            profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountProxy,
                    defaultValues.getStringValue(profileUniqueId, indexedPathAccountProxy));
            profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountDisplayName,
                    defaultValues.getStringValue(profileUniqueId, indexedPathAccountDisplayName));

            // The write is asynchronous, so it may finish after this method returns.
            settingsAccessor.writeSettingRegularValuesAsynchronous(profileSettingsToUpdate);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }
    }

    /**
     * Synchronized together with onDeactivation, so creating and tearing down the login client
     * cannot interleave on this instance. It cancels any pending request, creates a new client and
     * marks the activation invalid. If the in-memory code is empty it loads the stored login data.
     * It then sends a login request, or, for a user-triggered activation with no data, opens the
     * activation screen.
     */
    @Override
    protected synchronized void onActivation(boolean causedByUser) {
        if (brastelLoginClient != null) {
            brastelLoginClient.cancelLoginRequest();
        }
        brastelLoginClient = new BrastelLoginClient();
        // Validity is cleared before any request, so the status stays not-ready until a successful
        // result calls storeActivationValidity(true).
        storeActivationValidity(false);

        // get current login data from settings
        Map<Enum<BrastelLoginClient.BrastelResultType>, Object> settings =
                new HashMap<Enum<BrastelLoginClient.BrastelResultType>, Object>();
        boolean loadSettings = false;
        // Each key is put with an empty placeholder to name a setting to read;
        // loadBrastelSpecificSettings then replaces each placeholder with the stored string.
        if (loginCode.equals("")) {
            settings.put(BrastelLoginClient.BrastelResultType.LOGIN_CODE, "");
            loadSettings = true;
        }
        if (loginCode.equals("")) {
            settings.put(BrastelLoginClient.BrastelResultType.LOGIN_PIN, "");
            loadSettings = true;
        }
        if (loadSettings) {
            loadBrastelSpecificSettings(settings);
            // The loaded values come back as Object and are cast to String. If loading threw, the
            // empty placeholders are what get assigned.
            loginCode = (String) settings.get(BrastelLoginClient.BrastelResultType.LOGIN_CODE);
            loginPin = (String) settings.get(BrastelLoginClient.BrastelResultType.LOGIN_PIN);
        }

        // if there are saved login data, then request the server data
        if ((loginCode.length() + loginPin.length()) != 0) {
            ManagedLog.debugPrint(LOG_TAG, "sendLoginRequest");
            brastelLoginClient.sendLoginRequest(loginCode, loginPin, this);
        } else {
            ManagedLog.debugPrint(LOG_TAG, "DO NOT sendLoginRequest, wasCausedByUser: %b", causedByUser);
            if (causedByUser) {
                startCardActivationActivity(false);
            }
        }

        // The restart listener and the custom service-event handler are registered only when the
        // main activity already exists. onDeactivation removes both without that check.
        if (GlobalClassAccess.getMainActivity().isInstantiated()) {
            GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);
            ActivityBroadcastReceiver.addCustomIntentHandler(this);
        }
    }

    /**
     * Returns true only when the language of the device's configured locale is "ja"; an English
     * locale, for example, gives false.
     */
    private boolean shouldRegisterForAds() {
        final String japaneseLanguageString = "ja";
        return ApplicationBase.getContext().getResources().getConfiguration().locale.getLanguage().equals(japaneseLanguageString);
    }

    /**
     * Startup completion needs no action for this profile.
     */
    @Override
    public void onActivityStartupCompleted() {
    }

    /**
     * Removes both listeners, cancels and drops the login client, and dismisses any failure
     * dialog. It marks the activation invalid unless the profile is being deleted.
     */
    @Override
    protected synchronized void onDeactivation(boolean causedByUser, boolean isDeleting) {
        ActivityBroadcastReceiver.removeCustomIntentHandler(this);
        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);

        if (brastelLoginClient != null) {
            brastelLoginClient.cancelLoginRequest();
            brastelLoginClient = null;
        }
        hideDialogForFailedActivationIfExists();

        if (!isDeleting) {
            storeActivationValidity(false);
        }
    }

    /**
     * Layout resource used for this profile's detailed settings view.
     */
    @Override
    public int getDetailedSettingsLayoutId() {
        return R.layout.view_settings_details;
    }

    /**
     * Returns false, so the account status view uses its default handling of the account URI.
     */
    @Override
    public boolean overrideAccountStatusDisplayAccountUri() {
        return false;
    }

    /**
     * Handles the activation activity's result. The intent action names one of the result types.
     * CONDUCT_ACTIVATION sends a login request with the returned code and PIN.
     * HANDLE_ACTIVATION_RESULT applies a login result gathered by the activity.
     * CLEAR_ACTIVATION_DATA wipes validity, login data and account settings.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler is removed for this request code because startCardActivationActivity
        // registers it again on every launch.
        if (requestCode == BRASTEL_ACTIVITY_REQUEST_CODE) {
            ActivityResultManager.unregisterActivityResultHandler(BRASTEL_ACTIVITY_REQUEST_CODE, this);
        }

        // A null intent is reported as an error, and no state changes.
        if (data == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Activation activity did not return a result");
        } else {
            BrastelCardActivation.BrastelActivityResultType resultAction;
            try {
                // decide what should be done with the result
                resultAction = Enum.valueOf(BrastelCardActivation.BrastelActivityResultType.class, data.getAction());
            } catch (IllegalArgumentException e) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                        "received invalid return type from activation activity");
                return;
            }

            switch (resultAction) {
                case CONDUCT_ACTIVATION: {
                    Bundle intentExtras = data.getExtras();
                    // The code and PIN are read with the empty defaults passed as fallback
                    // arguments.
                    String loginCode = BrastelCardActivation.getIntentResultExtra(
                            intentExtras, BrastelLoginClient.BrastelResultType.LOGIN_CODE, DEFAULT_LOGIN_CODE);
                    String loginPin = BrastelCardActivation.getIntentResultExtra(
                            intentExtras, BrastelLoginClient.BrastelResultType.LOGIN_PIN, DEFAULT_LOGIN_PIN);

                    // If the profile has been deactivated and the client is null, the returned
                    // code and PIN are dropped without sending a request.
                    if (brastelLoginClient != null) {
                        brastelLoginClient.sendLoginRequest(loginCode, loginPin, this);
                    }
                }
                break;

                case HANDLE_ACTIVATION_RESULT: {
                    Bundle intentExtras = data.getExtras();

                    // Builds the result map from the extras, using the client's table of result
                    // types to extra keys. Types whose extra is absent are left out, so
                    // getLoginResult falls back to defaults for them later.
                    Map<BrastelLoginClient.BrastelResultType, String> loginResult = new HashMap<BrastelLoginClient.BrastelResultType, String>();
                    for (Map.Entry<BrastelLoginClient.BrastelResultType, String> mapEntry : BrastelLoginClient.BRASTEL_RESULT_IDENTIFIER_SET.entrySet()) {
                        String resultValue = intentExtras.getString(mapEntry.getValue());
                        if (resultValue != null) {
                            loginResult.put(mapEntry.getKey(), resultValue);
                        }
                    }

                    handleAndApplyLoginResult(loginResult);
                }
                break;

                // Order: validity false, then code and PIN emptied, then account settings reset to
                // their template defaults.
                case CLEAR_ACTIVATION_DATA: {
                    storeActivationValidity(false);
                    resetActivationData();
                    resetAccountSettings();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Updates both fields first and then writes both values in one synchronous settings update
     * under their profile paths.
     */
    private void storeActivationData(String loginCode, String loginPin) {
        // store login information
        this.loginCode = loginCode;
        this.loginPin = loginPin;

        Map<Enum<BrastelLoginClient.BrastelResultType>, Object> settings =
                new HashMap<Enum<BrastelLoginClient.BrastelResultType>, Object>();
        settings.put(BrastelLoginClient.BrastelResultType.LOGIN_CODE, this.loginCode);
        settings.put(BrastelLoginClient.BrastelResultType.LOGIN_PIN, this.loginPin);
        storeBrastelSpecificSettings(settings);
    }

    /**
     * Writes empty code and PIN, after which hasStoredLoginInformation returns false.
     */
    private void resetActivationData() {
        storeActivationData(DEFAULT_LOGIN_CODE, DEFAULT_LOGIN_PIN);
    }

    /**
     * Sets the in-memory flag and persists it under the result-code path. The boolean is stored
     * through String.valueOf as "true" or "false".
     */
    private void storeActivationValidity(boolean isValid) {
        this.loginIsValid = isValid;

        Map<Enum<BrastelLoginClient.BrastelResultType>, Object> settings =
                new HashMap<Enum<BrastelLoginClient.BrastelResultType>, Object>();
        settings.put(BrastelLoginClient.BrastelResultType.RESULT_CODE, this.loginIsValid);
        storeBrastelSpecificSettings(settings);
    }

    /**
     * Returns the map's value for the given type, or defaultValue when the type is absent or
     * mapped to null. For example, a map without SIP_PROXY_ADDRESS yields the default proxy passed
     * in.
     */
    private String getLoginResult(Map<BrastelLoginClient.BrastelResultType, String> loginResult,
                                  BrastelLoginClient.BrastelResultType brastelResultType,
                                  String defaultValue) {

        String tempResult = loginResult.get(brastelResultType);
        if (tempResult == null) {
            tempResult = defaultValue;
        }
        return tempResult;
    }

    /**
     * Callback from the login client. Any code other than "0", including a missing code that
     * defaults to "", shows a dialog: "404" and "401" get the dialog that offers to reopen the
     * activation screen, and all other codes get the error-only dialog. The result is then applied
     * in every case.
     */
    @Override
    public void handleLoginResult(Map<BrastelLoginClient.BrastelResultType, String> loginResult) {
        String loginResultCode = getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.RESULT_CODE, "");

        if (!loginResultCode.equals("0")) {
            // The error text comes from the client's lookup for the received code, using the
            // application context.
            String errorDescription = BrastelLoginClient.retrieveErrorMessageForErrorCode(loginResultCode, ApplicationBase.getContext());

            if ((loginResultCode.equals("404")) || (loginResultCode.equals("401"))) {
                showDialogForFailedActivationBecauseOfWrongLoginData(errorDescription);
            } else {
                showDialogForFailedActivationBecauseOfServerError(errorDescription);
            }
        }

        handleAndApplyLoginResult(loginResult);
    }

    /**
     * Result code "0" stores the code and PIN from the result, marks the activation valid, and
     * writes the six account settings. Any other code marks it invalid, clears the login data
     * except for "-1", and resets the account settings. For example, "500" empties code and PIN;
     * "-1" keeps them, so conductReconnect can still send a request.
     */
    private void handleAndApplyLoginResult(Map<BrastelLoginClient.BrastelResultType, String> loginResult) {
        String loginResultCode = getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.RESULT_CODE, "");

        if (loginResultCode.equals("0")) {
            // store activation data
            storeActivationData(
                    loginResult.get(BrastelLoginClient.BrastelResultType.LOGIN_CODE),
                    loginResult.get(BrastelLoginClient.BrastelResultType.LOGIN_PIN));
            storeActivationValidity(true);

            try {
                SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                ProfileUniqueIdentifier profileUniqueId = getUniqueProfileIdentifier();

                // get default values for all settings paths that will be changed as result of the card validation
                ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountDomain);
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountUserId);
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountPassword);
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountRegistrar);
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountProxy);
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathAccountDisplayName);
                // Defaults are read first, so each field missing from the server result is written
                // with its template default rather than keeping an older value.
                ProfileSettings.ProfileSettingsResultCollection defaultValues =
                        settingsAccessor.readProfileSettingDefaultValues(profileSettingQueries);

                // write new values to settings based on the retrieved server data
                ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate
                        = new ProfileSettings.ProfileSettingsUpdateCollection();
                profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountDomain,
                        getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.SIP_DOMAIN_NAME, defaultValues.getStringValue(profileUniqueId, indexedPathAccountDomain)));
                profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountUserId,
                        getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.SIP_ACCOUNT, defaultValues.getStringValue(profileUniqueId, indexedPathAccountUserId)));
                profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountPassword,
                        getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.SIP_PASSWORD, defaultValues.getStringValue(profileUniqueId, indexedPathAccountPassword)));
                profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountRegistrar,
                        getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.SIP_REGISTRAR_ADDRESS, defaultValues.getStringValue(profileUniqueId, indexedPathAccountRegistrar)));
                profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountProxy,
                        getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.SIP_PROXY_ADDRESS, defaultValues.getStringValue(profileUniqueId, indexedPathAccountProxy)));
                profileSettingsToUpdate.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathAccountDisplayName,
                        getLoginResult(loginResult, BrastelLoginClient.BrastelResultType.SIP_DISPLAY_NAME, defaultValues.getStringValue(profileUniqueId, indexedPathAccountDisplayName)));

                // Written asynchronously, like the reset, after the code, PIN and validity have
                // already been stored synchronously.
                settingsAccessor.writeSettingRegularValuesAsynchronous(profileSettingsToUpdate);
            } catch (Exceptions.SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
            }
        } else {
            storeActivationValidity(false);

            if (!loginResultCode.equals("-1")) {
                // keep the login data when the result code is -1
                resetActivationData();
            }

            resetAccountSettings();
        }
    }

    public String getLoginCode() {
        return loginCode;
    }

    public String getLoginPin() {
        return loginPin;
    }

    public boolean getLoginIsValid() {
        return loginIsValid;
    }

    /**
     * True when the code or PIN is non-empty. For example, code "" and PIN "1234" give 4 > 0, so
     * this returns true.
     */
    public boolean hasStoredLoginInformation() {
        return (loginCode.length() + loginPin.length()) > 0;
    }

    /**
     * Dismisses the tracked dialog and clears the reference. Does nothing when no dialog is
     * tracked.
     */
    private void hideDialogForFailedActivationIfExists() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Replaces any tracked dialog with a message box that has an OK button with no action and a
     * button that reopens the activation screen without deleting login data. Dismissing the box
     * clears activeDialog.
     */
    private void showDialogForFailedActivationBecauseOfWrongLoginData(String errorText) {
        hideDialogForFailedActivationIfExists();

        // login attempt failed, let user enter data once more
        DialogManager.showMessageBox(
                StringFormatter.getString(R.string.brastel_card),
                errorText,
                StringFormatter.getString(R.string.ok), null,
                StringFormatter.getString(R.string.open_activation_screen), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startCardActivationActivity(false);
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activeDialog = null;
                    }
                });
    }

    /**
     * Replaces any tracked dialog with a box that shows only the error text, with no action
     * button. Dismissing it clears activeDialog.
     */
    private void showDialogForFailedActivationBecauseOfServerError(String errorText) {
        hideDialogForFailedActivationIfExists();

        // login attempt failed because of the server, only show the error
        DialogManager.showMessageBox(
                StringFormatter.getString(R.string.brastel_card),
                errorText,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activeDialog = null;
                    }
                });
    }

    /**
     * Builds an explicit intent for the activation activity in this package and passes the profile
     * identifier and the delete flag. The handler is registered before the activity starts, so the
     * result reaches handleActivityResult.
     */
    private void startCardActivationActivity(boolean deleteLoginInformation) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ApplicationBase.getContext().getPackageName(),
                BrastelCardActivation.class.getName()));
        intent.putExtra(BRASTEL_ACTIVITY_EXTRA_PROFILE_UNIQUE_ID, this.getUniqueProfileIdentifier().toString());
        intent.putExtra(BRASTEL_ACTIVITY_EXTRA_DELETE_LOGIN_INFORMATION, deleteLoginInformation);
        ActivityResultManager.registerActivityResultHandler(
                BRASTEL_ACTIVITY_REQUEST_CODE, this);
        ActivityResultManager.startSafeActivityForResult(intent, BRASTEL_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Maps the validity flag to a state name: READY when loginIsValid is true, NOT_READY
     * otherwise.
     */
    @Override
    public String getCustomAccountState() {
        if (getLoginIsValid()) {
            return BrastelAccountState.READY.toString();
        } else {
            return BrastelAccountState.NOT_READY.toString();
        }
    }

    /**
     * Turns the state name back into the enum with valueOf, which throws IllegalArgumentException
     * for a name that is not a constant. Each of the two states gets its own status text.
     */
    @Override
    public String getAccountStatusTextForCustomAccountState(String customAccountStateName) {
        String accountStatusText;
        BrastelAccountState brastelAccountState = BrastelAccountState.valueOf(customAccountStateName);
        switch (brastelAccountState) {
            case NOT_READY:
                accountStatusText = StringFormatter.getString(R.string.not_ready);
                break;
            case READY:
                accountStatusText = StringFormatter.getString(R.string.ready);
                break;
            default:
                accountStatusText = null;
                break;
        }
        return accountStatusText;
    }

    /**
     * Returns icon image level 1 for READY and 0 for NOT_READY. The level applies to the drawable
     * returned by getCustomAccountStateIconRessourceId.
     */
    @Override
    public int getAccountStateIconImageLevelForCustomAccountState(String customAccountStateName) {
        int imageLevel;
        BrastelAccountState brastelAccountState = BrastelAccountState.valueOf(customAccountStateName);
        switch (brastelAccountState) {
            case READY:
                imageLevel = 1;
                break;
            default:
                imageLevel = 0;
                break;
        }
        return imageLevel;
    }

    @Override
    public int getCustomAccountStateIconRessourceId() {
        return R.drawable.brastel_account_state_list;
    }

    /**
     * Restarts the SIP manager, marks the activation invalid, and then resends the login request
     * if both login data and a client exist. Returns true when a request was sent. Otherwise it
     * opens the activation screen and returns false.
     */
    @Override
    public boolean conductReconnect(boolean userTriggeredAction) {
        // notify the SIP manager
        GlobalClassAccess.getServiceConnector().sendSipManagerCommandRestart(SipManagerRestartCommandQueue.RestartReason.REASON_NOT_SPECIFIED);

        storeActivationValidity(false);
        boolean conductsReconnect = true;

        if ((loginCode.length() + loginPin.length()) == 0 || brastelLoginClient == null) {
            // no login data or client, let the user activate the card
            conductsReconnect = false;
            startCardActivationActivity(false);
        } else {
            // reconnect Brastel profile
            brastelLoginClient.sendLoginRequest(loginCode, loginPin, this);
        }

        return conductsReconnect;
    }

    @Override
    public void onLibraryRestartCleanupOldState() {
        // do nothing
    }

    /**
     * After a library restart, resends the login request only when login data is stored, the
     * current account settings lack valid account information, and a client exists. Returns false
     * in every case.
     */
    @Override
    public boolean onLibraryRestarted() {
        if (hasStoredLoginInformation()) {
            CurrentAccountSettings currentAccountSettings =
                    new CurrentAccountSettings(getUniqueProfileIdentifier(), ApplicationBase.getSettingsAccessor());
            if (!currentAccountSettings.hasValidAccountInformation()) {
                if (brastelLoginClient != null) {
                    brastelLoginClient.sendLoginRequest(loginCode, loginPin, this);
                }
            }
        }
        return false;
    }

    /**
     * Reacts to two event types. An error event with the network log type marks the activation
     * invalid and refreshes the status view. An IP address change marks it valid, if login data is
     * stored, without sending a new login request. Returns false in every case.
     */
    @Override
    public boolean handleServiceEvent(ServiceEventIntent serviceEvent) {
        boolean wasHandled = false;

        if (serviceEvent != null) {
            if (serviceEvent.getAction().equals(MessagingTypes.EventType.EVENT_ON_ERROR)) {
                try {
                    // Reading the log type can throw InvalidParameterException for a malformed
                    // event; that is logged and the event is otherwise ignored.
                    int logTypeValue = MessagingSystem.getInt(
                            serviceEvent, "logType");
                    ReachabilityAccessor.LogType logType =
                            ReachabilityAccessor.LogType.fromInt(logTypeValue);

                    if (logType == ReachabilityAccessor.LogType.LOG_TYPE_NETWORK) {
                        // network error, set account invalid
                        storeActivationValidity(false);
                        UserInterface.getTopAnimator().getAccountStatusView().updateInterface(
                                GlobalClassAccess.getAccountManager().getReadyState());
                    }
                } catch (InvalidParameterException e) {
                    // invalid message, ignore
                    ManagedLog.e(LOG_TAG, "error event contains wrong data");
                }
            } else if (serviceEvent.getAction().equals(MessagingTypes.EventType.EVENT_ON_IP_ADDRESS_CHANGED)) {
                if (hasStoredLoginInformation()) {
                    storeActivationValidity(true);
                    UserInterface.getTopAnimator().getAccountStatusView().updateInterface(
                            GlobalClassAccess.getAccountManager().getReadyState());
                }
            }
        }

        return wasHandled;
    }

    /**
     * Returns the log tag rather than any profile details.
     */
    @Override
    public String toString() {
        return LOG_TAG;
    }

    /**
     * Converts each value with String.valueOf, writes it at the path mapped for its key, and
     * commits all entries in one synchronous update. Only the keys are logged. Failures are
     * reported as ERROR rather than critical.
     */
    private void storeBrastelSpecificSettings(Map<Enum<BrastelLoginClient.BrastelResultType>,
            Object> resultSettings) {

        try {
            ProfileSettings.ProfileSettingsUpdateCollection profileUpdates = new ProfileSettings.ProfileSettingsUpdateCollection();

            ProfileUniqueIdentifier profileUniqueId = getUniqueProfileIdentifier();
            for (Map.Entry<Enum<BrastelLoginClient.BrastelResultType>, Object> mapEntry : resultSettings.entrySet()) {
                profileUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId,
                        mappingBrastelSettingPaths.get(mapEntry.getKey()), String.valueOf(mapEntry.getValue()));
                // the values are login data and are not logged
                ManagedLog.debugPrint(LOG_TAG, "store %s", mapEntry.getKey().toString());
            }

            ApplicationBase.getSettingsAccessor().writeSettingRegularValuesSynchronous(profileUpdates);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Queries the stored regular values for every key in the map and then replaces each value in
     * place with the stored string.
     */
    private void loadBrastelSpecificSettings(Map<Enum<BrastelLoginClient.BrastelResultType>,
            Object> resultSettings) {

        try {
            ProfileSettings.ProfileSettingsQueryForValueCollection profileQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();

            ProfileUniqueIdentifier profileUniqueId = getUniqueProfileIdentifier();
            for (Map.Entry<Enum<BrastelLoginClient.BrastelResultType>, Object> mapEntry : resultSettings.entrySet()) {
                profileQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, mappingBrastelSettingPaths.get(mapEntry.getKey()));
            }

            ProfileSettings.ProfileSettingsResultCollection profileResults =
                    ApplicationBase.getSettingsAccessor().readProfileSettingRegularValues(profileQueries);

            for (Map.Entry<Enum<BrastelLoginClient.BrastelResultType>, Object> mapEntry : resultSettings.entrySet()) {
                // Putting an existing key while iterating the entry set replaces the value without
                // adding a key, so the map's structure does not change during the loop.
                resultSettings.put(mapEntry.getKey(), profileResults.getStringValue(profileUniqueId, mappingBrastelSettingPaths.get(mapEntry.getKey())));
                // the values are login data and are not logged
                ManagedLog.debugPrint(LOG_TAG, "load %s", mapEntry.getKey().toString());
            }
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Adds the six account paths to the base class's ignore set, so resetting settings keeps the
     * login-derived account values. This adds to the set the base method returns and gives that
     * same set back.
     */
    @Override
    protected Set<SettingPaths.ProfileSettingPath> getSetOfIgnoredSettingPathsWhenResettingSettings() {
        Set<SettingPaths.ProfileSettingPath> ignoredSettingPaths =
                super.getSetOfIgnoredSettingPathsWhenResettingSettings();

        // ignore the account settings
        ignoredSettingPaths.add(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN);
        ignoredSettingPaths.add(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID);
        ignoredSettingPaths.add(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD);
        ignoredSettingPaths.add(SettingPaths.ProfileSettingPath.ACCOUNT_REGISTRAR);
        ignoredSettingPaths.add(SettingPaths.ProfileSettingPath.ACCOUNT_PROXY);
        ignoredSettingPaths.add(SettingPaths.ProfileSettingPath.ACCOUNT_DISPLAY_NAME);

        return ignoredSettingPaths;
    }

    /**
     * Adds the three profile-specific path strings, so the code, PIN and validity survive a
     * settings reset.
     */
    @Override
    public Set<String> getSetOfIgnoredSettingPathStringsWhenResettingSettings() {
        Set<String> result = super.getSetOfIgnoredSettingPathStringsWhenResettingSettings();
        result.add("Profile/BrastelSpecific/LoginCode");
        result.add("Profile/BrastelSpecific/LoginPin");
        result.add("Profile/BrastelSpecific/ResultCode");
        return result;
    }

    @Override
    public int getProfileThemeColorId() {
        return R.color.profile_brastel_theme_color;
    }

    @Override
    public int getHeaderThemeColorId() {
        return R.color.view_header_button_color_brastel;
    }

    /**
     * Returns false for this profile's delete-settings display.
     */
    @Override
    public boolean isShowAllDeleteSettings() {
        return false;
    }

    /**
     * Shows the login code as the account screen information; it is empty when none is stored.
     */
    @Override
    public String getAccountScreenInfo() {
        return loginCode;
    }

    /**
     * Custom account states. Their names go out through getCustomAccountState and come back
     * through valueOf in the status text and icon methods.
     */
    public enum BrastelAccountState {
        NOT_READY,
        READY
    }

    /**
     * Template of type "brastel" that creates this profile and handles migration of a deprecated
     * profile identifier.
     */
    public static class BrastelSettingsTemplate extends DefaultSettingsTemplate {
        public static final String TEMPLATE_TYPE = "brastel";

        public BrastelSettingsTemplate() {
            super(TEMPLATE_TYPE);
        }

        @Override
        public SettingsProfile instantiateProfile(Context applicationContext,
                                                  ProfileDefinition profileDefinition) {
            return new BrastelSettingsProfile(applicationContext, profileDefinition);
        }

        /**
         * Migration handler that claims one deprecated profile identifier and hands the removal of
         * an unused profile to the database helper, along with the old profile and template
         * identifiers. It maps the deprecated profile to this template type. No custom steps run
         * before or after the database upgrade.
         */
        @Override
        public SettingsTemplate.DeprecatedProfileHandling getDeprecatedProfileHandling(SQLiteDatabase db) {
            return new SettingsTemplate.DeprecatedProfileHandling() {
                private String BRASTEL_PROFILE_ID = "Brastel";
                private String BRASTEL_TEMPLATE_ID = "Brastel Template";

                @Override
                public String[] handlesDeprecatedProfileIds() {
                    return new String[]{
                            BRASTEL_PROFILE_ID
                    };
                }

                @Override
                public boolean checkAndRemoveProfileIfNotInUse(UnencryptedSettingsDatabaseHelper.UpgradeToProfileManagementInterface helper, SQLiteDatabase db, String deprecatedProfileId) {
                    return helper.checkAndClearBrastelCardUnusedProfile(db, BRASTEL_PROFILE_ID, BRASTEL_TEMPLATE_ID, TEMPLATE_TYPE);
                }

                @Override
                public String getNewTemplateIdForDeprecatedProfile(String deprecatedProfileId, String deprecatedTemplateId) {
                    return TEMPLATE_TYPE;
                }

                @Override
                public void conductCustomInstructionsBeforeDatabaseUpgrade(String deprecatedProfileId) {
                    // do nothing
                }

                @Override
                public void conductCustomInstructionsAfterDatabaseUpgrade(String deprecatedProfileId, String newProfileId) {
                    // do nothing
                }
            };
        }
    }
}
