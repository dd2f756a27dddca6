/*
 * Reads the path-value settings rows of profile templates from the profile-templates table, or its
 * test table in TEST mode, into resultCollection, one entry per row. A null templateId reads all
 * rows; any other id filters on TemplateId.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplateSettingsDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;

public class TemplateSettingsQueryTransaction extends SettingsDatabaseQueryTransaction<TemplateSettingsDatabaseEntryCollection> {
	private static final String LOG_TAG = ProfileSettingsQueryTransaction.class.getName();
	private final String templateId;
	
	public TemplateSettingsQueryTransaction() {
		resultCollection = new TemplateSettingsDatabaseEntryCollection();
		
		// Null is this class's "no filter" marker, so this instance reads the settings of every
		// template.
		this.templateId = null;
	}
	
	public TemplateSettingsQueryTransaction(final String templateId) {
		resultCollection = new TemplateSettingsDatabaseEntryCollection();
		
		if(templateId == null) {
			// Null is rejected here because it would widen the query to the whole table.
			throw new NullPointerException();
		}
		
		this.templateId = templateId;
	}
	
	@Override
	protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
		final SettingsDatabaseTypes.DatabaseTable table;
		
		switch(operationMode) {
			case TEST: {
				table = SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES_TEST;
				break;
			}
			default: {
				table = SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES;
				break;
			}
		}
		return table;
	}
	
	@Override
	protected void query() {
		if(database == null) {
			// This check sits outside the try, so a missing database still throws to the caller.
			throw new NullPointerException();
		}
		
		Cursor cursor = null;
		String selection = null;
		String[] selectionArgs = null;
		if(templateId != null) {
			selection = "TemplateId=?";
			selectionArgs = new String[] { templateId } ;
		}
		try {
			cursor = database.query(table.toString(), new String[] { "_id", "TemplateId", "Path", "Value" },
						    selection, selectionArgs, null, null, null);
			if(cursor != null) {
				for(boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext()) {
					final int id = cursor.getInt(0);
					final String templateUniqueId  = cursor.getString(1);
					final String path = cursor.getString(2);
					final String value = cursor.getString(3);
					
					final TemplateSettingsDatabaseEntry templateDefinition = new TemplateSettingsDatabaseEntry(id, templateUniqueId, path, value);
					
					resultCollection.addEntry(templateDefinition);
				}
			} else {
				ManagedLog.v(LOG_TAG, "query() query result was empty");
			}
			
		} catch(final Exception e) {
			e.printStackTrace();
			
		}  finally {
			// Closing in finally releases the cursor on both the normal path and the
			// swallowed-exception path.
			if(cursor != null) {
				cursor.close();
			}
		}
		
	}
}
