/*
 * Starter is the launch activity: it checks whether the version has expired, then whether the
 * device architecture is supported, then whether an upgrade still has to be handled, and then
 * hands off to the EULA or main activity. The first two cases only show a non-cancelable message
 * box, which closes the activity. The other two run ApplicationBase.applicationUserGotActivated on
 * a background AsyncTask before moving on. In the upgrade case an inline EULA view may run at the
 * same time as that task. The upgrade flag and the two EULA flags let onPostExecute and
 * onEulaViewResult agree on which one starts the main activity or finishes, whichever of them runs
 * last.
 */
package com.allaza.AGEphone.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.allaza.AGEphone.Activity.UserInterface.EulaView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxData;
import com.allaza.AGEphone.Helper.DialogManager.MessageBoxDialogLayoutInflatedCallback;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.VersionExpiration;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;

/**
 * Activity starting AGEphone, handling an application upgrade if one is needed
 */
public class Starter extends BaseActivityClasses.BaseActivity implements ApplicationBase.ApplicationUserInterface, EulaView.EulaViewListener {
	private static final String LOG_TAG = "Starter";

	/**
	 * The currently displayed dialog (progress dialog or unsupported device message)
	 */
	private Dialog dialog = null;

	/**
	 * If set to true, onPause() will cause a finish() call on this activity.
	 * Is set within onCreate() when the activity immediately starts closing itself.
	 */
	private boolean doFinishOnPause = false;

