/*
 * Reads, writes and deletes call history in two stores: the app's own provider at
 * CallHistoryProvider.CONTENT_URI and the platform call log at CallLog.Calls.CONTENT_URI. A single
 * shared instance, created by initialize and cleared by dispose, holds the ContentResolver. Public
 * static entry points that check for that instance report a not-initialized error and return an
 * empty, zero or placeholder result when it is missing. The current profile's call history mode
 * picks the store: OWN uses only the app provider, while BOTH writes to both but lists and redials
 * from the device log. In BOTH mode each device row is replaced by the own-history row with the
 * same number, direction and exact date, when one exists. Two row readers turn cursors into
 * CallHistoryDisplayItem objects, monthly outgoing totals are summed per profile from the own
 * provider, and observers are registered on both stores at once.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.ContentProvider.CallHistoryProvider;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Static facade over one shared instance: only initialize calls the protected constructor, and the
 * static methods work through instance.contentResolver. Each of them therefore depends on
 * initialize having run, and on dispose not having run since.
 */
public class CallHistoryAccessor
{
    private static final String LOG_TAG = "CallHistoryAccessor";
    public static final String INVALID_CALL_NUMBER = "-1";
    
    /**
     * Shared accessor set by initialize and reset to null by dispose; most public static methods
     * test it first and, when it is null, fall back to an error report plus an empty, zero or
     * placeholder result.
     */
    protected static CallHistoryAccessor              instance                = null;
    /**
     * Resolver taken from the context passed to initialize. Every query, insert, update, delete
     * and observer registration in this class goes through it, for both the app's own provider and
     * the platform call log.
     */
    protected ContentResolver contentResolver        = null;

    /**
     * Method to initialize our historyAccessor.
     * 
     * @param context
     */
    public static void initialize(Context context)
    {
        // In debug builds, a profile that has call history turned off makes initialization fail
        // with a RuntimeException; outside debug builds this check is skipped and initialization
        // goes ahead regardless of that profile flag.
        if (AGEphoneProfile.isDebug() && !AGEphoneProfile.useCallHistory())
        {
            throw new RuntimeException();
        }
        
        // A second call replaces the previous instance and its resolver; nothing prevents repeated
        // initialization.
        instance = new CallHistoryAccessor(context);
        ManagedLog.d(LOG_TAG, "Initialized");
    }

    /**
     * Disposes the accessor
     */
    public static void dispose()
    {
        // After this, every guarded static method reports the not-initialized error instead of
        // touching a provider, until initialize runs again.
        instance = null;
        ManagedLog.d(LOG_TAG, "Disposed");
    }
    
    /**
     * Maps a platform call log type to a direction. A missed call and an answered incoming call
     * both become INCOMING, so whether a call was missed has to be read from the raw type
     * separately, as the device row reader does by comparing with MISSED_TYPE.
     */
    public static CallDataProvider.CallDirection directionFromDeviceHistoryInt(int value) throws InvalidParameterException
    {
        CallDataProvider.CallDirection direction;
        
        switch (value)
        {
            case CallLog.Calls.INCOMING_TYPE:
            case CallLog.Calls.MISSED_TYPE:
            {
                direction = CallDataProvider.CallDirection.INCOMING;
                break;
            }
            case CallLog.Calls.OUTGOING_TYPE:
            {
                direction = CallDataProvider.CallDirection.OUTGOING;
                break;
            }
            // Logged at error level, yet the row is still converted, so an unexpected type does
            // not abort a device listing or a redial scan.
            default: // there may be other call types
            {
                ManagedLog.e(LOG_TAG, "Invalid direction type (%d)", value);
                
                // fall back to incoming
                direction = CallDataProvider.CallDirection.INCOMING;
                break;
            }
        }
        
        return direction;
    }
    /**
     * Inverse mapping used for writing to and filtering the platform log. OUTGOING gives
     * OUTGOING_TYPE whatever missed says, while INCOMING gives MISSED_TYPE when missed is true and
     * INCOMING_TYPE otherwise. For example, (INCOMING, true) yields MISSED_TYPE and (OUTGOING,
     * true) yields OUTGOING_TYPE.
     */
    public static int directionToDeviceHistoryInt(CallDataProvider.CallDirection direction, boolean missed)
    {
        // Starting value kept for any direction constant the switch below does not handle, so such
        // a direction is written and filtered as an incoming call.
        int historyType = CallLog.Calls.INCOMING_TYPE;
        
        switch (direction)
        {
            case OUTGOING:
            {
                historyType = CallLog.Calls.OUTGOING_TYPE;
                break;
            }
            case INCOMING:
            {
                if (missed)
                {
                    historyType = CallLog.Calls.MISSED_TYPE;
                }
                else
                {
                    historyType = CallLog.Calls.INCOMING_TYPE;
                }
                break;
            }
        }
        
        return historyType;
    }

    /**
     * Converts the integer stored in the own history's direction column back to a direction by
     * comparing it with toInt of each enum constant in turn. The enum values and toInt must stay
     * one-to-one for the round trip with directionToCustomHistoryInt to work.
     */
    public static CallDataProvider.CallDirection directionFromCustomHistoryInt(int value) throws InvalidParameterException
    {
        for(CallDataProvider.CallDirection direction : CallDataProvider.CallDirection.values())
        {
            if(value == direction.toInt())
            {
                return direction;
            }
        }
        // No constant matched. The exception propagates into the own-history row reader, where the
        // callers' catch blocks turn it into an empty list, a null match or an empty redial
        // number.
        throw new InvalidParameterException(String.format("Cannot convert %d to Direction", value));
    }
    /**
     * The value written into the own history's direction column and bound as a string in the
     * own-history queries; it must be one that directionFromCustomHistoryInt accepts.
     */
    public static int directionToCustomHistoryInt(CallDataProvider.CallDirection direction)
    {
        return direction.toInt();
    }
    
    /**
     * Constructor, protected, initializes accessor
     * 
     * @param context
     */
    protected CallHistoryAccessor(Context context)
    {
        // Only the resolver is kept; the context itself is not stored.
        this.contentResolver = context.getContentResolver();
    }
    
