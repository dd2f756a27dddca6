/*
 * Robolectric tests of the settings layer as ApplicationBase starts it when a user is activated.
 * Each test activates an empty user interface and takes the shared SettingsAccessor; @After
 * deactivates it, and restart() repeats the pair to show which values come back from storage. The
 * tests read template and global defaults, write global and profile values and watch listener
 * calls, and check persistence through a freshly initialized accessor. They also create, clone and
 * delete profiles, confirm that refused writes leave stored values unchanged, and exercise dialing
 * rules, fallback for an unknown general-setting choice, template entry collections, transaction
 * rollback, third-party XML parsing and upgrade handling.
 */
package com.allaza.AGEphone.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Settings.Database.Entries.DuplicateEntryException;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseInnerTransaction;
import com.allaza.AGEphone.Settings.Database.Transaction.SettingsDatabaseTransactionCollection;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphone.Settings.XML.ThirdPartySettingsParser;
import com.allaza.AGEphone.Settings.XML.XMLGlobalSettingsAndProfileSettingsResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings core as ApplicationBase starts it: database filled from the XML, reads, writes, profiles, checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccessorTest {

    /**
     * An empty implementation; the same instance is passed to both activation and deactivation.
     */
    private final ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
    };
    private SettingsAccessor settings;

    @Before
    public void start() {
        ApplicationBase.applicationUserGotActivated(user);
        // Fetched after activation, so each test and each restart() uses the accessor of the
        // current activation.
        settings = ApplicationBase.getSettingsAccessor();
    }

    @After
    public void stop() {
        ApplicationBase.applicationUserGotDeactivated(user, true);
    }

    /**
     * Reads made after this come from a newly started settings core, showing what was stored
     * rather than what was held in memory.
     */
    private void restart() {
        stop();
        start();
    }

    @Test
    public void firstStartFillsDatabaseFromXmlAndCurrentProfileReadsTemplateValues() throws Exception {
        ProfileDefinition profile = settings.readProfileDefinitions().get(settings.readCurrentProfileUniqueId());
        // A fresh database gives the current profile the standard_sip_server template, and its
        // values are that template's, such as SIP port 5060.
        assertEquals("standard_sip_server", profile.getTemplateId());
        assertEquals(5060, settings.readCurrentProfileIntValue(ProfileSettingPath.SIP_PORT));
        // The codec path is a format string; replacing %d with * makes a wildcard path, and
        // getIndexedPath then fills the * with index 1, so the read returns the codec name at
        // index 1, pcmu.
        assertEquals("pcmu", settings.readCurrentProfileStringValue(settings.getIndexedPath(ProfileSettingPath.MEDIA_WIFI_CODEC_NAME_FORMAT_STRING.getPath().replace("%d", "*"), new int[]{1})));
        // Global settings have defaults too: display orientation reads PORTRAIT.
        assertEquals("PORTRAIT", settings.readGlobalStringValue(GlobalSettingPath.GENERAL_DISPLAY_ORIENTATION));
    }

    @Test
    public void writtenValuesPersistAndInformListeners() throws Exception {
        final List<String> changes = new ArrayList<>();
        // The listener is registered for the ringing timeout only, so the profile write below adds
        // nothing to changes.
        settings.registerSpecificGlobalSettingChangeListener(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS, new SettingsAccessor.GlobalSettingChangeListener() {
            @Override
            public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry oldEntry, GlobalSettingsDatabaseEntry newEntry, int changesetId) {
                changes.add(changeType + " " + newEntry.getPath().getPathAsString() + "=" + newEntry.getValue());
            }
        });
        settings.writeGlobalValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS, 30);
        ProfileSettings.ProfileSettingsUpdateCollection profileUpdate = new ProfileSettings.ProfileSettingsUpdateCollection();
        profileUpdate.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN), "sip.localhost");
        settings.writeSettingRegularValuesSynchronous(profileUpdate);
        // Exactly one entry is expected, built as change type, path and new value.
        assertEquals("[UPDATED GlobalSettings/General/RingingTimeoutInSeconds=30]", changes.toString());

        // A second accessor initialized on the same application reads from the database, so these
        // values prove the writes were stored and not only cached.
        SettingsAccessor reopened = new SettingsAccessor(RuntimeEnvironment.getApplication());
        reopened.initialize(RuntimeEnvironment.getApplication());
        assertEquals(30, reopened.readGlobalIntValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS));
        assertEquals("sip.localhost", reopened.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN));
    }

    @Test
    public void profilesAreCreatedFromTemplateClonedAndDeleted() throws Exception {
        // Counts below are taken relative to this baseline, since a fresh database already holds
        // profiles.
        int profileCount = settings.readProfileDefinitions().size();
        ProfileDefinition created = settings.createProfileDefinition("isp050", "Office");
        ProfileUniqueIdentifier createdId = created.getProfileUniqueId();
        assertEquals("isp050", settings.readProfileDefinitions().get(createdId).getTemplateId());
        // A profile created from the isp050 template starts with an empty account domain.
        assertEquals("", settings.readProfileStringValue(createdId, ProfileSettingPath.ACCOUNT_DOMAIN));

        ProfileSettings.ProfileSettingsUpdateCollection update = new ProfileSettings.ProfileSettingsUpdateCollection();
        update.addProfileSettingUpdate(createdId, settings.getIndexedPath(ProfileSettingPath.ACCOUNT_USER_ID), "alice");
        settings.writeSettingRegularValuesSynchronous(update);
        // The clone copies the user id written just before into the created profile.
        ProfileDefinition clone = settings.cloneProfileDefinition(created, "Office copy");
        assertEquals("alice", settings.readProfileStringValue(clone.getProfileUniqueId(), ProfileSettingPath.ACCOUNT_USER_ID));
        // Creating and cloning each add one profile, two in all.
        assertEquals(profileCount + 2, settings.readProfileDefinitions().size());

        // The deleted clone disappears from the definitions at once; after restart() the count is
        // baseline plus one, and the created profile still has its user id, so deletion and the
        // written value were both stored.
        settings.deleteProfileDefinition(clone);
        assertFalse(settings.readProfileDefinitions().containsKey(clone.getProfileUniqueId()));
        restart();
        assertEquals(profileCount + 1, settings.readProfileDefinitions().size());
        assertEquals("alice", settings.readProfileStringValue(createdId, ProfileSettingPath.ACCOUNT_USER_ID));
    }

    @Test
    public void validityRulesRefuseBadValuesAndKeepTheStoredOnes() throws Exception {
        // Both values are read before the refused writes and compared at the end.
        int timeout = settings.readGlobalIntValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS);
        String domain = settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN);
        try {
            // The test treats 601 as out of range for the ringing timeout and expects the write to
            // be refused.
            settings.writeGlobalValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS, 601);
            fail("out of range");
        } catch (ValidityCheckFailedExceptionCollection expected) {
        }
        try {
            // SIDEWAYS is not a valid orientation value, so the write is refused.
            settings.writeGlobalValue(GlobalSettingPath.GENERAL_DISPLAY_ORIENTATION, "SIDEWAYS");
            fail("not a valid value");
        } catch (ValidityCheckFailedExceptionCollection expected) {
        }
        ProfileSettings.ProfileSettingsUpdateCollection update = new ProfileSettings.ProfileSettingsUpdateCollection();
        // A new char[256] holds only null characters; replace turns them into 256 letters a, a
        // domain that is refused as too long.
        update.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.ACCOUNT_DOMAIN), new String(new char[256]).replace('\0', 'a'));
        try {
            settings.writeSettingRegularValuesSynchronous(update);
            fail("too long");
        } catch (ValidityCheckFailedExceptionCollection expected) {
        }
        try {
            // The new profile reuses the current profile's name, which must be unique.
            settings.createProfileDefinition("standard_sip_server", settings.readProfileDefinitions().get(settings.readCurrentProfileUniqueId()).getProfileNameByUser());
            fail("name not unique");
        } catch (Exception expected) {
            // The exception type is checked only by the prefix of its simple name, so either a
            // single validity failure or a collection of them passes.
            assertTrue(expected.getClass().getSimpleName(), expected.getClass().getSimpleName().startsWith("ValidityCheckFailed"));
        }
        // Both refused writes left the stored values unchanged.
        assertEquals(timeout, settings.readGlobalIntValue(GlobalSettingPath.GENERAL_RINGING_TIMEOUT_IN_SECONDS));
        assertEquals(domain, settings.readCurrentProfileStringValue(ProfileSettingPath.ACCOUNT_DOMAIN));
    }

    /** A dialing rule that sends numbers beginning with the given digits through this app. */
    private static CurrentDialingRule.DialingRuleData rule(int index, String name, String beginning) {
        // The rule uses a string comparison with BEGINS_WITH on the given digits; the digit-count
        // and regular-expression conditions get EQUALS 0 and an empty pattern.
        return new CurrentDialingRule.DialingRuleData(index, name, CurrentDialingRule.DialBehavior.AGEPHONE, "", SipTypes.AutoAnswerMode.NONE,
                CurrentDialingRule.ConditionType.STRING_COMPARISON, new CurrentDialingRule.DigitCountCondition(CurrentDialingRule.DigitCountOperator.EQUALS, 0),
                new CurrentDialingRule.StringComparisonCondition(CurrentDialingRule.StringComparisonOperator.BEGINS_WITH, beginning),
                new CurrentDialingRule.RegularExpressionCondition(""));
    }

    /** The dialing rules of a profile that is not the current one are loaded up to that profile's own rule count. */
    @Test
    public void anotherProfilesDialingRulesAreLoadedByItsOwnRuleCount() throws Exception {
        ProfileUniqueIdentifier current = settings.readCurrentProfileUniqueId();
        // A second profile, so that rules exist for two profiles at once.
        ProfileUniqueIdentifier office = settings.createProfileDefinition("standard_sip_server", "Office").getProfileUniqueId();
        ProfileSettings.ProfileSettingsUpdateCollection update = new ProfileSettings.ProfileSettingsUpdateCollection();
        // The current profile gets two rules and the office profile one, all in one update
        // collection, with each profile's rule count set to match.
        CurrentDialingRule.fillSettingDataForDatabaseUpdate(settings, current, update, rule(0, "Abroad", "00"));
        CurrentDialingRule.fillSettingDataForDatabaseUpdate(settings, current, update, rule(1, "Mobile", "090"));
        CurrentDialingRule.fillSettingDataForDatabaseUpdate(settings, office, update, rule(0, "Office", "03"));
        update.addOrReplaceProfileSettingUpdate(current, settings.getIndexedPath(ProfileSettingPath.DIALING_RULES_COUNT), 2);
        update.addOrReplaceProfileSettingUpdate(office, settings.getIndexedPath(ProfileSettingPath.DIALING_RULES_COUNT), 1);
        settings.writeSettingRegularValuesSynchronous(update);

        // Loading by the office profile's id yields only its own rule: a count of 1, and rule 0
        // named Office, not the current profile's two rules.
        CurrentDialingRules.DialingRules officeRules = new CurrentDialingRules.DialingRules(settings, office);
        assertEquals(1, officeRules.getCount());
        assertEquals("Office", officeRules.getDialingRuleName(0));
    }

    /** A stored general setting that names no known choice (e.g. one an older version knew) gives that setting's default. */
    @Test
    public void anUnknownStoredChoiceInTheGeneralSettingsGivesItsDefault() throws Exception {
        GlobalSettings.GlobalSettingsResultCollection stored = new GlobalSettings.GlobalSettingsResultCollection();
        for (GlobalSettings.GlobalSettingsValue value : settings.readGlobalSettingRegularValues()) {
            // Copies every stored global value except the one whose path ends in /AddressBookMode,
            // which is replaced by PHONEBOOK.
            stored.addGlobalSettingResult(value.getPath(), value.getPath().getPathAsString().endsWith("/AddressBookMode") ? "PHONEBOOK" : value.getValue());
        }
        // Built from that copy, the general settings report DEVICE for the address book mode.
        assertEquals(SipGeneralSettings.AddressBookMode.DEVICE, new CurrentGeneralSettings(settings, stored, null).getAddressBookMode());
    }

    /** A template's settings answer by template and path as by their key: a second entry for one setting is refused and the first stays; clearing empties both. */
    @Test
    public void templateSettingsAnswerAlikeByTemplateAndPathAndByKey() throws Exception {
        // A collection of its own, separate from the settings database.
        TemplateSettingsDatabaseEntryCollection templates = new TemplateSettingsDatabaseEntryCollection();
        IndexedPath port = settings.getIndexedPath(ProfileSettingPath.SIP_PORT);
        templates.addEntry(new TemplateSettingsDatabaseEntry(-1, "isp050", port, "5060"));
        try {
            // A second entry for the same template and path, even with a different value, is
            // refused with DuplicateEntryException.
            templates.addEntry(new TemplateSettingsDatabaseEntry(-1, "isp050", port, "5070"));
            fail("the setting is there already");
        } catch (DuplicateEntryException expected) {
        }
        // The first entry's value, 5060, is kept and found both by template and path and by the
        // key from createUniqueKey.
        assertEquals("5060", templates.getEntry("isp050", port).getValue());
        assertEquals("5060", templates.getEntry(TemplateSettingsDatabaseEntry.createUniqueKey("isp050", port)).getValue());
        // After clear, the template has no settings left, so getTemplateSettings throws
        // EntryNotFoundException.
        templates.clear();
        try {
            templates.getTemplateSettings("isp050");
            fail("cleared");
        } catch (EntryNotFoundException expected) {
        }
    }

    /** A transaction that fails and is rolled back fails the run of its collection, so the caller learns the writes were lost. */
    @Test
    public void aRolledBackTransactionFailsItsCollectionsRun() {
        SettingsDatabaseTransactionCollection writes = new SettingsDatabaseTransactionCollection(RuntimeEnvironment.getApplication(), SettingsDatabaseTypes.OperationMode.NORMAL);
        // The single transaction targets the global settings table, and its onRun throws a
        // consistency exception.
        writes.addTransaction(new SettingsDatabaseInnerTransaction() {
            @Override
            protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
                return SettingsDatabaseTypes.DatabaseTable.GLOBAL_SETTINGS;
            }

            @Override
            protected void onRun() {
                throw new SettingsDatabaseException(SettingsDatabaseException.DatabaseExceptionType.CONSISTENCY_EXCEPTION);
            }
        });
        try {
            // run() must pass the SettingsDatabaseException on to the caller.
            writes.run();
            fail("rolled back");
        } catch (SettingsDatabaseException expected) {
        }
    }

    /** A third party's settings update may empty a list; the list's count is then 0. */
    @Test
    public void aThirdPartyUpdateWithAnEmptyListGivesACountOfZero() throws Exception {
        ProfileUniqueIdentifier current = settings.readCurrentProfileUniqueId();
        // The XML names the current profile by its identifier and gives Park an empty ParkSlots
        // element.
        XMLGlobalSettingsAndProfileSettingsResult update = new ThirdPartySettingsParser().parseFromString(
                "<ApplicationSettings><Profile id=\"" + current + "\"><Park><ParkSlots/></Park></Profile></ApplicationSettings>");
        // The count comes back as the string 0, not as a missing value.
        assertEquals("0", update.getProfileValues().getValue(current, settings.getIndexedPath(ProfileSettingPath.PARK_SLOT_COUNT)));
    }

    /** An upgrade from settings stored by an older version (1.5) keeps the profiles. */
    @Test
    public void anUpgradeFromAnOlderVersionKeepsTheProfiles() throws Exception {
        // Created before stop(), so the profile is in stored settings when the upgrade runs.
        ProfileUniqueIdentifier created = settings.createProfileDefinition("isp050", "Office").getProfileUniqueId();
        stop();
        // The last version and the last handled upgrade target are set to the same number, and the
        // upgrade is marked not yet handled; commit writes them synchronously so the reinitialize
        // below reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(UpgradeManager.SHARED_PREFERENCES_IDENTIFIER, 0).edit()
                .putInt(UpgradeManager.SHARED_PREFERENCES_LAST_VERSION_IDENTIFIER, 15000)
                .putInt(UpgradeManager.SHARED_PREFERENCES_LAST_HANDLED_UPGRADE_TARGET_VERSION_IDENTIFIER, 15000)
                .putBoolean(UpgradeManager.SHARED_PREFERENCES_WAS_UPGRADE_HANDLED_IDENTIFIER, false).commit();
        // Reinitializing re-reads the preferences, after which UpgradeManager reports an upgrade.
        UpgradeManager.reinitialize(RuntimeEnvironment.getApplication());
        assertTrue(UpgradeManager.isUpgrade());
        // The settings core starts with the upgrade pending; after that the created profile keeps
        // its name, and the upgrade is recorded as handled.
        start();
        assertEquals("Office", settings.readProfileDefinitions().get(created).getProfileNameByUser());
        assertTrue(UpgradeManager.wasUpgradeHandled(RuntimeEnvironment.getApplication()));
    }
}
