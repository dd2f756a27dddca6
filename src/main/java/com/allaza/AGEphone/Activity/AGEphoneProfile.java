/*
 * Holds the application-wide behavior switches as static fields with built-in defaults, and
 * overwrites them from a subclass's map of ProfileType keys to values. A subclass supplies the map
 * through getProfileData. loadProfile walks that map, casts each value to the type of its field
 * and stores it, then sets up Crashlytics if the final flags ask for it and logs a summary built
 * by profileToString. Before loadProfile runs, the static getters return the defaults, and after
 * it they return the loaded values. apply is a separate call, and a lazily created transfer
 * listener can change the conversation limit while the app runs.
 */
package com.allaza.AGEphone.Activity;

import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.ConversationStatusView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CrashlyticsHelper;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.VersionInformation;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemCatalog;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemChangeListeners;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Base class of the application profiles. Derived classes provide the profile data which is used
 * to adjust the behavior of the application.
 */
public abstract class AGEphoneProfile {
    /**
     * Serves as the log tag for this class and as the prefix of every line that profileToString
     * builds, so a change here shows up in both places.
     */
    private static final String LOG_TAG = "ApplicationProfile";

    /**
     * Called exactly once per loadProfile call. A key that is absent leaves its field at its
     * current value. Each value must match the cast in loadProfile, such as Boolean for flags,
     * Integer for counts and limits, and the named enum, String or Calendar type for the others.
     * Any other type aborts the load with a RuntimeException.
     */
    protected abstract Map<ProfileType, Object> getProfileData();

    /**
     * This field is not final because the LOG_LEVEL_RELEASE key replaces it. getLogLevel returns
     * it whenever isDebug is false, which includes any call made before a profile has been loaded.
     */
    private static ManagedLog.LogLevel LOG_LEVEL_RELEASE = ManagedLog.LogLevel.INFO;

    /**
     * This field is replaced by the LOG_LEVEL_DEBUG key, and getLogLevel returns it only while
     * isDebug is true.
     */
    private static ManagedLog.LogLevel LOG_LEVEL_DEBUG = ManagedLog.LogLevel.VERBOSE;

    /**
     * Returns the maximum level of log messages that will be logged
     *
     * @return The level
     */
    public static ManagedLog.LogLevel getLogLevel() {
        // The choice is made from isDebug at call time, not at load time. For example, with
        // IS_DEBUG set to true and no LOG_LEVEL_DEBUG key, the result is VERBOSE. With no profile
        // loaded yet, the result is INFO.
        if (isDebug)
            return LOG_LEVEL_DEBUG;
        else
            return LOG_LEVEL_RELEASE;
    }

    // ********************
    // Global / general
    // ********************

    private static boolean isDebug = false;

    /**
     * Returns whether this is a debug build
     */
    public static boolean isDebug() {
        // Besides callers elsewhere, loadProfile reads this flag itself. It decides whether a
        // repeated load and a failed Crashlytics setup throw an exception or are only logged.
        return isDebug;
    }

    /**
     * This field is set only by the LOG_MUTEX key and defaults to false.
     */
    private static boolean logMutex = false;

    public static boolean logMutex() {
        return logMutex;
    }

    /**
     * This field is set only by the LOG_TO_FILE key. It is independent of
     * canEnableLogToFileInOptionsMenu, and this class does not derive either flag from the other.
     */
    private static boolean logToFile = false;

    public static boolean logToFile() {
        return logToFile;
    }

    private static boolean canEnableLogToFileInOptionsMenu = false;

    /**
     * Returns whether the option to enable log to file in the options menu should be visible
     *
     * @return True if logToFile should be available an option in the options menu, False otherwise
     */
    public static boolean canEnableLogToFileInOptionsMenu() {
        // This value comes from the CAN_ENABLE_LOG_TO_FILE_IN_OPTIONS_MENU key and defaults to
        // false.
        return canEnableLogToFileInOptionsMenu;
    }

    /**
     * This field defaults to true, so a profile that wants no ads must supply SHOW_ADS set to
     * false explicitly.
     */
    private static boolean showAds = true;

    /**
     * Returns whether ads should be visible
     *
     * @return True if ads should be visible, false otherwise
     */
    public static boolean showAds() {
        return showAds;
    }

    // ********************
    // ConversationView
    // ********************

    private static boolean enableConversationViewSwapActiveConversation = true;

    /**
     * The getter name says ActiveCall, but it reads enableConversationViewSwapActiveConversation,
     * which is filled from ENABLE_CONVERSATION_VIEW_SWAP_ACTIVE_CONVERSATION.
     */
    public static boolean enableConversationViewSwapActiveCall() {
        return enableConversationViewSwapActiveConversation;
    }

    private static boolean enableConversationViewHold = true;

    public static boolean enableConversationViewHold() {
        return enableConversationViewHold;
    }

    /**
     * This field defaults to SHOW_CONTEXT_MENU. The CONVERSATION_STATUS_VIEW_ACTION_ON_CLICK key
     * must carry a ConversationStatusView.ActionOnClick value.
     */
    private static ConversationStatusView.ActionOnClick conversationStatusViewActionOnClick = ConversationStatusView.ActionOnClick.SHOW_CONTEXT_MENU;

    public static ConversationStatusView.ActionOnClick conversationStatusViewActionOnClick() {
        return conversationStatusViewActionOnClick;
    }

    // ********************
    // LoadingScreen
    // ********************

    private static boolean showLoadingScreenVersionNumber = true;

    /**
     * Returns whether the version number will be visible on the loading screen
     */
    public static boolean showLoadingScreenVersionNumber() {
        // This value is controlled by SHOW_LOADING_SCREEN_VERSION_NUMBER and is on by default.
        return showLoadingScreenVersionNumber;
    }

    private static boolean showLoadingScreenSlogan = false;

    /**
     * Returns whether the slogan will be visible on the loading screen
     */
    public static boolean showLoadingScreenSlogan() {
        return showLoadingScreenSlogan;
    }

    private static boolean showLoadingScreenCopyright = true;

    /**
     * Returns whether the copyright string will be visible on the loading screen
     */
    public static boolean showLoadingScreenCopyright() {
        return showLoadingScreenCopyright;
    }

    // ********************
    // DialingRulesSettings
    // ********************

    private static boolean showDialingRulesSettings = true;

    public static boolean showDialingRulesSettings() {
        // This value comes from SHOW_DIALING_RULES_SETTINGS and defaults to true.
        return showDialingRulesSettings;
    }

    // ********************
    // InAppPurchase
    // ********************

    private static boolean useInAppPurchase = true;

    /**
     * This flag is set by the USES_IN_APP_PURCHASE key. This class never checks it against the
     * catalog builder, so the flag and the builder can disagree.
     */
    public static boolean useInAppPurchase() {
        return useInAppPurchase;
    }

    /**
     * This field stays null unless IN_APP_PURCHASE_ITEM_CATALOG_BUILDER supplies a builder, and a
     * null value in the map is accepted too.
     */
    private static PurchaseItemCatalog.PurchaseItemCatalogBuilder inAppPurchaseItemCatalogBuilderOrNull = null;

    public static PurchaseItemCatalog.PurchaseItemCatalogBuilder getInAppPurchaseItemCatalogBuilderOrNull() {
        // When a builder was supplied, loadProfile has already called finishItemAdding on it.
        // Callers therefore get a builder whose item list is closed.
        return inAppPurchaseItemCatalogBuilderOrNull;
    }

    /**
     * This field starts at 1. The MAXIMUM_ACTIVE_CONVERSATIONS key can replace it, and later the
     * transfer listener overwrites it with 2 or 1 at run time.
     */
    private static int maximumActiveConversations = 1;

    /**
     * Returns the maximum number of active conversations allowed by this profile
     *
     * @return maximum number of active conversations allowed by this profile
     */
    public static int maximumActiveConversation() {
        // The result can change after loading, because the transfer listener writes the field
        // whenever transfer availability changes.
        return maximumActiveConversations;
    }

