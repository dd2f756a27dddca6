/*
 * Keeps one process-wide ReachabilityAccessor holding a ContentResolver, and exposes static
 * methods that read, insert, update and delete reachability log rows through
 * ReachabilityProvider's content URI. initialize must run before any other call, and dispose
 * clears the instance again. After dispose, most methods throw NotInitializedException, while
 * addToReachabilityLog only prints a stack trace. Rows become ReachabilityLogItem objects through
 * one column set (_id, type, module, function, tag, message, date). A LogType is stored as its int
 * code and a date as epoch milliseconds. Observers can be registered for changes under the
 * provider URI.
 */
package com.allaza.AGEphone.Activity.Data.Reachability;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ContentProvider.ReachabilityProvider;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.NotInitializedException;

import java.util.Date;

/**
 * Accessor for the reachability log, storing and retrieving ReachabilityLogItem instances via the content provider.
 */
public class ReachabilityAccessor {

	private static final String LOG_TAG							= "ReachabilityAccessor";
	
	
	/**
	 * Shared singleton; null before initialize and after dispose, which is what every null check
	 * in the static methods tests.
	 */
	private static ReachabilityAccessor instance			= null;
	
	private ContentResolver	contentResolver		= null;
	

	
	

	/**
     * Constructor is hidden: object must be created via static methods
     */
    private ReachabilityAccessor(Context context)
    {
    	// The resolver is the only state kept; every query, insert, update and delete goes through
    	// it.
    	this.contentResolver = context.getContentResolver();
    }
    
    
    /**
     * Needs to be called first in order for the object to become valid.
     */
    public static void initialize(Context context)
    {
    	// Consistency check
    	if(AGEphoneProfile.isDebug() && !AGEphoneProfile.useEventLog()) {
    		// With the debug profile on, reachability logging requires the event log to be enabled
    		// too, so a mismatched profile fails at start-up.
    		throw new RuntimeException();
    	}
    	// Calling initialize again replaces the instance with one bound to the new context's
    	// resolver.
    	instance = new ReachabilityAccessor(context);
    }
    

    /**
     * Releases the internal instance.
     */
    public static void dispose()
    {
    	// Observers registered earlier stay registered with the resolver; only the static
    	// reference is dropped.
    	instance = null;
    }
    
