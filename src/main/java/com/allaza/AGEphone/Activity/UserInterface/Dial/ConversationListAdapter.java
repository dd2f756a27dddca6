/*
 * Feeds the conversation list with one ConversationItemView per unfiltered conversation, taking
 * the data from the ConversationManager by index. On conversation creation or deletion and on
 * filter changes it disposes every handed-out row, reloads its snapshot array and notifies the
 * list so the rows are rebuilt. initialize must run before the list is shown and dispose when it
 * goes away. During a library restart only the conversation state listener is removed and later
 * added back.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.Set;

public class ConversationListAdapter extends BaseAdapter implements ConversationManager.ConversationStateListener, ConversationManager.ConversationFilterChangedCallback, AGEphone.LibraryRestartListener {
	private static final String LOG_TAG = "ConversationListAdapter";
	
    private LayoutInflater layoutInflater;

    /**
     * Snapshot of the unfiltered conversations in manager order, refreshed only by
     * reloadConversationData; getCount, getItem and getView read it, so it can lag behind the
     * manager until the next create, delete or filter event.
     */
    private ConversationData[] conversationData;

    /**
     * Rows handed out by getView, kept so their listeners and open menus can be released; as a set
     * it holds a recycled row only once.
     */
    private Set<ConversationItemView> createdViews;

    public ConversationListAdapter(CustomListView listView, Context context) {
        // initialize class
    	this.conversationData = new ConversationData[0];
    	this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.createdViews = new HashSet<>();
    }

    public void initialize() {
        // register on conversation manager
        GlobalClassAccess.getConversationManager().addConversationStateListener(this);
        GlobalClassAccess.getConversationManager().addGeneralConversationFilterChangedCallback(this);

        // register on AGEphone for restart
        GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);

        // do model update after all listeners are registered
        reloadConversationData();
    }

    /**
     * Releases all rows before removing the adapter's own registrations.
     */
    public void dispose() {
        // dispose created views
        disposeCreatedViews();

        // unregister on AGEphone for restart
        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);

        // unregister on conversation manager
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
        GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
    }

    /**
     * Reallocates only when the count changed, for example from 2 to 3 conversations, and
     * otherwise overwrites the existing slots in place.
     */
    private void reloadConversationData(){
        GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        int conversationCount = conversationManager.getUnfilteredConversationCount();

        if(this.conversationData.length != conversationCount) {
            this.conversationData = new ConversationData[conversationCount];
        }

        for(int i = 0; i < conversationCount; i++) {
            this.conversationData[i] = conversationManager.getUnfilteredConversationDataByIndex(i);
        }
    }

    /**
     * Reuses oldView when the list offers one and binds it through initialize to the conversation
     * at position every time.
     */
    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        ConversationItemView conversationItemView = (ConversationItemView)oldView;

        if(oldView == null) {
            conversationItemView = (ConversationItemView) this.layoutInflater.inflate(R.layout.view_dial_conversation_list_item, parent, false);
        }

        this.createdViews.add(conversationItemView);

        ConversationData conversationData = this.conversationData[position];

        conversationItemView.initialize(conversationData);

        return conversationItemView;
    }

	@Override
	public int getCount() {
		return this.conversationData.length;
	}

	@Override
	public Object getItem(int position) {
		return this.conversationData[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public void handleConversationStateUpdate(int conversationId, ConversationData conversationData, ConversationManager.ConversationStateChangeType changeType) {
        // CREATED and DELETED change the number of rows, so the old rows are disposed before the
        // array is reloaded; the other listed types change nothing the adapter stores.
        switch(changeType) {
            case CREATED:
            case DELETED:
                // cleanup
                disposeCreatedViews();

                reloadConversationData();
                notifyDataSetChanged();
                break;
            case MEMBER_ADDED:
            case MEMBER_REMOVED:
            case GOT_ACTIVE_CONVERSATION:
                break;
            default:
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "unhandled conversation event encountered");
                break;
        }
    }

    private void disposeCreatedViews() {
        for(ConversationItemView conversationItemView: this.createdViews) {
            conversationItemView.dispose();
        }
        this.createdViews.clear();
    }

    @Override
    public void onLibraryRestartCleanupOldState() {
        // unregister while the library restarts
        GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
    }

    /**
     * Only the state listener is added back; the filter callback and the rows are left as they
     * are.
     */
    @Override
    public boolean onLibraryRestarted() {
        // register for updates again
        GlobalClassAccess.getConversationManager().addConversationStateListener(this);

        return false;
    }

    @Override
    public void onConversationGotFiltered(ConversationData conversationData, ConversationManager.FilterType activeFilter) {
        // Same full refresh as for creation and deletion, because filtering changes which
        // conversations count as unfiltered.
        ManagedLog.i(LOG_TAG, "conversation got filtered(%s, %s), updating visible conversations", conversationData.getConversationName(), String.valueOf(activeFilter));

        // refresh all data so no views with outdated state are left
        disposeCreatedViews();
        reloadConversationData();
        notifyDataSetChanged();
    }
}
