/*
 * Shows the in-app purchase catalog as a list, one row per catalog item, with a buy button, a
 * bought or trial icon, or a pending indicator depending on each item's ownership state.
 * onCreate() closes the screen when in-app purchases are disabled or no purchase connector exists.
 * Otherwise it inflates the layout, builds the list adapter over the connector's item catalog and
 * registers for item changes, which onDestroy() undoes. Each change notification only tells the
 * adapter to redraw, so rows are rebuilt from the items' current state. Activity results go to the
 * connector, and onStart() warns with a dialog when billing is not supported.
 */
package com.allaza.AGEphone.InAppPurchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.BaseActivityClasses;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Locale;

public class PurchaseActivity extends BaseActivityClasses.BaseActivity implements ApplicationBase.ApplicationUserInterface, PurchaseItemChangeListeners.GeneralPurchaseItemChangeListener {

    private static final String LOG_TAG = "PurchaseActivity";

    /**
     * Taken from ApplicationBase in onCreate(); stays null when the activity shuts itself down
     * there.
     */
    private PurchaseConnector purchaseConnector;

    private ListView itemsTable;
    private Button backButton;
    private ArrayAdapter<PurchaseItemCatalog.PurchaseItem> itemTableAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting(this);

        // Called before the early-exit checks, so the unconditional
        // applicationUserGotDeactivated() in onDestroy() has a matching call even when onCreate()
        // finishes early.
        ApplicationBase.applicationUserGotActivated(this);

