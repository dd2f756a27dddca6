/*
 * Groups the three Android context menu callbacks, so one object builds the menu, reacts to the
 * chosen item and cleans up when the menu closes.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Handles the context menu of a view registered by UserInterface.registerForContextMenu.
 */
public interface ContextMenuHandler {
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
	public boolean onContextItemSelected(MenuItem item);
	public void onContextMenuClosed(Menu menu);
}
