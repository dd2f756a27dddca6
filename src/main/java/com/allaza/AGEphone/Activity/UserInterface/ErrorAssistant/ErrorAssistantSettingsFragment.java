/*
 * Hosts a settings sub-view inside the error assistant. It inflates the layout whose resource id
 * was stored in the arguments, using the app theme, and initializes that layout as a
 * SettingsSubView for the current profile. The done button, the header back button and the system
 * back button all ask the sub-view whether it may close, and only then notify a listener. That
 * listener is the current provider of the parent ErrorAssistantSuggestionFragment; if none can be
 * resolved, the activity is finished. The nested SettingChangesCollector records each changed
 * setting's first old value and latest new value until a changeset finishes, then formats them as
 * history lines.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the header button handler passed to the sub-view in onCreateView, so header button
 * presses come back to the two handle methods below.
 */
public class ErrorAssistantSettingsFragment extends ErrorAssistantCustomFragment implements ViewHeader.SettingsHeaderButtonHandlerInterface {

    public static final String FRAGMENT_TAG = "Settings";
    private static final String LOG_TAG = "ErrorAssistantSettingsFragment";
    /**
     * Bundle key written by newInstance and read back in onCreateView.
     */
    private static final String ARGUMENTS_IDENTIFIER_SETTINGS_LAYOUT_RESOURCE_ID = "settingsLayoutResourceId";

    /**
     * Assigned in onCreateView only when the inflated root is a SettingsSubView; all three close
     * handlers call into it.
     */
    private SettingsSubView settingsSubView;

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * Implemented by the error assistant provider; the fragment does not keep a reference and
     * resolves it through the parent fragment each time it is needed.
     */
    public interface SettingsFragmentListener {
        /**
         * Gets called when the settings are closed.
         *
         * @param settingsChanged True if the settings have been changed.
         */
        public void onSettingsClosed(boolean settingsChanged);

        public String getFragmentTag();
    }

    /**
     * Creates a new instance of this Fragment.
     */
    public static ErrorAssistantSettingsFragment newInstance(SettingsFragmentListener fragmentManagerSource, int settingsLayoutResourceId) {
        ErrorAssistantSettingsFragment settingsFragment = new ErrorAssistantSettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENTS_IDENTIFIER_SETTINGS_LAYOUT_RESOURCE_ID, settingsLayoutResourceId);
        // Only the listener's fragment tag goes into the arguments; the listener object itself is
        // looked up later by getSettingsFragmentListenerOrNull.
        settingsFragment.setArguments(arguments, fragmentManagerSource.getFragmentTag());
        return settingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Preparing settings fragment view");

        FragmentActivity activity = getActivity();
        View view;

        // Bundle.getInt yields 0 when the key is absent.
        int settingsLayoutResourceId = getArguments().getInt(ARGUMENTS_IDENTIFIER_SETTINGS_LAYOUT_RESOURCE_ID);

        if (getSettingsFragmentListenerOrNull() == null) {
            // we don't have a proper fragment manager -> close the activity immediately
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment setup");
            activity.finish();

            // An empty placeholder view is returned so onCreateView still yields a view while the
            // activity finishes.
            view = new View(activity);

        } else {
            // create and hook theme modified layout inflater to get the right settings view
            Context contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_AGEphone);
            // The cloned inflater resolves the layout's theme attributes against Theme_AGEphone
            // instead of the activity's theme.
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

            // attachToRoot is false: the container only supplies layout params, and the fragment
            // framework attaches the returned view.
            view = localInflater.inflate(settingsLayoutResourceId, container, false);

