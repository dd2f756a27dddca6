/*
 * Shows a month-by-month comparison of call costs for the current settings profile, one info view
 * per month, together with a carrier plan spinner whose selection is stored in the profile
 * settings. onCreate builds the month views and the spinner, then checks the template id of the
 * current profile: only a matching profile has its unique id stored and initialize() run, which
 * fills the month views from call history and restores the spinner selection. In every other case
 * an error is reported and the activity finishes. onResume repeats the profile check, and
 * onDestroy writes the spinner selection back only while a valid profile id is held.
 */
package com.allaza.AGEphone.NTT.RateCompare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.SimpleMessageDialogFragment;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneBase.R;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class RateCompareActivity extends FragmentActivity implements ApplicationBase.ApplicationUserInterface {
    private static final String LOG_TAG = "RateCompareActivity";
    private static final String FRAGMENT_TAG_GENGERAL_DISCLAIMER_DIALOG = "general_disclaimer";

    /**
     * Number of month views; they are created once in onCreate, so changing showMonthSize later
     * does not add or remove views.
     */
    private static final int DEFAULT_SHOW_MONTH_SIZE = 3;
    private int showMonthSize = DEFAULT_SHOW_MONTH_SIZE;
    private List<RateCompareInfoView> widgetRateCompareInfoViews;
    private CustomLinearLayout widgetRateCompareInfoWrapLayout;
    private CustomSpinner widgetCarrierPlanSelect;
    private CustomButton generalDisclaimerButton;
    private CustomButton returnButton;
    /**
     * First day of the newest month shown; updateRateCompareInfoViews steps backwards from a copy
     * of it, one month per view.
     */
    private Calendar targetDate;

    /**
     * Stays INVALID until a profile with the expected template is found; it is the key for the
     * call history queries and the guard that decides whether onDestroy saves.
     */
    private ProfileUniqueIdentifier currentProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with applicationUserGotDeactivated at the end of onDestroy.
        ApplicationBase.applicationUserGotActivated(this);

        // Set content view
        setContentView(R.layout.ntt_rate_compare_main);

        // Retrieve view elements
        widgetRateCompareInfoWrapLayout = (CustomLinearLayout) UserInterface.findSubViewWithAssertion(getWindow().
                getDecorView(), R.id.NttRateCompareInfoWrapLayout);

        // Add RateCompareInfoView elements
        widgetRateCompareInfoViews = new LinkedList<>();
        // List order is display order: the first view gets targetDate's month and each following
        // view the month before it.
        for (int i = 0; i < showMonthSize; i++) {
            // Inflated without a parent, so layout params are supplied when each view is added
            // below.
            widgetRateCompareInfoViews.add((RateCompareInfoView)
                    View.inflate(this.getApplicationContext(), R.layout.ntt_rate_compare_info, null));
        }
        for (RateCompareInfoView infoView : widgetRateCompareInfoViews) {
            widgetRateCompareInfoWrapLayout.addView(infoView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Setup for carrier plan combo box
        widgetCarrierPlanSelect = (CustomSpinner) UserInterface.findSubViewWithAssertion(getWindow().
                getDecorView(), R.id.NttRateCompareCarrierPlanSelect);
        // A position in this choice array is used as a carrier plan's int value (toInt when
        // loading, fromInt when saving), so the array order must match that mapping.
        ArrayAdapter<CharSequence> carrierPlanSelectAdapter =
                ArrayAdapter.createFromResource(this.getApplicationContext(),
                        R.array.carrier_plan_choices, android.R.layout.simple_spinner_item);
        carrierPlanSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetCarrierPlanSelect.setAdapter(carrierPlanSelectAdapter);

        generalDisclaimerButton = (CustomButton)UserInterface.findSubViewWithAssertion(getWindow().getDecorView(),
                R.id.NttRateCompareGeneralDisclaimer);
        generalDisclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeneralDisclaimerDialog();
            }
        });

        returnButton = (CustomButton)UserInterface.findSubViewWithAssertion(getWindow().getDecorView(),
                R.id.NttRateCompareBackButton);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Update current profile ID
        try {
            // A null profile or a null template id makes the equals call throw
            // NullPointerException, which is caught and treated like a non-matching profile.
            SettingsProfile currentProfile = SettingsProfileRepository.getCurrentProfile();
            if (currentProfile.getTemplateId().equals("ntt_west") == true) {
                currentProfileUniqueId = currentProfile.getUniqueProfileIdentifier();
                // The profile id is stored first because the call history queries in initialize()
                // use it.
                initialize();
                return;
            }
        } catch (ObjectNotAccessibleException | NullPointerException e) {
        }

        // Reached for a non-matching template or a caught exception; the id is reset so onDestroy
        // skips saving.
        currentProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                "RateCompareActivity in use but NttSettingsProfile is not activated!");
        finish();
    }

    private void showGeneralDisclaimerDialog(){

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. Only show the dialog if it is not already shown.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the dialog up by its tag keeps repeated taps from stacking a second copy on top
        // of the first.
        Fragment prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG_GENGERAL_DISCLAIMER_DIALOG);

        if (prev == null) {
            // Create and show the dialog.
            SimpleMessageDialogFragment newFragment = new SimpleMessageDialogFragment(
                    R.string.general_disclaimer,
                    R.string.general_disclaimer_text,
                    R.string.back);

            newFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_GENGERAL_DISCLAIMER_DIALOG);
        }
    }

    @Override
    protected  void onResume() {
        super.onResume();

        // Update current profile ID
        try {
            // Each resume re-reads the current profile, so the id used for saving in onDestroy is
            // the one current at the last resume.
            SettingsProfile currentProfile = SettingsProfileRepository.getCurrentProfile();
            if (currentProfile.getTemplateId().equals("ntt_west") == true) {
                currentProfileUniqueId = currentProfile.getUniqueProfileIdentifier();
                return;
            }
        } catch (ObjectNotAccessibleException e) {
        }

        // Same failure handling as in onCreate: the id is reset so nothing is saved, then the
        // activity closes.
        currentProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                "RateCompareActivity in use but NttSettingsProfile is not activated!");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Store current state to storage
        if (currentProfileUniqueId != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
            // Skipped when the activity was closed because of a wrong profile, so no carrier plan
            // is written for an invalid id.
            saveToStorage();
        }

        super.onDestroy();

        ApplicationBase.applicationUserGotDeactivated(this);
    }

    /**
     * Initialize the display.
     */
    public void initialize() {
        // Initialize widgets
        updateCalendar();
        loadFromStorage();
    }

    public void updateCalendar() {
        Calendar target = Calendar.getInstance();
        // Calendar.MONTH is zero-based, and it is passed through unchanged to the overload below.
        updateCalendar(target.get(Calendar.YEAR), target.get(Calendar.MONTH));
    }

    public void updateCalendar(int year, int month) {
        Calendar target = Calendar.getInstance();
        // Day 1 at 00:00:00; set() leaves the milliseconds field as it was from getInstance().
        target.set(year, month, 1, 0, 0, 0);
        targetDate = target;
        updateRateCompareInfoViews();
    }

    private void updateRateCompareInfoViews() {
        // Working on a clone keeps targetDate unchanged while the loop steps back; Calendar rolls
        // the year, so month index 0 minus one gives month 11 of the previous year.
        Calendar target = (Calendar) targetDate.clone();
        for (RateCompareInfoView infoView : widgetRateCompareInfoViews) {
            // Retrieve statistics
            int year = target.get(Calendar.YEAR);
            int month = target.get(Calendar.MONTH);
            long totalConnectDuration = CallHistoryAccessor.retrieveTotalConnectDurationOutgoingToMonth(
                    currentProfileUniqueId, year, month);
            float totalCallRateLegacy = CallHistoryAccessor.retrieveTotalCallRateLegacyToMonth(
                    currentProfileUniqueId, year, month);
            float totalCallRateVoip = CallHistoryAccessor.retrieveTotalCallRateVoipToMonth(
                    currentProfileUniqueId, year, month);

            // Update view
            infoView.updateData(month + 1, totalConnectDuration, totalCallRateLegacy, totalCallRateVoip);

            // Modify target
            target.add(Calendar.MONTH, -1);
        }
    }

    public static void startActivity(Context context) {
        // A null context is only logged; no activity is started.
        if (context == null) {
            ManagedLog.w(LOG_TAG, "Cannot start activity, current context is invalid");
        } else {
            // Just start RateCompareActivity
            Intent startAgeLauncherIntent = new Intent();
            // The target is named explicitly by package name and class name.
            startAgeLauncherIntent.setClassName(ApplicationBase.getApplicationPackageName(),
                    RateCompareActivity.class.getName());
            context.startActivity(startAgeLauncherIntent);
        }
    }

    private void loadFromStorage() {
        // NONE stays selected when reading the setting throws SettingBaseException.
        SipGeneralSettings.CarrierPlan carrierPlan = SipGeneralSettings.CarrierPlan.NONE;
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        try {
            carrierPlan = SipGeneralSettings.CarrierPlan
                    .valueOf(settingsAccessor.readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_CARRIER_PLAN));
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
        }
        widgetCarrierPlanSelect.setSelectionSilent(carrierPlan.toInt());
    }

    private void saveToStorage() {
        // fromInt is the inverse of the toInt used in loadFromStorage, turning the spinner
        // position back into a plan.
        SipGeneralSettings.CarrierPlan selectedCarrierPlan =
                SipGeneralSettings.CarrierPlan.fromInt(widgetCarrierPlanSelect.getSelectedItemPosition());

        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            ProfileSettings.ProfileSettingsUpdateCollection queryCollection = new ProfileSettings.ProfileSettingsUpdateCollection();
            // The update is written for the stored profile id, not for whichever profile is
            // current at destroy time.
            queryCollection.addProfileSettingUpdate(currentProfileUniqueId,
                    settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.NTT_SPECIFIC_CARRIER_PLAN), selectedCarrierPlan.toString());
            // The write is asynchronous; onDestroy does not wait for it to finish.
            settingsAccessor.writeSettingRegularValuesAsynchronous(queryCollection);
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }
}
