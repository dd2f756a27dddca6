/*
 * Stand-in for the device's contacts provider (authority com.android.contacts; test and start class
 * path only, registered with Robolectric by the start in both of the phone app's processes, or by a
 * test). Keeps raw contacts and their name and phone data rows in a SQLite database (in the device's
 * folder when the start gives one, Device.deviceFile, so that both processes share it; else in
 * memory) and answers the contact (by id or lookup key; the address book's paged list too), phone
 * and phone lookup queries from them. Each raw contact is its own contact; photos are not kept.
 * addContact saves a contact as the device's contacts app does.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.io.File;

import host.Device;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, CONTACTS = 3, CONTACT = 4, PHONES = 5, PHONE_LOOKUP = 6, CONTACT_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        File file = Device.deviceFile("contacts.db");
        database = file == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY, starred INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " data1 TEXT, data2 INTEGER, data4 TEXT, is_super_primary INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE VIEW IF NOT EXISTS contacts AS SELECT r._id AS _id, r.starred AS starred, (SELECT data1 FROM data d"
                + " WHERE d.raw_contact_id = r._id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, r._id AS lookup,"
                + " (SELECT COUNT(*) FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM raw_contacts r");
        database.execSQL("CREATE VIEW IF NOT EXISTS phones AS SELECT d._id AS _id, d.raw_contact_id AS contact_id, d.data1 AS data1, d.data2 AS data2,"
                + " d.data4 AS data4, d.is_super_primary AS is_super_primary, c.display_name AS display_name, c.starred AS starred"
                + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /** A contact with its name and one phone number, saved as the device's contacts app saves it. */
    public static void addContact(ContentResolver resolver, String name, String number) {
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        row.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.remove(StructuredName.DISPLAY_NAME);
        row.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (match == DATA && Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
        }
        long id = database.insertOrThrow(match == DATA ? "data" : "raw_contacts", "_id", values);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT:
            case CONTACT_LOOKUP:
                return database.query("contacts", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
            case PHONES:
                return database.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return database.query("contacts", projection, "_id IN (SELECT contact_id FROM phones WHERE data4 = ?)",
                        new String[] {PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment())}, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}
