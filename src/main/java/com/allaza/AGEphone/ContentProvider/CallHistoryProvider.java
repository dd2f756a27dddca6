/*
 * Exposes a SQLite table of call history rows to other components through Android's content
 * provider interface, addressed by a collection URI ending in "call" and item URIs ending in
 * "call/<row id>". onCreate builds the database helper, a lock object and a UriMatcher that every
 * other method relies on. query, insert, delete and update each open the writable database inside
 * a block synchronized on that lock, so requests on one provider instance run one at a time. Each
 * request is bracketed by interactionEntry and interactionExit calls, changes are announced to
 * content resolver observers, and query cursors are registered to hear those announcements.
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
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItem;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;

/**
 * Rows are identified by the "_id" column, and query results are ordered by the date column unless
 * the caller supplies another sort order.
 */
public class CallHistoryProvider extends ContentProvider
{	
    /** Name used for logging. */
    private static final String LOG_TAG = "CallHistoryProvider";
    
	public static final String COMPANY_NAME = "ageet";
	/**
	 * The authority is derived from the application package when the class loads, and UriMatcher
	 * only recognises URIs whose authority equals this string exactly.
	 */
	public static final String PROVIDER_NAME = ApplicationBase.getApplicationPackageName() + ".contentprovider.callhistory";
	/**
	 * Collection URI for the whole table; insert appends the new row id to it to form the returned
	 * item URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/call");

    /**
     * Both item-URI forms, the one built by retrieveContentUriForCallHistoryItem and the "call/#"
     * pattern, are resolved against this column.
     */
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_CALL_ID = "call_id";
    public static final String COLUMN_NAME_REMOTE_INFO_DISPLAY_NAME = "remote_info_display_name";
    public static final String COLUMN_NAME_REMOTE_INFO_USER_ID = "remote_info_user_id";
    public static final String COLUMN_NAME_REMOTE_INFO_DOMAIN = "remote_info_domain";
    public static final String COLUMN_NAME_REMOTE_INFO_URI = "remote_info_uri";
    public static final String COLUMN_NAME_REMOTE_CONTACT_DISPLAY_NAME = "remote_contact_display_name";
    public static final String COLUMN_NAME_REMOTE_CONTACT_USER_ID = "remote_contact_user_id";
    public static final String COLUMN_NAME_REMOTE_CONTACT_DOMAIN = "remote_contact_domain";
    public static final String COLUMN_NAME_REMOTE_CONTACT_URI = "remote_contact_uri";
    public static final String COLUMN_NAME_LOCAL_INFO_DISPLAY_NAME = "local_info_display_name";
    public static final String COLUMN_NAME_LOCAL_INFO_USER_ID = "local_info_user_id";
    public static final String COLUMN_NAME_LOCAL_INFO_DOMAIN = "local_info_domain";
    public static final String COLUMN_NAME_LOCAL_INFO_URI = "local_info_uri";
    public static final String COLUMN_NAME_LOCAL_CONTACT_DISPLAY_NAME = "local_contact_display_name";
    public static final String COLUMN_NAME_LOCAL_CONTACT_USER_ID = "local_contact_user_id";
    public static final String COLUMN_NAME_LOCAL_CONTACT_DOMAIN = "local_contact_domain";
    public static final String COLUMN_NAME_LOCAL_CONTACT_URI = "local_contact_uri";
    public static final String COLUMN_NAME_DATE = "date";
    public static final String COLUMN_NAME_DIRECTION = "direction";
    public static final String COLUMN_NAME_CONNECT_DURATION = "connect_duration";
    public static final String COLUMN_NAME_RECORDING_DURATION = "recording_duration";
    public static final String COLUMN_NAME_RECORD_FILE = "record_file";
    public static final String COLUMN_NAME_REMOTE_P_ASSERTED_IDENTITY_DISPLAY_NAME = "remote_p_asserted_identity_display_name";
    public static final String COLUMN_NAME_REMOTE_P_ASSERTED_IDENTITY_USER_ID = "remote_p_asserted_identity_user_id";
    public static final String COLUMN_NAME_REMOTE_P_ASSERTED_IDENTITY_DOMAIN = "remote_p_asserted_identity_domain";
    public static final String COLUMN_NAME_REMOTE_P_ASSERTED_IDENTITY_URI = "remote_p_asserted_identity_uri";
    public static final String COLUMN_NAME_LOCAL_P_PREFERRED_IDENTITY_DISPLAY_NAME = "local_p_preferred_identity_display_name";
    public static final String COLUMN_NAME_LOCAL_P_PREFERRED_IDENTITY_USER_ID = "local_p_preferred_identity_user_id";
    public static final String COLUMN_NAME_LOCAL_P_PREFERRED_IDENTITY_DOMAIN = "local_p_preferred_identity_domain";
    public static final String COLUMN_NAME_LOCAL_P_PREFERRED_IDENTITY_URI = "local_p_preferred_identity_uri";
    public static final String COLUMN_NAME_LOCAL_P_ASSOCIATED_URI_DISPLAY_NAME = "local_p_associated_uri_display_name";
    public static final String COLUMN_NAME_LOCAL_P_ASSOCIATED_URI_USER_ID = "local_p_associated_uri_user_id";
    public static final String COLUMN_NAME_LOCAL_P_ASSOCIATED_URI_DOMAIN = "local_p_associated_uri_domain";
    public static final String COLUMN_NAME_LOCAL_P_ASSOCIATED_URI_URI = "local_p_associated_uri_uri";
    public static final String COLUMN_NAME_LOCAL_P_CALLED_PARTY_ID_DISPLAY_NAME = "local_p_called_party_id_display_name";
    public static final String COLUMN_NAME_LOCAL_P_CALLED_PARTY_ID_USER_ID = "local_p_called_party_id_user_id";
    public static final String COLUMN_NAME_LOCAL_P_CALLED_PARTY_ID_DOMAIN = "local_p_called_party_id_domain";
    public static final String COLUMN_NAME_LOCAL_P_CALLED_PARTY_ID_URI = "local_p_called_party_id_uri";
    public static final String COLUMN_NAME_USER_DID_LISTEN_TO_RECORDING = "user_did_listen_to_recording";
    public static final String COLUMN_NAME_PROFILE_ID = "profile_id";
    public static final String COLUMN_NAME_REMOTE_DIALED_NUMBER = "remote_dialed_number";
    public static final String COLUMN_NAME_WAS_CONNECTED_TO_ANSWERING_MACHINE = "was_connected_to_answering_machine";
    public static final String COLUMN_NAME_FILTERED_REMOTE_USER_ID_FOR_LOOKUP = "filtered_remote_user_id_for_lookup";
    public static final String COLUMN_NAME_FILTERED_REMOTE_USER_ID_FOR_SCREEN = "filtered_remote_user_id_for_screen";
    public static final String COLUMN_NAME_DENY_DISPLAY_DOMAIN = "deby_desplay_domain";
    public static final String COLUMN_NAME_DENY_DISPLAY_USER_ID = "deby_desplay_user_id";
    
