/*
 * Builds and runs a context menu for starting a new call. Its entries can open the dialpad,
 * contacts or history tab, dial a configured pickup number, redial the last number, or unpark any
 * occupied park slot. The constructor builds and shows the menu at once. fillDialog decides which
 * entries appear and which are disabled, tagging each enabled one with a MenuType that onClick
 * maps back from the view id. While shown, the menu registers in onShow and unregisters in onHide
 * as a conversation state listener, and it closes itself on any conversation update. Unpark
 * entries use their own listener, which carries the slot identifier.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.ContextMenuDialog;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

public class NewCallContextMenuDialog extends ContextMenuDialog implements View.OnClickListener, ConversationManager.ConversationStateListener, CallManager.CallStateListener, ConversationManager.ConversationFilterChangedCallback
{
    private final static String LOG_TAG = "NewCallContextMenuDialog";

    /**
     * When true, redial places the call at once; when false, the last number is put into the
     * dialpad so the user can edit it and start the call.
     */
    private boolean doInstantlyCallRedialedNumber;

    public NewCallContextMenuDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final boolean canMakeCall = GlobalClassAccess.getCallManager().canMakeCall();
        // The extras flag passed to buildAndShow simply mirrors whether the call manager allows a
        // new call at construction time.
        final boolean extrasMenuAvailable = canMakeCall;
        buildAndShow(context, extrasMenuAvailable);
    }

    @Override
    protected void fillMessageBoxData(DialogManager.MessageBoxData messageBoxData)
    {
        messageBoxData.titleResourceId = R.string.new_call_menu_header;
    }

    @Override
    protected void fillDialog()
    {
        // The new call entry only opens the dialpad, so it is left out when the dialpad tab is
        // already current.
        if (UserInterface.getCurrentTabType() != CustomTabHost.TabType.DIALPAD)
        {
            super.addContextMenuButton(R.string.new_call_button, this, ContextMenuDialog.MenuType.NEW_CALL);
        }

        if (AGEphoneProfile.enableCallPickup())
        {
            String pickupNumber = "";
            try
            {
                // Without a current profile the number silently stays empty. Other settings errors
                // are reported and also leave it empty.
                pickupNumber = ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_PICKUP_NUMBER);
            } catch (SettingsAccessor.NoCurrentProfileException e)
            {
            } catch (Exceptions.SettingBaseException e)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "NewCallContextMenuDialog", e);
            }

            // An empty pickup number shows the entry disabled rather than hiding it, so the option
            // stays visible but cannot be chosen.
            if (TextUtils.isEmpty(pickupNumber))
            {
                super.addContextMenuDisabledButton(R.string.pickup);
            } else
            {
                super.addContextMenuButton(R.string.pickup, this, ContextMenuDialog.MenuType.PICKUP);
            }
        }

        if (UserInterface.isTabAvailable(CustomTabHost.TabType.CONTACTS))
        {
            addContextMenuButton(R.string.call_from_contacts, this, ContextMenuDialog.MenuType.CALL_FROM_CONTACTS);
        }
        if (UserInterface.isTabAvailable(CustomTabHost.TabType.HISTORY))
        {
            addContextMenuButton(R.string.call_from_history, this, ContextMenuDialog.MenuType.CALL_FROM_HISTORY);
        }

        if (AGEphoneProfile.useActionRedial())
        {
            // Redial is disabled until the call manager has a last dialed number.
            if (TextUtils.isEmpty(GlobalClassAccess.getCallManager().getLastNumberDialed()))
            {
                super.addContextMenuDisabledButton(R.string.redial);
            } else
            {
                super.addContextMenuButton(R.string.redial, this, ContextMenuDialog.MenuType.REDIAL);
            }
        }
        // Unpark entries are appended after all fixed entries, one per occupied slot.
        addContextMenuUnparkButton();
    }

    @Override
    public void onClick(View v)
    {
        // The view id is used as an ordinal into MenuType.values(), so a button routed here needs
        // an id equal to its MenuType's position. An id outside the enum's range throws
        // ArrayIndexOutOfBoundsException before the switch is reached.
        ContextMenuDialog.MenuType menuType = ContextMenuDialog.MenuType.values()[v.getId()];

        switch (menuType)
        {
            case NEW_CALL:
                handleNewCallButtonPressed();
                break;
            case PICKUP:
                handlePickupButtonPressed();
                break;
            case CALL_FROM_CONTACTS:
                handleCallFromContactsButtonPressed();
                break;
            case CALL_FROM_HISTORY:
                handleCallFromHistoryButtonPressed();
                break;
            case REDIAL:
                handleRedialButtonPressed();
                break;
            default:
                // Should not occur
                ManagedLog.i(LOG_TAG, "Menu type is not found. id : %s", v.getId());
                break;
        }
    }

    protected void handleNewCallButtonPressed()
    {
        // Each handler brackets its work between interactionEntry and interactionExit, and hides
        // the dialog before the exit call.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu new call button activated");
        UserInterface.openView(CustomTabHost.TabType.DIALPAD);
        hideDialog();
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    protected void handlePickupButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu pickup button activated");
        String pickupNumber = "";
        try
        {
            // The number is read again at press time instead of reusing the value from fillDialog.
            // If it is now empty, no call is placed, but the dialog still closes.
            pickupNumber = ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_PICKUP_NUMBER);
        } catch (SettingsAccessor.NoCurrentProfileException e)
        {
        } catch (Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "NewCallContextMenuDialog", e);
        }

        if (!TextUtils.isEmpty(pickupNumber))
        {
            GlobalClassAccess.getCallManager().call(pickupNumber);
        }

        hideDialog();
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    protected void handleCallFromContactsButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu call from contacts button activated");
        UserInterface.openView(CustomTabHost.TabType.CONTACTS);
        hideDialog();
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    protected void handleCallFromHistoryButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu call from history button activated");
        UserInterface.openView(CustomTabHost.TabType.HISTORY);
        hideDialog();
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    protected void handleRedialButtonPressed()
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New line context menu redial button activated");
        if (doInstantlyCallRedialedNumber)
        {
            GlobalClassAccess.getCallManager().redial();
        } else
        {
            // The dialpad is opened first, and its field is then filled with the last dialed
            // number.
            UserInterface.openView(CustomTabHost.TabType.DIALPAD);
            UserInterface.getDialView().setDialNumber(GlobalClassAccess.getCallManager().getLastNumberDialed());
        }

        hideDialog();
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    @Override
    protected void onShow()
    {
        // Pairs with onHide, so conversation updates only reach this dialog while it is shown.
        GlobalClassAccess.getConversationManager().addConversationStateListener(this);
    }

    @Override
    protected void onHide()
    {
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
    }

    @Override
    public void handleConversationStateUpdate(int conversationId, ConversationData conversationData, ConversationManager.ConversationStateChangeType changeType)
    {
        // Any conversation change, whatever its id or change type, closes the menu instead of
        // refreshing its entries.
        hideDialogIfShowing();
    }

    @Override
    public void onConversationGotFiltered(ConversationData conversationData, ConversationManager.FilterType activeFilter)
    {

    }

    /**
     * Call state updates are ignored.
     */
    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callData, CallManager.CallStateChangeType changeType)
    {
    }

    /* Method is used to add the unpark button list in to context menu list */
    public void addContextMenuUnparkButton()
    {
        String parkslotIdentifier;
        GlobalClassAccess.ParkManagerInterface parkManager = GlobalClassAccess.getParkManager();

        // Skips the scan when every slot is empty. For example, with 4 slots and 4 empty, nothing
        // is added. With 4 slots and 3 empty, all 4 indexes are checked and one entry is added for
        // the occupied slot.
        if ((parkManager.getParkSlotCount() != parkManager.getEmptyParkSlotCount()))
        {
            for (int index = 0; index < parkManager.getParkSlotCount(); index++)
            {
                if (parkManager.getParkSlotData(index).getSipState() == ParkManager.SipParkSlotState.OCCUPIED)
                {
                    // The identifier is captured per entry, so a click unparks the slot that was
                    // occupied when the menu was built.
                    parkslotIdentifier = parkManager.getParkSlotData(index).getIdentifier();
                    // The entry label formats the slot identifier into the park slot descriptor
                    // string.
                    super.addContextMenuButton(StringFormatter.getString(R.string.park_call_slot_descriptor_format_string, parkManager.getParkSlotData(index).getIdentifier()), new UnparkItemClickListener(parkslotIdentifier));
                }
            }
        }
    }

    /**
     * An inner, non-static class, so its click handler can close the enclosing dialog through
     * hideDialogIfShowing.
     */
    class UnparkItemClickListener implements View.OnClickListener
    {
        private final static String LOG_TAG = "UnparkItemClickListener";
        private String parkslotIdentifier = "";

        /* Stores the identifier of the park slot to unpark */
        public UnparkItemClickListener(String parkslotIdentifer)
        {
            parkslotIdentifier = parkslotIdentifer;
        }

        @Override
        public void onClick(View view)
        {
            GlobalClassAccess.ParkManagerInterface parkManager = GlobalClassAccess.getParkManager();
            // Unparks first, then closes the menu.
            parkManager.unparkSlot(parkslotIdentifier);
            hideDialogIfShowing();
        }
    }
}
