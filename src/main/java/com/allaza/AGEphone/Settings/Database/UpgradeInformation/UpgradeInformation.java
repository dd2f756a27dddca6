/*
 * An immutable key and value pair; both strings are stored as passed, null included, and never
 * change after construction.
 */
package com.allaza.AGEphone.Settings.Database.UpgradeInformation;

/**
 * A key and value pair of the upgrade information table.
 */
public class UpgradeInformation
{
    private final String key;
    private final String value;

    public UpgradeInformation(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
