/*
 * Holds template setting values. Each value names a template id, an indexed path and the value
 * stored at that path. migrateSettings passes an update collection of these on as the template
 * defaults.
 */
package com.allaza.AGEphone.Settings;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Template setting values, as GlobalSettings and ProfileSettings hold them for globals and profiles.
 */
public class TemplateSettings {

    public static class TemplateSettingsUpdateCollection implements Iterable<TemplateSettingsValue> {
        /**
         * A LinkedList keeps the values in the order they were added, and iterator() returns its
         * live iterator.
         */
        private final List<TemplateSettingsValue> templateSettingsValues = new LinkedList<TemplateSettingsValue>();

        @Override
        public Iterator<TemplateSettingsValue> iterator() {
            return templateSettingsValues.iterator();
        }
    }

    public static class TemplateSettingsValue {
        /**
         * The fields are final and set once, so a value never changes after it is constructed.
         */
        private final String templateId;
        private final IndexedPath path;
        private final String value;

        public TemplateSettingsValue(String templateId, IndexedPath path, String value) {
            this.templateId = templateId;
            this.path = path;
            this.value = value;
        }

        public String getTemplateId() {
            return templateId;
        }

        public IndexedPath getPath() {
            return path;
        }

        public String getValue() {
            return value;
        }
    }
}
