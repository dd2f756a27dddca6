/*
 * Implements a one-time, time-limited transfer trial that is tracked locally rather than through
 * the billing library. The moment the trial is taken is stored as a timestamp in private shared
 * preferences, where zero, the read default, means never taken. initialize derives the current
 * state from that timestamp at startup, and purchaseTrialItem stores it once. Both set the catalog
 * item's ownership and schedule a delayed callback on the main activity's handler. When that
 * callback fires and no real transfer is owned, the item becomes NOT_OWNED and the user is told
 * the trial ended, with a shop button when billing is supported.
 */
package com.allaza.AGEphone.InAppPurchase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class TransferTrialItem {

    /**
     * This is also the id the catalog builder registers the trial under, so ownership updates made
     * here reach that catalog item.
     */
    public static final String ITEM_ID = "com_allaza_agephone_inappbilling_trial_transfer";
    /**
     * The product is 86,400,000, which fits in int arithmetic.
     */
    public static final long TRIAL_DURATION_IN_MS = 1000 * 60 * 60 * 24; // 24 Hours

    private final static String SHARED_PREFERENCES_IDENTIFIER = "TransferTrialItem";
    private final static String SHARED_PREFERENCES_IDENTIFIER_PURCHASE_TIMESTAMP = "purchaseTimestamp";
    private final static String LOG_TAG = "TransferTrialItem";

    public static void initialize(PurchaseConnector purchaseConnector) {
        boolean isTrialPeriodActive;
        long remainingTrialPeriodInMs;
        SharedPreferences sharedPreferences;
        long purchaseTimestamp;

        // These defaults describe a trial that was never taken. The full duration is only a
        // placeholder, because it is used only after the branch below recomputes it for an active
        // trial.
        isTrialPeriodActive = false;
        remainingTrialPeriodInMs = TRIAL_DURATION_IN_MS;

        // Get trial starting timestamp from preferences
        sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER,
                Context.MODE_PRIVATE);

        purchaseTimestamp = sharedPreferences.getLong(SHARED_PREFERENCES_IDENTIFIER_PURCHASE_TIMESTAMP, 0);
        if (purchaseTimestamp > 0) {
            long remainingTrialPeriod;

            // Item got purchased at some point -> check if trial period is still active
            remainingTrialPeriod = System.currentTimeMillis() - purchaseTimestamp;
            remainingTrialPeriodInMs = TRIAL_DURATION_IN_MS - remainingTrialPeriod;

            // A trial taken 30 hours ago leaves -21,600,000 ms and is inactive. Exactly 24 hours
            // leaves 0, which is also inactive here.
            isTrialPeriodActive = (remainingTrialPeriodInMs > 0);
        }

        if (isTrialPeriodActive) {
            registerTrialPeriodOverCallback(remainingTrialPeriodInMs);
        } else {
            ManagedLog.iTagged(LOG_TAG, "IN_APP_PURCHASE", "Transfer trial period is not active");
        }

        // Runs on every initialize, so the item leaves PENDING whether or not a trial was ever
        // taken.
        purchaseConnector.getItemCatalog().updateItemOwnershipState(ITEM_ID, isTrialPeriodActive ? PurchaseItemCatalog.OwnershipState.OWNED
                : PurchaseItemCatalog.OwnershipState.NOT_OWNED);
    }

    /**
     * Only asks for confirmation. Cancel just records the interaction, while confirm starts the
     * trial through purchaseTrialItem between the interaction entry and exit.
     */
    public static void showBuyDialog(Context displayContext, final PurchaseConnector purchaseConnector) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        final Context finalDisplayContext;

        finalDisplayContext = displayContext;
        builder = new AlertDialog.Builder(finalDisplayContext);

        // Set title & buttons
        builder.setTitle(R.string.purchase_item_transfer_trial);
        builder.setMessage(R.string.purchase_item_transfer_trial_buy_message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Transfer trial purchase canceled");
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
        builder.setPositiveButton(R.string.purchase_trial_item_try_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Transfer trial purchase " +
                        "confirmed");
                purchaseTrialItem(purchaseConnector);
                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // Create & show message box
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the trial at most once for the stored preferences. If a timestamp already exists,
     * this only logs a warning, so calling it again neither restarts nor extends the trial.
     */
    public static void purchaseTrialItem(PurchaseConnector purchaseConnector) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        long purchaseTimestamp;

        ManagedLog.iTagged(LOG_TAG, "IN_APP_PURCHASE", "Trial item gets purchased");

        // Check timestamp from preferences
        sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER,
                Context.MODE_PRIVATE);
        purchaseTimestamp = sharedPreferences.getLong(SHARED_PREFERENCES_IDENTIFIER_PURCHASE_TIMESTAMP, 0);
        if (purchaseTimestamp > 0) {
            ManagedLog.wTagged(LOG_TAG, "IN_APP_PURCHASE", "Trial item already was purchased!");

        } else {
            // Item wasn't purchased before -> trigger handling
            editor = sharedPreferences.edit();
            editor.putLong(SHARED_PREFERENCES_IDENTIFIER_PURCHASE_TIMESTAMP, System.currentTimeMillis());
            // commit writes synchronously, so the timestamp is stored before the item is reported
            // as owned and the timeout is scheduled.
            editor.commit();

            // Set item as purchased
            purchaseConnector.getItemCatalog().updateItemOwnershipState(ITEM_ID, PurchaseItemCatalog.OwnershipState.OWNED);

            // Register timeout event
            registerTrialPeriodOverCallback(TRIAL_DURATION_IN_MS);
        }
    }

    /**
     * Returns true once a trial start has been stored, even after the trial has expired.
     */
    public static boolean isOrWasTransferTrialPeriodActive() {
        // Get trial starting timestamp from preferences
        SharedPreferences sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER,
                Context.MODE_PRIVATE);

        long purchaseTimestamp = sharedPreferences.getLong(SHARED_PREFERENCES_IDENTIFIER_PURCHASE_TIMESTAMP, 0);
        return (purchaseTimestamp > 0);
    }

    public static boolean isTransferTrialPeriodActive() {
        // Get trial starting timestamp from preferences
        SharedPreferences sharedPreferences = ApplicationBase.getContext().getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER,
                Context.MODE_PRIVATE);

        long purchaseTimestamp = sharedPreferences.getLong(SHARED_PREFERENCES_IDENTIFIER_PURCHASE_TIMESTAMP, 0);
        if (purchaseTimestamp > 0) {
            return isTransferTrialPeriodActive(purchaseTimestamp);
        }

        return false;
    }

    /**
     * Counts the trial as active up to and including the full duration: 86,400,000 ms elapsed
     * still gives true, and one more millisecond gives false. A timestamp in the future gives a
     * negative elapsed time and also returns true.
     */
    public static boolean isTransferTrialPeriodActive(long lastChangeTimestamp) {
        long trialDuration;

        trialDuration = (System.currentTimeMillis() - lastChangeTimestamp);
        return trialDuration <= TRIAL_DURATION_IN_MS;
    }

    /**
     * Schedules the trial-end handling after the given delay. If there is no main activity at that
     * moment, nothing is scheduled and no error is reported.
     */
    private static void registerTrialPeriodOverCallback(long remainingTrialPeriodInMs) {
        AGEphone agePhone;

        agePhone = GlobalClassAccess.getMainActivity().getActivity();
        if (agePhone != null) {
            Handler handler;

            handler = agePhone.getHandler();
            if (handler == null) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "No handler.");
            } else {
                // The runnable fetches the connector and the activity again when it fires, so it
                // uses whatever is current after a delay of up to 24 hours. If no activity exists
                // then, the item state is left unchanged.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseConnector purchaseConnector;
                        AGEphone agePhone;

                        purchaseConnector = ApplicationBase.getPurchaseConnector();
                        agePhone = GlobalClassAccess.getMainActivity().getActivity();
                        if (agePhone != null) {
                            boolean isTransferPurchased;

                            // When a real transfer is owned, the trial ends silently and the trial
                            // item is not set to NOT_OWNED.
                            isTransferPurchased = purchaseConnector.isRealTransferOwned();
                            if (isTransferPurchased) {
                                // Don't show trial period over dialog if real transfer is purchased
                                ManagedLog.iTagged(LOG_TAG, LOG_TAG + " IN_APP_PURCHASE", "Transfer got purchased, skipping trial " +
                                        "period over dialog");
                            } else {
                                // Trial period got over, show dialog...
                                boolean isBillingSupported;

                                // Update state of item
                                purchaseConnector.getItemCatalog().updateItemOwnershipState(ITEM_ID,
                                        PurchaseItemCatalog.OwnershipState.NOT_OWNED);

                                // This decides the buttons: with billing supported, Close plus a
                                // button that opens PurchaseActivity; without it, only OK.
                                isBillingSupported = purchaseConnector.isBillingSupported();

                                AlertDialog.Builder builder = new AlertDialog.Builder(agePhone);

                                // Set title and message
                                builder.setTitle(R.string.purchase_item_transfer_trial);
                                builder.setMessage(R.string.purchase_item_transfer_trial_timed_out_message);
                                if (isBillingSupported) {
                                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Nothing has to be done
                                        }
                                    });
                                    builder.setPositiveButton(R.string.open_shop, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PurchaseActivity.startActivity();
                                        }
                                    });
                                } else {
                                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                }

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                }, remainingTrialPeriodInMs);
            }
        }
    }

}
