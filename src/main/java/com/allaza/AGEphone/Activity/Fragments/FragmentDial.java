package com.allaza.AGEphone.Activity.Fragments;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Pair;

import com.allaza.AGEphone.Activity.UserInterface.Dial.DialView;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Dial tab. Callers get the loaded DialView, or a mock that records calls until the view exists.
 */
public class FragmentDial extends TabFragment {

	/**
	 * Interface with DialView methods that will be called from outside.
	 */
	public interface DialViewInterface extends TabFragment.TabContentViewInterface {
		
		/**
		 * Set the status text to display.
		 * @param text the status text to display
		 */
		public void setStatusText( String text );
		
		/**
		 * Add a text changed listener to the dialed number.
		 * @param textWatcher the text watcher to add
		 */
		public void addDialedNumberTextChangeListener( TextWatcher textWatcher );
		/**
		 * Remove a text changed listener from the dialed number.
		 * @param textWatcher the text watcher to remove
		 */
		public void removeDialedNumberTextChangeListener( TextWatcher textWatcher );
		
		/**
		 * Delete the current string of the dial number.
		 */
		public void deleteDialNumber();
		
		/**
		 * Set the dial number to display.
		 * @param dialNumber the dial number to display
		 */
		public void setDialNumber( String dialNumber );
		
		/**
		 * Set the enabled state of the hold call button in the view.
		 * @param isEnabled true if the hold call button should be enabled, false otherwise
		 */
		public void setHoldButtonEnabledState( boolean isEnabled );
		
		
		/**
		 * Get the real dial view instance or null.
		 * @return the real dial view
		 */
		public DialView getRealDialView();
		
		/**
		 * Add a dial view listener.
		 * @param dialViewListener the listener
		 */
		public void addDialViewListener( DialView.DialViewListener dialViewListener );
		/**
		 * Remove a dial view listener.
		 * @param dialViewListener the listener
		 */
		public void removeDialViewListener( DialView.DialViewListener dialViewListener );
		
	}
	
	public static class DialViewMock implements DialViewInterface, TabFragment.TabContentViewMockInterface {
		
		@Override
        public boolean isValid() {
			return false;
		}
		
        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {
            // Replay data handed to the mock is not applied; it is only warned about.
            ManagedLog.w( LOG_TAG, "handleMockFunctionData() This is a DialViewMock" );
        }
		
		@Override
		public void setStatusText( String text ) {
			ManagedLog.w( LOG_TAG, "setStatusText() This is a DialViewMock" );
			
			TabFragmentManager.addTabContentViewMockFunctionData( this, "setStatusText", text );
		}
		
		@Override
		public void deleteDialNumber() {
			ManagedLog.w( LOG_TAG, "deleteDialNumber() This is a DialViewMock" );
			
			TabFragmentManager.addTabContentViewMockFunctionData( this, "deleteDialNumber" );
		}
		
		@Override
		public void addDialedNumberTextChangeListener( TextWatcher textWatcher ) {
			ManagedLog.w( LOG_TAG, "addDialedNumberTextChangeListener() This is a DialViewMock" );
			
			// The recorded name differs from the method name. The replaying view must match this
			// string, "addDialedNumberTextWatcher".
			TabFragmentManager.addTabContentViewMockFunctionData( this, "addDialedNumberTextWatcher", textWatcher );
		}
		@Override
		public void removeDialedNumberTextChangeListener( TextWatcher textWatcher ) {
			ManagedLog.w( LOG_TAG, "removeDialedNumberTextChangeListener() This is a DialViewMock" );
			
			// Recorded as "removeDialedNumberTextWatcher", not under the method name.
			TabFragmentManager.addTabContentViewMockFunctionData( this, "removeDialedNumberTextWatcher", textWatcher );
		}
		
		@Override
		public void setHoldButtonEnabledState( boolean isEnabled ) {
			ManagedLog.w( LOG_TAG, "setHoldButtonEnabledState() This is a DialViewMock" );
			
			TabFragmentManager.addTabContentViewMockFunctionData( this, "setHoldButtonEnabledState", isEnabled );
		}
		
		@Override
		public void setDialNumber( String dialNumber ) {
			ManagedLog.w( LOG_TAG, "setDialNumber() This is a DialViewMock" );
			
			TabFragmentManager.addTabContentViewMockFunctionData( this, "setDialNumber", dialNumber );
		}
		
		@Override
		public DialView getRealDialView() {
			// Always null and not recorded, so callers of getRealDialView must handle null.
			ManagedLog.w( LOG_TAG, "getRealDialView() This is a DialViewMock" );
			
			return null;
		}
		
		@Override
		public void addDialViewListener( DialView.DialViewListener dialViewListener ) {
			// Listener calls are not recorded. A listener added while the mock is in use is never
			// registered on the real view.
			ManagedLog.w( LOG_TAG, "addDialViewListener() This is a DialViewMock" );
		}
		@Override
		public void removeDialViewListener( DialView.DialViewListener dialViewListener ) {
			ManagedLog.w( LOG_TAG, "removeDialViewListener() This is a DialViewMock" );
		}
	}
	
	
	private static final String LOG_TAG = "FragmentDial";
	
	
	public static final String FRAGMENT_TAG = "Dial";
	
	
	/**
	 * Null referent until onContentViewLoaded stores the view.
	 */
	private SoftReference<DialView> dialViewReference = new SoftReference<DialView>( null );
	private DialViewMock dialViewMock = new DialViewMock();
	
	
	
	public FragmentDial() {
		super( FRAGMENT_TAG, R.layout.view_dial );
	}
	
	public static FragmentDial instantiate() {
		FragmentDial fragment = new FragmentDial();
		
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
	
	@Override
	protected void onContentViewLoaded( FragmentContentViewInterface contentView ) {
		DialView dialView = (DialView)contentView;
		
		// handle mock function data
		List<Pair<String, Object[]>> mockFunctionData = TabFragmentManager.gatherTabContentViewMockFunctionData( dialViewMock );
		// Replay happens before the reference below is stored.
		if ( mockFunctionData != null ) {
			dialView.handleMockFunctionData( mockFunctionData );
		}
		
		
		// Set only after replay, so getDialView still returns the mock while
		// handleMockFunctionData runs.
		dialViewReference = new SoftReference<DialView>( dialView );
	}
	
	
	/**
	 * Never returns null. It falls back to the mock when the view is absent or reclaimed.
	 */
	public DialViewInterface getDialView() {
		DialViewInterface dialView = dialViewReference.get();
		
		if ( dialView == null ) {
			dialView = dialViewMock;
		}
		
		return dialView;
	}

}
