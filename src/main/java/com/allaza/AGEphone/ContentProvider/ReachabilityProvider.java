/*
 * Stores log entries (date, type, tag, module, message, function) in one SQLite table and serves
 * them as a content provider. The platform calls onCreate first, which sets up the database
 * helper, the lock object and the URI matcher that the other methods need. Query, insert, delete
 * and update each take the shared monitor lock and fetch a writable database into the shared
 * field. Each one then works on either the whole table or a single row selected by a numeric id in
 * the URI. Each successful write notifies content observers. Every successful insert then trims
 * the table to the ENTRY_LIMIT newest rows by date.
 */
package com.allaza.AGEphone.ContentProvider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityLogItem;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ManagedLog;

public class ReachabilityProvider extends ContentProvider {

	private static final String LOG_TAG = "ReachabilityProvider";

	public static final String COMPANY_NAME = "ageet";
	public static final String PROVIDER_NAME = "reachability";
	/**
	 * Computed once when the class loads, so the application package name must already be
	 * available at that point.
	 */
	public static final String PROVIDER_FULL_NAME = ApplicationBase
			.getApplicationPackageName() + ".contentprovider." + PROVIDER_NAME;
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ PROVIDER_FULL_NAME + "/" + PROVIDER_NAME);

	public static final String COLUMN_NAME_ID = "_id";
	public static final String COLUMN_NAME_DATE = "date";
	public static final String COLUMN_NAME_TYPE = "type";
	public static final String COLUMN_NAME_TAG = "tag";
	public static final String COLUMN_NAME_MODULE = "module";
	public static final String COLUMN_NAME_MESSAGE = "message";
	public static final String COLUMN_NAME_FUNCTION = "function";

	public static final int REQUEST_URI_COMPLETE_REACHABILITY = 1;
	public static final int REQUEST_URI_SINGLE_REACHABILITY_ITEM = 2;

	public static final String TABLE_NAME = "Reachability";

	/**
	 * Number of rows kept after each successful insert; rows beyond it, oldest by date, are
	 * deleted.
	 */
	public static final int ENTRY_LIMIT = 100;

	/**
	 * Serialises all database work across the four operations; it is created in onCreate, so none
	 * of them may run before it.
	 */
	private Object monitor;
	private UriMatcher uriMatcher;
	private DatabaseHelper databaseHelper;
	/**
	 * Overwritten by every operation while holding monitor, so it is only read inside that lock.
	 */
	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		// In debug builds with the event log switched off, creating the provider fails with a
		// RuntimeException.
		if (AGEphoneProfile.isDebug() && (!AGEphoneProfile.useEventLog()))
			throw new RuntimeException();

		ManagedLog.i(LOG_TAG, "Creating content provider");

		databaseHelper = new DatabaseHelper(getContext());

		monitor = new Object();

		// Any URI that matches neither pattern below makes match() return NO_MATCH.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(PROVIDER_FULL_NAME, PROVIDER_NAME,
				REQUEST_URI_COMPLETE_REACHABILITY);

		// "#" accepts one numeric segment, so .../reachability/42 gives code 2, and
		// getPathSegments().get(1) later yields "42".
		uriMatcher
				.addURI(PROVIDER_FULL_NAME, PROVIDER_NAME + "/#",
						REQUEST_URI_SINGLE_REACHABILITY_ITEM);

		return true;
	}

	/**
	 * Builds the same shape as CONTENT_URI with the item's id appended, e.g. .../reachability/7,
	 * which the item pattern matches.
	 */
	public static Uri retrieveContentUriForReachabilityItem(
			ReachabilityLogItem reachabilityItem) {
		return Uri.parse("content://" + PROVIDER_FULL_NAME + "/"
				+ PROVIDER_NAME + "/" + reachabilityItem.getId());
	}

	@Override
	public String getType(Uri uri) throws IllegalArgumentException {
		// The whole table is reported as a dir type and a single row as an item type; unknown URIs
		// throw instead of returning null.
		switch (uriMatcher.match(uri)) {
		case REQUEST_URI_COMPLETE_REACHABILITY:
			return "vnd.android.cursor.dir/vnd.ageet.reachabilityitem";
		case REQUEST_URI_SINGLE_REACHABILITY_ITEM:
			return "vnd.android.cursor.item/vnd.ageet.reachabilityitem";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		ManagedLog.d(LOG_TAG, "Query command received");
		Cursor resultingCursor = null;

		synchronized (monitor) {
			database = databaseHelper.getWritableDatabase();

			SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
			sqlQueryBuilder.setTables(TABLE_NAME);

			// Unlike delete and update, query does not reject unknown URIs; anything that is not
			// the item pattern reads the whole table.
			if (uriMatcher.match(uri) == REQUEST_URI_SINGLE_REACHABILITY_ITEM) {
				sqlQueryBuilder.appendWhere(COLUMN_NAME_ID + " = "
						+ uri.getPathSegments().get(1));
			}

			// Without a caller order, rows come back by date, oldest first (SQLite's default
			// ascending order).
			if (sortOrder == null || sortOrder.equals("")) {
				sortOrder = COLUMN_NAME_DATE;
			}

			// The built SQL text is only logged, and only on API levels where this buildQuery
			// overload is used; the real query below is built separately.
			if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
				String query = sqlQueryBuilder.buildQuery(projection, selection,
						null, null, sortOrder, null);
				ManagedLog.d(LOG_TAG, query);
			}

			// The cursor is returned open and unclosed; the caller owns it and must close it.
			resultingCursor = sqlQueryBuilder.query(database, // database to
																// query
					projection, // columns returned
					selection, // selection criteria
					selectionArgs, // selection criteria values
					null, null, sortOrder);

			// make sure the caller knows about changes on resulting cursor
			resultingCursor.setNotificationUri(getContext()
					.getContentResolver(), uri);
		}

		ManagedLog.d(LOG_TAG,
				String.format("Returning cursor with %d result(s)",
						resultingCursor.getCount()));

		return resultingCursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) throws SQLException {
		long resultingRowID;
		Uri resultingUri = null;

		ManagedLog.d(LOG_TAG, "Insert command received");

		synchronized (monitor) {
			database = databaseHelper.getWritableDatabase();

			// The insert returns -1 on failure; only a non-negative row id leads to the
			// notification and the trimming.
			resultingRowID = database.insert(TABLE_NAME, "", // nullColumnHack
					values);

			if (resultingRowID >= 0) {
				resultingUri = ContentUris.withAppendedId(CONTENT_URI,
						resultingRowID);

				getContext().getContentResolver().notifyChange(resultingUri,
						null);

				int count;

				SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
				sqlQueryBuilder.setTables(TABLE_NAME);

				// The column is named by the same expression string so that getColumnIndex can
				// find "COUNT(_id)" in the result.
				String countIDColumn = String.format("COUNT(%s)", COLUMN_NAME_ID);

				Cursor cursor = sqlQueryBuilder.query(database, new String[] {
						countIDColumn }, null, // selection
						null, // selectionArgs
						null, // groupBy
						null, // having
						null // orderBy
				);

				boolean success = true;

				if (cursor.moveToFirst()) {
					int countIndex = cursor.getColumnIndex(countIDColumn);

					count = cursor.getInt(countIndex);

					// With 103 rows, count becomes 3 and the log says to delete 3. The DELETE
					// itself ignores count: it orders ids by date, newest first, and with LIMIT -1
					// OFFSET 100 removes every row after the first 100.
					if (count > ENTRY_LIMIT) {
						count -= ENTRY_LIMIT;

						ManagedLog.d(LOG_TAG,
								String.format(
										"Database has %d entries, limit is %d, deleting %d element(s)",
										count + ENTRY_LIMIT, ENTRY_LIMIT, count));

						// keep only the newest ENTRY_LIMIT entries
						String deleteQuery = String.format(
								"DELETE FROM %s WHERE %s IN (" +
										"SELECT %s FROM %s " +
										"ORDER BY %s DESC " +
										"LIMIT -1 " +
										"OFFSET %s" +
										")",
										TABLE_NAME,
										COLUMN_NAME_ID,
										COLUMN_NAME_ID,
										TABLE_NAME,
										COLUMN_NAME_DATE,
										ENTRY_LIMIT);
						// A failed trim is printed and swallowed, so the insert still succeeds and
						// returns its URI.
						try {
							database.execSQL(deleteQuery);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// A count query with no row is treated as failure, logged after the cursor is
					// closed.
					success = false;
				}

				cursor.close();

				if (!success) {
					ManagedLog.e(LOG_TAG,
							"An error occured during limiting operation of database size");
				}
			}
		}

		if (resultingUri != null) {
			return resultingUri;
		}

		// Reached only when the insert returned a negative row id.
		throw new SQLException("Failed to insert new values into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
			throws IllegalArgumentException {
		ManagedLog.d(LOG_TAG, "Delete command received");
		int count;

		synchronized (monitor) {
			database = databaseHelper.getWritableDatabase();

			try {
				// For the whole table, the caller's selection passes through unchanged; a null
				// selection deletes every row.
				switch (uriMatcher.match(uri)) {
				case REQUEST_URI_COMPLETE_REACHABILITY:
					count = database.delete(TABLE_NAME, selection, selectionArgs);

					break;
				case REQUEST_URI_SINGLE_REACHABILITY_ITEM:
					// The id is combined with any caller selection. For example, id 7 with "type =
					// ?" gives "_id = 7 AND (type = ?)", and selectionArgs still bind only the
					// caller's placeholders.
					String id = uri.getPathSegments().get(1);

					count = database
							.delete(TABLE_NAME,
									COLUMN_NAME_ID
											+ " = "
											+ id
											+ (!TextUtils.isEmpty(selection) ? " AND ("
													+ selection + ')'
													: ""), selectionArgs);

					break;
				default:
					throw new IllegalArgumentException("Unsupported URI: " + uri);
				}
			}
			catch (IllegalArgumentException e) {
				throw e;
			}

			// Observers of the requested URI are notified even when no row was deleted.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		ManagedLog.d(LOG_TAG,
				String.format("%d dataset(s) have been deleted", count));

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		ManagedLog.d(LOG_TAG, "Update command received");
		int count;

		synchronized (monitor) {
			database = databaseHelper.getWritableDatabase();

			try {
				// Matching and the way the where clause is built are the same as in delete,
				// applied to update.
				switch (uriMatcher.match(uri)) {
				case REQUEST_URI_COMPLETE_REACHABILITY:
					count = database.update(TABLE_NAME, values, selection,
							selectionArgs);

					break;
				case REQUEST_URI_SINGLE_REACHABILITY_ITEM:
					String id = uri.getPathSegments().get(1);

					count = database.update(TABLE_NAME, values, COLUMN_NAME_ID
							+ " = "
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);

					break;
				default:
					throw new IllegalArgumentException("Unsupported URI: " + uri);
				}
			}
			catch (IllegalArgumentException e) {
				throw e;
			}

			// Observers are notified even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		ManagedLog.d(LOG_TAG,
				String.format("%d dataset(s) have been updated", count));

		return count;
	}

}
