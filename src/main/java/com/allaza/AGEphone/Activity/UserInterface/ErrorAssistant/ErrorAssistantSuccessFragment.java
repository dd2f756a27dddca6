/*
 * Shows the error assistant's closing success screen, in one of two variants: the error was solved
 * through the user's actions, or it went away by itself. newInstance stores the outcome flag and
 * the group's unique id in the arguments bundle. onCreate reads them back and looks the group up
 * again through ErrorAssistantManager. onCreateView then inflates the matching layout and wires
 * its buttons. If another error arrives while this screen is open, handleErrorUpdated passes the
 * matching group to the hosting ErrorAssistantActivity.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantGroup;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class ErrorAssistantSuccessFragment extends ErrorAssistantStepFragment
{
	private static final String LOG_TAG = "ErrorAssistantSuccessFragment";
	
	private static final String ARGUMENTS_IDENTIFIER_SUCCEEDED_BECAUSE_OF_USER_INTERACTION = "succeededBecauseOfUserInteraction";
	private static final String ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_GROUP_UNIQUE_ID = "errorAssistantGroupUniqueId";
	
	private static final String FRAGMENT_TAG = "SuccessFragment";
	
	private ErrorAssistantGroup currentErrorAssistantGroup = null;
	/**
	 * Defaults to true, but onCreate always overwrites it from the arguments bundle.
	 */
	private boolean succeededBecauseOfUserInteraction = true;

	public static ErrorAssistantSuccessFragment newInstance(boolean succeededBecauseOfUserInteraction, ErrorAssistantGroup finalErrorAssistantGroup, ErrorAssistantHistory history)
	{
		ErrorAssistantSuccessFragment instance = new ErrorAssistantSuccessFragment();
		instance.setArguments(succeededBecauseOfUserInteraction, finalErrorAssistantGroup, history);
		return instance;
	}

	/**
	 * finalErrorAssistantGroup must not be null, because its unique id is read here. Only that id
	 * string is stored, and the group object is resolved again in onCreate.
	 */
	protected void setArguments(boolean succeededBecauseOfUserInteraction, ErrorAssistantGroup finalErrorAssistantGroup, ErrorAssistantHistory history)
	{
		Bundle arguments = new Bundle();
		arguments.putBoolean(ARGUMENTS_IDENTIFIER_SUCCEEDED_BECAUSE_OF_USER_INTERACTION, succeededBecauseOfUserInteraction);
		arguments.putString(ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_GROUP_UNIQUE_ID, finalErrorAssistantGroup.getUniqueId());
		
		super.setArguments(arguments, history);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle arguments = super.getArguments();
		succeededBecauseOfUserInteraction = arguments.getBoolean(ARGUMENTS_IDENTIFIER_SUCCEEDED_BECAUSE_OF_USER_INTERACTION);
		String errorAssistantGroupUniqueId = arguments.getString(ARGUMENTS_IDENTIFIER_ERROR_ASSISTANT_GROUP_UNIQUE_ID);
		// onCreateView checks this field for null and shows an empty placeholder view when no
		// group was found.
		currentErrorAssistantGroup = ErrorAssistantManager.getErrorAssistantGroupByUniqueId(errorAssistantGroupUniqueId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		final Activity activity = super.getActivity();
		
		// Without an activity, view stays null and null is returned. The other failure branches
		// return an empty View instead.
		if (activity == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
		}
		else if (! (activity instanceof ErrorAssistantActivity))
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
			view = new View(activity);
		}
		else if (currentErrorAssistantGroup == null)
		{
			ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Error suggestion is not available");
			view = new View(activity);
		}
		else
		{
			// The flag is logged inverted, so true here means the error cleared without the user
			// doing anything.
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Preparing success indication (%s) errorResolvedItself: %b", currentErrorAssistantGroup.getUniqueId(), !succeededBecauseOfUserInteraction);

			final ErrorAssistantActivity errorAssistantActivity = (ErrorAssistantActivity)activity;
			
			if (succeededBecauseOfUserInteraction == true)
			{
				view = inflater.inflate(R.layout.error_assistant_success_fragment, container, false);
			}
			else
			{
				view = inflater.inflate(R.layout.error_assistant_success_without_user_interaction_fragment, container, false);
			}

			// Both layouts must contain a content view with this id. Otherwise the asserting
			// lookup fails before any button is wired.
			ErrorAssistantContentView contentView = (ErrorAssistantContentView)UserInterface.findSubViewWithAssertion(view, R.id.content);
			contentView.expandAllLayouts();
						
			// The button ids differ between the two layouts. Send and cancel exist only in the
			// user-interaction layout, and close only in the other one, so each branch looks up
			// only its own buttons.
			if (succeededBecauseOfUserInteraction == true)
			{
		        Button buttonSend = (Button)UserInterface.findSubViewWithAssertion(view, R.id.buttonSend);
				buttonSend.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Sends the history that setArguments passed to the base class, so the
						// email covers the steps taken before this screen.
						ErrorAssistantEmailHelper.writeSuccessEmail(getHistory());
					}
				});
				
		        Button buttonCancel = (Button)UserInterface.findSubViewWithAssertion(view, R.id.buttonCancel);
		        buttonCancel.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Cancel only closes the activity and sends no success email.
						errorAssistantActivity.finish();
					}
				});
			}
			else
			{
		        Button buttonClose = (Button)UserInterface.findSubViewWithAssertion(view, R.id.buttonClose);
		        buttonClose.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						errorAssistantActivity.finish();
					}
				});				
			}

			// Runs after the buttons are wired and fills the layout's error description from the
			// resolved group.
			currentErrorAssistantGroup.prepareErrorDescriptionLayout(view);
		
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Showing success indication (%s)", currentErrorAssistantGroup.getUniqueId());
		}
		
		return view;
	}

	@Override
	public void dispose(boolean willQuit, boolean wasCanceled)
	{
		// Only logs. The ternary guards against a group that was never resolved in onCreate.
		ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Disposing fragment for success indication (%s)", (currentErrorAssistantGroup != null) ? currentErrorAssistantGroup.getUniqueId() : null);
	}
	
	public void handleErrorUpdated(Intent errorIntent)
	{
		ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Handling new error (%s)", (currentErrorAssistantGroup != null) ? currentErrorAssistantGroup.getUniqueId() : null);
	
		// When no group matches the new error, this screen stays as it is.
		final ErrorAssistantGroup newErrorAssistantGroup = ErrorAssistantManager.getMatchingErrorAssistantGroupOrNull(errorIntent);
		if (newErrorAssistantGroup == null)
		{
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Error is not handled by ErrorAssistant");
		}
		else
		{
			// Basic error changed, this fragment cannot handle new basic error, therefore we display new step fragment for the new error
			ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Basic error changed, showing new fragment");
			final Activity activity = getActivity();
			// Hands over null plus the new group so the activity can show a step fragment for the
			// new error. The success screen itself cannot handle a different basic error.
			if ((activity != null) && (activity instanceof ErrorAssistantActivity))
			{
				((ErrorAssistantActivity)activity).updateErrorCase(null, newErrorAssistantGroup);
			}
			else
			{
				ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Invalid fragment usage");
			}
		}
	}

	@Override
	public String getFragmentTag()
	{
		// Fixed tag that the base class uses to identify this step fragment.
		return FRAGMENT_TAG;
	}
}
