/*
 * Holds the display form of one call and offers three ways to build it. From a CallHistoryItem, it
 * checks each part for null and derives the screen id and name through CallInfoUtils under the
 * item's deny-display settings. It then turns the connect time into whole seconds. From explicit
 * values, it stores them as given and replaces null durations and a null file name with defaults.
 * Accessors only read fields, and toString joins the date, direction label, screen info and
 * duration through localized format strings.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import android.text.TextUtils;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is the display form of one call-history entry. historyScreenInfo is computed once, in the
 * constructor, and is not updated later.
 */
public class CallHistoryDisplayItem {

    private static final String LOG_TAG = "CallHistoryDisplayItem";

    /**
     * Stays -1 unless the id-taking constructor is used; the other constructors never set it.
     */
    private int _id = -1;
    private CallDataProvider.CallDirection direction = CallDataProvider.CallDirection.DEFAULT_VALUE;
    private String historyScreenInfo = "";
    private String historyScreenId = "";
    private String remoteScreenName = "";
    /**
     * Null only when built from a CallHistoryItem with no connect duration; the explicit-value
     * constructors replace null with 0.
     */
    private Long connectDuration = 0L;
    private Long recordingDuration = 0L;
    private Date date = null;
    private boolean userDidListenToRecording = false;
    private boolean isMissed = false;
    private RecordingType recordingType = RecordingType.NONE;
    private String recordingFile = "";

    /**
     * Leaves the screen id and info empty and stamps the current time as the date.
     */
    public CallHistoryDisplayItem()
    {
        date = new Date();
    }

    public CallHistoryDisplayItem(CallHistoryItem callHistoryItem)
    {
        // Each part is checked in turn, and the first missing one is logged before
        // NullPointerException is thrown, so no partly built item is returned.
        if (callHistoryItem == null)
        {
            ManagedLog.e(LOG_TAG, "callHistoryItem is null");
            throw new NullPointerException();
        }

        RemoteUserInfo remoteUserInfo = callHistoryItem.getRemoteUserInfo();
        if (remoteUserInfo == null)
        {
            ManagedLog.e(LOG_TAG, "remoteUserinfo is null");
            throw new NullPointerException();
        }

        CallPropertiesInfo callPropertiesInfo = callHistoryItem.getCallPropertiesInfo();
        if (callPropertiesInfo == null)
        {
            ManagedLog.e(LOG_TAG, "callPropertiesInfo is null");
            throw new NullPointerException();
        }

        SettingsInfo settingsInfo = callHistoryItem.getSettingsInfo();
        if (settingsInfo == null)
        {
            ManagedLog.e(LOG_TAG, "settingsInfo is null");
            throw new NullPointerException();
        }

        historyScreenId = CallInfoUtils.generateHistoryScreenId(remoteUserInfo, settingsInfo.isDenyDisplayUserId(), settingsInfo.isDenyDisplayDomain());
        remoteScreenName = CallInfoUtils.generateRemoteScreenName(remoteUserInfo, settingsInfo.isDenyDisplayUserId(), settingsInfo.isDenyDisplayDomain());
        // Must follow the two lines above, since generateHistoryScreenInfo reads historyScreenId
        // and remoteScreenName.
        historyScreenInfo = generateHistoryScreenInfo();

        direction = callPropertiesInfo.getDirection();
        date = callPropertiesInfo.getDate();

        // This local shadows the field, hence the explicit this. on the assignments below.
        Long connectDuration = callPropertiesInfo.getConnectDuration();

        // Example: 1500 ms gives (1500 + 999) / 1000 = 2 s, 1000 ms gives 1 s, and 0 ms stays 0.
        if (connectDuration != null) {
            // Convert milliseconds to seconds, rounding up to the next second.
            this.connectDuration =  ((connectDuration + 999) / 1000);
        }
        else {
            this.connectDuration = null;
        }

        // A call counts as missed exactly when the source gave no connect duration; recording
        // type, file and duration keep their defaults on this path.
        isMissed = (connectDuration == null);
    }

