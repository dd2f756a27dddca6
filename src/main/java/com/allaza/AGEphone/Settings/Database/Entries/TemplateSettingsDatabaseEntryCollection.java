package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

import java.util.HashMap;
import java.util.Map;

/**
 * A collection class for entries in the template settings table
 *
 */
public class TemplateSettingsDatabaseEntryCollection extends SettingsDatabaseEntryCollection<TemplateSettingsDatabaseEntry> {
    /**
     * Template configurations and their respective settings
     */
    private Map<String, Map<IndexedPath, TemplateSettingsDatabaseEntry>> data = new HashMap<String, Map<IndexedPath, TemplateSettingsDatabaseEntry>>();

    /**
     * Retrieves a template settings entry from this object
     *
     * @param templateId The template id
     * @param path The path of the setting
     * @return The specified setting entry for this template
     * @throws EntryNotFoundException If that template id or path is not contained in the collection
     */
    public TemplateSettingsDatabaseEntry getEntry(String templateId, IndexedPath path) throws EntryNotFoundException {
        // The lookup has two levels, template id first and then path. A miss at either level
        // raises the same not-found error, carrying both the id and the path.
        Map<IndexedPath, TemplateSettingsDatabaseEntry> templateData = this.data.get(templateId);

        if (templateData == null) {
            throw new EntryNotFoundException(new TemplateUniqueKey(templateId, path));
        }

        TemplateSettingsDatabaseEntry result = templateData.get(path);
        if (result == null) {
            throw new EntryNotFoundException(new TemplateUniqueKey(templateId, path));
        }

        return result;
    }

    /**
     * Gets all settings for the specified template id
     *
     * @param templateId The template id
     * @return The mapped template settings
     * @throws EntryNotFoundException If that template id is not found in this collection
     */
    public Map<IndexedPath, TemplateSettingsDatabaseEntry> getTemplateSettings(String templateId) throws EntryNotFoundException {
        Map<IndexedPath, TemplateSettingsDatabaseEntry> result = this.data.get(templateId);
        if (result == null) {
            // The whole template bucket is missing, so the key carries no path.
            throw new EntryNotFoundException(new TemplateUniqueKey(templateId, null));
        }

        return result;
    }

    /**
     * Adds a template settings entry to this collection
     *
     * @param settingsDatabaseEntry The entry to add
     */
    @Override
    public void addEntry(TemplateSettingsDatabaseEntry settingsDatabaseEntry)
    {
        // Also add to the superclass collection. It is done first, so a duplicate throws before
        // this map is changed.
        super.addEntry(settingsDatabaseEntry);

        // Add the template settings entry and create a new templateId bucket, if necessary
        Map<IndexedPath, TemplateSettingsDatabaseEntry> templateData = this.data.get(settingsDatabaseEntry.getTemplateId());
        // A template's bucket is created on its first entry. Later entries for the same id share
        // it.
        if (templateData == null) {
            templateData = new HashMap<IndexedPath, TemplateSettingsDatabaseEntry>();
            this.data.put(settingsDatabaseEntry.getTemplateId(), templateData);
        }

        templateData.put(settingsDatabaseEntry.getPath(), settingsDatabaseEntry);
    }

    /**
     * Removes a template setting entry from this collection
     *
     * @param uniqueKey The key of the setting to remove
     * @throws EntryNotFoundException If the specified element is not contained in this collection
     */
    @Override
    public void removeEntry(UniqueKey uniqueKey) throws EntryNotFoundException {
        // Only template keys can address this two-level map. Any other key type is reported as not
        // found, so the cast below cannot fail.
        if (!(uniqueKey instanceof TemplateUniqueKey)) {
            throw new EntryNotFoundException(uniqueKey);
        }

        TemplateUniqueKey templateUniqueKey = (TemplateUniqueKey) uniqueKey;
        String templateId = templateUniqueKey.getTemplateId();
        IndexedPath indexedPath = templateUniqueKey.getSettingSubPath();

        Map<IndexedPath, TemplateSettingsDatabaseEntry> templateData = this.data.get(templateId);

        if (templateData == null) {
            throw new EntryNotFoundException(uniqueKey);
        }

        // Removing a template's last path keeps its now-empty bucket. After that,
        // getTemplateSettings returns an empty map instead of throwing.
        TemplateSettingsDatabaseEntry settingsDatabaseEntry = templateData.remove(indexedPath);
        if (settingsDatabaseEntry == null) {
            throw new EntryNotFoundException(uniqueKey);
        }

        // The superclass is asked to remove the key only after the local removal succeeded.
        super.removeEntry(uniqueKey);
    }

    /**
     * Clears the template map together with the superclass collection
     */
    @Override
    public void clear() {
        this.data.clear();
        super.clear();
    }
}