            if (view instanceof SettingsSubView) {
                // finish view initialization
                settingsSubView = (SettingsSubView) view;
                // The sub-view is bound to the current profile's unique id, and onViewOpen runs
                // only after initialize.
                settingsSubView.initialize(getActivity(), this, SettingsProfileRepository.getCurrentProfileUniqueId(), null);
                settingsSubView.onViewOpen();
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid setting layout in use");
                // A layout that is not a SettingsSubView leaves this fragment through a back
                // press, not by finishing the activity.
                getActivity().onBackPressed();
            }
        }

        return view;
    }

    @Override
    public boolean handleSettingsHeaderDoneButtonPressed() {
        // The change flag is read before onViewClose runs and is passed on only if the sub-view
        // allows closing.
        boolean hasChanges = settingsSubView.hasChanges();
        boolean canClose = settingsSubView.onViewClose(SettingsSubView.CloseViewSpecialReason.DONE_BUTTON);
        if (canClose) {
            onSettingsClosed(hasChanges);
            getActivity().onBackPressed();
        }

        // Returns false whether or not the view closed.
        return false;
    }

    @Override
    public boolean handleSettingsHeaderBackButtonPressed() {
        // Leaving via back always reports settingsChanged as false, even if edits were made.
        boolean canClose = settingsSubView.onViewClose(SettingsSubView.CloseViewSpecialReason.BACK_BUTTON);
        if (canClose) {
            onSettingsClosed(false);
            getActivity().onBackPressed();
        }

        return false;
    }

    /**
     * Setting consumed to false lets the system back press go ahead; setting it to true blocks it
     * while the sub-view refuses to close.
     */
    @Override
    public void handleBackButtonPressed(ReturnParameters.BooleanReturnParameter consumed) {
        boolean canClose = settingsSubView.onViewClose(SettingsSubView.CloseViewSpecialReason.BACK_BUTTON);
        if (canClose) {
            onSettingsClosed(false);
            consumed.setToFalse();
        } else {
            consumed.setToTrue();
        }
    }

    private void onSettingsClosed(boolean settingsChanged) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Settings fragment gets closed, settingsChanged: %b", settingsChanged);

        // hide soft-keyboard
        Activity activity = getActivity();
        // The keyboard is hidden only when some view has focus, because its window token is needed
        // for the call.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The listener is resolved again here, so a provider switch in the parent fragment after
        // creation is picked up.
        SettingsFragmentListener settingsFragmentListener = getSettingsFragmentListenerOrNull();
        if (settingsFragmentListener != null) {
            settingsFragmentListener.onSettingsClosed(settingsChanged);
        } else {
            // something went wrong -> invalid setup, close the activity
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment setup");
            getActivity().finish();
        }
    }

    private SettingsFragmentListener getSettingsFragmentListenerOrNull() {
        ErrorAssistantFragment parentFragment = getParentFragmentOrNull();
        // Resolves to a listener only when the parent is an ErrorAssistantSuggestionFragment whose
        // current provider implements SettingsFragmentListener; otherwise null.
        return (parentFragment != null && parentFragment instanceof ErrorAssistantSuggestionFragment && ((ErrorAssistantSuggestionFragment) parentFragment).getCurrentErrorAssistantProviderInstance() instanceof SettingsFragmentListener)
                ? (SettingsFragmentListener) ((ErrorAssistantSuggestionFragment) parentFragment).getCurrentErrorAssistantProviderInstance()
                : null;
    }

    /**
     * Used for collecting all the changes made by the user.
     */
    public static class SettingChangesCollector implements SettingsAccessor.GlobalSettingChangeListener, SettingsAccessor.SettingChangesFinishedListener {

        /**
         * Maps each setting path to a pair of (value before the first recorded change, value after
         * the latest change).
         */
        private Map<IndexedPath, Pair<String, String>> changedSettings = new HashMap<IndexedPath, Pair<String, String>>();

        public void startListening() {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            settingsAccessor.registerGeneralGlobalSettingChangeListener(this);
            // Profile changes arrive through the anonymous listener field below, which writes into
            // the same map as global changes.
            settingsAccessor.registerGeneralProfileSettingChangeListener(profileSettingChangeListener);
            settingsAccessor.registerSettingChangesFinishedListener(this);
        }

        public void stopListening() {
            stopListening(true);
        }

        /**
         * Called with false from onSettingChangesFinished, where removal of the finished listener
         * is signalled through remainRegistered instead.
         */
        private void stopListening(boolean unregisterSettingChangesFinishedListener) {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            settingsAccessor.unregisterGlobalSettingChangeListener(this);
            settingsAccessor.unregisterProfileSettingChangeListener(profileSettingChangeListener);
            if (unregisterSettingChangesFinishedListener)
                settingsAccessor.unregisterSettingChangesFinishedListener(this);
        }

        public String[] describeChangesForHistory() {
            List<String> changes = new LinkedList<String>();

            try {
                // Masking below compares paths with ==, so it matches only when an entry's key is
                // the same IndexedPath object returned here.
                IndexedPath userIdPath = ApplicationBase.getSettingsAccessor().getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID);
                IndexedPath passwordPath = ApplicationBase.getSettingsAccessor().getIndexedPath(SettingPaths.ProfileSettingPath.ACCOUNT_PASSWORD);
                String changePrefixString = "  ";

                for (Map.Entry<IndexedPath, Pair<String, String>> entry : changedSettings.entrySet()) {
                    IndexedPath path = entry.getKey();
                    // Each change yields two lines; a value changed from 5060 to 5061 gives a
                    // "Setting changed: <path>" line followed by "  5060 -> 5061".
                    changes.add(String.format("Setting changed: %s", path.toString()));

                    // hide user-id and password since they aren't necessary for the description and are very sensitive
                    if (path == userIdPath || path == passwordPath) {
                        changes.add(changePrefixString + "(changed)");
                    } else {
                        changes.add(String.format("%s%s -> %s", changePrefixString, entry.getValue().first, entry.getValue().second));
                    }
                }
            } catch (Exceptions.SettingBaseException ex) {
                // The path lookups run before the loop, so if either one throws, the result is an
                // empty array.
                ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, ex);
            }

            return changes.toArray(new String[changes.size()]);
        }

        @Override
        public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry oldEntry, GlobalSettingsDatabaseEntry newEntry, int changesetId) {
            Pair<String, String> existingSetting = changedSettings.get(newEntry.getPath());
            // Repeated changes keep the earliest old value: A→B followed by B→C is stored as (A,
            // C).
            Pair<String, String> newSetting = new Pair<String, String>(existingSetting != null ? existingSetting.first : oldEntry.getValue(), newEntry.getValue());
            changedSettings.put(newEntry.getPath(), newSetting);
        }

        @Override
        public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered) {
            // The collector detaches after the first finished changeset, so it covers only changes
            // up to that point after startListening.
            remainRegistered.setToFalse();
            stopListening(false);
        }

        /**
         * Created as a field initializer, so it already exists when startListening registers it.
         */
        private SettingsAccessor.ProfileSettingChangeListener profileSettingChangeListener = new SettingsAccessor.ProfileSettingChangeListener() {
            @Override
            public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, ProfileSettingsDatabaseEntry oldEntry, ProfileSettingsDatabaseEntry newEntry, int changesetId) {
                Pair<String, String> existingSetting = changedSettings.get(newEntry.getPath());
                Pair<String, String> newSetting = new Pair<String, String>(existingSetting != null ? existingSetting.first : oldEntry.getValue(), newEntry.getValue());
                changedSettings.put(newEntry.getPath(), newSetting);
            }
        };
    }

}
