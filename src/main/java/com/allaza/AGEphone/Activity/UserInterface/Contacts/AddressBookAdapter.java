/*
 * Backs the contact list with pages of ContactInfo loaded off the UI thread. When the first
 * visible row comes within LOADING_OFFSET rows of the loaded end, a LoadAddressItemTask fetches
 * the next DATA_CHUNK_SIZE contacts after getCount() for the current search text. The task appends
 * them to contactInfos in the background, and on the UI thread reload copies contactInfos into the
 * adapter. The exit flag stops further loads once a chunk comes back short or empty. onTextChanged
 * clears both lists, resets exit and cancels a running task before starting a new one. A shared
 * footer view is shown while a task runs and hidden when it ends or is cancelled.
 */
package com.allaza.AGEphone.Activity.UserInterface.Contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressBookAdapter extends ArrayAdapter<ContactInfo> implements AbsListView.OnScrollListener {
    private static final String LOG_TAG = "AddressBookAdapter";

    /**
     * This is the maximum number of contacts asked for per load. A chunk that is empty or not a
     * multiple of this size ends loading.
     */
    private final int DATA_CHUNK_SIZE = 25;
    /**
     * A load starts once the first visible row reaches getCount() minus this value. For example,
     * with 25 rows loaded, it starts at row 15.
     */
    private final int LOADING_OFFSET = 10;

    private LayoutInflater inflater = null;
    private View footer;
    /**
     * Set by a task when the data runs out, and cleared only by onTextChanged. While it is true,
     * onScroll starts no new loads.
     */
    private boolean exit = false;
    /**
     * This holds every contact loaded for the current search. addItems replaces the reference
     * rather than appending in place.
     */
    private List<ContactInfo> contactInfos = new ArrayList<>();
    private LoadAddressItemTask loadAddressItemTask;
    private CustomListView addressBookList;

    private String searchTextValue = "";

    public AddressBookAdapter(CustomListView addressBookList,
                              Context context, int resource, int textViewResourceId) {
        // The adapter's own item list starts empty and is filled only through reload.
        super(context, resource, textViewResourceId);

        this.addressBookList = addressBookList;
        // With no items, getLoadingOffsetCount returns 0, so the first onScroll call at row 0
        // starts the initial load.
        this.addressBookList.setOnScrollListener(this);

        LayoutInflater localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater = localInflater;
    }

    /**
     * Helper class which holds all elements of one item.
     */
    static class ViewHolder {
        ImageView picture;
        TextView name;
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            // This branch runs only for new rows. Recycled rows keep their holder in the tag.
            rowView = inflater.inflate(R.layout.view_custom_address_book_list_item, null);

            ImageView picture =
                    (ImageView) UserInterface.findSubViewWithAssertion(rowView, R.id.CustomAddressBookPicture);

            TextView name =
                    (TextView) UserInterface.findSubViewWithAssertion(rowView, R.id.CustomAddressBookName);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.picture = picture;
            viewHolder.name = name;
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Set Background
        setBackgroundImageOnListItem(rowView, position);

        ContactInfo contactInfo = getItem(position);

        // The placeholder must be set explicitly, or a recycled row would keep another contact's
        // bitmap.
        if (contactInfo.getContactPicture() == null) {
            holder.picture.setImageResource(R.drawable.picture_base);
        } else {
            holder.picture.setImageBitmap(contactInfo.getContactPicture());
        }

        holder.name.setText(contactInfo.getDisplayName());

        return rowView;
    }

    /**
     * Refreshes the current list model. Data loading is not triggered
     */
    public void reload() {
        // The adapter is rebuilt from the full contactInfos list each time, so earlier chunks are
        // re-added along with the new one.
        clear();
        for (ContactInfo contactInfo : contactInfos) {
            add(contactInfo);
        }
        notifyDataSetChanged();
    }

    public View getFooter() {
        // The footer is inflated lazily and only once. The activity's addFooterView call and
        // show/hide all use this same instance.
        if (footer == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footer = inflater.inflate(R.layout.view_custom_address_book_footer, null);
        }

        return footer;
    }

    public void showFooter() {
        View footer = getFooter();

        // The performance mode is read on every call. The fade animation plays only in
        // HIGH_PERFORMANCE mode, but visibility changes in every mode.
        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
        SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();
        if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.address_book_fade_in);
            footer.startAnimation(animation);
        }

        footer.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        View footer = getFooter();

        CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
        SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();
        if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.address_book_fade_out);
            footer.startAnimation(animation);
        }

        footer.setVisibility(View.GONE);
    }

    /**
     * Sets the background image to the specified list item based on it's position.
     * List items with even numbered positions get darker background images than list items with odd numbered
     * positions.
     */
    private void setBackgroundImageOnListItem(View rowView, int position) {
        // Set correct background, depending on the position
        if (position % 2 == 0) {
            // Configure item background color
            rowView.setBackgroundResource(R.drawable.address_book_list_item_background_dark);
        } else {
            // Configure item background color
            rowView.setBackgroundResource(R.drawable.address_book_list_item_background_bright);
        }
    }

    private int getLoadingOffsetCount() {
        // With no items the threshold is 0, so the first load starts at the top.
        if (getCount() == 0) {
            return 0;
        }
        // This can go negative. For example, with 5 rows it is -5, so any scroll position triggers
        // a load unless exit is set.
        int offsetCount = getCount() - LOADING_OFFSET;
        ManagedLog.d(LOG_TAG, "getLoadingOffsetCount offsetCount is %s", offsetCount);
        return offsetCount;
    }

    private void addItems(ContactInfo[] newInfos) {
        // A new list is built and then swapped in, so a reload already iterating the old list
        // never sees it change underneath.
        List<ContactInfo> tempContactInfos = new ArrayList<>();
        tempContactInfos.addAll(contactInfos);
        tempContactInfos.addAll(Arrays.asList(newInfos));
        contactInfos = tempContactInfos;
    }

    private ContactInfo[] getNextInfos() {

        // The start offset is the adapter's count, which grows only after reload on the UI thread,
        // not the size of contactInfos.
        int newStartCount = getCount();
        ContactInfo[] newInfos = ContactAccessor.loadContactInfoList(
                false, newStartCount, DATA_CHUNK_SIZE, searchTextValue);
        return newInfos;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // don't need this
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // this should not be called from another thread and '!isRunningLoadTask' should ensure this
        // load addresses automatically on scroll
        if (!isRunningLoadTask() && !exit && firstVisibleItem >= getLoadingOffsetCount()) {
            loadAddressItemTask = new LoadAddressItemTask();
            loadAddressItemTask.execute();
        }
    }

    /**
     * Resets the loaded contacts and starts loading again with the given search text.
     */
    public void onTextChanged(String searchTextValue) {
        this.searchTextValue = searchTextValue;
        // Both lists are emptied and exit is reset, so the new search starts again from offset 0.
        contactInfos.clear();
        exit = false;
        clear();

        // A cancelled task runs onCancelled, which also hides the footer and refreshes the list.
        cancelIfRunning();
        hideFooter();

        loadAddressItemTask = new LoadAddressItemTask();
        // The new search loads immediately instead of waiting for a scroll event.
        loadAddressItemTask.execute();
    }

    public void dispose() {
        if (loadAddressItemTask != null) {
            // cancel(true) may interrupt the background thread while it is loading.
            loadAddressItemTask.cancel(true);
        }
    }

    private boolean cancelIfRunning() {
        if (isRunningLoadTask()) {
            loadAddressItemTask.cancel(true);
            return true;
        }

        return false;
    }

    private boolean isRunningLoadTask() {
        if (loadAddressItemTask == null) {
            return false;
        }
        // Only RUNNING counts here. A PENDING or FINISHED task does not block a new load.
        return loadAddressItemTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private class LoadAddressItemTask extends AsyncTask<Void, Void, ContactInfo[]> {
        private static final String LOG_TAG = "LoadAddressItemTask";

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background load, so the footer appears while
            // contacts are fetched.
            showFooter();
            notifyDataSetChanged();
        }

        @Override
        protected synchronized ContactInfo[] doInBackground(Void... voids) {
            ContactInfo[] newInfos = getNextInfos();

            // A task cancelled by a new search leaves the new search's list and exit alone.
            if (isCancelled()) {
                return newInfos;
            }

            if (newInfos.length > 0) {
                addItems(newInfos);
            }

            // For example, 25 contacts keep loading enabled, while 12 or 0 contacts set exit.
            if (newInfos.length % DATA_CHUNK_SIZE != 0 || newInfos.length == 0) {
                exit = true;
            }

            return newInfos;
        }

        @Override
        protected void onPostExecute(ContactInfo[] chunk) {
            // An empty chunk skips the rebuild, but the footer is still hidden.
            if (chunk.length > 0) {
                reload();
            }
            hideFooter();
            notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread instead of onPostExecute when the task was cancelled.
            ManagedLog.d(LOG_TAG, "onCancelled() is called");
            hideFooter();
            notifyDataSetChanged();
            cancel(true);
        }

    }

}
