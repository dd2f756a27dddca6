/*
 * Shows one park slot as a list row and keeps it in step with the park manager. onFinishInflate
 * looks up the child widgets, and initialize must come after it: it stores the slot data, paints
 * the row, wires the menu button and registers for slot changes. dispose undoes that registration
 * and cancels any open menu. Change notifications, the menu dialog's callbacks and state checks
 * all lead into onParkSlotUpdate and prepareDialogLayout, which rebuild the row and the menu from
 * the slot's current SIP state. Tapping an occupied row, or the menu's unpark button, asks the
 * park manager to unpark that slot.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;

public class ParkSlotLineView extends CustomLinearLayout implements View.OnClickListener, ParkManager.ParkSlotChangeListener{
    // Constants
    private static final String LOG_TAG = "ParkSlotLineView";
    /**
     * Fixed id given to the dialog's button container so that prepareDialogLayout can find that
     * container again inside the dialog window's decor view.
     */
    private static final int LAYOUT_ID = 234234;

    /**
     * Text colors by state: the name uses the primary map and the description uses the secondary
     * one. Every state that getSipState can return needs an entry in both maps, because
     * onParkSlotUpdate unboxes the looked-up Integer for setTextColor and a missing key would give
     * null.
     */
    private static Map<ParkManager.SipParkSlotState, Integer> primaryColorByParkSlotStateState = new HashMap<ParkManager.SipParkSlotState, Integer>();
    private static Map<ParkManager.SipParkSlotState, Integer> secondaryColorByParkSlotStateState;
    static {
        primaryColorByParkSlotStateState.put(ParkManager.SipParkSlotState.OCCUPIED, Color.rgb(255, 255, 255)); // White
        primaryColorByParkSlotStateState.put(ParkManager.SipParkSlotState.EMPTY, Color.rgb(137, 137, 137));  // Grey
        primaryColorByParkSlotStateState.put(ParkManager.SipParkSlotState.UNKNOWN, Color.rgb(137, 137, 137)); // Grey

        secondaryColorByParkSlotStateState = new HashMap<ParkManager.SipParkSlotState, Integer>();
        secondaryColorByParkSlotStateState.put(ParkManager.SipParkSlotState.OCCUPIED, Color.rgb(87, 194, 255)); // Light Blue
        secondaryColorByParkSlotStateState.put(ParkManager.SipParkSlotState.EMPTY, Color.rgb(137, 137, 137));  // Grey
        secondaryColorByParkSlotStateState.put(ParkManager.SipParkSlotState.UNKNOWN, Color.rgb(137, 137, 137)); // Grey
    }

    // Members
    private ParkManager.ApplicationParkSlotData parkSlotData;
    /**
     * Set in the about-to-be-shown callback and cleared in the dismiss listener, so a non-null
     * value means this row's menu is open; showContextMenuDialog then refreshes it instead of
     * creating a second dialog.
     */
    private Dialog contextMenuDialog;

    // View widgets
    private View contextMenuButton;
    private TextView widgetName;
    private TextView widgetDescription;
    private ImageView widgetPictureOverlay;
    private ImageView widgetPicture;


    public ParkSlotLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParkSlotLineView(Context context) {
        super(context);
    }

    /**
     * Runs once the XML children exist. Every widget field is resolved here, so initialize and
     * onParkSlotUpdate must only be called after inflation, or they would dereference null fields.
     */
    @Override
    public void onFinishInflate(){
        contextMenuButton = UserInterface.findSubViewWithAssertion(ParkSlotLineView.this, R.id.ContextMenuButton);

        widgetName = (TextView) UserInterface.findSubViewWithAssertion(ParkSlotLineView.this, R.id.Name);

        widgetDescription = (TextView) UserInterface.findSubViewWithAssertion(ParkSlotLineView.this, R.id.Description);

        widgetPicture = (ImageView) UserInterface.findSubViewWithAssertion(ParkSlotLineView.this, R.id.Picture);

        widgetPictureOverlay = (ImageView) UserInterface.findSubViewWithAssertion(ParkSlotLineView.this, R.id.PictureOverlay);

        ParkSlotLineView.this.setOnClickListener(this);

    }

    /**
     * Stores the slot and paints the row at once, so the row is correct before any change
     * notification arrives.
     */
    public void initialize(ParkManager.ApplicationParkSlotData parkSlotData){
        this.parkSlotData = parkSlotData;

        onParkSlotUpdate();

        contextMenuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Park line context menu activated");
                showContextMenuDialog();
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // The listener is registered under the slot identifier; dispose removes it again and must
        // be called when the row is dropped.
        GlobalClassAccess.getParkManager().addParkStatusChangedListener(parkSlotData.getIdentifier(), this);
    }

    public void dispose(){
        GlobalClassAccess.getParkManager().removeParkStatusChangedListener(this);

        // Only a dialog that is still showing is cancelled; cancelling also fires its dismiss
        // listener, which clears the field.
        if (contextMenuDialog != null && contextMenuDialog.isShowing()){
            contextMenuDialog.cancel();
        }
    }

    /**
     * If a dialog already exists, only its buttons are rebuilt. Otherwise a new dialog is built
     * around an empty vertical container, and that container is filled just before the dialog
     * appears.
     */
    public void showContextMenuDialog(){
        if (contextMenuDialog != null){
            prepareDialogLayout(contextMenuDialog);
        }
        else{
            // Create new layout
            LinearLayout layout = new LinearLayout(GlobalClassAccess.getMainActivity().getDisplayContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setId(LAYOUT_ID);

            // Create and show dialog
            DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
            messageBoxData.title = parkSlotData.getIdentifier();
            messageBoxData.layout = layout;
            messageBoxData.neutralButtonTextResourceId = R.string.cancel;
            messageBoxData.onDismissListener = new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu canceled");
                    // Clearing the field lets the next tap on the menu button create a fresh
                    // dialog instead of reusing a dismissed one.
                    if (contextMenuDialog != null) {
                        contextMenuDialog = null;
                    }
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            };
            messageBoxData.messageBoxAboutToGetShownCallback = new DialogManager.MessageBoxAboutToGetShownCallback() {
                @Override
                public void onMessageBoxAboutToGetShown(AlertDialog alertDialog) {
                    // Stored before prepareDialogLayout runs, so that closeDialog and
                    // updateContextMenuDialog can reach this dialog. The container is filled at
                    // this point because it must be found through the dialog's window.
                    contextMenuDialog = alertDialog;
                    prepareDialogLayout(alertDialog);
                }
            };
            DialogManager.showMessageBox(messageBoxData);
        }
    }

    /**
     * Clears the container first so that repeated calls do not stack duplicate buttons. Then
     * buttons are added for the current state: OCCUPIED gets a single unpark button, and any other
     * state leaves the container empty, so only the cancel button remains.
     */
    private void prepareDialogLayout(Dialog dialog){
        // there is no default layout, we have to be creative
        LinearLayout layout = (LinearLayout) UserInterface.findSubViewWithAssertion(dialog.getWindow().getDecorView(), LAYOUT_ID);
        layout.removeAllViews();

        // Add buttons to the layout based on the current park slot state

        ParkManager.SipParkSlotState parkState = parkSlotData.getSipState();
        switch(parkState){
            case OCCUPIED:
                addContextMenuButton(layout, R.string.unpark, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Park line context menu unpark button activated");
                        GlobalClassAccess.getParkManager().unparkSlot(parkSlotData.getIdentifier());
                        // The unpark request is sent before closing; closeDialog cancels the
                        // dialog, which runs the dismiss listener and resets contextMenuDialog to
                        // null.
                        closeDialog();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                });
                break;
        }
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    private static void addContextMenuButton(LinearLayout layout, int textResourceId, OnClickListener onClickListener){
        addContextMenuButton(layout, StringFormatter.getString(textResourceId), onClickListener);

    }

    private static void addContextMenuButton(LinearLayout layout, String text, OnClickListener onClickListener){
        Button button = new Button(GlobalClassAccess.getMainActivity().getDisplayContext());

        // The custom list-item background is applied only on API level 11 and above; older devices
        // keep the default button look.
        if (DeviceInfo.supportsApiLevel(11)){
            button.setBackgroundResource(R.drawable.button_context_menu_list_item);
        }
        button.setText(text);
        button.setOnClickListener(onClickListener);
        layout.addView(button);
    }

    private void closeDialog(){
        if (contextMenuDialog != null){
            contextMenuDialog.cancel();
        }
    }

    /**
     * Called on every slot update. If a menu is showing and the slot has left OCCUPIED, its only
     * action no longer applies, so the menu is cancelled; otherwise its buttons are rebuilt for
     * the current state.
     */
    private void updateContextMenuDialog(){
        // There is not much information we might want to update but we have to cancel the dialog in case the state changed away from occupied

        if (contextMenuDialog != null && contextMenuDialog.isShowing()){
            if (parkSlotData.getSipState() != ParkManager.SipParkSlotState.OCCUPIED){
                // Cancel the dialog on all other park states
                contextMenuDialog.cancel();
            }
            else{
                prepareDialogLayout(contextMenuDialog);
            }
        }
    }

    @Override
    public void onClick(View view) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Park line activated");
        conductDefaultLineAction(parkSlotData);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    /**
     * Being static, this needs only the slot data and not a view. Only OCCUPIED triggers an
     * unpark; every other state does nothing.
     */
    public static void conductDefaultLineAction(ParkManager.ApplicationParkSlotData parkSlotData){
        switch (parkSlotData.getSipState()){
            case OCCUPIED:
                GlobalClassAccess.getParkManager().unparkSlot(parkSlotData.getIdentifier());
        }
    }

    // ParkSlotChangeListener methods
    @Override
    public void onParkSlotChanged(ParkManager.ParkSlotChangeType changeType, String slotIdentifier, ParkManager.ApplicationParkSlotData slotData) {
        ManagedLog.d(LOG_TAG, "onParkSlotChanged() changeType = %s, slotIdentifier = %s", changeType, slotIdentifier);

        // Only update when our own slot data was changed
        if (this.parkSlotData == slotData) {
            // The check compares references, so only the exact object passed to initialize
            // triggers a refresh; a different object with the same identifier is ignored.
            onParkSlotUpdate();
        }
    }

    /**
     * Repaints everything from the current state. The menu button is shown only for OCCUPIED, and
     * INVISIBLE keeps its space in the row. The row's name comes from a format string that uses
     * the identifier. Example: EMPTY gives grey name and description, the empty background, and a
     * hidden overlay.
     */
    private void onParkSlotUpdate(){
        contextMenuButton.setVisibility(parkSlotData.getSipState() == ParkManager.SipParkSlotState.OCCUPIED ? View.VISIBLE : View.INVISIBLE);

        String name = StringFormatter.getString(R.string.park_call_slot_descriptor_format_string, parkSlotData.getIdentifier());
        widgetName.setText(name);
        widgetDescription.setText(parkSlotData.getSipStateAsLocalizedString());

        updateContextMenuDialog();

        // The current background is handed to cleanUpUnusedDrawable before a new resource replaces
        // it below.
        UserInterface.cleanUpUnusedDrawable(widgetPicture.getBackground());

        ParkManager.SipParkSlotState parkState = parkSlotData.getSipState();
        widgetName.setTextColor(primaryColorByParkSlotStateState.get(parkState));
        widgetDescription.setTextColor(secondaryColorByParkSlotStateState.get(parkState));

        switch(parkState){
            case OCCUPIED:
                widgetPicture.setBackgroundResource(R.drawable.multiline_parkline_portrait_background_occupied);
                widgetPictureOverlay.setVisibility(View.VISIBLE);
                break;
            default:
                // No special display for all other states
                widgetPicture.setBackgroundResource(R.drawable.multiline_parkline_portrait_background_empty);
                widgetPictureOverlay.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Touch handling goes to LineView.handleLineTouchEvent together with the menu button, and its
     * return value decides whether this view consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Override this method to be able to control the propagation of the event in our custom case
        return LineView.handleLineTouchEvent(event, ParkSlotLineView.this, contextMenuButton);
    }
}
