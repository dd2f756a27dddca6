/*
 * Runs the first-start sequence as a chain of steps, each of which either waits for an
 * asynchronous event or skips ahead. The steps are: make sure a settings profile exists, run the
 * sound wizard, then switch to normal operation. When no profile exists, the profile creation
 * dialog is opened and a FirstApplicationStartProfileCreationController watches for a new profile.
 * It then watches that profile's account user id and domain, and when a batch of setting changes
 * finishes it reports the outcome through a callback and removes its listeners. All three callback
 * outcomes, including failure, continue the chain the same way, so the wizard step and the final
 * step are reached even when profile creation fails.
 */
package com.allaza.AGEphone.Activity;

import android.content.Context;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;
import com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement.NewSettingsProfileView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.SoundWizard;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FirstApplicationStartUserInteractionFlowController {

    private static final String LOG_TAG = "FirstApplicationStartUserInteractionFlowController";

    /**
     * Entry point; later steps may run afterwards from listener callbacks rather than before this
     * call returns.
     */
    public static void choreographInitialUserInteractionOnFirstApplicationStart(final AGEphone agephoneActivity) {
        waitForInitialProfileOrContinue(agephoneActivity);
    }

    private static void waitForInitialProfileOrContinue(final AGEphone agephoneActivity) {
        // Only an empty repository triggers the wait; with one or more profiles the step is
        // skipped at once.
        boolean wait = (SettingsProfileRepository.getProfileCount() == 0);
        if (wait) {
            ManagedLog.i(LOG_TAG, "Show profile creation/template selection dialog, waiting for first profile to get available");

            NewSettingsProfileView.handleNewSettingsProfileActivated();

            // Monitor the first created settings profile and continue once its account data was set
            new FirstApplicationStartProfileCreationController(
                agephoneActivity,
                new FirstApplicationStartProfileCreationController.FirstApplicationStartProfileCreationCallback() {
                    @Override
                    public void onFirstApplicationStartProfileWasCreatedWithAccountData(Context context) {
                        // false marks that the wait actually happened, which only changes the
                        // debug log; all three outcomes take the same path.
                        continueAfterWaitForInitialProfileOrContinue(agephoneActivity, false);
                    }

                    @Override
                    public void onFirstApplicationStartProfileWasCreatedWithoutAccountData(Context context) {
                        continueAfterWaitForInitialProfileOrContinue(agephoneActivity, false);
                    }

                    @Override
                    public void onFirstApplicationStartProfileCreationFailed(Context context) {
                        continueAfterWaitForInitialProfileOrContinue(agephoneActivity, false);
                    }
                }
            );
        }
        else {
            ManagedLog.i(LOG_TAG, "There are already profiles present");
            continueAfterWaitForInitialProfileOrContinue(agephoneActivity, true);
        }
    }

    private static void continueAfterWaitForInitialProfileOrContinue(AGEphone agephoneActivity, boolean stepWasSkipped) {
        if (!stepWasSkipped) {
            ManagedLog.d(LOG_TAG, "Initial profile got available");
        }
        displaySoundWizardOrContinue(agephoneActivity);
    }

    private static void displaySoundWizardOrContinue(final AGEphone agephoneActivity) {
        // The wizard runs only when the profile enables it and SoundWizard says it can start;
        // otherwise the step is skipped.
        boolean wizard = (AGEphoneProfile.useSoundWizard() && SoundWizard.canBasicallyStart(agephoneActivity));
        if (wizard) {
            ManagedLog.i(LOG_TAG, "Starting sound wizard");
            new SoundWizard(
                new SoundWizard.SoundWizardFlowListener() {
                    @Override
                    public void onSoundWizardStarted() {}

                    @Override
                    public void onSoundWizardStopped() {
                        continueAfterDisplaySoundWizardOrContinue(agephoneActivity, false);
                    }
                }
            ).checkStateAndStartIfApplicable(agephoneActivity);
        }
        else {
            // Logs only when the wizard is enabled but cannot start, which separates that case
            // from a profile without the wizard.
            if (AGEphoneProfile.useSoundWizard()) {
                ManagedLog.i(LOG_TAG, "Working audio settings are already known, no need to display the sound wizard");
            }
            continueAfterDisplaySoundWizardOrContinue(agephoneActivity, true);
        }
    }

    private static void continueAfterDisplaySoundWizardOrContinue(AGEphone agephoneActivity, boolean stepWasSkipped) {
        if (!stepWasSkipped) {
            ManagedLog.d(LOG_TAG, "Sound wizard stopped");
        }
        onNormalProgramOperationBeginsAfterFirstApplicationStart();
    }

    public static void onNormalProgramOperationBeginsAfterFirstApplicationStart() {
        // In debug builds, reaching normal operation while UpgradeManager reports that this is not
        // the first program start throws at once instead of continuing.
        if ((!UpgradeManager.isFirstProgramStart()) && AGEphoneProfile.isDebug()) {
            throw new RuntimeException();
        }

        ManagedLog.i(LOG_TAG, "normal operation begins after first application start");

        // Quick info bubbles are only touched when the profile uses them.
        if (AGEphoneProfile.showQuickInfoBubbles()) {
            // Update current enabled state of the quick info bubbles
            QuickInfoManager.updateCurrentEnabledState(true);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="FirstApplicationStartProfileCreationController">

    public static class FirstApplicationStartProfileCreationController implements
        SettingsProfileRepository.GeneralSettingsProfileChangeListener,
        SettingsAccessor.ProfileSettingChangeListener,
        SettingsAccessor.SettingChangesFinishedListener {

        public interface FirstApplicationStartProfileCreationCallback {

            void onFirstApplicationStartProfileWasCreatedWithAccountData(Context context);

            void onFirstApplicationStartProfileWasCreatedWithoutAccountData(Context context);

            void onFirstApplicationStartProfileCreationFailed(Context context);
        }

        /**
         * Set to null by stop(), so callbacks must fire before stop() to still receive a context.
         */
        private Context context;
        private FirstApplicationStartProfileCreationCallback callback;

        // required setting
        private SettingsAccessor settingsAccessor;
        /**
         * Resolved once in the constructor and compared in onSettingChanged to pick out changes to
         * the account user id and domain.
         */
        private BasicPath accountUserIdBasicPath;
        private BasicPath accountDomainBasicPath;

        /**
         * Profiles whose account settings changed in the current batch; as a set, repeated changes
         * to one profile are held once.
         */
        private Set<ProfileUniqueIdentifier> profileUniqueIdsToCheck = new HashSet<>();

        public FirstApplicationStartProfileCreationController(
            Context context,
            FirstApplicationStartProfileCreationCallback callback) {

            // Both arguments are required; a null throws before any listener is registered.
            if (context == null) {
                throw new NullPointerException();
            }
            if (callback == null) {
                throw new NullPointerException();
            }

            this.context = context;
            settingsAccessor = ApplicationBase.getSettingsAccessor();
            this.callback = callback;

            try {
                // build required setting paths (for faster setting access later)
                accountUserIdBasicPath = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_USER_ID);
                accountDomainBasicPath = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.ACCOUNT_DOMAIN);

                // register as profile listener
                SettingsProfileRepository.registerGeneralSettingsProfileChangeListener(this);
            }
            catch (EntryNotFoundException ex) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, ex, "Could not start first application start user interaction special handling");
                this.callback.onFirstApplicationStartProfileCreationFailed(this.context);
            }
        }

        @Override
        public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, ProfileSettingsDatabaseEntry oldEntry, ProfileSettingsDatabaseEntry newEntry, int changesetId) {
            // Called for every setting change on profiles registered in onSettingsProfileChanged;
            // only user id and domain changes are acted on.
            BasicPath basicPath = newEntry.getPath().getBasicPath();

            boolean isServerAccountSetting = basicPath.equals(accountUserIdBasicPath) || basicPath.equals(accountDomainBasicPath);
            if (isServerAccountSetting) {
                profileUniqueIdsToCheck.add(newEntry.getProfileUniqueId());
                // Registered on demand so onSettingChangesFinished runs at the end of a batch that
                // touched account data.
                settingsAccessor.registerSettingChangesFinishedListener(this);
            }
        }

        @Override
        public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered) {
            // Only the first id the set yields is checked; when several profiles changed in one
            // batch, which one that is depends on HashSet iteration order.
            Iterator<ProfileUniqueIdentifier> iterator = profileUniqueIdsToCheck.iterator();
            if (iterator.hasNext()) {
                ProfileUniqueIdentifier profileUniqueIdentifier = iterator.next();
                try {
                    String user = settingsAccessor.readProfileStringValue(profileUniqueIdentifier, accountUserIdBasicPath);
                    String domain = settingsAccessor.readProfileStringValue(profileUniqueIdentifier, accountDomainBasicPath);
                    // Example: user id "100" with an empty domain counts as without account data;
                    // only both non-empty counts as with account data.
                    if (TextUtils.isEmpty(user) || TextUtils.isEmpty(domain)) {
                        callback.onFirstApplicationStartProfileWasCreatedWithoutAccountData(context);
                    }
                    else {
                        ManagedLog.i(LOG_TAG, "Settings profile now uses domain and user id");
                        callback.onFirstApplicationStartProfileWasCreatedWithAccountData(context);
                    }
                }
                catch (Exceptions.SettingBaseException ex) {
                    // A read failure is reported as creation failure, which still continues the
                    // first-start chain.
                    ManagedLog.e(LOG_TAG, "Could not read current account data, unable to start sound wizard on first progam start");
                    ex.printStackTrace();
                    callback.onFirstApplicationStartProfileCreationFailed(context);
                }
            }
            // Runs whatever the outcome, even with an empty set, so monitoring ends after the
            // first finished batch that reaches this listener.
            profileUniqueIdsToCheck.clear();
            stop();
            // Tells the accessor to drop this listener after the call returns; stop() has also
            // unregistered it.
            remainRegistered.set(false);
        }

        @Override
        public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
            boolean wasProfileCreated = changeTypes.contains(SettingsProfileRepository.SettingsProfileChangeType.CREATED);
            // Other change types are ignored; each newly created profile gets its own
            // profile-specific setting listener.
            if (wasProfileCreated) {
                ProfileUniqueIdentifier profileUniqueIdentifier = settingsProfile.getUniqueProfileIdentifier();
                ManagedLog.i(LOG_TAG, "Settings profile was created (%s), waiting for valid account settings", profileUniqueIdentifier.toString());
                // register as setting listener, so that we can get notified about setting changes on this profile
                settingsAccessor.registerProfileSpecificProfileSettingChangeListener(profileUniqueIdentifier, this);
            }
        }

        @Override
        public void onSettingsProfileChangesFinished(Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {

        }

        /**
         * Removes all three registrations so no further callbacks reach this controller; the
         * context is unusable afterwards.
         */
        public void stop() {
            ManagedLog.i(LOG_TAG, "Stopping setting profile monitoring");
            // remove this as profile listener
            SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);
            // remove this as profile-specific listener
            settingsAccessor.unregisterProfileSettingChangeListener(this);
            // remove this as listener for changeset changes finished
            settingsAccessor.unregisterSettingChangesFinishedListener(this);

            // Drops the activity reference held since construction.
            this.context = null;
        }
    }

    // </editor-fold>

}
