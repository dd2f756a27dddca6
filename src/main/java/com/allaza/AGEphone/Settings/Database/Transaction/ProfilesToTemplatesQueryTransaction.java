/*
 * Reads every row of the profiles-to-templates table into a
 * ProfilesToTemplatesDatabaseEntryCollection, each entry holding row id, profile identifier,
 * template id, list order and user-given profile name. No filter or sort is applied, so entries
 * arrive in the order the database returns them and ListOrder is only carried along. The test or
 * live table follows the inherited operation mode.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfilesToTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;

public class ProfilesToTemplatesQueryTransaction extends SettingsDatabaseQueryTransaction<ProfilesToTemplatesDatabaseEntryCollection>
{
    private static final String LOG_TAG = ProfilesToTemplatesQueryTransaction.class.getName();

    public ProfilesToTemplatesQueryTransaction()
    {
        this.resultCollection = new ProfilesToTemplatesDatabaseEntryCollection();
    }


    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable()
    {
        // TEST mode reads the test table, every other mode the live one.
        switch(this.operationMode)
        {
            case TEST:
                return SettingsDatabaseTypes.DatabaseTable.PROFILES_TO_TEMPLATES_TEST;
            default:
                return SettingsDatabaseTypes.DatabaseTable.PROFILES_TO_TEMPLATES;
        }
    }


    @Override
    protected void query()
    {
        if(this.database == null)
            throw new NullPointerException();

        Cursor cursor = null;

        try
        {
            // The projection order sets the indexes 0 to 4 used below; change both together.
            cursor = this.database.query(this.table.toString(),
                    new String[]{"_id", "ProfileId", "TemplateId", "ListOrder", "ProfileNameByUser"}, null, null, null, null, null);

            if(cursor != null)
            {
                // An empty table makes moveToFirst false and leaves the collection empty.
                boolean cursorHasNextElement = cursor.moveToFirst();
                while(cursorHasNextElement)
                {
                    int id = cursor.getInt(0);
                    // Each entry keeps the profile id as a ProfileUniqueIdentifier, not as the
                    // stored string.
                    ProfileUniqueIdentifier profileUniqueIdentifier = ProfileUniqueIdentifier.getOrCreate(cursor.getString(1));
                    String templateId = cursor.getString(2);
                    int listOrder = cursor.getInt(3);
                    String profileNameByUser = cursor.getString(4);

                    ProfilesToTemplatesDatabaseEntry profilesToTemplatesDatabaseEntry = new ProfilesToTemplatesDatabaseEntry(
                            id, profileUniqueIdentifier, templateId, listOrder, profileNameByUser);

                    this.resultCollection.addEntry(profilesToTemplatesDatabaseEntry);

                    cursorHasNextElement = cursor.moveToNext();
                }
            }
            else
            {
                ManagedLog.v(LOG_TAG, "query() query result was empty");
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even when building an entry throws.
            if (cursor != null)
                cursor.close();
        }
    }
}
