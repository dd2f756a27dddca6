/*
 * Shows a settings screen that lists the settings profiles and stores no values of its own.
 * onFinishInflate looks up the header and the list and attaches a new list adapter. initialize
 * then sets the header title. The adapter is initialized on each attach to the window and disposed
 * on each detach. onFinishInflate must therefore run before initialize or an attach, or the fields
 * they use are still null.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

public class SettingsProfilesManagementView extends SettingsSubView
{
    private static final String LOG_TAG = "SettingsProfilesManagementView";

    public SettingsProfilesManagementView( Context context )
    {
        super( context );
    }

    public SettingsProfilesManagementView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Set in onFinishInflate and used later by initialize to set the title.
     */
    private ViewHeader viewHeader;

    private CustomListView settingsProfilesList;
    /**
     * Created once per inflation; its initialize/dispose pair runs on every attach/detach cycle,
     * so one instance may be reinitialized several times.
     */
    private SettingsProfilesListAdapter settingsProfilesListAdapter;

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        viewHeader = UserInterface.findSubViewWithAssertion( this, R.id.ViewHeader );

        settingsProfilesList = UserInterface.findSubViewWithAssertion( this, R.id.SettingsProfilesList );
        // Built with the main activity's display context rather than the context passed to this
        // view.
        settingsProfilesListAdapter = new SettingsProfilesListAdapter( GlobalClassAccess.getMainActivity().getDisplayContext() );
        settingsProfilesList.setAdapter( settingsProfilesListAdapter );
    }


    @Override
    public void initialize( Context context,
                            ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler,
                            ProfileUniqueIdentifier profileUniqueId,
                            Bundle additionalInitializationData )
    {
        super.initialize( context, backButtonHandler, profileUniqueId, additionalInitializationData );

        viewHeader.updateHeader( StringFormatter.getString( R.string.settings_profiles_management_title ),
                                 backButtonHandler, true, false,
                                 profileUniqueId );
    }


    @Override
    public void onAttachedToWindow()
    {
        ManagedLog.d( LOG_TAG, "onAttachedToWindow" );

        // Calls the superclass first, then prepares the adapter, so the adapter's data is loaded
        // only once the view is in a window.
        super.onAttachedToWindow();

        // Initialize the adapter while the view is attached
        settingsProfilesListAdapter.initialize();
    }

    @Override
    public void onDetachedFromWindow()
    {
        ManagedLog.d( LOG_TAG, "onDetachedFromWindow" );

        // Releases the adapter before the superclass detaches; a later reattach calls initialize
        // on the same adapter again.
        settingsProfilesListAdapter.dispose();

        super.onDetachedFromWindow();
    }


    @Override
    public void onViewOpen()
    {
        super.onViewOpen();
    }

    @Override
    public boolean onViewClose( CloseViewSpecialReason closeViewSpecialReason )
    {
        return super.onViewClose( closeViewSpecialReason );
    }


    /**
     * Nothing is persisted here, so the load, apply, discard and defaults hooks are left empty.
     */
    @Override
    protected void loadFromStorage()
    {
    }

    @Override
    protected boolean saveToStorage( CloseViewSpecialReason closeViewSpecialReason )
    {
        // Reports success without writing anything.
        return true;
    }

    @Override
    public void applyChanges()
    {
    }

    @Override
    public void discardChanges()
    {
    }

    @Override
    public void setDefaults()
    {
    }

    @Override
    public boolean hasChanges()
    {
        // no changes possible in this view
        return false;
    }

    @Override
    public boolean differsFromDefaults()
    {
        // no changes possible in this view
        return false;
    }


    public void createNewProfile()
    {
        // Delegates to NewSettingsProfileView's static handler; no state of this view is read.
        NewSettingsProfileView.handleNewSettingsProfileActivated();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Returns true without adding any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem )
    {
        // Handles no menu item, so it always returns false.
        return false;
    }

}
