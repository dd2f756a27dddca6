package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AccountManager;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterForbidden.ErrorAssistantGroupRegisterForbidden;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.Groups.Registration.RegisterTimeout.ErrorAssistantGroupRegisterTimeout;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Messaging.MessagingSystem;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class manages different aspects regarding the error assistant functionality.
 * The info which errors can be handled and how to do this gets supplied by other code components.
 */
public class ErrorAssistantManager
{
    /**
     * Defines an error assistant group to be used/display a single error.
     * It consists of several sub-groups, also called provider, which can get used in the limited order one after another at runtime.
     */
    public static abstract class ErrorAssistantGroup
    {
        /**
         * Logging TAG
         */
        private static final String LOG_TAG = "ErrorAssistantGroup";

        /**
         * The separator used to generate a unique id for this error suggestion
         */
        private static String UNIQUE_ID_SEPARATOR = "|";

        /**
         * The identifier of the group
         */
        private String identifier;

        /**
         * The logType this group can handle
         */
        private ReachabilityAccessor.LogType handledErrorType;

        /**
         * The statusCode this group can handle
         */
        private int handledStatusCode;

        /**
         * The unique id for this group
         */
        private String uniqueId;

        /**
         * The list of error suggestions in this group, in the order they get used at runtime
         */
        private List<ErrorAssistantProvider> errorAssistantProviders = new LinkedList<>();

        /**
         * Initializes the class
         * @param identifier The identifier of the group
         * @param handledErrorType The logType this group can handle
         * @param handledStatusCode The statusCode this group can handle
         */
        protected ErrorAssistantGroup(String identifier, ReachabilityAccessor.LogType handledErrorType, int handledStatusCode)
        {
            this.identifier = identifier;

            this.handledErrorType = handledErrorType;
            this.handledStatusCode = handledStatusCode;

            // The group is registered while the subclass constructor has not run yet. Registration
            // only reads identifier, so identifier must be assigned above this call. The returned
            // id depends on how many groups were registered before this one.
            this.uniqueId = ErrorAssistantManager.addRegistrationBasedErrorsErrorAssistantGroup(this);
        }

        /**
         * Adds a single error suggestion to be used within the group at runtime.
         * @param errorAssistantProvider The error suggestion to add
         * @param indexInGroupReturnParameter Returns the zero based index at which the suggestion was added to the group at runtime
         * @return The unique id of the provided error suggestion
         */
        private String addQuickHelpProvider(ErrorAssistantProvider errorAssistantProvider, ReturnParameters.IntegerReturnParameter indexInGroupReturnParameter)
        {
            ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Adding error suggestion (%s -> %s)", errorAssistantProvider.identifier, this.identifier);

            indexInGroupReturnParameter.set(errorAssistantProviders.size());
            errorAssistantProviders.add(errorAssistantProvider);
            // The index part equals the value stored at 114, since the provider was just appended.
            // Example: group "1grp" adding its third provider "p" yields "1grp|2p".
            String uniqueId = this.uniqueId + UNIQUE_ID_SEPARATOR + (errorAssistantProviders.size() - 1) + errorAssistantProvider.identifier;
            return uniqueId;
        }

        /**
         * Indicates according to the provide data if this group contains an error suggestion which applies to the provided parameters
         * @param handledErrorType The logType to search for within this group
         * @param handledStatusCode The statusCode to search for within this group
         * @return Returns if this group contains an error suggestion to handle the provided parameters
         */
        public boolean isApplicable(ReachabilityAccessor.LogType handledErrorType, int handledStatusCode)
        {
            // An empty group never applies. Any group returned by
            // getMatchingErrorAssistantGroupOrNull therefore has at least one provider, which
            // getFirstErrorAssistantProvider in onClick relies on.
            boolean applies = !errorAssistantProviders.isEmpty();
            applies &= (this.handledErrorType == handledErrorType);
            applies &= (this.handledStatusCode == handledStatusCode);
            return applies;
        }

        /**
         * Returns the number of suggestions available within this group
         * @return The number of suggestions available within this group
         */
        public int getProviderCount() { return errorAssistantProviders.size(); }

        /**
         * Returns the first ErrorAssistantProvider of this group
         * @return The first ErrorAssistantProvider of this group
         * @throws IndexOutOfBoundsException If the group does not contain any ErrorAssistantProvider
         */
        public ErrorAssistantProvider getFirstErrorAssistantProvider() throws IndexOutOfBoundsException
        {
            // This throws IndexOutOfBoundsException on an empty group. Callers check isEmpty() or
            // isApplicable() first.
            return errorAssistantProviders.get(0);
        }

