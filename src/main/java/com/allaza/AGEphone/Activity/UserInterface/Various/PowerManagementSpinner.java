/*
 * Makes a spinner that asks before its selection changes, by routing every setSelection call
 * through selectedSpinnerItem. Moving to a higher position shows a battery confirmation dialog,
 * and moving to a lower one shows a connectivity warning. Both dialogs share one click listener,
 * which applies or reverts the stored target by calling the base class setSelection directly. Each
 * handler is bracketed by interaction-monitoring entry and exit calls under the same tag.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class PowerManagementSpinner extends CustomSpinner {

    private static final String LOG_TAG = "PowerManagementSpinner";

    /**
     * Target position of the latest request, read when a dialog button is clicked; each newer
     * request overwrites it.
     */
    private int storedSelectionIndex;

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            InteractionMonitoring.interactionEntry(
                    LOG_TAG, InteractionMonitoring.InteractionSource.USER,
                    "Power management dialog clicked (%d)", which);

            // Uses super.setSelection rather than the override, so applying the answer does not
            // reopen a dialog. The negative branch re-sets the current position, leaving the
            // selection as it was, and any other button value does nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Yes button clicked
                PowerManagementSpinner.super.setSelection(storedSelectionIndex);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // No button clicked
                PowerManagementSpinner.super.setSelection(getSelectedItemPosition());
            }

            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
        }
    };

    public PowerManagementSpinner (Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public PowerManagementSpinner (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * Runs once per construction and replaces the prompt read from the base class with its
     * formatter keys substituted.
     */
    private void initialize() {
        // parse format string
        setPrompt(StringFormatter.replaceFormatterKeysWithFormatterValues(getPrompt().toString()));
    }

    @Override
    public void setSelection(int position) {
        // A null dialog marks a programmatic request, which in the unchanged-position case re-sets
        // the current position instead of forwarding a dialog click.
        selectedSpinnerItem(null, position);
    }

    public void selectedSpinnerItem(final DialogInterface dialog, final int whichItem) {
        InteractionMonitoring.interactionEntry(
                LOG_TAG, InteractionMonitoring.InteractionSource.USER,
                "Click on power management spinner");

        this.storedSelectionIndex = whichItem;

        // The direction decides the dialog. With current position 1, a request for 2 asks for
        // battery confirmation and a request for 0 shows the connectivity warning. The selection
        // itself changes only after a positive click.
        if (getSelectedItemPosition() < whichItem) {
            showBatteryConfimrationDialog();
        } else if (getSelectedItemPosition() > whichItem) {
            showConnectivityWarningDialog();
        } else {
            // For the same position, a dialog click is passed on to the base onClick; otherwise
            // the current position is set again through the base class.
            if (dialog != null) {
                super.onClick(dialog, whichItem);
            } else {
                super.setSelection(getSelectedItemPosition());
            }
        }

        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    private void showBatteryConfimrationDialog() {
        String message = StringFormatter.getString(R.string.power_management_battery_confirmation_heading);
        String message1 = StringFormatter.getString(R.string.power_management_battery_confirmation_text);

        // The heading and body come from string resources, and both buttons share
        // dialogClickListener, which tells them apart by the which value.
        DialogManager.showMessageBox(
                message, message1,
                StringFormatter.getString(R.string.i_accept),
                dialogClickListener,
                StringFormatter.getString(R.string.i_deny),
                dialogClickListener);
    }

    private void showConnectivityWarningDialog() {
        String message = StringFormatter.getString(R.string.power_management_connectivity_warning_heading);
        String message1 = StringFormatter.getString(R.string.power_management_connectivity_warning_text);

        DialogManager.showMessageBox(
                message, message1,
                StringFormatter.getString(R.string.ok),
                dialogClickListener,
                StringFormatter.getString(R.string.cancel),
                dialogClickListener);
    }
}
