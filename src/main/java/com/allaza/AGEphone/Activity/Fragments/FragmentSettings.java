package com.allaza.AGEphone.Activity.Fragments;

import android.os.Bundle;
import android.util.Pair;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Settings tab. Callers get the loaded SettingsView, or a mock that records lock, unlock and
 * discard calls.
 */
public class FragmentSettings extends TabFragment {

	/**
	 * Interface with SettingsView or SettingsBaseView methods that will be called from outside.
	 */
	public interface SettingsViewInterface extends TabFragment.TabContentViewInterface {
		
	    /**
	     * Set the settings to read only and discard edited changes.
	     * @param causedByCall true if the lock is caused by a call
	     */
	    public void lockSettingsAndDiscardChanges( boolean causedByCall );
	    /**
	     * Set the settings to editable again.
	     */
	    public void unlockSettings();
	    /**
	     * Discard edited changes and reset the menu.
	     */
	    public void discardSettingChanges();
		
		/**
		 * Get the settings view instance or null.
		 * @return the settings view
		 */
		public SettingsView getSettingsView();
		
		/**
		 * Get the currently displayed settings sub view instance or null.
		 * @return the current settings sub view
		 */
		public SettingsView.SettingsSubViewInterface getCurrentSettingSubView();
		
		/**
		 * Get the settings base view instance or null.
		 * @return the settings base view
		 */
		public SettingsBaseView getSettingsBaseView();
		
	}
	
	/**
	 * Records the three state-changing calls for replay by the real SettingsView. The getters
	 * return null and are not recorded, and isValid returns false.
	 */
	public static class SettingsViewMock implements SettingsViewInterface, TabFragment.TabContentViewMockInterface {
		
		@Override
        public boolean isValid() {
			return false;
		}
		
        @Override
        public void handleMockFunctionData( List<Pair<String, Object[]>> mockFunctionData ) {
            ManagedLog.w( LOG_TAG, "handleMockFunctionData() use SettingsViewMock" );
        }
		
		@Override
        public void lockSettingsAndDiscardChanges( boolean causedByCall ) {
			ManagedLog.w( LOG_TAG, "lockSettingsAndDiscardChanges() use SettingsViewMock" );
			
			// The flag is stored with the call name so the replay can pass the same value.
			TabFragmentManager.addTabContentViewMockFunctionData( this, "lockSettingsAndDiscardChanges", causedByCall );
		}
		
        @Override
		public void unlockSettings() {
			ManagedLog.w( LOG_TAG, "unlockSettings() use SettingsViewMock" );
			
			TabFragmentManager.addTabContentViewMockFunctionData( this, "unlockSettings" );
		}
		
        @Override
		public void discardSettingChanges() {
			ManagedLog.w( LOG_TAG, "discardSettingChanges() use SettingsViewMock" );
			
			TabFragmentManager.addTabContentViewMockFunctionData( this, "discardSettingChanges" );
		}
		
		@Override
		public SettingsView getSettingsView() {
			// Not recorded. Callers must handle the null result.
			ManagedLog.w( LOG_TAG, "getSettingsView() use SettingsViewMock" );
			
			return null;
		}
		
        @Override
        public SettingsView.SettingsSubViewInterface getCurrentSettingSubView() {
            ManagedLog.w( LOG_TAG, "getCurrentSettingSubView() use SettingsViewMock" );
			
			return null;
        }
		
		@Override
		public SettingsBaseView getSettingsBaseView() {
			ManagedLog.w( LOG_TAG, "getSettingsBaseView() use SettingsViewMock" );
			
			return null;
		}
		
	}
	
	
	private static final String LOG_TAG = "FragmentSettings";
	
	
	public static final String FRAGMENT_TAG = "Settings";
	
	
	private SoftReference<SettingsView> settingsViewReference = new SoftReference<SettingsView>( null );
	private SettingsViewMock settingsViewMock = new SettingsViewMock();
	
	
	public FragmentSettings() {
		super( FRAGMENT_TAG, R.layout.view_settings );
	}
	
	public static FragmentSettings instantiate() {
		FragmentSettings fragment = new FragmentSettings();
		
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
	
	/**
	 * Rearranges the buttons only when the settings tab is current and its displayed sub view is
	 * the SettingsBaseView.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // re-arrange the settings buttons when the settings base view is shown
	    if ( UserInterface.getCurrentTabType() == CustomTabHost.TabType.SETTINGS ) {
	        
	        if ( UserInterface.getSettingsView().getCurrentSettingSubView() instanceof SettingsBaseView ) {
	            UserInterface.getSettingsView().getSettingsBaseView().rearrangeSettingButtons();
	        }
	    }
	}
	
	@Override
	protected void onContentViewLoaded( FragmentContentViewInterface contentView ) {
		SettingsView settingsView = (SettingsView)contentView;
		
		// handle mock function data
		List<Pair<String, Object[]>> mockFunctionData = TabFragmentManager.gatherTabContentViewMockFunctionData( settingsViewMock );
		// Replays calls recorded on the mock before this view was loaded.
		if ( mockFunctionData != null ) {
			settingsView.handleMockFunctionData( mockFunctionData );
		}
		
		
		// Stored only after replay, so getSettingsView returns the mock during replay.
		settingsViewReference = new SoftReference<SettingsView>( settingsView );
	}
	
	
	/**
	 * Never returns null. It falls back to the mock when the view is absent or reclaimed.
	 */
	public SettingsViewInterface getSettingsView() {
		SettingsViewInterface settingsView = settingsViewReference.get();
		
		if ( settingsView == null ) {
			settingsView = settingsViewMock;
		}
		
		return settingsView;
	}

}
