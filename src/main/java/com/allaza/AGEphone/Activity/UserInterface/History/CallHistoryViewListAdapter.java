/*
 * Binds call history items to list rows. Each row gets an icon for the call direction or a missed
 * call, a recording icon, a duration text, an info text and a date, on a background that
 * alternates dark and bright by position. Drawables and the missed text are loaded once in the
 * constructor and reused for every row. reload replaces the whole item list with a single change
 * notification. Durations are formatted in GMT so milliseconds read as elapsed time, not shifted
 * by the local offset.
 */
package com.allaza.AGEphone.Activity.UserInterface.History;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItem;
import com.allaza.AGEphone.Activity.Data.CallHistory.CallHistoryDisplayItem.RecordingType;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider.CallDirection;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CallHistoryViewListAdapter extends ArrayAdapter<CallHistoryDisplayItem> {
    private final static String LOG_TAG = "CallHistoryViewListAdapter";

    /**
     * Only INCOMING and OUTGOING get entries. Any other direction, or null, looks up null, and
     * getCallTypePictureDrawableFromHistoryItem turns that into a RuntimeException.
     */
    private Map<CallDirection, Drawable> mappingCallDirectionToDrawable;
    private Drawable hasMessageDrawable;
    private Drawable hasOldMessageDrawable;
    private Drawable missedCallDrawable;

    /**
     * Both formats are built once per adapter from string resources. Locale.US keeps the output
     * independent of the device locale.
     */
    private SimpleDateFormat dateFormatForDate = new SimpleDateFormat(StringFormatter.getString(R.string.date_time_format_string), Locale.US);
    private SimpleDateFormat dateFormatForTime = new SimpleDateFormat(StringFormatter.getString(R.string.time_format_string), Locale.US);
    {
        // same timezone for showing the difference between two times and they should not shift
        dateFormatForTime.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private String missedCallDurationText;

    public CallHistoryViewListAdapter(Context context, List<CallHistoryDisplayItem> objects) {
        // The caller's list is not handed to the base class, which keeps its own list. Later
        // changes to the caller's list show only after another reload. The base class writes each
        // item's toString into HistoryInfo, and getView overwrites it.
        super(context, R.layout.view_history_callhistory_list_item, R.id.HistoryInfo);

        this.mappingCallDirectionToDrawable = new HashMap<CallDirection, Drawable>();

        this.missedCallDurationText = StringFormatter.getString(R.string.missed);
        this.mappingCallDirectionToDrawable.put(CallDirection.INCOMING, context.getResources().getDrawable(this.getIncomingIconId()));
        this.mappingCallDirectionToDrawable.put(CallDirection.OUTGOING, context.getResources().getDrawable(this.getOutgoingIconId()));

        this.hasMessageDrawable = context.getResources().getDrawable(R.drawable.icon_message);
        this.hasOldMessageDrawable = context.getResources().getDrawable(R.drawable.icon_message_old);
        this.missedCallDrawable = context.getResources().getDrawable(R.drawable.history_callhistory_entry_icon_missed);

        // Copies the given items into the adapter's own list and notifies once.
        this.reload(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class reuses convertView when one is given, so every icon and text below is set
        // again; a recycled row otherwise keeps the previous item's values.
        View resultingView = super.getView(position, convertView, parent);

        ImageView iconCallDirection = (ImageView) UserInterface.findSubViewWithAssertion(resultingView, R.id.CallTypePicture);
        ImageView iconHasMessage = (ImageView) UserInterface.findSubViewWithAssertion(resultingView, R.id.HasMessagePicture);
        TextView textviewCallHistoryInfo = (TextView) UserInterface.findSubViewWithAssertion(resultingView, R.id.HistoryInfo);
        TextView textviewDate = (TextView) UserInterface.findSubViewWithAssertion(resultingView, R.id.Date);
        TextView textviewCallDuration = (TextView) UserInterface.findSubViewWithAssertion(resultingView, R.id.CallDuration);

        CallHistoryDisplayItem historyItem = this.getItem(position);

        iconCallDirection.setImageDrawable(this.getCallTypePictureDrawableFromHistoryItem(historyItem));
        // A null drawable here clears the image, so rows without a recording show no message icon.
        iconHasMessage.setImageDrawable(this.getHasMessagePictureDrawableFromHistoryItem(historyItem));
        textviewCallDuration.setText(this.getCallDurationTextFromHistoryItem(historyItem));
        textviewCallHistoryInfo.setText(this.getHistoryInfoTextFromHistoryItem(historyItem));
        textviewDate.setText(this.getDateTextFromHistoryItem(historyItem));

        // align the backgrounds
        if (position % 2 == 0) {
            // even
            resultingView.setBackgroundResource(R.drawable.history_callhistory_entry_background_dark);
        } else {
            // odd
            resultingView.setBackgroundResource(R.drawable.history_callhistory_entry_background_bright);
        }

        return resultingView;
    }

    private int getIncomingIconId() {
        return R.drawable.history_callhistory_entry_icon_incoming;
    }

    private int getOutgoingIconId() {
        return R.drawable.history_callhistory_entry_icon_outgoing;
    }

    public void reload(List<CallHistoryDisplayItem> objects) {
        // With auto-notify off, clear and add raise no event each; one notifyDataSetChanged
        // follows at the end. For 50 items that is 1 notification instead of 51.
        this.setNotifyOnChange(false);

        this.clear();

        // objects must not be null. A null list throws here after the adapter has already been
        // emptied and with auto-notify still off.
        for (CallHistoryDisplayItem callHistoryItem : objects) {
            this.add(callHistoryItem);
        }

        this.setNotifyOnChange(true);
        this.notifyDataSetChanged();
    }

    /**
     * Joins every item's toString, each followed by a newline; an empty adapter gives an empty
     * string.
     */
    public String retrieveAllItemsAsString() {
        String result = "";

        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            CallHistoryDisplayItem item = this.getItem(i);
            result += item.toString() + "\n";
        }

        return result;
    }

    /**
     * Formats the given time to a time string
     *
     * @param time time to format (in milliseconds)
     * @return formatted string
     */
    private String formatForTime(Long time) {
        // DateFormat.format accepts a Number as milliseconds since the epoch. In GMT, 0 is
        // midnight, so time-of-day fields read as elapsed time: 3,725,000 ms is 1 h 2 min 5 s.
        // Durations of 24 hours or more wrap, because only the time of day is formatted.
        return this.dateFormatForTime.format(time);
    }

    private String formatForDate(Date date) {
        // Uses the device's default time zone, unlike the duration format.
        return this.dateFormatForDate.format(date);
    }

    private String getMissedCallDurationText() {
        return this.missedCallDurationText;
    }

    private Drawable getCallTypePictureDrawableFromHistoryItem(CallHistoryDisplayItem historyItem) {
        Drawable resultDrawable;

        // Only missed incoming calls get the missed icon; a missed outgoing call falls through to
        // the normal outgoing icon.
        if (historyItem.isMissed() && historyItem.getDirection() == CallDirection.INCOMING) {
            // missed incoming call
            resultDrawable = this.missedCallDrawable;
        } else {
            // default
            resultDrawable = this.mappingCallDirectionToDrawable.get(historyItem.getDirection());
        }

        // Reached when the direction has no entry in the map, for example a null direction.
        if (resultDrawable == null) {
            throw new RuntimeException();
        }

        return resultDrawable;
    }

    /**
     * Returns drawable for the "message available" icon
     * Returns null, if no drawable have to be displayed
     */
    private Drawable getHasMessagePictureDrawableFromHistoryItem(CallHistoryDisplayItem historyItem) {
        Drawable resultDrawable = null;

        // Every recording type other than NONE shows an icon; whether the user listened picks the
        // old or new message drawable.
        if (historyItem.getRecordingType() != RecordingType.NONE) {

            ManagedLog.d(LOG_TAG, "getHasMessagePictureDrawable() getUserDidListeTorecording : %s", historyItem.getUserDidListenToRecording());

            // which drawable?
            if (historyItem.getUserDidListenToRecording()) {
                // old message
                resultDrawable = this.hasOldMessageDrawable;
            } else {
                // new message 
                resultDrawable = this.hasMessageDrawable;
            }
        }

        return resultDrawable;
    }

    private String getCallDurationTextFromHistoryItem(CallHistoryDisplayItem historyItem) {
        String resultString;

        // This branch is checked first, so a missed incoming call with an answering-machine
        // recording shows the recording length, not the missed text.
        if (historyItem.getRecordingType() == RecordingType.ANSWERING_MACHINE) {
            // answering machine

            // Call Duration = Recording Duration
            resultString = this.formatForTime(historyItem.getRecordingDuration());

        } else if (historyItem.isMissed() && historyItem.getDirection() == CallDirection.INCOMING) {
            // missed incoming call

            resultString = this.getMissedCallDurationText();

        } else {
            // default

            // connect duration
            long connectDuration = historyItem.getConnectDuration();

            resultString = this.formatForTime(connectDuration);
        }

        return resultString;
    }

    private String getHistoryInfoTextFromHistoryItem(CallHistoryDisplayItem historyItem) {
        return historyItem.getHistoryScreenInfo();
    }

    private String getDateTextFromHistoryItem(CallHistoryDisplayItem historyItem) {
        return this.formatForDate(historyItem.getDate());
    }

}
