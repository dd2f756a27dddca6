package com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplate;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ISOCountryCodeHelper;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Dialog for picking the settings template for a new profile. At most one instance is reachable
 * through instanceOrNull. The result is reported only from onDismiss(), whether the dialog closed
 * through a template click, the cancel button or code.
 */
public class TemplateSelectionDialog implements DialogInterface.OnDismissListener,
                                                DialogManager.MessageBoxDialogLayoutInflatedCallback
{
    private static final String LOG_TAG = "TemplateSelectionDialog";


    /* interface for communicating when the dialog was closed (by user interaction or programmatically) */
    public interface TemplateSelectionDialogCallback
    {
        // Note: isSuccessful is true if the user selected a template, false if the dialog was aborted or canceled
        public void onTemplateSelectionDialogClosed( boolean isSuccessful, SettingsTemplate selectedSettingsTemplate );
    }


    /**
     * Cleared in onDismiss(). While it is set and its dialog is not null, showDialog() shows the
     * same dialog again instead of building a new one.
     */
    private static TemplateSelectionDialog instanceOrNull = null; // for handling global access through showDialog() method
    private TemplateSelectionDialogCallback callback = null;
    private SettingsTemplate selectedSettingsTemplate = null;


    /**
     * Constructor
     *  (initializes data structures - for showing, call show() )
     */
    protected TemplateSelectionDialog( TemplateSelectionDialogCallback callback )
    {
        this.callback = callback;
    }



    private Dialog dialog = null;


    public static void showDialog()
    {
        // A dialog that exists but is not showing is shown again. One that is already showing is
        // left alone. Without an instance, or when its dialog was dropped by hide() or
        // onDismiss(), a new instance is built.
        if ( (instanceOrNull != null) && (instanceOrNull.dialog != null) )
        {
            if ( !instanceOrNull.dialog.isShowing() )
            {
                instanceOrNull.dialog.show();
                // Change dialog attributes:
                WindowManager.LayoutParams lp2 = instanceOrNull.dialog.getWindow().getAttributes();
                lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp2.gravity = Gravity.CENTER;
                instanceOrNull.dialog.getWindow().setAttributes( lp2 );
            }
        }
        else
        {
            // No dialog present (or it was already closed/disposed)
            instanceOrNull = new TemplateSelectionDialog( new TemplateSelectionDialogCallback() {
                @Override
                public void onTemplateSelectionDialogClosed( boolean isSuccessful, SettingsTemplate selectedSettingsTemplate )
                {
                    // Only a selected template leads on to the name dialog. Cancel or a dismiss
                    // from code ends the flow here.
                    if ( isSuccessful == true )
                    {
                        // Template selected - ask user for profile name now:
                        NewSettingsProfileView.showNewProfileNameDialog( selectedSettingsTemplate );
                    }
                }
            } );
            instanceOrNull.show();
        }
    }



    /* shows the dialog */
    public void show()
    {
        // Initialize result variables for new dialog cycle:
        selectedSettingsTemplate = null;

        // Create dialog layout data:
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
        messageBoxData.titleResourceId = R.string.dialog_template_selection_title;
        messageBoxData.themeResourceId = R.style.Theme_AGEphone_Dialog;
        messageBoxData.layoutResourceId = R.layout.dialog_empty;
        // Rect(left, top, right, bottom): 10 on the left and right, none at the top and bottom.
        messageBoxData.layoutPadding = new Rect( 10, 0, 10, 0 );
        // Set dismiss handling:
        messageBoxData.onDismissListener = this;
        // Set cancel action data:
        messageBoxData.negativeButtonTextResourceId = R.string.cancel;

        // Link to callback - to add the template groups
        messageBoxData.messageBoxDialogLayoutInflatedCallback = this;

        // Show dialog - and remember it for updating when closing:
        dialog = DialogManager.showMessageBox( messageBoxData );

        // Change dialog attributes:
        WindowManager.LayoutParams lp2 = dialog.getWindow().getAttributes();
        lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp2.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes( lp2 );
    }


    /* hides the dialog */
    public void hide()
    {
        // Dialog.hide() does not dismiss, so onDismiss() and the callback do not run.
        // instanceOrNull still points here with a null dialog, so the next showDialog() builds a
        // new instance.
        if ( dialog != null )
        {
            dialog.hide();
            dialog = null;
        }
        // else: may have been closed (by the user interacting with it) before
    }


    /* inserts the template groups after the dialog layout was inflated */
    @Override
    public void onDialogLayoutInflated( final AlertDialog dialog, View dialogRootView )
    {
        LinearLayout linearLayout = UserInterface.findSubViewWithAssertion( dialogRootView, R.id.LinearLayout );
        // Starts from an empty layout so groups are never added twice if this runs again for the
        // same layout.
        linearLayout.removeAllViews();

        LinkedList<SettingsTemplate> highlightedTemplates = new LinkedList<SettingsTemplate>();
        LinkedList<SettingsTemplate> templatesForCurrentCountry = new LinkedList<SettingsTemplate>();
        LinkedList<SettingsTemplate> worldwideTemplates = new LinkedList<SettingsTemplate>();
        LinkedList<SettingsTemplate> templatesForOtherCountries = new LinkedList<SettingsTemplate>();

        // Read the current country code to retrieve the correct templates (and to display it later):
        String currentISOCountryCode = null;
        try
        {
            currentISOCountryCode = ApplicationBase.getSettingsAccessor().readGlobalStringValue( SettingPaths.GlobalSettingPath.CURRENT_LOCATION_ISO_CODE );
        }
        catch ( Exceptions.SettingBaseException e )
        {
            ErrorManager.handleException( ErrorManager.ErrorEventType.WARNING, LOG_TAG, e );

            // Used only when the stored location cannot be read.
            currentISOCountryCode = Locale.getDefault().getCountry(); // fallback if the setting is not readable
        }


        // Retrieve the templates that can be chosen:
        for ( int templateIndex = 0; templateIndex < SettingsTemplateRepository.getTemplateCount(); ++templateIndex )
        {
            SettingsTemplate settingsTemplate = SettingsTemplateRepository.getTemplate( templateIndex );
            // Is this template eligible for the user?
            if ( settingsTemplate.canGetInstantiatedByUser() == false )
            {
                // Skip this template
                continue;
            }

            // Does this template work in the current country - or is it for another country?
            boolean isAvailableInCurrentCountry = settingsTemplate.getAvailableCountries().contains( currentISOCountryCode );
            boolean isAvailableInAnyCountry = settingsTemplate.getAvailableCountries().contains( ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER );

            // Is this template highlighted?
            boolean isHighlightedInCurrentCountry = settingsTemplate.getHighlightedCountries().contains( currentISOCountryCode );
            boolean isHighlightedInAnyCountry = settingsTemplate.getHighlightedCountries().contains( ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER );

            // Add template to correct group:
            if (    ( isHighlightedInCurrentCountry || isHighlightedInAnyCountry )
                 && ( isAvailableInCurrentCountry || isAvailableInAnyCountry ) )
            {
                // Highlight (needs to be available in the current country or in any country)
                highlightedTemplates.add( settingsTemplate );
            }
            else
            {
                // A highlighted template goes only into the highlighted group. Otherwise it can
                // sit in two groups. Example with current country JP: available {JP, ANY} goes to
                // current and worldwide, {DE, ANY} goes to other and worldwide, {ANY} goes to
                // worldwide only, {DE} goes to other only.
                if ( isAvailableInCurrentCountry )
                {
                    // For current country
                    templatesForCurrentCountry.add( settingsTemplate );
                }
                else if ( ( isAvailableInAnyCountry == false ) || ( settingsTemplate.getAvailableCountries().size() > 1 ) )
                {
                    // For other countries - only if location is available for more countries than "ANY_COUNTRY"
                    templatesForOtherCountries.add( settingsTemplate );
                }

                // Checked separately from the branch above, so worldwide templates also appear in
                // their country group.
                if ( settingsTemplate.getAvailableCountries().contains( ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER ) == true )
                {
                    worldwideTemplates.add( settingsTemplate );
                }
            }
        }
        // Sort "other countries" by their template names:
        Collections.sort( templatesForOtherCountries, new Comparator<SettingsTemplate>() {
            @Override
            public int compare( SettingsTemplate lhs, SettingsTemplate rhs )
            {
                // Only this group is sorted; the others keep repository order. String.compareTo is
                // case-sensitive, so "Zeta" sorts before "alpha".
                return lhs.getTemplateName().compareTo( rhs.getTemplateName() );
            }
        } );


        // Add all template groups:
        addTemplateGroupToDialog( dialog, linearLayout, highlightedTemplates, false,
                                  R.string.heading_highlighted_templates );

        // The call order is the on-screen order. Highlighted entries come first with no heading.
        // Then come the collapsible groups, and this heading is formatted with the current country
        // code.
        addTemplateGroupToDialog( dialog, linearLayout, templatesForCurrentCountry, true,
                R.string.heading_templates_for_current_country, currentISOCountryCode );

        addTemplateGroupToDialog( dialog, linearLayout, worldwideTemplates, true,
                R.string.heading_templates_that_operate_worldwide );

        addTemplateGroupToDialog( dialog, linearLayout, templatesForOtherCountries, true,
                R.string.heading_templates_for_other_countries );
    }

    /**
     * grouped=true wraps the entries in a folder that opens and closes on click. grouped=false
     * adds them straight into linearLayout. headingArgs fill the heading string.
     */
    private void addTemplateGroupToDialog( final AlertDialog dialog, LinearLayout linearLayout, LinkedList<SettingsTemplate> settingsTemplateGroup,
                                           boolean grouped, int headingResourceId, final Object... headingArgs )
    {
        // An empty group adds nothing, not even its heading.
        if ( settingsTemplateGroup.isEmpty() == false )
        {
            String heading = StringFormatter.getString( headingResourceId, headingArgs );

            LinearLayout settingsTemplateGroupLinearLayout; // where to add the templates contents
            if ( grouped )
            {
                // need group heading - inflate dialog_profile_management_template_selection_group_headline for this:
                ViewGroup groupHeadingViewGroup = (ViewGroup)dialog.getLayoutInflater().inflate( R.layout.dialog_profile_management_template_selection_group_headline, null );
                final ViewSwitcher headingViewSwitcher = UserInterface.findSubViewWithAssertion( groupHeadingViewGroup, R.id.HeadingSwitcher );
                final ViewSwitcher contentViewSwitcher = UserInterface.findSubViewWithAssertion( groupHeadingViewGroup, R.id.ContentSwitcher );
                final LinearLayout closedFolderLayout = UserInterface.findSubViewWithAssertion( headingViewSwitcher, R.id.FolderClosedGroup );
                TextView closedFolderHeading = UserInterface.findSubViewWithAssertion( closedFolderLayout, R.id.GroupName );
                final LinearLayout openedFolderLayout = UserInterface.findSubViewWithAssertion( headingViewSwitcher, R.id.FolderOpenedGroup );
                TextView openedFolderHeading = UserInterface.findSubViewWithAssertion( openedFolderLayout, R.id.GroupName );
                settingsTemplateGroupLinearLayout = UserInterface.findSubViewWithAssertion( contentViewSwitcher, R.id.FolderOpenedContents );

                closedFolderHeading.setText( heading );
                openedFolderHeading.setText( heading );

                // move the two switchers from the inflated group into the root layout:
                groupHeadingViewGroup.removeView( headingViewSwitcher );
                // A view that still has a parent cannot be added to another one, so both switchers
                // are detached first.
                groupHeadingViewGroup.removeView( contentViewSwitcher );
                linearLayout.addView( headingViewSwitcher );
                linearLayout.addView( contentViewSwitcher );

                // add interaction listeners
                closedFolderLayout.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Log interaction:
                        InteractionMonitoring.interactionEntry( LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Showing template group contents" );

                        // Each switcher has two children, so showNext() and showPrevious() toggle
                        // between the closed and opened states.
                        headingViewSwitcher.showNext(); // switch to open folder heading
                        contentViewSwitcher.showNext(); // switch to group contents

                        // Log interaction:
                        InteractionMonitoring.interactionExit( LOG_TAG, InteractionMonitoring.InteractionSource.USER );
                    }
                } );

                openedFolderLayout.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Log interaction:
                        InteractionMonitoring.interactionEntry( LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Hiding template group contents" );

                        headingViewSwitcher.showPrevious(); // switch to closed folder heading
                        // Ensure that ContentSwitcher uses its union size for the out animation:
                        contentViewSwitcher.setMeasureAllChildren( true );
                        contentViewSwitcher.requestLayout();
                        contentViewSwitcher.showPrevious(); // switch to nothing being shown

                        // Log interaction:
                        InteractionMonitoring.interactionExit( LOG_TAG, InteractionMonitoring.InteractionSource.USER );
                    }
                } );

                // Runs after every out animation of the content switcher, including the one when
                // opening, where measuring all children is already off.
                contentViewSwitcher.getOutAnimation().setAnimationListener( new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart( Animation animation )
                    {
                    }

                    @Override
                    public void onAnimationEnd( Animation animation )
                    {
                        // Ensure that ContentSwitcher uses its normal size again after the animation
                        contentViewSwitcher.setMeasureAllChildren( false );
                        contentViewSwitcher.requestLayout();
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation )
                    {
                    }
                } );
            }
            else
            {
                // Not grouped, display the elements directly
                settingsTemplateGroupLinearLayout = linearLayout;
            }

            // Add all entries of group:
            for ( final SettingsTemplate settingsTemplate : settingsTemplateGroup )
            {
                // Add new view (see dialog_profile_management_template_selection_entry) to linear layout:
                View settingsTemplateViewGroup = dialog.getLayoutInflater().inflate( R.layout.dialog_profile_management_template_selection_entry, null );
                ImageView templateIconImageView = UserInterface.findSubViewWithAssertion( settingsTemplateViewGroup, R.id.TemplateIcon );
                TextView templateNameTextView = UserInterface.findSubViewWithAssertion( settingsTemplateViewGroup, R.id.TemplateName );

                templateIconImageView.setImageResource( settingsTemplate.getTemplateIconResourceId() );
                templateNameTextView.setText( settingsTemplate.getTemplateName() );

                // Add interaction listener:
                settingsTemplateViewGroup.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Log interaction:
                        InteractionMonitoring.interactionEntry( LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Template selected" );

                        // Must be set before dismiss(), because onDismiss() reads it to decide
                        // success.
                        selectedSettingsTemplate = settingsTemplate;

                        // Close dialog:
                        Dialog tempDialog = TemplateSelectionDialog.this.dialog;
                        // Null after hide() or after an earlier dismiss, for example on a quick
                        // second tap.
                        if ( tempDialog == null )
                        {
                            ManagedLog.w( LOG_TAG, "onClick()"
                                                    + " Dialog was already hidden." );
                        }
                        else
                        {
                            // the selected template is reported in onDismiss()
                            tempDialog.dismiss();
                        }

                        // Log interaction:
                        InteractionMonitoring.interactionExit( LOG_TAG, InteractionMonitoring.InteractionSource.USER );
                    }
                } );

                // Add to linear layout (of its sub-group respectively)
                settingsTemplateGroupLinearLayout.addView( settingsTemplateViewGroup );
            }
        }
        // else: no entries
    }


    /* is called when the dialog is closed, after the dialog was dismissed either by selecting a template, the cancel button or programmatically */
    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        // The callback gets success exactly when a template was clicked. The cancel button leaves
        // selectedSettingsTemplate null and so reports false.
        dialog = null; // dialog is dismissed, no more access to it required

        if ( callback != null)
        {
            // Call the callback
            callback.onTemplateSelectionDialogClosed( selectedSettingsTemplate != null, selectedSettingsTemplate );
        }

        // Reset and released only after the callback. This lets showDialog() build a fresh
        // instance next time.
        selectedSettingsTemplate = null;

        instanceOrNull = null;
    }
}
