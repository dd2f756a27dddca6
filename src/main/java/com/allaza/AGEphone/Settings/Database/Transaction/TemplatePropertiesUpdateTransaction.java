/*
 * Writes or deletes template property rows in the template-properties table, keyed on TemplateId.
 * Both update types upsert each listed template definition: first an update by TemplateId, then an
 * insert when no row matched. DELETE removes the listed definitions' rows; if none are listed, it
 * removes the one named template, and if no template is named, every row. TEST mode throws in
 * getDatabaseTable.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.ContentValues;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;

public class TemplatePropertiesUpdateTransaction extends SettingsDatabaseUpdateTransaction {
	private static final String LOG_TAG = "TemplatePropertiesUpdateTransaction";
	private final TemplateDefinitionCollection profileTemplatesToUpdate;
	private final String templateToDelete;

	public TemplatePropertiesUpdateTransaction(final UpdateType updateType, final TemplateDefinitionCollection profileTemplatesToUpdate) {
		super(updateType);

		this.profileTemplatesToUpdate = profileTemplatesToUpdate;		
		this.templateToDelete = "";
	}
	
	public TemplatePropertiesUpdateTransaction(final UpdateType updateType, final String templateToDelete) {
		// DELETE is passed to super whatever the argument is. Any other argument then throws,
		// after the base constructor has already run.
		super(UpdateType.DELETE);
		
		if(updateType == UpdateType.DELETE) {
			this.profileTemplatesToUpdate = new TemplateDefinitionCollection();
			
			if(templateToDelete == null) {
				this.templateToDelete = "";
			} else {
				this.templateToDelete = templateToDelete;
			}
		} else {
			throw new RuntimeException("This update type is invalid for this transaction constructor");
		}
	}
	
	public TemplatePropertiesUpdateTransaction(final UpdateType updateType) {
		// The null name becomes "". Together with the empty collection, this sends delete() to its
		// delete-all branch.
		this(updateType, (String)null);
	}
	
	@Override
	protected String getTargetColumn() {
		return "";
	}

	@Override
	protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable() {
		switch(operationMode) {
			case TEST: {
				throw new RuntimeException();
			}
			default:
			{
				return SettingsDatabaseTypes.DatabaseTable.TEMPLATE_PROPERTIES;
			}
		}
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
		for(final TemplateDefinition templateDefinition : profileTemplatesToUpdate) {
			// The check is inside the loop, so an empty collection returns without touching the
			// database even when it is null.
			if(database == null) {
				throw new NullPointerException();
			}
			
			final ContentValues values = new ContentValues();
			// Every column is written on both paths, so an update replaces all stored properties
			// of the matching template.
			values.put("TemplateId", templateDefinition.getTemplateId());
			values.put("TemplateType", templateDefinition.getTemplateType());
			values.put("OrderOfPriority", Float.valueOf(templateDefinition.getOrderOfPriority()));
			values.put("AvailableCountries", templateDefinition.getAvailableCountries());
			values.put("HighlightedCountries", templateDefinition.getHighlightedCountries());
			values.put("TemplateIconResourceName", templateDefinition.getTemplateIconResourceName());
			values.put("TemplateNameResourceName", templateDefinition.getTemplateNameResourceName());
			values.put("ProfileDefaultNameResourceName", templateDefinition.getDefaultProfileNameResourceName());
			// TemplatePropertiesQueryTransaction reads this column back with getInt and treats
			// only 1 as true.
			values.put("CanGetInstantiatedByUser", Boolean.valueOf(templateDefinition.canGetInstantiatedByUser()));
	
			//update a row if it exists
			int numersOfUpdatedRows = database.update(table.toString(), values, "TemplateId=?",
																													     new String[] { templateDefinition.getTemplateId() });
			
			//insert a row if it does not exist
			if(numersOfUpdatedRows <= 0) {
				database.insertOrThrow(table.toString(), null, values);
			}
		}
	}
	
	@Override
	protected void delete() {
		if(database == null) {
			throw new NullPointerException();
		}
		
		// Precedence: a non-empty collection wins over templateToDelete, which wins over
		// delete-all. Example: the DELETE constructor with "abc" leaves the collection empty and
		// removes only the "abc" rows.
		if(profileTemplatesToUpdate.size() > 0) {
			for(final TemplateDefinition profileTemplate : profileTemplatesToUpdate) {
				database.delete(table.toString(), "TemplateId=?", new String[] { profileTemplate.getTemplateId() });
			}
		} else if(templateToDelete.length() > 0) {
			database.delete(table.toString(), "TemplateId=?", new String[] { this.templateToDelete });
		}else
		{
			final int numberOfDeletedRows = database.delete(table.toString(), null, null);
			ManagedLog.v(LOG_TAG, "delete() Deleted " + numberOfDeletedRows + " entries from table " + table.toString());
		}
	}
}
