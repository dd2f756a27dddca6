package com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.allaza.AGEphone.Activity.SipSettings.CurrentAccountSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Dialog asking for a profile name. The OK button does not close the dialog; the callback decides
 * whether to hide it or to show an input error.
 */
public class ProfileNameDialog implements DialogInterface.OnDismissListener, DialogManager.MessageBoxDialogLayoutInflatedCallback, DialogManager.MessageBoxAboutToGetShownCallback {
    private static final String LOG_TAG = "ProfileNameDialog";

    private EditText inputProfileName;
    private ImageButton clearButton;
    private Button suggestionButton;

    private String profileNameInitialSuggestion;
    private String[] profileNameSuggestions;

    private ProfileNameDialogCallback callback = null;
    private Dialog dialog = null;

    /**
     * A null callback is rejected at construction, so the failure shows here and not on the first
     * OK press.
     */
    protected ProfileNameDialog(ProfileNameDialogCallback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        this.callback = callback;
    }

    public void show(SettingsProfile settingsProfile, boolean replaceDisplayedProfileNameWithUniqueProfileNameProposal) {
        // retrieve current account settings
        CurrentAccountSettings accountSettings = new CurrentAccountSettings(settingsProfile.getUniqueProfileIdentifier(), ApplicationBase.getSettingsAccessor());
        String userId = accountSettings.getUserId();
        String domain = accountSettings.getDomain();

        // find proper account name suggestions
        List<String> profileNameSuggestions = new LinkedList<>();
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain)) {
            // combined user id and domain
            profileNameSuggestions.add(userId + "@" + domain);
        }
        if (!TextUtils.isEmpty(userId)) {
            // user id only
            profileNameSuggestions.add(userId);
        }
        if (!TextUtils.isEmpty(domain)) {
            // domain only
            profileNameSuggestions.add(domain);
        }

        // execute showing operation
        show(
                settingsProfile.getProfileNameByUser(),
                replaceDisplayedProfileNameWithUniqueProfileNameProposal,
                settingsProfile.getTemplateIconResourceId(),
                settingsProfile.getTemplateName(),
                profileNameSuggestions.toArray(new String[profileNameSuggestions.size()])
        );
    }

    /**
     * Templates supply no suggestions, so the suggestion button is hidden.
     */
    public void show(SettingsTemplate settingsTemplate) {
        show(
                settingsTemplate.getDefaultProfileName(),
                true, // always replace the default profile name with a unique name
                settingsTemplate.getTemplateIconResourceId(),
                settingsTemplate.getTemplateName(),
                new String[] {}
        );
    }

    /**
     * profileName must not be null when used unchanged, because its length is read after
     * inflation. Members are set before showMessageBox because the layout-inflated callback reads
     * them.
     */
    public void show(String profileName, boolean replaceDisplayedProfileNameWithUniqueProfileNameProposal, int templateIconResourceId, String templateName, String[] profileNameSuggestions) {
        // initialize members
        this.profileNameInitialSuggestion = replaceDisplayedProfileNameWithUniqueProfileNameProposal ? SettingsProfileRepository.retrieveUniqueProfileNameIfPossible(profileName) : profileName;
        this.profileNameSuggestions = profileNameSuggestions;

        // prepare message box data object
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
        messageBoxData.iconResourceId = templateIconResourceId;
        // The icon is 10% of the display height, e.g. 1920 px -> 192 px.
        messageBoxData.iconHeight = (int)(UserInterface.getDisplayHeight() * 0.10f);
        messageBoxData.title = templateName;
        messageBoxData.themeResourceId = R.style.Theme_AGEphone_Dialog;
        messageBoxData.layoutResourceId = R.layout.dialog_profile_management_profile_name;
        // Padding is 10 on the left and right and none at the top and bottom.
        messageBoxData.layoutPadding = new Rect(10, 0, 10, 0);
        messageBoxData.onDismissListener = this;
        messageBoxData.positiveButtonTextResourceId = R.string.ok;
        messageBoxData.negativeButtonTextResourceId = R.string.cancel;
        messageBoxData.messageBoxDialogLayoutInflatedCallback = this;
        messageBoxData.messageBoxAboutToGetShownCallback = this;

        // show the message box
        dialog = DialogManager.showMessageBox(messageBoxData);

        // configure dialog
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Window attributes are changed after showMessageBox, once the dialog exists. The dialog
        // is centered and sized to its content.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Dropping the reference makes isShowing() return false from now on.
     */
    public void hide() {
        if (dialog != null) {
            dialog.hide();
            dialog = null;
        }
    }

    /**
     * Returns false if the dialog was never shown, or after hide() or onDismiss.
     */
    public boolean isShowing() {
        if (dialog == null) {
            ManagedLog.d(LOG_TAG, "isShowing() dialog is null");
            return false;
        }

        return dialog.isShowing();
    }

    @Override
    public void onDialogLayoutInflated(AlertDialog dialog, View layout) {
        // retrieve references to the layout's elements
        inputProfileName = (EditText) UserInterface.findSubViewWithAssertion(layout, R.id.ProfileName);
        clearButton = (ImageButton) UserInterface.findSubViewWithAssertion(layout, R.id.ClearButton);
        suggestionButton = (Button) UserInterface.findSubViewWithAssertion(layout, R.id.SuggestionButton);

        // set up action listener for the input element
        inputProfileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do here since is implemented only for completeness
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do here since is implemented only for completeness
            }

            @Override
            public void afterTextChanged(Editable s) {
                // enable/disable clear button
                clearButton.setEnabled(s.length() > 0);

                // enable/disable suggestion button
                boolean suggestionButtonEnabled = profileNameSuggestions == null || profileNameSuggestions.length != 1 || !s.toString().equals(profileNameSuggestions[0]);
                suggestionButton.setEnabled(suggestionButtonEnabled);

                // clear error message
                inputProfileName.setError(null);
            }
        });

        // set up action listener for the clear button
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputProfileName.setText("");
            }
        });

        // supply the initial profile name suggestion
        inputProfileName.setText(profileNameInitialSuggestion);
        inputProfileName.setSelection(profileNameInitialSuggestion.length()); // place cursor at the end

        // set up the suggestion button
        suggestionButton.setVisibility(profileNameSuggestions.length == 0 ? View.GONE : View.VISIBLE);
        suggestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // find next suggestion
                String currentProfileName = inputProfileName.getText().toString();
                String nextProfileName = null;
                boolean currentProfileNameFound = false;
                int currentProfileNameIndex = 0;
                // Cycles through the suggestions. Example: ["a@b", "a", "b"] -> "a" becomes "b",
                // "b" wraps to "a@b", and any other text becomes "a@b". With duplicate
                // suggestions, the first match wins.
                for (String profileNameSuggestion : profileNameSuggestions) {
                    if (currentProfileName.equals(profileNameSuggestion)) {
                        // current profilename found
                        // -> next suggestion should get used
                        int nextProfileNameIndex = currentProfileNameIndex + 1;
                        if (nextProfileNameIndex == profileNameSuggestions.length) {
                            // current profilename is the last suggestion -> use first suggestion as next
                            nextProfileNameIndex = 0;
                        }
                        nextProfileName = profileNameSuggestions[nextProfileNameIndex];
                        currentProfileNameFound = true; // ensure that fallback code path is not triggered
                        break;
                    }

                    currentProfileNameIndex++;
                }

                if (currentProfileNameFound == false) {
                    // current profilename is not a suggestion -> use first suggestion as new profilename
                    nextProfileName = profileNameSuggestions[0];
                }

                // render selected profile name suggestion
                inputProfileName.setText(nextProfileName);
                inputProfileName.setSelection(nextProfileName.length()); // place cursor at the end
            }
        });
    }

    @Override
    public void onMessageBoxAboutToGetShown(AlertDialog dialog) {
        // register action listener for the OK button instead of specifying the listener directly while building the dialog
        // -> by registering the action listener AFTER the dialog has been built, we can prevent the dialog from automatically closing itself
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Profile name dialog ok button pressed");

                String profileName = inputProfileName.getText().toString();

                // update input field to display the trimmed new profilename (strings read from the input field will return this trimmed string automatically from now on)
                profileName = profileName.trim();
                inputProfileName.setText(profileName);

                // report user's profile name choice to the callback
                callback.onUserChoseAProfileName(ProfileNameDialog.this, profileName);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
    }

    public void showInputError(String errorMessage) {
        // inputProfileName is null after onDismiss, and an error may arrive after dismissal.
        if (inputProfileName != null) {
            inputProfileName.setError(errorMessage);
        }
    }

    /**
     * hide() does not trigger this listener; only a real dismissal clears these references.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // dispose the Android dialog
        this.dialog = null;

        // dispose references to the layout's elements
        inputProfileName = null;
    }

    public interface ProfileNameDialogCallback {
        public void onUserChoseAProfileName(ProfileNameDialog dialog, String profileName);
    }
}
