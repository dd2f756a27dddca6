/*
 * Exercises call history, the event log, database upgrade, error routing into the event log,
 * address book searching and contact lookup by number under Robolectric. Every test runs between
 * an activation and a deactivation of the same application user, and reaches the providers through
 * one content resolver. Calls reach the history as CallData built by finishedCall, and numbers
 * turns a result list into one comparable string. HeldContactsProvider shares static semaphores
 * with the search test, so a background contact query can be paused while the test types a second
 * search.
 */
package com.allaza.AGEphone.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryAccessor;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItem;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItemsFilter;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityLogItem;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider.CallDirection;
import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.Activity.UserInterface.Contacts.AddressBookAdapter;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.ContentProvider.CallHistoryProvider;
import com.allaza.AGEphone.ContentProvider.DatabaseHelper;
import com.allaza.AGEphone.ContentProvider.ReachabilityProvider;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;
import com.android.providers.contacts.CallLogProviderStandIn;
import com.android.providers.contacts.ContactsProviderStandIn;

import host.ShadowNullStreamBitmapFactory;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Call history, the event log and their content providers, with the accessors started as ApplicationBase starts them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndEventLogTest {

    /**
     * An empty user object; start and stop must pass this same instance so the deactivation
     * matches the activation.
     */
    private final ApplicationBase.ApplicationUserInterface user = new ApplicationBase.ApplicationUserInterface() {
    };
    /**
     * Shared by the tests and the count helper; taken from the Robolectric application when the
     * test instance is created.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void start() {
        ApplicationBase.applicationUserGotActivated(user);
    }

    @After
    public void stop() {
        ApplicationBase.applicationUserGotDeactivated(user, true);
    }

    /** A call as the SIP service holds it when it ends (role 0 outgoing, 1 incoming). */
    static CallData finishedCall(int callId, boolean outgoing, int lastStatus, String number, long connectMs, float legacyRate, float voipRate) {
        // The remote URI carries the number as its user part, which the tests expect back from
        // getRemoteNumber.
        ParsedSipUri remote = new ParsedSipUri("sip:" + number + "@sip.localhost");
        ParsedSipUri local = new ParsedSipUri("sip:alice@sip.localhost");
        // The end time is the connect time plus 2000 ms, the role is 0 or 1 by direction, and the
        // number goes into one string slot only for outgoing calls, with every other slot empty,
        // zero or false.
        return new CallData(callId, -1, outgoing ? 0 : 1, 0, 0, 0, lastStatus, 0, 0, 0, 0, 0, 0, 0, 0, 0L, connectMs, connectMs + 2000, 0L, 0L,
                legacyRate, voipRate, outgoing, !outgoing, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, "call" + callId, "", "", "", "", "", outgoing ? number : "", local, local, local, local, local, remote, remote,
                remote, 0, 0, false, false, "", "", "", "", "", "", "");
    }

    /**
     * Appends "(missed)" straight after a missed call's number and a space after every entry, then
     * trims, so two calls give e.g. "A(missed) B" and an empty list gives "".
     */
    private static String numbers(Iterable<CallHistoryDisplayItem> items) {
        StringBuilder result = new StringBuilder();
        for (CallHistoryDisplayItem item : items) {
            result.append(item.getRemoteNumber()).append(item.isMissed() ? "(missed) " : " ");
        }
        return result.toString().trim();
    }

    @Test
    public void finishedCallsAreListedWithFilterAndSortAndDeleteRemovesOne() throws Exception {
        // Switches the history mode to OWN, unlike the next test, which keeps the default mode
        // that lists the device's call log.
        SettingsAccessor settings = ApplicationBase.getSettingsAccessor();
        ProfileSettings.ProfileSettingsUpdateCollection update = new ProfileSettings.ProfileSettingsUpdateCollection();
        update.addProfileSettingUpdate(settings.readCurrentProfileUniqueId(), settings.getIndexedPath(ProfileSettingPath.GENERAL_CALL_HISTORY_MODE), "OWN");
        // Written synchronously so the mode is in effect before the first addToHistory.
        settings.writeSettingRegularValuesSynchronous(update);

        CallHistoryAccessor.addToHistory(finishedCall(1, true, 200, "0612345678", 60000, 0f, 0f));
        // Incoming, status 487 and connect time 0; the assertions expect it marked missed and
        // listed first in DATE_DESC although its connect time is below the first call's 60000.
        CallHistoryAccessor.addToHistory(finishedCall(2, false, 487, "0698765432", 0, 0f, 0f));
        // Kept as an array so the filter and the delete below work on the same items.
        CallHistoryDisplayItem[] newestFirst = CallHistoryAccessor.retrieveCallHistoryDisplayItems(CallHistoryDisplayItem.SortType.DATE_DESC);
        assertEquals("0698765432(missed) 0612345678", numbers(java.util.Arrays.asList(newestFirst)));
        assertEquals("0612345678 0698765432(missed)", numbers(java.util.Arrays.asList(
                CallHistoryAccessor.retrieveCallHistoryDisplayItems(CallHistoryDisplayItem.SortType.DATE_ASC))));

        CallHistoryDisplayItemsFilter filter = new CallHistoryDisplayItemsFilter();
        // The filter works on the array in memory; each setCallDirectionCondition replaces the
        // previous condition instead of adding to it.
        filter.setCallDirectionCondition(CallDirection.INCOMING);
        assertEquals("0698765432(missed)", numbers(filter.getFilteredList(newestFirst)));
        filter.setCallDirectionCondition(CallDirection.OUTGOING);
        assertEquals("0612345678", numbers(filter.getFilteredList(newestFirst)));

        // Index 1 of the newest-first array is the outgoing call, so only the missed one should
        // remain.
        CallHistoryAccessor.deleteHistoryItem(newestFirst[1]);
        assertEquals("0698765432(missed)", numbers(java.util.Arrays.asList(
                CallHistoryAccessor.retrieveCallHistoryDisplayItems(CallHistoryDisplayItem.SortType.DATE_DESC))));
    }

    @Test
    public void theDefaultModeListsTheDevicesCallLogAndRedialsTheNewestOutgoingCall() {
        // Registers a call log provider under the platform authority, since in the default mode
        // the history is read from it.
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        CallHistoryAccessor.addToHistory(finishedCall(1, true, 200, "0612345678", 60000, 0f, 0f));
        CallHistoryAccessor.addToHistory(finishedCall(2, false, 200, "0698765432", 30000, 0f, 0f));
        // The third call is incoming with status 487 and no connect time, so it is expected newest
        // and missed.
        CallHistoryAccessor.addToHistory(finishedCall(3, false, 487, "0655555555", 0, 0f, 0f));
        assertEquals("0655555555(missed) 0698765432 0612345678", numbers(java.util.Arrays.asList(
                CallHistoryAccessor.retrieveCallHistoryDisplayItems(CallHistoryDisplayItem.SortType.DATE_DESC))));
        // Two newer incoming calls are passed over: the redial number is expected to come from the
        // newest outgoing call only.
        assertEquals("0612345678", CallHistoryAccessor.retrieveRedialNumber());
    }

    @Test
    public void providersInsertQueryAndDeleteAndTheEventLogKeepsTheNewest100() {
        ContentValues call = new ContentValues();
        call.put(CallHistoryProvider.COLUMN_NAME_REMOTE_INFO_URI, "sip:0612345678@sip.localhost");
        call.put(CallHistoryProvider.COLUMN_NAME_DATE, 1000L);
        // Insert returns the item's URI, which is queried and deleted directly below.
        Uri callUri = resolver.insert(CallHistoryProvider.CONTENT_URI, call);
        Cursor calls = resolver.query(callUri, null, null, null, null);
        calls.moveToFirst();
        assertEquals("sip:0612345678@sip.localhost", calls.getString(calls.getColumnIndex(CallHistoryProvider.COLUMN_NAME_REMOTE_INFO_URI)));
        calls.close();
        // Deleting by item URI reports one row and leaves the table empty.
        assertEquals(1, resolver.delete(callUri, null, null));
        assertEquals(0, count(CallHistoryProvider.CONTENT_URI));

        // Inserts 105 entries with dates 1 to 105; the provider is expected to keep 100, so the
        // five oldest, entries 1 to 5, are gone.
        for (int i = 1; i <= 105; i++) {
            ContentValues entry = new ContentValues();
            entry.put(ReachabilityProvider.COLUMN_NAME_MESSAGE, "entry " + i);
            entry.put(ReachabilityProvider.COLUMN_NAME_DATE, (long) i);
            resolver.insert(ReachabilityProvider.CONTENT_URI, entry);
        }
        assertEquals(100, count(ReachabilityProvider.CONTENT_URI));
        // No sort order is given, so the check relies on the provider's default order putting the
        // oldest remaining entry first.
        Cursor oldest = resolver.query(ReachabilityProvider.CONTENT_URI, null, null, null, null);
        oldest.moveToFirst();
        assertEquals("entry 6", oldest.getString(oldest.getColumnIndex(ReachabilityProvider.COLUMN_NAME_MESSAGE)));
        oldest.close();
        // A delete with no selection clears the log and reports all 100 rows.
        assertEquals(100, resolver.delete(ReachabilityProvider.CONTENT_URI, null, null));
    }

    @Test
    public void anUpgradeWhoseCallHistoryStepFailsResetsTheTableAndKeepsTheNewVersion() {
        // A version 10 database made while the call history was off has no CallHistory table to alter.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("AGEphone.db");
        // Removes any file left by earlier tests so the database below starts empty.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // An empty database marked version 10, with no tables at all.
        old.setVersion(10);
        old.close();
        // Opening through DatabaseHelper runs its upgrade from 10; the test expects version 11
        // even though the call history step has nothing to alter.
        SQLiteDatabase upgraded = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(11, upgraded.getVersion());
        // This query throws unless a CallHistory table with the remote URI column exists, so it
        // serves as the assertion; the cursor is closed at once.
        upgraded.query("CallHistory", new String[]{CallHistoryProvider.COLUMN_NAME_REMOTE_INFO_URI}, null, null, null, null, null).close();
        upgraded.close();
    }

    /**
     * Counts every row of a provider URI and closes the cursor before returning.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A policy under which only errors (ErrorEventType.ERROR) get an event log entry. */
    private static ErrorManager.ErrorPolicyBuilder errorsGoToTheEventLog() {
        // A new builder per call, so each test hands initializeBasics a policy of its own with a
        // procedure for each of the five event types.
        return new ErrorManager.ErrorPolicyBuilder()
                .addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.NOTHING)
                .addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.EVENT_LOG_ENTRY)
                .addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.NOTHING)
                .addErrorProcedure(ErrorManager.ErrorEventType.BUG_TRIVIAL, ErrorManager.ErrorProcedure.NOTHING)
                .addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.NOTHING);
    }

    @Test
    public void anErrorWhosePolicyAsksForAnEventLogEntryShowsInTheEventLog() throws Exception {
        // The policy must be installed before handleError, as it decides whether an entry is
        // written.
        ErrorManager.initializeBasics(errorsGoToTheEventLog());
        // The message is a format string with one argument, expected to be stored as "Disk full",
        // with the module kept separately.
        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "Recorder", "Disk %s", "full");
        // WARNING maps to NOTHING, which is why the log below holds exactly one item.
        ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, "Recorder", "ignored");
        ReachabilityLogItem[] items = ReachabilityAccessor.retrieveReachabilityItems();
        assertEquals(1, items.length);
        assertEquals(ReachabilityAccessor.LogType.LOG_TYPE_JAVA_ERROR, items[0].getLogType());
        assertEquals("Recorder Disk full", items[0].getModule() + " " + items[0].getMessage());
    }

    @Test
    public void anExceptionWhoseMessageHoldsAPercentSignIsLoggedAsItIs() throws Exception {
        ErrorManager.initializeBasics(errorsGoToTheEventLog());
        // The percent sign arrives inside an exception message, not a format string; startsWith
        // leaves room for anything handleException appends after the message.
        ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "Recorder", new Exception("Disk 100% full"));
        ReachabilityLogItem[] items = ReachabilityAccessor.retrieveReachabilityItems();
        assertEquals(1, items.length);
        assertTrue(items[0].getMessage(), items[0].getMessage().startsWith("Disk 100% full"));
    }

    /** The device's contacts; the address book's first paged query waits until the test lets it go on. */
    public static class HeldContactsProvider extends ContactsProviderStandIn {
        /**
         * Both start with no permits: the provider thread releases queried to tell the test it is
         * inside the query, and the test releases goOn to let it return. They are static because
         * Robolectric creates the provider instance itself.
         */
        static final Semaphore queried = new Semaphore(0), goOn = new Semaphore(0);
        /**
         * Set by the test before the first search and cleared on first use, so only one query is
         * ever held.
         */
        static boolean hold;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only queries whose sort order contains LIMIT, the paged ones, are held; the others
            // pass straight through.
            if (hold && sortOrder != null && sortOrder.contains("LIMIT")) {
                // Cleared before blocking so any later query, including the second search's, is
                // not held too.
                hold = false;
                queried.release();
                // Blocks the loading thread until the test has typed its second search.
                goOn.acquireUninterruptibly();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    @Config(shadows = ShadowNullStreamBitmapFactory.class)
    public void aSearchTypedWhileTheLastOneLoadsListsOnlyItsOwnContacts() throws Exception {
        Robolectric.setupContentProvider(HeldContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProviderStandIn.addContact(resolver, "Hanako Sato", "0612345678");
        ContactsProviderStandIn.addContact(resolver, "Taro Yamada", "0698765432");
        Context context = RuntimeEnvironment.getApplication();
        // The adapter drives its own list view; the layout and name view ids are those of the
        // address book list items.
        AddressBookAdapter adapter = new AddressBookAdapter(new CustomListView(context), context,
                R.layout.view_custom_address_book_list_item, R.id.CustomAddressBookName);
        HeldContactsProvider.hold = true;
        // The empty search starts a load whose paged query blocks in the provider.
        adapter.onTextChanged("");
        // Waits up to 10 s until that query is in flight, so the next search is typed while it is
        // still loading.
        assertTrue(HeldContactsProvider.queried.tryAcquire(10, TimeUnit.SECONDS));
        adapter.onTextChanged("Taro");
        // Lets the stale first query finish after the second search has started.
        HeldContactsProvider.goOn.release();
        CountDownLatch loaded = new CountDownLatch(1);
        // A task queued on the serial executor runs only after the tasks queued before it, so the
        // latch opening means those loads are done; the test relies on the adapter loading through
        // that executor.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Delivers the results the loads posted to the main looper.
        ShadowLooper.idleMainLooper();

        // Only the second search's contact may be listed; the first search's late result must not
        // replace it.
        assertEquals(1, adapter.getCount());
        assertEquals("Taro Yamada", adapter.getItem(0).getDisplayName());
    }

    @Test
    @Config(shadows = ShadowNullStreamBitmapFactory.class)
    public void aContactIsFoundByTheNumberOfACall() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // A raw contact with no values; its id links the name and number rows below.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Hanako Sato");
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        number.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // Stored with dashes, while the lookup below passes a SIP URI with plain digits, so a
        // match needs both the user part taken from the URI and the separators ignored.
        number.put(Phone.NUMBER, "06-1234-5678");
        resolver.insert(ContactsContract.Data.CONTENT_URI, number);

        ContactInfo found = ContactAccessor.loadContactInfoByPhoneNumber("sip:0612345678@sip.localhost");
        assertTrue(found.isValid());
        // The expected number has no dashes, and getPhoneNumbers prints in brackets as a list.
        assertEquals("Hanako Sato [0612345678]", found.getDisplayName() + " " + found.getPhoneNumbers());
        // An unknown number is expected to give a non-null ContactInfo whose isValid is false.
        assertFalse(ContactAccessor.loadContactInfoByPhoneNumber("0698765432").isValid());
    }
}