        /**
         * Tries to return the previous error suggestion for the group. If there isn't any or an error occurs, null is returned.
         * In case currentErrorAssistantProviderOrNull is null, the first error suggestion in the group gets returned.
         * @param currentErrorAssistantProviderOrNull The current error suggestion, or null if none is active
         * @return Returns the previous error suggestion in the group, or null if this isn't possible or an error occurs
         */
        public ErrorAssistantProvider retrievePreviousErrorAssistantProviderOrNull(ErrorAssistantProvider currentErrorAssistantProviderOrNull)
        {
            ErrorAssistantProvider errorAssistantProvider = null;
            if (!errorAssistantProviders.isEmpty())
            {
                if (currentErrorAssistantProviderOrNull == null)
                {
                    errorAssistantProvider = getFirstErrorAssistantProvider();
                }
                else
                {
                    int currentErrorAssistantProviderIndex = errorAssistantProviders.indexOf(currentErrorAssistantProviderOrNull);
                    // The first provider (index 0) has no predecessor, and an unknown provider
                    // (index -1) gives none either. Both cases return null. A null argument
                    // returns the first provider, not null.
                    if (currentErrorAssistantProviderIndex >= 0 && currentErrorAssistantProviderIndex != 0)
                    {
                        errorAssistantProvider = errorAssistantProviders.get(currentErrorAssistantProviderIndex - 1);
                    }
                }
            }
            return errorAssistantProvider;
        }

        /**
         * Tries to return the next error suggestion for the group. If there isn't any or an error occurs, null is returned.
         * In case currentErrorAssistantProviderOrNull is null, the first error suggestion in the group gets returned.
         * @param currentErrorAssistantProviderOrNull The current error suggestion, or null if none is active
         * @return Returns the next error suggestion in the group, or null if this isn't possible or an error occurs
         */
        public ErrorAssistantProvider retrieveNextErrorAssistantProviderOrNull(ErrorAssistantProvider currentErrorAssistantProviderOrNull)
        {
            ErrorAssistantProvider errorAssistantProvider = null;
            if (!errorAssistantProviders.isEmpty())
            {
                if (currentErrorAssistantProviderOrNull == null)
                {
                    errorAssistantProvider = getFirstErrorAssistantProvider();
                }
                else
                {
                    int currentErrorAssistantProviderIndex = errorAssistantProviders.indexOf(currentErrorAssistantProviderOrNull);
                    // The last provider has no successor, and a provider not in this group yields
                    // -1. Both return null.
                    if ( (currentErrorAssistantProviderIndex >= 0) && ((currentErrorAssistantProviderIndex + 1) < errorAssistantProviders.size()))
                    {
                        errorAssistantProvider = errorAssistantProviders.get(currentErrorAssistantProviderIndex + 1);
                    }
                }
            }
            return errorAssistantProvider;
        }

        /**
         * Indicates if the provided error assistant provider is the first provider within the group
         * @param errorAssistantProvider The error assistant provider to check
         * @return Returns if the provided error assistant provider is the first provider within the group
         */
        public boolean isFirstErrorAssistantProvider(ErrorAssistantProvider errorAssistantProvider)
        {
            // This compares identity, not equals(). Only the exact instance stored at index 0
            // counts.
            return !errorAssistantProviders.isEmpty() && (errorAssistantProviders.get(0) == errorAssistantProvider);
        }

        /**
         * Returns the unique id of the group
         * @return The unique id of the group
         */
        public String getUniqueId() { return uniqueId; }

        /**
         * Returns the id of the group as string
         * @return The id of the group
         */
        public String getIdentifier() { return identifier; }

        /**
         * Returns the layout resource id of the layout for displaying the error description on the start page of the error assistant activity
         * @return The layout resource id of the layout to use on the start page of the error assistant activity to describe the error to be resolved
         */
        public abstract int getErrorDescriptionLayoutId();

        /**
         * Returns the string resource id to be shown in a dialog to the user which gives a short information what kind of error has occurred
         * @return The string resource id to be shown in a dialog to the user
         */
        public abstract int getShortErrorDescriptionResourceIdForStartupDialog();

