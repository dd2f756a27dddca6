/*
 * Looks up contacts in either the device contacts provider or a custom content provider and turns
 * each result into a ContactInfo; AGEphoneProfile.useCustomAddressBook() picks the source on every
 * call. One static instance is created by initialize() and dropped by dispose(). It holds the
 * ContentResolver, a main-thread ContentObserver on the contacts tree, a cache of weak references
 * keyed by URI, and the registered change listeners. Single lookups, phone-number lookups and both
 * device list loaders go through loadContactInfo(), which checks the cache before querying. When
 * the observer fires, the cache is emptied and every listener is told. Helpers at the end build
 * intents to create, edit or pick contacts.
 */
package com.allaza.AGEphone.Activity.Data.Contacts;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.VibrationTimer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ContactAccessor provides an API to access the Contacts content providers.
 */
public class ContactAccessor {

    private static final String LOG_TAG = "ContactAccessor";
    /**
     * Null until initialize() runs and again after dispose(). The static entry points that use the
     * resolver, cache or listeners check it first and fall back to an empty result or do nothing.
     */
    private static ContactAccessor instance = null;

    /**
     * Taken from the context passed to initialize(). Every query uses it except the custom list
     * load, which gets its resolver from ApplicationBase's context.
     */
    private ContentResolver contentResolver = null;
    /**
     * Kept so that dispose() can unregister the same observer object it registered.
     */
    private ContentObserver contentObserver = null;

    /**
     * Keyed by the exact Uri requested, so the same contact reached through an id URI and through
     * a lookup URI gets two entries. Values are weak, so a ContactInfo and its bitmap can be
     * collected once no caller holds it. Collected entries are removed lazily, when a lookup finds
     * them.
     */
    private Map<Uri, WeakReference<ContactInfo>> cachedContactInfos =
            new HashMap<Uri, WeakReference<ContactInfo>>();

    /**
     * A HashSet, so adding the same listener twice registers it once. Listeners are notified in no
     * defined order.
     */
    private Set<ContactsChangeListener> changeListeners = new HashSet<ContactsChangeListener>();

    //Constructor with Initialize ContentResolver and interface
    private ContactAccessor(Context context) {

        contentResolver = context.getContentResolver();

        // The Handler on the main looper makes onChange run on the main thread, whatever thread
        // called initialize().
        contentObserver = new ContentObserver(
                new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Contacts have changed -> reset cache to ensure up to date info
                cachedContactInfos.clear();

                // Listeners run after the cache is cleared, so any reload they start queries the
                // provider again instead of getting stale cached objects.
                for (ContactsChangeListener listener : changeListeners) {
                    listener.onContactsChange(selfChange);
                }
            }
        };

