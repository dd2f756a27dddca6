package com.allaza.AGEphone.Settings.Database.Entries;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

import java.util.LinkedList;
import java.util.List;

/**
 * A key that identifies an entry by a list of prefix segments
 * and an optional path.
 *
 */
public class UniqueKey {
    /**
     * The key prefix
     */
    private final List<String> keyPrefixes;

    /**
     * The key of the unique key
     */
    private IndexedPath key;

    /**
     * The string that separates parts of the key
     */
    private static final String SEPARATOR = ".";

    /**
     * Constructs a new UniqueKey
     *
     * @param key The key of the unique key
     */
    public UniqueKey(IndexedPath key)
    {
        // With no prefixes, toString yields just the path string.
        this(new String[0], key);
    }

    /**
     * Constructs a new UniqueKey
     *
     * @param keyPrefices The prefix of the unique key
     * @param key The key of the unique key
     */
    public UniqueKey(String[] keyPrefices, IndexedPath key)
    {
        // A null array or a null element is rejected here. Stored prefix segments are therefore
        // never null.
        if (keyPrefices == null) {
            throw new NullPointerException();
        }

        // The caller's array is copied into a new list, so later changes to that array do not
        // alter this key.
        this.keyPrefixes = new LinkedList<String>();
        for (String keyPrefix: keyPrefices) {
            if (keyPrefix == null) {
                throw new NullPointerException();
            }
            this.keyPrefixes.add(keyPrefix);
        }

        this.key = key;
    }

    /**
     * Constructs a new UniqueKey
     *
     * @param keyPrefices The prefix of the unique key
     */
    public UniqueKey(String[] keyPrefices)
    {
        // This constructor leaves key null. getKey then returns null, and toString emits only the
        // prefixes.
        if (keyPrefices == null) {
            throw new NullPointerException();
        }

        this.keyPrefixes = new LinkedList<String>();
        for (String keyPrefix: keyPrefices) {
            if (keyPrefix == null) {
                throw new NullPointerException();
            }
            this.keyPrefixes.add(keyPrefix);
        }
    }

    /**
     * Returns the key of the unique key
     *
     * @return The key
     */
    public IndexedPath getKey() {
        return this.key;
    }

    /**
     * Returns the number of key prefix segments
     * (e.g. Profiles.ProfileId -> 2 segments)
     *
     * @return The key prefix segment count
     */
    public int getKeyPrefixSegmentCount() {
        return keyPrefixes.size();
    }

    /**
     * Returns the n-th key segment
     *
     * @param segmentIndex The segment index
     * @return The key segment
     */
    public String getKeyPrefixSegment(int segmentIndex) {
        // Index must be in 0..getKeyPrefixSegmentCount()-1, otherwise the list throws
        // IndexOutOfBoundsException.
        return keyPrefixes.get(segmentIndex);
    }

    /**
     * Converts this object to a string
     *
     * @return The string representation of this object
     */
    public String toString() {
        // Every prefix is followed by the separator, even when key is null. For example, prefixes
        // {"A","B"} with path "x" give "A.B.x", and without a path they give "A.B.".
        String result = "";

        for (String keyPrefix: keyPrefixes) {
            result += keyPrefix + SEPARATOR;
        }

        if (key != null) {
            result += key.getPathAsString();
        }

        return result;
    }

    /**
     * Converts the specified key to a string
     *
     * @param key The key
     * @return The string representation of this key
     */
    public static String toString(IndexedPath key)
    {
        String result = "";

        if (key != null) {
            result += key.getPathAsString();
        }

        return result;
    }

    /**
     * Converts the specified key to a string
     *
     * @param keyPrefix The key prefix
     * @param key The key
     * @return The string representation of this key
     */
    public static String toString(String keyPrefix, IndexedPath key)
    {
        String result = "";

        // A null prefix is left out together with its separator.
        if (keyPrefix != null)
        {
            result += keyPrefix + SEPARATOR;
        }

        if (key != null) {
            result += key.getPathAsString();
        }

        return result;
    }

    /**
     * Converts the specified key to a string
     *
     * @param keyPrefices The key prefix
     * @param key The key
     * @return The string representation of this key
     */
    public static String toString(String[] keyPrefices, IndexedPath key)
    {
        String result = "";

        // This overload performs no null checks. A null element is appended as "null." and a null
        // array throws NullPointerException.
        for (String keyPrefix : keyPrefices){
            result += keyPrefix + SEPARATOR;
        }

        if (key != null) {
            result += key.getPathAsString();
        }

        return result;
    }
}