        /**
         * Returns the string to be used in the layout xml for indicating the error to be resolved
         * @return The string to be used in the layout xml for indicating the error to be resolved
         */
        public abstract String getShortErrorIdentifierString();

        /**
         * Prepares the provider supplied error description layout, as it is integrated into the activity layout
         * @param layout The provider supplied error description layout
         */
        public void prepareErrorDescriptionLayout(View layout)
        {
            // Layouts without these views are allowed. Each view is filled only if present and is
            // a TextView.
            View sipAccountLayout = layout.findViewById(R.id.sipAccount);
            if ( (sipAccountLayout != null) && (sipAccountLayout instanceof TextView))
            {
                TextView sipAccountTextView = (TextView) sipAccountLayout;
                try
                {
                    String sipAccountString = SettingsProfileRepository.getCurrentProfile().getActiveAccountUri();
                    sipAccountTextView.setText(sipAccountString);
                }
                catch(ObjectNotAccessibleException e)
                {
                    // If the profile is inaccessible, the error is reported and the account text
                    // keeps its layout default.
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
                }
            }

            View errorIdentifierLayout = layout.findViewById(R.id.errorIdentifier);
            if ( (errorIdentifierLayout != null) && (errorIdentifierLayout instanceof TextView))
            {
                TextView errorIdentifierTextView = (TextView) errorIdentifierLayout;
                String errorIdentifierString = this.getShortErrorIdentifierString();
                errorIdentifierTextView.setText(errorIdentifierString);
            }
        }
    }

    /**
     * Defines an error assistant provider which can be added to an error assistant group.
     */
    public static abstract class ErrorAssistantProvider
    {
        /**
         * The identifier of the provider
         */
        private String identifier;

        /**
         * The group to which the provider belongs
         */
        private ErrorAssistantGroup group;

        /**
         * The unique id of the provider
         */
        private String uniqueId;

        /**
         * The index of the suggestion within the group at runtime
         */
        private int indexInGroup;

        /**
         * Initializes the class
         * @param identifier The id of the provider
         * @param group The group to which the provider belongs
         */
        public ErrorAssistantProvider(String identifier, ErrorAssistantGroup group)
        {
            this.identifier = identifier;

            this.group = group;

            ReturnParameters.IntegerReturnParameter indexInGroupReturnParameter = new ReturnParameters.IntegerReturnParameter(0);
            // addQuickHelpProvider reads this.identifier for logging and for the id, so identifier
            // has to be set first. The 0 passed above is always overwritten here.
            this.uniqueId = group.addQuickHelpProvider(this, indexInGroupReturnParameter);
            this.indexInGroup = indexInGroupReturnParameter.get();

            // The mapping is keyed by uniqueId, so it must come after the id is assigned at 312.
            ErrorAssistantManager.addUniqueIdToQuickHelpProviderMapping(this);
        }

        /**
         * Returns the previous error suggestion in the group. If there isn't any or an error occurs, null is returned.
         * @return Returns the previous error suggestion in the group, or null if this isn't possible or an error occurs
         */
        public ErrorAssistantProvider retrievePreviousErrorAssistantProviderInGroupOrNull()
        {
            return this.group.retrievePreviousErrorAssistantProviderOrNull(this);
        }

        /**
         * Returns the next error suggestion for the group. If there isn't any or an error occurs, null is returned.
         * @return Returns the next error suggestion in the group, or null if this isn't possible or an error occurs
         */
        public ErrorAssistantProvider retrieveNextErrorAssistantProviderInGroupOrNull()
        {
            return this.group.retrieveNextErrorAssistantProviderOrNull(this);
        }

        /**
         * Returns the group to which this provider belongs
         * @return The group to which this provider belongs
         */
        public ErrorAssistantGroup getErrorAssistantGroup() { return this.group; }

        /**
         * Returns the unique id of the provider
         * @return The unique id of the provider
         */
        public String getUniqueId() { return uniqueId; }

        /**
         * Returns the id of the provider
         * @return The id of the provider
         */
        public String getIdentifier() { return identifier; }

        /**
         * Returns the index of the suggestions within the group at runtime
         * @return The index of the suggestions within the group at runtime
         */
        public int getIndexInGroup() { return indexInGroup; }

        /**
         * Returns the layout resource id of the layout for displaying the suggestion to solve the error
         * @return The layout resource id of the layout to provide the page with the suggestion to solve the error
         */
        public abstract int getSuggestionLayoutId();

