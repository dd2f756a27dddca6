package com.allaza.AGEphone.Activity.UserInterface.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.EditTextSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneBeta.AGEphoneBetaActivity;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The settings screens as the main activity's settings tab shows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private AGEphone main;
    private SettingsAccessor settings;

    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        CountDownLatch backgroundTasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(backgroundTasksDone::countDown);
        backgroundTasksDone.await(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void openSettingsTab() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SipService.class));
        Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
        settle();
        settings = ApplicationBase.getSettingsAccessor();
        // no slide animations between the screens (Robolectric's animation runner would not end them)
        settings.writeGlobalValue(GlobalSettingPath.GENERAL_PERFORMANCE_MODE, "LOW_PERFORMANCE");
        starter.findViewById(R.id.EulaViewAccept).performClick();
        settle();
        Intent next = shadowOf(starter).getNextStartedActivity();
        main = Robolectric.buildActivity(AGEphoneBetaActivity.class, next).setup().get();
        settle();
        UserInterface.openView(CustomTabHost.TabType.SETTINGS);
        settle();
    }

    @Test
    public void accountScreenShowsTheProfileAndSavesAChange() throws Exception {
        SettingsSubView account = SettingsSubView.showSettingsSubView(R.layout.view_settings_edit_account);
        settle();
        EditText domain = ((EditTextSettingWidget) account.getSettingWidget(settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN))).getTextView();
        assertEquals(settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN), domain.getText().toString());
        domain.setText("sip.localhost");
        account.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        assertEquals("sip.localhost", settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN));
    }
}
