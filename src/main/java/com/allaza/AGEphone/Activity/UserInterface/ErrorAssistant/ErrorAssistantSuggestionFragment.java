/*
 * Shows one suggestion from an error-assistant group inside ErrorAssistantActivity and tracks
 * whether the user is waiting for the suggestion's attempt to finish. newInstance stores the
 * provider's unique id in the arguments and creates a provider instance, and onCreate rebuilds
 * that instance from the id when the system recreates the fragment. onCreateView inflates the
 * group's error description and the provider's suggestion, and wires the next, previous and cancel
 * buttons to the activity. The provider instance drives the TRYING state through
 * interactionHandler, which shows or hides a progress overlay and reports success to the activity.
 * handleErrorUpdated matches each new error intent against the current group.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantGroup;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantProvider;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantProviderInstance;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * One step of the error assistant for a single provider. currentStepState is the logical state and
 * is saved across recreation. currentInternalStepState only records whether the overlay is shown
 * in the current view.
 */
public class ErrorAssistantSuggestionFragment extends ErrorAssistantStepFragment {

    /**
     * Callback handed to the provider instance so it can start and end an attempt, show its own
     * fragment, and ask for the fragment tag.
     */
    public interface ErrorAssistantFragmentInteraction {
        String getFragmentTag();

        void startTryingState();

        void stopTryingState(boolean success, boolean isCanceled);

        void showCustomFragment(ErrorAssistantCustomFragment customFragment);
    }

    ;

    private static String LOG_TAG = "ErrorAssistantSuggestionFragment";
    /**
     * Arguments key for the provider's unique id; the id is enough to look the provider up again
     * through ErrorAssistantManager after recreation.
     */
    private static String ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_PROVIDER_UNIQUE_ID = "errorAssistantProviderUniqueId";
    /**
     * Saved-state key; the enum is stored by name via toString and parsed back with valueOf.
     */
    private static String SAVED_STATE_IDENTIFIER_CURRENT_STEP_STATE = "currentStepState";

    /**
     * Set in setArguments or onCreate. dispose, handleErrorUpdated and getFragmentTag dereference
     * it directly, so they expect one of those to have run first.
     */
    private ErrorAssistantProviderInstance currentErrorAssistantProviderInstance = null;

    private enum CurrentStepState {
        WAITING_FOR_INPUT,
        TRYING
    }
    /**
     * Logical attempt state, reset to WAITING_FOR_INPUT when an attempt ends and restored from the
     * saved bundle.
     */
    private CurrentStepState currentStepState = CurrentStepState.WAITING_FOR_INPUT;
    /**
     * TRYING only while the overlay is actually visible in the current view; onDestroyView resets
     * it because the view is gone.
     */
    private CurrentStepState currentInternalStepState = CurrentStepState.WAITING_FOR_INPUT;

    /**
     * Overlay that blocks input during an attempt; null outside the view's lifetime.
     */
    private View progressIndicator;

    /**
     * Creates the fragment and fills its arguments. The provider instance is created immediately,
     * so onCreate does not create a second one.
     */
    public static ErrorAssistantSuggestionFragment newInstance(
            ErrorAssistantProvider errorAssistantProvider, ErrorAssistantHistory fragmentHistory) {
        ErrorAssistantSuggestionFragment result = new ErrorAssistantSuggestionFragment();
        result.setArguments(errorAssistantProvider, fragmentHistory);
        return result;
    }