    public static final String COLUMN_NAME_CALL_RATE_VOIP = "call_rate_voip";
    public static final String COLUMN_NAME_CALL_RATE_LEGACY = "call_rate_legacy";
    public static final String ALIAS_TOTAL_CALL_RATE_VOIP = "total_call_rate_voip";
    public static final String ALIAS_TOTAL_CALL_RATE_LEGACY = "total_call_rate_legacy";
    public static final String ALIAS_TOTAL_CONNECT_DURATION_OUTGOING = "total_connect_duration_outgoing";

    /** Name of the internal database table. */
    public static final String TABLE_NAME = "CallHistory";
    
    /**
     * Codes returned by uriMatcher.match; any other URI yields UriMatcher.NO_MATCH, which every
     * switch below treats as unsupported.
     */
    public static final int REQUEST_URI_COMPLETE_HISTORY = 1;
    public static final int REQUEST_URI_SINGLE_HISTORY_ITEM = 2;

    /**
     * Created once in onCreate; each request asks it for the writable database rather than keeping
     * one open from startup.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Shared lock for all four data operations, so a write and a query on this instance never
     * interleave.
     */
    private Object monitor;
    
    private UriMatcher uriMatcher;
    /**
     * Reassigned at the start of every request while the lock is held, so it always refers to the
     * database of the current call.
     */
    private SQLiteDatabase database;
    
    public static Uri retrieveContentUriForCallHistoryItem(CallHistoryDisplayItem displayItem)
    {
    	return Uri.parse("content://" + PROVIDER_NAME + "/call/" + displayItem.getId());
    }