        if (!AGEphoneProfile.useInAppPurchase()) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "PurchaseActivity is running but in app purchases are disabled, will shutdown activity...");
            finish();
        } else {
            purchaseConnector = ApplicationBase.getPurchaseConnector();

            if (purchaseConnector == null) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "PurchaseActivity is running but purchase connector is not available, will shutdown activity...");
                finish();
            } else {
                super.setContentView(R.layout.inapp_purchase_main);

                setupWidgets();

                // Registered last, after setupWidgets() has created itemTableAdapter, because
                // onPurchaseItemChange() calls notifyDataSetChanged() on it.
                purchaseConnector.addGeneralPurchaseItemChangeListener(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so the warning appears again each time the activity returns to
        // the foreground while billing is unsupported.
        if (!purchaseConnector.isBillingSupported()) {
            showDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // purchaseConnector is null if onCreate() shut the activity down early
        if (purchaseConnector != null) {
            purchaseConnector.removeGeneralPurchaseItemChangeListener(this);
        }
        super.onDestroy();

        ApplicationBase.applicationUserGotDeactivated(this);
    }

    /**
     * Builds a non-cancelable warning dialog whose OK button only dismisses it and whose
     * learn-more button opens the help URL with an ACTION_VIEW intent. The URL is localized once,
     * when the dialog is built, and captured by the click listener.
     */
    private Dialog showDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        if (Consts.DEBUG) {
            ManagedLog.i(LOG_TAG, helpUrl);
        }
        final Uri helpUri = Uri.parse(helpUrl);

        // Create dialog box, set up the theme and text, buttons
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId).setCancelable(false).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.learn_more,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Learn more button activated (%s)", helpUri.toString());

                        Intent learnIntent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(learnIntent);

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                }
        );

        return dialogBuilder.show();
    }

    /**
     * Replaces each %lang% and %region% placeholder with the default locale's language and country
     * in lower case; for example, under a German locale for Austria "help/%lang%_%region%" becomes
     * "help/de_at". A string without placeholders is returned unchanged, and an empty country
     * gives an empty region part. Lower-casing with Locale.US keeps the result free of
     * locale-specific case rules.
     */
    private String replaceLanguageAndRegion(String str) {
        // substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase(Locale.US));
            str = str.replace("%region%", locale.getCountry().toLowerCase(Locale.US));
        }
        return str;
    }

    private void setupWidgets() {
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Back button activated");

                PurchaseActivity.this.finish();

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        itemsTable = (ListView) findViewById(R.id.inapp_purchase_items);

        // Kept under a final local name so the anonymous click listeners below can pass this
        // activity to TransferTrialItem.showBuyDialog().
        final Context activity = this;
        // The adapter is backed by the catalog's item list; item_name tells ArrayAdapter which
        // TextView receives each item's toString(), which getView() then overwrites with the item
        // name.
        itemTableAdapter = new ArrayAdapter<PurchaseItemCatalog.PurchaseItem>(this, R.layout.inapp_purchase_item_row, R.id.item_name, purchaseConnector.getItemCatalog().getItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView() may hand back a reused row, which is why every branch below sets
                // the visibility of all three status views instead of relying on the layout
                // defaults.
                View row = super.getView(position, convertView, parent);

                final PurchaseItemCatalog.PurchaseItem purchaseItem = getItem(position);

                TextView nameText = (TextView) UserInterface.findSubViewWithAssertion(row, R.id.item_name);
                FrameLayout statusGroup = (FrameLayout) UserInterface.findSubViewWithAssertion(row, R.id.item_status_group);
                TextView descriptionText = (TextView) UserInterface.findSubViewWithAssertion(row, R.id.item_description);

                nameText.setText(purchaseItem.getName());

                descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                descriptionText.setText(purchaseItem.getDescription());

                final View buyButton = UserInterface.findSubViewWithAssertion(statusGroup, R.id.item_status_buy);
                final ImageView boughtIcon = (ImageView) UserInterface.findSubViewWithAssertion(statusGroup, R.id.item_status_bought);
                final View pendingIcon = UserInterface.findSubViewWithAssertion(statusGroup, R.id.item_status_in_progress);

                // The transfer trial item is singled out by comparing its id string; the NOT_OWNED
                // branch repeats the same comparison.
                boolean thisIsTransferTrialItem = purchaseItem.getItemId().equals("com_allaza_agephone_inappbilling_trial_transfer");

                PurchaseItemCatalog.OwnershipState ownershipState = purchaseItem.getOwnershipState();
                switch (ownershipState) {
                    case PENDING: {
                        buyButton.setVisibility(View.GONE);
                        boughtIcon.setVisibility(View.GONE);
                        pendingIcon.setVisibility(View.VISIBLE);

                        break;
                    }
                    // For an owned trial item, owning the real transfer item always shows the
                    // trial-over icon; otherwise the icon depends on whether the trial is still
                    // active, judged from the item's last change timestamp.
                    case OWNED: {
                        if (thisIsTransferTrialItem) {
                            boolean realTransferItemOwned = purchaseConnector.isRealTransferOwned();
                            if (realTransferItemOwned) {
                                buyButton.setVisibility(View.GONE);
                                boughtIcon.setVisibility(View.VISIBLE);
                                pendingIcon.setVisibility(View.GONE);

                                boughtIcon.setImageResource(R.drawable.inapp_purchase_icon_trial_period_over);
                            } else {
                                buyButton.setVisibility(View.GONE);
                                boughtIcon.setVisibility(View.VISIBLE);
                                pendingIcon.setVisibility(View.GONE);

                                if (TransferTrialItem.isTransferTrialPeriodActive(purchaseItem.getLastChangeTimestamp())) {
                                    boughtIcon.setImageResource(R.drawable.inapp_purchase_icon_trial_period_active);
                                } else {
                                    boughtIcon.setImageResource(R.drawable.inapp_purchase_icon_trial_period_over);
                                }
                            }
                        } else {
                            buyButton.setVisibility(View.GONE);
                            boughtIcon.setVisibility(View.VISIBLE);
                            pendingIcon.setVisibility(View.GONE);

                            boughtIcon.setImageResource(R.drawable.inapp_purchase_icon_bought);
                        }
                        break;
                    }
                    case NOT_OWNED: {

                        // The trial item is not offered again once its trial period is or was
                        // active, or once the real transfer item is owned; the row then shows the
                        // trial-over icon instead of a buy button.
                        boolean hideBuyButton = thisIsTransferTrialItem
                                && (
                                TransferTrialItem.isOrWasTransferTrialPeriodActive()
                                        || purchaseConnector.isRealTransferOwned()
                        );
                        if (hideBuyButton) {
                            buyButton.setVisibility(View.GONE);
                            boughtIcon.setVisibility(View.VISIBLE);
                            pendingIcon.setVisibility(View.GONE);

                            boughtIcon.setImageResource(R.drawable.inapp_purchase_icon_trial_period_over);
                        } else {
                            buyButton.setVisibility(View.VISIBLE);
                            boughtIcon.setVisibility(View.GONE);
                            pendingIcon.setVisibility(View.GONE);

                            boughtIcon.setImageResource(R.drawable.inapp_purchase_icon_bought);

                            TextView buyAdditonalText = (TextView) UserInterface.findSubViewWithAssertion(statusGroup, R.id.additional_text);
                            if (purchaseItem.getItemId().equals("com_allaza_agephone_inappbilling_trial_transfer")) {
                                buyAdditonalText.setText(R.string.free);

                                // The trial item is taken through TransferTrialItem's own dialog
                                // rather than a connector purchase request, and its label reads
                                // free.
                                buyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Buy transfer trial item button activated");

                                        TransferTrialItem.showBuyDialog(activity, purchaseConnector);

                                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                    }
                                });
                            } else {
                                buyAdditonalText.setText("");

                                buyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Buy default market item button activated");

                                        // Only a successfully issued request switches this row to
                                        // the pending indicator directly; on the next item change
                                        // notification the row is redrawn from the item's own
                                        // ownership state.
                                        boolean purchaseRequestIssuedSuccessfully = purchaseConnector.requestPurchase(
                                                PurchaseActivity.this,
                                                purchaseItem.getItemId()
                                        );

                                        if (purchaseRequestIssuedSuccessfully) {
                                            buyButton.setVisibility(View.GONE);
                                            boughtIcon.setVisibility(View.GONE);
                                            pendingIcon.setVisibility(View.VISIBLE);

                                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                        } else {
                                            DialogManager.showMessageBox("Error", "An error happened while trying to purchase this item, we are sorry for the inconvenience.");
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    }
                    default: {
                        // this code should never be reached
                        throw new RuntimeException();
                    }
                }

                return row;
            }
        };

        itemsTable.setAdapter(itemTableAdapter);
    }

    /**
     * Can be called without an activity at hand. It uses the main activity's display context when
     * that is valid, otherwise the application context, which needs FLAG_ACTIVITY_NEW_TASK because
     * it is not an activity.
     */
    public static void startActivity() {
        Intent startPurchaseActivityIntent = new Intent();
        // Addressed by class name within this application's package, so the intent is explicit.
        startPurchaseActivityIntent.setClassName(ApplicationBase.getApplicationPackageName(), PurchaseActivity.class.getName());

        Context displayContext;
        GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
        if (mainActivity.isValid()) {
            displayContext = mainActivity.getDisplayContext();
        } else {
            displayContext = ApplicationBase.getContext();
            startPurchaseActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        displayContext.startActivity(startPurchaseActivityIntent);
    }

    @Override
    public void onPurchaseItemChange(PurchaseItemCatalog.PurchaseItem purchaseItem) {
        ManagedLog.i(LOG_TAG, "IN_APP_PURCHASE", "An item changed, updating list");

        itemTableAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        purchaseConnector.onPurchaseActivityResult(requestCode, resultCode, intent);
    }
}