    /**
     * Returns every row, newest first; an empty array means the provider was unreachable, the log
     * is empty or reading failed.
     */
    public static ReachabilityLogItem[] retrieveReachabilityItems() throws NotInitializedException
    {    	
    	if(instance == null) throw new NotInitializedException();
    	ReachabilityLogItem[] resultingReachabilityItems;
    	ManagedLog.d(LOG_TAG, "Retrieving reachability log...");
    	
    	final String[] projection = new String[] { "_id", "type", "module", "function", "tag", "message", "date" }; //all columns
		final String sortOrder = "date DESC";  //sort by date descending
		Cursor cursor = instance.contentResolver.query(ReachabilityProvider.CONTENT_URI, projection, null, null, sortOrder);    	
    	
    	if(cursor == null) {
    		// Error while contacting data provider
    		ManagedLog.e(LOG_TAG, "Error contacting database");
    		resultingReachabilityItems = new ReachabilityLogItem[0];
    	} else {
    		try {
    			// The array is sized from the row count up front, so the do-while loop fills
    			// exactly cursor.getCount() slots.
    			resultingReachabilityItems = new ReachabilityLogItem[cursor.getCount()];
            
    			if (cursor.moveToFirst()) {

    				int i = 0;
    				do {					
    					// retrieve reachability log item from internal cursor item, add it to internal list of reachability log items
    					resultingReachabilityItems[i++] = retrieveReachabilityItemFromCursor(cursor);				
    				} while (cursor.moveToNext());
    			}
    			else {
    				ManagedLog.d(LOG_TAG, "Reachability log is empty");
    			}

    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			// Any failure while reading discards the partly filled array, so callers never see
    			// a mix of items and null slots.
    			resultingReachabilityItems = new ReachabilityLogItem[0];
    		}
    		finally
    		{
    			// Close the cursor object
    			cursor.close();
			}
    	}
    	
    	return resultingReachabilityItems;
    }
    
    
    /**
     * Joins each item's text with a blank line between entries; with no rows the result is the
     * empty string.
     */
    public static String retrieveReachabilityItemsAsString()
    {
    	String result = "";
    	ReachabilityLogItem[] reachabilityItems = retrieveReachabilityItems();
    	for(int i = 0 ; i < reachabilityItems.length; i++)result += reachabilityItems[i].toString() + "\n\n";
    	
    	return result;
    }
    
    
    /**
     * Each useXCriteria flag adds one equality test for its column, joined with AND; with a flag
     * set and a null value the test becomes IS NULL. For example, module "net" plus a null tag
     * yields (module = 'net') AND (tag IS NULL ). Only the earliest-dated match is returned, or
     * null.
     */
    public static ReachabilityLogItem retrieveReachabilityItem(LogType logTypeCriteria, boolean useLogTypeCriteria, String moduleCriteria, boolean useModuleCriteria, String functionCriteria, boolean useFunctionCriteria, String tagCriteria, boolean useTagCriteria, String messageCriteria, boolean useMessageCriteria, Date dateCriteria, boolean useDateCriteria) throws NotInitializedException
    {    	
    	ReachabilityLogItem resultingReachabilityItem;
    	if(instance == null)                                             throw new NotInitializedException();
    	if(!useLogTypeCriteria && !useModuleCriteria && !useDateCriteria && !useFunctionCriteria && !useTagCriteria && !useMessageCriteria) ManagedLog.d(LOG_TAG, "none");
    	
    	final String[] projection = new String[] { "_id", "type", "module", "function", "tag", "message", "date" }; //all columns		
		
		// Assemble sql where clause
    	String whereClause = "";
    	
    	if(useLogTypeCriteria) {
    		// Add AND if criteria have already been added 
    		whereClause += (whereClause.length() == 0 ? "" : " AND "); 

    		// The type code is a plain integer from the enum, so it is quoted without escaping,
    		// unlike the string criteria below.
    		if(logTypeCriteria != null) whereClause += "(type = '" + logTypeCriteria.toIntString() + "')";
    		else                        whereClause += "(type IS NULL )";
    	}
    	
    	if(useModuleCriteria) {
    		// Add AND if criteria have already been added 
    		whereClause += (whereClause.length() == 0 ? "" : " AND ");

    		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
    		// free text cannot break the clause.
    		if(moduleCriteria != null) whereClause += "(module = " + DatabaseUtils.sqlEscapeString(moduleCriteria) + ")";
    		else                       whereClause += "(module IS NULL )";
    	}
    	
    	if(useFunctionCriteria) {
    		// Add AND if criteria have already been added 
    		whereClause += (whereClause.length() == 0 ? "" : " AND ");

    		if(functionCriteria != null) whereClause += "(function = " + DatabaseUtils.sqlEscapeString(functionCriteria) + ")";
    		else                         whereClause += "(function IS NULL )";
    	}
    	
    	if(useTagCriteria) {
    		// Add AND if criteria have already been added 
    		whereClause += (whereClause.length() == 0 ? "" : " AND ");

    		if(tagCriteria != null) whereClause += "(tag = " + DatabaseUtils.sqlEscapeString(tagCriteria) + ")";
    		else                    whereClause += "(tag IS NULL )";
    	}
    	
    	if(useMessageCriteria) {
    		// Add AND if criteria have already been added 
    		whereClause += (whereClause.length() == 0 ? "" : " AND ");

    		if(messageCriteria != null) whereClause += "(message = " + DatabaseUtils.sqlEscapeString(messageCriteria) + ")";
    		else                        whereClause += "(message IS NULL )";
    	}
    	
    	if(useDateCriteria) {
    		// Add AND if criteria have already been added 
    		whereClause += (whereClause.length() == 0 ? "" : " AND ");

    		// Matches the stored epoch milliseconds exactly, the same value createContentValues
    		// writes, so the Date must match to the millisecond.
    		if(dateCriteria != null) whereClause += "(date = '" + String.valueOf(dateCriteria.getTime()) + "')";
    		else                     whereClause += "(date IS NULL )";
    	}
    	 	
    	// execute query
		final String sortOrder = "date";  
		Cursor cursor = instance.contentResolver.query(ReachabilityProvider.CONTENT_URI, projection, whereClause, null, sortOrder);   
    	
    	if(cursor == null) {
    		// Error while contacting data provider
    		ManagedLog.e(LOG_TAG, "Error contacting database");
    		resultingReachabilityItem = null;
    	} else {
    		try {  			
    			if (cursor.moveToFirst()) {
					// retrieve reachability log item from internal cursor item
    				resultingReachabilityItem = retrieveReachabilityItemFromCursor(cursor);				
    			}
    			else {
    				ManagedLog.d(LOG_TAG, "No result found");
    				resultingReachabilityItem = null;
    			}

    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			resultingReachabilityItem = null;
    		}
    		finally
    		{
    			// Close the cursor object
    			cursor.close();
			}
    	}
    	
    	return resultingReachabilityItem;
    }
 
    
    
    /**
     * Reads the current row by column name, so the cursor must include all seven projected
     * columns. A type code with no LogType falls back to LogType.DEFAULT_VALUE, and the date is
     * rebuilt from epoch milliseconds.
     */
    private static ReachabilityLogItem retrieveReachabilityItemFromCursor(Cursor cursor) {
    
    	// retrieve reachability log item from internal cursor item
    	final int id = cursor.getInt(cursor.getColumnIndex("_id"));
    	final LogType logType = LogType.fromInt(cursor.getInt(cursor.getColumnIndex("type")));
		final String module = cursor.getString(cursor.getColumnIndex("module"));
		final String function = cursor.getString(cursor.getColumnIndex("function"));
		final String tag = cursor.getString(cursor.getColumnIndex("tag"));
		final String message = cursor.getString(cursor.getColumnIndex("message"));
		final Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
		final ReachabilityLogItem item = new ReachabilityLogItem(id, logType, module, function, tag, message, date);			
			
		return item;
	}
    
