/*
 * Builds a scrollable, vertical list of buttons inside a message box dialog, and lets subclasses
 * supply both the buttons and the box settings. buildAndShow must run first, because it creates
 * the dialog and the content layout that every other method uses. Subclasses fill the box data in
 * fillMessageBoxData and add buttons in fillDialog through the addContextMenuButton helpers. The
 * buttons are cleared and rebuilt each time the dialog is about to appear, and whenever
 * updateDialog is called while it is visible. A static flag shared by all instances is set by
 * showDialogIfNotShowing and cleared on dismiss, so that method opens only one context menu at a
 * time.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Helps to build view-based context menu dialogs.
 */
public abstract class ContextMenuDialog extends LinearLayout
{
    private static final String LOG_TAG = "ContextMenuDialog";
    private static final int LAYOUT_ID = 234234;
    private Dialog contextMenuDialog;
    private LinearLayout contentLayout;
    /**
     * Shared by every instance: true from a successful showDialogIfNotShowing until that dialog is
     * dismissed, and checked there before opening another menu.
     */
    private static boolean isShowingAnyDialog = false;

    public ContextMenuDialog(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Creates the dialog once: a ScrollView wrapping the vertical button container, plus the box
     * data the subclass supplies. It must run before prepareDialog, updateDialog or any
     * addContextMenuButton call, because contentLayout and contextMenuDialog stay null until then.
     * With show false the dialog is only built, and showDialogIfNotShowing can open it later.
     */
    protected void buildAndShow(Context context,
                                boolean show)
    {
        ScrollView scroll = new ScrollView(context);

        contentLayout = new LinearLayout(context);
        scroll.addView(contentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setId(LAYOUT_ID);

        DialogManager.MessageBoxData msgboxData = new DialogManager.MessageBoxData();

        // Set before the subclass hook so Cancel is the default neutral button, which
        // fillMessageBoxData may still replace.
        msgboxData.neutralButtonTextResourceId = R.string.cancel;
        fillMessageBoxData(msgboxData);

        // This class owns these four fields and overwrites them below; if a subclass sets any of
        // them, a BUG is reported and its value is then replaced anyway.
        if (msgboxData.layout != null ||
            msgboxData.layoutResourceId != 0 ||
            msgboxData.onDismissListener != null ||
            msgboxData.messageBoxAboutToGetShownCallback != null)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Invalid context menu setup");
        }

        msgboxData.layout = scroll;

        // Runs whether the dialog is closed by cancel() or by dismiss(), so the shared flag is
        // cleared and onHide is called however the menu goes away.
        msgboxData.onDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Conversation line context menu canceled");

                isShowingAnyDialog = false;

                onHide();

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        };

        // Rebuilds the buttons right before each display, so the menu reflects the current state
        // even if it was built long before.
        msgboxData.messageBoxAboutToGetShownCallback = new DialogManager.MessageBoxAboutToGetShownCallback()
        {
            @Override
            public void onMessageBoxAboutToGetShown(AlertDialog dialog)
            {
                prepareDialog();

                onShow();
            }
        };

        contextMenuDialog = DialogManager.buildMessageBox(msgboxData);

        // buildMessageBox may return null; then nothing is shown, and isShowing and
        // showDialogIfNotShowing treat the menu as not built.
        if (show &&
            contextMenuDialog != null)
        {
            contextMenuDialog.show();
        }
    }

    /**
     * Removes every button and asks the subclass to add the current ones; relies on buildAndShow
     * having created contentLayout.
     */
    public void prepareDialog()
    {
        contentLayout.removeAllViews();

        fillDialog();
    }

    protected void addContextMenuButton(int stringId,
                                        OnClickListener onClickListener)
    {
        addContextMenuButton(StringFormatter.getString(stringId), onClickListener);
    }

    protected void addContextMenuButton(String buttonText,
                                        OnClickListener onClickListener)
    {
        // Buttons added without an id get 0, the same int as MenuType.NONE.
        addContextMenuButton(buttonText, onClickListener, 0);
    }

    protected void addContextMenuButton(int stringId,
                                        OnClickListener onClickListener,
                                        MenuType id)
    {
        addContextMenuButton(StringFormatter.getString(stringId), onClickListener, id.toInt());
    }

    protected void addContextMenuButton(String buttonText,
                                        OnClickListener onClickListener,
                                        MenuType id)
    {
        addContextMenuButton(buttonText, onClickListener, id.toInt());
    }

    /**
     * All the enabled-button overloads end here. The button gets the listener and id, gets the
     * list-item background only on API level 11 and above, and is appended below the buttons
     * already added in this fill pass.
     */
    protected void addContextMenuButton(String buttonText,
                                        OnClickListener onClickListener,
                                        int id)
    {
        Button button = new Button(getContext());
        button.setOnClickListener(onClickListener);
        button.setId(id);

        button.setText(buttonText);

        if (DeviceInfo.supportsApiLevel(11))
        {
            // apply new style
            button.setBackgroundResource(R.drawable.button_context_menu_list_item);
        }

        contentLayout.addView(button);
    }

    /**
     * Adds a greyed-out entry with no listener and the default id. It still counts as a child, so
     * a menu holding only disabled entries is still shown by showDialogIfNotShowing.
     */
    protected void addContextMenuDisabledButton(int string)
    {
        Button button = new Button(getContext());

        button.setText(StringFormatter.getString(string));
        button.setEnabled(false);

        if (DeviceInfo.supportsApiLevel(11))
        {
            // apply new style
            button.setBackgroundResource(R.drawable.button_context_menu_list_item);
        }

        contentLayout.addView(button);
    }

