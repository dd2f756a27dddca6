/*
 * Writes default values into, or deletes rows from, the profile templates table, where each row
 * joins a template id and a setting path to a value. The constructor picks the target: a combined
 * collection mapping template ids to their settings, a list of template definitions with their own
 * or one shared setting list, a shared setting list alone, or for deletes a single template id or
 * the whole table. Writes try an UPDATE and insert only when nothing matched and a template id is
 * known. The test or live table follows the inherited operation mode.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.ContentValues;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinitionCollection;

public class ProfileTemplatesUpdateTransaction extends SettingsDatabaseUpdateTransaction
{
    private static final String LOG_TAG = ProfileTemplatesUpdateTransaction.class.getName();

    /**
     * Templates to write or delete; null when another target was chosen.
     */
    private final TemplateDefinitionCollection profileTemplatesToUpdate;
    /**
     * Settings applied to each listed template in place of its own, or, with no template list,
     * matched by path across all templates.
     */
    private final Iterable<TemplateSettingDefinition> generalTemplateSettingsToUpdate;
    /**
     * Template ids each mapped to their settings; when set it takes precedence over every other
     * target in both update() and delete().
     */
    private final TemplateSettingDefinitionCollection combinedTemplateSettingsToUpdate;
    /**
     * An empty string, never null, means no single template was named.
     */
    private final String templateToDelete;


    /**
     * Delegates with a null id, which becomes empty, so a delete built this way clears the whole
     * table.
     */
    public ProfileTemplatesUpdateTransaction(UpdateType updateType)
    {
        this(updateType, (String)null);
    }

    /**
     * A non-empty id removes that template's rows; an empty or null one leaves delete() to clear
     * the whole table.
     */
    public ProfileTemplatesUpdateTransaction(UpdateType updateType, String templateIdToDelete)
    {
        super(UpdateType.DELETE);
        if(updateType != UpdateType.DELETE)
            throw new RuntimeException("This update type is invalid for this transaction constructor");

        this.profileTemplatesToUpdate = null;
        if(templateIdToDelete == null)
            this.templateToDelete = "";
        else
            this.templateToDelete = templateIdToDelete;
        this.generalTemplateSettingsToUpdate = null;
        this.combinedTemplateSettingsToUpdate = null;
    }


    /**
     * No shared list is set, so each template is written or deleted with its own settings.
     */
    public ProfileTemplatesUpdateTransaction(UpdateType updateType, TemplateDefinitionCollection profileTemplatesToUpdate)
    {
        super(updateType);
        this.profileTemplatesToUpdate = profileTemplatesToUpdate;
        this.generalTemplateSettingsToUpdate = null;
        this.templateToDelete = "";
        this.combinedTemplateSettingsToUpdate = null;
    }

    /**
     * Each listed template uses the shared settings instead of its own, e.g. two templates and
     * three shared settings give six row operations.
     */
    public ProfileTemplatesUpdateTransaction(UpdateType updateType, TemplateDefinitionCollection profileTemplatesToUpdate, Iterable<TemplateSettingDefinition> templateSettingsToUptade)
    {
        super(updateType);
        this.profileTemplatesToUpdate = profileTemplatesToUpdate;
        this.generalTemplateSettingsToUpdate = templateSettingsToUptade;
        this.templateToDelete = "";
        this.combinedTemplateSettingsToUpdate = null;
    }

    /**
     * With no template list the shared settings are matched by path alone.
     */
    public ProfileTemplatesUpdateTransaction(UpdateType updateType, Iterable<TemplateSettingDefinition> templateSettingsToUpdate)
    {
        super(updateType);
        this.profileTemplatesToUpdate = null;
        this.generalTemplateSettingsToUpdate = templateSettingsToUpdate;
        this.templateToDelete = "";
        this.combinedTemplateSettingsToUpdate = null;
    }

    /**
     * Writes or deletes exactly the template id and setting pairs the collection holds.
     */
    public ProfileTemplatesUpdateTransaction(UpdateType updateType, TemplateSettingDefinitionCollection templateSettingsToUpdate)
    {
        super(updateType);
        this.profileTemplatesToUpdate = null;
        this.generalTemplateSettingsToUpdate = null;
        this.templateToDelete = "";
        this.combinedTemplateSettingsToUpdate = templateSettingsToUpdate;
    }


    @Override
    protected String getTargetColumn()
    {
        return "";
    }

    @Override
    protected SettingsDatabaseTypes.DatabaseTable getDatabaseTable()
    {
        // TEST mode uses the test table, every other mode the live one.
        switch(this.operationMode)
        {
            case TEST:
                return SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES_TEST;
            default:
                return SettingsDatabaseTypes.DatabaseTable.PROFILE_TEMPLATES;
        }
    }


    @Override
    protected void updateValues()
    {
        update();
    }

    @Override
    protected void updateDefaults()
    {
        update();
    }

    private void update()
    {
        // Order of precedence: combined collection, then template list, then shared settings
        // alone.
        if(combinedTemplateSettingsToUpdate != null)
        {
            for(String templateId: combinedTemplateSettingsToUpdate.getTemplateIds())
            {
                for(TemplateSettingDefinition templateSettingDefinition : combinedTemplateSettingsToUpdate.getTemplateSettings(templateId))
                {
                    updateProfileTemplatesValue(templateId, templateSettingDefinition);
                }
            }
        }
        else if(this.profileTemplatesToUpdate != null)
        {
            for(TemplateDefinition templateDefinition : this.profileTemplatesToUpdate)
            {
                if(this.generalTemplateSettingsToUpdate == null)    // no generalProfileTemplate, update the original
                {
                    for(TemplateSettingDefinition templateSettingDefinition : templateDefinition)
                    {
                        updateProfileTemplatesValue(templateDefinition, templateSettingDefinition);
                    }
                }
                else                                                // use generalProfileTemplate for update
                {
                    for(TemplateSettingDefinition generalTemplateSettingDefinition : this.generalTemplateSettingsToUpdate)
                    {
                        updateProfileTemplatesValue(templateDefinition, generalTemplateSettingDefinition);
                    }
                }

            }
        }
        else
        {
            // A null template makes each update match by path only, changing that path in every
            // template.
            for(TemplateSettingDefinition templateSettingDefinition : this.generalTemplateSettingsToUpdate)
            {
                updateProfileTemplatesValue((TemplateDefinition)null, templateSettingDefinition);
            }
        }
    }


    @Override
    protected void delete()
    {
        if(this.database == null)
            throw new NullPointerException();

        // Only the first branch that applies runs: combined collection, general settings across
        // all templates, listed templates, one template id, whole table. An empty template list
        // deletes nothing.
        if(this.combinedTemplateSettingsToUpdate != null)
        {
            for(String templateId: combinedTemplateSettingsToUpdate.getTemplateIds())
            {
                for(TemplateSettingDefinition templateSettingDefinition : combinedTemplateSettingsToUpdate.getTemplateSettings(templateId))
                {
                    // Each pair is removed on its own, so settings of the same template that are
                    // not listed stay.
                    this.database.delete(this.table.toString(), "TemplateId=? AND Path=?",
                            new String[]{templateId, templateSettingDefinition.getPath().getPathAsString()});
                }
            }
        }
        else if(this.profileTemplatesToUpdate == null && this.generalTemplateSettingsToUpdate != null)
        {
            for(TemplateSettingDefinition templateSettingDefinition : this.generalTemplateSettingsToUpdate)
            {
                // Path alone matches, so the setting is removed from every template.
                this.database.delete(this.table.toString(), "Path=?",
                        new String[]{templateSettingDefinition.getPath().getPathAsString()});
            }
        }
        else if(this.profileTemplatesToUpdate != null)
        {
            for(TemplateDefinition templateDefinition : this.profileTemplatesToUpdate)
            {
                // Picks the same settings update() would use, so a delete removes the rows a write
                // with the same arguments would touch.
                Iterable<TemplateSettingDefinition> templateSettingsToDelete =
                       (this.generalTemplateSettingsToUpdate != null) ? this.generalTemplateSettingsToUpdate : templateDefinition;

                for(TemplateSettingDefinition templateSettingDefinition : templateSettingsToDelete)
                {
                    this.database.delete(this.table.toString(), "TemplateId=? AND Path=?",
                            new String[] { templateDefinition.getTemplateId(), templateSettingDefinition.getPath().getPathAsString() });
                }
            }
        }
        else if(this.templateToDelete.length() > 0)
        {
            this.database.delete(this.table.toString(), "TemplateId=?",
                    new String[]{this.templateToDelete});
        }
        else
        {
            // The count of removed rows is only logged.
            int rowsAffected = this.database.delete(this.table.toString(), null, null);
            ManagedLog.v(LOG_TAG, "delete() Deleted " + rowsAffected + " entries from table " + this.table.toString());
        }
    }

    /**
     * Reduces a definition to its id; a null definition gives a null id, the path-only case.
     */
    protected void updateProfileTemplatesValue(TemplateDefinition templateToUpdate, TemplateSettingDefinition templateSettingDefinition)
    {
        String templateId = templateToUpdate != null ? templateToUpdate.getTemplateId() : null;
        updateProfileTemplatesValue(templateId, templateSettingDefinition);
    }

    /**
     * Writes a setting's default value. Without an id, TemplateId is left out of the values, so
     * the update keeps each row's template and gives every row with this path the new value.
     */
    protected void updateProfileTemplatesValue(String templateId, TemplateSettingDefinition templateSettingDefinition)
    {
        if(this.database == null)
            throw new NullPointerException();

        ContentValues updateValues = new ContentValues();
        if(templateId != null)
            updateValues.put("TemplateId", templateId);
        updateValues.put("Path", templateSettingDefinition.getPath().getPathAsString());
        updateValues.put("Value", templateSettingDefinition.getDefaultValue());

        // try update entry
        int rowsAffected;
        if(templateId != null)
        {
            rowsAffected = this.database.update(this.table.toString(), updateValues, "TemplateId=? AND Path=?",
                    new String[]{templateId, templateSettingDefinition.getPath().getPathAsString()});
        }
        else
        {
            rowsAffected = this.database.update(this.table.toString(), updateValues, "Path=?",
                    new String[]{templateSettingDefinition.getPath().getPathAsString()});
        }

        if(rowsAffected <= 0)
        {
            // no entry found, insert new entry if a template is given
            if(templateId != null)
            {
                this.database.insertOrThrow(this.table.toString(), null, updateValues);
            }
            else
            {
                // When isDebug() is false a path with no stored row is left unwritten without
                // notice; when true a RuntimeException ends the call.
                if(AGEphoneProfile.isDebug())
                    throw new RuntimeException();
            }
        }
    }
}