    /**
     * Always reports success; the database itself is only opened when the first request arrives.
     */
    @Override
    public boolean onCreate()
    {
        // log entry
    	ManagedLog.i(LOG_TAG, "Creating content provider");

        // retrieve database access helper
        databaseHelper = new DatabaseHelper(getContext());

        // create new monitor
        monitor = new Object();
        
        // create a new uri matcher and add possible uris to it
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A URI with exactly the path "call" addresses the whole table.
        uriMatcher.addURI(PROVIDER_NAME, "call", REQUEST_URI_COMPLETE_HISTORY);
        // "#" matches only a numeric segment, so "call/abc" or "call/5/x" yield NO_MATCH.
        uriMatcher.addURI(PROVIDER_NAME, "call/#", REQUEST_URI_SINGLE_HISTORY_ITEM);

        return true;
    }
    
    /**
     * Maps the two URI shapes to directory and item MIME types and throws for anything else
     * instead of returning null.
     */
    @Override
    public String getType(Uri uri) throws IllegalArgumentException
    {
    	String contentType;
    	
    	switch (uriMatcher.match(uri))
    	{
            case REQUEST_URI_COMPLETE_HISTORY:
            	contentType = "vnd.android.cursor.dir/vnd.ageet.historyitem";
            	break;
            case REQUEST_URI_SINGLE_HISTORY_ITEM:
            	contentType = "vnd.android.cursor.item/vnd.ageet.historyitem";
            	break;
            default:
            	throw new IllegalArgumentException("Unsupported URI: " + uri);
    	}
    	
    	return contentType;
    }
    
    /**
     * The SuppressLint annotation covers the calls below that are guarded by runtime API-level
     * checks.
     */
    @SuppressLint("NewApi")
	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	// set interaction monitoring trace flag for tracing
    	InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Query command received");
    	
        SQLiteQueryBuilder queryBuilder;
        Cursor cursor;

        // perform database operation in mutually exclusive mode
        synchronized (monitor)
        {
            // open database
            database = databaseHelper.getWritableDatabase();
            
            // create query builder and select source table
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            // Strict mode is only enabled on devices that provide the method; older devices run
            // the builder without it.
            if (DeviceInfo.supportsApiLevel(14))
            {
            	queryBuilder.setStrict(true);
            }
            
            // check if single history element shall be retrieved
            if (uriMatcher.match(uri) == REQUEST_URI_SINGLE_HISTORY_ITEM)
            {
                // retrieve id from URI
                String id = uri.getPathSegments().get(1);

                // extend selection statement to return single element
                queryBuilder.appendWhere(COLUMN_NAME_ID + " = " + id);
            }

            // check if default sort order shall be set
            if (sortOrder == null || sortOrder.isEmpty())
                sortOrder = COLUMN_NAME_DATE;
            
            // The SQL text is built only for logging, using the buildQuery overload available from
            // API level 11; the actual query below uses the same arguments plus selectionArgs.
            if (DeviceInfo.supportsApiLevel(11))
            {
            	ManagedLog.i(LOG_TAG, queryBuilder.buildQuery(projection, selection, null, null, sortOrder, null));
            }

            // perform database query
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            // Registering the request URI lets the cursor's observers be told when insert, update
            // or delete notify this URI or one beneath it, so a cursor on "call" also hears
            // changes to "call/7".
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
		
		// The count is read and logged after the lock is released.
		ManagedLog.i(LOG_TAG, String.format("Returning cursor with %d result(s)", cursor.getCount()));

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        return cursor;
    }