        // notifyForDescendants is true, so a change to any URI below Contacts.CONTENT_URI, such as
        // a single contact's URI, also fires the observer.
        contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
    }

    /**
     * A listener added before initialize() or after dispose() is dropped without notice, because
     * no instance exists to hold it. A later initialize() also starts with an empty listener set.
     */
    public static void addChangeListener(ContactsChangeListener listener) {

        if (instance != null) {
            instance.changeListeners.add(listener);
        }
    }

    /**
     * Does nothing when there is no instance; a listener set that belonged to a disposed instance
     * is already gone.
     */
    public static void removeChangeListener(ContactsChangeListener listener) {

        if (instance != null) {
            instance.changeListeners.remove(listener);
        }
    }

    /**
     * Each call builds a fresh instance with an empty cache and listener set and registers a new
     * observer.
     */
    public static void initialize(Context context) {

        instance = new ContactAccessor(context);
    }

    /**
     * After this, the accessor methods take their not-initialized paths until initialize() is
     * called again.
     */
    public static void dispose() {

        if (instance != null) {
            instance.contentResolver.unregisterContentObserver(instance.contentObserver);

            // Reset variable
            instance = null;
        }
    }

    /**
     * Returns a non-null ContactInfo for the URI. A live cached object for an equal Uri is
     * returned as is. Otherwise the configured address book is queried and the result is cached.
     * For example, two calls with the same URI return the same object while some caller still
     * holds it; after it is collected, the second call queries again.
     */
    public static ContactInfo loadContactInfo(Uri contactUri) {

        ManagedLog.d(LOG_TAG, "loadContactInfo() contactUri = " + contactUri);

        ContactInfo contactInfo;

        // With no instance, the error is reported as a BUG and a blank ContactInfo is returned.
        // That object is not cached.
        if (instance == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CONTACT_ACCESSOR,
                    ErrorManager.ErrorEventType.BUG, LOG_TAG, "ContactAccessor was not initialized.");

            contactInfo = new ContactInfo();
        } else {
            // Try to read cached contact info for the searched URI
            WeakReference<ContactInfo> contactInfoRef = instance
                    .cachedContactInfos.get(contactUri);

            // There are three cases: no entry (query), an entry whose object is still alive
            // (return it), or an entry whose object was collected (remove it, then query).
            if (contactInfoRef != null) {
                contactInfo = contactInfoRef.get();

                if (contactInfo != null) {
                    // Cache hit
                    ManagedLog.v(LOG_TAG, "loadContactInfo() using cached contact info (%s)", contactUri.toString());
                    return contactInfo;
                } else {
                    // Reference was collected by garbage collector -> remove from cache
                    instance.cachedContactInfos.remove(contactUri);
                }
            }

            ManagedLog.d(LOG_TAG, "loadContactInfo() no matching contact info found in the cache, making new query (%s) (cache size: %d)", contactUri.toString(), instance.cachedContactInfos.size());
            // No matching cached info exists
            contactInfo = new ContactInfo();

            try {

                // The address book mode is read on every call. Entries cached under the other mode
                // stay until the cache is cleared or they are collected.
                if (AGEphoneProfile.useCustomAddressBook()) {
                    contactInfo = loadContactInfoFromCustomAddressBook(contactUri);
                } else {

                    contactInfo = loadContactInfoFromDeviceAddressBook(contactUri);
                }
            } catch (Exception e) {

                // When a loader throws, contactInfo still holds the blank object created above,
                // because the assignment never completed. That object is marked invalid and cached
                // like a success, so the same invalid result comes back until the cache is cleared
                // or the entry is collected.
                ManagedLog.w(LOG_TAG, "loadContactInfo() Occurred Exception message: " + e.getMessage());
                e.printStackTrace();

                contactInfo.setContactUri(contactUri);
                contactInfo.setIsValid(false);
            }

            // Update the cache
            instance.cachedContactInfos.put(contactUri,
                    new WeakReference<ContactInfo>(contactInfo));
        }

        return contactInfo;
    }

    /************************************************
     ****
     ****  Custom Address Book
     ****
     ************************************************/

    private static ContactInfo loadContactInfoFromCustomAddressBook(Uri contactUri) {

        // Reads one row from the custom provider by column name: name, phone_number_1,
        // phone_number_2, ringtone_uri, photo and vibrate. It uses instance directly and is only
        // reached from loadContactInfo after the null check. The result starts as valid and is
        // marked invalid when the cursor is null or empty.
        ManagedLog.d(LOG_TAG, "loadContactInfoFromCustomAddressBook() contactUri = " + contactUri);

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setContactUri(contactUri);
        contactInfo.setIsValid(true);

        // Query basic info about the searched contact
        Cursor basicInfoCursor = instance.contentResolver.query(
                contactUri, null, null, null, null);

        if (basicInfoCursor != null) {

            try {
                if (basicInfoCursor.moveToFirst()) {

                    // Only the "vibrate" column is checked for a -1 index. The other columns are
                    // read without that check.
                    String displayName = basicInfoCursor.getString(
                                                 basicInfoCursor.getColumnIndex("name"));
                    String phoneNumber1 = basicInfoCursor.getString(
                                                 basicInfoCursor.getColumnIndex("phone_number_1"));
                    String phoneNumber2 = basicInfoCursor.getString(
                                                 basicInfoCursor.getColumnIndex("phone_number_2"));
                    String ringtoneUri = basicInfoCursor.getString(
                                                 basicInfoCursor.getColumnIndex("ringtone_uri"));

                    // Convert byte array to bitmap
                    byte[] picture = basicInfoCursor.getBlob(basicInfoCursor.getColumnIndex("photo"));
                    // A null blob gives a null photo. decodeByteArray also returns null for bytes
                    // it cannot decode.
                    Bitmap photo = picture != null
                            ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;

                    int vibrateIndex = basicInfoCursor.getColumnIndex("vibrate");

                    // When the column is missing, the vibrate setting keeps whatever value the new
                    // ContactInfo started with.
                    if (vibrateIndex != -1) {
                        int vibrateCode = basicInfoCursor.getInt(vibrateIndex);
                        VibrationTimer.VibrateMode vibrate =
                                VibrationTimer.VibrateMode.fromInt(vibrateCode);
                        contactInfo.setVibrate(vibrate);
                    } else {
                        // In case phone provider doesn't have column "vibrate"
                        ManagedLog.w(LOG_TAG,
                                "loadContactInfoFromCustomAddressBook() Not found column \"vibrate\"");
                    }

                    contactInfo.setDisplayName(displayName);
                    // Both numbers are passed on unfiltered, even when null or empty. Any
                    // filtering is up to ContactInfo.addPhoneNumber.
                    contactInfo.addPhoneNumber(phoneNumber1);
                    contactInfo.addPhoneNumber(phoneNumber2);
                    contactInfo.setRingtoneUri(ringtoneUri);
                    contactInfo.setPhoto(photo);

                } else {
                    // Query returned no results
                    contactInfo.setIsValid(false);
                }
            } finally {

                // Closing in finally releases the cursor even when a getter throws. The exception
                // still reaches loadContactInfo's catch.
                basicInfoCursor.close();
            }
        } else {
            // Query returned no results
            contactInfo.setIsValid(false);
            ManagedLog.w(LOG_TAG, "loadContactInfoFromCustomAddressBook() cursor was null");
        }
        return contactInfo;
    }

    /************************************************
     ****
     ****  Device Address Book
     ****
     ************************************************/

    private static ContactInfo loadContactInfoFromDeviceAddressBook(Uri contactUri) {

        // Builds the contact from three reads of the device provider: a basic row (id, name,
        // starred), the phone rows for that id, and the photo stream. A null cursor from either
        // query marks the result invalid.
        ManagedLog.d(LOG_TAG, "loadContactInfoFromDeviceAddressBook() contactUri = " + contactUri);

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setContactUri(contactUri);
        contactInfo.setIsValid(true);

        // Query basic info about the searched contact
        Cursor basicInfoCursor = instance.contentResolver.query(
                contactUri, new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.STARRED
                },
                null, null, null);

        if (basicInfoCursor != null) {
            try {
                if (basicInfoCursor.moveToFirst()) {
                    // The id is read first because the phone query and the photo URI below are
                    // both built from it.
                    contactInfo.setContactId(basicInfoCursor.getLong(
                            basicInfoCursor.getColumnIndex(ContactsContract.Contacts._ID)
                    ));

                    contactInfo.setDisplayName(basicInfoCursor.getString(
                            basicInfoCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                    ));

                    // STARRED is stored as an integer, and any non-zero value counts as favorite.
                    contactInfo.setIsFavorite(0 != basicInfoCursor.getInt(
                            basicInfoCursor.getColumnIndex(ContactsContract.Contacts.STARRED)
                    ));
                } else {
                    // Query returned no results
                    contactInfo.setIsValid(false);
                }
            } finally {
                // Close the cursor to free allocated resources.
                basicInfoCursor.close();
            }

            // Query phone number info about the searched contact
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                    "=" + contactInfo.getContactId();
            // Phone rows are filtered by the contact id read above. They are sorted by
            // IS_SUPER_PRIMARY descending, so the default number comes first: numbers A (flag 0)
            // and B (flag 1) are added as [B, A].
            Cursor phoneNumberCursor = instance.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    selection, null,
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");

            if (phoneNumberCursor != null) {

                try {
                    // Starting before the first row, moveToNext visits every row. An empty cursor
                    // adds no numbers, and the contact stays valid.
                    while (phoneNumberCursor.moveToNext()) {
                        String phoneNumber = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contactInfo.addPhoneNumber(phoneNumber);
                    }
                } finally {

                    // Close the cursor to free allocated resources.
                    phoneNumberCursor.close();
                }

                // Load the contact photo
                Uri contactPhotoUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        Long.toString(contactInfo.getContactId()));

                // The photo is only loaded when the phone cursor was non-null. A contact with no
                // photo ends up with a null bitmap.
                InputStream contactPhotoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        instance.contentResolver, contactPhotoUri);

                Bitmap imageBitmap;
                imageBitmap = BitmapFactory.decodeStream(contactPhotoInputStream);

                contactInfo.setPhoto(imageBitmap);

            } else {
                // Query returned no results
                ManagedLog.w(LOG_TAG, "loadContactInfoFromDeviceAddressBook() cursor was null");

                // A null phone cursor marks the whole contact invalid, even though the basic info
                // was read.
                contactInfo.setIsValid(false);
            }
        } else {
            // Query returned no results
            ManagedLog.w(LOG_TAG, "loadContactInfoFromDeviceAddressBook() cursor was null");

            contactInfo.setIsValid(false);
        }
        return contactInfo;
    }

    /**
     * Turns a phone number or SIP address into a contact URI and loads it through loadContactInfo,
     * so the result shares its cache. An empty or null input returns a blank ContactInfo without
     * querying.
     */
    public static ContactInfo loadContactInfoByPhoneNumber(String strPhoneNumber) {

        ContactInfo contactInfo;

        if (instance == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CONTACT_ACCESSOR,
                    ErrorManager.ErrorEventType.BUG, LOG_TAG, "ContactAccessor was not initialized.");

            contactInfo = new ContactInfo();
        } else if (TextUtils.isEmpty(strPhoneNumber)) {
            ManagedLog.e(LOG_TAG, "loadContactInfoByPhoneNumber() invalid phone number was passed");
            contactInfo = new ContactInfo();
        } else {
			Pattern pattern = Pattern.compile("sip:([a-zA-Z0-9._\\-\\s]+)@([a-zA-Z0-9.:-]+)");
			Matcher matcher = pattern.matcher(strPhoneNumber);

			if (matcher.find() && matcher.groupCount() == 2) {
				strPhoneNumber = matcher.group(1);
			}

            Uri contactUri = Uri.EMPTY;

            if (!AGEphoneProfile.useCustomAddressBook()) {
                // In device mode the number goes into a PhoneLookup filter URI. Uri.encode
                // percent-encodes it, so '+' becomes "%2B" and survives as part of one path
                // segment.
                contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strPhoneNumber));
            } else {
                //Use Original Provider or Etc Provider
                String contentsProvider = AGEphoneProfile.contactsProviderName();
                contactUri = Uri.parse("content://" + contentsProvider + "/contacts/" + strPhoneNumber);
            }
            contactInfo = ContactAccessor.loadContactInfo(contactUri);

        }
        return contactInfo;
    }

    ///// Contact list loading
    public static ContactInfo[] loadContactInfoList(boolean favoritesOnly) {

        // Calls the custom or device list loader and returns an empty array when there is no
        // instance or the loader throws, so the result is never null. favoritesOnly only reaches
        // the device loader; custom mode ignores it.
        ContactInfo[] contactInfos;

        if (instance == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CONTACT_ACCESSOR,
                    ErrorManager.ErrorEventType.BUG, LOG_TAG, "ContactAccessor was not initialized.");

            contactInfos = new ContactInfo[0];
        } else {
            ManagedLog.v(LOG_TAG, "loadContactInfoList() useCustomAddressBook: " + AGEphoneProfile.useCustomAddressBook());

            try {
                if (AGEphoneProfile.useCustomAddressBook()) {

                    contactInfos = loadContactInfoListFromCustomAddressBook();

                } else {
                    contactInfos = loadContactInfoListFromDeviceAddressBook(favoritesOnly);
                }

            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, "loadContactInfoList() Occurred Exception message: " + e.getMessage());
                e.printStackTrace();

                contactInfos = new ContactInfo[0];
            }
            ManagedLog.v(LOG_TAG, "loadContactInfoList() result count: " + contactInfos.length);
        }
        return contactInfos;
    }

    /************************************************
     ****
     ****  Device Address Book
     ****
     ************************************************/

    private static ContactInfo[] loadContactInfoListFromDeviceAddressBook(boolean favoritesOnly) {

        // Walks all device contacts sorted by display name and loads each one through
        // loadContactInfo. Each contact that is not cached costs up to three more queries. A
        // contact is kept only if it has at least one phone number and, when favoritesOnly is set,
        // is starred.
        List<ContactInfo> contactsList = new ArrayList<>();

        Cursor contactIdsCursor = instance.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        try {
            if (contactIdsCursor != null) {
                while (contactIdsCursor.moveToNext()) {

                    long contactId = contactIdsCursor.getLong(
                                             contactIdsCursor.getColumnIndex(
                                                     ContactsContract.Contacts._ID
                                             )
                                     );

                    // This CONTENT_URI/<id> form is also the cache key, so repeated list loads
                    // reuse entries whose objects are still held somewhere.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            Long.toString(contactId));
                    ContactInfo contactInfo = ContactAccessor.loadContactInfo(contactUri);

                    if (!contactInfo.getPhoneNumbers().isEmpty() &&
                            (!favoritesOnly || contactInfo.isFavorite())) {
                        contactsList.add(contactInfo);
                    }
                }
            }
        } finally {
            // The cursor may be null here, so it is checked before closing; the finally also
            // covers exceptions thrown while loading.
            if (contactIdsCursor != null) {
                contactIdsCursor.close();
            }
        }

        return contactsList.toArray(new ContactInfo[contactsList.size()]);
    }

    /************************************************
     ****
     ****  Custom Address Book
     ****
     ************************************************/

    private static ContactInfo[] loadContactInfoListFromCustomAddressBook() {

        List<ContactInfo> contactsList = new ArrayList<>();
        // Uses ApplicationBase's context instead of instance, so this path does not read the
        // accessor's resolver.
        ContentResolver resolver = ApplicationBase.getContext().getContentResolver();
        String contentsProvider = AGEphoneProfile.contactsProviderName();
        Uri contactUri = Uri.parse("content://" + contentsProvider + "/contacts");

        Cursor contactIdsCursor = resolver.query(contactUri,
                null,
                null, null,
                null);
        if (contactIdsCursor != null) {

            try {
                while (contactIdsCursor.moveToNext()) {
                    String phoneNumber1 = contactIdsCursor.getString(
                                                  contactIdsCursor.getColumnIndex(
                                                          contactIdsCursor.getColumnName(0)
                                                  ));

                    String phoneNumber2 = contactIdsCursor.getString(
                                                  contactIdsCursor.getColumnIndex(
                                                          contactIdsCursor.getColumnName(1)
                                                  ));

                    String displayName = contactIdsCursor.getString(
                                                 contactIdsCursor.getColumnIndex(
                                                         contactIdsCursor.getColumnName(2)
                                                 ));

                    String ringtoneUri = contactIdsCursor.getString(
                                                 contactIdsCursor.getColumnIndex(
                                                         contactIdsCursor.getColumnName(3)
                                                 ));

                    List<String> phoneNumbers = new ArrayList<>();

                    // Null or empty numbers are skipped, so a row with both numbers empty gives an
                    // empty list and is dropped below.
                    if (!TextUtils.isEmpty(phoneNumber1)) {
                        phoneNumbers.add(phoneNumber1);
                    } else {
                        ManagedLog.d(LOG_TAG, "loadContactInfoListFromOriginalProvider() phoneNumber1 is empty");
                    }
                    if (!TextUtils.isEmpty(phoneNumber2)) {
                        phoneNumbers.add(phoneNumber2);
                    } else {
                        ManagedLog.d(LOG_TAG, "loadContactInfoListFromOriginalProvider() phoneNumber2 is empty");
                    }

                    ContactInfo info = new ContactInfo(displayName, phoneNumbers,
                            0, Uri.withAppendedPath(contactUri, phoneNumber1), ringtoneUri, null, false, true);
                    if (!info.getPhoneNumbers().isEmpty()) {
                        contactsList.add(info);
                    }
                }
            } finally {
                contactIdsCursor.close();
            }
        }
        return contactsList.toArray(new ContactInfo[contactsList.size()]);
    }

    public static ContactInfo[] loadContactInfoList(boolean bFavoritesOnly,
                                                    int nFromIndex, int nCount, String strSearchPattern) {

        // Returns one page of device contacts that have a phone number, optionally filtered by a
        // name substring. Each contact is loaded through its lookup URI, so these cache keys
        // differ from the id URIs used by the other device list loader. It returns an empty array
        // when there is no instance or no rows.
        ContactInfo[] contactInfos;

        if (instance == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CONTACT_ACCESSOR,
                    ErrorManager.ErrorEventType.BUG, LOG_TAG, "ContactAccessor was not initialized.");

            contactInfos = new ContactInfo[0];
        } else {

            List<ContactInfo> contactsList = new LinkedList<ContactInfo>();

            String selection = "";

            // HAS_PHONE_NUMBER >= 1 drops contacts with no numbers in the query itself, so no
            // phone check is needed after loading.
            selection += ContactsContract.Contacts.HAS_PHONE_NUMBER + " >= 1 ";

            if (!TextUtils.isEmpty(strSearchPattern)) {
                selection += " AND ";
                // The pattern is bound as a selection argument and wrapped in '%' on both sides,
                // so it matches anywhere in the name. A '%' or '_' inside the pattern still acts
                // as a LIKE wildcard.
                selection += ContactsContract.Contacts.DISPLAY_NAME + " like ?";
            }

            // LIMIT and OFFSET are appended to the sort order. With nFromIndex 40 and nCount 20,
            // the sort order reads "display_name ASC LIMIT 20 OFFSET 40" and returns rows 41 to 60
            // by name.
            Cursor contactIdsCursor = instance.contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
                    selection,
                    TextUtils.isEmpty(strSearchPattern) ? null : new String[]{"%" + strSearchPattern + "%"},
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC LIMIT " + nCount + " OFFSET " + nFromIndex);


            try {
                // moveToFirst is false for an empty result, so the do-while body never runs and
                // the array is empty.
                if (contactIdsCursor != null && contactIdsCursor.moveToFirst()) {
                    do {
                        long contactId = contactIdsCursor.getLong(
                                contactIdsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String key = contactIdsCursor.getString(
                                contactIdsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        // Builds a lookup URI from both the key and the id of this row.
                        Uri uri = ContactsContract.Contacts.getLookupUri(contactId, key);

                        ContactInfo contactInfo = ContactAccessor.loadContactInfo(uri);
                        contactsList.add(contactInfo);

                    } while (contactIdsCursor.moveToNext());
                }
            } finally {
                if (contactIdsCursor != null) {
                    contactIdsCursor.close();
                }
            }

            contactInfos = contactsList.toArray(new ContactInfo[contactsList.size()]);
        }

        return contactInfos;
    }

    /**
     * Forces the next load of every URI to query again. Does nothing before initialize().
     */
    public static void clearCache() {

        if (instance != null) {
            instance.cachedContactInfos.clear();
        }
    }

    /**
     * Tries ACTION_INSERT_OR_EDIT first, then ACTION_INSERT if no activity handles it. If neither
     * works, an error is reported, and no ActivityNotFoundException leaves this method. It does
     * not need an initialized instance.
     */
    public static void openCreateContactActivity(Context context, String strPhoneNumber) {

        // Try ACTION_INSERT_OR_EDIT first
        try {
            openCreateContactActivity(context, strPhoneNumber, Intent.ACTION_INSERT_OR_EDIT);
        } catch (ActivityNotFoundException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING,
                    LOG_TAG, "No activity found for ACTION_INSERT_OR_EDIT");

            // Try another attempt with ACTION_INSERT
            try {
                openCreateContactActivity(context, strPhoneNumber, Intent.ACTION_INSERT);
            } catch (ActivityNotFoundException e2) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG, "No activity found for creating the contact");
            }
        }
    }

    /**
     * Opens an editor for the contacts content type with the phone number prefilled.
     * ActivityNotFoundException is passed up so the public overload can try its fallback action.
     */
    private static void openCreateContactActivity(Context context, String strPhoneNumber, String intentAction)
            throws ActivityNotFoundException {

        Intent intent = new Intent(intentAction);

        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, strPhoneNumber);

        // Keep the contact editor out of the recent tasks list
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    /**
     * Needs the instance's resolver to turn the given URI into a lookup URI for ACTION_EDIT.
     * Unlike openCreateContactActivity, this method does not catch ActivityNotFoundException from
     * startActivity.
     */
    public static void openEditContactActivity(Context context, Uri contactUri) {

        if (instance == null) {
            ManagedLog.w(LOG_TAG, "ContactsAccessor is not initialized cannot open edit contact activity");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(ContactsContract.Contacts.getLookupUri(instance.contentResolver, contactUri));

        // Keep the contact editor out of the recent tasks list
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    /**
     * Starts the system contact picker through the main activity, with nRequestCode as the request
     * code. It does not check whether the accessor is initialized.
     */
    public static void startContactPickerActivity(int nRequestCode) {

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        GlobalClassAccess.getMainActivity().getActivity()
                .startSafeActivityForResult(intent, nRequestCode);
    }

    /**
     * Called on the main thread with the observer's selfChange flag, after the cache has been
     * cleared.
     */
    public interface ContactsChangeListener {
        void onContactsChange(boolean selfChange);
    }
}
