/*
 * Robolectric tests of provisioning from a gateway. start() opens the settings tab through a
 * SettingsScreensTest instance, creates a profile from the "ntt_east" template and writes the
 * server object's address as that profile's domain. provision() opens that profile's quick
 * settings and waits for the dialog the gateway's answer brings. Each test then accepts the dialog
 * or reads its error, and checks the account values stored for the profile id. stop() destroys the
 * activities and stops the server.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.NTT.Provisioning.NttProvisioningServerStandIn;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import host.ShadowWifiNetworkConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** NTT LAN provisioning: the NTT profile's quick settings ask the gateway (its stand-in) named by the domain setting, and take its answer into the account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetworkConnection.class)
public class NttProvisioningTest {

    private final SettingsScreensTest screens = new SettingsScreensTest();
    private NttProvisioningServerStandIn server;
    private SettingsAccessor settings;
    private ProfileUniqueIdentifier id;

    @Before
    public void start() throws Exception {
        server = new NttProvisioningServerStandIn("sip.localhost", 0);
        screens.openSettingsTab();
        settings = ApplicationBase.getSettingsAccessor();
        // The profile is created but not activated. Every read below goes through its id, not
        // through the current profile.
        id = settings.createProfileDefinition("ntt_east", "NTT").getProfileUniqueId();
        ProfileSettings.ProfileSettingsUpdateCollection update = new ProfileSettings.ProfileSettingsUpdateCollection();
        // The domain is set to the server's address, so the quick settings send their request to
        // this server.
        update.addProfileSettingUpdate(id, settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN), server.getServerAddress());
        settings.writeSettingRegularValuesSynchronous(update);
    }

    @After
    public void stop() throws Exception {
        screens.closeActivities();
        server.stop();
    }

    /** Opens the profile's quick settings and waits for the dialog that the provisioning answer brings. */
    private AlertDialog provision() throws Exception {
        // The newest dialog is remembered first, so the loop can tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        SettingsSubView.showSettingsSubView(SettingsProfileRepository.getProfile(id).getQuickSettingsLayoutId(), id);
        // At most 20 settle rounds, each taking about a second or more. If no new dialog comes,
        // the old one is returned, and the cast fails if it is not an AlertDialog.
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == before; i++) {
            SettingsScreensTest.settle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void provisioningFillsTheAccountFromTheGatewaysAnswer() throws Exception {
        // The password contains '=', and it must come back unchanged.
        server.addExtension("3", "ntt-user", "se=cret");
        provision().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreensTest.settle();
        assertEquals("3", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_USER_ID));
        assertEquals("ntt-user", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
        assertEquals("se=cret", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_PASSWORD));
        // The domain ends up as "sip.localhost", not the address written in start(), so the answer
        // replaces the domain as well.
        assertEquals("sip.localhost", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_DOMAIN));
    }

    @Test
    public void answerWithoutRegistrarPortStillFillsTheAccount() throws Exception {
        server.addExtension("3", "ntt-user", "secret");
        // With regsv_port left out of the answer, the authentication id and the domain are still
        // written.
        server.omitFromExtensionData("regsv_port");
        provision().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreensTest.settle();
        assertEquals("ntt-user", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_AUTHENTICATION_ID));
        assertEquals("sip.localhost", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_DOMAIN));
    }

    @Test
    public void noFreeExtensionShowsItsErrorAndWritesNothing() throws Exception {
        // No extension was added, so the gateway has no free slot. The user id stays empty and the
        // domain keeps the address written in start().
        AlertDialog error = provision();
        assertEquals(error.getContext().getString(R.string.ntt_provisioning_error_no_free_slots), shadowOf(error).getMessage().toString());
        assertEquals("", settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_USER_ID));
        assertEquals(server.getServerAddress(), settings.readProfileStringValue(id, ProfileSettingPath.ACCOUNT_DOMAIN));
    }
}
