package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Header bar with done and back buttons. It recolours the buttons whenever the current settings
 * profile changes.
 */
public class ViewHeader extends RelativeLayout implements View.OnClickListener, SettingsProfileRepository.CurrentSettingsProfileChangedListener
{
    // Constants and Enums
    // ===================

    private final static String LOG_TAG = "ViewHeader";

    // Members
    // =======

    protected CustomButton doneButton = null;
    protected TextView headerText = null;
    protected CustomButton backButton = null;

    protected SettingsHeaderButtonHandlerInterface settingsHeaderHandler;
    protected int themeColorId;

    // Constructors
    // ============

    public ViewHeader(Context context)
    {
        super(context);
    }

    public ViewHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewHeader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    // Protected and Private Methods
    // =============================

    @Override
    public void onFinishInflate()
    {
        // Get UI object references
        doneButton = (CustomButton) findViewById(R.id.HeaderDoneButton);
        headerText = (TextView) findViewById(R.id.HeaderText);
        backButton = (CustomButton) findViewById(R.id.HeaderBackButton);

        // Register event listeners
        doneButton.setOnClickListener(this);
        // The back button is looked up as optional in the layout.
        if (backButton != null)
            backButton.setOnClickListener(this);

        if (doneButton != null)
        {
        }

        // Register for theme changes
        SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);

        // Get theme color for the current settings profile
        themeColorId = R.color.profile_default_theme_color;
        // Keeps the profile default colour if the current profile cannot be read.
        try
        {
            themeColorId = SettingsProfileRepository.getCurrentProfile().getHeaderThemeColorId();
        } catch (ObjectNotAccessibleException e)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        // Apply color for header buttons
        updateHeaderButtons();


    }

    /**
     * Buttons are only hidden here, never shown again. showBackButton controls the done button and
     * showCancelButton controls the back button. A null handler hides both, so clicks cannot reach
     * a missing handler.
     */
    public void updateHeader(String pText, SettingsHeaderButtonHandlerInterface settingsHeaderHandler, boolean showBackButton, boolean showCancelButton, ProfileUniqueIdentifier profileUniqueId)
    {
        headerText.setText(pText);
        this.settingsHeaderHandler = settingsHeaderHandler;

        // Show back button?
        if (this.settingsHeaderHandler == null || !showBackButton)
            doneButton.setVisibility(View.GONE);

        // Show cancel button?
        if ((this.settingsHeaderHandler == null || !showCancelButton) && backButton != null)
            backButton.setVisibility(View.GONE);
    }

    public void setHeaderText(String pText)
    {
        headerText.setText(pText);
    }

    public String getHeaderText()
    {
        return headerText.getText().toString();
    }

    /**
     * Unregisters the current header handler from the header.
     */
    public void unregisterHeaderHandler()
    {
        // After this call the button and text fields are null, so the header text and update
        // methods must not be used.
        if (doneButton != null)
        {
            doneButton.setOnClickListener(null);
            doneButton.setOnTouchListener(null);
        }

        if (backButton != null)
        {
            backButton.setOnClickListener(null);
            backButton.setOnTouchListener(null);
        }

        // Matches the registration in onFinishInflate, so the repository no longer refers to this
        // view.
        SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);

        doneButton = null;
        backButton = null;

        headerText = null;
        settingsHeaderHandler = null;
    }

    /**
     * Update header buttons.
     */
    private void updateHeaderButtons()
    {
        // The theme colour is a colour state list resource, so each button state can get its own
        // colour.
        ColorStateList colorList = getContext().getResources().getColorStateList(themeColorId);
        if (backButton != null)
            backButton.setTextColor(colorList);
        doneButton.setTextColor(colorList);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Requires a handler set through updateHeader. The handled flag it returns is ignored.
        if (id == R.id.HeaderDoneButton)
        {
            // Logging
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Back button was activated");

            // Processing event...
            settingsHeaderHandler.handleSettingsHeaderDoneButtonPressed();

            // Returning
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
        }
        else if (id == R.id.HeaderBackButton)
        {
            // Logging
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Cancel button was activated");

            // Processing event...
            settingsHeaderHandler.handleSettingsHeaderBackButtonPressed();

            // Returning
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
        }

    }

    @Override
    protected void onDetachedFromWindow()
    {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");

        // Unregistering happens on every detach, so a header attached again has no click listeners
        // and no profile registration.
        super.onDetachedFromWindow();

        // Unregister from handler
        unregisterHeaderHandler();
    }

    /**
     * With no new profile, the tab default colour is used. This differs from the profile default
     * colour used at inflation.
     */
    @Override
    public void onCurrentSettingsProfileChanged(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile)
    {
        // Get theme color for the new current settings profile -> on change of CurrentSettingsProfile
        if (newCurrentSettingsProfile != null)
            themeColorId = newCurrentSettingsProfile.getHeaderThemeColorId();
        else
            themeColorId = R.color.tab_default_theme_color;

        // Apply color for header buttons
        updateHeaderButtons();
    }

    // Inner and Anonymous Classes
    // ===========================

    /**
     * Handler interface to receive events about the header button triggered by the user
     */
    public interface SettingsHeaderButtonHandlerInterface
    {
        /**
         * This method is called if the user presses the back button in the header.
         *
         * @return flag which indicates if the event was handled
         */
        boolean handleSettingsHeaderBackButtonPressed();

        /**
         * This method is called if the user presses the done button in the header.
         *
         * @return flag which indicates if the event was handled
         */
        boolean handleSettingsHeaderDoneButtonPressed();
    }
}
