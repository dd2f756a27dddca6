/*
 * Adapts ReachabilityLogItem entries into list rows that show a type icon, the message and the
 * date on alternating dark and bright backgrounds. reload replaces all contents and sends a single
 * change notification. retrieveAllItemsAsString joins every item's text for sharing.
 */
package com.allaza.AGEphone.Activity.UserInterface.History;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityLogItem;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class ReachabilityLogViewListAdapter extends ArrayAdapter<ReachabilityLogItem>
{
	public ReachabilityLogViewListAdapter(CustomListView reachabilityLogList, Context context, int resource, int textViewResourceId, List<ReachabilityLogItem> objects)
	{
		// The super call passes no list, so ArrayAdapter keeps its own; reload copies the given
		// items into it, and later changes to the caller's list are not reflected.
		super(context, resource, textViewResourceId);
		
		this.reload(objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View resultingView;
		
		// Reuses a recycled row when one is given and inflates a new one otherwise, so every field
		// below must be set on each call.
		if (convertView == null)
		{
			resultingView = View.inflate(this.getContext(), R.layout.view_history_reachability_log_list_item, null);
		}
		else
		{
			resultingView = convertView;
		}
		
		ImageView logTypePicture = (ImageView) UserInterface.findSubViewWithAssertion(resultingView, R.id.ReachabilityLogItemType);
		
		TextView messageText = (TextView) UserInterface.findSubViewWithAssertion(resultingView, R.id.ReachabilityLogItemMessage);
		TextView dateText = (TextView) UserInterface.findSubViewWithAssertion(resultingView, R.id.ReachabilityLogItemDate);
		
		ReachabilityLogItem reachabilityLogItem = this.getItem(position);
		
		// Network and SIP registration share one icon, and Java and SIP manager errors share
		// another. Any other log type throws a RuntimeException, so each new type needs a case
		// here.
		switch (reachabilityLogItem.getLogType())
		{
			case LOG_TYPE_DEBUG:
				logTypePicture.setImageResource(android.R.drawable.ic_dialog_info);
				break;
			case LOG_TYPE_NETWORK:
				
				logTypePicture.setImageResource(android.R.drawable.ic_menu_sort_by_size);
				
				break;
				
			case LOG_TYPE_POWER:
				
				logTypePicture.setImageResource(android.R.drawable.ic_lock_idle_low_battery);
				
				break;
			case LOG_TYPE_SOUND:
				
				logTypePicture.setImageResource(android.R.drawable.ic_lock_silent_mode);
				
				break;

			case LOG_TYPE_JAVA_ERROR:
			case LOG_TYPE_SIP_MANAGER_ERROR:
				
				logTypePicture.setImageResource(R.drawable.error_notification);
				
				break;
				
			case LOG_TYPE_SIP_PROTOCOL_ERROR:
				
				logTypePicture.setImageResource(R.drawable.missed_call_notification);
				
				break;
				
			case LOG_TYPE_SIP_REGISTRATION:
				
				logTypePicture.setImageResource(android.R.drawable.ic_menu_sort_by_size);
	
				break;
				
			default:
				
				throw new RuntimeException();
		}
		
		SimpleDateFormat dateFormatForDate = new SimpleDateFormat(StringFormatter.getString(R.string.date_time_format_string));
		SimpleDateFormat dateFormatForTime = new SimpleDateFormat(StringFormatter.getString(R.string.time_format_string));
		
		// The time format uses GMT
		dateFormatForTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		messageText.setText(reachabilityLogItem.getMessage());
		// The date is formatted with the date-time pattern resource in the device's default time
		// zone.
		dateText.setText(dateFormatForDate.format(reachabilityLogItem.getDate()));
				
		// Even positions get the dark background and odd ones the bright one; for example, rows 0,
		// 1 and 2 are dark, bright and dark. It is set every time because a recycled row keeps its
		// old background.
		if (position % 2 == 0)
		{
			resultingView.setBackgroundResource(R.drawable.history_eventhistory_entry_background_dark);
		}
		else
		{
			resultingView.setBackgroundResource(R.drawable.history_eventhistory_entry_background_bright);
		}
		messageText.setTextColor(Color.WHITE);
		dateText.setTextColor(Color.WHITE);
		
		return resultingView;
	}

	public void reload(List<ReachabilityLogItem> objects)
	{
		// Notifications are off during the clear and the adds, so listeners see one
		// notifyDataSetChanged at the end rather than one per added item. An empty list leaves the
		// adapter empty.
		this.setNotifyOnChange(false);
		
		this.clear();
		
		for (ReachabilityLogItem reachabilityLogItem : objects)
		{
			this.add(reachabilityLogItem);
		}
		
		this.setNotifyOnChange(true);
		this.notifyDataSetChanged();
	}
	
	public String retrieveAllItemsAsString()
	{
		// Each item's toString is followed by a blank line; for example, items "A" and "B" give
		// "A\n\nB\n\n". An empty adapter gives an empty string.
		String result = "";
		
		int count = this.getCount();
		
		for (int i = 0; i < count; i++)
		{
			ReachabilityLogItem item = this.getItem(i);
			
			result += item.toString() + "\n\n";
		}
		
		return result;
	}
}