    /**
     * Returns false, and logs a warning, when the dialog was never built or could not be built.
     */
    public boolean isShowing()
    {
        boolean isShowing = false;

        if (contextMenuDialog != null)
        {
            ManagedLog.v(LOG_TAG, "isShowing() this.contextMenuDialog.isShowing() = " + contextMenuDialog.isShowing());
            isShowing = contextMenuDialog.isShowing();
        }
        else
        {
            ManagedLog.w(LOG_TAG, "isShowing() contextMenuDialog is null");
        }

        return isShowing;
    }

    /**
     * Returns true only if it actually opened the dialog. It refuses while any instance holds the
     * shared flag, before buildAndShow, while this dialog is already up, and when the subclass
     * added no buttons; in that empty case the fill pass still runs but the dialog stays hidden.
     * Example: fillDialog adds two buttons and no menu is open, so the flag is set and show()
     * runs, which triggers the rebuild callback once more.
     */
    public boolean showDialogIfNotShowing()
    {
        boolean showed = false;

        if (isShowingAnyDialog)
        {
            ManagedLog.w(LOG_TAG, "showDialogIfNotShowing() Already showing any dialog");
        }
        else
        {
            if (contextMenuDialog == null)
            {
                ManagedLog.w(LOG_TAG, "showDialogIfNotShowing() This instance is not initialized yet");
            }
            else if (!isShowing())
            {
                prepareDialog();

                // If not exists menu item then not show dialog
                if (contentLayout.getChildCount() == 0)
                {
                    ManagedLog.v(LOG_TAG, "showDialogIfNotShowing() Do not show because not exists menu item");
                }
                else
                {
                    isShowingAnyDialog = true;

                    contextMenuDialog.show();

                    showed = true;
                }
            }
        }

        return showed;
    }

    /**
     * Closes through cancel(), which also reaches the dismiss listener above; returns false when
     * nothing was open.
     */
    public boolean hideDialogIfShowing()
    {
        boolean canceled;

        if (!isShowing())
        {
            canceled = false;
        }
        else
        {
            contextMenuDialog.cancel();

            canceled = true;
        }

        return canceled;
    }

    /**
     * Unlike hideDialogIfShowing, calling this while the menu is closed is reported as a WARNING.
     */
    public void hideDialog()
    {
        if (!isShowing())
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Dialog is not visible");
        }
        else
        {
            contextMenuDialog.dismiss();
        }
    }

    /**
     * Rebuilds the buttons in place while the menu is open, so they follow state changes; reports
     * a WARNING when the menu is closed.
     */
    public void updateDialog()
    {
        if (!isShowing())
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Dialog is not visible");
        }
        else
        {
            prepareDialog();
        }
    }

    /**
     * Called on every rebuild after all buttons have been removed; entries added here through the
     * helpers appear in call order.
     */
    protected abstract void fillDialog();

    /**
     * Called once inside buildAndShow; it must leave layout, layoutResourceId, onDismissListener
     * and messageBoxAboutToGetShownCallback unset.
     */
    protected abstract void fillMessageBoxData(DialogManager.MessageBoxData outMessageBoxData);

    /**
     * Runs from the dismiss listener after the shared flag has been cleared.
     */
    protected abstract void onHide();

    /**
     * Runs after the rebuild, just before the dialog appears.
     */
    protected abstract void onShow();

    /**
     * Int ids that addContextMenuButton assigns as button view ids; the constants carry the
     * distinct values 0 to 32.
     */
    public enum MenuType
    {
        NONE(0),
        ANSWER(1),
        HOLD(2),
        UNHOLD(3),
        HANGUP(4),
        HANGUP_BUSY(5),
        HANGUP_DECLINE(6),
        IGNORE(7),
        ANSWERING_MACHINE(8),
        ANNOUNCE(9),
        CALL_RECORD_PAUSE(10),
        CALL_RECORD_START(11),
        SWITCH_CALL(12),
        SWITCH_SPEAKER(13),
        NEW_CALL(14),

        PICKUP(15),
        PARK(16),
        CALL_FROM_CONTACTS(17),
        CALL_FROM_HISTORY(18),
        REDIAL(19),
        SP_VMAIL(20),
        SP_VMAIL_PLAY(21),
        SP_FORWARD(22),
        SP_DAYNIGHT(23),
        SP_UNPARK(24),

        NEW_CONTACT(25),
        EDIT_CONTACT(26),
        DELETE_CONTACT(27),
        CALL(28),
        TRANSFER_CALL(29),
        CONTACT_OPTIONS(30),
        CUSTOM(31),
        ATTEND_TRANSFER(32);


        public static final MenuType DEFAULT_VALUE = NONE;

        private static final String LOG_TAG = "MenuType";
        private final int intValue;

        MenuType(int intValue)
        {
            this.intValue = intValue;
        }

        // -------------------------------------------------
        // --- generic utility functions for this class
        // -------------------------------------------------

        public int toInt()
        {
            return intValue;
        }

        public static int toInt(MenuType menuType)
        {
            return menuType.toInt();
        }

        /**
         * Searches all constants in order; an unknown int is logged and mapped to NONE instead of
         * throwing. Example: fromInt(4) returns HANGUP and fromInt(99) returns NONE.
         */
        public static MenuType fromInt(int someIntValue)
        {
            for (MenuType value : MenuType.values())
            {
                if (someIntValue == value.toInt())
                {
                    return value;
                }
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + someIntValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }
    }
}
