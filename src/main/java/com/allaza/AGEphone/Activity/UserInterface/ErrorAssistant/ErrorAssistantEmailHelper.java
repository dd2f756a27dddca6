/*
 * Builds a plain-text feedback email from the assistant history and lets the user pick a mail app
 * through a chooser. The success and failure variants share one builder and differ in their
 * subject; the failure variant can also add the user's comment. The body lists the distinct error
 * groups of the finished steps, then the optional user message, then one description per finished
 * step in history order.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;

public class ErrorAssistantEmailHelper {
    private static final String LOG_TAG = "ErrorAssistantEmailHelper";
    private static final String EMAIL_SUBJECT_FAILURE = "ErrorAssistant failure case";
    private static final String EMAIL_SUBJECT_SUCCESS = "ErrorAssistant success case";
    private static final String EMAIL_TARGET = "support@helpdesk.example";

    public static void writeSuccessEmail(ErrorAssistantHistory errorAssistHistory) {
        sendEmail(EMAIL_TARGET, EMAIL_SUBJECT_SUCCESS, errorAssistHistory, null);
    }

    public static void writeFailureEmail(ErrorAssistantHistory errorAssistHistory, String userComment) {
        sendEmail(EMAIL_TARGET, EMAIL_SUBJECT_FAILURE, errorAssistHistory, userComment);
    }

    /**
     * Builds three sections and joins them, each followed by a blank line. The sections are the
     * error description, the user message (only when a comment is given), and the internal data.
     * The text goes into an ACTION_SEND intent, which is started through the main activity's
     * display context.
     */
    private static void sendEmail(String emailAddress, String subject, ErrorAssistantHistory errorAssistHistory, String userCommentOrNull) {
        // use an intent to let the user pick an email app

        String errorDescriptionSection = "";
        List<ErrorAssistantManager.ErrorAssistantGroup> errorAssistantGroups = new LinkedList<ErrorAssistantManager.ErrorAssistantGroup>();
        for (ErrorAssistantHistory.ErrorAssistantHistoryEntry entry : errorAssistHistory.getFinishedErrorAssistantSteps()) {
            ErrorAssistantManager.ErrorAssistantGroup errorAssistantGroup = entry.getErrorAssistantProvider().getErrorAssistantGroup();

            // contains keeps only the first occurrence and the first-seen order. For example,
            // steps in groups A, B, A give the list A, B.
            if (!errorAssistantGroups.contains(errorAssistantGroup)) {
                errorAssistantGroups.add(errorAssistantGroup);
            }
        }
        // With no finished steps the description section stays empty, and the message starts with
        // just the two newlines.
        if (!errorAssistantGroups.isEmpty()) {
            errorDescriptionSection += "-------------------------------\n";
            errorDescriptionSection += "ERROR_DESCRIPTION:\n";

            for (ErrorAssistantManager.ErrorAssistantGroup errorAssistantGroup : errorAssistantGroups) {
                String shortErrorString = errorAssistantGroup.getShortErrorIdentifierString();
                errorDescriptionSection += shortErrorString;
            }
        }

        String internalDataSection = "";
        internalDataSection += "-------------------------------\n";
        internalDataSection += "INTERNAL DATA:\n";

        // Every finished step adds its own description, each after a newline, so groups seen twice
        // still appear once per step here.
        for (ErrorAssistantHistory.ErrorAssistantHistoryEntry entry : errorAssistHistory.getFinishedErrorAssistantSteps()) {
            internalDataSection += "\n";
            internalDataSection += entry.prepareDescription();
        }

        String userCommentSection = "";
        if (userCommentOrNull != null) {
            userCommentSection += "-------------------------------\n";
            userCommentSection += "USER MESSAGE:\n";
            userCommentSection += userCommentOrNull;
        }

        String message = "";

        message += errorDescriptionSection + "\n\n";
        // writeSuccessEmail always passes null, so only failure emails can carry this section.
        if (userCommentOrNull != null) {
            message += userCommentSection + "\n\n";
        }
        message += internalDataSection + "\n\n";


        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type makes the chooser offer apps that handle email messages.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // Without a valid main activity there is no context to start from; the email is only
            // reported and not sent.
            if (GlobalClassAccess.getMainActivity().isValid()) {
                GlobalClassAccess.getMainActivity().getDisplayContext().startActivity(Intent.createChooser(email, StringFormatter.getText(R.string.error_assistant_email_activity_chooser_title)));
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Main activity is not accessible");
            }
        } catch (ActivityNotFoundException anfe) {
            // cannot send email for some reason
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "No activity available to send email feedback report");
        }
    }
}