	/**
	 * True from onPreExecute to onPostExecute of the upgrade-path task only. onEulaViewResult
	 * reads it to decide between waiting behind a progress dialog and proceeding at once.
	 */
	private boolean applicationBackgroundUpgradeIsInProgress = false;
	/**
	 * Set only by onEulaViewResult. The upgrade task's onPostExecute reads it to decide whether it
	 * must leave the follow-up to onEulaViewResult.
	 */
	private boolean eulaViewWasAnswered = false;
	/**
	 * Meaningful only once eulaViewWasAnswered is true; false means the user declined and the
	 * activity just finishes.
	 */
	private boolean eulaViewWasAccepted = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "Starter activity was created");
		ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate() Instance: %s", hashCode());

		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_starter);

		// Locks the activity to its current orientation
		fixOrientation();

		// Runs before any of the branches below can build a dialog.
		UserInterface.retrieveDisplayDimensions(this);

		// The checks are ordered: expiry wins over an unsupported architecture, and both win over
		// any upgrade handling, so neither of those paths activates the application user.
		if (VersionExpiration.hasVersionExpired(this)) {
			final MessageBoxData messageBoxData = new MessageBoxData();
			messageBoxData.parentActivity = new WeakReference<>(this);
			messageBoxData.title = "";
			messageBoxData.layoutResourceId = R.layout.dialog_startup_version_expired;
			messageBoxData.dialogMinimWidthFactorFromDisplayWidth = 0.6F;
			messageBoxData.negativeButtonTextResourceId = R.string.ok;
			messageBoxData.negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Records that the user was told about the expiry before the activity closes;
					// the box is non-cancelable, so this button is the only way out.
					VersionExpiration.updateWhetherUserBeenInformedOfVersionExpiration(Starter.this, true);
					finish();
				}
			};
			messageBoxData.isCancelable = false;

			DialogManager.showMessageBox(messageBoxData);
			// The message box is the only thing this path shows, so leaving the activity, for
			// example with Home, closes it instead of keeping a dead starter around.
			doFinishOnPause = true;
		} else if (ApplicationBase.getDeviceInfo().isArchitectureSupported() == false) {
			final MessageBoxData messageBoxData = new MessageBoxData();
			messageBoxData.parentActivity = new WeakReference<>(this);
			messageBoxData.title = "";
			messageBoxData.layoutResourceId = R.layout.dialog_startup_unsupported_device;
			messageBoxData.dialogMinimWidthFactorFromDisplayWidth = 0.6F;
			messageBoxData.negativeButtonTextResourceId = R.string.close_activity;
			messageBoxData.negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			messageBoxData.isCancelable = false;
			// Clears the field once the box closes, so onDestroy and the null check in
			// showProgressDialogIfApplicable do not act on a dismissed dialog.
			messageBoxData.onDismissListener = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Starter.this.dialog = null;
				}
			};

			dialog = DialogManager.showMessageBox(messageBoxData);
			doFinishOnPause = true;
		} else if (UpgradeManager.isUpOrDowngradeOrFirstStart() == false || UpgradeManager.wasUpgradeHandled(this)) {
			ManagedLog.i(LOG_TAG, "[LIFECYCLE] Normal program start");

			final AsyncTask<Void, Void, Void> applicationUserGotActivatedTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {}

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the main thread; it is paired with applicationUserGotDeactivated in
					// onDestroy.
					ApplicationBase.applicationUserGotActivated(Starter.this);

					return null;
				}

				@Override
				protected void onPostExecute(final Void result) {
					// If the user left while the task ran, no follow-up activity is launched.
					if (isFinishing() == false) {
						ApplicationSettings applicationSettings = new ApplicationSettings(Starter.this);
						applicationSettings.initialize();

						// The EULA decision is read only after activation has finished; a declined
						// or missing acceptance routes to the separate EULA activity.
						if (AGEphoneProfile.useEulaView() && applicationSettings.getUserHasAcceptedEula() == false) {
							ManagedLog.i(LOG_TAG, "[LIFECYCLE] Start EulaActivity");
							startEulaActivity();
						} else {
							ManagedLog.i(LOG_TAG, "[LIFECYCLE] Start MainActivity");
							startMainActivity();
						}

						// Finishing after startActivity removes Starter from the back stack, so
						// Back does not return to it.
						finish();
					}
				}
			};
			applicationUserGotActivatedTask.execute();
		} else {
			ManagedLog.i(LOG_TAG, "[LIFECYCLE] upgrade situation detected");

			ApplicationSettings applicationSettings = new ApplicationSettings(this);
			applicationSettings.initialize();
			// Computed once and captured by the task below. With the EULA shown inline, the
			// progress dialog waits until the user answers, so it does not cover the view.
			final boolean usesEulaView = AGEphoneProfile.useEulaView() && applicationSettings.getUserHasAcceptedEula() == false;

			if (usesEulaView) {
				// Inflated without a parent and then attached under StarterContent, so it sits
				// inside the starter layout.
				View eulaViewHierarchy = super.getLayoutInflater().inflate(R.layout.view_eula, null);
				EulaView eulaView = (EulaView) eulaViewHierarchy.findViewById(R.id.EulaView);

				eulaView.setEulaViewListener(Starter.this);

				ViewGroup viewGroup = (ViewGroup) super.findViewById(R.id.StarterContent);
				viewGroup.addView(eulaViewHierarchy);
			}

			final AsyncTask<Void, Void, Void> applicationUserGotActivatedTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					// execute() calls onPreExecute synchronously inside onCreate, so the flag is
					// already true before the user can answer the EULA view.
					applicationBackgroundUpgradeIsInProgress = true;

					// The progress dialog is only shown when no EULA view is displayed in this activity
					if (usesEulaView == false) {
						showProgressDialogIfApplicable(true);
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					ApplicationBase.applicationUserGotActivated(Starter.this);

					return null;
				}

				@Override
				protected void onPostExecute(final Void result) {
					applicationBackgroundUpgradeIsInProgress = false;
					// Closes the progress dialog that onEulaViewResult may have shown while the
					// task was still running.
					hideProgressDialogIfApplicable();

					if (isFinishing() == false) {
						if (usesEulaView == false) {
							startMainActivity();
							finish();
						} else if (eulaViewWasAnswered == false) {
							ManagedLog.i(LOG_TAG, "[LIFECYCLE] Eula view was not answered yet, waiting for answer...");
						} else if (eulaViewWasAccepted) {
							ManagedLog.i(LOG_TAG, "[LIFECYCLE] upgrade finished, Eula was accepted, starting main activity...");
							startMainActivity();
							finish();
						} else {
							ManagedLog.i(LOG_TAG, "[LIFECYCLE] upgrade finished, Eula was not accepted, will quit now");
							finish();
						}
					} else {
						ManagedLog.i(LOG_TAG, "[LIFECYCLE] upgrade finished, but activity already is finishing");
					}
				}
			};
			applicationUserGotActivatedTask.execute();
		}

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
	}


	/**
	 * Locks the orientation of the activity to the orientation it is currently displayed in
	 */
	private void fixOrientation() {
		// Example: a device reporting ORIENTATION_PORTRAIT with ROTATION_180 is locked to
		// REVERSE_PORTRAIT, while landscape with ROTATION_90 becomes LANDSCAPE.
		final int currentOrientation = getResources().getConfiguration().orientation;
		final int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
		ManagedLog.d(LOG_TAG, "fixOrientation() currentOrientation = %d, currentRotation = %d", currentOrientation, currentRotation);

		// Used unchanged when the configuration reports neither portrait nor landscape.
		int targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; //the following code needs a default value
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if (currentRotation == Surface.ROTATION_0 ||
			    currentRotation == Surface.ROTATION_90) {
				targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else { //rotated by 180° or 270°: upside-down
				targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (currentRotation == Surface.ROTATION_0 ||
				 currentRotation == Surface.ROTATION_90) {
				targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else { //rotated by 180° or 270°: upside-down
				targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else {
			ManagedLog.w(LOG_TAG, "fixOrientation() Unsupported orientation");
		}
		ManagedLog.d(LOG_TAG, "fixOrientation() targetOrientation = %d", targetOrientation);

		// Locking the orientation prevents a rotation from recreating the activity and rerunning
		// onCreate while the background task runs.
		setRequestedOrientation(targetOrientation);
	}

	/**
	 * Displays the progress dialog.
	 * Only 1 progress dialog is shown, if this method is called multiple times then only one dialog will be displayed, the others - with different parameters - will be ignored.
	 * @param applicationStarts if true a dialog of type "The application starts - informational only" will be displayed, otherwise the cancelation progress dialog
	 */
	private void showProgressDialogIfApplicable(final boolean applicationStarts) {
		// A dialog that is already shown blocks a second one, whatever applicationStarts is on the
		// second call.
		if (dialog == null) {
			MessageBoxData messageBoxData = new MessageBoxData();
			messageBoxData.parentActivity = new WeakReference<>(this);
			messageBoxData.title = "";
			messageBoxData.themeResourceId = R.style.Theme_AGEphone_Dialog;
			if (applicationStarts) {
				messageBoxData.layoutResourceId = R.layout.dialog_startup_upgrade;
				messageBoxData.messageBoxDialogLayoutInflatedCallback = new MessageBoxDialogLayoutInflatedCallback() {
					public void onDialogLayoutInflated(AlertDialog alertDialog, View layout) {
						View initializationText = layout.findViewById(R.id.InitializationText);
						View upgradeText = layout.findViewById(R.id.UpgradeText);

						// A first program start shows the initialization text; any other start,
						// that is an up- or downgrade, shows the upgrade text instead.
						initializationText.setVisibility(UpgradeManager.isFirstProgramStart() ? View.VISIBLE : View.GONE);
						upgradeText.setVisibility(UpgradeManager.isFirstProgramStart() ? View.GONE : View.VISIBLE);
					}
				};
			} else {
				messageBoxData.layoutResourceId = R.layout.dialog_startup_progress_cancelation;
			}
			messageBoxData.isCancelable = false;
			// Non-cancelable and without buttons, so only hideProgressDialogIfApplicable or
			// onDestroy can close it.
			messageBoxData.showDefaultButtonIfNoButtonsWereSpecified = false;

			dialog = DialogManager.showMessageBox(messageBoxData);

			//center the progress dialog window and wrap its height
			LayoutParams dialogWindowLayoutParams = dialog.getWindow().getAttributes();
			dialogWindowLayoutParams.gravity = Gravity.CENTER;
			dialogWindowLayoutParams.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(dialogWindowLayoutParams);
		}
	}

	/**
	 * Hides the progress dialog, if it is currently displayed at all.
	 * If no progress dialog is shown then this method returns without ANY action!
	 */
	private void hideProgressDialogIfApplicable() {
		// Safe to call when nothing is shown, as onPostExecute does when no dialog was ever
		// opened.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.allaza.AGEphone.Activity.UserInterface.EulaView.EulaViewListener#onEulaViewResult(boolean)
	 */
	public void onEulaViewResult(final boolean wasEulaAccepted) {
		ManagedLog.i(LOG_TAG, "[LIFECYCLE] onEulaViewResult() wasEulaAccepted: %b", wasEulaAccepted);

		// Both flags are stored before anything else so that a later onPostExecute sees the
		// answer.
		this.eulaViewWasAccepted = wasEulaAccepted;
		this.eulaViewWasAnswered = true;

		// Removing the view hides the EULA, so any progress dialog shown next is the only visible
		// content.
		View eulaView = super.findViewById(R.id.EulaView);

		ViewGroup viewGroup = (ViewGroup) super.findViewById(R.id.StarterContent);
		viewGroup.removeView(eulaView);

		if (isFinishing() == false) {
			// The upgrade is still running, so onPostExecute will start the main activity or
			// finish later. An accepted EULA shows the startup dialog; a declined one shows the
			// cancelation dialog.
			if (applicationBackgroundUpgradeIsInProgress) {
				ManagedLog.i(LOG_TAG, "[LIFECYCLE] waiting for upgrade to finish...");

				if (eulaViewWasAccepted) {
					showProgressDialogIfApplicable(true);
				} else {
					showProgressDialogIfApplicable(false);
				}
			} else {
				if (eulaViewWasAccepted) {
					ManagedLog.i(LOG_TAG, "[LIFECYCLE] upgrade finished, Eula was accepted, starting main activity...");
					startMainActivity();
				} else {
					ManagedLog.i(LOG_TAG, "[LIFECYCLE] upgrade finished, Eula was not accepted, will quit now");
				}
				// Runs for both answers: after an accept it follows startMainActivity, after a
				// decline it simply closes the app's start.
				finish();
			}
		}

	}

	@Override
	protected void onResume() {
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "onResume()");
		ManagedLog.i(LOG_TAG, "[LIFECYCLE] onResume() Instance: %s", hashCode());

		super.onResume();

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
	}

	@Override
	protected void onPause() {
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "onPause()");
		ManagedLog.i(LOG_TAG, "[LIFECYCLE] onPause() Instance: %s", hashCode());

		super.onPause();

		// Set only by the expired-version and unsupported-device paths.
		if (doFinishOnPause) {
			finish();
		}

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
	}

	@Override
	protected void onDestroy() {
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.OS, "onDestroy()");
		ManagedLog.i(LOG_TAG, "[LIFECYCLE] onDestroy() Instance = %s, changingConfigurations = 0x%08x", hashCode(), getChangingConfigurations());

		super.onDestroy();

		// Dismissing before the activity goes away prevents the window of a still-shown dialog
		// from leaking.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// Called on every destroy, regardless of which branch onCreate took.
		ApplicationBase.applicationUserGotDeactivated(Starter.this);

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.OS);
	}

	/**
	 * Starts the EULA activity.
	 */
	private void startEulaActivity() {
		Intent showInternalActivityIntent = createShowInternalActivityIntent(getPackageName(), ApplicationBase.getActivityEulaClassName());
		startActivity(showInternalActivityIntent);
	}

	/**
	 * Starts the main AGEphone activity.
	 */
	private void startMainActivity() {
		Intent showInternalActivityIntent = createShowInternalActivityIntent(getPackageName(), ApplicationBase.getActivityClassName());
		startActivity(showInternalActivityIntent);
	}

	/**
	 * Creates an Intent for starting an activity in the current application.
	 * @param packageName package name of the activity
	 * @param activityClassName class name of the activity
	 * @return The start Intent of this activity, redirected to the given activity
	 */
	private Intent createShowInternalActivityIntent(final String packageName, final String activityClassName) {
		// Reuses the activity's own launch intent, keeping its action, data and extras, and clears
		// its flags before redirecting it. The intent returned by getIntent() is changed in place.
		Intent showInternalActivityIntent = this.getIntent();
		showInternalActivityIntent.setFlags(0);
		showInternalActivityIntent.setComponent(new ComponentName(packageName, activityClassName));

		return showInternalActivityIntent;
	}
}
