package com.allaza.AGEphone.Activity;

import android.content.DialogInterface;

import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.SoundWizard;

/**
 * Controller for the "user interaction flow" on an application start with an upgrade situation.
 */
public class UpgradeApplicationStartUserInteractionFlowController {
	private static final String LOG_TAG = "UpgradeApplicationStartUserInteractionFlowController";

	/**
	 * Starts the automatic chain of steps when an application start with an upgrade is detected.
	 * @param agephoneActivity AGEphone activity
	 */
	public static void choreographInitialUserInteractionOnUpgradeApplicationStart(final AGEphone agephoneActivity) {
		displayUpgradeDialogOrContinue(agephoneActivity);
	}

	/**
	 * Step of the application start flow: displays the upgrade dialog if applicable
	 * @param agephoneActivity AGEphone activity
	 */
	private static void displayUpgradeDialogOrContinue(final AGEphone agephoneActivity) {
		UpgradeManager.displayUpgradeOrDowngradeDialogIfNeeded(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// A null dialog is treated as the upgrade dialog step having been skipped.
				final boolean stepWasSkipped = (dialog == null);

				continueAfterDisplayUpgradeDialogOrContinue(agephoneActivity, stepWasSkipped);
			}
		});
	};

	/**
	 * Continuation step after the upgrade dialog.
	 * @param agephoneActivity AGEphone activity
	 * @param stepWasSkipped true, if the upgrade dialog step was skipped
	 */
	private static void continueAfterDisplayUpgradeDialogOrContinue(final AGEphone agephoneActivity, final boolean stepWasSkipped) {
		if (stepWasSkipped == false) {
			ManagedLog.d(LOG_TAG, "Upgrade dialog was closed");
		}

		displaySoundWizardOrContinue(agephoneActivity);
	}

	/**
	 * Step of the application start flow: displays the sound wizard if applicable
	 * @param agephoneActivity AGEphone activity
	 */
	private static void displaySoundWizardOrContinue(final AGEphone agephoneActivity) {
		// The wizard starts only when the profile enables it and SoundWizard reports it can start.
		if (AGEphoneProfile.useSoundWizard() && SoundWizard.canBasicallyStart(agephoneActivity)) {
			ManagedLog.i(LOG_TAG, "Starting sound wizard");

			final SoundWizard soundWizard = new SoundWizard(new SoundWizard.SoundWizardFlowListener() {
				public void onSoundWizardStarted() {}

				// Only the stop event moves the flow on; the start event is ignored.
				public void onSoundWizardStopped() {
					continueAfterDisplaySoundWizardOrContinue(agephoneActivity, false);
				}
			});
			soundWizard.checkStateAndStartIfApplicable(agephoneActivity);
		} else {
			// Logged only when the wizard is enabled but cannot start; when it is disabled, the
			// step is skipped silently.
			if (AGEphoneProfile.useSoundWizard()) { //the sound wizard is enabled but can't start
				ManagedLog.i(LOG_TAG, "Working audio settings are already known, no need to display the sound wizard");
			}

			continueAfterDisplaySoundWizardOrContinue(agephoneActivity, true);
		}
	}

	/**
	 * Continuation step after the sound wizard.
	 * @param agephoneActivity AGEphone activity
	 * @param stepWasSkipped true, if the sound wizard step was skipped
	 */
	private static void continueAfterDisplaySoundWizardOrContinue(final AGEphone agephoneActivity, final boolean stepWasSkipped) {
		if (stepWasSkipped == false) {
			ManagedLog.d(LOG_TAG, "Sound wizard stopped");
		}

		onNormalProgramOperationBeginsAfterUpgradeApplicationStart();
	}

	/**
	 * Is called after all application start user actions are either done or skipped - the point where the normal program operation begins.
	 * This is the regular end of the choreographInitialUserInteractionOnUpgradeApplicationStart() flow.
	 */
	public static void onNormalProgramOperationBeginsAfterUpgradeApplicationStart() {
		ManagedLog.i(LOG_TAG, "normal operation begins after application start with an upgrade situation");
		if (AGEphoneProfile.showQuickInfoBubbles()) {
			QuickInfoManager.updateCurrentEnabledState(true);
		}
	}
}
