package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the dialog that is shown when the user selects the ready mode.
 */
public class ReadyModeDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {

    /**
     * Shows the value stored in the settings; changed only by the seek bar listener and by a
     * successful save. The OK handler compares the two to decide whether to save.
     */
    private static final String LOG_TAG = "ReadyModeDialog";
    private AlertDialog dialog = null;
    private AlertDialog.Builder builder = null;
    private CustomTextView showRingingTimeout = null;
    private CustomListView statusListView;
    private SeekBar ringingTimeoutDelay = null;
    private View dialogInnerView = null;
    private int lastRingingTimeoutDelay = 0;
    private int currentRingingTimeoutDelay = 0;
    /**
     * Stays NONE if reading the stored mode fails.
     */
    private SipTypes.AutoAnswerMode lastAutoAnswerMode = SipTypes.AutoAnswerMode.NONE;
    private StateItemsAdapter adapter = null;

    /**
     * Creates a new ready mode dialog.
     *
     * @param context The context
     */
    @SuppressLint("NewApi")
    public ReadyModeDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogTitleView = inflater.inflate(R.layout.dialog_ready_mode_explanation_title, null);
        dialogInnerView = inflater.inflate(R.layout.dialog_ready_mode_list_view, null);
        CustomImageView titleExplanationIcon = (CustomImageView) dialogTitleView.findViewById(R.id.ReadyModeDialog_Hint);

        // These views must be looked up before loadDelayFromStorage() below, which writes to both.
        showRingingTimeout = (CustomTextView) dialogInnerView.findViewById(R.id.ShowRingingTimeout);
        ringingTimeoutDelay = (SeekBar) dialogInnerView.findViewById(R.id.RingingTimeoutDelay);

        // Load the values from storage
        loadCurrentAutoAnswerMode();
        // Runs before the seek bar listener is registered, so the setProgress() call inside does
        // not reach onProgressChanged(). currentRingingTimeoutDelay therefore keeps the exact
        // stored seconds rather than the truncated round-trip value.
        loadDelayFromStorage();

        statusListView = (CustomListView) dialogInnerView.findViewById(R.id.ReadyModeList);
        statusListView.setScrollingCacheEnabled(false);
        statusListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Create the builder
        if (DeviceInfo.supportsApiLevel(11)) {
            // The constructor that takes a theme exists only from API level 11. Older devices get
            // the default dialog theme.
            this.builder = new AlertDialog.Builder(context, R.style.Theme_AGEphone_Dialog);
        } else {
            this.builder = new AlertDialog.Builder(context);
        }
        this.builder.setCustomTitle(dialogTitleView);

        // Create the adapter for the status list
        adapter = new StateItemsAdapter(context, R.layout.dialog_ready_mode_list_item, getReadyModeItems());
        statusListView.setAdapter(adapter);

