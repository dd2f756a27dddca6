/*
 * Tests three side features of the phone app under Robolectric: the rate comparison after a call,
 * in-app purchases against a bound billing service object, and the version-expiry notice at start,
 * plus a backup-and-restore round trip of the settings. Each test starts with the application
 * activated for the `user` object and ends with it deactivated. Product-specific behaviour is
 * switched by loading a profile map over the current one through `loadProductProfile`. `stop`
 * loads a map that turns expiry and purchases off again, so one test's profile does not leak into
 * the next.
 */
package com.allaza.AGEphone.SideFeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings.CarrierPlan;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AGEphoneBackupAgent;
import com.allaza.AGEphone.InAppPurchase.PurchaseConnector;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemCatalog.PurchaseItemCatalogBuilder;
import com.allaza.AGEphone.InAppPurchase.PurchaseItemCatalog.PurchaseItemType;
import com.allaza.AGEphone.RateCompare.RateCalculator;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.android.vending.billing.InAppBillingServiceStandIn;

import host.ShadowFileBackupHelperBase;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;

/** Rate compare, in-app purchase and version expiry, on the application as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class SideFeaturesTest {

    /**
     * An empty user object whose only job is to be passed in pairs: `start` activates with it and
     * `stop` deactivates with it. The restore test also deactivates and reactivates with this same
     * instance.
     */
    private final ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
    };

    /** A product's profile on top of the loaded one (AGEphoneProfile keeps what a profile leaves out). */
    private static void loadProductProfile(final Map<AGEphoneProfile.ProfileType, Object> data) {
        // The anonymous profile returns the caller's map as its profile data, so only the keys put
        // into that map take effect.
        AGEphoneProfile.loadProfile(new AGEphoneProfile() {
            @Override
            protected Map<ProfileType, Object> getProfileData() {
                return data;
            }
        });
    }

    @Before
    public void start() {
        // Runs before every test. The settings accessor and the profile helpers used below are
        // read through ApplicationBase after this call.
        ApplicationBase.applicationUserGotActivated(user);
    }

    @After
    public void stop() {
        // Setting USE_EXPIRATION_DATE to false and the catalog builder to null undoes what the
        // expiry and purchase tests loaded. Without this, a later test in the same run would start
        // with an expired version or with purchases available.
        Map<AGEphoneProfile.ProfileType, Object> off = new HashMap<>();
        off.put(AGEphoneProfile.ProfileType.USE_EXPIRATION_DATE, false);
        off.put(AGEphoneProfile.ProfileType.IN_APP_PURCHASE_ITEM_CATALOG_BUILDER, null);
        loadProductProfile(off);
        ApplicationBase.applicationUserGotDeactivated(user, true);
    }

    private void writeProfileSetting(ProfileSettingPath path, String value) throws Exception {
        SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        ProfileSettings.ProfileSettingsUpdateCollection update = new ProfileSettings.ProfileSettingsUpdateCollection();
        // The update targets the current profile's unique id. The path is turned into its indexed
        // form first, so the value lands on the entry for that profile.
        update.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(path), value);
        // The write is synchronous, so the next line of a test already reads the new value.
        settings.writeSettingRegularValuesSynchronous(update);
    }

    @Test
    public void finishedDomesticCallIsComparedOnlyWhenSwitchedOnOutgoingAndConnected() throws Exception {
        // Before the setting is written, the comparison result is all zero: rate compare is not on
        // in the loaded profile.
        assertEquals(0f, RateCalculator.compareRatesForCall(CarrierPlan.DocomoTypeSsValue, true, "09012345678", 95000, 200).getFirstCarrierRate(), 0f);
        writeProfileSetting(ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE, "true");

        // 95 s: Docomo SS 4 x 30 s at 21 yen, NTT mobile 2 x 60 s at 16.8 yen
        RateCalculator.RateComparisonResult mobile = RateCalculator.compareRatesForCall(CarrierPlan.DocomoTypeSsValue, true, "09012345678", 95000, 200);
        // The duration argument is in milliseconds: 95000 is the 95 s of the comment above.
        // Rounding up gives 4 thirty-second units × 21 = 84 for the first carrier.
        assertEquals(84f, mobile.getFirstCarrierRate(), 0.01f);
        // 95 s rounds up to 2 sixty-second units, and 2 × 16.8 = 33.6 for the second carrier.
        assertEquals(33.6f, mobile.getSecondCarrierRate(), 0.01f);
        // The difference is first minus second: 84 − 33.6 = 50.4.
        assertEquals(50.4f, mobile.getDifference(), 0.01f);
        // landline: NTT 8.4 yen per 180 s; a call of 0 s is one unit
        assertEquals(8.4f, RateCalculator.compareRatesForCall(CarrierPlan.SoftbankWhite, true, "0612345678", 0, 200).getSecondCarrierRate(), 0.01f);

        // Each of the three calls changes one argument from the compared case above and gets 0:
        // false for the boolean (not outgoing, per the test's name), 486 instead of 200 as the
        // last argument (not connected), and a number starting 49 instead of a domestic one.
        assertEquals(0f, RateCalculator.compareRatesForCall(CarrierPlan.DocomoTypeSsValue, false, "09012345678", 95000, 200).getFirstCarrierRate(), 0f);
        assertEquals(0f, RateCalculator.compareRatesForCall(CarrierPlan.DocomoTypeSsValue, true, "09012345678", 95000, 486).getFirstCarrierRate(), 0f);
        assertEquals(0f, RateCalculator.compareRatesForCall(CarrierPlan.DocomoTypeSsValue, true, "4930123456", 95000, 200).getFirstCarrierRate(), 0f);
    }

    @Test
    public void purchaseWithTheStoreStandInLeavesTheItemNotOwnedUntilTheStoreListsIt() throws Exception {
        // With the default product profile, no purchase catalog is set, so the connector reports
        // it is not usable.
        assertFalse("the Beta product uses no purchases", PurchaseConnector.isAvailableForUse());
        Map<AGEphoneProfile.ProfileType, Object> product = new HashMap<>();
        // The catalog holds the transfer item under the id "transfer" plus its trial item.
        // `requestPurchase` and `setItemOwned` below use the same id.
        product.put(AGEphoneProfile.ProfileType.IN_APP_PURCHASE_ITEM_CATALOG_BUILDER, new PurchaseItemCatalogBuilder()
                .addTransferPurchaseItem("transfer").addTransferTrialPurchaseItem());
        loadProductProfile(product);
        InAppBillingServiceStandIn store = new InAppBillingServiceStandIn();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric's application shadow answers a bindService for this intent with `store`, so
        // the connector's billing connection reaches that object instead of a real store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);

        PurchaseConnector connector = connect();
        assertTrue(connector.isBillingSupported());
        // A fresh store lists nothing as owned, so the transfer item starts out not owned.
        assertFalse(connector.isItemOwned(PurchaseItemType.TRANSFER));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The purchase request returns false and does not unlock transfer: buying alone does not
        // make the item owned.
        assertFalse(connector.requestPurchase(activity, "transfer"));
        assertFalse(connector.isTransferUnlocked());
        // The connector is destroyed before a new one is made. Ownership is checked here on a new
        // connector, which reads the store's list while it initialises.
        connector.destroy();

        // Once the store lists "transfer", a newly connected connector sees it as owned and
        // transfer as unlocked.
        store.setItemOwned("transfer");
        connector = connect();
        assertTrue(connector.isItemOwned(PurchaseItemType.TRANSFER));
        assertTrue(connector.isTransferUnlocked());
        connector.destroy();
    }

    private static PurchaseConnector connect() throws InterruptedException {
        PurchaseConnector connector = new PurchaseConnector();
        // Polls up to 100 rounds. Each round idles the main looper, so posted callbacks such as
        // the service connection run, then sleeps 20 ms so work on other threads can progress.
        // That is about 2 s of sleeping at most.
        for (int i = 0; i < 100 && !connector.isFullyInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the calling test if initialisation has not finished within those rounds.
        assertTrue(connector.isFullyInitialized());
        return connector;
    }

    @Test
    @Config(shadows = ShadowFileBackupHelperBase.class)
    public void aRestoreBringsBackTheBackedUpSettingsDatabaseAndPreferences() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A marker preference is committed before the backup. Its key name "restored" is what the
        // last check finds in the restored preferences file.
        app.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit().putBoolean("restored", true).commit();
        // the app stopped (its settings database closed), as the backup service finds it
        ApplicationBase.applicationUserGotDeactivated(user, true);
        File database = app.getDatabasePath("SettingsAndTemplates");
        // The database's bytes are kept so the restored file can be compared byte for byte.
        byte[] settings = Files.readAllBytes(database.toPath());
        // The agent is created through Robolectric's controller, so it has an application context
        // when onBackup and onRestore run.
        BackupAgent agent = BackupAgentController.of(new AGEphoneBackupAgent()).create().get();
        ParcelFileDescriptor state = ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.parseMode("rw"));
        BackupDataOutput backup = BackupDataOutputFactory.newInstance();
        // There is no old state, so null is passed and the agent writes a full backup into the
        // output.
        agent.onBackup(null, backup, state);

        // The database file and the preferences are both removed, so the checks below can only
        // pass if the restore wrote them back.
        assertTrue(database.delete());
        app.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit().clear().commit();
        BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
        // Every entity the agent wrote to the backup output is copied, in order, into the restore
        // input.
        for (BackupDataEntity entity : shadowOf(backup).getEntities()) {
            restore.addEntity(entity);
        }
        agent.onRestore(restore.build(), 1, state);
        // The restored database must equal the saved bytes exactly.
        assertTrue(java.util.Arrays.equals(settings, Files.readAllBytes(database.toPath())));
        assertTrue(new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/application_settings.xml").toPath())).contains("restored"));
        // Reactivates the app, so the `@After` deactivation has an active user to end.
        ApplicationBase.applicationUserGotActivated(user);
    }

    @Test
    public void anExpiredVersionShowsTheNoticeAndEndsTheStart() {
        Map<AGEphoneProfile.ProfileType, Object> expired = new HashMap<>();
        expired.put(AGEphoneProfile.ProfileType.USE_EXPIRATION_DATE, true);
        // GregorianCalendar months count from 0, so month 0 is January. The date lies before the
        // test run, so the version counts as expired.
        expired.put(AGEphoneProfile.ProfileType.EXPIRATION_DATE, new GregorianCalendar(2020, 0, 1));
        loadProductProfile(expired);

        Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Clicking the negative button and then idling the main looper lets the posted finish run
        // before `isFinishing` is checked.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(starter.isFinishing());
    }
}
