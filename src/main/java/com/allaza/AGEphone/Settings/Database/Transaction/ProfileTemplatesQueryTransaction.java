/*
 * Reads rows of the profile templates table into a ProfileTemplatesDatabaseEntryCollection, one
 * entry per row holding its row id, template id, path and value. An empty template id reads every
 * row; otherwise only rows of that template are read. The test or live table follows the inherited
 * operation mode.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileTemplatesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileTemplatesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;

public class ProfileTemplatesQueryTransaction extends SettingsDatabaseQueryTransaction<ProfileTemplatesDatabaseEntryCollection>
{
    private static final String LOG_TAG = ProfileTemplatesQueryTransaction.class.getName();

    /**
     * Empty means no filter; never null, since the constructors replace null with an empty string.
     */
    private final String templateId;


    public ProfileTemplatesQueryTransaction()
    {
        this.resultCollection = new ProfileTemplatesDatabaseEntryCollection();
        this.templateId = "";
    }

    public ProfileTemplatesQueryTransaction(String templateId)
    {
        this.resultCollection = new ProfileTemplatesDatabaseEntryCollection();
        if(templateId == null)
            this.templateId = "";
        else
            this.templateId = templateId;
    }


    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable()
    {
        // TEST mode reads the test table, every other mode the live one.
        switch(this.operationMode)
        {
            case TEST:
                return SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES_TEST;
            default:
                return SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES;
        }
    }


    @Override
    protected void query()
    {
        if(this.database == null)
            throw new NullPointerException();

        Cursor cursor = null;

        String selection = null;
        String[] selectionArgs = null;
        // Only a non-empty id adds a WHERE clause; with both left null the query returns the whole
        // table.
        if(this.templateId.length() > 0)
        {
            selection = "TemplateId=?";
            selectionArgs = new String[]{this.templateId};
        }

        try
        {
            // The column order here fixes the indexes 0 to 3 read below, so both must change
            // together.
            cursor = this.database.query(this.table.toString(), new String[]{"_id", "TemplateId", "Path", "Value"}, selection, selectionArgs, null, null, null);
            if(cursor != null)
            {
                // moveToFirst returns false on an empty result, so the loop never runs and the
                // collection stays empty.
                boolean cursorHasNextElement = cursor.moveToFirst();
                while(cursorHasNextElement)
                {
                    int id = cursor.getInt(0);
                    String templateId = cursor.getString(1);
                    String path = cursor.getString(2);
                    String value = cursor.getString(3);

                    ProfileTemplatesDatabaseEntry profileTemplatesDatabaseEntry = new ProfileTemplatesDatabaseEntry(id, templateId, path, value);
                    this.resultCollection.addEntry(profileTemplatesDatabaseEntry);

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
            // Closing in finally releases the cursor even if reading a row or adding an entry
            // throws.
            if (cursor != null)
                cursor.close();
        }
    }
}
