/*
 * History tab fragment that inflates R.layout.view_history_host and keeps its root HistoryHostView
 * through a soft reference. It has no mock, so getHistoryHostView returns null before loading or
 * after the reference is cleared.
 */
package com.allaza.AGEphone.Activity.Fragments;

import android.os.Bundle;

import com.allaza.AGEphone.Activity.UserInterface.History.HistoryHostView;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;

public class FragmentHistory extends TabFragment {

	private static final String LOG_TAG = "FragmentHistory";
	
	
	public static final String FRAGMENT_TAG = "History";
	
	
	private SoftReference<HistoryHostView> historyHostViewReference = new SoftReference<HistoryHostView>( null );
	
	
	public FragmentHistory() {
		// getLayoutResourceId is static because an instance method cannot be called before super()
		// in a constructor.
		super( FRAGMENT_TAG, getLayoutResourceId() );
	}
	
	
	private static int getLayoutResourceId() {
		return R.layout.view_history_host;
	}
	
	public static FragmentHistory instantiate() {
		FragmentHistory fragment = new FragmentHistory();
		
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
	
	@Override
	protected void onContentViewLoaded( FragmentContentViewInterface contentView ) {
		// Throws ClassCastException unless the root view is a HistoryHostView.
		historyHostViewReference = new SoftReference<HistoryHostView>( (HistoryHostView)contentView );
	}
	
	
	public HistoryHostView getHistoryHostView() {
		return historyHostViewReference.get();
	}
}
