/*
 * Robolectric tests of the settings screens. Each test opens a screen with
 * SettingsSubView.showSettingsSubView, changes its widgets, presses HeaderDoneButton and reads the
 * stored values back through SettingsAccessor. openSettingsTab goes from the launcher through the
 * EULA into AGEphoneBetaActivity and its settings tab. Low performance mode is written before the
 * main activity starts. closeActivities brings down every controller in `started`. settle() is
 * package-private, and NttProvisioningTest uses it together with these two methods.
 * currentScreen() reads the settings view's current sub view to check where a button led.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SeekbarSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SpinnerSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.EditTextSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTemplateRepository;
import com.allaza.AGEphone.NTT.RateCompare.RateCompareActivity;
import com.allaza.AGEphoneBeta.AGEphoneBetaActivity;
import com.allaza.AGEphoneLibraryBase.R;

import host.PlayServicesStandIn;
import host.ShadowCountryGeocoder;
import host.ShadowGoogleSignatureVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screens as the main activity's settings tab shows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final List<ActivityController<?>> started = new ArrayList<>();
    private AGEphone main;
    private SettingsAccessor settings;

    /**
     * Same waiting as StartTest's settle: about a second of looper rounds with real sleeps, then a
     * task on the serial AsyncTask executor is used to wait for every task queued before it.
     */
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
        // Binding to SipService fails, so none of these tests runs with a SIP service.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SipService.class));
        ActivityController<Starter> starterController = Robolectric.buildActivity(Starter.class).setup();
        started.add(starterController);
        Starter starter = starterController.get();
        settle();
        settings = ApplicationBase.getSettingsAccessor();
        // no slide animations between the screens (Robolectric's animation runner would not end them)
        settings.writeGlobalValue(GlobalSettingPath.GENERAL_PERFORMANCE_MODE, "LOW_PERFORMANCE");
        // Low performance mode is stored before the EULA is accepted, so the main activity built
        // below starts with it.
        starter.findViewById(R.id.EulaViewAccept).performClick();
        settle();
        Intent next = shadowOf(starter).getNextStartedActivity();
        ActivityController<AGEphoneBetaActivity> mainController = Robolectric.buildActivity(AGEphoneBetaActivity.class, next).setup();
        started.add(mainController);
        main = mainController.get();
        settle();
        UserInterface.openView(CustomTabHost.TabType.SETTINGS);
        settle();
    }

    @After
    public void closeActivities() throws Exception {
        // the application stops a while after its last activity, so the next test starts it afresh
        for (ActivityController<?> controller : started) {
            // Pause, stop, destroy, in the platform's order, for each controller in build order.
            controller.pause().stop().destroy();
        }
        settle();
        // Lets delayed messages posted during teardown fire before the next test starts.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    @Test
    public void accountScreenShowsTheProfileAndSavesAChange() throws Exception {
        SettingsSubView account = SettingsSubView.showSettingsSubView(R.layout.view_settings_edit_account);
        settle();
        // Widgets are looked up by indexed setting path. The text field must start with the
        // current profile's stored domain.
        EditText domain = ((EditTextSettingWidget) account.getSettingWidget(settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN))).getTextView();
        assertEquals(settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN), domain.getText().toString());
        domain.setText("sip.localhost");
        // Done validates the fields and writes them. The stored domain changes only after this
        // press.
        account.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        assertEquals("sip.localhost", settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN));
    }

    @Test
    public void aRefusedValueShowsItsErrorAndTheScreenStays() throws Exception {
        SettingsSubView account = SettingsSubView.showSettingsSubView(R.layout.view_settings_edit_account);
        settle();
        ((EditTextSettingWidget) account.getSettingWidget(settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN))).getTextView()
                .setText(new String(new char[256]).replace('\0', 'a'));
        // A domain of 256 'a' characters is refused. The dialog is titled with user_input_error,
        // and its message starts with the field's label and the value.
        account.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.user_input_error), shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Domain: aaa"));
        assertSame(account, currentScreen());
        // The screen stays open, and the stored domain is still the empty value the profile
        // started with, so nothing was written.
        assertEquals("", settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN));
    }

    /** Quick settings that fail their check stay open when the user applies them and leaves. */
    @Test
    public void refusedQuickSettingsStayOpenOnApplyAndLeave() throws Exception {
        SettingsSubView quick = SettingsSubView.showSettingsSubView(R.layout.view_settings_quick);
        settle();
        ((EditText) quick.findViewById(R.id.EditAccountDomain)).setText(new String(new char[256]).replace('\0', 'a'));
        // Done with the refused domain brings up a dialog. Its positive button, which applies and
        // leaves, must leave the quick settings screen open.
        quick.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertSame(quick, currentScreen());
    }

    private static SettingsView.SettingsSubViewInterface currentScreen() {
        // The first getSettingsView() gives the UserInterface's settings tab, and the second gives
        // its inner settings view.
        return UserInterface.getSettingsView().getSettingsView().getCurrentSettingSubView();
    }

    @Test
    public void aDialingRuleIsAddedEditedAndDeleted() throws Exception {
        SettingsSubView rules = SettingsSubView.showSettingsSubView(R.layout.view_settings_dialing_rules);
        settle();
        ListView list = rules.findViewById(R.id.DialingRulesList);
        // The count is taken before adding, so the new rule ends up at index `count`.
        int count = list.getAdapter().getCount();

        rules.findViewById(R.id.NewDialingRuleButton).performClick();
        settle();
        SettingsSubView rule = (SettingsSubView) currentScreen();
        ((EditText) rule.findViewById(R.id.RuleName)).setText("Office");
        ((EditText) rule.findViewById(R.id.StringComparisonText)).setText("0049");
        // Saving returns to the rules list and already increments DIALING_RULES_COUNT.
        rule.findViewById(R.id.SaveButton).performClick();
        settle();
        assertSame(rules, currentScreen());
        assertEquals(count + 1, settings.readCurrentProfileIntValue(ProfileSettingPath.DIALING_RULES_COUNT));
        // Adapter items are Pairs whose second element is the rule's name.
        assertEquals("Office", ((Pair<?, ?>) list.getAdapter().getItem(count)).second);

        // getView with a null convertView inflates a fresh row for index `count`. Its Edit button
        // works even if that row is not on screen.
        list.getAdapter().getView(count, null, list).findViewById(R.id.Edit).performClick();
        settle();
        rule = (SettingsSubView) currentScreen();
        assertEquals("Office", ((EditText) rule.findViewById(R.id.RuleName)).getText().toString());
        ((EditText) rule.findViewById(R.id.RuleName)).setText("Home");
        // On the rule screen, Done saves the edited name too, and the list shows "Home" at the
        // same index.
        rule.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        assertEquals("Home", ((Pair<?, ?>) list.getAdapter().getItem(count)).second);

        list.getAdapter().getView(count, null, list).findViewById(R.id.Delete).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After the delete is confirmed, the adapter's count is back to the original.
        assertEquals(count, list.getAdapter().getCount());
        rules.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        // After the list's Done, the stored rule count is back to the original as well.
        assertEquals(count, settings.readCurrentProfileIntValue(ProfileSettingPath.DIALING_RULES_COUNT));
    }

    /** A ringtone picker that answers OK without a ringtone leaves the rule's ringtone button working. */
    @Test
    public void theRuleRingtoneButtonWorksAfterThePickerReturnedNoRingtone() throws Exception {
        SettingsSubView rules = SettingsSubView.showSettingsSubView(R.layout.view_settings_dialing_rules);
        settle();
        rules.findViewById(R.id.NewDialingRuleButton).performClick();
        settle();
        View ringtone = ((SettingsSubView) currentScreen()).findViewById(R.id.SelectRingtone);
        ringtone.performClick();
        // The picker answers RESULT_OK with an empty intent, so no ringtone is chosen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        settle();
        // A second press must still start the system ringtone picker.
        ringtone.performClick();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(main).getNextStartedActivity().getAction());
    }

    private String wifiCodec(int position) throws Exception {
        // Reads the Wi-Fi codec list entry at `position` in the current profile.
        return settings.readCurrentProfileStringValue(settings.getIndexedPath(ProfileSettingPath.MEDIA_WIFI_CODEC_LIST_ENTRY, position));
    }

    private static void touch(View view, int action, View row) {
        // The event goes to x 1 and to the vertical middle of `row`. getTop() is relative to the
        // list, so the point is in the list's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, row.getTop() + row.getHeight() / 2, 0));
    }

    @Test
    public void codecPrioritiesAreReorderedByDragAndDrop() throws Exception {
        String first = wifiCodec(0);
        String second = wifiCodec(1);
        SettingsSubView codecs = SettingsSubView.showSettingsSubView(R.layout.view_settings_codec_priorities);
        settle();
        ListView list = codecs.findViewById(R.id.SettingsCodecsViewList);
        // A drag from row 0 to row 1 swaps the first two codecs. Done then stores the new order.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));
        codecs.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        assertEquals(second, wifiCodec(0));
        assertEquals(first, wifiCodec(1));
    }

    private static View viewWithText(View view, String text) {
        // Depth-first, pre-order search: the first TextView whose text matches is returned. It
        // returns null when none matches, and callers use the result directly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aProfileIsCreatedFromATemplateInTheNewProfileView() throws Exception {
        SettingsSubView profiles = SettingsSubView.showSettingsSubView(R.layout.view_settings_profiles_management);
        settle();
        ListView list = profiles.findViewById(R.id.SettingsProfilesList);
        // The last row of the profile list is the new-profile row, and clicking it opens the
        // template dialog.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        settle();
        String templateName = SettingsTemplateRepository.getTemplate("isp050").getTemplateName();
        View template = viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), templateName);
        // The template's name text may not itself take clicks, so the search climbs to the nearest
        // ancestor that has a click listener.
        while (!template.hasOnClickListeners()) {
            template = (View) template.getParent();
        }
        template.performClick();
        settle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.ProfileName)).setText("Office");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ProfileDefinition created = null;
        // The loop keeps the last definition named "Office". If none exists, `created` stays null
        // and the assertion throws.
        for (ProfileDefinition definition : settings.readProfileDefinitions().values()) {
            created = "Office".equals(definition.getProfileNameByUser()) ? definition : created;
        }
        assertEquals("isp050", created.getTemplateId());
    }

    /** The profile list's last row reads New profile; its options button, hidden in a release build, is a view of its own. */
    @Test
    public void theNewProfileRowShowsItsText() throws Exception {
        SettingsSubView profiles = SettingsSubView.showSettingsSubView(R.layout.view_settings_profiles_management);
        settle();
        ListView list = profiles.findViewById(R.id.SettingsProfilesList);
        // isShown() needs the view and all its ancestors to be visible, so a text hidden with its
        // options button would fail here.
        assertTrue(viewWithText(list.getChildAt(list.getChildCount() - 1), main.getString(R.string.new_profile_button)).isShown());
    }

    private static String shownText(Spinner spinner) {
        // The spinner's selected view is taken to be a TextView showing the chosen word.
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    /** The media screens show echo cancellation and the audio source in words and save the setting's own value; a heading names the recording's group. */
    @Test
    public void mediaSettingsShowWordsAndSaveTheSameValues() throws Exception {
        SettingsSubView media = SettingsSubView.showSettingsSubView(R.layout.view_settings_media);
        settle();
        assertEquals(main.getString(R.string.answering_machine),
                ((TextView) media.findViewById(R.id.SettingsMediaViewAnsweringMachineMessageRecordingTitle)).getText().toString());
        Spinner echo = ((SpinnerSettingWidget) media.findViewById(R.id.SettingsMediaViewEchoCancellationTypeSpinner)).getSpinner();
        // The device's default: it has no platform echo canceler, so the WebRTC one.
        assertEquals("WebRTC", shownText(echo));
        // The word at position 2 and the value saved for it differ in case. This shows that the
        // word shown and the value stored are kept apart.
        echo.setSelection(2);
        settle();
        assertEquals("Speex", shownText(echo));
        media.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        assertEquals("SPEEX", settings.readGlobalStringValue(GlobalSettingPath.MEDIA_ECHO_CANCELLATION_TYPE));

        SettingsSubView detailed = SettingsSubView.showSettingsSubView(R.layout.view_settings_media_detailed);
        settle();
        assertEquals("Voice communication", shownText(((SpinnerSettingWidget) detailed.findViewById(R.id.AudioSourceForOpenSl)).getSpinner()));
    }

    /** The info button beside Ready mode shows its sign whole in its button and opens the explanation. */
    @Test
    public void readyModeInfoButtonShowsItsSignWholeAndExplains() throws Exception {
        SettingsSubView general = SettingsSubView.showSettingsSubView(R.layout.view_settings_general);
        settle();
        ImageButton info = general.findViewById(R.id.ReadyModeWidgetCollection).findViewById(R.id.ExplanationBarButton);
        // The drawable's intrinsic width and height must each fit inside the button's laid-out
        // size, so the sign is shown whole.
        assertTrue(info.getDrawable().getIntrinsicWidth() <= info.getWidth() && info.getDrawable().getIntrinsicHeight() <= info.getHeight());
        info.performClick();
        settle();
        assertEquals(main.getString(R.string.ready_mode_dialog_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // the general screen's hints go with the screen, so later tests find only their own
        ShadowDialog.getLatestDialog().dismiss();
        general.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
    }

    /** Codec properties show the Speex quality and save the value the user slides to. */
    @Test
    public void codecPropertiesShowTheValueAndSaveAChange() throws Exception {
        SettingsSubView properties = SettingsSubView.showSettingsSubView(R.layout.view_settings_codec_properties);
        settle();
        SeekbarSettingWidget quality = (SeekbarSettingWidget) properties.getSettingWidget(settings.getIndexedPath(GlobalSettingPath.MEDIA_CODEC_SPEEX_QUALITY));
        // The widget's last child is the value label, and the child before it is the SeekBar.
        TextView shown = (TextView) quality.getChildAt(quality.getChildCount() - 1);
        assertEquals(String.valueOf(settings.readGlobalIntValue(GlobalSettingPath.MEDIA_CODEC_SPEEX_QUALITY)), shown.getText().toString());
        // the user slides to quality 9 (the seekbar runs from the minimum, 0)
        quality.onProgressChanged((SeekBar) quality.getChildAt(quality.getChildCount() - 2), 9, true);
        assertEquals("9", shown.getText().toString());
        properties.findViewById(R.id.HeaderDoneButton).performClick();
        settle();
        // Done stores 9, the value the label showed.
        assertEquals(9, settings.readGlobalIntValue(GlobalSettingPath.MEDIA_CODEC_SPEEX_QUALITY));
    }

    /** With hints on, the detailed settings show their hint each time they open. */
    @Test
    public void detailsOpenAgainWithHintsOnAndShowTheirHint() throws Exception {
        QuickInfoManager.userWantsToSeeQuickInfoItems(main);
        // Hints are turned on before the loop and off again after it.
        QuickInfoManager.updateCurrentEnabledState(true);
        // Two rounds: the hint must appear on the second opening as well, not only the first.
        for (int i = 0; i < 2; i++) {
            SettingsSubView details = SettingsSubView.showSettingsSubView(R.layout.view_settings_details);
            settle();
            assertTrue(((ViewGroup) main.findViewById(R.id.QuickInfoLayer)).getChildCount() > 0);
            details.findViewById(R.id.HeaderDoneButton).performClick();
            settle();
        }
        QuickInfoManager.userDoesNotWantToSeeFurtherQuickInfoItems(main);
    }

    /** With the Japanese locale an NTT West profile's settings offer Compare rates, which opens the last months' rates. */
    @Test
    public void nttWestProfileComparesRatesWithTheJapaneseLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, so the old default is restored in finally, even when an
        // assertion fails.
        Locale.setDefault(Locale.JAPAN);
        try {
            // The new profile from the "ntt_west" template is made the active one.
            SettingsProfileRepository.activateProfile(settings.createProfileDefinition("ntt_west", "West").getProfileUniqueId(), true);
            // Leaving the settings tab and opening it again lets the tab show the newly active
            // profile's buttons.
            UserInterface.openView(CustomTabHost.TabType.DIALPAD);
            settle();
            UserInterface.openView(CustomTabHost.TabType.SETTINGS);
            settle();
            viewWithText(main.findViewById(R.id.DynamicButtons), main.getString(R.string.rates_compare)).performClick();
            Intent compare = shadowOf(main).getNextStartedActivity();
            ActivityController<RateCompareActivity> controller = Robolectric.buildActivity(RateCompareActivity.class, compare).setup();
            started.add(controller);
            // The rate activity is built from the intent the button started, and its info layout
            // must hold three children.
            assertEquals(3, ((ViewGroup) controller.get().findViewById(R.id.NttRateCompareInfoWrapLayout)).getChildCount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Opens the new-profile view's template dialog and gives the heading of the group that holds the template. */
    private String templateGroupHeading(String templateId) throws Exception {
        SettingsSubView profiles = SettingsSubView.showSettingsSubView(R.layout.view_settings_profiles_management);
        settle();
        ListView list = profiles.findViewById(R.id.SettingsProfilesList);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        settle();
        View group = viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                SettingsTemplateRepository.getTemplate(templateId).getTemplateName());
        // Climbs from the template's name to the ContentSwitcher that holds it. That group's
        // heading is the sibling just before it in their parent.
        while (group.getId() != R.id.ContentSwitcher) {
            group = (View) group.getParent();
        }
        ViewGroup groups = (ViewGroup) group.getParent();
        View heading = groups.getChildAt(groups.indexOfChild(group) - 1);
        // The dialog is dismissed before returning, so the next call finds its own dialog as the
        // newest.
        ShadowDialog.getLatestDialog().dismiss();
        return ((TextView) heading.findViewById(R.id.GroupName)).getText().toString();
    }

    @Test
    public void japaneseProvidersAreTheCurrentCountrysGroupInJapanAndOtherCountriesElsewhere() throws Exception {
        // With "JP" stored as the location, "ntt_east" is listed under that country's heading and
        // "standard_sip_server" under the worldwide heading. With "DE", "brastel" falls under
        // other countries.
        settings.writeGlobalValue(GlobalSettingPath.CURRENT_LOCATION_ISO_CODE, "JP");
        assertEquals("Providers in JP", templateGroupHeading("ntt_east"));
        assertEquals("Providers worldwide", templateGroupHeading("standard_sip_server"));
        settings.writeGlobalValue(GlobalSettingPath.CURRENT_LOCATION_ISO_CODE, "DE");
        assertEquals("Providers in other countries", templateGroupHeading("brastel"));
    }

    @Test
    @Config(shadows = {PlayServicesStandIn.ShadowBootedApplication.class, ShadowGoogleSignatureVerifier.class,
            ShadowCountryGeocoder.class}, instrumentedPackages = "com.google.android.gms.common.GoogleSignatureVerifier")
    public void getCurrentCountryStoresTheCountryOfTheDevicesLocation() throws Exception {
        // Hints are turned off first, so none is shown over the general screen.
        QuickInfoManager.userDoesNotWantToSeeFurtherQuickInfoItems(RuntimeEnvironment.getApplication());
        SettingsSubView general = SettingsSubView.showSettingsSubView(R.layout.view_settings_general);
        settle();
        // Each press stores the country code for the location set just before it: "JP" after the
        // first and "DE" after the second, as the assertions require.
        PlayServicesStandIn.location(35.68, 139.69);
        general.findViewById(R.id.GetCurrentCountryButton).performClick();
        settle();
        assertEquals("JP", settings.readGlobalStringValue(GlobalSettingPath.CURRENT_LOCATION_ISO_CODE));
        PlayServicesStandIn.location(52.52, 13.40);
        general.findViewById(R.id.GetCurrentCountryButton).performClick();
        settle();
        assertEquals("DE", settings.readGlobalStringValue(GlobalSettingPath.CURRENT_LOCATION_ISO_CODE));
    }
}
