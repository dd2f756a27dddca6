/*
 * A line bar that starts new calls. Tapping the bar holds the active conversation, clears the
 * active conversation and opens the dialpad. Tapping its context menu button creates or re-shows a
 * NewCallContextMenuDialog. After a new line is started, a tab-change callback waits for the next
 * tab change; it then reactivates the held conversation if nothing else became active and that
 * conversation still exists, and removes itself. initialize must run after inflation to wire the
 * menu button and register library-restart and ready-state listeners, which dispose removes again.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AccountManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Service.SipServiceState;
import com.allaza.AGEphoneLibraryBase.R;

public class NewLineView extends CustomLinearLayout implements View.OnClickListener, AGEphone.LibraryRestartListener, ConversationManager.ActivateConversationChangeListener, UserInterface.TabChangedCallback, AccountManager.ReadyStateChangedListener
{
    private static final String LOG_TAG = "NewLineView";

    private View contextMenuButton;
    private NewCallContextMenuDialog contextMenuDialog;

    /**
     * Id of the conversation held when a new line was started; -1 means none is stored.
     */
    private int storedActiveConversationId = -1;

    public NewLineView(final Context context)
    {
        super(context);
        onConstructed();
    }

    public NewLineView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        onConstructed();
    }

    private void onConstructed()
    {

    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // onFinishInflate runs before initialize, so this field is set by the time initialize
        // attaches a listener to it.
        contextMenuButton = UserInterface.findSubViewWithAssertion(this, R.id.ContextMenuButton);

        setOnClickListener(this);
    }

    public void initialize()
    {
        contextMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu activated");
                // The menu is only offered when a call can be made; otherwise a warning is
                // reported.
                if(GlobalClassAccess.getCallManager().canMakeCall())
                {
                    showContextMenuDialog();
                }
                else
                {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Cannot make a call in the current situation");
                }
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);
        GlobalClassAccess.getAccountManager().addReadyStateChangedListener(this);
    }

    public void dispose()
    {
        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);
        GlobalClassAccess.getAccountManager().removeReadyStateChangedListener(this);

        // Closes an open menu so it does not stay on screen after the view is disposed.
        if (contextMenuDialog != null && contextMenuDialog.isShowing())
        {
            contextMenuDialog.hideDialog();
        }
    }

    public void showContextMenuDialog()
    {
        // Inflating the layout runs NewCallContextMenuDialog's two-argument constructor, which
        // builds and shows the menu, so no show call is needed here. Later presses reuse the
        // instance and only re-show it if a call can still be made. If the profile is not
        // accessible, the stack trace is printed, the field stays null, and the next press tries
        // again.
        if (contextMenuDialog == null)
        {
            try
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutId = SettingsProfileRepository.getCurrentProfile().getNewCallLineContextMenuLayoutId();
                contextMenuDialog = (NewCallContextMenuDialog) inflater.inflate(layoutId, null);
            } catch (ObjectNotAccessibleException e)
            {
                e.printStackTrace();
            }
        } else if (GlobalClassAccess.getCallManager().canMakeCall())
        {
            contextMenuDialog.showDialogIfNotShowing();
        }
    }

    private void handleNewLineActivated(final com.allaza.AGEphone.Activity.UserInterface.TopAnimator.NewLineView.DialSource dialSource)
    {
        // Reset first, so an id from an earlier activation is never restored when there is no
        // active conversation now.
        this.storedActiveConversationId = -1;

        GlobalClassAccess.ConversationManagerInterface conversationManagerInterface = GlobalClassAccess.getConversationManager();

        if (conversationManagerInterface != null)
        {
            ConversationData conversationData = conversationManagerInterface.getActiveConversation();
            if (conversationData != null)
            {
                this.storedActiveConversationId = conversationData.getConversationId();
                // The active call is put on hold before the new line's view opens, and its id is
                // kept for a possible restore.
                conversationManagerInterface.holdConversation(this.storedActiveConversationId);
            }
        }

        if (conversationManagerInterface != null)
        {
            // Passing -1 clears the active conversation while the user picks a number.
            conversationManagerInterface.setActivateConversation(-1, false);
        }

        switch (dialSource)
        {
            case DIALPAD:
                UserInterface.openView(CustomTabHost.TabType.DIALPAD);
                break;
            case CONTACTS:
                UserInterface.openView(CustomTabHost.TabType.CONTACTS);
                break;
            case HISTORY:
                UserInterface.openView(CustomTabHost.TabType.HISTORY, 0);
                break;
        }
        // The callback is added after the tab is opened; onTabChanged then restores or forgets the
        // held conversation.
        UserInterface.addTabChangedCallback(this);
    }

    @Override
    public void onClick(final View view)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line button activated");
        if (GlobalClassAccess.getCallManager().canMakeCall())
        {
            // Tapping the bar itself always starts the new line from the dialpad.
            this.handleNewLineActivated(com.allaza.AGEphone.Activity.UserInterface.TopAnimator.NewLineView.DialSource.DIALPAD);
        }
        else
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Can not make a call in the current situation");
        }
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }


    @Override
    public void onLibraryRestartCleanupOldState()
    {
        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);

        // Drops the pending tab callback so a restart does not trigger a restore of a conversation
        // id from before the restart.
        UserInterface.removeTabChangedCallback(this);
    }

    @Override
    public boolean onLibraryRestarted()
    {
        return false;
    }

    @Override
    public void handleActiveConversationChanged(ConversationData oldActiveConversationData, ConversationData newActiveConversationData)
    {
        // Unregisters itself on the first active-conversation change, so it reacts at most once
        // per registration.
        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
    }

    @Override
    public void onTabChanged(CustomTabHost.TabType oldTabType, CustomTabHost.TabType newTabType)
    {
        // Example: conversation 5 was held and the user switched tabs without dialing. No
        // conversation is active and 5 still exists, so 5 becomes active again. If a new call
        // became active, or if 5 no longer exists, nothing is restored.
        if (GlobalClassAccess.getConversationManager().getActiveConversation() == null && GlobalClassAccess.getConversationManager().getConversationDataById(this.storedActiveConversationId) != null)
        {
            GlobalClassAccess.getConversationManager().setActivateConversation(this.storedActiveConversationId, false);
        }

        // The stored id and callback are cleared whether or not a restore happened, so each new
        // line restores at most once.
        this.storedActiveConversationId = -1;

        UserInterface.removeTabChangedCallback(this);

        GlobalClassAccess.getConversationManager().removeActiveConversationChangedListener(this);
    }

    @Override
    public boolean onReadyStateChanged(SipServiceState.ReadyState readyState) {
        // Any state other than READY closes an open menu.
        if (readyState != SipServiceState.ReadyState.READY)
        {
            if (contextMenuDialog != null)
            {
                if (contextMenuDialog.isShowing())
                {
                    contextMenuDialog.hideDialog();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return LineView.handleLineTouchEvent(ev, this, contextMenuButton);
    }
}
