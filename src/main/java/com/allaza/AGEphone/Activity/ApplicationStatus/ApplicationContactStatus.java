package com.allaza.AGEphone.Activity.ApplicationStatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.AGEphoneBackupAgent;

/**
 * Stores a fixed number of contact slots in private shared preferences, one URI string per slot
 * index plus the slot count.
 */
public class ApplicationContactStatus {


    private static final String IDENTIFIER_CONTACTS_COUNT = "contacts_count";
    /**
     * This count is used when nothing has been saved yet, so a first start gets nine slots.
     */
    private static final int DEFAULT_CONTACTS_COUNT = 9;

 
    public static final String SHARED_PREFERENCES_IDENTIFIER = "application_contact_status";

    private ContactInfo[] contacts = null;
    public void initialize()
    {
        // Saving right after loading writes the default count and empty slots back, so the stored
        // data exists from then on.
        loadData();
        saveData();
    }

    public void reload()
    {
        loadData();
    }

    /**
     * An unset slot reads as "" and is still parsed and passed to loadContactInfo. Each index
     * holds whatever that call returns for it.
     */
    public void loadData() {
        // Get shared preferences to be loaded to
        SharedPreferences contactStatusData = getSharedPreferences();

        // Read number of contacts (if not available
        // read number of contacts was stored during save
        // otherwise we will initialize it with default values)
        int contactsCount = contactStatusData.getInt(IDENTIFIER_CONTACTS_COUNT, DEFAULT_CONTACTS_COUNT);

        // Allocate empty contacts
        contacts = new ContactInfo[contactsCount];

        // Read all contact uris
        for (int i = 0; i < contactsCount; i++) {
            // Load the contact uri from shared preferences
            String uriString = contactStatusData.getString(createContactUriIdentifier(i), "");

            // Create uri object
            Uri contactUri = Uri.parse(uriString);

            // Load the actual contact
            contacts[i] = ContactAccessor.loadContactInfo(contactUri);
        }
    }

    /**
     * Requires loadData to have run first, or contacts is null. clear() drops every old key first,
     * so no entry past the current length survives.
     */
    public void saveData() {
        // Get shared preferences to be saved to
        SharedPreferences contactStatusData = getSharedPreferences();

        // Get editor to write data to shared preferences
        SharedPreferences.Editor contactStatusDataEditor = contactStatusData.edit();

        // Clear all contacts
        contactStatusDataEditor.clear();

        // Store number of contacts
        contactStatusDataEditor.putInt(IDENTIFIER_CONTACTS_COUNT, contacts.length);

        // Iterate over all contacts
        for (int i = 0; i < contacts.length; i++) {
            // Store contact uri
            storeContactUri(contactStatusDataEditor, i, contacts[i]);
        }

        // Write data to shared preferences
        contactStatusDataEditor.commit();

        // Report data change to backup manager
        AGEphoneBackupAgent.onDataChanged();
    }

    /**
     * The index must be within 0 to getContactCount()-1. Only that slot's key is rewritten, and
     * the stored count stays unchanged.
     */
    public void updateContact(int contactIndex, ContactInfo contactInfo) {
        // Update contact in contacts array
        contacts[contactIndex] = contactInfo;

        // Get shared preferences to be saved to
        SharedPreferences contactStatusData = getSharedPreferences();

        // Get editor to write data to shared preferences
        SharedPreferences.Editor contactStatusDataEditor = contactStatusData.edit();

        // Store contact uri
        storeContactUri(contactStatusDataEditor, contactIndex, contactInfo);

        // Write data to shared preferences
        contactStatusDataEditor.commit();

        // Report data change to backup manager
        AGEphoneBackupAgent.onDataChanged();
    }

    /**
     * An invalid contact, or one with no URI, is stored as "", the same as an empty slot.
     * contactInfo itself must not be null.
     */
    private static void storeContactUri(SharedPreferences.Editor contactStatusDataEditor, int contactIndex, ContactInfo contactInfo) {
         // Calculate uri string

        String contactUri = "";
        if (contactInfo.isValid()) {
            // Get contact Uri
            Uri contactInfoContactUri = contactInfo.getContactUri();
            if (contactInfoContactUri != null) {
                contactUri = contactInfoContactUri.toString();
            }
        }

        // Store contact uri
        contactStatusDataEditor.putString(createContactUriIdentifier(contactIndex), contactUri);
    }

    private SharedPreferences getSharedPreferences() {
        // Get context
        Context context = ApplicationBase.getContext();

        // Open shared preferences
        return context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, Context.MODE_PRIVATE);
    }
    /**
     * Produces keys such as "contact_0" through "contact_8" for nine slots.
     */
    private static String createContactUriIdentifier(int contactIndex)
    {
        return String.format("contact_%d", contactIndex);
    }

    /**
     * Throws NullPointerException if called before loadData has filled the array.
     */
    public int getContactCount() {
        return contacts.length;
    }

    public ContactInfo getContact(int contactIndex) {
        return contacts[contactIndex];
    }
}