    /**
     * Unlike the other write methods, this one does not throw when uninitialised; the entry is
     * dropped and only a stack trace is printed.
     */
    public static void addToReachabilityLog(LogType logType, String module, String function, String tag, String message, Date date)
    {
    	ContentValues contentValues;
    	
    	if(instance == null) {
    		NotInitializedException e = new NotInitializedException();
    		e.printStackTrace();
    	} else {
    		contentValues = createContentValues(logType, module, function, tag, message, date);
    		instance.contentResolver.insert(ReachabilityProvider.CONTENT_URI, contentValues);
    	}
    }
    
    /**
     * Every column of the row addressed by the item's URI is overwritten with the given values;
     * the passed item object itself is left unchanged.
     */
    public static void updateReachabilityItem(ReachabilityLogItem reachabilityItemToUpdate, LogType logType, String module, String function, String tag, String message, Date date) throws NotInitializedException {
    	
    	if(instance == null) {
    		throw new NotInitializedException();
    	} else {
    		ContentValues contentValues = createContentValues(logType, module, function, tag, message, date);
    		
    		// execute update transaction
    		instance.contentResolver.update(ReachabilityProvider.retrieveContentUriForReachabilityItem(reachabilityItemToUpdate), contentValues, null, null);
    	}
    }
    
    /**
     * logType and date are dereferenced here, so both must be non-null; the string fields may be
     * null.
     */
    private static ContentValues createContentValues(LogType logType, String module, String function, String tag, String message, Date date)
    {
		ContentValues contentValues = new ContentValues();
		
    	contentValues.put("type", logType.toInt());
    	contentValues.put("module", module);
    	contentValues.put("function", function);
    	contentValues.put("tag", tag);
    	contentValues.put("message", message);
    	contentValues.put("date", date.getTime());
    	
    	return contentValues;
    }
    

    public static void deleteReachabilityItem(ReachabilityLogItem reachabilityItemToDelete) throws NotInitializedException {
    	if(instance == null) throw new NotInitializedException();
    	
    	ManagedLog.d(LOG_TAG, String.format("Deleting reachability item with id %d", reachabilityItemToDelete.getId()));
    	// Deletes only the row addressed by the item's URI.
    	instance.contentResolver.delete(ReachabilityProvider.retrieveContentUriForReachabilityItem(reachabilityItemToDelete), null, null);
    }
    
    
    public static void deleteCompleteReachability() throws NotInitializedException
	{    	
    	if(instance == null) throw new NotInitializedException();
    	
    	ManagedLog.d(LOG_TAG, "Deleting reachability log");
    	// Using the base URI with no selection removes every row of the log.
    	instance.contentResolver.delete(ReachabilityProvider.CONTENT_URI, null, null);
	}
    
	/**
	 * Requires initialize first. Passing true also reports changes to descendant URIs, such as
	 * single-item URIs used for update and delete.
	 */
	public static void registerObserver(ContentObserver observer){
		instance.contentResolver.registerContentObserver(ReachabilityProvider.CONTENT_URI, true, observer);
	}
	
	public static void unregisterObserver(ContentObserver observer){
		instance.contentResolver.unregisterContentObserver(observer);
	}
	
	/**
	 * Each constant's int code is what the type column stores, so codes must stay unique and
	 * unchanged for existing rows to map back to the same constant.
	 */
	public enum LogType {

		LOG_TYPE_DEBUG(0),
		LOG_TYPE_NETWORK(1),
		LOG_TYPE_POWER(2), 
		LOG_TYPE_SIP_REGISTRATION(3), 
		LOG_TYPE_SIP_MANAGER_ERROR(4), 
		LOG_TYPE_SIP_PROTOCOL_ERROR(5), 
		LOG_TYPE_JAVA_ERROR(6), 
		LOG_TYPE_SOUND(7);
		
		
		private static final String LOG_TAG = "LogType";
		private final int intValue;
		private LogType(int intValue) {
			this.intValue = intValue;
		}
		
		public int toInt() {
			return this.intValue;
		}
		
		public String toIntString() {
			return String.valueOf(this.intValue);
		}
		
		public static int toInt(LogType data) {
			return data.intValue;
		}
		
		/**
		 * Linear search over all constants; an unknown code logs a warning and yields
		 * DEFAULT_VALUE rather than failing.
		 */
		public static LogType fromInt(int intValue) {
			for(LogType logType : LogType.values()) {
				if(intValue == logType.toInt()) {
					return logType;
				}
			}
			ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}
		
		/**
		 * Looks up by constant name, for example "LOG_TYPE_POWER". An unknown or null name is
		 * caught, logged and mapped to DEFAULT_VALUE.
		 */
		public static LogType safeValueOf(String val) {
			LogType retVal = DEFAULT_VALUE;
			try {
				retVal = valueOf(val);
			}catch(Exception e) {
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + val + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			}	    
			return retVal;
		}
		
		/**
		 * Default value for the log type
		 */
		public static final LogType DEFAULT_VALUE = LOG_TYPE_DEBUG;
	}

	
}
