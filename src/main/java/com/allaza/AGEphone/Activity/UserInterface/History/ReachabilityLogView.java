/*
 * Shows the reachability log as a list that refreshes from ReachabilityAccessor in a background
 * task while a progress layer is visible. Gaining focus opens the view: it registers a content
 * observer and starts a refresh. Losing focus closes it and unregisters the observer. Observer
 * changes also lead to onReachabilityLogChanged, where one task field and a rerun flag merge
 * overlapping refreshes. initialize must run after inflation and before the view opens or builds
 * its options menu, because it creates the adapter that both of those use. The options menu offers
 * delete-all and share only when the list has entries, and always offers a switch to the call
 * history.
 */
package com.allaza.AGEphone.Activity.UserInterface.History;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.Data.Reachability.OnReachabilityLogChangeListener;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityAccessor;
import com.allaza.AGEphone.Activity.Data.Reachability.ReachabilityLogItem;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.DeleteConfirmatonDialog;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.BackgroundProgressLayer;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.BaseViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ReachabilityLogView extends LinearLayout implements SocketViewInterface, BaseViewInterface, OnReachabilityLogChangeListener
{
	private static final String LOG_TAG = "ReachabilityLogView";

	protected CustomListView       reachabilityLogList;
	protected ReachabilityLogViewListAdapter reachabilityLogListAdapter;
	
	/**
	 * Menu labels and share texts start empty and are filled from string resources in initialize.
	 */
	private String contextMenuDeleteAllString = "";
	private String contextMenuShareString = "";
	private String contextMenuHistoryString = "";
	
	private String shareSubject = "";
	private String shareTitle = "";
	
	private BackgroundProgressLayer backgroundProgressLayer;
	
    /**
     * The Handler created here belongs to the looper of the thread that builds the view, and each
     * change it receives triggers a reload.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onReachabilityLogChanged();
        }
    };
    
    /**
     * Non-null only while a retrieval task runs and cleared in its onPostExecute. Together with
     * rerunAsyncTask, this keeps this view to one retrieval at a time.
     */
    private AsyncTask<Void, Void, List<ReachabilityLogItem>> asyncItemRetrievalTaskOrNull = null;
	private boolean rerunAsyncTask = false;
	
	/**
	 * In debug builds, creating this view while the event log is disabled throws a
	 * RuntimeException.
	 */
	public ReachabilityLogView(Context context) {
		super(context);
		
        if (AGEphoneProfile.isDebug()) {
    		if (!AGEphoneProfile.useEventLog()) {
    			throw new RuntimeException();
    		}
        }
	}
	
	/**
	 * Constructor used when the view is inflated from XML; it makes the same debug check.
	 */
	public ReachabilityLogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        if (AGEphoneProfile.isDebug()) {
    		if (!AGEphoneProfile.useEventLog()) {
    			throw new RuntimeException();
    		}
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		// Both child views are looked up once here so that later methods can use the fields
		// directly.
		this.reachabilityLogList = (CustomListView) UserInterface.findSubViewWithAssertion(this, R.id.ReachabilityLogViewList);		
		this.backgroundProgressLayer = (BackgroundProgressLayer) UserInterface.findSubViewWithAssertion(this, R.id.ProgressLayer);
		
			this.reachabilityLogList.setBackgroundResource(R.drawable.history_eventhistory_entry_background_dark);
	}

	/**
	 * The adapter starts with an empty list, so no rows appear until the first retrieval finishes.
	 */
	public void initialize(Context context) {
			
			reachabilityLogListAdapter = new ReachabilityLogViewListAdapter(reachabilityLogList, context, R.layout.view_history_reachability_log_list_item, R.id.ReachabilityLogItemMessage, new LinkedList<ReachabilityLogItem>());
			reachabilityLogList.setAdapter(reachabilityLogListAdapter);
			
			this.contextMenuDeleteAllString = StringFormatter.getString(R.string.delete_all);
			this.contextMenuShareString = StringFormatter.getString(R.string.share);
			this.contextMenuHistoryString = StringFormatter.getString(R.string.history);
			
			this.shareSubject = StringFormatter.getString(R.string.share_subject);
			this.shareTitle = StringFormatter.getString(R.string.share_title);
	}

	@Override
	public void registerViewHierarchy() {
	}
	
    @Override
    public void registerSubViews(SocketViewInterface viewHolder) {
    }

	@Override
	public void onGetFocus() {
		// Focus changes map directly onto opening and closing the view.
		onViewOpen();
	}
	
	@Override
	public void onLoseFocus() {
		ManagedLog.d(LOG_TAG, "onLoseFocus()");
		
		onViewClose();
	}
	
	@Override
	public boolean handleSettingsHeaderDoneButtonPressed() {
		return false;
		
	}
	
	@Override
	public void onViewOpen() {
			// Registering the observer and loading at once fills the list even if no change
			// notification ever comes. With the event log disabled, nothing is loaded.
			if (AGEphoneProfile.useEventLog())
			{
				ReachabilityAccessor.registerObserver(this.contentObserver);
				
				onReachabilityLogChanged();
			}
			ErrorManager.clearTaggedErrorProcedures();
	}
	
	@Override
	public void onViewClose() {
		ManagedLog.d(LOG_TAG, "onViewClose()");
		
			if (AGEphoneProfile.useEventLog())
			{
				// Unregisters the observer that onViewOpen registered.
				ReachabilityAccessor.unregisterObserver(this.contentObserver);
			}
			
			// Make sure that the progress layer is hidden
			backgroundProgressLayer.setVisibility(View.GONE, true);
	}
	
	/**
	 * Only sub-view 0 is accepted, and it does nothing; any other id throws.
	 */
	@Override
	public void openSubView(int subViewId) throws IndexOutOfBoundsException {
		switch (subViewId) {
			case 0: 
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// Delete-all and share are added only when the adapter holds at least one item, while the
		// history entry is always added.
		if (this.reachabilityLogListAdapter.getCount() > 0) {
			// Add delete all button
			{
				menuItem = menu.add(contextMenuDeleteAllString);
				menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemDeleteAll));
	
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Options menu delete item was activated");
						
						// Deletion happens only after the user confirms it, and only while the
						// event log is in use; otherwise a warning is reported.
						new DeleteConfirmatonDialog(new DeleteConfirmatonDialog.DeleteConfirmatonDialogListener() {
							@Override
							public void onDeletionConfirmed() {
								if (AGEphoneProfile.useEventLog())
								{
									ReachabilityAccessor.deleteCompleteReachability();
								}
								else
								{
									ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Event log is not in use!");
								}
							}
						}).show();
			
						InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
						
						return true;
					}
				});
			}
		}

		if (this.reachabilityLogListAdapter.getCount() > 0) {
			// Add share button
			{
				// Keeps a reference to this view, since inside the anonymous classes below "this"
				// means the task or listener.
				final ReachabilityLogView view = this;
				
				menuItem = menu.add(contextMenuShareString);
				menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemShare));
	
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// start AsyncTask for generating the shared reachability log text
						new AsyncTask<Void, Void, Void>() {		
							@Override
							protected void onPreExecute() {
								view.backgroundProgressLayer.setVisibilityWithFading(View.VISIBLE);
							};
							
							@Override
							protected Void doInBackground(Void... params) {
								//Open share dialog to share all log items as text
								
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
								shareIntent.putExtra(Intent.EXTRA_TEXT, reachabilityLogListAdapter.retrieveAllItemsAsString());
								GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(Intent.createChooser(shareIntent, shareTitle), ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_SHARE_REACHABILITY_LOG);
								
								return null;
							};
							
							@Override
							protected void onPostExecute(Void result) {
								view.backgroundProgressLayer.setVisibilityWithFading(View.GONE);
							}
						}.execute((Void[]) null);

						return true;
					}
				});
			}
		}
		
		{
			menuItem = menu.add(contextMenuHistoryString);
            menuItem.setIcon(UserInterface.getResourceIdInCurrentTheme(R.attr.iconMenuItemHistory));

			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					
					// If no history host view exists, the click does nothing but is still reported
					// as handled.
					HistoryHostView historyHostView = UserInterface.getHistoryHostView();

					if (historyHostView != null) {
						historyHostView.changeToSubView(UserInterface.getHistoryHostView().getSubViewCallHistory());
					}

					
					return true;
				}
			});
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	@Override
	public void onReachabilityLogChanged()
	{
		// Does nothing when the event log is disabled. If a task is already running, the request
		// is only recorded. Example: change A starts task T1, and changes B and C during T1 set
		// the flag once. T1 then finishes, reloads, sees the flag and starts T2, which reads data
		// that includes B and C: three notifications, two retrievals.
		if (AGEphoneProfile.useEventLog())
		{
			if (this.asyncItemRetrievalTaskOrNull != null)
			{
				ManagedLog.d(LOG_TAG, "task to retrieve reachability items is already running, will reschedule...");
				this.rerunAsyncTask = true;
			}
			else
			{
				this.asyncItemRetrievalTaskOrNull = new AsyncTask<Void, Void, List<ReachabilityLogItem>>() {
					@Override
					protected void onPreExecute()
					{
						ManagedLog.d(LOG_TAG, "onPreExecute() showing progress layer"); 
						
						backgroundProgressLayer.setVisibilityWithFading(View.VISIBLE);
					}
	
					@Override
					protected List<ReachabilityLogItem> doInBackground(Void... params)
					{
						// The accessor's array is wrapped as a fixed-size list; reload copies it
						// item by item, so the fixed size does not matter.
						return Arrays.asList(ReachabilityAccessor.retrieveReachabilityItems());
					}
	
					@Override
					protected void onPostExecute(List<ReachabilityLogItem> result)
					{
						// Cleared before the rerun check so that the recursive call below finds no
						// running task and starts a new one instead of only setting the flag
						// again.
						asyncItemRetrievalTaskOrNull = null;
						
						reachabilityLogListAdapter.reload(result);
						
						ManagedLog.d(LOG_TAG, "onPostExecute() hiding progress layer");
						
						backgroundProgressLayer.setVisibilityWithFading(View.GONE);
						
						if (rerunAsyncTask)
						{
							rerunAsyncTask = false;
							ManagedLog.d(LOG_TAG, "task to retrieve reachability items finished but was requested to run again");
							onReachabilityLogChanged();
						}
					}
				};
	
				// Reset before starting, so only notifications that arrive during this run cause a
				// rerun.
				this.rerunAsyncTask = false;
				this.asyncItemRetrievalTaskOrNull.execute((Void[]) null);
			}
		}
	}
}