        /**
         * Creates a ErrorAssistantProviderInstance instance, holding instance specific data.
         * @param errorAssistantInteraction The fragment in which the suggestion will be shown
         * @return The new instance with fresh/blank data
         */
        public abstract ErrorAssistantProviderInstance createInstanceForUsageWithinErrorAssistantActivity(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction);
    }

    /**
     * Describes a single suggestion at runtime, holding instance specific data which is not shared among the possibly several used error assist activities
     */
    public static abstract class ErrorAssistantProviderInstance
    {
        /**
         * The provider creating this instance
         */
        private ErrorAssistantProvider errorAssistantProvider;

        /**
         * The fragment where the suggestion is shown in
         */
        private ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction;

        /**
         * Initializes the class
         * @param errorAssistantProvider The provider creating the instance
         */
        public ErrorAssistantProviderInstance(ErrorAssistantProvider errorAssistantProvider, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction)
        {
            this.errorAssistantProvider = errorAssistantProvider;
            this.errorAssistantInteraction = errorAssistantInteraction;
        }

        /**
         * Returns the provider to which this instance belongs
         * @return The provider to which this instance belongs
         */
        public ErrorAssistantProvider getErrorAssistantProvider()
        {
            return this.errorAssistantProvider;
        }

        /**
         * Returns the fragment for this instance which shows the suggestion to solve the error
         * @return The fragment for this instance which shows the suggestion to solve the error
         */
        public ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction getErrorAssistantInteraction() { return this.errorAssistantInteraction; }

        /**
         * Will get called when an instance of the ErrorAssistantActivity begins to use this instance of the ErrorAssistantProviderInstance.
         * Can be used to restore instance data after state changes of the calling ErrorAssistantActivity instance.
         * @param errorAssistantInteraction The ErrorAssistantFragment which displays the suggestion to solve the error
         */
        public abstract void onUsageWithinErrorAssistantActivityStarted(ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction);

        /**
         * Will get called when an instance of the ErrorAssistantActivity stops to use this instance of the ErrorAssistantProviderInstance.
         * Can be used to save/persist instance specific data before/while a the calling ErrorAssistantActivity is paused/stopped/destroyed.
         * @param calledFromOnDestroy Indicates if the call happens from the ErrorAssistantActivity.onDestroy() method
         * @param errorAssistantInteraction The ErrorAssistantFragment which displays the suggestion to solve the error
         */
        public abstract void onUsageWithinErrorAssistantActivityStopped(boolean calledFromOnDestroy, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction);

        /**
         * Prepares the provider supplied suggestion layout, as it is integrated into the activity layout
         * @param layout The provider supplied fragment layout
         * @param errorAssistantInteraction The ErrorAssistantFragment which displays the suggestion to solve the error
         */
        public abstract void prepareSuggestionLayout(View layout, ErrorAssistantSuggestionFragment.ErrorAssistantFragmentInteraction errorAssistantInteraction);


        /**
         * Describes the changes done by the suggestion for the history page of the error wizard
         * @return The data to be used for the changes description
         */
        public abstract String[] describeChangesForHistory();
    }

    /**
     * This method gets used by an ErrorAssistantGroup class to register to the global manager.
     * @param errorAssistantGroup The error suggestion group to register
     * @return The unique id of the error suggestion
     */
    private static String addRegistrationBasedErrorsErrorAssistantGroup(ErrorAssistantGroup errorAssistantGroup)
    {
        ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Adding error group (%s)", errorAssistantGroup.identifier);

        // Registration after initialization is reported as a bug, but the group is still added.
        if (isInitialized)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Initialization code runs but class already is initialized");
        }

        registrationBasedErrorAssistantGroups.add(errorAssistantGroup);
        // The list index plus the identifier make the key. The second group registered with
        // identifier "grp" gets "1grp". initialize() clears the list first, so ids restart at 0
        // and stay the same as long as groups are created in the same order.
        String uniqueId = String.valueOf(registrationBasedErrorAssistantGroups.size() - 1) + errorAssistantGroup.identifier;
        mappingUniqueIdToErrorAssistantGroup.put(uniqueId, errorAssistantGroup);

