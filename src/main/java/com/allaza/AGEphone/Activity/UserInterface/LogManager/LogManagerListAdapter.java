package com.allaza.AGEphone.Activity.UserInterface.LogManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the log list with the .log files on disk and passes row selection changes on to the
 * activity.
 */
public class LogManagerListAdapter extends BaseAdapter implements LogManagerItemView.OnLogManagerItemSelectionChangedListener
{
    private static final String LOG_TAG = "LogManagerListAdapter";

    private ArrayList<LogManagerItemData> items = new ArrayList<LogManagerItemData>();

    /**
     * The listener for item selection changes.
     */
    private LogManagerItemView.OnLogManagerItemSelectionChangedListener listener = null;

    public LogManagerListAdapter()
    {
        super();
    }

    public void initialize(final LogManagerItemView.OnLogManagerItemSelectionChangedListener listener)
    {
        this.listener = listener;
        refresh();
    }

    /**
     * Gets the number of items that this adapter handles.
     * @return The number of items that this adapter handles.
     */
    public int getCount()
    {
        return items.size();
    }

    private int getSelectedCount()
    {
        int selectionCount = 0;

        for(LogManagerItemData item : items)
        {
            if(item.isChecked())
            {
                ++selectionCount;
            }
        }

        return selectionCount;
    }

    public boolean allItemsAreSelected()
    {
        // True for an empty list as well, since 0 == 0.
        return (getCount() == getSelectedCount());
    }

    public void selectAll(final boolean select)
    {
        for(LogManagerItemData item : items)
        {
            item.setChecked(select);
        }
        // There is no direct listener call here. The select button label follows through the
        // checkbox callbacks of rows whose state changes when they are rebound.
        notifyDataSetChanged();
    }

    public void refresh()
    {
        ManagedLog.v(LOG_TAG, "refresh() refreshing...");

        // Reads the folder anew on every call; no file list is cached between refreshes.
        List<FileUtils.FileInfo> logFiles = FileUtils.getAllFilesOfExtensionInFolder(FileUtils.getStorageFilePath(), ".log");
        ManagedLog.v(LOG_TAG, "refresh() Found %d log files.", logFiles.size());

        ArrayList<LogManagerItemData> oldItems = items;
        ArrayList<LogManagerItemData> newItems = new ArrayList<LogManagerItemData>(logFiles.size());

        for(FileUtils.FileInfo info : logFiles)
        {
            boolean isChecked = false;

            // parse file data for item constructor.
            final long sizeInByte = info.getSizeInByte();
            // Integer division truncates: 1500 bytes show as "1 KB", and anything under 1024 as "0
            // KB".
            final long sizeInKB = sizeInByte / 1024;
            String fileSize = sizeInKB + " KB";

            // Retrieve already checked status for files, that already existed.
            for(LogManagerItemData itemData : oldItems)
            {
                // Checked state is carried over only on an exact name match. This is a linear
                // search per file, so the cost grows with old count times new count.
                if(itemData.getName().compareTo(info.getName()) == 0)
                {
                    isChecked = itemData.isChecked();
                    break;
                }
            }

            LogManagerItemData newItem = new LogManagerItemData(info.getName(), fileSize, isChecked);
            newItems.add(newItem);
        }

        // The old list is replaced as a whole. Rows bound to old items are rebound by
        // notifyDataSetChanged.
        this.items = newItems;

        ManagedLog.v(LOG_TAG, "refresh() Created %d log items.", items.size());

        notifyDataSetChanged();
    }

    public ArrayList<LogManagerItemData> getSelectedItems()
    {
        ArrayList<LogManagerItemData> result = new ArrayList<LogManagerItemData>();
        for(LogManagerItemData item : items)
        {
            if(item.isChecked())
            {
                // Returns the adapter's own objects in a new list; only the list itself is fresh.
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Gets the data for a specific item.
     * @param position The index of the item for which the data should be retrieved.
     * @return The data for the item at the specified position.
     */
    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Gets the row ID of the selected item.
     * @param position The index of the selected line.
     * @return Currently always 0 is returned.
     */
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * This functions create or updates a view for a specific line in the list.
     * @param position The line for which this view is queried.
     * @param convertView A list line view that can be reused if it is != null.
     * @param parent The list view that may hold the returned views.
     * @return The view to be shown for a specific line.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LogManagerItemView view;
        // Only row views of this type are reused; anything else is replaced by a freshly inflated
        // row.
        if(convertView != null && (convertView instanceof LogManagerItemView))
        {
            view = (LogManagerItemView) convertView;
        }
        else
        {
            view = (LogManagerItemView) LayoutManager.inflateLayout(R.layout.log_manager_item, parent, false);
        }

        LogManagerItemData itemData = items.get(position);
        // Passing this adapter routes checkbox changes through onLogManagerItemSelectionChanged to
        // the activity.
        view.initialize(itemData, this);

        return view;
    }

    public void onLogManagerItemSelectionChanged()
    {
        if(listener != null)
        {
            listener.onLogManagerItemSelectionChanged();
        }
    }
}