    private static boolean enableCallHistoryDeletion = true;

    public static boolean enableCallHistoryDeletion() {
        // This value comes from ENABLE_CALL_HISTORY_DELETION and defaults to true.
        return enableCallHistoryDeletion;
    }

    private static boolean enableAlarmManagerForReregister = true;

    public static boolean enableAlarmManagerForReregister() {
        // This value comes from ENABLE_ALARM_MANAGER_FOR_REREGISTER and defaults to true.
        return enableAlarmManagerForReregister;
    }

    private static boolean enableOneClickDialFromHistory = true;

    /**
     * Indicates whether calls to a number within the call history can be made with a single click on this number
     *
     * @return True if yes, False otherwise
     */
    public static boolean enableOneClickDialFromHistory() {
        // This value comes from ENABLE_ONE_CLICK_DIAL_FROM_HISTORY and is on by default.
        return enableOneClickDialFromHistory;
    }

    private static boolean enableKeypadSounds = true;

    public static boolean enableKeypadSounds() {
        // This value comes from ENABLE_KEYPAD_SOUNDS and defaults to true.
        return enableKeypadSounds;
    }


    /**
     * Determines the maximum number of entries which should be retrieved from the database for
     * the history list
     */
    private static int callHistoryEntryLimit = 100;

    /**
     * Returns how many entries should be retrieved from the database for the history list
     *
     * @return How many entries should be retrieved from the database for the history list
     */
    public static int callHistoryEntryLimit() {
        // Returns 100 unless CALL_HISTORY_ENTRY_LIMIT supplies another Integer. No range check is
        // applied, so zero or a negative value is passed on unchanged.
        return callHistoryEntryLimit;
    }

    /**
     * Determines whether the user can edit the address book
     */
    private static boolean canEditCallHistory = true;

    public static boolean canEditAddressBook() {
        // This getter reads canEditCallHistory, which the CAN_EDIT_ADDRESS_BOOK key sets.
        // profileToString prints the same value under the label canEditCallHistory.
        return canEditCallHistory;
    }

    private static boolean enableBackgroundTypeSetting = true;

    public static boolean enableBackgroundTypeSetting() {
        // This value comes from ENABLE_BACKGROUND_TYPE_SETTING and defaults to true.
        return enableBackgroundTypeSetting;
    }

    private static String contactsProviderName = "";

    public static String contactsProviderName() {
        // This value comes from CONTACTS_PROVIDER_NAME. The String cast also lets a null value
        // through, so callers may receive null.
        return contactsProviderName;
    }

    // ********************
    // GUI
    // ********************

    private static boolean useMultiLineView = false;

    public static boolean useMultiLineView() {
        // This value comes from USE_MULTILINE_VIEW and is off by default.
        return useMultiLineView;
    }


    private static boolean useConversationListOverlayOnDialView = false;

    public static boolean useConversationListOverlayOnDialView() {
        // This value comes from USE_CONVERSATION_LIST_OVERLAY_ON_DIALVIEW and is off by default.
        return useConversationListOverlayOnDialView;
    }


    // ********************
    // Services
    // ********************
    private static boolean useCallRecording = false;

    public static boolean useCallRecording() {
        // This value comes from USE_CALL_RECORDING and is off by default.
        return useCallRecording;
    }

    private static boolean useActionRedial = true;

    public static boolean useActionRedial() {
        // This value comes from USE_ACTION_REDIAL and is on by default.
        return useActionRedial;
    }

    private static boolean useParkFunctionality = false;

    public static boolean useParkFunctionality() {
        // This value comes from USE_PARK_FUNCTIONALITY and is off by default.
        return useParkFunctionality;
    }

    // ********************
    // AGEphone
    // ********************

    /**
     * Defines if the action bar should show the predictive call view button
     */
    private static boolean usePredictionView = false;

    public static boolean usePredictionView() {
        // This value comes from USE_PREDICTION_VIEW and is off by default.
        return usePredictionView;
    }

    private static boolean useReadyMode = false;

    public static boolean useReadyMode() {
        // This value comes from USE_READY_MODE and is off by default.
        return useReadyMode;
    }

    private static boolean useEulaView = false;

    public static boolean useEulaView() {
        // This value comes from USE_EULA_VIEW and is off by default.
        return useEulaView;
    }

    // ********************
    // Notifications
    // ********************

    private static boolean useCallStateNotification = true;

    public static boolean useCallStateNotification() {
        // The notification flags (call state, service state, missed call) are read from separate
        // keys and all default to true.
        return useCallStateNotification;
    }

    private static boolean useServiceStateNotification = true;

    public static boolean useServiceStateNotification() {
        return useServiceStateNotification;
    }

    private static boolean useMissedCallNotification = true;

    public static boolean useMissedCallNotification() {
        return useMissedCallNotification;
    }

    private static boolean useEventLog = true;

    public static boolean useEventLog() {
        // This value comes from USE_EVENT_LOG and defaults to true.
        return useEventLog;
    }

    private static boolean useCallHistory = true;

    public static boolean useCallHistory() {
        // This value comes from USE_CALL_HISTORY and defaults to true. It is not linked here to
        // callHistoryEntryLimit or to enableCallHistoryDeletion.
        return useCallHistory;
    }

    // ********************
    // IncomingCallActivity / InCallActivity
    // ********************

    /**
     * Determines if the incoming call screen can be unlocked by an "unlock slider" while device is locked.
     * <p/>
     * If false, we only end up on the call screen after the user unlocked the device with a pin/pattern/etc.
     */
    private static boolean useUnlockAndAnswerSliderInRinging = true;

    /**
     * Returns whether the incoming call screen can be unlocked by an "unlock slider" while the device is locked.
     *
     * @return True if it should be possible to unlock the screen by sliding, False otherwise
     */
    public static boolean useUnlockAndAnswerSliderInRinging() {
        // This value comes from USE_UNLOCK_AND_ANSWER_SLIDER_IN_RINGING and defaults to true.
        return useUnlockAndAnswerSliderInRinging;
    }

    private static boolean useUnlockAndDeclineSliderInRinging = true;

    public static boolean useUnlockAndDeclineSliderInRinging() {
        // Each of the five slider flags has its own key and defaults to true. This class enforces
        // no combination rule among them.
        return useUnlockAndDeclineSliderInRinging;
    }

    private static boolean useUnlockAndDeclineSliderInCall = true;

    public static boolean useUnlockAndDeclineSliderInCall() {
        return useUnlockAndDeclineSliderInCall;
    }

    private static boolean useUnlockSliderInRinging = true;

    public static boolean useUnlockSliderInRinging() {
        return useUnlockSliderInRinging;
    }

    private static boolean useUnlockSliderInCall = true;

    public static boolean useUnlockSliderInCall() {
        return useUnlockSliderInCall;
    }

    private static boolean useThirdPartyInterface = false;

    public static boolean useThirdPartyInterface() {
        // This value comes from USE_THIRD_PARTY_INTERFACE. It is separate from
        // isThirdPartyInterfaceSpecifiedInManifest, which has its own key.
        return useThirdPartyInterface;
    }

    // ********************
    // Media
    // ********************

    private static boolean useIceAndTurnServer = true;

    public static boolean useIceAndTurnServer() {
        // This value comes from USE_ICE_AND_TURN_SERVER and is on by default.
        return useIceAndTurnServer;
    }

    private static boolean isThirdPartyInterfaceSpecifiedInManifest = false;

    /**
     * Is there third party interface support specified in the manifest or not
     *
     * @return True if yes, False otherwise
     */
    public static boolean isThirdPartyInterfaceSpecifiedInManifest() {
        // The value is taken only from the IS_THIRD_PARTY_INTERFACE_SPECIFIED_IN_MANIFEST key.
        // This class does not read the manifest itself.
        return isThirdPartyInterfaceSpecifiedInManifest;
    }

    private static boolean useCustomAddressBook = false;