        // Triggers the explanation message box
        titleExplanationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showMessageBox(StringFormatter.getString(R.string.ready_mode_dialog_title),
                        StringFormatter.getString(R.string.setting_name_ringing_timeout_in_seconds) + "\n" + StringFormatter.getString(R.string.ringing_timeout_in_seconds_explanation) + "\n\n" +
                        StringFormatter.getString(R.string.ready_mode_dialog_title) + "\n" + StringFormatter.getString(R.string.ready_mode_explanation));
            }
        });

        ringingTimeoutDelay.setOnSeekBarChangeListener(this);

        // Select the correct setting
        int position = adapter.getPositionFromItemValue(lastAutoAnswerMode);
        if (position != StateItemsAdapter.NO_POSITION) {
            statusListView.setItemChecked(position, true);
        }
    }

    /**
     * @see SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs for programmatic progress changes, since fromUser is ignored. Every change
        // after registration updates the value that OK will save.
        int timeout = ringingTimeoutFromProgress(progress);
        showRingingTimeout.setText(
            StringFormatter.getString(R.string.ready_mode_dialog_ringing_timeout_delay_format_string,
                    StringFormatter.getString(R.string.ready_mode_dialog_ringing_timeout_delay), timeout));
        currentRingingTimeoutDelay = timeout;
    }

    /**
     * @see SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do here
    }

    /**
     * @see SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do here
    }

    private void loadCurrentAutoAnswerMode() {
        try {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            GlobalSettings.GlobalSettingsQueryForValueCollection queryCollection = new GlobalSettings.GlobalSettingsQueryForValueCollection();
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE));

            GlobalSettings.GlobalSettingsResultCollection resultCollection = settingsAccessor.readGlobalSettingRegularValues(queryCollection);
            String modeValue = resultCollection.getStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE));
            // safeValueOf() is used here, while the resource mapping below uses valueOf().
            lastAutoAnswerMode = SipTypes.AutoAnswerMode.safeValueOf(modeValue);
        } catch (Exceptions.SettingBaseException e) {
            // Print the stack trace and keep the default mode
            e.printStackTrace();
        }
    }

    private void loadDelayFromStorage() {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(settingsAccessor);

        int ringingTimeout = currentGeneralSettings.getRingingTimeoutInSeconds();
        // The delay is passed through the progress mapping only to position the seek bar. The
        // label and both stored delays use the exact seconds.
        int progress = progressFromRingingTimeout(ringingTimeout);
        lastRingingTimeoutDelay = ringingTimeout;
        currentRingingTimeoutDelay = ringingTimeout;

        // Change the states of the components
        showRingingTimeout.setText(
                StringFormatter.getString(R.string.ready_mode_dialog_ringing_timeout_delay_format_string,
                        StringFormatter.getString(R.string.ready_mode_dialog_ringing_timeout_delay), ringingTimeout));
        ringingTimeoutDelay.setProgress(progress);
    }

    /**
     * Saves the current settings to the storage. In case of any failures, the error will be handled also.
     */
    public void saveSettingsToStorage() {
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        GlobalSettings.GlobalSettingsUpdateCollection updateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
        SipTypes.AutoAnswerMode currentAutoAnswerModeorNull = getCurrentCheckedAutoAnswerModeOrNull();

        try {
            updateCollection.addOrReplaceGlobalSettingUpdate(
                    settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS), currentRingingTimeoutDelay);

            // The ready mode is only written if an item is selected
            if(currentAutoAnswerModeorNull != null) {
                updateCollection.addOrReplaceGlobalSettingUpdate(
                        settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.READY_MODE), currentAutoAnswerModeorNull.toString());

                // Set before the write. If the write throws, this stays updated while
                // lastRingingTimeoutDelay does not.
                lastAutoAnswerMode = currentAutoAnswerModeorNull;
            }

            // Write the update synchronously
            settingsAccessor.writeSettingRegularValuesSynchronous(updateCollection);

            // Update the last values in the dialog
            lastRingingTimeoutDelay = currentRingingTimeoutDelay;
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Can not save to storage!");
        }
    }

    // Convert progress to timeout and vice versa.
    private static int ringingTimeoutFromProgress(int progress) {
        int ringingTimeout = 0;

        if (progress != 0) {
            float tmp = ((float)progress) / 100f;
            ringingTimeout = (int) (tmp * 60f);
        }

        return ringingTimeout;
    }
    /**
     * Inverse mapping, also truncating. Example: 45 s gives progress 75, and 7 s gives progress 11
     * (11.67 cut down). So 7 s read back from the bar becomes 6 s.
     */
    private static int progressFromRingingTimeout(int ringingTimeout) {
        int progress = 0;

        if (ringingTimeout != 0) {
            float tmp = ((float)ringingTimeout) / 60f;
            progress = (int) (tmp * 100f);
        }

        return progress;
    }

    /**
     * Prepares the dialog. This method has to be called before the dialog can be shown.
     */
    public void prepareDialog() {
        // Must run before showDialog(), which dereferences dialog without a null check.
        builder.setView(dialogInnerView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SipTypes.AutoAnswerMode currentAutoAnswerModeOrNull = getCurrentCheckedAutoAnswerModeOrNull();

                // Saves only on a real change. A cleared selection (null) alone never triggers a
                // save.
                if (lastRingingTimeoutDelay != currentRingingTimeoutDelay ||
                        ((currentAutoAnswerModeOrNull != null) && (currentAutoAnswerModeOrNull != lastAutoAnswerMode))) {
                    saveSettingsToStorage();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        // The dialog is created once. The dismiss listener frees the list items, so after the
        // first dismissal this instance shows an empty list.
        this.dialog = builder.create();
        this.dialog.setOnDismissListener(this);
    }

    /**
     * Displays the dialog if this is not already done.
     */
    public void showDialog() {
        if(!dialog.isShowing()) {
            // Window attributes are adjusted after show(). In portrait the height leaves room for
            // the tab bar and top animator. Example: display 1280, tabs 100, animator 80 gives
            // 1100.
            dialog.show();

            int heightDialog;
            if (dialog.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int heightTopAnimator = UserInterface.getTopAnimator().getHeight();
                int heightTabs = UserInterface.getCustomTabHost().getTabWidget().getHeight();

                heightDialog = UserInterface.getDisplayHeight() - heightTabs - heightTopAnimator;
            }
            else {
                // In landscape, we take the whole height of the screen
                heightDialog = UserInterface.getDisplayHeight();
            }

            // Set the attributes of the dialog window
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.x = 0;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = heightDialog;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * @return True, if the dialog is shown.
     */
    public boolean isShowing() {
        // Null-safe so it can be called before prepareDialog().
        return ((dialog != null) && dialog.isShowing());
    }

    /**
     * Closes the dialog if it is already opened.
     */
    public void closeDialog() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    private List<ReadyModeItem> getReadyModeItems() {
        List<ReadyModeItem> result = new ArrayList<ReadyModeItem>();
        Resources resources = ApplicationBase.getContext().getResources();

        // names decides the item count. Entries beyond that in the other arrays are ignored. Each
        // mapping entry must be an exact AutoAnswerMode constant name for valueOf().
        String[] names = resources.getStringArray(R.array.ready_mode_items);
        String[] values = resources.getStringArray(R.array.ready_mode_items_mapping);
        TypedArray icons = resources.obtainTypedArray(R.array.ready_mode_item_icons);
        int size = names.length;

        // If the resource arrays differ in size, we just give a warning
        if ((size != values.length) || (size != icons.length())) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG,
                    "Invalid resources for ReadyMode (names size = %d, values size = %d, icons size = %d)",
                    size, values.length, icons.length());
        }

        for (int i=0; i<size; i++) {
            result.add(new ReadyModeItem(
                    icons.getDrawable(i),
                    names[i],
                    SipTypes.AutoAnswerMode.valueOf(values[i])));
        }

        // The TypedArray is released once all drawables have been taken from it.
        icons.recycle();
        return result;
    }

    /**
     * @see DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        ManagedLog.i(LOG_TAG, "Dismiss to ReadyModeDialog");

        // Free all drawables in the adapter, and clear the items
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            adapter.getItem(i).recycle();
        }
        adapter.clear();
    }

    /**
     * @return The selected auto answer mode, or null if no item is selected or found (will log a warning then)
     */
    private SipTypes.AutoAnswerMode getCurrentCheckedAutoAnswerModeOrNull() {
        SipTypes.AutoAnswerMode result = null;

        // After onDismiss() has cleared the adapter, this branch is taken and null is returned.
        if(adapter.getCount() == 0) {
            ManagedLog.w(LOG_TAG, "getCurrentCheckedAutoAnswerModeOrNull() Item count is 0, using default");
        }
        else {
            int position = statusListView.getCheckedItemPosition();
            if(position == ListView.INVALID_POSITION) {
                ManagedLog.w(LOG_TAG, "getCurrentCheckedAutoAnswerModeOrNull() No item selected, using default");
            }
            else {
                // The checked position indexes the adapter directly, so the list and adapter must
                // stay in the same order.
                result = adapter.getItem(position).getValue();
            }
        }

        return result;
    }

    /**
     * Represents a single status list item.
     */
    private class ReadyModeItem {
        private Drawable icon;
        private String name;
        private SipTypes.AutoAnswerMode value;

        /**
         * @param icon  The icon of the status item
         * @param name  The name of the status item
         */
        public ReadyModeItem(Drawable icon, String name, SipTypes.AutoAnswerMode autoAnswerMode) {
            this.icon = icon;
            this.name = name;
            this.value = autoAnswerMode;
        }

        /**
         * @return The icon of the status item
         */
        public Drawable getIcon() {
            return icon;
        }

        /**
         * @return The name of the status item
         */
        public String getName() {
            return name;
        }

        /**
         * @return The current value the status item is for
         */
        public SipTypes.AutoAnswerMode getValue() {
            return value;
        }

        /**
         * Recycles/Frees the icon drawable of this item.
         *
         * NOTE: After calling this method, the drawable cannot be used anymore!
         */
        public void recycle() {
            // Afterwards the icon must not be drawn again, so the item must not be displayed any
            // more.
            UserInterface.cleanUpUnusedDrawable(icon);
        }
    }

    /**
     * The array adapter for the ready mode items.
     */
    private class StateItemsAdapter extends ArrayAdapter<ReadyModeItem> {
        private final static int NO_POSITION = -1;
        private LayoutInflater inflater = null;

        /**
         * Constructs the array adapter.
         *
         * @param context                The context
         * @param textViewResourceId The ID of the layout that should be used as base view for each list item
         * @param objects            The objects that should be used as data for each view
         */
        public StateItemsAdapter(Context context, int textViewResourceId, List<ReadyModeItem> objects){
            super(context, textViewResourceId, objects);

            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ReadyModeItem item = getItem(position);

            // Recycled rows are reused, so every field is rewritten below for the new item.
            if (view == null) {
                view = inflater.inflate(R.layout.dialog_ready_mode_list_item, null);
            }

            // Set the contents of the view to match the new item
            CustomImageView icon = (CustomImageView) view.findViewById(R.id.ReadyModeIcon);
            CustomTextView name = (CustomTextView) view.findViewById(R.id.ReadyModeName);

            icon.setImageDrawable(item.getIcon());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);     // Scale image keeping its aspect, cropping it to fill the whole area.
            name.setText(item.getName());

            return view;
        }

        /**
         * Returns the position of the item that has the given auto answer mode value.
         *
         * @param autoAnswerMode The auto answer mode to search for
         * @return The position, or NO_POSITION, if it has not been found
         */
        public int getPositionFromItemValue(SipTypes.AutoAnswerMode autoAnswerMode) {
            int result = NO_POSITION;
            int size = getCount();

            // Returns the first matching item. Values are compared by identity, which holds for
            // enum constants.
            for (int i=0; i<size; i++) {
                ReadyModeItem item = getItem(i);
                if (item.getValue() == autoAnswerMode) {
                    result = i;
                    break;
                }
            }

            // A missing value only produces a warning. Callers must handle NO_POSITION.
            if (result == NO_POSITION) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG,
                        "getPositionFromAutoAnswerMode() Not found value in items (autoAnswerMode = %s)", autoAnswerMode);
            }

            return result;
        }
    }
}
