/*
 * Builds the media settings screen from its inflated layout and routes each button to another
 * screen. onFinishInflate looks up the header, the buttons and the echo cancellation spinner. It
 * attaches click handlers that open further settings sub-views for the same profile, run a sound
 * wizard, or launch the answering machine recorder activity. Two profile flags decide whether the
 * sound wizard group and the recording controls are shown or hidden. initialize titles the header
 * found during inflation, so it depends on onFinishInflate having run first, and
 * lockView/unlockView add the sound wizard button to the base class's locking.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.AnsweringMachineRecorder;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SpinnerSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.SoundWizard;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Media section of the settings screens; its fields are filled in onFinishInflate and hold null
 * before inflation finishes.
 */
public class SettingsMediaView extends SettingsSubView
{
    private static final String LOG_TAG = "SettingsMediaView";
    
    /**
     * Assigned in onFinishInflate and read in initialize, which therefore must come after
     * inflation.
     */
    private ViewHeader viewHeader;
    
    private Button soundWizardButton;
    private Button buttonOpenCodecPrioritiesWifiView;
    private Button buttonOpenCodecPrioritiesMobileView;
    private Button buttonOpenCodecPropertiesView;
    private Button buttonOpenDetailedMediaSettingsView;
    private Button buttonAnsweringMachineMessageRecording;
    private SpinnerSettingWidget echoCancellationTypeSpinner;
    
    public SettingsMediaView(Context context)
    {
        super(context);
    }
    
    public SettingsMediaView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        
        // Every lookup below casts the found view to the expected widget type, so a layout element
        // of a different class fails with a ClassCastException at inflation time.
        viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewHeader);
        
        // The group is looked up even when the wizard is disabled, because its visibility is set
        // in both branches.
        View soundWizardGroup = UserInterface.findSubViewWithAssertion(this, R.id.SoundWizardGroup);
        soundWizardButton = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SoundWizardButton);
        // When the profile disables the wizard, no listener is attached and the group is hidden.
        // The button is still stored, so lockView and unlockView can toggle it without a null
        // check.
        if (AGEphoneProfile.useSoundWizard())
        {
            soundWizardButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each click handler records an entry before its action and an exit after it,
                    // tagged with LOG_TAG and the USER source.
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Sound wizard button activated");
                    
                    // A new SoundWizard is created on every click, so no wizard state carries over
                    // between presses.
                    SoundWizard wiz = new SoundWizard();
                    wiz.start();
                    
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
            
            soundWizardGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            soundWizardGroup.setVisibility(View.GONE);
        }
        
        buttonOpenCodecPrioritiesWifiView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewCodecPrioritiesWifiViewButton);
        buttonOpenCodecPrioritiesMobileView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewCodecPrioritiesMobileViewButton);
        buttonOpenCodecPropertiesView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewCodecPropertiesViewButton);
        buttonOpenDetailedMediaSettingsView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewDetailedMediaSettingsButton);
        buttonAnsweringMachineMessageRecording = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewAnsweringMachineMessageRecordingButton);
        
        echoCancellationTypeSpinner = (SpinnerSettingWidget) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewEchoCancellationTypeSpinner);
        
        // The four navigation buttons differ only in the layout id they open. Each passes this
        // view's profile id, so the child screen edits the same profile as this one.
        buttonOpenCodecPrioritiesWifiView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Codec priorities (wifi) button activated");
                SettingsSubView.showSettingsSubView(R.layout.view_settings_codec_priorities, getProfileUniqueId());
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
        
        buttonOpenCodecPrioritiesMobileView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Codec priorities (mobile) button activated");
                // The mobile priorities screen uses its own layout, separate from the wifi one.
                SettingsSubView.showSettingsSubView(R.layout.view_settings_codec_priorities_3g, getProfileUniqueId());
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
        
        buttonOpenCodecPropertiesView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Codec properties button activated");
                SettingsSubView.showSettingsSubView(R.layout.view_settings_codec_properties, getProfileUniqueId());
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
        
        buttonOpenDetailedMediaSettingsView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Detailed Media Settings button activated");
                SettingsSubView.showSettingsSubView(R.layout.view_settings_media_detailed, getProfileUniqueId());
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
        
        // The recording button gets a listener only in ready mode. Otherwise it and its title are
        // hidden, so it cannot be pressed without a handler.
        if (AGEphoneProfile.useReadyMode())
        {
            buttonAnsweringMachineMessageRecording.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Answering machine message recording button activated");
                    
                    Intent starterIntent = new Intent();
                    // The recorder is addressed explicitly by the application package name and the
                    // activity class name, not through an intent action.
                    starterIntent.setClassName(ApplicationBase.getApplicationPackageName(), AnsweringMachineRecorder.class.getName());
                    // The activity is started through the main activity's wrapper, with -1 as the
                    // request code.
                    GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(starterIntent, -1);
                    
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        }
        else
        {
            // Hide corresponding elements
            CustomTextView recordingTitle = (CustomTextView) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewAnsweringMachineMessageRecordingTitle);
            // The title is hidden together with the button so that no label is left on screen
            // without its control.
            recordingTitle.setVisibility(View.GONE);
            
            buttonAnsweringMachineMessageRecording.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface parentView, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        // The base class is initialized first, then the header is titled with the media string and
        // given parentView and the profile id.
        super.initialize(context, parentView, profileUniqueId, additionalInitializationData);
        
        // The two true flags are passed through unchanged to the header.
        viewHeader.updateHeader(StringFormatter.getString(R.string.media), parentView, true, true, profileUniqueId);
    }
    
    @Override
    public void lockView()
    {
        // The base lock runs first; the sound wizard button is the only extra control this view
        // disables.
        super.lockView();
        
        soundWizardButton.setEnabled(false);
    }
    
    @Override
    public void unlockView()
    {
        super.unlockView();
        
        // Mirrors lockView: the button is re-enabled even when its group is hidden, which has no
        // visible effect.
        soundWizardButton.setEnabled(true);
    }
}
