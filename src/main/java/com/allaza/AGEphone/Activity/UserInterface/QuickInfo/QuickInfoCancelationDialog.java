/*
 * Shows a dialog that offers to stop further hint boxes. show passes this object both as the
 * inflate callback and as the dismiss listener. onDialogLayoutInflated fills in the HTML
 * description and keeps the check box. onDismiss later reads that check box to decide what to
 * switch off.
 */
package com.allaza.AGEphone.Activity.UserInterface.QuickInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class QuickInfoCancelationDialog implements DialogManager.MessageBoxDialogLayoutInflatedCallback, DialogInterface.OnDismissListener {
    // Members
    private CheckBox cancelQuickInfoViewCheckBox;

    public QuickInfoCancelationDialog(){
        // Empty default constructor
    }

    public void show(){
        DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
        messageBoxData.title ="";
        messageBoxData.layoutResourceId = R.layout.dialog_quick_info_cancelation;
        messageBoxData.messageBoxDialogLayoutInflatedCallback = this;
        messageBoxData.neutralButtonTextResourceId = R.string.close;
        messageBoxData.onDismissListener = this;
        DialogManager.showMessageBox(messageBoxData);
    }

    @Override
    public void onDialogLayoutInflated(AlertDialog alertDialog, View dialogLayout){
        TextView messageBoxLabel = (TextView) UserInterface.findSubViewWithAssertion(dialogLayout, R.id.Description);
        String html = StringFormatter.getString(R.string.stop_showing_hints_dialog);
        //noinspection deprecation
        messageBoxLabel.setText(Html.fromHtml(html));

        cancelQuickInfoViewCheckBox = (CheckBox) UserInterface.findSubViewWithAssertion(dialogLayout, R.id.CancelQuickInfoViews);
    }

    // DialogInterface.OnDismissListener methods
    @Override
    public void onDismiss(DialogInterface dialog) {
        Context context = ApplicationBase.getContext();
        // The check box is assigned only in onDialogLayoutInflated, so this relies on the layout
        // having been inflated before dismissal. Quick info items are switched off only when it is
        // checked, while the call below runs on every dismissal.
        if (cancelQuickInfoViewCheckBox.isChecked()){
            QuickInfoManager.userDoesNotWantToSeeFurtherQuickInfoItems(context);
        }

        QuickInfoManager.userDoesNotWantFurtherQuickInfoCancelationDialogs(context);
    }
}