    /**
     * The URI is not matched here; every call inserts into the same table and the URI only appears
     * in the failure message.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) throws SQLException
    {
    	InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Insert command received");
    	
        // Stays null when SQLiteDatabase.insert returns -1, which is what triggers the
        // SQLException after the lock is released.
        Uri returnUri = null;

        // perform database operation in mutually exclusive mode
        synchronized (monitor)
        {
            // open database
            database = databaseHelper.getWritableDatabase();
            
            // Logs four of the supplied values; a key missing from values is printed as "null"
            // rather than failing.
            ManagedLog.i(LOG_TAG, String.format("address : %s, direction : %s, date : %s, duration : %s",  
            		
            		values.get(COLUMN_NAME_REMOTE_INFO_URI) , 
            		values.get(COLUMN_NAME_DIRECTION) , 
            		values.get(COLUMN_NAME_DATE) , 
            		values.get(COLUMN_NAME_CONNECT_DURATION)) );
            
            // try to insert new values into database
            long rowId = database.insert(TABLE_NAME, "", values);

            // evaluate result
            if (rowId >= 0)
            {
                // create new url
                returnUri = ContentUris.withAppendedId(CONTENT_URI, rowId);

                // notify content observers
                getContext().getContentResolver().notifyChange(returnUri, null);
            }
        }

        // throw exception if insert was not possible
        if (returnUri == null)
        {
        	// Exit is recorded before throwing so that every entry record is paired with an exit
        	// on the failure path too.
        	InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
            throw new SQLException("Failed to insert new values into " + uri);
        }

        // return new uri to caller
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        // The returned URI has the form CONTENT_URI/<rowId>, for example ".../call/15", and
        // observers of that URI were notified inside the lock.
        return returnUri;
    }

    /**
     * Returns the number of rows removed; unsupported URIs throw IllegalArgumentException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) throws IllegalArgumentException
    {
    	InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Delete command received");
    	
        int deleteCount = 0;

        // perform database operation in mutually exclusive mode
        synchronized (monitor)
        {
        	// open database
        	database = databaseHelper.getWritableDatabase();
        	
	        // The catch rethrows the same exception, so an unsupported URI leaves the synchronized
	        // block immediately and skips the change notification.
	        try
	        {
		        switch (uriMatcher.match(uri))
		        {
		            // delete all history items
		            case REQUEST_URI_COMPLETE_HISTORY:
		                // With a null selection SQLiteDatabase.delete removes every row, so a
		                // plain delete on the collection URI clears the whole history.
		                deleteCount = database.delete(TABLE_NAME, selection, selectionArgs);
		                break;
		             
		            // delete specified history item
		            case REQUEST_URI_SINGLE_HISTORY_ITEM:
		            {
		                // retrieve id from URI
		                String id = uri.getPathSegments().get(1);
		
		                // delete database row
		                deleteCount = database.delete
		                (
		                    TABLE_NAME, 
		                    COLUMN_NAME_ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
		                    selectionArgs
		                );
		
		                // For "call/7" with selection "date < ?" the where clause becomes "_id = 7
		                // AND (date < ?)", so selectionArgs still bind only to the caller's
		                // placeholders.
		                break;
		            }
		
		            // return error for unknown URI
		            default:
		                throw new IllegalArgumentException("Unsupported URI: " + uri);
		        }
	        }
	        catch (IllegalArgumentException exception)
	        {
	        	throw exception;
	        }

	        // Observers are notified for the request URI even when no row was deleted.
	        getContext().getContentResolver().notifyChange(uri, null);
        }

        ManagedLog.i(LOG_TAG, String.format("%d dataset(s) have been deleted", deleteCount));
        
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        // The count reflects only rows matched by the final where clause, so an item URI returns 0
        // or 1.
        return deleteCount;
    }

    /**
     * Mirrors delete: the URI decides between the whole table and one row, and the same
     * id-plus-selection where clause is used.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
    	InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.OS, "Update command received");
    	
    	// Logs the same text as the interaction entry message above.
    	ManagedLog.i(LOG_TAG, "Update command received");
    	
        int updateCount = 0;

        // perform database operation in mutually exclusive mode
        synchronized (monitor)
        {
        	// open database
        	database = databaseHelper.getWritableDatabase();
        	
	        try
	        {
		        switch (uriMatcher.match(uri))
		        {
		            // update all history items
		            case REQUEST_URI_COMPLETE_HISTORY:
		                // A null selection updates every row with the given values.
		                updateCount = database.update(TABLE_NAME, values, selection, selectionArgs);
		                break;
		             
		            // update specified history item
		            case REQUEST_URI_SINGLE_HISTORY_ITEM:
		            {
		                // retrieve id from URI
		                String id = uri.getPathSegments().get(1);
		
		                // update database row
		                updateCount = database.update
		                (
		                    TABLE_NAME, 
		                    values,
		                    COLUMN_NAME_ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
		                    selectionArgs
		                );
		
		                // For an item URI at most one row changes, because the _id condition is
		                // always part of the where clause.
		                break;
		            }
		
		            // return error for unknown URI
		            default:
		                throw new IllegalArgumentException("Unsupported URI: " + uri);
		        }
	        }
	        catch (IllegalArgumentException exception)
	        {
	        	throw exception;
	        }

	        // Notification happens for every supported URI regardless of updateCount, including
	        // when no row changed.
	        getContext().getContentResolver().notifyChange(uri, null);
        }
        
        ManagedLog.i(LOG_TAG, String.format("%d dataset(s) have been updated", updateCount));
        
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.OS);
        // The count is logged and returned after the lock has been released.
        return updateCount;
    }
}
