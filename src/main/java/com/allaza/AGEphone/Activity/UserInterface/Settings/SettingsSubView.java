package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.allaza.AGEphone.Activity.Fragments.FragmentSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.LoadingSettingSubViewWidgetHolder;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetErrorComponents;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundCollectionException;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all settings sub views, function include loading and saving of settings
 */
public abstract class SettingsSubView extends CustomLinearLayout implements SettingsView.SettingsSubViewInterface, LoadingSettingSubViewWidgetHolder, SettingsAccessor.SettingChangesFinishedListener
{
    /** Reason for the closing of the view, used to react differently on certain reasons */
    public static enum CloseViewSpecialReason
    {
        /** View was closed using the done button */
        DONE_BUTTON,

        /** View was closed using the back button */
        BACK_BUTTON,

        /** Application is closing */
        APPLICATION_EXIT,

        /** Reason not given */
        NONE
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Members
    // ////////////////////////////////////////////////////////////////////////////
    private static final String LOG_TAG = "SettingsSubView";

    /**
     * Only one sub view can be collecting widgets at a time. The constructor sets this holder
     * before any child is inflated, and onFinishInflate clears it. Child widgets finish inflating
     * before their parent, so they register while it still points at the right sub view. If a
     * second sub view is constructed before the first finishes, it replaces the first here, and
     * its own onFinishInflate clears the holder for both.
     */
    private static LoadingSettingSubViewWidgetHolder loadingSettingSubViewWidgetHolder;
    /**
     * Shared by all sub views. The first sub view to finish inflating detaches every debug widget
     * registered so far, whichever layout they came from. Each widget must have a ViewGroup parent
     * by then.
     */
    private static Set<android.view.View> debugSettingWidgets = new HashSet<android.view.View>();

    private Set<SettingWidgetInterface> settingWidgets = new HashSet<SettingWidgetInterface>();
    private Map<MixedPath, SettingWidgetInterface> mappingSettingPathToWidget = new HashMap<MixedPath, SettingWidgetInterface>();
    private ProfileUniqueIdentifier profileUniqueId;

    // ////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Initializes the base class
     * 
     * @param context
     *            Context of the application
     */
    public SettingsSubView(Context context)
    {
        super(context);

        // Registers this instance before children are inflated, so registerSettingWidget calls
        // from child widgets reach it.
        startSettingSubViewWidgetLoading();
    }

    /**
     * Initializes the base class via resource inflation
     * 
     * @param context
     *            Context of the application
     * @param attrs
     *            A set of attributes to read
     */
    public SettingsSubView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        startSettingSubViewWidgetLoading();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Setting widget loading
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Called by a setting widget during its initializization to register itself with this subview
     * 
     * @param settingWidget
     *            Widget to register
     */
    public static void registerSettingWidget(SettingWidgetInterface settingWidget)
    {
        if (settingWidget == null)
            throw new NullPointerException();

        // Without an inflating sub view, the error is only reported. The widget is then never
        // loaded, saved or highlighted.
        if (loadingSettingSubViewWidgetHolder == null)
        {
            // This case can normally never happen, having it wrong would be a bug in the program
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "loading setting widget without setting sub view, you have to register a setting widget during layout loading, usually as the first operation inside the onFinishInflate() method");
        }
        else
        {
            loadingSettingSubViewWidgetHolder.loadSettingWidget(settingWidget);
        }
    }
    
    /**
     * Called by a debug setting widget during its initializization, registered widgets are removed once inflation is finished
     * 
     * @param settingWidget
     *            Widget to register
     */
    public static void registerDebugSettingWidget(android.view.View settingWidget)
    {
        if (settingWidget == null)
            throw new NullPointerException();

        debugSettingWidgets.add(settingWidget);
    }
    
    /**
     * Is called when setting all child views is finished
     * 
     * @see android.view.ViewGroup#onFinishInflate
     */
    @Override
    public void onFinishInflate()
    {
        // Children are already inflated here, so all setting and debug widgets have registered by
        // now.
        super.onFinishInflate();
        
        // Remove all registered debug setting widgets from their parents
        for (android.view.View debugSettingWidget : debugSettingWidgets)
        {
            ((ViewGroup)debugSettingWidget.getParent()).removeView(debugSettingWidget);
        }
        // Cleared so the next sub view does not try to remove these views again. After removeView
        // their parent is null, so a second pass would fail on the cast above.
        debugSettingWidgets.clear();

        stopSettingSubViewWidgetLoading();
    }

