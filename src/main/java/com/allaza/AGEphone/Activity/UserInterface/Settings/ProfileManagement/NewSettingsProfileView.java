package com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Set;

/**
 * The trailing "new profile" row of the profile list. Tapping anywhere on it starts profile
 * creation. It is disabled while the profile count is at or above maximumSettingProfileCount().
 */
public class NewSettingsProfileView extends CustomLinearLayout implements View.OnClickListener, SettingsProfileRepository.GeneralSettingsProfileChangeListener {
    private static final String LOG_TAG = "NewSettingsProfileView";

    private View contextMenuButton;

    public NewSettingsProfileView(Context context) {
        super(context);
        onConstructed();
    }

    public NewSettingsProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstructed();
    }

    private void onConstructed() {
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only after inflation, so the lookup happens here. initialize() relies
        // on contextMenuButton being set, so it must run after inflation.
        contextMenuButton = UserInterface.findSubViewWithAssertion(this, R.id.ContextMenuButton);

        // The whole row is the click target; clicks are handled in onClick(View) below.
        setOnClickListener(this);

        // The repository listener is registered only once the view is attached, so the limit is
        // checked here once as well.
        updateEnabledState();
    }

    /**
     * Only debug builds get the profile management menu. INVISIBLE rather than GONE keeps the
     * button's space in the row.
     */
    public void initialize() {
        // context menu button
        if (AGEphoneProfile.isDebug()) {
            // activate context menu button
            contextMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu activated");

                    showContextMenuDialog();

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        } else {
            // hide unused context menu button
            contextMenuButton.setVisibility(View.INVISIBLE);
        }
    }

    public void dispose() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is paired with unregistration in onDetachedFromWindow, so only attached
        // views get notified.
        SettingsProfileRepository.registerGeneralSettingsProfileChangeListener(this);

        // The profile count may have changed while the view was detached, so the limit is checked
        // again.
        updateEnabledState();
    }

    @Override
    public void onDetachedFromWindow() {
        SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);

        super.onDetachedFromWindow();
    }

    /**
     * The dialog starts from an empty layout; its buttons are added in prepareDialogLayout just
     * before it is shown.
     */
    public void showContextMenuDialog() {
        DialogManager.MessageBoxData data = new DialogManager.MessageBoxData();

        data.titleResourceId = R.string.profile_management;
        data.layoutResourceId = R.layout.dialog_empty;
        data.neutralButtonTextResourceId = R.string.cancel;
        data.messageBoxAboutToGetShownCallback = new DialogManager.MessageBoxAboutToGetShownCallback() {
            @Override
            public void onMessageBoxAboutToGetShown(AlertDialog dialog) {
                prepareDialogLayout(dialog);
            }
        };

        DialogManager.showMessageBox(data);
    }

    private void prepareDialogLayout(final Dialog dialog) {
        final LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.LinearLayout);
        // Clears the container so it holds only the buttons added below.
        linearLayout.removeAllViews();

        int profileCount = SettingsProfileRepository.getProfileCount();
        // ">=" also disables creation when the count somehow exceeds the limit.
        if (profileCount >= AGEphoneProfile.maximumSettingProfileCount()) {
            // profile limit reached -> render disabled "new profile" button
            addContextMenuDisabledButton(linearLayout, R.string.new_profile_button);
        } else {
            // profile limit is not reached yet -> render enabled "new profile" button
            addContextMenuButton(linearLayout, R.string.new_profile_button, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New settings profile context menu new profile option activated");

                    // This may open another dialog (template selection or profile name) before the
                    // menu dialog is dismissed.
                    handleNewSettingsProfileActivated();

                    // close "profile management" dialog
                    dialog.dismiss();

                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        }

        // "backup all" context menu item
        addContextMenuDisabledButton(linearLayout, R.string.settings_profile_dialog_backup_all);

        // "restore all" context menu item
        addContextMenuDisabledButton(linearLayout, R.string.settings_profile_dialog_restore_all);
    }

    private static void addContextMenuButton(LinearLayout layout, final int textResourceId, final OnClickListener onClickListener) {
        addContextMenuButton(layout, StringFormatter.getString(textResourceId), onClickListener);
    }

    private static void addContextMenuButton(LinearLayout layout, final String text, final OnClickListener onClickListener) {
        Button contextMenuButton = new Button(GlobalClassAccess.getMainActivity().getDisplayContext());
        contextMenuButton.setText(text);
        contextMenuButton.setOnClickListener(onClickListener);
        layout.addView(contextMenuButton);
    }

    private static void addContextMenuDisabledButton(LinearLayout layout, final int textResourceId) {
        Button contextMenuDisabledButton = new Button(GlobalClassAccess.getMainActivity().getDisplayContext());
        contextMenuDisabledButton.setText(StringFormatter.getString(textResourceId));
        contextMenuDisabledButton.setEnabled(false);
        layout.addView(contextMenuDisabledButton);
    }

    /**
     * Counts the user-instantiable templates and stops at two. Zero reports an error, one opens
     * the name dialog directly, and two or more open the selection dialog. Example: templates [A
     * not instantiable, B, C] -> B is remembered, C sets the "more than one" flag and the loop
     * ends.
     */
    public static void handleNewSettingsProfileActivated() {
        SettingsTemplate settingsTemplateToInstantiate = null;

        boolean gotOneSuitableTemplate = false;
        boolean gotMoreThanOneSuitableTemplate = false;

        // The template count is read again on every iteration.
        for (int positionIndex = 0; positionIndex < SettingsTemplateRepository.getTemplateCount(); positionIndex++) {
            SettingsTemplate currentTemplate = SettingsTemplateRepository.getTemplate(positionIndex);

            if (!currentTemplate.canGetInstantiatedByUser()) {
                // do not use the current template
                continue;
            }

            if (gotOneSuitableTemplate) {
                // this is the second template we found out as available on the current system
                // -> we have multiple alternatives available
                // -> but: we do not need to continue to search for more available templates at this point!
                gotMoreThanOneSuitableTemplate = true;
                break;
            }

            // we got at least one suitable template
            // -> memorize it for later use, a new settings profile will get created based on it if it stays the only one
            gotOneSuitableTemplate = true;
            settingsTemplateToInstantiate = currentTemplate;
        }

        if (gotMoreThanOneSuitableTemplate) {
            // more than one alternative template available -> show template selection dialog
            showTemplateSelectionDialog();
        } else if (gotOneSuitableTemplate) {
            // create account based on the single found template
            showNewProfileNameDialog(settingsTemplateToInstantiate);
        } else {
            // no suitable template available
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "No template available to get instantiated");
        }
    }

    private static void showTemplateSelectionDialog() {
        TemplateSelectionDialog.showDialog();
    }

    /**
     * A ValidityCheckFailedException keeps the dialog open and shows the error next to the input.
     * An instantiation failure is reported and closes the dialog.
     */
    static void showNewProfileNameDialog(final SettingsTemplate settingsTemplateToInstantiate) {
        // create and show the dialog
        ProfileNameDialog profileNamePlayer = new ProfileNameDialog(new ProfileNameDialog.ProfileNameDialogCallback() {
            @Override
            public void onUserChoseAProfileName(ProfileNameDialog dialog, String profileName) {
                try {
                    // create new settings profile, based on the given template, with a profile name as specified by the user
                    SettingsTemplateRepository.instantiateProfile(ApplicationBase.getContext(), settingsTemplateToInstantiate.getTemplateId(), profileName, false);

                    // hide the dialog
                    dialog.hide();
                } catch (SettingsTemplateRepository.SettingTemplateInstantiationException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);

                    // hide the dialog
                    dialog.hide();
                } catch (ValidityCheckFailedException e) {
                    // is the account name invalid?
                    if (dialog != null && dialog.isShowing()) {
                        // show an error message
                        dialog.showInputError(e.getUserErrorDescription());
                    }
                }
            }
        });
        profileNamePlayer.show(settingsTemplateToInstantiate);
    }

    @Override
    public void onClick(View v) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line button activated");

        handleNewSettingsProfileActivated();

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    @Override
    public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
        // ignore this event as we are interested in our derived event "onSettingsProfileChangesFinished" only
    }

    @Override
    public void onSettingsProfileChangesFinished(Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
        updateEnabledState();
    }

    /**
     * Enabling and disabling work differently. Enabling asks the adapter for a freshly inflated
     * "new profile" view and does not re-enable this one. Disabling turns off this view and all
     * its children.
     */
    private void updateEnabledState() {
        boolean newEnabledState = SettingsProfileRepository.getProfileCount() < AGEphoneProfile.maximumSettingProfileCount();
        // Repeated change notifications with an unchanged state do nothing.
        if (newEnabledState == super.isEnabled()) {
            // we want to set the state which is already available
            // -> do not continue
            return;
        }

        if (newEnabledState) {
            // new profiles can get created now
            // -> reload the "new profile" view of the list's adapter
            if (super.getParent() != null) {
                // Assumes the parent is a ListView whose adapter is a SettingsProfilesListAdapter;
                // otherwise this cast throws ClassCastException.
                SettingsProfilesListAdapter adapter = (SettingsProfilesListAdapter)((ListView)super.getParent()).getAdapter();
                adapter.reloadNewProfileView();
            }
        } else {
            // no more profiles can get created
            // -> disable the "new profile" view and all its children
            Helper.setViewTreeEnabledState(this, newEnabledState);
        }
    }
}
