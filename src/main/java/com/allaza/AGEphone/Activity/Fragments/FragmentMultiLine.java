/*
 * Multi-line tab fragment that inflates R.layout.view_multi_line and hands out its MultiLineView
 * through getMultiLineView. Whenever the soft reference is empty, getMultiLineView returns a mock
 * instead. The interface adds nothing to TabContentViewInterface, and the mock's
 * handleMockFunctionData ignores its input. On load, any data TabFragmentManager returns for the
 * mock is passed to the real view before the reference is stored.
 */
package com.allaza.AGEphone.Activity.Fragments;

import android.os.Bundle;
import android.util.Pair;

import com.allaza.AGEphone.Activity.UserInterface.MultiLine.MultiLineView;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.util.List;

public class FragmentMultiLine extends TabFragment {

	/**
	 * Interface with MultiLineView methods that will be called from outside.
	 */
	public interface MultiLineViewInterface extends TabFragment.TabContentViewInterface {
		
	}
	
	/**
	 * isValid returns false, which marks this object as the mock rather than a loaded view.
	 */
	public static class MultiLineViewMock implements MultiLineViewInterface, TabFragment.TabContentViewMockInterface {
		
		@Override
        public boolean isValid() {
			return false;
		}
		
        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {
            // do nothing
        }
		
	}
	
	
	private static final String LOG_TAG = "FragmentMultiLine";
	
	
	public static final String FRAGMENT_TAG = "MultiLine";
	
	
	/**
	 * Empty until onContentViewLoaded runs, and it can be cleared again when memory runs short, so
	 * getMultiLineView checks it on every call.
	 */
	private SoftReference<MultiLineView> multiLineViewReference = new SoftReference<MultiLineView>( null );
	private MultiLineViewMock multiLineViewMock = new MultiLineViewMock();
	
	
	public FragmentMultiLine() {
		// Static helper, since an instance method cannot be called before super() in a
		// constructor.
		super( FRAGMENT_TAG, getLayoutResourceId() );
	}
	
	
	private static int getLayoutResourceId() {
		return R.layout.view_multi_line;
	}
	
	public static FragmentMultiLine instantiate() {
		FragmentMultiLine fragment = new FragmentMultiLine();
		
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
	
	@Override
	protected void onContentViewLoaded( FragmentContentViewInterface contentView ) {
		MultiLineView multiLineView = (MultiLineView)contentView;
		
		// handle mock function data
		List<Pair<String, Object[]>> mockFunctionData = TabFragmentManager.gatherTabContentViewMockFunctionData( multiLineViewMock );
		if ( mockFunctionData != null ) {
			multiLineView.handleMockFunctionData( mockFunctionData );
		}
		
		
		this.multiLineViewReference = new SoftReference<MultiLineView>( multiLineView );
	}
	
	
	public MultiLineViewInterface getMultiLineView() {
		MultiLineViewInterface multiLineView = multiLineViewReference.get();
		
		if ( multiLineView == null ) {
			multiLineView = multiLineViewMock;
		}
		
		return multiLineView;
	}

}