    private void startSettingSubViewWidgetLoading()
    {
        loadingSettingSubViewWidgetHolder = this;
    }

    private void stopSettingSubViewWidgetLoading()
    {
        // Widgets registering after this point are reported as an error and ignored.
        loadingSettingSubViewWidgetHolder = null;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Initialization
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Is called after the inflation of the layout
     * 
     * @param context
     *            Used as the context of the layout inflation
     * @param backButtonHandler
     *            Define which handler is called if the back button is used
     * @param profileUniqueId
     *            Define what profile this subview should show, by default this should be the unique id of the current profile
     * @param additionalInitializationData
     *            Define if additional initialization is needed (e.g. if a specific subview is called where data has to be set before it can be used)
     */
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        // Subclasses handle their additional initialization data themselves
        this.profileUniqueId = profileUniqueId;
    }

    /**
     * Shows a settings sub view in the main user interface which uses the current profile
     * 
     * @param layoutId
     *            Id of the layout which should be inflated as the settings sub view
     * @return Sub view, null if failed to show it
     */
    public static SettingsSubView showSettingsSubView(int layoutId)
    {
        // The cast chooses the Bundle overload. A bare null would be ambiguous with the
        // ProfileUniqueIdentifier overload.
        return showSettingsSubView(layoutId, (Bundle) null);
    }

    /**
     * Shows a settings sub view in the main user interface which uses the current profile
     * 
     * @param layoutId
     *            Id of the layout which should be inflated as the settings sub view
     * @param additionalInitializationData
     *            Additional data this setting needs during its initialization
     * @return Sub view, null if failed to show it
     */
    public static SettingsSubView showSettingsSubView(int layoutId, Bundle additionalInitializationData)
    {
        // The current profile is fixed here for the life of the view. A view initialized with
        // INVALID_PROFILE_UNIQUE_ID instead looks up the current profile again on every load and
        // save.
        ProfileUniqueIdentifier profileUniqueId = SettingsProfileRepository.getCurrentProfileUniqueId();

        return showSettingsSubView(layoutId, profileUniqueId, additionalInitializationData);
    }

    /**
     * Shows a settings sub view in the main user interface
     * 
     * @param layoutId
     *            Id of the layout which should be inflated as the settings sub view
     * @param profileUniqueId
     *            Define what profile this subview should show, by default this should be the unique id of the current profile
     * @return Sub view, null if failed to show it
     */
    public static SettingsSubView showSettingsSubView(int layoutId, ProfileUniqueIdentifier profileUniqueId)
    {
        return showSettingsSubView(layoutId, profileUniqueId, null);
    }

    /**
     * Shows a settings sub view in the main user interface
     * 
     * @param layoutId
     *            Id of the layout which should be inflated as the settings sub view
     * @param profileUniqueId
     *            Define what profile this subview should show, by default this should be the unique id of the current profile
     * @param additionalInitializationData
     *            Additional data this setting needs during its initialization
     * @return Sub view, null if failed to show it
     */
    public static SettingsSubView showSettingsSubView(int layoutId, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        SettingsSubView subView = null;

        // Make sure the main activity is in a state so that we can display something
        if (!GlobalClassAccess.getMainActivity().isInstantiated())
        {
            ManagedLog.e(LOG_TAG, "Agephone context is not available, cannot show settings subview");
        }
        else
        {
            // The root of the layout must be a SettingsSubView, or this cast throws.
            subView = (SettingsSubView) LayoutManager.inflateLayout(layoutId, null);
            subView = showSettingsSubView(subView, true, profileUniqueId, additionalInitializationData);
        }

        return subView;
    }

