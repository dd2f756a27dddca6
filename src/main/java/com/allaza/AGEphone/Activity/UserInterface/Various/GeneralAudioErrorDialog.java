/*
 * Shows an audio error message box straight from the constructor, adding guidance that depends on
 * the current screen and the call state. initialize decides whether to offer the media settings,
 * which it leaves out when the media detail settings view is already open, and whether to warn
 * about running calls. It then assembles the message list and the buttons and hands them to
 * DialogManager. Both action buttons hang up every call through hangupAllCalls before opening the
 * sound wizard or the media settings. The object keeps no state after construction.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.DialogInterface;
import android.graphics.Rect;

import com.allaza.AGEphone.Activity.Fragments.FragmentSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsMediaDetailedView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.SoundWizard;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;

public class GeneralAudioErrorDialog
{
    private static final String LOG_TAG = "GeneralAudioErrorDialog";

    /**
     * Each constructor passes either a string or a resource id for the title and for the message,
     * with null or 0 for the form it does not use.
     */
    public GeneralAudioErrorDialog(int titleStringId,
                                   int messageStringId)
    {
        initialize(null, titleStringId, null, messageStringId);
    }

    public GeneralAudioErrorDialog(String titleString,
                                   String messageString)
    {
        initialize(titleString, 0, messageString, 0);
    }

    public GeneralAudioErrorDialog(String titleString,
                                   int messageStringId)
    {
        initialize(titleString, 0, null, messageStringId);
    }

    public GeneralAudioErrorDialog(int titleStringId,
                                   String messageString)
    {
        initialize(null, titleStringId, messageString, 0);
    }

    /**
     * The message id is resolved here only when message is null. The title string and title id
     * both go to the message box as given.
     */
    private void initialize(String title,
                            int titleStringId,
                            String message,
                            int messageStringId)
    {
        // showAdvice decides whether the media settings route is offered; showConsequences decides
        // whether the text about running calls is added.
        boolean showAdvice     = true;
        boolean showConsequences = false;

        // special hint: Don't tell the user to go into the settings if those settings are already visible!
        if (UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS)
        {
            // The cast assumes the socket view of the settings tab is always a SettingsView.
            SettingsView settingsView = (SettingsView) UserInterface.getCurrentSocketView();
            SettingsView.SettingsSubViewInterface currentSettingsSubView = settingsView.getCurrentSettingSubView();

            if (currentSettingsSubView instanceof SettingsMediaDetailedView)
            {
                showAdvice = false;
            }
        }

        // if there is a call in progress...
        if (GlobalClassAccess.getCallManager().getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)
        {
            // ...tell the user about the consequences for the running calls
            showConsequences = true;
        }

        // build the message box
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();

        messageBoxData.title = title;
        messageBoxData.titleResourceId = titleStringId;

        // Messages appear in this order: the error itself, the options text, then the optional
        // consequences text. Example: the media detail view is open and a call is active, so
        // showAdvice is false and showConsequences is true, giving three messages: the error, the
        // sound-wizard-only option text and the sound-wizard-only consequence text.
        LinkedList<String> messagesList = new LinkedList<>();

        if (message == null)
        {
            message = StringFormatter.getString(messageStringId);
        }
        messagesList.add(message);
        if (showAdvice)
        {
            messagesList.add(StringFormatter.getString(R.string.general_audio_error_dialog_sound_wizard_and_media_settings_options_description));
        }
        else
        {
            messagesList.add(StringFormatter.getString(R.string.general_audio_error_dialog_sound_wizard_option_description));
        }
        if (showConsequences)
        {
            if (showAdvice)
            {
                messagesList.add(StringFormatter.getString(R.string.general_audio_error_dialog_sound_wizard_and_media_settings_consequences_description));
            }
            else
            {
                messagesList.add(StringFormatter.getString(R.string.general_audio_error_dialog_sound_wizard_consequence_description));
            }
        }

        // The array is sized up front and passed to toArray so the result is a String[] holding
        // every message.
        messageBoxData.messages = new String[messagesList.size()];
        messageBoxData.messages = messagesList.toArray(messageBoxData.messages);
        messageBoxData.paddingBetweenMessages = 10;
        messageBoxData.layoutPadding = new Rect(20, 20, 20, 20);
        messageBoxData.useScrollView = true;

        messageBoxData.negativeButtonTextResourceId = R.string.cancel;

        // add button for calling sound wizard
        if (showAdvice)
        {
            // The short label goes with the positive media settings button; the long label is used
            // when the sound wizard button stands alone beside Cancel.
            messageBoxData.neutralButtonTextResourceId = R.string.general_audio_error_dialog_button_text_open_sound_wizard_short;
        }
        else
        {
            messageBoxData.neutralButtonTextResourceId = R.string.general_audio_error_dialog_button_text_open_sound_wizard;
        }
        messageBoxData.neutralButtonOnClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,
                                int which)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Sound wizard dialog option activated");

                // Calls are ended before the wizard starts; this is what the consequences text
                // covers when a call is active.
                hangupAllCalls();

                // open sound wizard
                SoundWizard soundWizard = new SoundWizard();
                soundWizard.start(false, true);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };

        // add button for calling media settings
        if (showAdvice)
        {
            // Set only with advice; otherwise the box has just Cancel and the sound wizard button.
            messageBoxData.positiveButtonTextResourceId = R.string.general_audio_error_dialog_button_text_open_media_settings_short;
            messageBoxData.positiveButtonOnClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Media settings dialog option activated");

                    hangupAllCalls();

                    // The settings tab is opened first so the settings view exists before the
                    // subview is requested; if it is still not valid, an ERROR is reported and
                    // nothing more opens.
                    UserInterface.openView(CustomTabHost.TabType.SETTINGS);

                    // Open the media settings using SettingsSubView
                    FragmentSettings.SettingsViewInterface settingsViewInterface = UserInterface.getSettingsView();

                    if (!settingsViewInterface.isValid())
                    {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "SettingsView is not accessible");
                    }
                    else
                    {
                        // Opens the media detail page for the profile currently selected in the
                        // profile repository.
                        SettingsSubView.showSettingsSubView(R.layout.view_settings_media_detailed,
                                                            SettingsProfileRepository.getCurrentProfileUniqueId());
                    }

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            };
        }

        DialogManager.showMessageBox(messageBoxData);
    }

    /**
     * Sends one hangup command for each member call of every conversation, using that call's id.
     * The conversation and member counts are read again on each loop pass.
     */
    private void hangupAllCalls()
    {
        for (int conversationIndex = 0; conversationIndex < GlobalClassAccess.getConversationManager().getConversationCount(); conversationIndex++)
        {
            ConversationData conversationData;
            conversationData = GlobalClassAccess.getConversationManager().getConversationDataByIndex(conversationIndex);

            for (int conversationMemberIndex = 0; conversationMemberIndex < conversationData.getMemberCount(); conversationMemberIndex++)
            {
                GlobalClassAccess.getServiceConnector().sendSipManagerCommandCallHangup(conversationData.getCallData(conversationMemberIndex).getCallId());
            }
        }
    }
}
