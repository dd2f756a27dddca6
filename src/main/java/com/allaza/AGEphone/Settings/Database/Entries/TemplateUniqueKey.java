/*
 * Unique key of a template setting: the prefix "Templates" and the template id come before an
 * indexed sub path, which may be null. The template id is also kept in its own field so
 * getTemplateId can return it without parsing the key.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

/**
 * Unique key of a template setting: Templates.TemplateId.Path (the path may be null)
 */
public class TemplateUniqueKey extends UniqueKey
{
    private static final String TEMPLATES_PREFIX = "Templates";

    private final String templateId;

    public TemplateUniqueKey(String templateId, IndexedPath settingSubPath)
    {
        super(new String[]{TEMPLATES_PREFIX, templateId}, settingSubPath);

        this.templateId = templateId;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public IndexedPath getSettingSubPath()
    {
        // Returns the path passed to the constructor, which is null when the key names the
        // template itself and not one of its settings.
        return getKey();
    }
}
