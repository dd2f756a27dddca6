/*
 * Contacts tab fragment that inflates R.layout.view_contacts and exposes its ContactsView through
 * getContactsView. While the view is not loaded or its soft reference was cleared, getContactsView
 * returns a mock instead. The mock reports each call through ErrorManager as a warning instead of
 * acting on it. When the real view loads, any data TabFragmentManager returns for the mock is
 * handed to that view before the reference is stored.
 */
package com.allaza.AGEphone.Activity.Fragments;

import android.os.Bundle;
import android.util.Pair;

import com.allaza.AGEphone.Activity.UserInterface.Contacts.ContactsView;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.util.List;

public class FragmentContacts extends TabFragment {

	/**
	 * Interface with ContactsView methods that will be called from outside.
	 */
	public interface ContactsViewInterface extends TabFragment.TabContentViewInterface {
		
		public void openContactPicker();
		
		public void deleteContact( int contactId );
		
	}
	
	/**
	 * isValid returns false so callers can tell the mock apart from a loaded view.
	 */
	public static class ContactsViewMock implements ContactsViewInterface, TabFragment.TabContentViewMockInterface {
		
		@Override
        public boolean isValid() {
			return false;
		}
		
        @Override
        public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {
            // do nothing
        }
		
		@Override
		public void openContactPicker() {
			ErrorManager.handleError( ErrorManager.ErrorEventType.WARNING, LOG_TAG, "openContactPicker() ContactsView is not accessible" );
		}
		
		@Override
		public void deleteContact(int contactId) {
			ErrorManager.handleError( ErrorManager.ErrorEventType.WARNING, LOG_TAG, "deleteContact(%d) ContactsView is not accessible", contactId );
		}
	}
	
	
	private static final String LOG_TAG = "FragmentContacts";
	
	
	public static final String FRAGMENT_TAG = "Contacts";
	
	
	/**
	 * Starts out holding null, so getContactsView returns the mock until onContentViewLoaded
	 * stores the real view.
	 */
	private SoftReference<ContactsView> contactsViewReference = new SoftReference<ContactsView>( null );
	private ContactsViewMock contactsViewMock = new ContactsViewMock();
	
	
	public FragmentContacts() {
		super( FRAGMENT_TAG, R.layout.view_contacts );
	}
	
	public static FragmentContacts instantiate() {
		FragmentContacts fragment = new FragmentContacts();
		
		return fragment;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
	
	@Override
	protected void onContentViewLoaded( FragmentContentViewInterface contentView ) {
		ContactsView contactsView = (ContactsView)contentView;
		
		// handle mock function data
		List<Pair<String, Object[]>> mockFunctionData = TabFragmentManager.gatherTabContentViewMockFunctionData( contactsViewMock );
		// A null result means there is nothing to hand over, so handleMockFunctionData is not
		// called on the view.
		if ( mockFunctionData != null ) {
			contactsView.handleMockFunctionData( mockFunctionData );
		}
		
		
		this.contactsViewReference = new SoftReference<ContactsView>( contactsView );
	}
	
	
	public ContactsViewInterface getContactsView() {
		ContactsViewInterface contactsView = contactsViewReference.get();
		
		if ( contactsView == null ) {
			contactsView = contactsViewMock;
		}
		
		return contactsView;
	}

}