    /**
     * Should a custom address book be used for the application.
     *
     * @return True if yes, false otherwise
     */
    public static boolean useCustomAddressBook() {
        // This value comes from USE_CUSTOM_ADDRESS_BOOK. It is loaded independently of
        // enableCustomAddressBook, so a profile has to set the two keys consistently itself.
        return useCustomAddressBook;
    }

    /**
     * Enable/disable the custom address book checkbox within the Application Settings
     */
    private static boolean enableCustomAddressBook = false;

    /**
     * Whether enabling of custom address book is possible at all, even if it is technically used or not
     */
    public static boolean enableCustomAddressBook() {
        // This value comes from ENABLE_CUSTOM_ADDRESS_BOOK and defaults to false.
        return enableCustomAddressBook;
    }


    /**
     * Enable/disable the dialing edittext, so it will be visible in the DialActivity
     */
    private static boolean enableEditDialTextView = false;

    public static boolean enableEditDialTextView() {
        // This value comes from ENABLE_EDIT_DIAL_TEXT_VIEW and defaults to false.
        return enableEditDialTextView;
    }

    /**
     * Enable/disable the alert shown if the RSSI level is low. Action is either to continue or stay.
     */
    private static boolean enableAlertIfRssiLevelLower = false;

    public static boolean enableAlertIfRssiLevelLower() {
        // This value comes from ENABLE_ALERT_IF_RSSI_LEVEL_LOWER and defaults to false.
        return enableAlertIfRssiLevelLower;
    }

    /**
     * This flag must be set so that the whole library behaves properly
     */
    private static boolean usedAsJarLibrary = false;

    public static boolean usedAsJarLibrary() {
        // This flag is only stored and returned here, and it is set by the USED_AS_JAR_LIBRARY
        // key.
        return usedAsJarLibrary;
    }

    /**
     * Use device specific information to check if for example SILK codec should be set to on by default
     */
    private static boolean enableDeviceDependendCodecDefaults = true;

    public static boolean enableDeviceDependendCodecDefaults() {
        // This value comes from ENABLE_DEVICE_DEPENDEND_CODEC_DEFAULTS and defaults to true.
        return enableDeviceDependendCodecDefaults;
    }

    /**
     * Enables SILK codec in Application Settings, even if it would not be set to on by default
     */
    private static boolean enableCodecSilk = true;

    public static boolean enableCodecSilk() {
        // The SILK, SPEEX and ILBC switches are each on by default and can only be turned off by
        // their own ENABLE_CODEC key.
        return enableCodecSilk;
    }

    /**
     * Enables SPEEX codec in Application Settings, even if it would not be set to on by default
     */
    private static boolean enableCodecSpeex = true;

    public static boolean enableCodecSpeex() {
        return enableCodecSpeex;
    }

    /**
     * Enables ILBC codec in Application Settings, even if it would not be set to on by default
     */
    private static boolean enableCodecIlbc = true;

    public static boolean enableCodecIlbc() {
        return enableCodecIlbc;
    }

    /**
     * This field defaults to RELEASE_NOTES_AND_UPGRADE_REPORT. The RELEASE_NOTES_DIALOG_TYPE key
     * must carry an UpgradeManager.ReleaseNotesDialogType value.
     */
    private static UpgradeManager.ReleaseNotesDialogType releaseNotesDialogType = UpgradeManager.ReleaseNotesDialogType.RELEASE_NOTES_AND_UPGRADE_REPORT;

    public static UpgradeManager.ReleaseNotesDialogType getReleaseNotesDialogType() {
        return releaseNotesDialogType;
    }

    // ********************
    // Settings
    // ********************

    private static String defaultCallHistoryModeForSettingsMigrate = SipGeneralSettings.CallHistoryMode.BOTH.toString();

    /**
     * Returns the default call history mode which should be used if a migrations for an old version to a newer one causes the usage of the default call history mode
     *
     * @return (toString of) CallHistoryMode
     */
    public static String getDefaultCallHistoryModeForSettingsMigrate() {
        // The value is kept as the enum's toString text, BOTH by default. The
        // DEFAULT_CALL_HISTORY_MODE_FOR_SETTINGS_MIGRATE key must therefore carry a String.
        // Passing the CallHistoryMode enum itself fails the cast and aborts the load.
        return defaultCallHistoryModeForSettingsMigrate;
    }

    /**
     * This field defaults to the dial pad tab, and the DEFAULT_TAB_TYPE key expects a
     * CustomTabHost.TabType value.
     */
    private static CustomTabHost.TabType defaultTabType = CustomTabHost.TabType.DIALPAD;

    public static CustomTabHost.TabType getDefaultTabType() {
        return defaultTabType;
    }

    /**
     * This field defaults to OPEN_SL, and the DEFAULT_AUDIO_ENGINE key expects a
     * SipTypes.AudioEngine value.
     */
    private static SipTypes.AudioEngine defaultAudioEngine = SipTypes.AudioEngine.OPEN_SL;

    public static SipTypes.AudioEngine getDefaultAudioEngine() {
        return defaultAudioEngine;
    }

    private static boolean enableSettingProfileManagement = true;

    public static boolean enableSettingProfileManagement() {
        // This value comes from ENABLE_SETTING_PROFILE_MANAGEMENT and defaults to true.
        return enableSettingProfileManagement;
    }

    private static boolean usesSqlCipher = false;

    public static boolean usesSqlCipher() {
        // This value comes from USES_SQL_CIPHER. Note that the key has a trailing S, unlike the
        // getter name.
        return usesSqlCipher;
    }

    private static boolean useLocationService = false;

    public static boolean useLocationService() {
        // This value comes from USE_LOCATION_SERVICE and is off by default.
        return useLocationService;
    }

    // ********************
    // Settings
    // ********************

    private static boolean useSoundWizard = true;

    public static boolean useSoundWizard() {
        // This value comes from USE_SOUND_WIZARD and is on by default.
        return useSoundWizard;
    }

    // ********************
    // Other
    // ********************

    private static boolean showQuickInfoBubbles = false;

    /**
     * Indicates whether quick info window bubbles should be shown or not.
     *
     * @return a boolean indicating whether info bubbles should be shown or not
     */
    public static boolean showQuickInfoBubbles() {
        // This value comes from SHOW_QUICK_INFO_BUBBLES and is off by default.
        return showQuickInfoBubbles;
    }

    private static boolean enableLandscapeOrientation = true;

    public static boolean enableLandscapeOrientation() {
        // This value comes from ENABLE_LANDSCAPE_ORIENTATION and is on by default.
        return enableLandscapeOrientation;
    }

    private static boolean enableCallPickup = false;

    public static boolean enableCallPickup() {
        // This value comes from ENABLE_CALL_PICKUP and is off by default.
        return enableCallPickup;
    }

    /**
     * This field defaults to 10. MAXIMUM_SETTING_PROFILE_COUNT replaces it with any Integer, and
     * no bounds check is applied.
     */
    private static int maximumSettingProfileCount = 10;

    public static int maximumSettingProfileCount() {
        return maximumSettingProfileCount;
    }

    // ********************
    // Expiration
    // ********************

    private static boolean useExpirationDate = false;

    public static boolean useExpirationDate() {
        // This class only stores this flag. It keeps expirationDate set to a value whether the
        // flag is on or off.
        return useExpirationDate;
    }

    /**
     * This default is created once at class initialization, so it holds the current time at that
     * moment. The EXPIRATION_DATE key or the EXPIRATION_DATE_YEAR key replaces it.
     */
    private static Calendar expirationDate = new GregorianCalendar();

    public static Calendar expirationDate() {
        // Returns the same Calendar instance each time. Because Calendar is mutable, a caller that
        // changes it changes the shared value for every other reader.
        return expirationDate;
    }

    private static boolean useExpirationPeriod = false;

    public static boolean useExpirationPeriod() {
        // This value comes from USE_EXPIRATION_PERIOD and is separate from useExpirationDate. Both
        // can be on at once.
        return useExpirationPeriod;
    }