        return uniqueId;
    }

    /**
     * This method gets used by a ErrorAssistantProvider class to register to the global manager.
     * @param errorAssistantProvider The error suggestion to register to the manager
     */
    private static void addUniqueIdToQuickHelpProviderMapping(ErrorAssistantProvider errorAssistantProvider)
    {
        // As with groups, a late provider is reported but still mapped.
        if (isInitialized)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Initialization code runs but class already is initialized");
        }

        mappingUniqueIdToErrorAssistantProvider.put(errorAssistantProvider.uniqueId, errorAssistantProvider);
    }

    /**
     * Contains all registered registration based error suggestion groups which can get supplied to the error suggestion manager.
     */
    private static List<ErrorAssistantGroup> registrationBasedErrorAssistantGroups = new LinkedList<>();

    /**
     * This is the list of all suggestions supplied to the global ErrorAssistantManager. The key is the unique id and the value the provider.
     */
    private static HashMap<String, ErrorAssistantProvider> mappingUniqueIdToErrorAssistantProvider = new HashMap<>();

    /**
     * This is the list of all error suggestion groups supplied to the global ErrorAssistantManager. The key is the unique id and the value the group.
     */
    private static Map<String, ErrorAssistantGroup> mappingUniqueIdToErrorAssistantGroup = new HashMap<>();

    /**
     * Returns the ErrorAssistantGroup class with the specified unique id
     * @param uniqueId The unique id to search for
     * @return The ErrorAssistantGroup class with the specified unique id or null if there is none
     */
    public static ErrorAssistantGroup getErrorAssistantGroupByUniqueId(String uniqueId)
    {
        return mappingUniqueIdToErrorAssistantGroup.get(uniqueId);
    }

    /**
     * Returns the ErrorAssistantProvider with the specified unique id
     * @param uniqueId The unique id to search for
     * @return The ErrorAssistantProvider with the specified unique id or null if there is none
     */
    public static ErrorAssistantProvider getErrorAssistantProviderByUniqueId(String uniqueId)
    {
        return mappingUniqueIdToErrorAssistantProvider.get(uniqueId);
    }

    /**
     * The currently used error suggestion activity instance, if any
     */
    private static WeakReference<ErrorAssistantActivity> runningActivityReference = new WeakReference<>(null);

    /**
     * Saves the running instance of an error suggestion activity to block further activities if needed
     * @param errorAssistantActivity The instance to register as running activity
     */
    static void registerRunningActivity(ErrorAssistantActivity errorAssistantActivity)
    {
        ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Registering ErrorAssist activity");

        // A new registration replaces any earlier one. The weak reference does not keep a finished
        // activity alive.
        runningActivityReference = new WeakReference<ErrorAssistantActivity>(errorAssistantActivity);
    }

    /**
     * Unregisters the provided instance from the running activity instances
     * @param errorAssistantActivity The instance to unregister
     */
    static void unregisterRunningActivity(ErrorAssistantActivity errorAssistantActivity)
    {
        ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Unregistering ErrorAssist activity");

        ErrorAssistantActivity currentlyRegisteredErrorAssistantActivity = runningActivityReference.get();
        // Only the registered instance can clear the reference. An older activity unregistering
        // after a newer one registered leaves the newer one in place.
        if (currentlyRegisteredErrorAssistantActivity == errorAssistantActivity)
        {
            runningActivityReference = new WeakReference<ErrorAssistantActivity>(null);
        }
    }

    /**
     * The logging TAG to use for this error suggestion functionality
     */
    public static final String LOG_FUNCTIONALITY_TAG = "ERROR_ASSIST";

    /**
     * The logging TAG to use for the error assist manager functionality
     */
    private static final String  LOG_TAG = "ErrorAssistantManager";

    /**
     * Indicates if the error solve functionality is initialized (all groups registered to the manager)
     */
    private static boolean isInitialized = false;

    /**
     * Initializes the error solve functionalities by registering all groups, if not done yet
     */
    public static void initialize()
    {
        if (!isInitialized)
        {
            // The maps and the list are emptied before the groups are created again, so a repeated
            // initialization does not keep stale entries or shift indices.
            mappingUniqueIdToErrorAssistantGroup.clear();
            mappingUniqueIdToErrorAssistantProvider.clear();

            registrationBasedErrorAssistantGroups.clear();

            // Instantiate classes to register them at the error suggestion manager
            new ErrorAssistantGroupRegisterForbidden();
            new ErrorAssistantGroupRegisterTimeout();

            // This must be set only after the constructors above. Their registration calls report
            // a BUG while the flag is already true.
            isInitialized = true;
        }
    }

    /**
     * Starts the error solve activity if required by the current settings profile and supplied error suggestions
     * @param context The context to use for activity operations
     * @param logEntryIntent The intent of the log message describing the occurred error situation
     * @return Indicates if the error was handled by error assistant functionality
     */
    public static boolean checkErrorAndTakeOverIfApplicable(Context context, Intent logEntryIntent)
    {
        // The result starts as true. Only the unmatched path below sets it to false. The disabled
        // and profile-refused cases return false directly.
        boolean errorHandled = true;

        ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking if error should be handled by ErrorAssist component");

        if (!isInitialized)
        {
            ErrorAssistantManager.initialize();
        }

        ErrorAssistantActivity activeErrorAssistantActivity = runningActivityReference.get();
        // A live running activity receives the error and the method reports it as handled. This
        // happens before the enable setting and the profile are checked, so those cannot stop it.
        if (activeErrorAssistantActivity != null)
        {
            if (!activeErrorAssistantActivity.isFinishing() && !activeErrorAssistantActivity.isDestroyed())
            {
                ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "ErrorAssist activity is already running and will try to handle the error");
                activeErrorAssistantActivity.handleErrorUpdated(logEntryIntent);
                return errorHandled;
            }
            else
            {
                // Remove old reference to old stopping/destroyed activity
                ErrorAssistantManager.runningActivityReference = new WeakReference<>(null);
            }
        }

        boolean useErrorAssistant;
        try
        {
            useErrorAssistant = ApplicationBase.getSettingsAccessor().readGlobalBooleanValue(SettingPaths.GlobalSettingPath.GENERAL_USE_ERROR_ASSISTANT);
            if (!useErrorAssistant)
            {
                ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "ErrorAssist has been disabled");
                return false;
            }
        }
        catch (Exceptions.SettingBaseException exception)
        {
            exception.printStackTrace();
        }

        try
        {
            if (!SettingsProfileRepository.getCurrentProfile().allowShowingErrorAssistant(logEntryIntent))
            {
                ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Current settings profile does not want error assist to run");
                return false;
            }
        }
        catch (ObjectNotAccessibleException exception)
        {
            // Nothing to decide
        }

        ErrorAssistantGroup errorSuggestionGroup = ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(logEntryIntent);
        if (errorSuggestionGroup != null)
        {
            ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "This error can get handled, asking user if he wants help");
            ErrorAssistantInitialDialog.show(context, errorSuggestionGroup);
        }
        else
        {
            ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "This error is not covered");

            errorHandled = false;
        }

        return errorHandled;
    }

    /**
     * Returns the error suggestion group which matches the logged info or null if no such error suggestion group is available
     * @param logEntryIntent The log message describing the occurred error
     * @return The error suggestion group which matches the error, or null if no such one exists
     */
    public static ErrorAssistantGroup getMatchingErrorAssistantGroupOrNull(Intent logEntryIntent)
    {
        try
        {
            // Only SIP registration entries can match. Any other log type falls through to null,
            // and an invalid value that throws InvalidParameterException also yields null.
            ReachabilityAccessor.LogType logType = ReachabilityAccessor.LogType.fromInt(MessagingSystem.getInt(logEntryIntent, "logType"));
            switch (logType)
            {
                case LOG_TYPE_SIP_REGISTRATION:
                    int statusCode = MessagingSystem.getStatusCode(logEntryIntent);
                    ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "LOG_TYPE_SIP_REGISTRATION - %d", statusCode);
                    // Groups are tried in registration order and the first applicable one is
                    // returned.
                    for (ErrorAssistantGroup errorSuggestionGroup : registrationBasedErrorAssistantGroups)
                    {
                        if (errorSuggestionGroup.isApplicable(logType, statusCode))
                        {
                            return errorSuggestionGroup;
                        }
                    }
                    break;
            }
        }
        catch (InvalidParameterException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This class takes care of displaying a dialog which asks the user if he wants help with a certain problem or not.
     * The dialog gets shown asynchrony, but only if there isn't already a dialog visible.
     * If another error happens while waiting for drawing the dialog, the currently wanted dialog gets replaced with an updated one.
     */
    public static class ErrorAssistantInitialDialog implements DialogInterface.OnClickListener, DialogManager.MessageBoxAboutToGetShownCallback,
                                    DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, AccountManager.ReadyStateChangedListener
    {
        /**
         * Saves the reference to a currently possibly visible dialog
         */
        private static WeakReference<ErrorAssistantInitialDialog> currentlyDisplayedDialogReference = new WeakReference<>(null);

        /**
         * The context to use to operate
         */
        private Context context;

        /**
         * Set on cancel (back key, outside tap or a programmatic cancel()). When true, onDismiss
         * ignores the "do not show again" checkbox.
         */
        private boolean gotCanceled = false;

        /**
         * The error suggestion group for the dialog
         */
        private ErrorAssistantGroup errorAssistantGroup;

        /**
         * The layout of the dialog
         */
        private View dialogLayout;

        /**
         * A reference to the checkbox embedded within the dialogLayout
         */
        private CheckBox doNotShowAgainCheckbox;

        /**
         * A reference to the shown underlying dialog interface object (not set until the dialog gets shown)
         */
        private DialogInterface dialogInterfaceOrNull;

        /**
         * Initializes the class
         * @param context The context to use to operate the dialog
         * @param errorAssistantGroup The error suggestion group for the dialog
         */
        private ErrorAssistantInitialDialog(Context context, ErrorAssistantGroup errorAssistantGroup)
        {
            this.context = context;
            this.errorAssistantGroup = errorAssistantGroup;

            LayoutInflater layoutInflater = LayoutInflater.from(context);

            this.dialogLayout = layoutInflater.inflate(R.layout.error_assistant_dialog_initial_support_offer, null);

            TextView shortErrorDescriptionTextView = (TextView) UserInterface.findSubViewWithAssertion(this.dialogLayout, R.id.shortProblemDescription);
            shortErrorDescriptionTextView.setText(StringFormatter.getText(errorAssistantGroup.getShortErrorDescriptionResourceIdForStartupDialog()));

            this.doNotShowAgainCheckbox = (CheckBox) UserInterface.findSubViewWithAssertion(this.dialogLayout, R.id.notAgain);
        }

        /**
         * Displays the dialog for the supplied error suggestion group
         * The actual dialog draw call may happen asynchrony.
         * If there is already a similar dialog, no new dialog gets drawn.
         * If there is already another dialog drawn, it gets canceled and a new one gets used.
         * @param context The context to use to operate
         * @param errorAssistantGroup The error suggestion group for the dialog
         */
        public static void show(Context context, ErrorAssistantGroup errorAssistantGroup)
        {
            // The reference is set only in onMessageBoxAboutToGetShown, so a dialog that was
            // requested but not yet drawn is not seen here.
            ErrorAssistantInitialDialog possiblyExistingOldDialog = currentlyDisplayedDialogReference.get();
            if (possiblyExistingOldDialog != null)
            {
                // This compares identity. The same group instance counts as the same error, so no
                // second dialog is queued.
                if (possiblyExistingOldDialog.errorAssistantGroup == errorAssistantGroup)
                {
                    ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Dialog for current error already is showing, will skip additional dialog...");
                    return;
                }

                // Cancel dialog and show a new updated dialog for the new error situation
                if (possiblyExistingOldDialog.dialogInterfaceOrNull != null)
                {
                    ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Dialog for different error still is showing, will close the old dialog and show an updated one...");
                    // Cancelling marks the old dialog as canceled, so its checkbox is ignored, and
                    // its onDismiss clears the shared reference.
                    possiblyExistingOldDialog.dialogInterfaceOrNull.cancel();
                }
            }

            SipServiceState.ReadyState accountReadyState = GlobalClassAccess.getAccountManager().getReadyState();
            // The old dialog has already been cancelled at this point, even when no new one gets
            // shown. A later error can trigger the dialog again once the state is NOT_READY.
            if (accountReadyState != SipServiceState.ReadyState.NOT_READY)
            {
                ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Expected a ready state of NOT READY, but it is %s. Will not show error assistant dialog now. It might be shown if another error happens", accountReadyState);
                return;
            }

            // Each show creates a fresh instance with a newly inflated layout, so the checkbox
            // state never carries over between dialogs.
            ErrorAssistantInitialDialog initialErrorDialog = new ErrorAssistantInitialDialog(context, errorAssistantGroup);

            DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
            // The title is empty because the inflated layout carries the description.
            messageBoxData.title = "";
            messageBoxData.layout = initialErrorDialog.dialogLayout;
            messageBoxData.positiveButtonTextResourceId = R.string.proceed;
            // This instance handles the buttons, the shown callback, cancel and dismiss. Its state
            // (gotCanceled, dialogInterfaceOrNull) ties all those events to this one dialog.
            messageBoxData.positiveButtonOnClickListener = initialErrorDialog;
            messageBoxData.negativeButtonTextResourceId = R.string.cancel;
            messageBoxData.negativeButtonOnClickListener = initialErrorDialog;
            messageBoxData.messageBoxAboutToGetShownCallback = initialErrorDialog;
            messageBoxData.onDismissListener = initialErrorDialog;
            messageBoxData.onCancelListener = initialErrorDialog;
            DialogManager.showMessageBox(messageBoxData);
        }

        /**
         * This gets called when the user has clicked on a button on the dialog.
         * If the user accepted to receive help solving that problem, the ErrorAssistantActivity class gets shown.
         * @param dialogInterface The dialog interface object of the dialog
         * @param whichButton The id of the clicked button
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int whichButton)
        {
            switch(whichButton)
            {
                case DialogInterface.BUTTON_NEGATIVE:
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "User does not want help");

                    ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "User does not want help");

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "User wants help, starting activity");

                    ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "User wants help, starting activity");

                    Intent errorSuggestionActivityIntent = new Intent(this.context, ErrorAssistantActivity.class);
                    // The activity receives the unique id of the group's first provider, which
                    // getErrorAssistantProviderByUniqueId resolves back to that provider.
                    errorSuggestionActivityIntent.putExtra("ErrorAssistantProviderUniqueId", errorAssistantGroup.getFirstErrorAssistantProvider().uniqueId);
                    // The context is the broadcast receiver's, not an activity's
                    errorSuggestionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(errorSuggestionActivityIntent);

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    break;

                default:
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "User uses invalid button");

                    // Only the positive and negative buttons are configured in show(), so any
                    // other value is reported as a bug.
                    ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Invalid button in use");

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    break;
            }
        }

        /**
         * This receives a call when the dialog gets shown
         * @param alertDialog The just shown AlertDialog
         */
        @Override
        public void onMessageBoxAboutToGetShown(AlertDialog alertDialog)
        {
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Showing dialog");

            // The interface is kept so that show() and onReadyStateChanged can cancel this dialog
            // later.
            this.dialogInterfaceOrNull = alertDialog;

            // Registering here, not in show(), means only an actually shown dialog blocks or gets
            // replaced by later calls.
            currentlyDisplayedDialogReference = new WeakReference<>(this);

            // The listener is added only once the dialog is visible and is removed in onDismiss,
            // so it lives exactly as long as the dialog.
            GlobalClassAccess.getAccountManager().addReadyStateChangedListener(this);

            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
            // AlertDialog buttons dismiss without cancelling. The checkbox is honoured after
            // either button, but not after any cancel.
            this.gotCanceled = true;
        }

        /**
         * This gets called when the dialog is closed. Any stored checkbox value is evaluated and the "do not show again" setting gets set.
         * @param dialogInterface The dialog which has been closed
         */
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Closing ErrorAssist dialog");

            // This is cleared first so that the next show() does not treat this closed dialog as
            // still visible.
            currentlyDisplayedDialogReference = new WeakReference<>(null);

            if (!this.gotCanceled)
            {
                boolean doNotShowAgain = doNotShowAgainCheckbox.isChecked();
                if (doNotShowAgain)
                {
                    ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Disabling ErrorAssist for the future");

                    try
                    {
                        // This write makes checkErrorAndTakeOverIfApplicable return false from now
                        // on, unless an ErrorAssist activity is already running.
                        ApplicationBase.getSettingsAccessor().writeGlobalValue(SettingPaths.GlobalSettingPath.GENERAL_USE_ERROR_ASSISTANT, false);
                    }
                    catch (Exceptions.SettingBaseException exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }

            // This runs whether or not the dialog was canceled, so the ready-state listener never
            // outlives the dialog.
            GlobalClassAccess.getAccountManager().removeReadyStateChangedListener(this);

            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
        }

        @Override
        public boolean onReadyStateChanged(SipServiceState.ReadyState newReadyState)
        {
            ManagedLog.iTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Ready state changed, closing dialog");

            if (dialogInterfaceOrNull != null)
            {
                // Any ready-state change closes the dialog as canceled, so the checkbox is not
                // applied.
                this.dialogInterfaceOrNull.cancel();
            }

            return true;  // Stop receiving events
        }
    }
}
