/*
 * Lets the user pick a contact from a paged, searchable list and returns the chosen contact's URI
 * to the calling activity as its result. onCreate builds the list and an AddressBookAdapter, which
 * loads contacts in chunks as the list scrolls. The action-bar SearchView sends every text change
 * to the adapter, which restarts loading with that filter. A tap sets RESULT_OK with the contact
 * URI and finishes. onDestroy cancels any load still running. isOwnAddressBook is a separate
 * static check that combines the stored address book mode with the active profile's flag.
 */
package com.allaza.AGEphone.Activity.UserInterface.Contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.BaseActivityClasses;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Activity which displays the complete contact list (if allowed).
 */
public class AddressBookActivity extends BaseActivityClasses.BaseActionBarActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    private static final String LOG_TAG = "AddressBookActivity";
    public static final String REQUEST_CODE = "request_code";
    public static final String REQUEST_EXTRA_CONTACT_INFO = "contact_info";
    private AddressBookAdapter addressBookAdapter;
    private CustomListView contactsList;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

		/* Check and update display orientation based on the settings. */
        UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.address_book);
        // Enabling the home button lets onOptionsItemSelected close the activity when the
        // action-bar icon is tapped.
        actionBar.setHomeButtonEnabled(true);

        setContentView(R.layout.view_custom_address_book);

        contactsList = (CustomListView) findViewById(R.id.CustomAddressBookView_List);

        // The adapter registers itself as this list's scroll listener in its constructor, so
        // scrolling alone drives further loading.
        addressBookAdapter = new AddressBookAdapter(contactsList, this, R.layout.view_custom_address_book_list_item, R.id.CustomAddressBookName);

        // Add footer at the end, it will be hidden if no need to load new item
        contactsList.addFooterView(addressBookAdapter.getFooter(), null, false);

        // The footer is added before setAdapter because older ListView versions accept footer
        // views only before an adapter is set.
        contactsList.setAdapter(addressBookAdapter);
        contactsList.setOnItemClickListener(this);
    }

    /**
     * @return True if the customized address book should be used.
     */
    public static boolean isOwnAddressBook() {
        // If reading the setting throws, this default stays in place, and the result depends only
        // on whether the default equals OWN.
        SipGeneralSettings.AddressBookMode mAddressBookMode = SipGeneralSettings.AddressBookMode.DEFAULT_VALUE;

        // Get the settings accessor
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // Catch setting base exceptions
        try {
            // Get the stored address book mode
            String strAddressBookMode = settingsAccessor
                    .readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_ADDRESS_BOOK_MODE);

            // Safe transform from string
            mAddressBookMode = SipGeneralSettings.AddressBookMode
                    .safeValueOf(strAddressBookMode);
        } catch (Exceptions.SettingBaseException ex) {
            // A settings failure is only reported as a warning, and the method still returns an
            // answer based on the default mode.
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, ex);
        }

        // Use the address book of the active profile or the system address book
        return AGEphoneProfile.enableCustomAddressBook()
                && mAddressBookMode == SipGeneralSettings.AddressBookMode.OWN;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int resultCode = RESULT_OK;

        Intent retIntent = new Intent();
        Bundle mBundle = new Bundle();
        // No header views are added, so the clicked position indexes the adapter directly. The
        // footer was added as not selectable.
        ContactInfo contactInfo = addressBookAdapter.getItem(position);
        retIntent.setData(contactInfo.getContactUri());
        retIntent.putExtras(mBundle);
        setResult(resultCode, retIntent);
        finish();
    }

    /**
     * Returning false leaves submit handling to the SearchView, since filtering already happens on
     * every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // does nothing
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke clears the loaded contacts and starts a fresh first chunk for the new
        // text.
        addressBookAdapter.onTextChanged(s);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the background load so it does not keep working after the activity goes away.
        addressBookAdapter.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_address_book, menu);

        MenuItem searchItem = menu.findItem(R.id.AddressBookActionBar_Search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Without this listener, typing in the search field would never reach the adapter.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // No result is set on this path, so the caller receives the default RESULT_CANCELED.
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