    /**
     * Keeps only the id in the bundle, because that bundle is what survives recreation.
     * interactionHandler is a field initializer, so it is already non-null when passed here.
     */
    protected void setArguments(ErrorAssistantProvider errorAssistantProvider, ErrorAssistantHistory fragmentHistory) {
        Bundle args = new Bundle();
        args.putString(ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_PROVIDER_UNIQUE_ID, errorAssistantProvider.getUniqueId());
        super.setArguments(args, fragmentHistory);

        currentErrorAssistantProviderInstance = errorAssistantProvider.createInstanceForUsageWithinErrorAssistantActivity(interactionHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The string saved in onSaveInstanceState is turned back into the enum, so an attempt that
        // was running is shown again by onCreateView.
        if (savedInstanceState != null) {
            currentStepState = CurrentStepState.valueOf(savedInstanceState.getString(SAVED_STATE_IDENTIFIER_CURRENT_STEP_STATE));
        }

        // New 'ErrorAssistantProviderInstance' is only created if necessary when re-creating
        // fragment (e.g. after changing orientation) -> keep same instances
        if (this.currentErrorAssistantProviderInstance == null) {
            // Reached when the system rebuilt the fragment without newInstance, so only the
            // arguments bundle is available.
            Bundle args = super.getArguments();
            String errorAssistantProviderUniqueId = args.getString(ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_PROVIDER_UNIQUE_ID);
            ErrorAssistantProvider errorAssistantProvider = ErrorAssistantManager.getErrorAssistantProviderByUniqueId(errorAssistantProviderUniqueId);
            this.currentErrorAssistantProviderInstance = errorAssistantProvider.createInstanceForUsageWithinErrorAssistantActivity(this.interactionHandler);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Shared by the provider instance and handleErrorUpdated; every callback reads and updates the
     * fragment's state fields.
     */
    private ErrorAssistantFragmentInteraction interactionHandler = new ErrorAssistantFragmentInteraction() {
        @Override
        public void startTryingState() {
            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Starting TRYING state (%s)",
                    currentErrorAssistantProviderInstance.getErrorAssistantProvider().getUniqueId());

            // A second start during the same attempt is ignored, so the keyboard and overlay are
            // handled only once.
            if (currentStepState == CurrentStepState.TRYING) {
                ManagedLog.wTagged(LOG_TAG, "ERROR_ASSIST", "We are already TRYING");
                return;
            }
            currentStepState = CurrentStepState.TRYING;

            // Closes the keyboard before the overlay covers the screen.
            hideSoftkeyboard();

            showTryingState();
        }

        @Override
        public void stopTryingState(boolean success, boolean cancel) {
            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Stopping TRYING state with %s (%s)",
                    success ? "success" : "failure",
                    currentErrorAssistantProviderInstance.getErrorAssistantProvider().getUniqueId());

            // A failure outside an attempt is ignored. A success is accepted even while
            // WAITING_FOR_INPUT, so a provider can report success on its own.
            if (!success && (currentStepState != CurrentStepState.TRYING)) {
                ManagedLog.wTagged(LOG_TAG, "ERROR_ASSIST", "We are not TRYING");
                return;
            }

            // Example: if success arrives while WAITING_FOR_INPUT, this is false and
            // showSuccessResult is told the result did not come from a user-started attempt.
            boolean wasUserInteractionResult = (currentStepState == CurrentStepState.TRYING);
            // The logical state is reset before the activity check, so the attempt ends even if
            // the view or activity is missing.
            currentStepState = CurrentStepState.WAITING_FOR_INPUT;

            // Get access to parent activity
            FragmentActivity activity = getActivity();
            if ((activity != null) && (activity instanceof ErrorAssistantActivity)) {
                ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity) activity;

                // Skips the overlay work only for a failure while no overlay is shown, for example
                // after onDestroyView has reset the internal state.
                if (success || (currentInternalStepState == CurrentStepState.TRYING)) {
                    currentInternalStepState = CurrentStepState.WAITING_FOR_INPUT;

                    if (progressIndicator != null) {
                        progressIndicator.setVisibility(View.GONE);
                    }

                    // Local copy of the field; the result is passed on to showSuccessResult.
                    ErrorAssistantProviderInstance currentErrorAssistantProviderInstance = ErrorAssistantSuggestionFragment.this.currentErrorAssistantProviderInstance;
                    ErrorAssistantProvider errorAssistantProvider = currentErrorAssistantProviderInstance.getErrorAssistantProvider();

                    // On failure only the overlay is hidden, so the same suggestion stays on
                    // screen for another try.
                    if (success) {
                        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Switching to success fragment");
                        errorAssistantActivity.showSuccessResult(wasUserInteractionResult,
                                currentErrorAssistantProviderInstance, errorAssistantProvider.getErrorAssistantGroup());
                    }
                } else {
                    ManagedLog.wTagged(LOG_TAG, "ERROR_ASSIST", "We are not showing TRYING");
                }
            } else {
                // Reached when the fragment is detached or is hosted by a different activity.
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
            }
        }

        @Override
        public void showCustomFragment(ErrorAssistantCustomFragment customFragment) {
            // Forwards the provider's own fragment to the hosting activity, which decides how to
            // display it.
            FragmentActivity activity = getActivity();
            if ((activity != null) && (activity instanceof ErrorAssistantActivity)) {
                ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity) activity;
                errorAssistantActivity.showCustomFragment(customFragment);
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
            }
        }