    /**
     * isMissed is taken as passed rather than derived from connectDuration, and durations are
     * stored without the millisecond-to-second conversion used above.
     */
    public CallHistoryDisplayItem(CallDataProvider.CallDirection direction, String historyScreenId, String remoteScreenName, Date date, Long connectDuration, Long recordingDuration, boolean userDidListenToRecording, boolean isMissed, RecordingType recordingType, String recordingFile )
    {
        this.direction = direction;
        this.historyScreenId = historyScreenId;
        this.remoteScreenName = remoteScreenName;
        this.date = date;
        this.connectDuration = connectDuration;
        this.recordingDuration = recordingDuration;
        this.userDidListenToRecording = userDidListenToRecording;
        this.isMissed = isMissed;
        this.recordingType = recordingType;
        this.recordingFile = recordingFile;

        if (this.connectDuration == null) {
            ManagedLog.w(LOG_TAG, "No valid connectDuration. Using default.");
            this.connectDuration = 0L;
        }

        if (this.recordingDuration == null) {
            ManagedLog.w(LOG_TAG, "No valid recordingDuration. Using default.");
            this.recordingDuration = 0L;
        }

        if (this.recordingFile == null) {
            ManagedLog.w(LOG_TAG, "No valid recordingFile. Using default.");
            this.recordingFile = "";
        }

        // Computed after the defaults are applied; historyScreenId must be non-null whenever
        // remoteScreenName is non-empty, because equals is called on it.
        historyScreenInfo = generateHistoryScreenInfo();
    }


    public CallHistoryDisplayItem(int id, CallDataProvider.CallDirection direction, String historyScreenId, String remoteScreenName, Date date, Long connectDuration, Long recordingDuration, boolean userDidListenToRecording, boolean isMissed, RecordingType recordingType, String recordingFile )
    {
        // Java requires the chained call to come first, so the id is assigned only after all other
        // fields are set.
        this(direction, historyScreenId, remoteScreenName, date, connectDuration, recordingDuration, userDidListenToRecording, isMissed, recordingType, recordingFile);

        _id = id;
    }

    private String generateHistoryScreenInfo()
    {
        String historyScreenInfo;

        // Example: name "Alice" with id "1234" gives "Alice (1234)"; an empty name, or one equal
        // to the id, gives just "1234".
        if (!TextUtils.isEmpty(remoteScreenName) && !historyScreenId.equals(remoteScreenName))
        {
            historyScreenInfo = remoteScreenName + " (" + historyScreenId + ")";
        }
        else
        {
            historyScreenInfo = historyScreenId;
        }

        return historyScreenInfo;
    }

    public int getId() {
        return _id;
    }

    public CallDataProvider.CallDirection getDirection() {
        return direction;
    }

    /**
     * Returns the screen id itself, not a separately stored number.
     */
    public String getRemoteNumber() {
        return getHistoryScreenId();
    }

    public String getHistoryScreenInfo() {
        return historyScreenInfo;
    }

    public String getHistoryScreenId() {
        return historyScreenId;
    }

    public String getRemoteScreenName() {
        return remoteScreenName;
    }

    public Date getDate() {
        return date;
    }

    public Long getConnectDuration() {
        return connectDuration;
    }

    public Long getRecordingDuration()
    {
        return recordingDuration;
    }

    public boolean isMissed()
    {
        return isMissed;
    }

    public boolean getUserDidListenToRecording()
    {
        return  userDidListenToRecording;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }

    public String getRecordingFile() {
        return recordingFile;
    }

    @Override
    public String toString()
    {
        // Format date
        SimpleDateFormat sdf = new SimpleDateFormat(StringFormatter.getString(R.string.date_time_format_string), Locale.US);
        // A new SimpleDateFormat with US locale is built on each call, using the pattern held in
        // the string resources.
        String dateString = sdf.format(date);

        // Format duration
        String durationString = StringFormatter.formatDuration(connectDuration);

        // Calls Direction
        String callDirectionString;

        // Only incoming calls are split into missed or answered; every other direction, including
        // the default value, is labeled outgoing regardless of isMissed.
        if ((direction == CallDataProvider.CallDirection.INCOMING)) {
            if (isMissed()) {
                callDirectionString = StringFormatter.getString(R.string.call_history_type_missed);
            }
            else {
                callDirectionString = StringFormatter.getString(R.string.call_history_type_incoming);
            }
        }
        else {
            callDirectionString = StringFormatter.getString(R.string.call_history_type_outgoing);
        }

        // Format call history display item string
        return StringFormatter.getString(R.string.call_history_display_item_format, dateString, callDirectionString, historyScreenInfo, durationString);
    }

    /**
     *  Types used for sorting call history display items.
     */
    public enum SortType
    {
        DATE_DESC,
        DATE_ASC
    }

    public enum RecordingType
    {
        /**
         * Default for items built from a CallHistoryItem or by the empty constructor.
         */
        NONE,
        CALL_RECORDING,
        ANSWERING_MACHINE
    }
}
