/*
 * Stand-in for the device's call log provider (authority call_log, CallLog.Calls; test and start class
 * path only, registered with Robolectric by the start in both of the phone app's processes). Keeps the
 * calls (number, date, duration, type) in a SQLite database: in the device's folder when the start
 * gives one (Device.deviceFile), so that both processes share it, else in memory. A sort order may end
 * in "LIMIT n", as the platform's provider allowed.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import java.io.File;

import host.Device;

public class CallLogProviderStandIn extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        File file = Device.deviceFile("calllog.db");
        database = file == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, new INTEGER NOT NULL DEFAULT 1, name TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insertOrThrow("calls", null, values);
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so calls/ with an id gets every matching row, while the platform's
        // provider keeps to that one call.
        return database.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null in this stub, while the platform's provider answers the calls MIME types.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.delete("calls", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return count;
    }
}