        @Override
        public String getFragmentTag() {
            // The tag is the provider's unique id; see getFragmentTag below.
            return ErrorAssistantSuggestionFragment.this.getFragmentTag();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content;

        // Preconditions
        Activity activity = super.getActivity();
        // A null activity returns no view. A wrong host or a missing provider instance returns an
        // empty View, so the fragment still has content.
        if (activity == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
            return null;
        } else if (!(activity instanceof ErrorAssistantActivity)) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
            return new View(activity);
        } else if (this.currentErrorAssistantProviderInstance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Error suggestion is not available");
            return new View(activity);
        }

        final ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity) activity;
        final ErrorAssistantProvider currentErrorAssistantProvider = currentErrorAssistantProviderInstance.getErrorAssistantProvider();
        final ErrorAssistantGroup currentErrorAssistantGroup = currentErrorAssistantProvider.getErrorAssistantGroup();

        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Preparing error suggestion (%s) %s",
                currentErrorAssistantProvider.getUniqueId(), super.toString());

        // Tells the instance it is in use each time a view is built; dispose reports when use
        // stops.
        currentErrorAssistantProviderInstance.onUsageWithinErrorAssistantActivityStarted(interactionHandler);

        content = inflater.inflate(R.layout.error_assistant_suggestion_fragment, container, false);

        // Expands all layouts when this is the first suggestion or the group changed since the
        // previous step. Moving between suggestions of the same group leaves them as they are.
        ErrorAssistantProvider lastErrorAssistantProvider = getHistory().getLastErrorAssistantProviderOrNull();
        if ((lastErrorAssistantProvider == null) || (lastErrorAssistantProvider.getErrorAssistantGroup() != currentErrorAssistantGroup)) {
            ErrorAssistantContentView errorAssistantContentView = UserInterface.findSubViewWithAssertion(content, R.id.content);
            errorAssistantContentView.expandAllLayouts();
        }


        TextView suggestionCountIndication = UserInterface.findSubViewWithAssertion(content, R.id.suggestionCountIndication);
        // Position is one-based. Example: index 0 in a group of 3 gives "(1/3)". A group of one
        // provider hides the counter.
        suggestionCountIndication.setText(String.format("(%d/%d)",
                currentErrorAssistantProvider.getIndexInGroup() + 1,
                currentErrorAssistantGroup.getProviderCount()));

        if (currentErrorAssistantGroup.getProviderCount() <= 1) {
            suggestionCountIndication.setVisibility(View.GONE);
        } else {
            suggestionCountIndication.setVisibility(View.VISIBLE);
        }

        Button nextButton = UserInterface.findSubViewWithAssertion(content, R.id.buttonNext);
        // The last provider in the group has no next one, so the button is relabelled and leads to
        // the failure result. Otherwise it switches the activity to the next provider.
        final ErrorAssistantProvider nextQuickHelpProvider = currentErrorAssistantProvider.retrieveNextErrorAssistantProviderInGroupOrNull();
        if (nextQuickHelpProvider == null) {
            nextButton.setText(StringFormatter.getString(R.string.error_assistant_button_next_to_report_error));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    errorAssistantActivity.showFailureResult(currentErrorAssistantProviderInstance);
                }
            });
        } else {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    errorAssistantActivity.updateErrorCase(currentErrorAssistantProviderInstance, nextQuickHelpProvider);
                }
            });
        }

        Button previousButton = UserInterface.findSubViewWithAssertion(content, R.id.buttonPrevious);
        final ErrorAssistantProvider previousQuickHelpProvider = currentErrorAssistantProvider.retrievePreviousErrorAssistantProviderInGroupOrNull();
        // The first provider in the group has no predecessor, so the button is disabled and gets
        // no listener.
        if (previousQuickHelpProvider == null) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    errorAssistantActivity.updateErrorCase(currentErrorAssistantProviderInstance, previousQuickHelpProvider);
                }
            });
        }

        Button cancelButton = UserInterface.findSubViewWithAssertion(content, R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel closes the whole assistant, not just this step.
                errorAssistantActivity.finish();
            }
        });

        // The overlay consumes clicks and touches so that views underneath cannot be used during
        // an attempt.
        progressIndicator = UserInterface.findSubViewWithAssertion(content, R.id.progressIndicator);
        progressIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eat click events (avoid clicking any underlying views -> e.g.
                // opening menu during connection process)
            }
        });
        progressIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Eat touch events (avoid clicking any underlying views -> e.g.
                // opening menu during connection process)
                return true;
            }
        });

        ViewGroup errorDescriptionContentViewGroup = UserInterface.findSubViewWithAssertion(content, R.id.errorDescriptionContent);
        // Inflates the group's description into the container and attaches it, then lets the group
        // adjust it.
        inflater.inflate(currentErrorAssistantGroup.getErrorDescriptionLayoutId(), errorDescriptionContentViewGroup);

        // Enable subclasses to interact with error description details
        currentErrorAssistantGroup.prepareErrorDescriptionLayout(errorDescriptionContentViewGroup);

        ViewGroup suggestionContentViewGroup = UserInterface.findSubViewWithAssertion(content, R.id.suggestionContent);
        // Same for the provider's suggestion; the instance gets the handler so its controls can
        // start an attempt.
        inflater.inflate(currentErrorAssistantProvider.getSuggestionLayoutId(), suggestionContentViewGroup);

        // Enable subclasses to interact with suggestion details
        currentErrorAssistantProviderInstance.prepareSuggestionLayout(suggestionContentViewGroup, interactionHandler);

        // After recreation the internal state starts as WAITING_FOR_INPUT, so a saved TRYING state
        // shows the overlay again here.
        if (currentStepState == CurrentStepState.TRYING) {
            showTryingState();
        }

        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Showing error suggestion (%s)",
                currentErrorAssistantProvider.getUniqueId());

        return content;
    }

    /**
     * Needs progressIndicator, which exists only between onCreateView and onDestroyView. The guard
     * stops the overlay from being shown twice.
     */
    private void showTryingState() {
        if (currentInternalStepState == CurrentStepState.TRYING) {
            ManagedLog.wTagged(LOG_TAG, "ERROR_ASSIST", "We are already showing TRYING");
            return;
        }

        // Redraws the overlay before making it visible.
        progressIndicator.invalidate();
        progressIndicator.setVisibility(View.VISIBLE);
        currentInternalStepState = CurrentStepState.TRYING;
    }

    @Override
    public void onDestroyView() {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Disposing error suggestion view (%s)", super.toString());

        // Lets the next view show the overlay again if the logical state is still TRYING.
        currentInternalStepState = CurrentStepState.WAITING_FOR_INPUT;

        progressIndicator = null;

        super.onDestroyView();
    }

    @Override
    public void dispose(boolean willQuit, boolean cancel) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Disposing fragment for error suggestion (%s)",
                currentErrorAssistantProviderInstance.getErrorAssistantProvider().getUniqueId());

        currentErrorAssistantProviderInstance.onUsageWithinErrorAssistantActivityStopped(cancel, interactionHandler);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the logical state is saved. The overlay state is rebuilt with the view.
        outState.putString(SAVED_STATE_IDENTIFIER_CURRENT_STEP_STATE, currentStepState.toString());
    }

    @Override
    public void handleErrorUpdated(Intent errorIntent) {
        ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Handling updated error (%s)",
                currentErrorAssistantProviderInstance.getErrorAssistantProvider().getUniqueId());

        // Null means ErrorAssistantManager found no group for this intent.
        ErrorAssistantGroup newErrorAssistantGroup = ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(errorIntent);
        if (newErrorAssistantGroup == null) {
            // Current intent is not handled by ErrorAssistant
            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Error is not handled by ErrorAssistant");

            if (currentStepState == CurrentStepState.TRYING) {
                interactionHandler.stopTryingState(false, false);
            }
        } else if (currentErrorAssistantProviderInstance.getErrorAssistantProvider().getErrorAssistantGroup() != newErrorAssistantGroup) {
            // Basic error changed -> show fragment for the new error

            ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Basic error changed, showing new fragment");

            FragmentActivity activity = getActivity();
            if ((activity != null) && (activity instanceof ErrorAssistantActivity)) {
                ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity) activity;
                errorAssistantActivity.updateErrorCase(currentErrorAssistantProviderInstance, newErrorAssistantGroup);
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
            }
        } else {
            // The same error outside an attempt is only logged.
            if (currentStepState == CurrentStepState.TRYING) {
                // Same error received -> state that current trial "failed"
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Current trying state resulted in same error");
                interactionHandler.stopTryingState(false, false);
            } else {
                ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Same error received while not in TRYING state");
            }
        }
    }

    /**
     * The instance may be null if neither setArguments nor onCreate has run.
     */
    public ErrorAssistantProviderInstance getCurrentErrorAssistantProviderInstance() {
        return currentErrorAssistantProviderInstance;
    }

    @Override
    public String getFragmentTag() {
        // Each provider's fragment is tagged by its unique id.
        return currentErrorAssistantProviderInstance.getErrorAssistantProvider().getUniqueId();
    }
}