    /**
     * This field is an accumulator rather than a plain setting. The days, hours and minutes keys
     * each add their share in milliseconds to it, starting from 0.
     */
    private static long expirationPeriodInMs = 0;

    public static long expirationPeriodInMs() {
        // Returns the total in milliseconds. For example, EXPIRATION_PERIOD_DAYS 1 plus
        // EXPIRATION_PERIOD_HOURS 12 gives 86,400,000 + 43,200,000 = 129,600,000.
        return expirationPeriodInMs;
    }


    // Activation / upgrade

    private static boolean disableActivateProfile = false;

    /**
     * If true, this application needs to be manually activated to be usable.
     * <p/>
     * This enables the possibility to hide certain UI elements unless the user entered an activation key
     *
     * @return True if there must be an active profile, false if not
     */
    public static boolean getDisableActivateProfile() {
        // Returns the disableActivateProfile field, which is set by DISABLE_ACTIVATE_PROFILE and
        // defaults to false.
        return disableActivateProfile;
    }

    private static boolean allowServiceProcessToConductUpgrades = false;

    /**
     * If true, the AGEphone library will allow upgrades to be conducted in a separate
     * process bound to the service, and interrupt the application.
     *
     * If false, upgrades must to be conducted in the activity of the application.
     */
    public static boolean allowServiceProcessToConductUpgrade() {
        // This value comes from ALLOW_SERVICE_PROCESS_TO_CONDUCT_UPGRADE and defaults to false.
        return allowServiceProcessToConductUpgrades;
    }

    private static boolean showOptionToExitActivity = true;

    /**
     * If false, you have to use device back-button to exit AGEphone (except if notifications are turned on)
     */
    public static boolean showOptionToExitActivity() {
        // This value comes from SHOW_OPTION_TO_EXIT_ACTIVITY and defaults to true.
        return showOptionToExitActivity;
    }

    // Other

    private static VersionInformation.VersionNameDisplayType versionNameDisplayType = VersionInformation.VersionNameDisplayType.APPLICATION_VERSION;

    public static VersionInformation.VersionNameDisplayType getVersionNameDisplayType() {
        // This field defaults to APPLICATION_VERSION, and the VERSION_NAME_DISPLAY_TYPE key
        // expects a VersionInformation.VersionNameDisplayType value.
        return versionNameDisplayType;
    }

    private static boolean canSipServiceStateNotificationOpenAGEphone = true;

    public static boolean canSipServiceStateNotificationOpenAGEphone() {
        // This value is set by the key SIP_SERVICE_STATE_NOTIFICATION_CAN_OPEN_AGEPHONE, whose
        // word order differs from the field name.
        return canSipServiceStateNotificationOpenAGEphone;
    }

    /**
     * The version thresholds below are plain Integer values that profiles can replace. This field
     * is filled by MINIMUM_VERSION_NUMBER_FOR_MIGRATIONS.
     */
    private static int minimumVersionNumberForMigrate = 11000;

    public static int minimumVersionNumberForMigrate() {
        return minimumVersionNumberForMigrate;
    }

    private static int versionNumberForSettingShiftFromProfileToGlobal = 13053;

    public static int versionNumberForSettingShiftFromProfileToGlobal() {
        // This value comes from VERSION_NUMBER_FOR_SETTING_SHIFT_FROM_PROFILE_TO_GLOBAL.
        return versionNumberForSettingShiftFromProfileToGlobal;
    }

    private static int versionNumberForChangeToEncryptedDatabase = 13054;

    /**
     * For migrations before this version, the database must not be encrypted, for migrations after this version, the database must be encrypted
     *
     * @return versionNumberForChangeToEncryptedDatabase
     */
    public static int versionNumberForChangeToEncryptedDatabase() {
        // The default threshold here is one above versionNumberForSettingShiftFromProfileToGlobal.
        // This class does not check that the thresholds stay in ascending order after a profile
        // overrides them.
        return versionNumberForChangeToEncryptedDatabase;
    }

    private static int versionNumberForChangeBackToUnencryptedDatabase = 13112;

    /**
     * For migrations before this version, the encrypted external database will be attempted to be used for upgrade, for migrations after this version, the unencrypted external database will be attempted to be used for upgrade
     *
     * @return versionNumberForChangeBackToUnencryptedDatabase
     */
    public static int versionNumberForChangeBackToUnencryptedDatabase() {
        // This value comes from VERSION_NUMBER_FOR_CHANGE_BACK_TO_UNENCRYPTED_DATABASE.
        return versionNumberForChangeBackToUnencryptedDatabase;
    }

    private static int versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2 = 14000;

    /**
     * For all migrations before this version, the general encrypted database should be password protected, for all migrations after a different password was used
     *
     * @return versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2
     */
    public static int versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2() {
        // This value comes from
        // VERSION_NUMBER_FOR_CHANGE_TO_ENCRYPTED_DATABASE_USING_SQLCIPHER_3_0_2.
        return versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2;
    }

    private static int versionNumberForLibraryVersion_1_6_Changes = 16000;

    public static int getVersionNumberForLibraryVersion_1_6_Changes() {
        // This threshold comes from VERSION_NUMBER_FOR_LIBRARY_VERSION_1_6_CHANGES. Unlike the
        // four thresholds above, it is not printed by profileToString.
        return versionNumberForLibraryVersion_1_6_Changes;
    }

    private static boolean enableWearNotification = false;

    /**
     * Whether to enable the wear notification feature
     */
    public static boolean isEnableWearNotification() {
        // This value comes from ENABLE_WEAR_NOTIFICATION and defaults to false.
        return enableWearNotification;
    }

    private static boolean useCrashlytics = false;

    /**
     * Enable Crashlytics integration
     */
    public static boolean useCrashlytics() {
        // Read after loadProfile, this reflects whether setup succeeded, because loadProfile
        // resets the flag to false when CrashlyticsHelper.setup fails.
        return useCrashlytics;
    }

