/*
 * Pairs an indexed setting path with its default value, kept as a string. The constructor rejects
 * a null path or a null value with a NullPointerException.
 */
package com.allaza.AGEphone.Settings.GlobalDefaultValues;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

public class GlobalDefaultValue {
    private IndexedPath path;
    private String defaultValue;

    public GlobalDefaultValue(IndexedPath path, String defaultValue) {
        if(path == null || defaultValue == null) {
            throw new NullPointerException();
        }

        this.path = path;
        this.defaultValue = defaultValue;
    }

    public IndexedPath getPath() {
        return path;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
