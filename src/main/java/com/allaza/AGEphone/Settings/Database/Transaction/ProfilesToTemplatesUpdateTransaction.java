/*
 * Writes the profile-to-template link rows (profile id, template id, list order, user-chosen
 * profile name) into the profiles-to-templates table, or its test table in TEST mode.
 * UPDATE_VALUES and UPDATE_DEFAULTS take the same path. First the ListOrder of every listed
 * profile is moved aside, then each profile is upserted by ProfileId. DELETE removes the listed
 * profiles' rows, or every row when the collection is empty. The inherited database field must be
 * set before onRun is reached.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.ContentValues;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinitionCollection;

public class ProfilesToTemplatesUpdateTransaction extends SettingsDatabaseUpdateTransaction {
	private static final String LOG_TAG = ProfilesToTemplatesUpdateTransaction.class.getName();
	private final ProfileDefinitionCollection profileDefinitionsToUpdate;

	public ProfilesToTemplatesUpdateTransaction(final UpdateType updateType,
											 final ProfileDefinitionCollection profileDefinitionsToUpdate) {
		super(updateType);

		this.profileDefinitionsToUpdate = profileDefinitionsToUpdate;
	}
	
	/**
	 * create new object for deleting data from DB
	 * @param updateType - update type, need to be DELETE
	 */
	public ProfilesToTemplatesUpdateTransaction(final UpdateType updateType)
	{
		super(updateType);
		// super has already run at this point, so a non-DELETE type throws only after the base
		// constructor has finished. The empty collection built for DELETE sends delete() to its
		// delete-all branch.
		if(updateType == UpdateType.DELETE)
		{
			this.profileDefinitionsToUpdate = new ProfileDefinitionCollection();
		}
		else
		{
			throw new RuntimeException("This update type is invalid for this transaction constructor");
		}
	}
	
	@Override
	protected String getTargetColumn() {
		return "";
	}

	@Override
	protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
		final SettingsDatabaseTypes.DatabaseTable table;
		
		// operationMode is the mode the owning collection stamps in addTransaction. Every mode
		// other than TEST maps to the live table.
		switch(operationMode) {
		case TEST:
			table = SettingsDatabaseTypes.DatabaseTable.PROFILES_TO_TEMPLATES_TEST;
			break;
		default:
			table = SettingsDatabaseTypes.DatabaseTable.PROFILES_TO_TEMPLATES;
			break;
		}
		return table;
	}

	@Override
	protected void updateValues() {
		update();
	}

	@Override
	protected void updateDefaults() {
		update();
	}

	private void update() {
		// Must run before the upserts. It parks each listed row's ListOrder on a high distinct
		// value, so the new orders can be written one at a time without meeting a row that still
		// holds an old order from this same set.
		clearOrderingColumnOfProfileDefinitionValues();
		
		for(final ProfileDefinition profileDefinition : profileDefinitionsToUpdate) {
			updateProfileDefinitionValue(profileDefinition);
		}
	}
	
	@Override
	protected void delete() {
		if(database == null) {
			throw new NullPointerException();
		}
		
		// An empty collection means delete-all, which is always the case after the DELETE-only
		// constructor.
		if(profileDefinitionsToUpdate.size() > 0)
		{
			for(final ProfileDefinition profileDefinition : profileDefinitionsToUpdate) 
			{
				database.delete(table.toString(), "ProfileId=?", new String[] { String.valueOf(profileDefinition.getProfileUniqueId()) });
			}
		}
		else //delete all
		{
			final int numberOfDeletedRows = database.delete(table.toString(), null, null);
			ManagedLog.v(LOG_TAG, "delete() Deleted " + numberOfDeletedRows + " entries from table " + table.toString());
		}
	}

	/**
	 * Example: when the update matches no row for this ProfileId, the count is 0 and insertOrThrow
	 * adds the row. A failing insert then surfaces as an exception.
	 */
	protected void updateProfileDefinitionValue(final ProfileDefinition profileDefinition) {
		if(database == null) {
			throw new NullPointerException();
		}
		
		final ContentValues values = new ContentValues();
		values.put("ProfileId", profileDefinition.getProfileUniqueId().toString());
		values.put("TemplateId", profileDefinition.getTemplateId());
		values.put("ListOrder", Integer.valueOf(profileDefinition.getListOrder()));
		values.put("ProfileNameByUser", profileDefinition.getProfileNameByUser());
		
		//update a row if it exists
		//insert a row if it does not exist
		int numersOfUpdatedRows = database.update(table.toString(), values, "ProfileId=?", new String[] { profileDefinition.getProfileUniqueId().toString() });
		if(numersOfUpdatedRows <= 0) {
			database.insertOrThrow(table.toString(), null, values);
		}
	}
	
	/**
	 * Sets the list order of every row to be updated to a distinct bogus value
	 * (counting down from Integer.MAX_VALUE), so that the following updates
	 * do not run into duplicate list orders.
	 */
	protected void clearOrderingColumnOfProfileDefinitionValues() {
		if(database == null) {
			throw new NullPointerException();
		}
		
		// With three listed profiles, the rows get 2147483647, 2147483646 and 2147483645.
		int bogusUniqueOrderValue = Integer.MAX_VALUE;
		
		for(final ProfileDefinition profileDefinition : profileDefinitionsToUpdate) {
			final ContentValues values = new ContentValues();
			
			values.put("ListOrder", Integer.valueOf(bogusUniqueOrderValue));
			
			// Rows whose ProfileId does not exist yet match nothing here;
			// updateProfileDefinitionValue inserts them afterwards.
			bogusUniqueOrderValue--;
			
			//update a row if it exists
			database.update(table.toString(), values, "ProfileId=?", new String[] { profileDefinition.getProfileUniqueId().toString() });
		}

	}
}