    /**
     * Set all relevant profile information to the passed profile
     *
     * @param profile The profile that should be used by this
     */
    public static <Profile extends AGEphoneProfile> void loadProfile(Profile profile) {
        // Guards against a second load. A debug profile treats a repeat as an error, while a
        // release profile only warns.
        if (wasProfileLoaded) {
            if (isDebug) {
                // The isDebug value tested here is the one left by the earlier load, because the
                // new map has not been read yet.
                throw new RuntimeException();
            }
            // In release the load goes on. Keys in the new map overwrite their fields, fields
            // missing from it keep the earlier values, and the expiration period keeps adding onto
            // the earlier total.
            ManagedLog.w(LOG_TAG, "Profile got loaded multiple times");
        }
        // The flag is set before the loop, so a load that later throws still counts as done, and
        // any further call is treated as a repeat.
        wasProfileLoaded = true;

        // Loop through all entries and adjust the corresponding static fields
        Map<ProfileType, Object> profileData = profile.getProfileData();
        // The order of entries comes from the map implementation the subclass returns. That order
        // matters only where keys interact: of EXPIRATION_DATE and EXPIRATION_DATE_YEAR, the one
        // processed last wins. The period keys are summed, so their order does not matter.
        for (Map.Entry<ProfileType, Object> profileTypeObjectEntry : profileData.entrySet()) {
            ProfileType type = profileTypeObjectEntry.getKey();
            Object data = profileTypeObjectEntry.getValue();
            // The try wraps one entry at a time. The first bad entry aborts the whole load, and
            // the entries already processed stay applied.
            try {
                // The switch has no default branch. Keys without a case of their own, such as
                // EXPIRATION_DATE_MONTH_1_TO_12 and EXPIRATION_DATE_DAY_1_TO_31, are skipped here
                // and read only through EXPIRATION_DATE_YEAR.
                switch (type) {
                    case IS_DEBUG:
                        // Casting an Object to boolean unboxes it through Boolean. A Boolean
                        // works, while a String such as "true" throws ClassCastException, which is
                        // caught below. A null value throws NullPointerException, which this catch
                        // does not handle.
                        isDebug = (boolean) data;
                        break;
                    case LOG_MUTEX:
                        logMutex = (boolean) data;
                        break;
                    case LOG_TO_FILE:
                        logToFile = (boolean) data;
                        break;
                    case CAN_ENABLE_LOG_TO_FILE_IN_OPTIONS_MENU:
                        canEnableLogToFileInOptionsMenu = (boolean) data;
                        break;
                    case SHOW_ADS:
                        showAds = (boolean) data;
                        break;
                    case SHOW_LOADING_SCREEN_VERSION_NUMBER:
                        showLoadingScreenVersionNumber = (boolean) data;
                        break;
                    case SHOW_LOADING_SCREEN_SLOGAN:
                        showLoadingScreenSlogan = (boolean) data;
                        break;
                    case SHOW_LOADING_SCREEN_COPYRIGHT:
                        showLoadingScreenCopyright = (boolean) data;
                        break;
                    case SHOW_DIALING_RULES_SETTINGS:
                        showDialingRulesSettings = (boolean) data;
                        break;
                    case LOG_LEVEL_RELEASE:
                        // Replacing the release level does not change what getLogLevel returns
                        // while isDebug is true.
                        LOG_LEVEL_RELEASE = (ManagedLog.LogLevel) data;
                        break;
                    case LOG_LEVEL_DEBUG:
                        LOG_LEVEL_DEBUG = (ManagedLog.LogLevel) data;
                        break;
                    case MAXIMUM_ACTIVE_CONVERSATIONS:
                        // The int casts need an Integer value. A Long, even a small one like 2L,
                        // fails the cast and aborts the load.
                        maximumActiveConversations = (int) data;
                        break;
                    case ENABLE_CONVERSATION_VIEW_SWAP_ACTIVE_CONVERSATION:
                        enableConversationViewSwapActiveConversation = (boolean) data;
                        break;
                    case ENABLE_CONVERSATION_VIEW_HOLD:
                        enableConversationViewHold = (boolean) data;
                        break;
                    case CONVERSATION_STATUS_VIEW_ACTION_ON_CLICK:
                        // A reference cast like this one accepts null, so the field can end up
                        // null when the map holds null for this key.
                        conversationStatusViewActionOnClick = (ConversationStatusView.ActionOnClick) data;
                        break;
                    case USES_IN_APP_PURCHASE:
                        useInAppPurchase = (boolean) data;
                        break;
                    case IN_APP_PURCHASE_ITEM_CATALOG_BUILDER:
                        // A null value is allowed here and simply leaves no catalog builder.
                        inAppPurchaseItemCatalogBuilderOrNull = (PurchaseItemCatalog.PurchaseItemCatalogBuilder) data;
                        // finishItemAdding is called once for each load that supplies a builder,
                        // and only after the builder has been stored.
                        if (inAppPurchaseItemCatalogBuilderOrNull != null)
                            inAppPurchaseItemCatalogBuilderOrNull.finishItemAdding();
                        break;
                    case ENABLE_CALL_HISTORY_DELETION:
                        enableCallHistoryDeletion = (boolean) data;
                        break;
                    case ENABLE_ALARM_MANAGER_FOR_REREGISTER:
                        enableAlarmManagerForReregister = (boolean) data;
                        break;
                    case ENABLE_ONE_CLICK_DIAL_FROM_HISTORY:
                        enableOneClickDialFromHistory = (boolean) data;
                        break;
                    case ENABLE_KEYPAD_SOUNDS:
                        enableKeypadSounds = (boolean) data;
                        break;
                    case CALL_HISTORY_ENTRY_LIMIT:
                        callHistoryEntryLimit = (int) data;
                        break;
                    case CAN_EDIT_ADDRESS_BOOK:
                        // The CAN_EDIT_ADDRESS_BOOK key writes canEditCallHistory, which
                        // canEditAddressBook() returns.
                        canEditCallHistory = (boolean) data;
                        break;
                    case CONTACTS_PROVIDER_NAME:
                        // Only a String or null passes this cast.
                        contactsProviderName = (String) data;
                        break;
                    case USE_MULTILINE_VIEW:
                        useMultiLineView = (boolean) data;
                        break;
                    case USE_CONVERSATION_LIST_OVERLAY_ON_DIALVIEW:
                        useConversationListOverlayOnDialView = (boolean) data;
                        break;
                    case USE_CALL_RECORDING:
                        useCallRecording = (boolean) data;
                        break;
                    case USE_ACTION_REDIAL:
                        useActionRedial = (boolean) data;
                        break;
                    case USE_PARK_FUNCTIONALITY:
                        useParkFunctionality = (boolean) data;
                        break;
                    case USE_PREDICTION_VIEW:
                        usePredictionView = (boolean) data;
                        break;
                    case USE_READY_MODE:
                        useReadyMode = (boolean) data;
                        break;
                    case USE_EULA_VIEW:
                        useEulaView = (boolean) data;
                        break;
                    case USE_CALL_STATE_NOTIFICATION:
                        useCallStateNotification = (boolean) data;
                        break;
                    case USE_SERVICE_STATE_NOTIFICATION:
                        useServiceStateNotification = (boolean) data;
                        break;
                    case USE_MISSED_CALL_NOTIFICATION:
                        useMissedCallNotification = (boolean) data;
                        break;
                    case USE_EVENT_LOG:
                        useEventLog = (boolean) data;
                        break;
                    case USE_CALL_HISTORY:
                        useCallHistory = (boolean) data;
                        break;
                    case USE_UNLOCK_AND_ANSWER_SLIDER_IN_RINGING:
                        useUnlockAndAnswerSliderInRinging = (boolean) data;
                        break;
                    case USE_UNLOCK_AND_DECLINE_SLIDER_IN_RINGING:
                        useUnlockAndDeclineSliderInRinging = (boolean) data;
                        break;
                    case USE_UNLOCK_AND_DECLINE_SLIDER_IN_CALL:
                        useUnlockAndDeclineSliderInCall = (boolean) data;
                        break;
                    case USE_UNLOCK_SLIDER_IN_RINGING:
                        useUnlockSliderInRinging = (boolean) data;
                        break;
                    case USE_UNLOCK_SLIDER_IN_CALL:
                        useUnlockSliderInCall = (boolean) data;
                        break;
                    case USE_THIRD_PARTY_INTERFACE:
                        useThirdPartyInterface = (boolean) data;
                        break;
                    case USE_ICE_AND_TURN_SERVER:
                        useIceAndTurnServer = (boolean) data;
                        break;
                    case IS_THIRD_PARTY_INTERFACE_SPECIFIED_IN_MANIFEST:
                        isThirdPartyInterfaceSpecifiedInManifest = (boolean) data;
                        break;
                    case USE_CUSTOM_ADDRESS_BOOK:
                        useCustomAddressBook = (boolean) data;
                        break;
                    case ENABLE_CUSTOM_ADDRESS_BOOK:
                        enableCustomAddressBook = (boolean) data;
                        break;
                    case ENABLE_BACKGROUND_TYPE_SETTING:
                        enableBackgroundTypeSetting = (boolean) data;
                        break;
                    case ENABLE_EDIT_DIAL_TEXT_VIEW:
                        enableEditDialTextView = (boolean) data;
                        break;
                    case ENABLE_ALERT_IF_RSSI_LEVEL_LOWER:
                        enableAlertIfRssiLevelLower = (boolean) data;
                        break;
                    case USED_AS_JAR_LIBRARY:
                        usedAsJarLibrary = (boolean) data;
                        break;
                    case ENABLE_DEVICE_DEPENDEND_CODEC_DEFAULTS:
                        enableDeviceDependendCodecDefaults = (boolean) data;
                        break;
                    case ENABLE_CODEC_SILK:
                        enableCodecSilk = (boolean) data;
                        break;
                    case ENABLE_CODEC_SPEEX:
                        enableCodecSpeex = (boolean) data;
                        break;
                    case ENABLE_CODEC_ILBC:
                        enableCodecIlbc = (boolean) data;
                        break;
                    case RELEASE_NOTES_DIALOG_TYPE:
                        releaseNotesDialogType = (UpgradeManager.ReleaseNotesDialogType) data;
                        break;
                    case DEFAULT_CALL_HISTORY_MODE_FOR_SETTINGS_MIGRATE:
                        defaultCallHistoryModeForSettingsMigrate = (String) data;
                        break;
                    case DEFAULT_TAB_TYPE:
                        defaultTabType = (CustomTabHost.TabType) data;
                        break;
                    case DEFAULT_AUDIO_ENGINE:
                        defaultAudioEngine = (SipTypes.AudioEngine) data;
                        break;
                    case ENABLE_SETTING_PROFILE_MANAGEMENT:
                        enableSettingProfileManagement = (boolean) data;
                        break;
                    case MAXIMUM_SETTING_PROFILE_COUNT:
                        maximumSettingProfileCount = (int) data;
                        break;
                    case USES_SQL_CIPHER:
                        usesSqlCipher = (boolean) data;
                        break;
                    case USE_LOCATION_SERVICE:
                        useLocationService = (boolean) data;
                        break;
                    case USE_SOUND_WIZARD:
                        useSoundWizard = (boolean) data;
                        break;
                    case SHOW_QUICK_INFO_BUBBLES:
                        showQuickInfoBubbles = (boolean) data;
                        break;
                    case ENABLE_LANDSCAPE_ORIENTATION:
                        enableLandscapeOrientation = (boolean) data;
                        break;
                    case ENABLE_CALL_PICKUP:
                        enableCallPickup = (boolean) data;
                        break;
                    case USE_EXPIRATION_DATE:
                        useExpirationDate = (boolean) data;
                        break;
                    case EXPIRATION_DATE: {
                        // The supplied Calendar object is stored as is, without a copy. It
                        // replaces any date built from EXPIRATION_DATE_YEAR if this entry is
                        // processed later.
                        expirationDate = (Calendar) data;
                    }
                    break;
                    case EXPIRATION_DATE_YEAR: {
                        // The year key triggers a lookup of the month and day keys, so all three
                        // must be in the map as Integer values. A missing one yields null, and
                        // unboxing it throws NullPointerException.
                        int year = (int) data;
                        int month = (int) profileData.get(ProfileType.EXPIRATION_DATE_MONTH_1_TO_12);
                        // After the month shift noted below, month 12 with day 31 becomes
                        // GregorianCalendar(year, 11, 31), which is December 31. GregorianCalendar
                        // is lenient by default, so month 2 with day 30 rolls over into March
                        // instead of failing.
                        int day = (int) profileData.get(ProfileType.EXPIRATION_DATE_DAY_1_TO_31);

                        // Months in Calendar are from 0-11, though I see no reason to surprise users this way,
                        // so all months will be from 1-12
                        expirationDate = new GregorianCalendar(year, month - 1, day);
                    }
                    break;
                    case EXPIRATION_PERIOD_DAYS:
                        // The Integer is widened to long before multiplying, so the product cannot
                        // overflow int. For example, 30 days gives 30 × 86,400,000 =
                        // 2,592,000,000, which is above the int maximum of 2,147,483,647 and still
                        // correct.
                        long number = (Integer) data;
                        // The += adds to the running total instead of replacing it, so days, hours
                        // and minutes combine into one period.
                        expirationPeriodInMs += number * 24 * 60 * 60 * 1000;
                        break;
                    case EXPIRATION_PERIOD_HOURS:
                        // This reuses the number variable declared in the days case. A switch body
                        // forms one scope, and the variable is assigned here before use. For
                        // example, 6 hours gives 21,600,000 ms.
                        number = (Integer) data;
                        expirationPeriodInMs += number * 60 * 60 * 1000;
                        break;
                    case EXPIRATION_PERIOD_MINUTES:
                        // For example, 15 minutes adds 15 × 60,000 = 900,000 ms to the period.
                        number = (Integer) data;
                        expirationPeriodInMs += number * 60 * 1000;
                        break;
                    case USE_EXPIRATION_PERIOD:
                        useExpirationPeriod = (boolean) data;
                        break;
                    case DISABLE_ACTIVATE_PROFILE:
                        disableActivateProfile = (boolean) data;
                        break;
                    case ALLOW_SERVICE_PROCESS_TO_CONDUCT_UPGRADE:
                        allowServiceProcessToConductUpgrades = (boolean) data;
                        break;
                    case SHOW_OPTION_TO_EXIT_ACTIVITY:
                        showOptionToExitActivity = (boolean) data;
                        break;
                    case VERSION_NAME_DISPLAY_TYPE:
                        versionNameDisplayType = (VersionInformation.VersionNameDisplayType) data;
                        break;
                    case SIP_SERVICE_STATE_NOTIFICATION_CAN_OPEN_AGEPHONE:
                        canSipServiceStateNotificationOpenAGEphone = (boolean) data;
                        break;
                    case MINIMUM_VERSION_NUMBER_FOR_MIGRATIONS:
                        minimumVersionNumberForMigrate = (int) data;
                        break;
                    case VERSION_NUMBER_FOR_SETTING_SHIFT_FROM_PROFILE_TO_GLOBAL:
                        versionNumberForSettingShiftFromProfileToGlobal = (int) data;
                        break;
                    case VERSION_NUMBER_FOR_CHANGE_TO_ENCRYPTED_DATABASE:
                        versionNumberForChangeToEncryptedDatabase = (int) data;
                        break;
                    case VERSION_NUMBER_FOR_CHANGE_BACK_TO_UNENCRYPTED_DATABASE:
                        versionNumberForChangeBackToUnencryptedDatabase = (int) data;
                        break;
                    case VERSION_NUMBER_FOR_CHANGE_TO_ENCRYPTED_DATABASE_USING_SQLCIPHER_3_0_2:
                        versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2 = (int) data;
                        break;
                    case VERSION_NUMBER_FOR_LIBRARY_VERSION_1_6_CHANGES:
                        versionNumberForLibraryVersion_1_6_Changes = (int) data;
                        break;
                    case ENABLE_WEAR_NOTIFICATION:
                        enableWearNotification = (boolean) data;
                        break;
                    case USE_CRASHLYTICS:
                        useCrashlytics = (boolean) data;
                        break;
                }
            } catch (ClassCastException e) {
                // This turns a wrong value type into an unchecked exception whose message names
                // the offending ProfileType, and it stops loadProfile at that entry.
                throw new RuntimeException("Provided wrong type for parameter " + type.toString());
            }
        }

        // This step runs after the loop, so it sees the final USE_CRASHLYTICS and IS_DEBUG values
        // whatever order the map delivered them in.
        if (useCrashlytics) {
            // When setup reports failure, the flag is cleared so that useCrashlytics() never
            // claims an integration that is not running.
            if (!CrashlyticsHelper.setup()) {
                useCrashlytics = false;
                // The failure is reported only when CrashlyticsHelper says the integration should
                // be present. Otherwise the flag is dropped silently. A debug build throws, while
                // a release build logs an error and continues.
                if (CrashlyticsHelper.shouldBeAvailable()) {
                    String description = "Crashlytics usage could not be set up";
                    if (isDebug()) {
                        throw new RuntimeException(description);
                    } else {
                        ManagedLog.e(LOG_TAG, description);
                    }
                }
            }
        }

        // The summary is logged at info level. Building it calls
        // ApplicationBase.createUserAgentString, so that call has to work when the profile is
        // loaded.
        ManagedLog.i(LOG_TAG, profileToString());
    }

