/*
 * Runs the error assistant: one container view shows one ErrorAssistantFragment at a time,
 * starting with a suggestion fragment for the provider named in the starting intent. The history
 * of finished steps belongs to the activity. It is saved into the instance state, restored in
 * onCreate, and handed to every suggestion, failure or success fragment the activity creates. A
 * switch to a new step pops any custom fragments off the back stack, disposes the current step and
 * replaces it, while custom fragments are pushed onto the back stack. The activity is registered
 * with ErrorAssistantManager from onStart to onStop, and it finishes whenever it is stopped unless
 * it is being recreated after a configuration change.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.allaza.AGEphone.Activity.BaseActivityClasses;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphoneLibraryBase.R;

public class ErrorAssistantActivity extends BaseActivityClasses.BaseFragmentActivity {
    private static final String LOG_TAG = "ErrorAssistantActivity";

    /**
     * Every fragment the activity creates shares this one object, so steps added here are visible
     * to them. onCreate swaps it for the restored history when a valid one was saved.
     */
    private ErrorAssistantHistory history = new ErrorAssistantHistory();

    public static final String BUNDLE_IDENTIFIER_HISTORY = "ErrorAssistantHistory";
    public static final String BUNDLE_IDENTIFIER_ERROR_ASSISTANT_PROVIDER_UNIQUE_ID = "ErrorAssistantProviderUniqueId";

    /**
     * Backs the overridden isDestroyed(); it turns true only after super.onDestroy has run.
     */
    private boolean isDestroyed = false;
    /**
     * Turns true when finish() runs or when a back press is not consumed by the current fragment.
     * onStop passes it as the canceled flag to the fragment's dispose.
     */
    private boolean gotCanceled = false;
    /**
     * Only onConfigurationChanged sets this, so that the onStop caused by recreate() skips its
     * finish.
     */
    private boolean isRestartingBecauseOfConfigurationChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Creating ErrorAssist activity");

        UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting(this);
        super.setContentView(R.layout.error_assistant_activity);

        ErrorAssistantManager.ErrorAssistantProvider initialErrorAssistantProvider = getErrorAssistantProviderFromStartingIntent();

        // The activity cannot start without a provider, because the initial suggestion fragment is
        // built from it.
        boolean activityCanStart = (initialErrorAssistantProvider != null);

        // if we can't start this activity, just finish again (without giving the user a feedback)
        if (!activityCanStart) {
            finish();
        }

        UserInterface.retrieveDisplayDimensions(this);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing parcel or one of the wrong type is reported, and the empty history from
            // the field initializer is kept.
            Parcelable previousHistory = savedInstanceState.getParcelable(BUNDLE_IDENTIFIER_HISTORY);
            if (previousHistory == null || !(previousHistory instanceof ErrorAssistantHistory)) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid history is stored");
            } else {
                this.history = (ErrorAssistantHistory) previousHistory;
            }
        }

        FragmentManager fragmentManager = super.getSupportFragmentManager();

        Fragment currentlyPresentFragment = fragmentManager.findFragmentById(R.id.containerId);
        // After recreation the fragment manager restores the previous fragment into the container.
        // The initial suggestion is therefore added only when the container is empty; otherwise a
        // second fragment would be stacked on the restored step.
        if (currentlyPresentFragment == null) {
            // add the initial suggestion fragment
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = ErrorAssistantSuggestionFragment.newInstance(initialErrorAssistantProvider, history);
            ft.add(R.id.containerId, fragment, null);
            // commitAllowingStateLoss commits even after the state has been saved, at the risk of
            // losing this transaction if the state is restored later.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putParcelable(BUNDLE_IDENTIFIER_HISTORY, history);
    }

    @Override
    public void onStart() {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Starting ErrorAssist activity");

        super.onStart();

        // Paired with unregisterRunningActivity in onStop.
        ErrorAssistantManager.registerRunningActivity(this);
    }

    @Override
    public void onResume() {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Resuming ErrorAssist activity");
        super.onResume();
    }

    @Override
    public void onStop() {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Stopping ErrorAssist activity");

        // Set only on the configuration-change path; every other stop finishes the activity.
        if (isRestartingBecauseOfConfigurationChange) {
            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Not finishing activity as it gets recreated...");
        } else {
            // finish this activity by default whenever it is stopped (for whatever reason)
            finish();
        }

        ErrorAssistantManager.unregisterRunningActivity(this);

        // When this stop went through finish(), gotCanceled is already true, so the fragment gets
        // dispose(true, true). When it is the stop caused by recreate(), the flag keeps its
        // earlier value.
        ErrorAssistantFragment currentlyActiveFragment = getCurrentFragmentOrNull();
        if (currentlyActiveFragment != null) {
            currentlyActiveFragment.dispose(true, gotCanceled);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Destroying ErrorAssist activity");
        super.onDestroy();

        this.isDestroyed = true;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Configuration changed (%s)", config);

        super.onConfigurationChanged(config);
        // Set before recreate() so that the onStop it triggers does not finish the activity.
        isRestartingBecauseOfConfigurationChange = true;
        recreate();
    }

    /**
     * Returns this activity's own flag set in onDestroy, not the platform's value.
     */
    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Reacts only to a complete back press: the key was tracked since key-down and not
        // canceled.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.isTracking() && !keyEvent.isCanceled()) {

            boolean stopBackBehavior = handleBackButtonPressed();
            if (stopBackBehavior) {
                return true; // back button event is handled
            }
        }

        return super.onKeyUp(keyCode, keyEvent);  // in case back button event should get processed as normal
    }

    /**
     * Asks the current fragment through a BooleanReturnParameter that starts false; the fragment
     * sets it true to consume the press. If the result is true, onKeyUp returns true and default
     * back handling is skipped. Otherwise gotCanceled is set, and the default handling goes on to
     * close the activity. With no fragment in the container, the result is false.
     */
    private boolean handleBackButtonPressed() {
        boolean stopBackBehavior = false;

        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Back button pressed");

        ErrorAssistantFragment currentlyActiveFragment = getCurrentFragmentOrNull();
        if (currentlyActiveFragment != null) {
            ReturnParameters.BooleanReturnParameter stopBackBehaviorParameter = new ReturnParameters.BooleanReturnParameter(false);

            currentlyActiveFragment.handleBackButtonPressed(stopBackBehaviorParameter);
            if (stopBackBehaviorParameter.isTrue()) {
                stopBackBehavior = true;
            }
        }

        if (!stopBackBehavior) {
            gotCanceled = true;
        }
        return stopBackBehavior;
    }

    @Override
    public void finish() {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Activity should get closed");

        // Marks the run as canceled so that the dispose in onStop receives canceled=true.
        gotCanceled = true;

        super.finish();
    }

    /**
     * First looks up the provider by the unique id in the intent extra. If the extra or the intent
     * is missing, or that id finds nothing, it asks the manager again with a null id. onCreate
     * finishes if that also returns null.
     */
    private ErrorAssistantManager.ErrorAssistantProvider getErrorAssistantProviderFromStartingIntent() {
        ErrorAssistantManager.ErrorAssistantProvider initialErrorAssistantProvider = null;

        final Intent intent = super.getIntent();
        if (intent != null) {
            String errorAssistantProviderUniqueId = intent.getStringExtra(BUNDLE_IDENTIFIER_ERROR_ASSISTANT_PROVIDER_UNIQUE_ID);
            if (errorAssistantProviderUniqueId != null) {
                initialErrorAssistantProvider = ErrorAssistantManager.getErrorAssistantProviderByUniqueId(errorAssistantProviderUniqueId);
                if (initialErrorAssistantProvider != null) {
                    return initialErrorAssistantProvider;
                }
            }
        }

        initialErrorAssistantProvider = ErrorAssistantManager.getErrorAssistantProviderByUniqueId(null);
        return initialErrorAssistantProvider;
    }


    // --- SWITCH TO OTHER FRAGMENTS AND FORWARD CALLED ACTIONS --- //
    public void handleErrorUpdated(Intent errorUpdateIntent) {
        // Forwards the update to whatever ErrorAssistantFragment fills the container. An empty
        // container or a foreign fragment is reported, and the activity finishes.
        FragmentManager fragmentManager = super.getSupportFragmentManager();

        Fragment currentlyActiveFragment = fragmentManager.findFragmentById(R.id.containerId);
        if (currentlyActiveFragment != null && currentlyActiveFragment instanceof ErrorAssistantFragment) {
            ErrorAssistantFragment errorAssistantFragment = (ErrorAssistantFragment) currentlyActiveFragment;
            errorAssistantFragment.handleErrorUpdated(errorUpdateIntent);
        } else {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment is in use");

            finish();
        }
    }

    public void updateErrorCase(ErrorAssistantManager.ErrorAssistantProviderInstance currentErrorAssistantProviderInstance, ErrorAssistantManager.ErrorAssistantGroup errorAssistantGroup) {
        // Continues with the group's first provider.
        ErrorAssistantManager.ErrorAssistantProvider errorAssistantProvider = errorAssistantGroup.getFirstErrorAssistantProvider();
        updateErrorCase(currentErrorAssistantProviderInstance, errorAssistantProvider);
    }

    public void updateErrorCase(ErrorAssistantManager.ErrorAssistantProviderInstance currentErrorAssistantProviderInstance, ErrorAssistantManager.ErrorAssistantProvider errorAssistantProvider) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Switching fragment to show new error suggestion (%s)", errorAssistantProvider.getUniqueId());

        // A null instance is allowed and just adds nothing to the history, for example when no
        // earlier step is being left.
        if (currentErrorAssistantProviderInstance != null) {
            history.addToHistory(currentErrorAssistantProviderInstance);
        }

        ErrorAssistantStepFragment newFragment = ErrorAssistantSuggestionFragment.newInstance(errorAssistantProvider, history);
        changeStepFragment(newFragment);
    }

    public void showFailureResult(ErrorAssistantManager.ErrorAssistantProviderInstance currentErrorAssistantProviderInstance) {
        // The group comes from the instance's own provider, so the instance must not be null here.
        ErrorAssistantManager.ErrorAssistantGroup errorAssistantGroup = currentErrorAssistantProviderInstance.getErrorAssistantProvider().getErrorAssistantGroup();

        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Switching fragment to show failure result (%s)", errorAssistantGroup.getUniqueId());

        history.addToHistory(currentErrorAssistantProviderInstance);

        ErrorAssistantStepFragment fragment = ErrorAssistantFailureFragment.newInstance(errorAssistantGroup, history);
        changeStepFragment(fragment);
    }

    public void showSuccessResult(boolean operationSuccessByUser, ErrorAssistantManager.ErrorAssistantProviderInstance currentErrorAssistantProviderInstance, ErrorAssistantManager.ErrorAssistantGroup errorAssistantGroup) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Switching fragment to show success result (%s)", errorAssistantGroup.getUniqueId());

        history.addToHistory(currentErrorAssistantProviderInstance);

        ErrorAssistantStepFragment fragment = ErrorAssistantSuccessFragment.newInstance(operationSuccessByUser, errorAssistantGroup, history);
        changeStepFragment(fragment);
    }

    /**
     * Makes the new step the only step in the container. Custom fragments above the step are
     * popped first, the old step is disposed, and then the new one is swapped in.
     */
    private void changeStepFragment(ErrorAssistantStepFragment newFragment) {
        FragmentManager fragmentManager = super.getSupportFragmentManager();

        // pop custom fragments until a step fragment is on top
        ErrorAssistantFragment mainFragment = getCurrentFragmentOrNull();
        // Pops until a step fragment is on top or the container is empty. For example, a step with
        // one custom fragment over it takes one pop, which brings the step back.
        while (mainFragment != null && !(mainFragment instanceof ErrorAssistantStepFragment)) {
            fragmentManager.popBackStackImmediate();
            mainFragment = getCurrentFragmentOrNull();
        }

        if (mainFragment != null) {
            mainFragment.hideSoftkeyboard();
            // The replaced step is disposed as neither reusable nor canceled.
            mainFragment.dispose(false, false);
        } else {
            // if no fragment was present, there is a fatal error. The activity must be closed.
            finish();
        }

        {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Custom fragments find their parent through this tag.
            ft.replace(R.id.containerId, newFragment, newFragment.getFragmentTag());

            ft.commitAllowingStateLoss();
        }
    }

    public void showCustomFragment(ErrorAssistantCustomFragment customFragment) {
        FragmentManager fragmentManager = super.getSupportFragmentManager();

        {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The back stack entry lets a back press or the popping in changeStepFragment bring
            // the step fragment underneath back.
            ft.replace(R.id.containerId, customFragment, null);

            // push the current fragment to the back stack so that it can be restored again when the custom fragment is "popped"
            ft.addToBackStack(null);

            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns null for an empty container and for a fragment that is not an
     * ErrorAssistantFragment; the second case is also reported.
     */
    private ErrorAssistantFragment getCurrentFragmentOrNull() {
        FragmentManager fragmentManager = super.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.containerId);
        if (fragment != null) {
            if (fragment instanceof ErrorAssistantFragment) {
                return (ErrorAssistantFragment) fragment;
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment is in use");
            }
        }
        return null;
    }
}