    /**
     * Shows a settings sub view in the main user interface
     * 
     * @param subView
     *            Sub view which should be shown, has to be inflated before calling this method
     * @param doInitialize
     *            Define if the sub view initialize method has to be called (this is not necessary if it was already initialized)
     * @param profileUniqueId
     *            Define what profile this subview should show, by default this should be the unique id of the current profile (this parameter is only relevant if doInitialize is set to true)
     * @param additionalInitializationData
     *            Additional data this setting needs during its initialization (this parameter is only relevant if doInitialize is set to true)
     * @return Sub view, null if failed to show it
     */
    public static SettingsSubView showSettingsSubView(SettingsSubView subView, boolean doInitialize, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        if (subView == null)
            throw new NullPointerException();

        FragmentSettings.SettingsViewInterface settingsViewInterface = UserInterface.getSettingsView();
        // The sub view is not opened, and null is returned to the caller.
        if (!settingsViewInterface.isValid())
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "SettingsView is not accessible");
            subView = null;
        }
        else
        {
            // A valid interface is assumed to be the SettingsView itself. It also serves as the
            // back button handler passed to initialize.
            SettingsView settingsView = (SettingsView) settingsViewInterface;

            if (doInitialize)
            {
                Context context = GlobalClassAccess.getMainActivity().getDisplayContext();
                if (context == null)
                {
                    ManagedLog.e(LOG_TAG, "Agephone context is not available, cannot show settings subview");
                    subView = null;
                    // Returns before opening, so the view is never shown.
                    return subView;
                }
                else
                {
                    subView.initialize(context, settingsView, profileUniqueId, additionalInitializationData);
                }
            }

            // Opened whether or not it was initialized here. With doInitialize false, the caller
            // must already have initialized it.
            settingsView.openSettingsSubView(subView);
        }

        return subView;
    }

    /**
     * Called when the view is opened
     */
    public void onViewOpen()
    {
        // Load current data to display
        loadFromStorage();

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        settingsAccessor.registerSettingChangesFinishedListener(this);

        // Call setting widgets that their view is open
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            settingWidget.onSettingWidgetViewOpened();
        }

        // Check if locked, if yes, lock all settings in the form
        SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();
        // Without a settings view, the lock state cannot be checked and the widgets stay unlocked.
        if (settingsView == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings view");
        }
        else if (settingsView.areSettingsLocked())
        {
            lockView();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        
        // Unregistering here as well stops a view that is removed without onViewClose from
        // receiving reloads. A view that was already closed is unregistered a second time.
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        settingsAccessor.unregisterSettingChangesFinishedListener(this);
    }

    /**
     * Called when the view is closed
     */
    public void onViewClose()
    {
        ManagedLog.d(LOG_TAG, "onViewClose");

        // The result is dropped. A failed save here does not keep the view open.
        onViewClose(CloseViewSpecialReason.NONE);
    }

    /**
     * Called when the view is closed
     * 
     * @param closeViewSpecialReason
     *            Defines if there is any special reason for closing the view
     * @return Return false if view should not be closed (error on user side), otherwise return true
     */
    public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
    {
        boolean viewCanBeClosed = true;

        ManagedLog.d(LOG_TAG, "onViewClose");

        // Remove all formatting from now invalid settings
        unhighlightSettingWidgets();

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // Unregistered before saving, so the asynchronous write started below does not reload into
        // this view. If validation fails and the view stays open, it no longer receives reloads.
        settingsAccessor.unregisterSettingChangesFinishedListener(this);

        // Save data
        if (hasChanges() && closeViewSpecialReason != CloseViewSpecialReason.BACK_BUTTON)
            viewCanBeClosed = saveToStorage(closeViewSpecialReason);

        // Call setting widgets that their view is closed
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            settingWidget.onSettingWidgetViewClosed();
        }

        // Hide soft keyboard
        hideSoftkeyboard();

        return viewCanBeClosed;
    }

    /**
     * Makes sure there is no visible keyboard afterwards
     */
    protected void hideSoftkeyboard()
    {
        InputMethodManager imm = (InputMethodManager) ApplicationBase.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the main activity's decor view, so the keyboard is hidden no
        // matter which view has focus.
        imm.hideSoftInputFromWindow(GlobalClassAccess.getMainActivity().getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Locking handling
    // ////////////////////////////////////////////////////////////////////////////
    public void lockView()
    {
        // Call setting widgets that the view should be locked
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            settingWidget.lockSettingWidget();
        }
    }

    public void unlockView()
    {
        // Call setting widgets that they can be unlocked
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            settingWidget.unlockSettingWidget();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Setting handling
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Allows setting widgets to register itself to the sub view, a widget does not have to call this directly as this happens automatically
     * 
     * @param settingWidget
     *            Setting widget which should be handled by this subview from now on
     */
    @Override
    public void loadSettingWidget(SettingWidgetInterface settingWidget)
    {
        // The set ignores a widget registered twice. If two widgets claim the same identifier, the
        // later one replaces the earlier in the map, but both stay in the set and are loaded and
        // saved.
        settingWidgets.add(settingWidget);

        // Add setting identifiers to the mapping between identifier name and setting widget
        int count = settingWidget.getSettingIdentifierCount();
        for (int i = 0; i < count; i++)
        {
            MixedPath settingIdentifier = settingWidget.getSettingIdentifier(i);

            mappingSettingPathToWidget.put(settingIdentifier, settingWidget);
        }
    }

    /**
     * Loads the stored information from the management class and applies it to the GUI
     */
    protected void loadFromStorage()
    {
        GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries = new GlobalSettings.GlobalSettingsQueryForValueCollection();
        ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();

        // Retrieve profile unique identifier to use
        ProfileUniqueIdentifier profileUniqueIdToUse;
        // INVALID_PROFILE_UNIQUE_ID means "whatever profile is current right now". If no current
        // profile is accessible, nothing is loaded and the widgets keep their values.
        if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            profileUniqueIdToUse = profileUniqueId;
        }
        else
        {
            SettingsProfile currentProfile;
            try
            {
                currentProfile = SettingsProfileRepository.getCurrentProfile();
            }
            catch (ObjectNotAccessibleException e)
            {
                // There must always be a profile when settings are loaded
                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                // Returns without touching the widgets.
                return;
            }
            profileUniqueIdToUse = currentProfile.getUniqueProfileIdentifier();
        }

        // Retrieve identifier from the setting widgets
        retrieveSettingIdentifiersFromSettingWidgets(globalSettingQueries, profileUniqueIdToUse, profileSettingQueries, false);

        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            // If an entry is missing, no widget is updated, because both reads must succeed before
            // the update below runs.
            GlobalSettings.GlobalSettingsResultCollection globalSettings = settingsAccessor.readGlobalSettingRegularValues(globalSettingQueries);
            ProfileSettings.ProfileSettingsResultCollection profileSettings = settingsAccessor.readProfileSettingRegularValues(profileSettingQueries);

            // Update the display values for all settings
            updateSettingValuesInSettingWidgets(globalSettings, profileUniqueIdToUse, profileSettings);
        }
        catch (EntryNotFoundCollectionException e)
        {
            // Can happen if a setting is not in the database
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Retrieves the data from the GUI and saves it to the storage manager
     * 
     * @param closeViewSpecialReason
     *            Defines if there is any special reason for closing the view
     * @return Return false if could not save the data
     */
    protected boolean saveToStorage(CloseViewSpecialReason closeViewSpecialReason)
    {
        boolean saved = false;

        GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues = new GlobalSettings.GlobalSettingsUpdateCollection();
        ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues = new ProfileSettings.ProfileSettingsUpdateCollection();

        // Retrieve profile unique identifier to use
        ProfileUniqueIdentifier profileUniqueIdToUse;
        // The profile is resolved the same way as in loadFromStorage. If it cannot be resolved,
        // nothing is written and false is returned.
        if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            profileUniqueIdToUse = profileUniqueId;
        }
        else
        {
            SettingsProfile currentProfile;
            try
            {
                currentProfile = SettingsProfileRepository.getCurrentProfile();
            }
            catch (ObjectNotAccessibleException e)
            {
                // There must always be a profile when settings are saved
                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                return saved;
            }
            profileUniqueIdToUse = currentProfile.getUniqueProfileIdentifier();
        }

        retrieveSettingValuesFromSettingWidgets(globalSettingValues, profileUniqueIdToUse, profileSettingValues);

        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            settingsAccessor.writeSettingRegularValuesAsynchronous(globalSettingValues, profileSettingValues);
            // True means the write was accepted and queued, not that it has completed. Validity
            // failures are reported synchronously by the call above, so they never reach this
            // line.
            saved = true;
        }
        catch (ValidityCheckFailedExceptionCollection e)
        {
            displayErrorDialog(e, closeViewSpecialReason);
        }
        catch (Exceptions.SettingNotFoundException e)
        {
            // Should not happen here, all settings that can be used in setting widgets must be in database
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        return saved;
    }

    /**
     * Displays a proper error message dialog based on a validity check exception collection
     * 
     * @param e
     *            Exception to display useful error message out of
     * @param closeViewSpecialReason
     *            Defines if there is any special reason for closing the view
     */
    protected void displayErrorDialog(ValidityCheckFailedExceptionCollection e, CloseViewSpecialReason closeViewSpecialReason)
    {
        displayErrorDialog(e, closeViewSpecialReason, null);
    }

    /**
     * Displays a proper error message dialog based on a validity check exception collection
     * 
     * @param e
     *            Exception to display useful error message out of
     * @param closeViewSpecialReason
     *            Defines if there is any special reason for closing the view
     * @param settingWidgetOverrides
     *            Changes to the default list of setting widgets, normally used with lists when the problem is not found in the actual widget but created runtime based on a subwidget
     */
    protected void displayErrorDialog(ValidityCheckFailedExceptionCollection e, CloseViewSpecialReason closeViewSpecialReason, Map<IndexedPath, SettingWidgetInterface> settingWidgetOverrides)
    {
        List<String> dialogErrorMessages = new LinkedList<String>();
        for (ValidityCheckFailedException singleException : e)
        {
            // Find names of all failing settings (and igonore if requested by callback)
            UniqueKey settingPathKey = singleException.getPathThatFailed();
            IndexedPath settingPath = settingPathKey.getKey();

            SettingWidgetInterface affectedSettingsWidget = null;
            // Overrides are checked first. Without one, the widget is found by exact path, then by
            // generic match.
            if (settingWidgetOverrides != null)
                affectedSettingsWidget = settingWidgetOverrides.get(settingPath);

            if (affectedSettingsWidget == null)
            {
                // Use default widget
                affectedSettingsWidget = getSettingWidget(settingPath);
            }

            // Every failing path must belong to a registered widget or an override.
            if (affectedSettingsWidget == null)
                throw new RuntimeException();

            String settingName = affectedSettingsWidget.getSettingName(settingPath);
            String settingValue = singleException.getValueThatFailed();
            String errorMessage = singleException.getUserErrorDescription();

            // Check if the setting widget implements the error adjustment interface
            if (affectedSettingsWidget instanceof SettingWidgetErrorComponents.SettingWidgetErrorOverride)
            {
                SettingWidgetErrorComponents.SettingWidgetErrorOverride errorOverride = (SettingWidgetErrorComponents.SettingWidgetErrorOverride) affectedSettingsWidget;

                // Check if we should just skip this error message
                if (errorOverride.skipErrorMessage(settingPath, singleException))
                    continue;

                // Adjust error message if needed
                SettingWidgetErrorComponents.SettingWidgetErrorDescription errorDescription = new SettingWidgetErrorComponents.SettingWidgetErrorDescription(settingPath, settingName, settingValue, errorMessage);
                errorOverride.adjustErrorMessage(errorDescription, singleException);
                settingName = errorDescription.settingName;
                settingValue = errorDescription.settingValue;
                errorMessage = errorDescription.errorMessage;
            }

            affectedSettingsWidget.highlightSettingWidget(settingPath);

            // Example: name "Port", value "99999" and message "too large" give "Port: 99999 \n
            // too large".
            String singleErrorMessage = String.format("%s: %s \n  %s", settingName, settingValue, errorMessage);
            // Search through previous messages to look if we already have this one
            // If yes, we will not add it again (it is enough if it is there once)
            boolean alreadyExists = false;
            // Identical lines are shown only once. Several paths handled by one widget can produce
            // the same text.
            for (String existingErrorMessage : dialogErrorMessages)
            {
                if (existingErrorMessage.equals(singleErrorMessage))
                {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists)
                dialogErrorMessages.add(singleErrorMessage);
        }

        // Concat error string
        String dialogErrorMessage = "";
        for (String singleErrorMessage : dialogErrorMessages)
        {
            dialogErrorMessage += singleErrorMessage + "\n";
        }

        // BACK_BUTTON has no case, so no dialog is shown, yet saveToStorage still returns false.
        // onViewClose never saves on BACK_BUTTON, so this only arises when a subclass passes it.
        switch (closeViewSpecialReason)
        {
            case NONE:
            {
                // Display simple error message
                DialogManager.showMessageBox(StringFormatter.getString(R.string.user_input_error), dialogErrorMessage);

                break;
            }

            case DONE_BUTTON:
            // Intended fall through
            case APPLICATION_EXIT:
            {
                // Display special error dialog (ask the user what to do)
                // Do not remove data, the illegal setting stays highlighted and the user can correct it
                
                String negativeButtonText;
                DialogInterface.OnClickListener negativeButtonHandler;
                if (closeViewSpecialReason == CloseViewSpecialReason.DONE_BUTTON)
                {
                    negativeButtonText = StringFormatter.getString(R.string.discard_changes_and_leave_page);
                    negativeButtonHandler = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Error on user input, changes are discarded and page left");

                            // Discard changes
                            discardChanges();

                            // Try to close the view
                            SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();
                            if (settingsView == null)
                            {
                                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings view");
                            }
                            else
                            {
                                // discardChanges has just reloaded the stored values, so closing
                                // with NONE normally finds no changes to save and cannot loop back
                                // into this dialog.
                                settingsView.closeCurrentSettingsSubView(CloseViewSpecialReason.NONE);
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    };
                }
                else
                {
                    negativeButtonText = StringFormatter.getString(R.string.discard_changes_and_quit_application);
                    negativeButtonHandler = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Error on user input, changes are discarded and page left");

                            // Discard changes
                            discardChanges();

                            // Try to close the application
                            GlobalClassAccess.getMainActivity().exit(true);

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    };
                }

                // OK only logs. The view stays open with the failing settings highlighted so they
                // can be corrected.
                DialogManager.showMessageBox(StringFormatter.getString(R.string.user_input_error), dialogErrorMessage, negativeButtonText, negativeButtonHandler, StringFormatter.getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Error on user input, user remains on page");

                                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                            }
                        });
                break;
            }
        }
    }

    /**
     * Applies the data changes currently in GUI to the storage/management
     */
    public void applyChanges()
    {
        // Remove all formatting from now invalid settings
        unhighlightSettingWidgets();

        // Save current values as new settings
        saveToStorage(CloseViewSpecialReason.NONE);
    }

    /**
     * Discards all information currently in GUI and reloads all data from the storage/management
     */
    public void discardChanges()
    {
        // Remove all formatting from now invalid settings
        unhighlightSettingWidgets();

        // Reload stored values
        loadFromStorage();
    }

    /**
     * Sets all data in GUI to default values from storage/management, they can afterwards be altered further
     */
    public void setDefaults()
    {
        // Remove all formatting from now invalid settings
        unhighlightSettingWidgets();

        GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries = new GlobalSettings.GlobalSettingsQueryForValueCollection();
        ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();

        // Retrieve profile unique identifier to use
        ProfileUniqueIdentifier profileUniqueIdToUse;
        if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            profileUniqueIdToUse = profileUniqueId;
        }
        else
        {
            SettingsProfile currentProfile;
            try
            {
                currentProfile = SettingsProfileRepository.getCurrentProfile();
            }
            catch (ObjectNotAccessibleException e)
            {
                // There must always be a profile when settings are given back to their default values
                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                return;
            }
            profileUniqueIdToUse = currentProfile.getUniqueProfileIdentifier();
        }

        // Retrieve identifier from the setting widgets
        retrieveSettingIdentifiersFromSettingWidgets(globalSettingQueries, profileUniqueIdToUse, profileSettingQueries, true);

        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            GlobalSettings.GlobalSettingsResultCollection globalSettings = settingsAccessor.readGlobalSettingDefaultValues(globalSettingQueries);
            ProfileSettings.ProfileSettingsResultCollection profileSettings = settingsAccessor.readProfileSettingDefaultValues(profileSettingQueries);

            // Update the display values for all settings
            updateSettingValuesInSettingWidgets(globalSettings, profileUniqueIdToUse, profileSettings);
        }
        catch (EntryNotFoundCollectionException e)
        {
            // Default values should always be available
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Checks if currently displayed settings differ from saved settings
     * 
     * @return True if the user did changes to the frontend
     */
    public boolean hasChanges()
    {
        boolean result = false;

        GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues = new GlobalSettings.GlobalSettingsUpdateCollection();
        ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues = new ProfileSettings.ProfileSettingsUpdateCollection();

        // Retrieve profile unique identifier to use
        ProfileUniqueIdentifier profileUniqueIdToUse;
        // The profile is resolved as in loadFromStorage. If no current profile is accessible, this
        // reports "no changes", so onViewClose skips saving.
        if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            profileUniqueIdToUse = profileUniqueId;
        }
        else
        {
            SettingsProfile currentProfile;
            try
            {
                currentProfile = SettingsProfileRepository.getCurrentProfile();
            }
            catch (ObjectNotAccessibleException e)
            {
                // There must always be a profile when changes are checked
                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                return result;
            }
            profileUniqueIdToUse = currentProfile.getUniqueProfileIdentifier();
        }

        retrieveSettingValuesFromSettingWidgets(globalSettingValues, profileUniqueIdToUse, profileSettingValues);

        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            // True if either the global or the profile values differ.
            result |= settingsAccessor.hasChangesToRegularValues(globalSettingValues);
            result |= settingsAccessor.hasChangesToRegularValues(profileSettingValues);
        }
        catch (Exceptions.SettingNotFoundException e)
        {
            // Treat missing settings as changed
            result = true;
        }

        return result;
    }

    /**
     * Checks if the data in the GUI is currently different to the default values
     * 
     * @return True if the settings differ from the default value
     */
    public boolean differsFromDefaults()
    {
        boolean result = false;

        GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues = new GlobalSettings.GlobalSettingsUpdateCollection();
        ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues = new ProfileSettings.ProfileSettingsUpdateCollection();

        // Retrieve profile unique identifier to use
        ProfileUniqueIdentifier profileUniqueIdToUse;
        // If no current profile is accessible, this reports that the values match the defaults.
        if (profileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
        {
            profileUniqueIdToUse = profileUniqueId;
        }
        else
        {
            SettingsProfile currentProfile;
            try
            {
                currentProfile = SettingsProfileRepository.getCurrentProfile();
            }
            catch (ObjectNotAccessibleException e)
            {
                // There must always be a profile when settings are compared to default values
                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                return result;
            }
            profileUniqueIdToUse = currentProfile.getUniqueProfileIdentifier();
        }

        retrieveSettingValuesFromSettingWidgets(globalSettingValues, profileUniqueIdToUse, profileSettingValues);

        try
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            result |= settingsAccessor.hasChangesToDefaultValues(globalSettingValues);
            result |= settingsAccessor.hasChangesToDefaultValues(profileSettingValues);
        }
        catch (Exceptions.SettingNotFoundException e)
        {
            // Treat missing settings as differing from defaults
            result = true;
        }

        return result;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Options menu handling
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Creates the options menu for this sub view
     * 
     * @param menu
     *            The options menu in which the items are placed.
     * @return True for the menu to be displayed, false to not display it.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Let the settings view fill the menu for this sub view
        return SettingsView.createSettingsSubViewOptionsMenu(this, menu);
    }

    /**
     * An item in the options menu was selected.
     * 
     * @param item
     *            The menu item that was selected. This value cannot be null.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Nothing is consumed here, so subclasses override this to handle their own items.
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Helpers
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Fills settings database query from the shown values in the GUI
     * 
     * @param globalSettingQueries
     *            Queries (without value) for the global settings, result list where entries will be added into
     * @param profileUniqueId
     *            Defines which profile the settings will be retrieved from
     * @param profileSettingQueries
     *            Queries (without value) for the profile settings, result list where entries will be added into
     * @param useDefaultValues
     *            If set to true than the save entries will be marked as getting their default values and not their actual setting values
     */
    protected void retrieveSettingIdentifiersFromSettingWidgets(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, boolean useDefaultValues)
    {
        // Each widget adds its own queries. The order of the widgets follows the HashSet and is
        // unspecified.
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            settingWidget.fillSettingDataForDatabaseQuery(globalSettingQueries, profileUniqueId, profileSettingQueries, useDefaultValues);
        }
    }

    /**
     * Fills settings database entries from the shown values in the GUI
     * 
     * @param globalSettingValues
     *            Used to store all values shown in GUI, currently global database settings (mapped list, each entry has to have its corresponding user control saved)
     * @param profileUniqueId
     *            Defines which profile the entries will be written to
     * @param profileSettingValues
     *            Used to store all values shown in GUI, currently profile database settings (mapped list, each entry has to have its corresponding user control saved)
     */
    protected void retrieveSettingValuesFromSettingWidgets(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
    {
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            settingWidget.fillSettingDataWithStoredSettings(globalSettingValues, profileUniqueId, profileSettingValues);
        }
    }


    /**
     * Updates all settings in the shown widgets form the given values
     * 
     * @param globalSettings
     *            Storage for the global settings
     * @param profileUniqueId
     *            Check if the profile with the given unique id is the profile to display when calling the database
     * @param profileSettings
     *            Storage for the profile settings
     */
    protected void updateSettingValuesInSettingWidgets(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings)
    {
        for (SettingWidgetInterface settingWidget : settingWidgets)
        {
            // Every widget receives the full result collections and picks out its own entries.
            settingWidget.updateUsedSettings(globalSettings, profileUniqueId, profileSettings);
        }
    }

    /**
     * Removes all highlighting from the displayed settings and reset them to standard view
     */
    protected void unhighlightSettingWidgets()
    {
        // This walks the identifier map, not the widget set. A widget with several identifiers is
        // unhighlighted once per identifier, and a widget without identifiers is never called.
        for (Map.Entry<MixedPath, SettingWidgetInterface> entry : mappingSettingPathToWidget.entrySet())
        {
            MixedPath settingSubPath = entry.getKey();
            SettingWidgetInterface settingWidget = entry.getValue();

            settingWidget.unhighlightSettingWidget(settingSubPath);
        }
    }

    /**
     * Retrieves a setting widget for a given setting
     * 
     * @param settingIdentifier
     *            Identifier of setting which is handled by the retrieved setting widget
     * @return Found setting widget, null if not found
     */
    public SettingWidgetInterface getSettingWidget(IndexedPath settingIdentifier)
    {
        // An exact match wins. Otherwise the first generic match is used, and with several generic
        // matches the pick follows HashMap order, which is unspecified.
        SettingWidgetInterface result = mappingSettingPathToWidget.get(settingIdentifier);

        if (result == null)
        {
            // Not found, run through all widgets and check for need of generic matching
            for (Map.Entry<MixedPath, SettingWidgetInterface> entry : mappingSettingPathToWidget.entrySet())
            {
                MixedPath settingSubPath = entry.getKey();

                if (settingSubPath.doesMatchGenerical(settingIdentifier))
                {
                    result = entry.getValue();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * This listener is called when all current setting change commits have finished
     * 
     * @param shouldRemainRegistered
     *            Define if the listener should remain registered to get further callbacks
     */
    @Override
    public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter shouldRemainRegistered)
    {
        // Stays registered, so every finished commit reloads this view, including commits made by
        // other views. Values edited here but not yet saved are then replaced by the stored ones.
        shouldRemainRegistered.set(true);
        
        // Trigger reload of all content of this subview, as we might have saved to database this will display the new values
        loadFromStorage();
    }
    public ProfileUniqueIdentifier getProfileUniqueId()
    {
        return profileUniqueId;
    }
}
