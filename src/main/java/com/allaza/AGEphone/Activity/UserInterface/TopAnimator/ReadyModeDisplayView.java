package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.Various.ReadyModeDialog;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the current ReadyMode as an icon plus the ringing timeout as text. It redraws when those
 * two settings change, and it disables the icon while a call environment is active. initialize
 * must run after the children are inflated and before any update, because every update
 * dereferences the two child views.
 */
public class ReadyModeDisplayView extends CustomLinearLayout implements
        SettingsAccessor.GlobalSettingChangeListener, SettingsAccessor.SettingChangesFinishedListener, CallManager.CallEnvironmentListener {

    private static final String LOG_TAG = "ReadyModeDisplayView";

    /**
     * {@link CustomImageView} which contains the current ReadyMode status of the application as an icon</br>
     * Initialized with <code>null</code>
     */
    private CustomImageView readyModeDisplayIcon = null;
    /**
     * {@link CustomTextView} which contains the current ringing timeout configuration of the application
     * as a user readable text string.</br>
     * Initialized with <code>null</code>
     */
    private CustomTextView readyModeDisplayTimeout = null;

    /**
     * {@link WeakReference} which contains the last created instance of the {@link ReadyModeDialog}
     * as a {@link WeakReference}.</br>
     * Initialized with <code>null</code>
     */
    private WeakReference<ReadyModeDialog> cachedReadyModeDialog = null;


    /** A map which connects an AutoAnswerMode with an icon resource ID. */
    private Map<SipTypes.AutoAnswerMode, Integer> autoAnswerModeToIconId = new HashMap<SipTypes.AutoAnswerMode, Integer>();


    /** Standard Android constructor for custom views. */
    public ReadyModeDisplayView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initialize the mapping between the ReadyMode identifiers defined as string array and the specific icon IDs,
     * look up the child views and show the current state.
     *
     * @param context
     */
    public void initialize(Context context) {
        // Initialize the mapping between the ReadyMode identifiers defined as string array and the specific icon IDs.
        Resources res = getContext().getResources();

        // The names and icons arrays are paired by index. Each name must be an exact
        // AutoAnswerMode constant name.
        String[] autoAnswerModeRessourceNames = res.getStringArray(R.array.ready_mode_items_mapping);
        TypedArray autoAnswerModeIcons = res.obtainTypedArray(R.array.ready_mode_item_icons);

        // Cleared so that a repeated initialize rebuilds the map from the current resources.
        // Otherwise modes from an earlier call would stay mapped.
        autoAnswerModeToIconId.clear();

        int n = autoAnswerModeRessourceNames.length;
        // A size mismatch is only reported. The loop below still runs over the length of the names
        // array.
        if (n != autoAnswerModeIcons.length()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid resources for ReadyMode (values size = %d, icons size = %d)",
                    n, autoAnswerModeIcons.length());

        }

        for (int i = 0; i < n; ++i) {
            // An entry without a resource ID leaves its mode unmapped. updateReadyModeStatusIcon
            // then logs a warning for that mode instead of changing the image.
            int iconResResourceId = autoAnswerModeIcons.getResourceId(i, -1);
            if (iconResResourceId != -1) {

                // valueOf throws IllegalArgumentException for a name that is not a constant, so
                // one bad resource entry aborts initialize.
                SipTypes.AutoAnswerMode curAutoAnswereMode = SipTypes.AutoAnswerMode.valueOf(autoAnswerModeRessourceNames[i]);
                autoAnswerModeToIconId.put(curAutoAnswereMode, iconResResourceId);
            }
        }

        // The TypedArray is recycled only after all IDs are copied into the map. It must not be
        // read after this line.
        autoAnswerModeIcons.recycle();

        readyModeDisplayIcon = (CustomImageView) findViewById(R.id.ReadyModeDisplayIcon);
        readyModeDisplayTimeout = (CustomTextView) findViewById(R.id.ReadyModeDisplayTimeout);
        // Dimmed appearance used while the icon is disabled during a call environment.
        readyModeDisplayIcon.setAlphaValueInDisabledState(150);
        readyModeDisplayIcon.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                // Only open a new dialog if none is currently showing
                if (cachedReadyModeDialog == null || cachedReadyModeDialog.get() == null
                        || !cachedReadyModeDialog.get().isShowing()) {
                    final ReadyModeDialog readyModeDialog = new ReadyModeDialog(v.getContext());
                    readyModeDialog.prepareDialog();
                    readyModeDialog.showDialog();
                    cachedReadyModeDialog = new WeakReference<ReadyModeDialog>(readyModeDialog);
                }
            }
        });

        // Fills the icon and text right away instead of waiting for the first setting change.
        updateDisplay();
    }

    /**
     * Method which is called, when the view is attached to the parent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The call environment listener is added only when ready mode is in use. Without it the
        // icon is never disabled during calls.
        if (AGEphoneProfile.useReadyMode()) {
            //register call environment listener
            GlobalClassAccess.getCallManager().addCallEnvironmentListener(this);
        }
    }

    /**
     * Method which is called, when the class is detached from the <code>Window</code>.
     */
    protected void onDetachedFromWindow() {
        // Removes every listener this view may hold, including those from onGettingVisible, so a
        // view detached while visible is not called back.
        GlobalClassAccess.getCallManager().removeCallEnvironmentListener(this);

        //unregister important settings listeners
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        settingsAccessor.unregisterSettingChangesFinishedListener(this);
        settingsAccessor.unregisterGlobalSettingChangeListener(this);

        //forward call to super class
        super.onDetachedFromWindow();
    }

    /**
     * Method which updates the whole display (icon and timeout text) related to the current ReadyMode.
     */
    private void updateDisplay() {
        // Redraw the timeout string with the current timeout value
        SipTypes.AutoAnswerMode autoAnswerMode = this.getCurrentAutoAnswerMode();
        // Both values are read fresh on each call rather than taken from the change events.
        int ringingTimeout = getCurrentDelayFromStorage();

        // Set the new image to display the auto answer mode.
        updateReadyModeStatusIcon(autoAnswerMode);
        updateDisplayTimeout(ringingTimeout, autoAnswerMode);
    }

    /**
     * Method which updates the display timeout shown in the ring display based on the AutoAnswerMode configured in the GlobalSettings.
     * The text indicating the timeout will only be shown if the delay is not 0 and the autoAnswerMode is not none.
     *
     * @param ringingTimeout the current ringing timeout
     * @param autoAnswerMode the current AutoAnswerMode
     */
    private void updateDisplayTimeout(int ringingTimeout, SipTypes.AutoAnswerMode autoAnswerMode) {

        ManagedLog.d(LOG_TAG, "updateDisplayTimeout() autoAnswerMode : %s", autoAnswerMode.toString());
        ManagedLog.d(LOG_TAG, "updateDisplayTimeout() ringingTimeout : %s", ringingTimeout);

        // Zero seconds or mode NONE means there is no delay worth showing.
        if (ringingTimeout == 0 || autoAnswerMode == SipTypes.AutoAnswerMode.NONE) {
            // Hide the view but still reserve the necessary place, so the layout won't shift.
            this.readyModeDisplayTimeout.setVisibility(View.INVISIBLE);
        } else {
            // Show the delay.
            this.readyModeDisplayTimeout.setVisibility(View.VISIBLE);

            // Update the text with the new value.
            this.readyModeDisplayTimeout.setText(StringFormatter.getString(R.string.ringing_timeout_delay_format_string, ringingTimeout));
        }
    }

    /**
     * Update the icon which indicates the current ReadyMode status
     */
    private void updateReadyModeStatusIcon(SipTypes.AutoAnswerMode autoAnswerMode) {

        Integer iconId = this.autoAnswerModeToIconId.get(autoAnswerMode);
        if (iconId != null) {
            readyModeDisplayIcon.setImageResource(iconId);
        } else {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Not found icon for %s", autoAnswerMode);
        }
    }

    /**
     * Return the current auto answer mode (READY_MODE) from the application storage.
     *
     * @return the current auto answer mode (READY_MODE) from the application storage
     */
    private SipTypes.AutoAnswerMode getCurrentAutoAnswerMode() {


        // NONE is the fallback returned when reading the setting throws.
        SipTypes.AutoAnswerMode currentReadyMode = SipTypes.AutoAnswerMode.NONE;
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            GlobalSettings.GlobalSettingsQueryForValueCollection queryForValueCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
            queryForValueCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE));
            GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryForValueCollection);
            String currentReadyModeString = resultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE));
            currentReadyMode = SipTypes.AutoAnswerMode.safeValueOf(currentReadyModeString);

        } catch (Exceptions.SettingBaseException e) {
            e.printStackTrace();
        }


        return currentReadyMode;
    }

    /**
     * Returns the current delay value which was adjusted by the user from the storage.
     *
     * @return the current delay value which was adjusted by the user from the storage
     */
    private int getCurrentDelayFromStorage() {
        SettingsAccessor accessor = ApplicationBase.getSettingsAccessor();
        CurrentGeneralSettings general = new CurrentGeneralSettings(accessor);
        int ringingTimeout = general.getRingingTimeoutInSeconds();

        return ringingTimeout;
    }

    private void setEnabledReadyModeDisplayIcon() {
        readyModeDisplayIcon.setEnabled(true);
    }

    private void setDisabledReadyModeDisplayIcon() {
        readyModeDisplayIcon.setEnabled(false);
    }

    /**
     * Listeners exist only while the view is visible. Changes made while hidden go unseen, so
     * updateDisplay catches up here.
     */
    public void onGettingVisible() {
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            // Only READY_MODE and the ringing timeout affect this view.
            settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.READY_MODE, this);
            settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS, this);
            settingsAccessor.registerSettingChangesFinishedListener(this);
        } catch (Exceptions.SettingBaseException settingsProviderException) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, settingsProviderException);
        }
        updateDisplay();
    }

    /**
     * Must mirror the registrations in onGettingVisible. A hidden view then skips redraws until
     * the next onGettingVisible.
     */
    public void onGettingInvisible() {
        //unregister important settings listeners
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        settingsAccessor.unregisterGlobalSettingChangeListener(this);
        settingsAccessor.unregisterSettingChangesFinishedListener(this);
    }

    /**
     * Set by any watched change and consumed once the change set finishes. This way several
     * changes in one batch cause a single redraw.
     */
    private boolean conductViewUpdateAfterSettingChangesFinished = false;

    @Override
    public void onSettingChanged(SettingsAccessor.SettingChangeType settingChangeType, GlobalSettingsDatabaseEntry oldValue, GlobalSettingsDatabaseEntry newValue, int changesetId) {
        // The change details are ignored. The redraw is deferred to onSettingChangesFinished, and
        // it rereads both settings anyway.
        conductViewUpdateAfterSettingChangesFinished = true;
    }

    @Override
    public void onSettingChangesFinished(ReturnParameters.BooleanReturnParameter remainRegistered) {
        if (conductViewUpdateAfterSettingChangesFinished) {
            // Reset before redrawing, so changes reported during updateDisplay schedule another
            // redraw rather than being lost.
            conductViewUpdateAfterSettingChangesFinished = false;
            updateDisplay();
        }
    }

    @Override
    public void onCallEnvironmentStarted() {
        // set enabled false
        setDisabledReadyModeDisplayIcon();

        // close the open ReadyModeDialog
        if (cachedReadyModeDialog != null && cachedReadyModeDialog.get() != null) {
            // Closes a dialog still open when a call starts. The disabled icon prevents opening a
            // new one until the call environment stops.
            cachedReadyModeDialog.get().closeDialog();
        }
    }

    @Override
    public void onCallEnvironmentStopped() {
        setEnabledReadyModeDisplayIcon();
    }
}