    /**
     * Set by the first loadProfile call and never cleared anywhere in this class.
     */
    private static boolean wasProfileLoaded = false;

    /**
     * Apply certain profile settings, which cannot be done in {@code loadProfile}
     */
    public static void apply() {
        // This reads no profile field. It passes an empty array of tag names to
        // ManagedLog.setBoostedLogTags.
        ManagedLog.setBoostedLogTags(new String[0]);
    }

    /**
     * This field caches a single listener, created on first request and kept for every later
     * request.
     */
    private static PurchaseItemChangeListeners.TransferAvailabilityListener transferAvailabilityListener = null;

    /**
     * Get a TransferAvailabilityListener which can handle results that will arise if a transfer possibility switches from unavailable to available
     *
     * @return TransferAvailabilityListener
     */
    public static PurchaseItemChangeListeners.TransferAvailabilityListener getTransferAvailabilityListener() {
        // The listener is created on the first call. Every later call returns that same instance,
        // so only one listener exists.
        if (transferAvailabilityListener == null) {
            transferAvailabilityListener = new PurchaseItemChangeListeners.TransferAvailabilityListener() {
                @Override
                public void onTransferAvailabilityUpdate(boolean transferCurrentlyAvailable) {
                    // True raises the limit to 2, and false lowers it to 1. Either way, the value
                    // overwrites whatever MAXIMUM_ACTIVE_CONVERSATIONS set at load time.
                    if (transferCurrentlyAvailable) {
                        ManagedLog.iTagged(LOG_TAG, "IN_APP_PURCHASE", "Transfer is available, changing maximum conversation count");
                        maximumActiveConversations = 2;

                        // This return parameter starts as false and is handed to the conversation
                        // manager, which can set it to report that the user's own limit has
                        // already changed.
                        ReturnParameters.BooleanReturnParameter userConversationCountChanged = new ReturnParameters.BooleanReturnParameter(false);
                        GlobalClassAccess.getConversationManager().setGlobalMaximumActiveConversationCountLimit(2, userConversationCountChanged);
                        // If the global call left the flag false, the user limit is set to 2
                        // explicitly so that both limits match.
                        if (userConversationCountChanged.isFalse()) {
                            GlobalClassAccess.getConversationManager().setUserActiveConversationCountLimit(2);
                        }
                    } else {
                        ManagedLog.iTagged(LOG_TAG, "IN_APP_PURCHASE", "Transfer is not available, changing maximum conversation count");
                        // Losing transfer resets the stored maximum to 1, and the conversation
                        // manager limits are then updated the same way as in the branch above.
                        maximumActiveConversations = 1;

                        ReturnParameters.BooleanReturnParameter userConversationCountChanged = new ReturnParameters.BooleanReturnParameter(false);
                        GlobalClassAccess.getConversationManager().setGlobalMaximumActiveConversationCountLimit(1, userConversationCountChanged);
                        // As in the branch above, the user limit is set directly only when the
                        // global change did not already adjust it.
                        if (userConversationCountChanged.isFalse()) {
                            GlobalClassAccess.getConversationManager().setUserActiveConversationCountLimit(1);
                        }
                    }
                }
            };
        }
        // The same cached instance is returned on every call.
        return transferAvailabilityListener;
    }

