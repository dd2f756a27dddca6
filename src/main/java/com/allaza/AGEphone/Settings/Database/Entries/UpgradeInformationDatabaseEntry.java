package com.allaza.AGEphone.Settings.Database.Entries;

import com.google.common.base.Objects;

/**
 * A wrapper class for upgrade information entries in the database table
 *
 */
public class UpgradeInformationDatabaseEntry extends SettingsDatabaseEntry {
    /**
     * The key of the setting
     */
    private final String key;

    /**
     * The value of the setting
     */
    private final String value;

    /**
     * The unique key of this entry
     */
    private final UniqueKey uniqueKey;

    /**
     * Creates a suitable unique key from the specified parameters
     *
     * @param key The upgrade information key
     * @return A new unique key
     */
    public static UniqueKey createUniqueKey(String key) {
        // The key becomes a single prefix segment with no path. Its string form is therefore the
        // key plus the separator, e.g. "k" gives "k.".
        UniqueKey uniqueKey = new UniqueKey(new String[] { key });
        return uniqueKey;
    }

    /**
     * Constructs a new UpgradeInformationDatabaseEntry instance for the specified parameters
     *
     * @param id The id of the entry
     * @param key The key of the setting
     * @param value The value of the setting
     */
    public UpgradeInformationDatabaseEntry(int id, String key, String value) {
        super(id);

        // Both key and value are required. The unique key is built from the key.
        if (key == null || value == null) {
            throw new NullPointerException();
        }

        this.key = key;
        this.value = value;

        // Built once from the final key, so getUniqueKey returns the same instance on every call.
        this.uniqueKey = createUniqueKey(this.key);
    }

    /**
     * Generates a hash code for this entry
     *
     * @return The generated hash code
     * @see SettingsDatabaseEntry#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the superclass hash with key and value. This matches equals, which also
        // requires super.equals.
        return super.hashCode() * 31 + Objects.hashCode(this.key, this.value);
    }

    /**
     * Determines whether two instances of this class are equal
     *
     * @param obj The object to compare with
     * @return True if the two instances are equal
     * @see SettingsDatabaseEntry#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        UpgradeInformationDatabaseEntry other = (UpgradeInformationDatabaseEntry) obj;

        if (!Objects.equal(this.key, other.key) ||
            !Objects.equal(this.value, other.value)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the key of this entry
     *
     * @return The key
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Returns the value of this entry
     *
     * @return The value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Returns the unique key of this entry
     *
     * @return The unique key
     * @see com.allaza.AGEphone.Settings.Database.Entries.SettingsDatabaseEntry#getUniqueKey()
     */
    @Override
    public UniqueKey getUniqueKey()
    {
        return this.uniqueKey;
    }
}
