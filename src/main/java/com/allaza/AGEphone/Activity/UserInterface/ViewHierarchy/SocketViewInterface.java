/*
 * Contract for the object that starts registration of a view hierarchy, opens a sub view by call
 * id, finds views by resource id, reacts to focus and options-menu events and handles the settings
 * done button.
 */
package com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface SocketViewInterface {
	public void registerViewHierarchy();
	public void openSubView(int callId) throws IndexOutOfBoundsException;
	public <T extends View> T findViewById(int resourceId);
	
	public void onGetFocus();
	public void onLoseFocus();
	
	public boolean onCreateOptionsMenu(Menu menu);
	public boolean onOptionsItemSelected(MenuItem item);
	
	/**
	 * Handles all necessary operations for the "done" button in the settings
	 */
	public boolean handleSettingsHeaderDoneButtonPressed();
}