    /**
     * Retrieves the whole connect durations outgoing calls of the given profile
     * 
     * @param profileUniqueId
     * @return the total connect duration of outgoing calls
     */
    public static Long retrieveTotalConnectDurationOutgoingToMonth(ProfileUniqueIdentifier profileUniqueId, int year, int month)
    {
        // Sums connect_duration over the own-history rows of the given profile that are outgoing,
        // fall inside the calendar month and have a VoIP call rate above zero. An uninitialized
        // accessor, a query failure, an empty result or any exception while reading all give 0.
        Long resultItem;
        
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            resultItem = 0L;
        }
        else
        {
            // find time interval
            Calendar intervalStartTime = Calendar.getInstance();
            Calendar intervalEndTime = Calendar.getInstance();
            // Calendar months are zero based, so month 0 is January; the interval runs from
            // midnight on the 1st of this month up to, but not including, midnight on the 1st of
            // the next. For month 11 the end is set with month 12, which the lenient Calendar
            // rolls over to January of the following year.
            intervalStartTime.set(year, month, 1, 0, 0, 0);
            intervalEndTime.set(year, month+1, 1, 0, 0, 0);
            
            Cursor cursor;
            
            String whereClause = "";
            
            // The five placeholders are bound in order to the interval start, the interval end,
            // OUTGOING's stored direction value, the profile identifier's string form and zero.
            // Changing the order of the clause means reordering the argument array the same way.
            whereClause += "(" + "date" + " >= ? )";
            whereClause += " AND ";
            whereClause += "(" + "date" + " < ? )";
            whereClause += " AND ";
            whereClause += "(" + "direction" + " = ? )";
            whereClause += " AND ";
            whereClause += "(" + "profile_id" + " = ? )";
            whereClause += " AND ";
            whereClause += "(" + "call_rate_voip" + " > ? )";
            
            try 
            {
                // Only connect_duration is projected, because the total is built here row by row
                // rather than with an SQL aggregate.
                cursor = instance.contentResolver.query(
                        CallHistoryProvider.CONTENT_URI, 
                        new String[] {"connect_duration"},
                        whereClause,     
                        new String[] 
                        {
                            String.valueOf(intervalStartTime.getTimeInMillis()),
                            String.valueOf(intervalEndTime.getTimeInMillis()),
                            String.valueOf(directionToCustomHistoryInt(CallDataProvider.CallDirection.OUTGOING)),
                            profileUniqueId.toString(),
                            String.valueOf(0) // only calls whose voip call rate is greater than 0
                        },
                        null);                      
            }
            catch (SQLiteException e)
            {
                // A query failure is treated like a missing cursor, so both lead to the logged
                // database error and a total of 0.
                e.printStackTrace();
                cursor = null;
            }
            
            if(cursor == null)
            {
                ManagedLog.e(LOG_TAG, "Error contacting database");
                resultItem = 0L;
            }
            else
            {
                try
                {
                    // moveToFirst returning false means no rows matched; this is logged as an
                    // empty result with total 0 rather than treated as an error.
                    if (cursor.moveToFirst())
                    {
                        resultItem = 0L;
                        
                        ContactAccessor.clearCache();
                        do
                        {
                            // Each row adds its duration, with a NULL duration counted as 0 by the
                            // helper; for example, rows of 60000, NULL and 30000 add up to 90000.
                            Long connectDurationOutgoingToMonth = instance.retrieveTotalConnectDurationOutgoingToMonthCursor(cursor);
                            resultItem += connectDurationOutgoingToMonth;
                        } 
                        while (cursor.moveToNext());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "connect duration outgoing is empty");
                        resultItem = 0L;
                    }
                }
                catch (Exception e)
                {
                    // Any failure while walking the cursor discards the partial sum and reports 0,
                    // and the finally block still closes the cursor.
                    resultItem = 0L;     
                    e.printStackTrace();
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return resultItem;
    }
    
    /**
     * Retrieves the whole call rate paid legacy of the given profile
     *
     * @param profileUniqueId
     * @return the total call rate of outgoing calls
     */
    public static Float retrieveTotalCallRateLegacyToMonth(ProfileUniqueIdentifier profileUniqueId, int year, int month)
    {
        // Sums call_rate_legacy over the profile's outgoing own-history rows inside the calendar
        // month. Unlike the connect-duration total, no call rate filter applies, so every outgoing
        // row of the month contributes, with NULL rates counted as 0.
        Float resultItem;
        
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            resultItem = 0F;
        }
        else
        {
            
            Calendar intervalStartTime = Calendar.getInstance();
            intervalStartTime.set(year, month, 1, 0, 0, 0);
            Calendar intervalEndTime = Calendar.getInstance();
            intervalEndTime.set(year, month+1, 1, 0, 0, 0);
            
            Cursor cursor;
            
            String whereClause = "";
            
            // Four placeholders, bound in order to the interval start, the interval end, the
            // stored OUTGOING value and the profile identifier string.
            whereClause += "(" + "date" + " >= ? )";
            whereClause += " AND ";
            whereClause += "(" + "date" + " < ? )";
            whereClause += " AND ";
            whereClause += "(" + "direction" + " = ? )";
            whereClause += " AND ";
            whereClause += "(" + "profile_id" + " = ? )";
            
            try 
            {
                cursor = instance.contentResolver.query(
                        CallHistoryProvider.CONTENT_URI, 
                        new String[] {"call_rate_legacy"},
                        whereClause,     
                        new String[] 
                        {
                            String.valueOf(intervalStartTime.getTimeInMillis()),
                            String.valueOf(intervalEndTime.getTimeInMillis()),
                            String.valueOf(directionToCustomHistoryInt(CallDataProvider.CallDirection.OUTGOING)),
                            profileUniqueId.toString()
                        },
                        null);                      
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
                cursor = null;
            }
            
            if(cursor == null)
            {
                ManagedLog.e(LOG_TAG, "Error contacting database");
                resultItem = 0F;
            }
            else
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        resultItem = 0F;
                        
                        ContactAccessor.clearCache();
                        do
                        {
                            // Float addition over the rows; for example, rates of 0.5, NULL and
                            // 1.25 give 1.75. Any exception during the walk resets the total to 0.
                            Float totalCallRateLegacyToMonth = instance.retrieveTotalCallRateLegacyToMonthCursor(cursor);
                            resultItem += totalCallRateLegacyToMonth;
                        } 
                        while (cursor.moveToNext());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "call rate legacy outgoing is empty");
                        resultItem = 0F;
                    }
                }
                catch (Exception e)
                {
                    resultItem = 0F;     
                    e.printStackTrace();
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return resultItem;
    }
    
    /**
     * Retrieves the whole call rate paid voip of the given profile
     *
     * @param profileUniqueId
     * @return the total call rate of outgoing calls
     */
    public static Float retrieveTotalCallRateVoipToMonth(ProfileUniqueIdentifier profileUniqueId, int year, int month)
    {
        // Uses the same month, direction and profile filter as the legacy total but sums
        // call_rate_voip. Rows with a NULL VoIP rate add 0, and 0 is also returned when not
        // initialized, on query failure, on no rows or on any read error.
        Float resultItem;
        
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            resultItem = 0F;
        }
        else
        {
            
            Calendar intervalStartTime = Calendar.getInstance();
            intervalStartTime.set(year, month, 1, 0, 0, 0);
            Calendar intervalEndTime = Calendar.getInstance();
            intervalEndTime.set(year, month+1, 1, 0, 0, 0);
            
            Cursor cursor;
            
            String whereClause = "";
            
            whereClause += "(" + "date" + " >= ? )";
            whereClause += " AND ";
            whereClause += "(" + "date" + " < ? )";
            whereClause += " AND ";
            whereClause += "(" + "direction" + " = ? )";
            whereClause += " AND ";
            whereClause += "(" + "profile_id" + " = ? )";
            
            try 
            {
                cursor = instance.contentResolver.query(
                        CallHistoryProvider.CONTENT_URI, 
                        new String[] {"call_rate_voip"},
                        whereClause,     
                        new String[] 
                        {
                            String.valueOf(intervalStartTime.getTimeInMillis()),
                            String.valueOf(intervalEndTime.getTimeInMillis()),
                            String.valueOf(directionToCustomHistoryInt(CallDataProvider.CallDirection.OUTGOING)),
                            profileUniqueId.toString()
                        },
                        null);                      
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
                cursor = null;
            }
            
            if(cursor == null)
            {
                ManagedLog.e(LOG_TAG, "Error contacting database");
                resultItem = 0F;
            }
            else
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        resultItem = 0F;
                        
                        ContactAccessor.clearCache();
                        do
                        {
                            // Reads the current row through the VoIP helper, which needs
                            // call_rate_voip, the only column this query projects.
                            Float totalCallRateVoipToMonth = instance.retrieveTotalCallRateVoipToMonthCursor(cursor);
                            resultItem += totalCallRateVoipToMonth;
                        } 
                        while (cursor.moveToNext());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "call rate voip outgoing is empty");
                        resultItem = 0F;
                    }
                }
                catch (Exception e)
                {
                    resultItem = 0F;  
                    e.printStackTrace();
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return resultItem;
    }
    
    /**
     * Method to retrieve the redial number. The history mode in the profile
     * determine where the redial number is taken from.
     */
    public static String retrieveRedialNumber()
    {
        // Chooses the redial source from the current profile's call history mode: OWN reads the
        // newest outgoing entry of the app's own history, while BOTH scans the platform call log.
        // Any other mode, a missing instance, an empty history or a read failure yields an empty
        // string.
        String redialNumber;
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            redialNumber = "";
        }
        else
        {
            // Retrieve historyMode
            SipGeneralSettings.CallHistoryMode callHistoryMode;
            try
            {
                String callHistoryModeString = ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_CALL_HISTORY_MODE);

                callHistoryMode = SipGeneralSettings.CallHistoryMode.safeValueOf(callHistoryModeString);
            }
            catch (SettingsAccessor.NoCurrentProfileException e)
            {
                // Having no current profile is not reported as a problem; it simply falls back to
                // BOTH, so the platform call log is used.
                callHistoryMode = SipGeneralSettings.CallHistoryMode.BOTH;
            }
            catch (Exceptions.SettingBaseException e)
            {
                // Other settings errors are reported as warnings and then fall back to the same
                // BOTH mode.
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                callHistoryMode = SipGeneralSettings.CallHistoryMode.BOTH;
            }
            
            ManagedLog.d(LOG_TAG, "retrieveRedialNumber() CallHistoryMode : " + callHistoryMode.toString());
            
            switch(callHistoryMode)
            {
                case OWN:
                {
                    redialNumber = instance.retrieveRedialNumberFromOwnHistory();
                    break;
                }
                case BOTH:
                {
                    // In BOTH mode the number comes from the device log, not from the own history,
                    // even though BOTH writes to both stores.
                    redialNumber = instance.retrieveRedialNumberFromDeviceHistory();
                    break;
                }
                default:
                {
                    ManagedLog.w(LOG_TAG, "retrieveRedialNumber() CallHistoryMode is Invalid");
                    redialNumber = "";
                }
            }
        }

        return redialNumber;
    }

    /**
     * Method to retrieve the histories. The history mode in the profile
     * determine where the histories are taken from.
     * 
     * @param sortType
     */
    public static CallHistoryDisplayItem[] retrieveCallHistoryDisplayItems(CallHistoryDisplayItem.SortType sortType)
    {
        // Lists history items for display from the store selected by the current profile's mode.
        // OWN lists the app's own history, BOTH lists the device log with each row enriched from
        // own history, and any other mode or a missing instance gives an empty array.
        CallHistoryDisplayItem[] histories;
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            histories = new CallHistoryDisplayItem[0];
        }
        else
        {
            // Retrieve historyMode
            SipGeneralSettings.CallHistoryMode callHistoryMode;
            try
            {
                String historyModeString = ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_CALL_HISTORY_MODE);

                callHistoryMode = SipGeneralSettings.CallHistoryMode.safeValueOf(historyModeString);
            }
            catch (Exceptions.SettingBaseException e)
            {
                // A settings error is reported as a warning and falls back to BOTH, so the device
                // log is listed.
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                callHistoryMode = SipGeneralSettings.CallHistoryMode.BOTH;
            }
            
            ManagedLog.d(LOG_TAG, "CallHistoryMode : " + callHistoryMode.toString());
            
            switch(callHistoryMode)
            {
                case OWN:
                {
                    histories = instance.retrieveCallHistoryDisplayItemsFromOwnHistory(sortType);
                    break;
                }
                case BOTH:
                {
                    histories = instance.retrieveCallHistoryDisplayItemsFromDeviceHistory(sortType);
                    break;
                }
                default:
                {
                    ManagedLog.w(LOG_TAG, "retrieveCallHistoryDisplayItems() CallHistoryMode is Invalid");
                    histories = new CallHistoryDisplayItem[0];
                }
            }
        }
   
        return histories;
    }
    
    /**
     * Method to retrieve the redial number from own history
     */
    protected String retrieveRedialNumberFromOwnHistory()
    {
        // Returns the remote number of the newest outgoing own-history entry, or an empty string
        // when there is none or reading fails.
        CallHistoryDisplayItem calledHistoryItem;
        String redialNumber = "";

        ManagedLog.i(LOG_TAG, "retrieveRedialNumberFromOwnHistory() Retrieving redial number from history...");

        // Only the direction is filtered, with OUTGOING's stored value bound as the single
        // argument, so the latest outgoing call of any profile qualifies.
        String whereClause = "";
        whereClause += "(" + "direction" + " = ? )";
        
        // The limit is appended to the sort-order string, giving "date DESC LIMIT 1", so the query
        // asks for just the newest outgoing row.
        String limitClause = "LIMIT 1";
        
        Cursor cursor;

        try 
        {
            cursor = instance.contentResolver.query(
                    CallHistoryProvider.CONTENT_URI, 
                    new String[] 
                        {
                        "_id",
                        "remote_info_uri",
                        "remote_contact_uri",
                        "remote_p_asserted_identity_uri",
                        "remote_dialed_number",
                        "direction",
                        "date",
                        "connect_duration",
                        "recording_duration",
                        "user_did_listen_to_recording",
                        "record_file",
                        "was_connected_to_answering_machine",
                        "filtered_remote_user_id_for_lookup",
                        "filtered_remote_user_id_for_screen",
                        "deby_desplay_user_id",
                        "deby_desplay_domain",
                        },
                    whereClause,     
                    new String[]     {
                        String.valueOf( CallDataProvider.CallDirection.OUTGOING.toInt() ),
                        },
                    "date" + " " + "DESC"
                    + " "
                    + limitClause);                      
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            cursor = null;
        }
        
        if(cursor == null)
        {
            ManagedLog.e(LOG_TAG, "retrieveRedialNumberFromOwnHistory() Error contacting database");
        }
        else
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // clear the cache for our contact accessor (this prevents that wrong images
                    // are attached to wrong users).
                    ContactAccessor.clearCache();
                    // The row goes through the full own-history reader, so a stored direction
                    // value that cannot be converted throws here and leaves the redial number
                    // empty.
                    calledHistoryItem = retrieveCallHistoryDisplayItemFromOwnHistoryCursor(cursor);
                    redialNumber = calledHistoryItem.getRemoteNumber();
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "retrieveRedialNumberFromOwnHistory() Call history is empty.");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                cursor.close();
            }

            ManagedLog.i(LOG_TAG, "retrieveRedialNumberFromOwnHistory() redialNumber = "+redialNumber);
        }
        
        return redialNumber;
    }
    
    /**
     * Method to retrieve the redial number from device history
     */
    protected String retrieveRedialNumberFromDeviceHistory()
    {
        // Walks the platform call log from newest to oldest and takes the number of the first row
        // that reads as outgoing. The walk is bounded by the profile's entry limit, so if that
        // many of the newest rows hold no outgoing call, the result stays empty.
        CallHistoryDisplayItem calledHistoryItem;
        String redialNumber = "";
        
        ManagedLog.i(LOG_TAG, "retrieveRedialNumberFromDeviceHistory() Retrieving redial number from device call history...");
        
        int callHistoryEntryLimit = AGEphoneProfile.callHistoryEntryLimit();
        // A negative limit means unlimited. Zero or more produces a LIMIT clause; for example, 50
        // gives "LIMIT 50", while 0 gives LIMIT 0 and therefore no rows.
        boolean hasLimit = (callHistoryEntryLimit >= 0);
        
        String limitClause = "";
        if(hasLimit)
        {
            // set the limit to the given value.
            limitClause = String.format("LIMIT %d", callHistoryEntryLimit);
        }

        Cursor cursor;

        try 
        {
            // The query has no selection; outgoing calls are picked out in the loop below from the
            // converted items, so every scanned row also costs a contact lookup and an own-history
            // match.
            cursor = instance.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    new String[] 
                        { 
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.DATE,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DURATION
                        }, 
                    null,
                    null,
                    CallLog.Calls.DATE + " " + "DESC"
                    + " "
                    + limitClause);                      
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            cursor = null;
        }

        if(cursor == null)
        {
            ManagedLog.e(LOG_TAG, "retrieveRedialNumberFromDeviceHistory() Error contacting database");
        }
        else
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // clear the cache for our contact accessor (this prevents that wrong images
                    // are attached to wrong users).
                    ContactAccessor.clearCache();
                    
                    // walk through the entries until the latest outgoing call is found
                    boolean latestDialedNumberObtained = false;
                    do
                    {
                        CallHistoryDisplayItem deviceHistoryItem = retrieveCallHistoryDisplayItemFromDeviceHistoryCursor(cursor);
                        
                        // The direction comes from the converted item, which may be the matching
                        // own-history entry. Its remote number can therefore come from own history
                        // rather than from the raw log number.
                        if(deviceHistoryItem.getDirection() == CallDataProvider.CallDirection.OUTGOING)
                        {
                            latestDialedNumberObtained = true;
                            calledHistoryItem = deviceHistoryItem;
                            redialNumber = calledHistoryItem.getRemoteNumber();
                        }
                        
                    } while (cursor.moveToNext() && !latestDialedNumberObtained);
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "retrieveRedialNumberFromDeviceHistory() Call history is empty");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                cursor.close();
            }

            ManagedLog.i(LOG_TAG, "retrieveRedialNumberFromDeviceHistory() redialNumber = "+redialNumber);
        }
        return redialNumber;
    }

    /**
     * Method to retrieve the histories for our own history database.
     * 
     * @param sortType Required sort of items in history array.
     */
    protected CallHistoryDisplayItem[] retrieveCallHistoryDisplayItemsFromOwnHistory(CallHistoryDisplayItem.SortType sortType)
    {
        // Lists own-history entries, fetched newest first and capped by the profile's entry limit,
        // then orders the array as sortType asks. A query failure, an empty table or any exception
        // while converting gives an empty array, so one unreadable row empties the whole list.
        ManagedLog.i(LOG_TAG, "Retrieving own call history...");
        
        int callHistoryEntryLimit = AGEphoneProfile.callHistoryEntryLimit();
        boolean hasLimit = (callHistoryEntryLimit >= 0);
        
        String limitClause = "";
        if(hasLimit)
        {
            // set the limit to the given value.
            limitClause = String.format("LIMIT %d", callHistoryEntryLimit);
        }
        
        Cursor cursor;

        try 
        {
            // The query sorts by date descending before applying the limit, so the limit keeps the
            // newest entries, and ascending order is produced afterwards by reading the cursor
            // backwards. With 200 rows and a limit of 50, DATE_ASC yields the newest 50 rows,
            // oldest of them first.
            cursor = instance.contentResolver.query(
                    CallHistoryProvider.CONTENT_URI, 
                    new String[] 
                        {
                        "_id",
                        "remote_info_uri",
                        "remote_contact_uri",
                        "remote_p_asserted_identity_uri",
                        "remote_dialed_number",
                        "direction",
                        "date",
                        "connect_duration",
                        "recording_duration",
                        "user_did_listen_to_recording",
                        "record_file",
                        "was_connected_to_answering_machine",
                        "filtered_remote_user_id_for_lookup",
                        "filtered_remote_user_id_for_screen",
                        "deby_desplay_user_id",
                        "deby_desplay_domain",
                        },
                    null,     
                    null,
                    "date" + " " + "DESC"
                    + " "
                    + limitClause);                      
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            cursor = null;
        }
        
        CallHistoryDisplayItem[] histories; 
        
        
        if(cursor == null)
        {
            ManagedLog.e(LOG_TAG, "Error contacting database");
            histories = new CallHistoryDisplayItem[0];
        }
        else
        {
            try
            {
                // we query the history table and insert the result into the
                // data structure of our current history (that is called histories).
                if (CallHistoryDisplayItem.SortType.DATE_ASC == sortType)
                {
                    // move to the end so we can iterate backwards
                    if (cursor.moveToLast())
                    {
                        // The array is sized from the cursor count, which the limit already caps.
                        // It is filled from index 0 upward while the cursor walks from the last
                        // row back to the first.
                        histories = new CallHistoryDisplayItem[cursor.getCount()];
                        
                        // clear the cache for our contact accessor (this prevents that wrong images
                        // are attached to wrong users).
                        ContactAccessor.clearCache();
                        
                        int index = 0;
                        
                        do
                        {
                            CallHistoryDisplayItem historyDisplayItem = retrieveCallHistoryDisplayItemFromOwnHistoryCursor(cursor);
                            histories[index] = historyDisplayItem;
                            index++;
                        } while (cursor.moveToPrevious());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "Call history is empty");
                        histories = new CallHistoryDisplayItem[0];
                    }
                }
                else // DATE_DESC and any other sort type
                {
                    // Every sort type other than DATE_ASC keeps the provider's newest-first order.
                    if (cursor.moveToFirst())
                    {
                        histories = new CallHistoryDisplayItem[cursor.getCount()];
                        
                        // clear the cache for our contact accessor (this prevents that wrong images
                        // are attached to wrong users).
                        ContactAccessor.clearCache();
                        
                        int index = 0;
                        
                        do
                        {
                            CallHistoryDisplayItem historyDisplayItem = retrieveCallHistoryDisplayItemFromOwnHistoryCursor(cursor);
                            histories[index] = historyDisplayItem;
                            index++;
                        } while (cursor.moveToNext());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "Call history is empty");
                        histories = new CallHistoryDisplayItem[0];
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                histories = new CallHistoryDisplayItem[0];
            }
            finally
            {
                cursor.close();
            }
        }
        return histories;
    }
    
    /**
     * Method to retrieve the device call history.
     * 
     * @param sortType Required sort of items in history array.
     */
    protected CallHistoryDisplayItem[] retrieveCallHistoryDisplayItemsFromDeviceHistory(CallHistoryDisplayItem.SortType sortType)
    {
        // Builds the display list from the platform call log, newest rows first and capped by the
        // profile's entry limit. Each row goes through the device row reader, so a matching
        // own-history entry replaces the plain log data. DATE_ASC reverses the limited result, as
        // in the own-history list.
        ManagedLog.i(LOG_TAG, "Retrieving device call history...");
        
        CallHistoryDisplayItem[] histories;
        
        int callHistoryEntryLimit = AGEphoneProfile.callHistoryEntryLimit();
        boolean hasLimit = (callHistoryEntryLimit >= 0);
        
        String limitClause = "";
        if(hasLimit)
        {
            // set the limit to the given value.
            limitClause = String.format("LIMIT %d", callHistoryEntryLimit);
        }

        Cursor cursor;

        try 
        {
            cursor = instance.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    new String[] 
                        { 
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.DATE,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DURATION
                        }, 
                    null,
                    null,
                    CallLog.Calls.DATE + " " + "DESC"
                    + " "
                    + limitClause);                      
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            cursor = null;
        }
        
        if(cursor == null)
        {
            ManagedLog.e(LOG_TAG, "Error contacting database");
            histories = new CallHistoryDisplayItem[0];
        }
        else
        {
            try
            {
                // Unlike the own-history variant, the array is sized before the cursor is
                // positioned, so an empty cursor already yields a zero-length array and the empty
                // branches below need not assign one.
                histories = new CallHistoryDisplayItem[cursor.getCount()];
                // we query the history table and insert the result into the
                // data structure of our current history (that is called histories).
                if (CallHistoryDisplayItem.SortType.DATE_ASC == sortType)
                {
                    // move to the end so we can iterate backwards
                    if (cursor.moveToLast())
                    {
                        // clear the cache for our contact accessor (this prevents that wrong images
                        // are attached to wrong users).
                        ContactAccessor.clearCache();
                        
                        int index = 0;
                        
                        // The index counts up while the cursor moves backwards, which places the
                        // oldest of the fetched rows at position 0.
                        do
                        {
                            CallHistoryDisplayItem historyDisplayItem = retrieveCallHistoryDisplayItemFromDeviceHistoryCursor(cursor);
                            histories[index] = historyDisplayItem;
                            index++;
                        } while (cursor.moveToPrevious());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "Call history is empty");
                    }
                }
                else // DATE_DESC and any other sort type
                {
                    if (cursor.moveToFirst())
                    {
                        // clear the cache for our contact accessor (this prevents that wrong images
                        // are attached to wrong users).
                        ContactAccessor.clearCache();
                        
                        int index = 0;
                        
                        do
                        {
                            CallHistoryDisplayItem historyDisplayItem = retrieveCallHistoryDisplayItemFromDeviceHistoryCursor(cursor);
                            histories[index] = historyDisplayItem;
                            index++;
                        } while (cursor.moveToNext());
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "Call history is empty");
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception while converting, including one from the contact lookup or the
                // own-history matching, replaces the partly filled array with an empty one.
                e.printStackTrace();
                histories = new CallHistoryDisplayItem[0];
            }
            finally
            {
                cursor.close();
            }
        }
        return histories;
    }
    
    /**
     * Method to retrieve the history information of
     * an entry from the device history for which the history
     * information can be identified by given conditions.
     * 
     * @param address
     * @param direction
     * @param date
     */
    public static CallHistoryDisplayItem retrieveCallHistoryDisplayItemFromDeviceHistory(
            String address,
            boolean doCompareAddress,
            String name,
            boolean doCompareName,
            CallDataProvider.CallDirection direction,
            boolean doCompareDirection,
            Date date,
            boolean doCompareDate,
            Long duration,
            boolean doCompareDuration)
    {
        // Finds the platform call log row that matches every condition whose compare flag is set,
        // taking the first row in ascending date order. Values whose flag is false are ignored,
        // and a set flag with a null value matches rows where that column IS NULL. Returns null on
        // query failure, no match or read error.
        CallHistoryDisplayItem matchingHistoryItem;
        
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            // Unlike the not-found and error cases, which return null, an uninitialized accessor
            // yields a new empty item, so a null check alone does not detect every missing match.
            matchingHistoryItem = new CallHistoryDisplayItem();
        }
        else
        {
            ManagedLog.i(LOG_TAG, "Retrieving first call history item that matches condition:");
            if(doCompareAddress)
            {
                ManagedLog.i(LOG_TAG, String.format("address : %s", address));
            }
            
            if(doCompareName)
            {
                ManagedLog.i(LOG_TAG, String.format("name : %s", name));
            }
            
            if(doCompareDirection)
            {
                ManagedLog.i(LOG_TAG, String.format("direction : %s", direction.toString()));
            }
            
            if(doCompareDate)
            {
                ManagedLog.i(LOG_TAG, String.format("date : %s", date.toString()));
            }
            
            if(doCompareDuration)
            {
                ManagedLog.i(LOG_TAG, String.format("duration : %d", duration));
            }
            
            // With no flag set the log just reads "none", and the selection string built below
            // stays empty.
            if(!(doCompareAddress || doCompareName || doCompareDirection || doCompareDate || doCompareDuration))
            {
                ManagedLog.i(LOG_TAG, "none");
            }
            
            // Conditions are appended in a fixed order (address, name, direction, date, duration),
            // each prefixed with AND once the clause is non-empty. For example, address "123" plus
            // duration 30 gives "(number = ?) AND (duration = '30')" with the argument list
            // ["123"].
            String whereClause = "";
            // values bound to the placeholders of the where clause
            ArrayList<String> selectionArgs = new ArrayList<String>();
            if(doCompareAddress)
            {
                whereClause += whereClause.length() == 0 ? "" : " AND ";
                if(address != null)
                {
                    whereClause += "(" + CallLog.Calls.NUMBER + " = ?)";
                    // Arguments are added in the same order their placeholders appear, because the
                    // resolver binds them by position.
                    selectionArgs.add(address);
                }
                else
                {
                    whereClause += "(" + CallLog.Calls.NUMBER + " IS NULL )";
                }
            }
            if(doCompareName)
            {
                whereClause += whereClause.length() == 0 ? "" : " AND ";
                if(name != null)
                {
                    whereClause += "(" + CallLog.Calls.CACHED_NAME + " = ?)";
                    selectionArgs.add(name);
                }
                else
                {
                    whereClause += "(" + CallLog.Calls.CACHED_NAME + " IS NULL )";
                }
            }
            if(doCompareDirection)
            {
                whereClause += whereClause.length() == 0 ? "" : " AND ";
                if(direction != null)
                {
                    // A direction matches both its missed and its non-missed device type. INCOMING
                    // becomes a test for MISSED_TYPE OR INCOMING_TYPE, while for OUTGOING both
                    // halves name OUTGOING_TYPE, so missed status never narrows this filter.
                    whereClause += "(";
                    whereClause += "(" + CallLog.Calls.TYPE + " = '" 
                                         + String.valueOf(directionToDeviceHistoryInt(direction, true))
                                 + "')";
                    whereClause += " OR ";
                    whereClause += "(" + CallLog.Calls.TYPE + " = '" 
                                         + String.valueOf(directionToDeviceHistoryInt(direction, false))
                            + "')";
                    whereClause += ")";
                }
                else
                {
                    whereClause += "(" + CallLog.Calls.TYPE + " IS NULL )";
                }
            }
            if(doCompareDate)
            {
                whereClause += whereClause.length() == 0 ? "" : " AND ";
                if(date != null)
                {
                    // Numbers built from ints and longs are placed inline as quoted literals. Only
                    // the free-text address and name go through a placeholder.
                    whereClause += "(" + CallLog.Calls.DATE+" = '"+String.valueOf(date.getTime()) + "')";
                }
                else
                {
                    whereClause += "(" + CallLog.Calls.DATE + " IS NULL )";
                }
            }
            if(doCompareDuration)
            {
                whereClause += whereClause.length() == 0 ? "" : " AND ";
                if(duration != null)
                {
                    whereClause += "(" + CallLog.Calls.DURATION+" = '"+duration + "')";
                }
                else
                {
                    whereClause += "(" + CallLog.Calls.DURATION + " IS NULL )";
                }
            }
            
            
            Cursor cursor;

            try 
            {
                // Results are sorted by DATE ascending with no limit, so when several rows qualify
                // the oldest is returned. The argument array is passed as null when no placeholder
                // was used.
                cursor = instance.contentResolver.query(
                        CallLog.Calls.CONTENT_URI,
                        new String[] 
                            { 
                            CallLog.Calls._ID,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.DATE,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DURATION
                            }, 
                        whereClause,
                        selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
                        CallLog.Calls.DATE);                      
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
                cursor = null;
            }
            
            if(cursor == null)
            {
                ManagedLog.e(LOG_TAG, "Error contacting database");
                matchingHistoryItem = null;
            }
            else
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        // The found row goes through the device row reader, so an own-history
                        // entry with the same number, direction and date is returned in its place
                        // when one exists.
                        matchingHistoryItem = retrieveCallHistoryDisplayItemFromDeviceHistoryCursor(cursor);
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "No result found");
                        matchingHistoryItem = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    matchingHistoryItem = null;
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        
        return matchingHistoryItem;
    }

    /**
     * Reads connect_duration from the current row and returns 0 for NULL, so that row leaves the
     * caller's sum unchanged.
     */
    private Long retrieveTotalConnectDurationOutgoingToMonthCursor(Cursor cursor)
    {            
        Long connectDurationOutgoing = cursor.isNull(cursor.getColumnIndex("connect_duration")) ? 0L : cursor.getLong(cursor.getColumnIndex("connect_duration"));
        
        return connectDurationOutgoing;
    }
    
    /**
     * Returns the legacy call rate of the current row as a float, reading NULL as 0.
     */
    private Float retrieveTotalCallRateLegacyToMonthCursor(Cursor cursor)
    {            
        Float totalCallRateLegacy = cursor.isNull(cursor.getColumnIndex("call_rate_legacy")) ? 0F : cursor.getFloat(cursor.getColumnIndex("call_rate_legacy"));
        
        return totalCallRateLegacy;
    }
    
    /**
     * Returns the VoIP call rate of the current row, reading NULL as 0.
     */
    private Float retrieveTotalCallRateVoipToMonthCursor(Cursor cursor)
    {            
        Float totalCallRateLegacy = cursor.isNull(cursor.getColumnIndex("call_rate_voip")) ? 0F : cursor.getFloat(cursor.getColumnIndex("call_rate_voip"));
        
        return totalCallRateLegacy;
    }

    /**
     * Converts the current own-history row into a display item that carries the row id, which
     * deleteHistoryItem and raiseUserDidListenToRecordingFlag rely on. It reads every column of
     * the own-history projection shared by the queries in this class.
     */
    private static CallHistoryDisplayItem retrieveCallHistoryDisplayItemFromOwnHistoryCursor(Cursor cursor)
    {            
        int id = cursor.getInt(cursor.getColumnIndex("_id"));

        String remoteInfoUriText = cursor.getString(cursor.getColumnIndex("remote_info_uri"));
        String remoteContactUriText = cursor.getString(cursor.getColumnIndex("remote_contact_uri"));
        String remotePAssertedIdentiryText = cursor.getString(cursor.getColumnIndex("remote_p_asserted_identity_uri"));
        String remoteDialedNumberText = cursor.getString(cursor.getColumnIndex("remote_dialed_number"));
        
        String filteredRemoteUserIdForLookup = cursor.getString(cursor.getColumnIndex("filtered_remote_user_id_for_lookup"));
        String filteredRemoteUserIdForScreen = cursor.getString(cursor.getColumnIndex("filtered_remote_user_id_for_screen"));
        
        // The three stored SIP URI strings are parsed back into ParsedSipUri objects and combined
        // with the dialed number and the two filtered user ids; the screen id and screen name
        // below are built from this remote info.
        RemoteUserInfo remoteUserInfo = new RemoteUserInfo(
                    new ParsedSipUri(remoteInfoUriText),
                    new ParsedSipUri(remoteContactUriText),
                    new ParsedSipUri(remotePAssertedIdentiryText),
                    remoteDialedNumberText,
                    filteredRemoteUserIdForLookup,
                    filteredRemoteUserIdForScreen);

        // The stored integer goes through directionFromCustomHistoryInt, which throws for a value
        // that has no matching direction.
        CallDataProvider.CallDirection direction = directionFromCustomHistoryInt(cursor.getInt(cursor.getColumnIndex("direction")));
        
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        
        // A NULL connect duration is kept as null rather than 0, and that null is what marks the
        // call as missed on the next line.
        Long connectDuration = (cursor.isNull(cursor.getColumnIndex("connect_duration"))) ? null : cursor.getLong(cursor.getColumnIndex("connect_duration"));
        Long recordingDuration = (cursor.isNull(cursor.getColumnIndex("recording_duration"))) ? null : cursor.getLong(cursor.getColumnIndex("recording_duration"));
        boolean missed = (connectDuration == null) ? true : false;
        
        String recordingFilename = cursor.getString(cursor.getColumnIndex("record_file"));
        
        // Integer flag columns are read as true for any non-zero value;
        // createContentValuesForCustomHistory writes them as 1 or 0.
        boolean hadAnsweringMachine = (cursor.getInt(cursor.getColumnIndex("was_connected_to_answering_machine")) == 0) ? false : true;
        boolean userDidListenToRecording = (cursor.getInt(cursor.getColumnIndex("user_did_listen_to_recording")) == 0) ? false : true;
        
        // The two deny flags saved with the call are passed to CallInfoUtils together with the
        // remote info.
        boolean denyDisplayUserId = (cursor.getInt(cursor.getColumnIndex("deby_desplay_user_id")) == 0) ? false : true;
        boolean denyDisplayDomain = (cursor.getInt(cursor.getColumnIndex("deby_desplay_domain")) == 0) ? false : true;
        
        // Both display strings are derived from the same remote info and deny flags, so a change
        // to what those columns hold changes what the history shows.
        String historyScreenId = CallInfoUtils.generateHistoryScreenId(remoteUserInfo, denyDisplayUserId, denyDisplayDomain);
        String remoteScreenName = CallInfoUtils.generateRemoteScreenName(remoteUserInfo, denyDisplayUserId, denyDisplayDomain);
        
        // Calls that reached the answering machine count as missed.
        if (hadAnsweringMachine)
        {
            missed = true;
        }
        
        // Starts as NONE and changes only when a recording file is found, either at the stored
        // path or as an alternative reported by FileUtils.
        CallHistoryDisplayItem.RecordingType recordingType = CallHistoryDisplayItem.RecordingType.NONE;
        
        // if there is a string, we need to check if the file exists at this location
        recordingFilename = (recordingFilename != null) ? recordingFilename : ""; // NULL Objects not allowed

        // Note: If there is an alternative filename it is possible that the
        // function returns false AND sets foundAlternativeFile to true
        // and assigns the filename to alternativeFilename
        ReturnParameters.BooleanReturnParameter foundAlternativeFile = new ReturnParameters.BooleanReturnParameter(false); 
        ReturnParameters.StringReturnParameter alternativeFilename = new ReturnParameters.StringReturnParameter("");
        
        boolean fileExists = FileUtils.doesRecordingFileExist(
                recordingFilename, 
                foundAlternativeFile, 
                alternativeFilename);
        
        // When the stored path is absent but an alternative file was found, the alternative path
        // replaces the stored one, so the returned item carries the path that exists.
        if(!fileExists && foundAlternativeFile.get())
        {
            // use the alternative value
            fileExists = true;
            recordingFilename = alternativeFilename.get();
        }
        
        // An existing file counts as an answering machine message when the call reached the
        // answering machine, and as a call recording otherwise. Without a file the type stays
        // NONE, even if the row names one.
        if (fileExists)
        {
            if (hadAnsweringMachine)
            {
                recordingType = CallHistoryDisplayItem.RecordingType.ANSWERING_MACHINE;
                ManagedLog.d(LOG_TAG, "retrieveCallHistoryDisplayItemFromOwnHistoryCursor() Call to "+historyScreenId+" has an answering machine message.");
            } 
            else
            {
                recordingType = CallHistoryDisplayItem.RecordingType.CALL_RECORDING;
                ManagedLog.d(LOG_TAG, "retrieveCallHistoryDisplayItemFromOwnHistoryCursor() Call to "+historyScreenId+" has a call recording.");
            }                        
        }
        else
        {
            ManagedLog.d(LOG_TAG, "retrieveCallHistoryDisplayItemFromOwnHistoryCursor() Call to "+historyScreenId+" does not have a recording.");
        }        
        
        // This constructor takes the row id, unlike the one used for device rows that have no
        // own-history match.
        return new CallHistoryDisplayItem(
                id,
                direction,
                historyScreenId,
                remoteScreenName,
                date,
                connectDuration,
                recordingDuration,
                userDidListenToRecording,
                missed,
                recordingType,
                recordingFilename);
    }

    /**
     * Converts the current platform call log row into a display item. It first reads the
     * direction, number, date and duration, then looks for an own-history entry with the same
     * number, direction and exact date. If one exists, that entry is returned unchanged; otherwise
     * an item is built from the log data alone.
     */
    private static CallHistoryDisplayItem retrieveCallHistoryDisplayItemFromDeviceHistoryCursor(Cursor cursor)
    {
        // The raw type is kept because the direction alone cannot tell a missed incoming call from
        // an answered one.
        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        CallDataProvider.CallDirection direction = directionFromDeviceHistoryInt(callType);
        
        String remoteNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

        // The contact lookup by phone number supplies the screen name. It runs for every row, even
        // when an own-history match later replaces the item.
        String remoteScreenName = ContactAccessor.loadContactInfoByPhoneNumber(remoteNumber).getDisplayName();
        
        // The log date is in milliseconds and forms part of the exact-match key for the
        // own-history lookup below.
        Date date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
        // the device history stores seconds
        Long connectDuration = cursor.isNull(cursor.getColumnIndex(CallLog.Calls.DURATION)) ? null : (cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)) * 1000L );
        // Only MISSED_TYPE counts as missed. On the line above, a log duration of 75 seconds
        // became 75000 milliseconds, and a NULL duration stays null.
        boolean missed = (callType == CallLog.Calls.MISSED_TYPE) ? true : false;
        
        // A match on number, direction and date wins over the log row and brings the own history's
        // screen id, recording and row id with it.
        CallHistoryDisplayItem deviceHistoryItem = retrieveMatchingCallHistoryDisplayItemFromOwnHistory(
                remoteNumber,
                direction,
                date);
        
        if(deviceHistoryItem == null)
        {
            // There is no matching item found in own history.
            
            String historyScreenId = remoteNumber;
            
            // Items without an own-history match carry no recording, a zero recording duration and
            // the raw log number as their screen id.
            CallHistoryDisplayItem.RecordingType recordingType = CallHistoryDisplayItem.RecordingType.NONE;
            String recordFile = "";
            Long recordingDuration = 0L;
            boolean hasUserListenedToRecording = false;
            
            ManagedLog.d(LOG_TAG, "retrieveCallHistoryDisplayItemFromDeviceHistoryCursor() No matching item found in own history.");
            
            // This constructor takes no row id, because the item does not come from the own
            // history.
            deviceHistoryItem = new CallHistoryDisplayItem(
                    direction,
                    historyScreenId,
                    remoteScreenName,
                    date,
                    connectDuration,
                    recordingDuration,
                    hasUserListenedToRecording,
                    missed,
                    recordingType,
                    recordFile);
        }

        return deviceHistoryItem;
    }
    
    
    
    /**
     * Retrieves the first item from the history database of our application that
     * matches the given conditions.
     * The conditions may correspond to the values of the called device history.
     * Note that matching item might be deleted already.
     * 
     * @param remoteNumber
     * @param direction
     * @param date
     */
    public static CallHistoryDisplayItem retrieveMatchingCallHistoryDisplayItemFromOwnHistory(
            String remoteNumber,
            CallDataProvider.CallDirection direction,
            Date date)
    {
        // Looks up the own-history entry for a device log row by number, stored direction value
        // and exact date in milliseconds. Returns the first row of a date-ordered result, null
        // when nothing matches or reading fails, and a new empty item when the accessor is not
        // initialized.
        CallHistoryDisplayItem resultingHistoryDisplayItem;
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
            resultingHistoryDisplayItem = new CallHistoryDisplayItem();
        }
        else
        {
            ManagedLog.d(LOG_TAG, "retrieveMatchingCallHistoryDisplayItemFromOwnHistory() Retrieving first call history item that matches condition:");
            ManagedLog.d(LOG_TAG, String.format("remoteNumber : %s", remoteNumber));
            ManagedLog.d(LOG_TAG, String.format("direction : %s", direction));
            ManagedLog.d(LOG_TAG, String.format("date : %s", date));
            
            String whereClause;
            
            // addToOwnHistory fills remote_info_user_id and remote_dialed_number separately, and
            // the lookup picks one of them by direction. For example, an incoming row from "123"
            // matches only an own-history entry whose remote_info_user_id is "123", while an
            // outgoing one is compared with remote_dialed_number.
            if(direction == CallDataProvider.CallDirection.INCOMING)
            {
                whereClause = "(" + "remote_info_user_id"+" = ?)";
            }
            else
            {
                whereClause = "(" + "remote_dialed_number"+" = ?)";
            }
            
            whereClause += " AND (" + "direction"+" = ?)";

            // The date must be equal to the millisecond, so an own-history entry matches only when
            // it was stored with the same date value as the device log row.
            whereClause += " AND (" + "date"+" = ?)";
            
            // The projection is the full column set the own-history row reader reads; the three
            // arguments are bound in the order number, direction value, date.
            Cursor cursor = instance.contentResolver.query(
                    CallHistoryProvider.CONTENT_URI,
                    new String[] 
                        {
                        "_id",
                        "remote_info_uri",
                        "remote_contact_uri",
                        "remote_p_asserted_identity_uri",
                        "remote_dialed_number",
                        "direction",
                        "date",
                        "connect_duration",
                        "recording_duration",
                        "user_did_listen_to_recording",
                        "record_file",
                        "was_connected_to_answering_machine",
                        "filtered_remote_user_id_for_lookup",
                        "filtered_remote_user_id_for_screen",
                        "deby_desplay_user_id",
                        "deby_desplay_domain",
                        }, 
                    whereClause,
                    new String[] 
                        {
                         remoteNumber,
                         String.valueOf( CallHistoryAccessor.directionToCustomHistoryInt(direction) ),
                         String.valueOf(date.getTime())
                    },
                    "date");                      
            
            
            if(cursor == null)
            {
                ManagedLog.e(LOG_TAG, "retrieveMatchingCallHistoryDisplayItemFromOwnHistory() Error contacting database");
                resultingHistoryDisplayItem = null;
            }
            else
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        resultingHistoryDisplayItem = retrieveCallHistoryDisplayItemFromOwnHistoryCursor(cursor);
                    }
                    else
                    {
                        ManagedLog.d(LOG_TAG, "retrieveMatchingCallHistoryDisplayItemFromOwnHistory() No result found");
                        resultingHistoryDisplayItem = null;
                    }
                }
                catch (Exception e)
                {
                    // Read errors are logged like an empty result and give null, so the device row
                    // reader falls back to building the item from the log row.
                    ManagedLog.e(LOG_TAG, "retrieveMatchingCallHistoryDisplayItemFromOwnHistory() No result found: "+e.getMessage());
                    resultingHistoryDisplayItem = null;
                }
                finally
                {
                    cursor.close();
                }
            }
            
            if(resultingHistoryDisplayItem != null)
            {
                ManagedLog.d(LOG_TAG, "retrieveMatchingCallHistoryDisplayItemFromOwnHistory() Found matching item in own history!");
            }
        }
        
        return resultingHistoryDisplayItem;
    }
    
    

    /**
     * Method to add an entry to the call history
     * 
     * @param callData
     */
    public static void addToHistory(CallDataProvider callData)
    {
        // Builds the stored item from the live call data first, then takes the same path as an
        // already prepared item.
        CallHistoryItem callHistoryItem = CallHistoryItem.createCallHistoryItemFromCallData(callData);
        addToHistory(callHistoryItem);
    }
    
    /**
     * Method for adding an entry to the Call History.
     * The item will be added either to agePhone history, device history or both
     * according to the call history setting in profile.
     * 
     * @param callHistoryItem
     */
    public static void addToHistory(CallHistoryItem callHistoryItem)
    {
        // Writes the item into the stores chosen by the current profile's mode: OWN writes only
        // the app's history, BOTH writes the app's history and then the platform log, and any
        // other mode writes nothing. Settings errors fall back to BOTH after a warning.
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
        }
        else
        {
            ManagedLog.i(LOG_TAG, "[CallHistory] Adding call to history");
            callHistoryItem.printToLog(ManagedLog.LogLevel.INFO, LOG_TAG, "[CallHistory]");

            // Retrieve historyMode
            SipGeneralSettings.CallHistoryMode callHistoryMode;
            try
            {
                String callHistoryModeString = ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_CALL_HISTORY_MODE);

                callHistoryMode = SipGeneralSettings.CallHistoryMode.safeValueOf(callHistoryModeString);
            }
            catch (Exceptions.SettingBaseException e)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                callHistoryMode = SipGeneralSettings.CallHistoryMode.BOTH;
            }
            
            ManagedLog.d(LOG_TAG, "CallHistoryMode : " + callHistoryMode.toString());
            
            switch(callHistoryMode)
            {
                case OWN:
                {
                    instance.addToOwnHistory(callHistoryItem);
                    break;
                }
                case BOTH:
                {
                    // The own-history insert comes first. If it throws, for example the
                    // NullPointerException raised for a missing part of the item, the exception
                    // leaves this method and the device insert does not happen.
                    instance.addToOwnHistory(callHistoryItem);
                    instance.addToDeviceHistory(callHistoryItem);
                    break;
                }
                default:
                {
                    ManagedLog.w(LOG_TAG, "addToHistory() CallHistoryMode is Invalid");
                }
            }
        }
    }
    
    /**
     * Method for adding an entry to the own history
     * 
     * @param callHistoryItem
     */
    private void addToOwnHistory(CallHistoryItem callHistoryItem)
    {
        // Inserts one row into the app's own provider; createContentValuesForCustomHistory rejects
        // an item with missing parts, with a NullPointerException, before anything is inserted.
        ManagedLog.i(LOG_TAG, "CallHistory add to Own");
        
        ContentValues contentValues = createContentValuesForCustomHistory(callHistoryItem);
        instance.contentResolver.insert(CallHistoryProvider.CONTENT_URI, contentValues);
    }
    
    public static void raiseUserDidListenToRecordingFlag(CallHistoryDisplayItem callHistoryDisplayItem)
    {        
        // Marks one own-history row as listened to by setting user_did_listen_to_recording to 1
        // where _id equals the item's id; the own-history reader turns that value back into true.
        ManagedLog.i(LOG_TAG, "raiseUserDidListenToRecordingFlag() for item id "+callHistoryDisplayItem.getId());
        
        String whereClause = "(" + "_id"+" = ?)";
        
        String id = Integer.toString(callHistoryDisplayItem.getId());
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_did_listen_to_recording",  1);
        
        // The id is bound as a string argument, and only the own provider is updated, not the
        // platform log.
        instance.contentResolver.update(CallHistoryProvider.CONTENT_URI, contentValues, whereClause, new String[] {id});
    }

    /**
     * Method for adding an entry to the device history
     * 
     * @param callHistoryItem
     */
    private void addToDeviceHistory(CallHistoryItem callHistoryItem)
    {
        // Converts the item to a display item and writes its number, type, date and duration to
        // the platform log. Only IllegalArgumentException from the conversion or the insert is
        // caught and reported here; other exceptions reach the caller of addToHistory.
        try
        {
            ManagedLog.i(LOG_TAG, "CallHistory add to Device");
            
            // create a call history display item from the call history item.
            CallHistoryDisplayItem callHistoryDisplayItem = new CallHistoryDisplayItem(callHistoryItem);
            
            ContentValues contentValues = createContentValuesForDeviceHistory(callHistoryDisplayItem);
            instance.contentResolver.insert(android.provider.CallLog.Calls.CONTENT_URI, contentValues);
        }
        catch (IllegalArgumentException e)
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Could not add entry to the device history (%s)", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }
    
    /**
     * Method for creating contentValues for the device history.
     * 
     * @param callHistoryDisplayItem
     */
    private static ContentValues createContentValuesForDeviceHistory(CallHistoryDisplayItem callHistoryDisplayItem)
    {
        // Maps a display item to the four platform call log columns written here: number, type,
        // date in milliseconds and connect duration.
        ContentValues contentValues = new ContentValues();
        
        // Put number and number type
        String number = callHistoryDisplayItem.getRemoteNumber();
        contentValues.put(CallLog.Calls.NUMBER, number);
        // The type combines direction and missed flag: an unanswered incoming call is written as
        // MISSED_TYPE, while an outgoing call is OUTGOING_TYPE either way.
        contentValues.put(CallLog.Calls.TYPE, directionToDeviceHistoryInt(callHistoryDisplayItem.getDirection(), callHistoryDisplayItem.isMissed()));
        contentValues.put(CallLog.Calls.DATE,     callHistoryDisplayItem.getDate().getTime());
        contentValues.put(CallLog.Calls.DURATION, callHistoryDisplayItem.getConnectDuration());

        return contentValues;
    }
    
    /**
     * Method for creating contentValues for agePhone history.
     * 
     * @param callHistoryItem
     */
    private static ContentValues createContentValuesForCustomHistory(CallHistoryItem callHistoryItem)
    {
        // Ensure that initialized
        if (callHistoryItem == null)
        {
            // Each part of the item is checked before any column is filled, so a missing part
            // fails with a logged NullPointerException instead of producing a partly built row.
            ManagedLog.e(LOG_TAG, "createContentValuesForCustomHistory() callHistoryItem is null");
            throw new NullPointerException();
        }
        
        // Ensure that localUserInfo is initialized
        LocalUserInfo localUserInfo = callHistoryItem.getLocalUserInfo();
        if (localUserInfo == null)
        {
            ManagedLog.e(LOG_TAG, "createContentValuesForCustomHistory() localUserInfo is null");
            throw new NullPointerException();
        }
        
        // Ensure that remoteUserInfo is initialized
        RemoteUserInfo remoteUserInfo = callHistoryItem.getRemoteUserInfo();
        if (remoteUserInfo == null)
        {
            ManagedLog.e(LOG_TAG, "createContentValuesForCustomHistory() remoteUserInfo is null");
            throw new NullPointerException();
        }
        
        // Ensure that callPropertiesInfo is initialized
        CallPropertiesInfo callPropertiesInfo = callHistoryItem.getCallPropertiesInfo();
        if (callPropertiesInfo == null)
        {
            ManagedLog.e(LOG_TAG, "createContentValuesForCustomHistory() callPropertiesInfo is null");
            throw new NullPointerException();
        }
        
        // Ensure that settingsInfo is initialized
        SettingsInfo settingsInfo = callHistoryItem.getSettingsInfo();
        if (settingsInfo == null)
        {
            ManagedLog.e(LOG_TAG, "createContentValuesForCustomHistory() settingsInfo is null");
            throw new NullPointerException();
        }
        
        // Local and remote identities are stored for each SIP header view as user id, display
        // name, domain and URI. The remote info, contact and asserted-identity URIs stored here
        // are the ones the own-history reader parses back.
        ContentValues contentValues = new ContentValues();
        
        // Put localUserInfo
        contentValues.put("local_info_user_id",                                      localUserInfo.getInfo().getUserId());
        contentValues.put("local_info_display_name",                                 localUserInfo.getInfo().getDisplayName());
        contentValues.put("local_info_domain",                                       localUserInfo.getInfo().getDomain());
        contentValues.put("local_info_uri",                                          localUserInfo.getInfo().getUri());

        contentValues.put("local_contact_user_id",                                   localUserInfo.getContact().getUserId());
        contentValues.put("local_contact_display_name",                              localUserInfo.getContact().getDisplayName());
        contentValues.put("local_contact_domain",                                    localUserInfo.getContact().getDomain());
        contentValues.put("local_contact_uri",                                       localUserInfo.getContact().getUri());

        contentValues.put("local_p_preferred_identity_user_id",                      localUserInfo.getPPreferredIdentity().getUserId());
        contentValues.put("local_p_preferred_identity_display_name",                 localUserInfo.getPPreferredIdentity().getDisplayName());
        contentValues.put("local_p_preferred_identity_domain",                       localUserInfo.getPPreferredIdentity().getDomain());
        contentValues.put("local_p_preferred_identity_uri",                          localUserInfo.getPPreferredIdentity().getUri());

        contentValues.put("local_p_associated_uri_user_id",                          localUserInfo.getPAssociatedUri().getUserId());
        contentValues.put("local_p_associated_uri_display_name",                     localUserInfo.getPAssociatedUri().getDisplayName());
        contentValues.put("local_p_associated_uri_domain",                           localUserInfo.getPAssociatedUri().getDomain());
        contentValues.put("local_p_associated_uri_uri",                              localUserInfo.getPAssociatedUri().getUri());

        contentValues.put("local_p_called_party_id_user_id",                         localUserInfo.getPCalledPartyId().getUserId());
        contentValues.put("local_p_called_party_id_display_name",                    localUserInfo.getPCalledPartyId().getDisplayName());
        contentValues.put("local_p_called_party_id_domain",                          localUserInfo.getPCalledPartyId().getDomain());
        contentValues.put("local_p_called_party_id_uri",                             localUserInfo.getPCalledPartyId().getUri());

        // Put remoteInfo
        contentValues.put("remote_info_user_id",                                     remoteUserInfo.getInfo().getUserId());
        contentValues.put("remote_info_display_name",                                remoteUserInfo.getInfo().getDisplayName());
        contentValues.put("remote_info_domain",                                      remoteUserInfo.getInfo().getDomain());
        contentValues.put("remote_info_uri",                                         remoteUserInfo.getInfo().getUri());

        contentValues.put("remote_contact_user_id",                                  remoteUserInfo.getContact().getUserId());
        contentValues.put("remote_contact_display_name",                             remoteUserInfo.getContact().getDisplayName());
        contentValues.put("remote_contact_domain",                                   remoteUserInfo.getContact().getDomain());
        contentValues.put("remote_contact_uri",                                      remoteUserInfo.getContact().getUri());

        contentValues.put("remote_p_asserted_identity_user_id",                      remoteUserInfo.getPAssertedIdentity().getUserId());
        contentValues.put("remote_p_asserted_identity_display_name",                 remoteUserInfo.getPAssertedIdentity().getDisplayName());
        contentValues.put("remote_p_asserted_identity_domain",                       remoteUserInfo.getPAssertedIdentity().getDomain());
        contentValues.put("remote_p_asserted_identity_uri",                          remoteUserInfo.getPAssertedIdentity().getUri());

        // The dialed number stored here and the remote_info_user_id stored above are the keys
        // retrieveMatchingCallHistoryDisplayItemFromOwnHistory compares with a device log number.
        contentValues.put("remote_dialed_number",                                    remoteUserInfo.getDialedNumber());

        // Put callPropertiesInfo
        contentValues.put("call_id",                                                 callPropertiesInfo.getCallId());
        // Direction is stored as its toInt value, so the queries here can filter with
        // directionToCustomHistoryInt and the reader can convert it back.
        contentValues.put("direction",                                               directionToCustomHistoryInt(callPropertiesInfo.getDirection()));
        // Dates are stored in milliseconds; the monthly totals compare this column with Calendar
        // interval bounds, and the device match tests it for equality.
        contentValues.put("date",                                                    callPropertiesInfo.getDate().getTime());
        contentValues.put("connect_duration",                                        callPropertiesInfo.getConnectDuration());
        contentValues.put("recording_duration",                                      callPropertiesInfo.getRecordingDuration());
        // New rows start as not listened to; raiseUserDidListenToRecordingFlag later sets the
        // column to 1.
        contentValues.put("user_did_listen_to_recording",                            0);
        // profile_id and the two call rates feed the monthly totals, which filter by profile and,
        // for the connect-duration total, by a VoIP rate above zero.
        contentValues.put("profile_id",                                              callPropertiesInfo.getProfileId());
        contentValues.put("call_rate_legacy",                                        callPropertiesInfo.getCallRateLegacy());
        contentValues.put("call_rate_voip",                                          callPropertiesInfo.getCallRateVoip());
        
        contentValues.put("record_file",                                             callPropertiesInfo.getRecordFile());
        // Booleans are stored as 1 or 0 here and read back as true for any non-zero value.
        contentValues.put("was_connected_to_answering_machine",                      (callPropertiesInfo.getWasConnectedToAnsweringMachine() ? 1 : 0));
                
        // Put other remoteUserInfo
        contentValues.put("filtered_remote_user_id_for_lookup",                      remoteUserInfo.getFilteredRemoteUserIdForLookup());
        contentValues.put("filtered_remote_user_id_for_screen",                      remoteUserInfo.getFilteredRemoteUserIdForScreen());
                
        // Put settingsInfo
        contentValues.put("deby_desplay_user_id",                                    (settingsInfo.isDenyDisplayUserId() ? 1 : 0));
        contentValues.put("deby_desplay_domain",                                     (settingsInfo.isDenyDisplayDomain() ? 1 : 0));

        return contentValues;
    }
    
    /**
     * Deletes the selected entry in the call history.
     * 
     * @param historyItemToDelete 
     */
    public static void deleteHistoryItem(CallHistoryDisplayItem historyItemToDelete)
    {
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
        }
        else
        {
            // Deletes one own-history row through the item-specific URI from CallHistoryProvider;
            // the platform log is left untouched whatever the history mode.
            ManagedLog.i(LOG_TAG, String.format("Deleting call history item with id %d", historyItemToDelete.getId()));
            
            Uri deleteHistoryUri = CallHistoryProvider.retrieveContentUriForCallHistoryItem(historyItemToDelete);
            
            instance.contentResolver.delete(deleteHistoryUri, null, null);
        }
    }
    
    /**
     * Deletes the whole call history.
     */
    public static void deleteCompleteHistory()
    {
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
        }
        else
        {
            ManagedLog.i(LOG_TAG, "Deleting call history");
            
            // Retrieve historyMode
            SipGeneralSettings.CallHistoryMode callHistoryMode;
            try
            {
                String historyModeString = ApplicationBase.getSettingsAccessor().readCurrentProfileStringValue(SettingPaths.ProfileSettingPath.GENERAL_CALL_HISTORY_MODE);
                callHistoryMode = SipGeneralSettings.CallHistoryMode.safeValueOf(historyModeString);
            }
            catch (Exceptions.SettingBaseException e)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                callHistoryMode = SipGeneralSettings.CallHistoryMode.BOTH;
            }
            
            ManagedLog.d(LOG_TAG, "CallHistoryMode : " + callHistoryMode.toString());
            
            // OWN clears only the app's provider. BOTH clears the platform call log first and then
            // the app's provider, and any other mode deletes nothing and only logs a warning.
            switch(callHistoryMode)
            {
                case OWN:
                {
                    instance.contentResolver.delete(CallHistoryProvider.CONTENT_URI, null, null);
                    break;
                }
                case BOTH:
                {
                    instance.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null);
                    instance.contentResolver.delete(CallHistoryProvider.CONTENT_URI, null, null);
                    break;
                }
                default:
                {
                    ManagedLog.w(LOG_TAG, "addToHistory() CallHistoryMode is Invalid");
                }
            }
        }
    }
    
    /**
     * Registers an (content) observer for the call history.
     * 
     * @param contentObserver
     */
    public static void registerObserver(ContentObserver contentObserver)
    {
        // Registers the same observer on both the platform call log and the app's provider,
        // including descendant URIs, so a change reported for either store reaches it.
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
        }
        else
        {
            instance.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, contentObserver);
            instance.contentResolver.registerContentObserver(CallHistoryProvider.CONTENT_URI, true, contentObserver);
        }
    }
    
    /**
     * Unregisters an (content) observer for the call history.
     * 
     * @param contentObserver
     */
    public static void unregisterObserver(ContentObserver contentObserver)
    {
        if (instance == null)
        {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NOT_INITIALIZED_EXCEPTION_IN_CALL_HISTORY_ACCESSOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, "CallHistoryAccessor was not initialized.");
        }
        else
        {
            // One unregister call detaches the observer from every URI it was registered for,
            // which covers both registrations made in registerObserver.
            instance.contentResolver.unregisterContentObserver(contentObserver);
        }
    }
    
}
