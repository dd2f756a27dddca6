/*
 * Reads template property rows from the template-properties table into resultCollection, one entry
 * per row. It reads either a single template id or the whole table. The id is fixed at
 * construction, and an empty id means no filter.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.database.Cursor;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;

public class TemplatePropertiesQueryTransaction extends SettingsDatabaseQueryTransaction<TemplatePropertiesDatabaseEntryCollection> {
	private static final String LOG_TAG = "TemplatePropertiesQueryTransaction";
	private final String templateId;
	
	public TemplatePropertiesQueryTransaction() {
		resultCollection = new TemplatePropertiesDatabaseEntryCollection();
		
		templateId = "";
	}
	
	public TemplatePropertiesQueryTransaction(String templateId) {
		resultCollection = new TemplatePropertiesDatabaseEntryCollection();
		
		// A null id is folded into the empty "no filter" marker, so null also reads every row.
		if(templateId == null) {
			this.templateId = "";
		} else {
			this.templateId = templateId;
		}
	}

	@Override
	protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
		// No test table exists for template properties, so TEST mode throws instead of falling
		// back to the live table.
		switch(operationMode) {
			case TEST: {
				throw new RuntimeException();
			}
			default: {
				return SettingsDatabaseTypes.DatabaseTable.TEMPLATE_PROPERTIES;
			}
		}
	}

	@Override
	protected void query() {
		if(database == null) {
			throw new NullPointerException();
		}
		
		Cursor cursor = null;
		String selection = null;
		String[] selectionArgs = null;
		
		// Example: for templateId "abc" the selection is TemplateId=? bound to "abc". For "" both
		// selection and args stay null, which selects every row.
		if(templateId.length() > 0) {
			selection = "TemplateId=?";
			selectionArgs = new String[] { this.templateId };
		}
		
		try {
			cursor = database.query(table.toString(), new String[] { "_id", "TemplateId", "TemplateType", "OrderOfPriority", "AvailableCountries",
									"HighlightedCountries", "TemplateIconResourceName", "TemplateNameResourceName",
									"ProfileDefaultNameResourceName", "CanGetInstantiatedByUser" },
								    selection, selectionArgs, null, null, null);
			if(cursor != null) {
				// moveToFirst returns false when there are no rows, so an empty but non-null
				// cursor adds nothing and logs nothing. The log below covers only a null cursor.
				for(boolean cursorHasNextElement = cursor.moveToFirst(); cursorHasNextElement; cursorHasNextElement = cursor.moveToNext()) {
					// Indices 0 to 9 follow the order of the projection array above, so changing
					// one means changing the other.
					final int id = cursor.getInt(0);
					final String templateId = cursor.getString(1);
					final String templateType = cursor.getString(2);
					final float orderOfPriority = cursor.getFloat(3);
					final String availableCountries = cursor.getString(4);
					final String highlightedCountries = cursor.getString(5);
					final String templateIconResourceName = cursor.getString(6);
					final String templateNameResourceName = cursor.getString(7);
					final String templateDefaultProfileNameResourceName = cursor.getString(8);
					// the flag is stored as an integer, 1 meaning true
					final boolean canGetInstantiatedByUser = (cursor.getInt(9) == 1);
					
					final TemplatePropertiesDatabaseEntry templatePropertiesEntry = new TemplatePropertiesDatabaseEntry(id,
																													   templateId, 
																													   templateType,
																													   orderOfPriority, 
																													   availableCountries,
																													   highlightedCountries,
																													   templateIconResourceName, 
																													   templateNameResourceName,
																													   templateDefaultProfileNameResourceName,
																													   canGetInstantiatedByUser);
					resultCollection.addEntry(templatePropertiesEntry);					
				}
			} else {
				ManagedLog.v(LOG_TAG, "query() query result was empty");
			}
		} finally {
			// Closed in finally, so the cursor is released even when reading a column or building
			// an entry throws.
			if(cursor != null) {
				cursor.close();
			}
		}
	}
}