    public static String profileToString() {
        // The text starts with a newline, and each following line reads like
        // "ApplicationProfile.isDebug = false". logLevel shows the effective level from
        // getLogLevel, and userAgent is computed rather than stored. The last line has no trailing
        // newline. Not every field is listed, so a new field has to be added here to appear in the
        // log.
        String profileToString = "\n"
                + LOG_TAG + ".isDebug = " + isDebug + "\n"
                + LOG_TAG + ".logLevel = " + getLogLevel() + "\n"
                + LOG_TAG + ".showAds = " + showAds + "\n"
                + LOG_TAG + ".enableConversationViewSwapActiveConversation = " + enableConversationViewSwapActiveConversation + "\n"
                + LOG_TAG + ".enableConversationViewHold = " + enableConversationViewHold + "\n"
                + LOG_TAG + ".conversationStatusViewActionOnClick = " + conversationStatusViewActionOnClick + "\n"
                + LOG_TAG + ".showLoadingScreenVersionNumber = " + showLoadingScreenVersionNumber + "\n"
                + LOG_TAG + ".showLoadingScreenSlogan = " + showLoadingScreenSlogan + "\n"
                + LOG_TAG + ".showLoadingScreenCopyright = " + showLoadingScreenCopyright + "\n"
                + LOG_TAG + ".showDialingRulesSettings = " + showDialingRulesSettings + "\n"
                + LOG_TAG + ".useInAppPurchase = " + useInAppPurchase + "\n"
                + LOG_TAG + ".maximumActiveConversations = " + maximumActiveConversations + "\n"
                + LOG_TAG + ".enableCallHistoryDeletion = " + enableCallHistoryDeletion + "\n"
                + LOG_TAG + ".enableAlarmManagerForReregister = " + enableAlarmManagerForReregister + "\n"
                + LOG_TAG + ".enableOneClickDialFromHistory = " + enableOneClickDialFromHistory + "\n"
                + LOG_TAG + ".enableKeypadSounds = " + enableKeypadSounds + "\n"
                + LOG_TAG + ".callHistoryEntryLimit = " + callHistoryEntryLimit + "\n"
                + LOG_TAG + ".canEditCallHistory = " + canEditCallHistory + "\n"
                + LOG_TAG + ".contactsProviderName = " + contactsProviderName + "\n"
                + LOG_TAG + ".useMultiLineView = " + useMultiLineView + "\n"
                + LOG_TAG + ".useConversationListOverlayOnDialView = " + useConversationListOverlayOnDialView + "\n"
                + LOG_TAG + ".useCallRecording = " + useCallRecording + "\n"
                + LOG_TAG + ".useActionRedial = " + useActionRedial + "\n"
                + LOG_TAG + ".useParkFunctionality = " + useParkFunctionality + "\n"
                + LOG_TAG + ".usePredictionView = " + usePredictionView + "\n"
                + LOG_TAG + ".useReadyMode = " + useReadyMode + "\n"
                + LOG_TAG + ".useEulaView = " + useEulaView + "\n"
                + LOG_TAG + ".useCallStateNotification = " + useCallStateNotification + "\n"
                + LOG_TAG + ".useServiceStateNotification = " + useServiceStateNotification + "\n"
                + LOG_TAG + ".useMissedCallNotification = " + useMissedCallNotification + "\n"
                + LOG_TAG + ".useUnlockAndAnswerSliderInRinging = " + useUnlockAndAnswerSliderInRinging + "\n"
                + LOG_TAG + ".useUnlockAndDeclineSliderInRinging = " + useUnlockAndDeclineSliderInRinging + "\n"
                + LOG_TAG + ".useUnlockAndDeclineSliderInCall = " + useUnlockAndDeclineSliderInCall + "\n"
                + LOG_TAG + ".useUnlockSliderInRinging = " + useUnlockSliderInRinging + "\n"
                + LOG_TAG + ".useUnlockSliderInCall = " + useUnlockSliderInCall + "\n"
                + LOG_TAG + ".useThirdPartyInterface = " + useThirdPartyInterface + "\n"
                + LOG_TAG + ".useIceAndTurnServer = " + useIceAndTurnServer() + "\n"
                + LOG_TAG + ".enableCustomAddressBook = " + enableCustomAddressBook + "\n"
                + LOG_TAG + ".enableBackgroundTypeSetting = " + enableBackgroundTypeSetting + "\n"
                + LOG_TAG + ".enableEditDialTextView = " + enableEditDialTextView + "\n"
                + LOG_TAG + ".enableAlertIfRssiLevelLower = " + enableAlertIfRssiLevelLower + "\n"
                + LOG_TAG + ".enableDeviceDependendCodecDefaults = " + enableDeviceDependendCodecDefaults + "\n"
                + LOG_TAG + ".enableCodecSilk = " + enableCodecSilk + "\n"
                + LOG_TAG + ".enableCodecSpeex = " + enableCodecSpeex + "\n"
                + LOG_TAG + ".enableCodecIlbc = " + enableCodecIlbc + "\n"
                + LOG_TAG + ".userAgent = " + ApplicationBase.createUserAgentString() + "\n"
                + LOG_TAG + ".defaultCallHistoryModeForSettingsMigrate = " + defaultCallHistoryModeForSettingsMigrate + "\n"
                + LOG_TAG + ".defaultTabType = " + defaultTabType + "\n"
                + LOG_TAG + ".defaultAudioEngine = " + defaultAudioEngine + "\n"
                + LOG_TAG + ".disableActivateProfile = " + disableActivateProfile + "\n"
                + LOG_TAG + ".minimumVersionNumberForMigrate = " + minimumVersionNumberForMigrate + "\n"
                + LOG_TAG + ".versionNumberForSettingShiftFromProfileToGlobal = " + versionNumberForSettingShiftFromProfileToGlobal + "\n"
                + LOG_TAG + ".versionNumberForChangeToEncryptedDatabase = " + versionNumberForChangeToEncryptedDatabase + "\n"
                + LOG_TAG + ".versionNumberForChangeBackToUnencryptedDatabase = " + versionNumberForChangeBackToUnencryptedDatabase + "\n"
                + LOG_TAG + ".versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2 = " + versionNumberForChangeToEncryptedDatabaseUsingSqlcipher_3_0_2;

        return profileToString;
    }

