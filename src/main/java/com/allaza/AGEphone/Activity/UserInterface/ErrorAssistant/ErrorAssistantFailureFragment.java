/*
 * Shows the error assistant's failure step, where the user can send a report with a comment,
 * cancel, or step back. Only the group's unique id goes into the argument bundle, and onCreate
 * resolves the group again through ErrorAssistantManager, so a recreated fragment finds it from
 * the id. onCreateView checks the host activity and the resolved group before it inflates the
 * layout and wires the send, cancel and previous buttons. handleErrorUpdated asks the host
 * ErrorAssistantActivity to switch only when a different matching group arrives.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantGroup;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantProvider;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class ErrorAssistantFailureFragment extends ErrorAssistantStepFragment {
	private static final String FRAGMENT_TAG =  "FailureFragment";

	private static final String LOG_TAG = "ErrorAssistantFailureFragment";

	/**
	 * Bundle key for the group's unique id; setArguments writes it and onCreate reads it back.
	 */
	private static final String ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_GROUP_UNIQUE_ID =  "errorAssistantGroupUniqueId";

	/**
	 * Stays null when the id lookup finds no group, in which case onCreateView shows an empty view
	 * and the log calls print a null id.
	 */
	private ErrorAssistantGroup currentErrorAssistantGroup = null;
	/**
	 * Assigned only in the fully prepared branch of onCreateView; the send button's listener reads
	 * it when clicked.
	 */
	private EditText userComment;

	/**
	 * The group must be non-null, because setArguments calls getUniqueId on it.
	 */
	public static ErrorAssistantFailureFragment newInstance(final ErrorAssistantGroup finalErrorAssistantGroup, final ErrorAssistantHistory history) {
		ErrorAssistantFailureFragment instance = new ErrorAssistantFailureFragment();

		instance.setArguments(finalErrorAssistantGroup, history);

		return instance;
	}

	/**
	 * Stores the id rather than the group object; the history is handed on to the superclass
	 * together with the bundle.
	 */
	protected void setArguments(final ErrorAssistantGroup finalErrorAssistantGroup, final ErrorAssistantHistory history) {
		final Bundle arguments = new Bundle();
	        arguments.putString(ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_GROUP_UNIQUE_ID, finalErrorAssistantGroup.getUniqueId());

		super.setArguments(arguments, history);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the arguments were set through newInstance; without them getArguments returns
		// null and this line throws.
		String errorAssistantGroupUniqueId = super.getArguments().getString(ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_GROUP_UNIQUE_ID);
		currentErrorAssistantGroup = ErrorAssistantManager.getErrorAssistantGroupByUniqueId(errorAssistantGroupUniqueId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays null only when there is no host activity, so in that case no view is returned.
		View view = null;

		final Activity activity = super.getActivity();
		if(activity == null) {
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
		} else if(!(activity instanceof ErrorAssistantActivity)) {
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
			// An empty placeholder keeps the fragment displayable even though it cannot work in
			// this host.
			view = new View(activity);
		} else if(currentErrorAssistantGroup == null) {
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Error suggestion is not available");
			view = new View(activity);
		} else {
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Preparing failure indication (%s)", currentErrorAssistantGroup.getUniqueId());

			final ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity)activity;

			view = inflater.inflate(R.layout.error_assistant_failure_fragment, container, false);

			// content view
			ErrorAssistantContentView contentView = UserInterface.findSubViewWithAssertion(view, R.id.content);
			contentView.expandAllLayouts();

			// prepare input field for user comment
			userComment = UserInterface.findSubViewWithAssertion(view, R.id.userComment);

			// prepare buttons
			final Button sendButton = UserInterface.findSubViewWithAssertion(view, R.id.buttonSend);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The comment text is read at click time, so whatever the user typed last goes
					// into the email along with the step history.
					ErrorAssistantEmailHelper.writeFailureEmail(getHistory(), userComment.getText().toString());
				}
			});

			final Button cancelButton = UserInterface.findSubViewWithAssertion(view, R.id.buttonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					errorAssistantActivity.finish();
				}
			});

			final Button previousButton = UserInterface.findSubViewWithAssertion(view, R.id.buttonPrevious);
			// The most recent finished step, or null when the history is empty.
			final ErrorAssistantProvider previousErrorAssistantProvider = getHistory().getLastErrorAssistantProviderOrNull();
			if(previousErrorAssistantProvider == null) {
				// Without an earlier step there is nothing to return to, so the button stays
				// disabled and gets no listener.
				previousButton.setEnabled(false);
			} else {
				previousButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Asks the activity to show the previous provider again.
						errorAssistantActivity.updateErrorCase(null, previousErrorAssistantProvider);
					}
				});
			}

			// prepare basic description of error (for ContentView)
			currentErrorAssistantGroup.prepareErrorDescriptionLayout(view);

			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Showing failure indication (%s)", currentErrorAssistantGroup.getUniqueId());
		}

		return view;
	}

	@Override
	public void dispose(boolean willQuit, boolean wasCanceled) {
		// Checks for null because the group may not have resolved in onCreate.
		ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Disposing fragment for failure indication (%s)", currentErrorAssistantGroup == null ? null : currentErrorAssistantGroup.getUniqueId());
	}

	@Override
	public void handleErrorUpdated(Intent errorIntent) {
		ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Handling new error (%s)", currentErrorAssistantGroup == null ? null : currentErrorAssistantGroup.getUniqueId());

		ErrorAssistantGroup newErrorAssistantGroup = ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(errorIntent);
		if(newErrorAssistantGroup == null) {
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Error is not handled by ErrorAssistant");
		} else if(currentErrorAssistantGroup != newErrorAssistantGroup) {
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Basic error changed, showing new fragment");

			final Activity activity = super.getActivity();
			// Switching needs an ErrorAssistantActivity host, since updateErrorCase is called on
			// it.
			if(activity == null || !(activity instanceof ErrorAssistantActivity)) {
				ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
			} else {
				ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity)activity;

				errorAssistantActivity.updateErrorCase(null, newErrorAssistantGroup);
			}
		} else {
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Same error received, ignoring error");
		}
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}
}
