package com.allaza.AGEphone.Activity.Fragments;

import android.util.Pair;

import java.util.List;

/**
 * Base for tab fragments. It adds no behavior, only the interfaces that tab content views and
 * their mocks implement.
 */
public abstract class TabFragment extends BaseFragment {
	
	/**
	 * Interface with TabContentView methods that will be called from outside.
	 */
	public interface TabContentViewInterface {
		
		/**
		 * Check if the tab contents are valid.
		 * @return true if contents are valid, false otherwise
		 */
		public boolean isValid();
		
		/**
		 * Handle mock function data.
		 * @param mockFunctionData the mock function data to handle
		 */
		public void handleMockFunctionData( List<Pair<String, Object[]>> mockFunctionData );
		
	}
	
	/**
	 * Marker with no methods. Each tab's mock implements it alongside that tab's view interface.
	 */
	public interface TabContentViewMockInterface {
		
	}

	public TabFragment( String fragmentTag, int layoutResourceId ) {
		super( fragmentTag, layoutResourceId );
	}

}