    /**
     * These are the keys of the profile map. The value type each key needs is fixed by its cast in
     * loadProfile.
     */
    public enum ProfileType {
        /**
         * IS_DEBUG changes more than logging. It also decides whether loadProfile throws or only
         * logs on a repeated load or a failed Crashlytics setup.
         */
        IS_DEBUG,
        LOG_MUTEX,
        LOG_TO_FILE,
        CAN_ENABLE_LOG_TO_FILE_IN_OPTIONS_MENU,
        SHOW_ADS,
        SHOW_LOADING_SCREEN_VERSION_NUMBER,
        SHOW_LOADING_SCREEN_SLOGAN,
        SHOW_LOADING_SCREEN_COPYRIGHT,
        SHOW_DIALING_RULES_SETTINGS,
        MAXIMUM_ACTIVE_CONVERSATIONS,
        /**
         * The two log level keys need ManagedLog.LogLevel values.
         */
        LOG_LEVEL_RELEASE,
        LOG_LEVEL_DEBUG,
        ENABLE_CONVERSATION_VIEW_SWAP_ACTIVE_CONVERSATION,
        ENABLE_CONVERSATION_VIEW_HOLD,
        CONVERSATION_STATUS_VIEW_ACTION_ON_CLICK,
        /**
         * USES_IN_APP_PURCHASE fills the useInAppPurchase field.
         */
        USES_IN_APP_PURCHASE,
        IN_APP_PURCHASE_ITEM_CATALOG_BUILDER,
        ENABLE_CALL_HISTORY_DELETION,
        ENABLE_ALARM_MANAGER_FOR_REREGISTER,
        ENABLE_ONE_CLICK_DIAL_FROM_HISTORY,
        ENABLE_KEYPAD_SOUNDS,
        CALL_HISTORY_ENTRY_LIMIT,
        /**
         * CAN_EDIT_ADDRESS_BOOK fills the canEditCallHistory field.
         */
        CAN_EDIT_ADDRESS_BOOK,
        CONTACTS_PROVIDER_NAME,
        USE_MULTILINE_VIEW,
        USE_CONVERSATION_LIST_OVERLAY_ON_DIALVIEW,
        USE_CALL_RECORDING,
        USE_ACTION_REDIAL,
        USE_PARK_FUNCTIONALITY,
        USE_PREDICTION_VIEW,
        USE_READY_MODE,
        USE_EULA_VIEW,
        USE_CALL_STATE_NOTIFICATION,
        USE_SERVICE_STATE_NOTIFICATION,
        USE_MISSED_CALL_NOTIFICATION,
        USE_EVENT_LOG,
        USE_CALL_HISTORY,
        USE_CUSTOM_ADDRESS_BOOK,
        USE_UNLOCK_AND_ANSWER_SLIDER_IN_RINGING,
        USE_UNLOCK_AND_DECLINE_SLIDER_IN_RINGING,
        USE_UNLOCK_AND_DECLINE_SLIDER_IN_CALL,
        USE_UNLOCK_SLIDER_IN_RINGING,
        USE_UNLOCK_SLIDER_IN_CALL,
        USE_THIRD_PARTY_INTERFACE,
        USE_ICE_AND_TURN_SERVER,
        IS_THIRD_PARTY_INTERFACE_SPECIFIED_IN_MANIFEST,
        ENABLE_CUSTOM_ADDRESS_BOOK,
        ENABLE_BACKGROUND_TYPE_SETTING,
        USED_AS_JAR_LIBRARY,
        ENABLE_DEVICE_DEPENDEND_CODEC_DEFAULTS,
        ENABLE_CODEC_SILK,
        ENABLE_CODEC_SPEEX,
        ENABLE_CODEC_ILBC,
        ENABLE_EDIT_DIAL_TEXT_VIEW,
        ENABLE_ALERT_IF_RSSI_LEVEL_LOWER,
        RELEASE_NOTES_DIALOG_TYPE,
        DEFAULT_CALL_HISTORY_MODE_FOR_SETTINGS_MIGRATE,
        DEFAULT_TAB_TYPE,
        DEFAULT_AUDIO_ENGINE,
        ENABLE_SETTING_PROFILE_MANAGEMENT,
        MAXIMUM_SETTING_PROFILE_COUNT,
        USES_SQL_CIPHER,
        USE_LOCATION_SERVICE,
        USE_SOUND_WIZARD,
        SHOW_QUICK_INFO_BUBBLES,
        ENABLE_LANDSCAPE_ORIENTATION,
        ENABLE_CALL_PICKUP,
        // Expiration date fields
        USE_EXPIRATION_DATE,
        /**
         * EXPIRATION_DATE takes a ready-made Calendar, while EXPIRATION_DATE_YEAR builds one from
         * three numbers. If both are given, the one processed later wins.
         */
        EXPIRATION_DATE,
        EXPIRATION_DATE_YEAR,
        /**
         * The month and day keys have no switch case of their own. They are read only when
         * EXPIRATION_DATE_YEAR is processed, and they must be present whenever it is.
         */
        EXPIRATION_DATE_MONTH_1_TO_12,
        EXPIRATION_DATE_DAY_1_TO_31,
        // Expiration period fields
        USE_EXPIRATION_PERIOD,
        /**
         * The three period keys each take an Integer and add to one millisecond total instead of
         * replacing it.
         */
        EXPIRATION_PERIOD_DAYS,
        EXPIRATION_PERIOD_HOURS,
        EXPIRATION_PERIOD_MINUTES,
        DISABLE_ACTIVATE_PROFILE,
        ALLOW_SERVICE_PROCESS_TO_CONDUCT_UPGRADE,
        SHOW_OPTION_TO_EXIT_ACTIVITY,
        VERSION_NAME_DISPLAY_TYPE,
        SIP_SERVICE_STATE_NOTIFICATION_CAN_OPEN_AGEPHONE,
        /**
         * MINIMUM_VERSION_NUMBER_FOR_MIGRATIONS fills minimumVersionNumberForMigrate.
         */
        MINIMUM_VERSION_NUMBER_FOR_MIGRATIONS,
        VERSION_NUMBER_FOR_SETTING_SHIFT_FROM_PROFILE_TO_GLOBAL,
        VERSION_NUMBER_FOR_CHANGE_TO_ENCRYPTED_DATABASE,
        VERSION_NUMBER_FOR_CHANGE_BACK_TO_UNENCRYPTED_DATABASE,
        VERSION_NUMBER_FOR_CHANGE_TO_ENCRYPTED_DATABASE_USING_SQLCIPHER_3_0_2,
        VERSION_NUMBER_FOR_LIBRARY_VERSION_1_6_CHANGES,
        ENABLE_WEAR_NOTIFICATION,
        /**
         * USE_CRASHLYTICS only asks for the integration. loadProfile switches it back off if setup
         * fails.
         */
        USE_CRASHLYTICS
    }
}
