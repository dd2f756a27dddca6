/*
 * A contacts screen layout that holds nine friend buttons and an address-book button. After
 * inflation it looks up the buttons. When attached, it gives each friend button its slot index and
 * the stored contact for that slot from the application contact status. The address-book button
 * starts a ContactPicker, which registers for an activity result and launches either the app's own
 * address book or the system contact picker. On return it calls a single number directly, or opens
 * a context menu listing every number. Deleting a contact stores an empty ContactInfo and
 * refreshes the button.
 */
package com.allaza.AGEphone.Activity.UserInterface.Contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.ApplicationStatus.ApplicationContactStatus;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.Fragments.BaseFragment;
import com.allaza.AGEphone.Activity.Fragments.FragmentContacts;
import com.allaza.AGEphone.Activity.UserInterface.ContextMenuHandler;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.TabHostBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ContactsView extends CustomLinearLayout implements SocketViewInterface, BaseFragment.FragmentContentViewInterface, FragmentContacts.ContactsViewInterface {
	private static final String LOG_TAG = "ContactsView";

	/**
	 * Friend buttons in slot order; the list position is the contact index used by
	 * onAttachedToWindow and deleteContact, so position 0 is button 01.
	 */
	private List<WeakReference<FriendButton>> friendButtons = new LinkedList<WeakReference<FriendButton>>();
	private Button addressBookButton;

	public ContactsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Child lookups happen here because the children exist only once inflation has finished.
		addressBookButton = (Button) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewAddressBookButton);

		// The order of these adds fixes each button's index, so reordering them changes which
		// stored contact each button shows.
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton01)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton02)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton03)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton04)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton05)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton06)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton07)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton08)));
		this.friendButtons.add(new WeakReference<FriendButton>((FriendButton) UserInterface.findSubViewWithAssertion(this, R.id.ContactsViewFriendButton09)));



		// A short click is wrapped in interaction entry and exit monitoring.
		addressBookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Address book button activated");
				openContactPicker();
				InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
			}
		});
		// A long click opens the picker without monitoring and returns true so the long press is
		// consumed.
		addressBookButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				openContactPicker();
				return true;
			}
		});
	}

	public void initialize(Context context) {
		// Do nothing
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Buttons are initialized with the main activity's display context rather than this view's
		// own context.
		Context globalContext = GlobalClassAccess.getMainActivity().getDisplayContext();
		ApplicationContactStatus contactStatus = GlobalClassAccess.getMainActivity().getActivityApplicationStatus().getContactStatus();

		int buttonIndex = 0;
		// Slot i gets index i and contact i; for example the third button gets index 2 and
		// getContact(2).
		for (WeakReference<FriendButton> friendButtonReference : friendButtons) {
			friendButtonReference.get().initialize(globalContext, buttonIndex, contactStatus.getContact(buttonIndex));
			buttonIndex++;
		}
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void openContactPicker() {
		ContactPicker contactPicker = new ContactPicker();
		contactPicker.start();
	}

	/**
	 * contactIndex picks the list slot, while the status is updated at the index the button itself
	 * reports. The button is then redrawn from the same empty info, so screen and stored state
	 * agree.
	 */
	public void deleteContact(int contactIndex) {
		FriendButton friendButton = friendButtons.get(contactIndex).get();
		ContactInfo emptyContactInfo = new ContactInfo();
		GlobalClassAccess.getMainActivity().getActivityApplicationStatus().getContactStatus().updateContact(friendButton.getContactIndex(), emptyContactInfo);
		friendButton.handleContentProviderChanged(emptyContactInfo);
	}

	public void registerViewHierarchy() {
		// Do nothing
	}

	public void onGetFocus() {
		// Do nothing
	}

	public void onLoseFocus() {
			// Do nothing
	}

	/**
	 * Returning true lets the menu with the common items be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		TabHostBaseView.addCommonItemsToOptionsMenu(menu);

		return true;
	}

	/**
	 * The fragment-style callback delegates to the single-argument version so both paths build the
	 * same menu.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		onCreateOptionsMenu(menu);
	}

	/**
	 * Returning false leaves the selection unhandled here so other handlers can take it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Do nothing

		return false;
	}

	public void onOptionsMenuClosed(Menu menu) {
		// Do nothing
	}

	public boolean handleSettingsHeaderDoneButtonPressed() {
		return false;
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Only sub view 0 is accepted, and it does nothing; any other id, such as 1, throws
	 * IndexOutOfBoundsException.
	 */
	public void openSubView(int subViewId) throws IndexOutOfBoundsException {
		switch (subViewId) {
		case 0:
			break;

		default:
			throw(new IndexOutOfBoundsException());
		}
	}

	public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {
		// Do nothing
	}

	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Do nothing
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Each picker run uses one instance. handleActivityResult fills requestedContactInfo and
	 * activatingView, and the context menu callbacks later read them.
	 */
	public static class ContactPicker implements ActivityResultManager.ActivityResultHandler, ContextMenuHandler {
		private ContactInfo requestedContactInfo = null;
		private View activatingView;

		public ContactPicker() {
			// Do nothing
		}

			public void start() {
			// The request code depends on which address book is in use, and handleActivityResult
			// must unregister under the same code.
			if (AddressBookActivity.isOwnAddressBook()) {
				// The handler is registered before the activity starts so the result can reach it.
				ActivityResultManager.registerActivityResultHandler(ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_OPEN_CUSTOM_ADDRESS_BOOK, this);
				Context context = ApplicationBase.getContext();
				Intent intent = new Intent(context, AddressBookActivity.class);
				// The request code is also passed as an extra for the app's own address book
				// activity.
				intent.putExtra("request_code", ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_OPEN_CUSTOM_ADDRESS_BOOK);
				ActivityResultManager.startSafeActivityForResult(intent, ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_OPEN_CUSTOM_ADDRESS_BOOK);
			}
			else {
				ActivityResultManager.registerActivityResultHandler(ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER, this);
				ContactAccessor.startContactPickerActivity(ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER);
			}
		}	
	
		public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
			// The flag is read again here to pick the code to unregister, and the handler is
			// removed before the result is processed. This matches start as long as the flag has
			// not changed in between.
			boolean isOwnAddressBook = AddressBookActivity.isOwnAddressBook();
			if (isOwnAddressBook) {
				ActivityResultManager.unregisterActivityResultHandler(ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_OPEN_CUSTOM_ADDRESS_BOOK, this);
			}
			else {
				ActivityResultManager.unregisterActivityResultHandler(ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER, this);
			}
			// Cancelled results, a missing contact URI and contacts with no phone numbers all end
			// without any action.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactUri = intent.getData(); 
				if (contactUri != null) {
					ContactInfo contactInfo = ContactAccessor.loadContactInfo(contactUri);
					List<String> contactPhoneNumbers = contactInfo.getPhoneNumbers();
					if (contactPhoneNumbers.size() != 0) {
						// One number is called at once. Two numbers produce a menu with two call
						// items plus a cancel item.
						if (contactPhoneNumbers.size() == 1) {
							GlobalClassAccess.getCallManager().call(contactPhoneNumbers.listIterator().next());
						}
						else {
							// The contact is stored before the menu opens because
							// onCreateContextMenu reads it from this field.
							requestedContactInfo = contactInfo;
							activatingView = UserInterface.getRootView();
							// The root view is registered with this picker as its menu handler,
							// and onContextMenuClosed later unregisters it.
							UserInterface.registerForContextMenu(activatingView, this);
							UserInterface.openContextMenu(activatingView); 											
						}
					}
				}
			}
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The header icon and title are only set for a valid contact, but the number items are
			// added either way.
			if (requestedContactInfo.isValid()) {
				Bitmap contactPicture = requestedContactInfo.getContactPicture();
				if (contactPicture != null) {
					menu.setHeaderIcon(new BitmapDrawable(v.getContext().getResources(), contactPicture));
				}
				menu.setHeaderTitle(requestedContactInfo.getDisplayName());
			}

			List<String> contactPhoneNumbers = requestedContactInfo.getPhoneNumbers();
			String callFormatString = StringFormatter.getString(R.string.call_format_string);
	
			// Each listener captures its own final phoneNumber, so every item calls the number
			// shown in its text.
			for (final String phoneNumber : contactPhoneNumbers) {
				MenuItem contextMenuItem = menu.add(String.format(callFormatString, phoneNumber));
				contextMenuItem.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick (MenuItem item) {
								GlobalClassAccess.getCallManager().call(phoneNumber);
								return true;
							}
						}
					);
			}

			String cancelString = StringFormatter.getString(R.string.cancel);
			// The cancel item has no listener; choosing it only closes the menu.
			menu.add(cancelString);
		}

		/**
		 * Returning false because the number items handle their own clicks through their
		 * listeners.
		 */
		public boolean onContextItemSelected(MenuItem item) {
			// Do nothing

			return false;
		}

		/**
		 * Undoes the registration made in handleActivityResult, using the same stored root view.
		 */
		public void onContextMenuClosed(Menu menu) {
			UserInterface.unregisterFromContextMenu(activatingView);
		}
	}
}
