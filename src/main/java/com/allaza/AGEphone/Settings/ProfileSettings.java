/*
 * Stores profile settings in two-level maps, keyed first by profile id and then by indexed path,
 * and builds query and result collections on that storage. BaseProfileSettingsCollection holds the
 * maps and an iterator that walks every stored entry in turn. Value collections keep each setting
 * as text in ProfileSettingsValue, which converts it to boolean, int or float when read, while
 * query collections hold only the profile/path pairs to fetch. A typical read builds a query for
 * the current profile, passes it to SettingsAccessor.readProfileSettingRegularValues, and wraps
 * the returned collection with that profile id so callers can look values up by path alone.
 */
package com.allaza.AGEphone.Settings;

import android.text.TextUtils;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundCollectionException;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.Validity.DataTypeCheck;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ProfileSettings {
    /**
     * Used only by the String-path query below, when it reports a path that cannot be resolved.
     */
    private static final String LOG_TAG = "ProfileSettings";

    /**
     * Public entry points that forward to the protected adders of ProfileSettingsValueCollection,
     * so values are stored as their String.valueOf text: true becomes "true" and 42 becomes "42".
     * A second value for the same profile and path throws SettingConsistencyException.
     */
    public static class ProfileSettingsQueryForStateCollection extends ProfileSettingsValueCollection {
        public void addProfileSettingQueryForState(ProfileUniqueIdentifier identifier, IndexedPath path, String value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }

        public void addProfileSettingQueryForState(ProfileUniqueIdentifier identifier, IndexedPath path, boolean value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }

        public void addProfileSettingQueryForState(ProfileUniqueIdentifier identifier, IndexedPath path, int value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }
    }

    /**
     * Collects new values with two kinds of adders: the strict ones reject a second value for a
     * profile/path pair, and the add-or-replace ones overwrite it.
     */
    public static class ProfileSettingsUpdateCollection extends ProfileSettingsValueCollection {
        public ProfileSettingsUpdateCollection() {
        }

        /**
         * Adds the same ProfileSettingsValue objects as the source rather than new ones, so both
         * collections point at shared entries.
         */
        public ProfileSettingsUpdateCollection(ProfileSettingsValueCollection collectionToCopy) {
            // copy constructor
            for (ProfileSettingsValue profileSettingsValue : collectionToCopy) {
                try {
                    // The source holds at most one entry per profile/path pair and this collection
                    // starts empty, so addEntry's duplicate check is not expected to fire here. If
                    // it did, construction would end with an unchecked exception instead of the
                    // checked one.
                    addEntry(profileSettingsValue);
                } catch (Exceptions.SettingConsistencyException ex) {
                    throw new RuntimeException();
                }
            }
        }

        /**
         * Strict adders: if the pair is already present, the call throws and the stored value is
         * kept.
         */
        public void addProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, String value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }

        public void addProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, boolean value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }

        public void addProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, int value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }

        /**
         * The float is stored as its String.valueOf text, e.g. 1.5f becomes "1.5", which
         * getFloatValue parses back to 1.5f.
         */
        public void addProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, float value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }

        /**
         * Replace variants never throw. The last call wins: adding 5 and then 7 for the same pair
         * leaves "7".
         */
        public void addOrReplaceProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, String value) {
            super.addOrReplaceProfileSetting(identifier, path, value);
        }

        public void addOrReplaceProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, boolean value) {
            super.addOrReplaceProfileSetting(identifier, path, value);
        }

        public void addOrReplaceProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, int value) {
            super.addOrReplaceProfileSetting(identifier, path, value);
        }

        public void addOrReplaceProfileSettingUpdate(ProfileUniqueIdentifier identifier, IndexedPath path, float value) {
            super.addOrReplaceProfileSetting(identifier, path, value);
        }
    }

    /**
     * The adder is package-private, so only code in this package can fill a result collection.
     */
    public static class ProfileSettingsResultCollection extends ProfileSettingsValueCollection {
        /**
         * Takes the value already as text, so results keep the text the reader supplied without
         * any conversion.
         */
        void addProfileSettingResult(ProfileUniqueIdentifier identifier, IndexedPath path, String value) throws Exceptions.SettingConsistencyException {
            super.addProfileSetting(identifier, path, value);
        }
    }

    /**
     * Every getter finds the entry through getEntry. A missing pair raises
     * SettingNotFoundException, and text that does not parse as the requested type raises
     * InvalidConversionException.
     */
    public static class ProfileSettingsValueCollection extends BaseProfileSettingsCollection<ProfileSettingsValue> {
        public String getValue(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingNotFoundException {
            return super.getEntry(identifier, path).getValue();
        }

        /**
         * Returns the same text as getValue, since ProfileSettingsValue returns its one stored
         * string from both methods.
         */
        public String getStringValue(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingNotFoundException {
            return super.getEntry(identifier, path).getStringValue();
        }

        public boolean getBooleanValue(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingNotFoundException, InvalidConversionException {
            return super.getEntry(identifier, path).getBooleanValue();
        }

         public int getIntValue(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingNotFoundException, InvalidConversionException {
            return super.getEntry(identifier, path).getIntValue();
        }

        public float getFloatValue(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingNotFoundException, InvalidConversionException {
            return super.getEntry(identifier, path).getFloatValue();
        }

        public ProfileSettingsValue getProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingNotFoundException {
            return super.getEntry(identifier, path);
        }

        /**
         * The text is stored as given; ProfileSettingsValue rejects null, but an empty string is
         * accepted.
         */
        protected void addProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, String value) throws Exceptions.SettingConsistencyException {
            super.addEntry(new ProfileSettingsValue(identifier, path, value));
        }

        protected void addProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, boolean value) throws Exceptions.SettingConsistencyException {
            super.addEntry(new ProfileSettingsValue(identifier, path, String.valueOf(value)));
        }

        protected void addProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, int value) throws Exceptions.SettingConsistencyException {
            super.addEntry(new ProfileSettingsValue(identifier, path, String.valueOf(value)));
        }

        protected void addProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, float value) throws Exceptions.SettingConsistencyException {
            super.addEntry(new ProfileSettingsValue(identifier, path, String.valueOf(value)));
        }

        /**
         * The boolean from addOrReplaceEntry, which tells whether an old entry was replaced, is
         * dropped by these adders.
         */
        protected void addOrReplaceProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, String value) {
            super.addOrReplaceEntry(new ProfileSettingsValue(identifier, path, value));
        }

        protected void addOrReplaceProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, boolean value) {
            super.addOrReplaceEntry(new ProfileSettingsValue(identifier, path, String.valueOf(value)));
        }

        protected void addOrReplaceProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, int value) {
            super.addOrReplaceEntry(new ProfileSettingsValue(identifier, path, String.valueOf(value)));
        }

        protected void addOrReplaceProfileSetting(ProfileUniqueIdentifier identifier, IndexedPath path, float value) {
            super.addOrReplaceEntry(new ProfileSettingsValue(identifier, path, String.valueOf(value)));
        }
    }

    /**
     * Query entries carry only the profile and path to fetch, with no value. Duplicates are
     * handled the same way as in value collections: thrown on by the strict adder and replaced by
     * the other.
     */
    public static class ProfileSettingsQueryForValueCollection extends BaseProfileSettingsCollection<ProfileSettingQueryForValue> {
        public void addProfileSettingQueryForValue(ProfileUniqueIdentifier identifier, IndexedPath path) throws Exceptions.SettingConsistencyException {
            super.addEntry(new ProfileSettingQueryForValue(identifier, path));
        }

        public void addOrReplaceProfileSettingQueryForValue(ProfileUniqueIdentifier identifier, IndexedPath path) {
            super.addOrReplaceEntry(new ProfileSettingQueryForValue(identifier, path));
        }
    }

    /**
     * Thrown by the converters of ProfileSettingsValue when the stored text cannot be read as the
     * requested type.
     */
    public static class InvalidConversionException extends Exceptions.SettingBaseException {
        private static final long serialVersionUID = -3808696628121584339L;

        public InvalidConversionException() {
            super("Failed to conduct requested conversion", "Failed to conduct requested conversion");
        }
    }

    /**
     * Fixes the profile id at construction so callers supply only paths. The inherited adders
     * still accept any explicit id.
     */
    public static class SpecificProfileSettingsQueryForValueCollection extends ProfileSettingsQueryForValueCollection {
        private ProfileUniqueIdentifier profileUniqueId;

        public SpecificProfileSettingsQueryForValueCollection(ProfileUniqueIdentifier profileUniqueId) {
            this.profileUniqueId = profileUniqueId;
        }

        /**
         * Strict add under the stored id. Adding the same path twice throws
         * SettingConsistencyException.
         */
        public void addCurrentProfileSettingQueryForValue(IndexedPath path) throws Exceptions.SettingConsistencyException {
            super.addEntry(new ProfileSettingQueryForValue(profileUniqueId, path));
        }

        public ProfileUniqueIdentifier getProfileUniqueId() {
            return profileUniqueId;
        }
    }

    /**
     * The constructor reads the current profile id once. A later profile switch does not change
     * the id of a query that already exists.
     */
    public static class CurrentProfileSettingsQueryForValueCollection extends SpecificProfileSettingsQueryForValueCollection {
        public CurrentProfileSettingsQueryForValueCollection(SettingsAccessor settingsAccessor) {
            super(settingsAccessor.readCurrentProfileUniqueId());
        }

        /**
         * Resolves each string to an IndexedPath through the accessor, queries all the resolved
         * paths in one backend read, and returns the values bound to the current profile id.
         */
        public static CurrentProfileSettingsResultCollection queryCurrentProfileSettings(SettingsAccessor settingsAccessor,
                                                                                         String... profileSettingPaths) throws SettingPathInconsistencyException, EntryNotFoundCollectionException {
            CurrentProfileSettingsQueryForValueCollection settingsQueryFromBackend = new CurrentProfileSettingsQueryForValueCollection(settingsAccessor);
            for (String setting : profileSettingPaths) {
                try {
                    IndexedPath path = settingsAccessor.getIndexedPath(setting);
                    // A repeated path makes this throw SettingConsistencyException. The empty
                    // handler below drops it, so the path is queried only once.
                    settingsQueryFromBackend.addCurrentProfileSettingQueryForValue(path);
                } catch (Exceptions.SettingConsistencyException ex) {
                } catch (EntryNotFoundException ex) {
                    // A string that cannot be resolved is reported at ERROR level and skipped, and
                    // the remaining paths are still queried.
                    ErrorManager.handleException(
                            ErrorManager.ErrorEventType.ERROR, LOG_TAG, ex);
                }
            }
            // The id is taken from the query rather than read again, so the result is labelled
            // with the same id the values were read for.
            return new CurrentProfileSettingsResultCollection(settingsQueryFromBackend.getProfileUniqueId(),
                    settingsAccessor.readProfileSettingRegularValues(settingsQueryFromBackend));
        }

        /**
         * Only the map's values are queried and its keys are ignored. Two keys that map to equal
         * IndexedPaths produce a single query entry.
         */
        public static CurrentProfileSettingsResultCollection queryCurrentProfileSettings(SettingsAccessor settingsAccessor,
                                                                                         Map<SettingPaths.ProfileSettingPath, IndexedPath> profileSettings) throws SettingPathInconsistencyException, EntryNotFoundCollectionException {

            CurrentProfileSettingsQueryForValueCollection settingsQueryFromBackend = new CurrentProfileSettingsQueryForValueCollection(settingsAccessor);
            for (IndexedPath path : profileSettings.values()) {
                try {
                    settingsQueryFromBackend.addCurrentProfileSettingQueryForValue(path);
                } catch (Exceptions.SettingConsistencyException e) {
                    // ignore duplicate additions to query
                }
            }
            return new CurrentProfileSettingsResultCollection(settingsQueryFromBackend.getProfileUniqueId(),
                    settingsAccessor.readProfileSettingRegularValues(settingsQueryFromBackend));
        }

        /**
         * Called with no arguments, this sends an empty query to readProfileSettingRegularValues.
         */
        public static CurrentProfileSettingsResultCollection queryCurrentProfileSettings(SettingsAccessor settingsAccessor,
                                                                                         IndexedPath... profileSettings) throws EntryNotFoundCollectionException {

            CurrentProfileSettingsQueryForValueCollection settingsQueryFromBackend = new CurrentProfileSettingsQueryForValueCollection(settingsAccessor);
            for (IndexedPath path : profileSettings) {
                try {
                    settingsQueryFromBackend.addCurrentProfileSettingQueryForValue(path);
                } catch (Exceptions.SettingConsistencyException e) {
                    // ignore duplicate additions to query
                }
            }
            return new CurrentProfileSettingsResultCollection(settingsQueryFromBackend.getProfileUniqueId(),
                    settingsAccessor.readProfileSettingRegularValues(settingsQueryFromBackend));
        }
    }

    /**
     * Binds a result collection to one profile id so the getters take only a path. Both
     * constructor arguments must be non-null.
     */
    public static class SpecificProfileSettingsResultCollection {
        private ProfileUniqueIdentifier profileUniqueId;
        private ProfileSettingsResultCollection wrappedResultCollection;

        public SpecificProfileSettingsResultCollection(ProfileUniqueIdentifier profileUniqueId, ProfileSettingsResultCollection resultCollection) {
            if (profileUniqueId == null) throw new NullPointerException();
            if (resultCollection == null) throw new NullPointerException();
            this.profileUniqueId = profileUniqueId;
            this.wrappedResultCollection = resultCollection;
        }

        /**
         * Reads the values at construction time, so a failed backend read surfaces as
         * EntryNotFoundCollectionException from this constructor.
         */
        public SpecificProfileSettingsResultCollection(SpecificProfileSettingsQueryForValueCollection queryCollection, SettingsAccessor settingsAccessor) throws EntryNotFoundCollectionException {
            if (queryCollection == null) throw new NullPointerException();
            if (settingsAccessor == null) throw new NullPointerException();
            profileUniqueId = queryCollection.getProfileUniqueId();
            this.wrappedResultCollection = settingsAccessor.readProfileSettingRegularValues(queryCollection);
        }

        /**
         * Each getter passes the stored id. Entries in the wrapped collection under other ids
         * cannot be reached through these getters.
         */
        public String getValue(IndexedPath path) throws Exceptions.SettingNotFoundException {
            return wrappedResultCollection.getValue(profileUniqueId, path);
        }

        public String getStringValue(IndexedPath path) throws Exceptions.SettingNotFoundException {
            return wrappedResultCollection.getStringValue(profileUniqueId, path);
        }

        public boolean getBooleanValue(IndexedPath path) throws Exceptions.SettingNotFoundException, InvalidConversionException {
            return wrappedResultCollection.getBooleanValue(profileUniqueId, path);
        }

         public int getIntValue(IndexedPath path) throws Exceptions.SettingNotFoundException, InvalidConversionException {
            return wrappedResultCollection.getIntValue(profileUniqueId, path);
        }

        public float getFloatValue(IndexedPath path) throws Exceptions.SettingNotFoundException, InvalidConversionException {
            return wrappedResultCollection.getFloatValue(profileUniqueId, path);
        }

        public ProfileSettingsValue getProfileSetting(IndexedPath path) throws Exceptions.SettingNotFoundException {
            return wrappedResultCollection.getProfileSetting(profileUniqueId, path);
        }

        /**
         * Logs every entry of the wrapped collection, whatever its profile, not only the entries
         * for the stored id.
         */
        public void printToLog(ManagedLog.LogLevel logLevel, String TAG) {
            wrappedResultCollection.printToLog(logLevel, TAG);
        }

        public ProfileUniqueIdentifier getProfileUniqueId() {
            return profileUniqueId;
        }

        /**
         * Returns the wrapped instance itself, so changes made through it are seen by this
         * wrapper.
         */
        public ProfileSettingsResultCollection getWrappedResultCollection() {
            return wrappedResultCollection;
        }

    }

    /**
     * Adds no behaviour of its own. queryCurrentProfileSettings builds it with the id from
     * readCurrentProfileUniqueId, but the first constructor accepts any id.
     */
    public static class CurrentProfileSettingsResultCollection extends SpecificProfileSettingsResultCollection {
        public CurrentProfileSettingsResultCollection(ProfileUniqueIdentifier currentProfileUniqueId,
                                                      ProfileSettingsResultCollection resultCollection) {

            super(currentProfileUniqueId, resultCollection);
        }

        public CurrentProfileSettingsResultCollection(CurrentProfileSettingsQueryForValueCollection queryCollection,
                                                      SettingsAccessor settingsAccessor) throws EntryNotFoundCollectionException {
            super(queryCollection, settingsAccessor);
        }
    }

    public static class ProfileSettingsValue extends ProfileSettingDescription {
        /**
         * Holds the setting as text; the class has no setter, so the value is fixed once the
         * object is built.
         */
        private String value;

        public ProfileSettingsValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath path, String value) {
            super(profileUniqueId, path);
            // Rejecting null here means the getters and isEmpty never see null; an empty string is
            // still allowed.
            if (value == null) throw new NullPointerException();
            this.value = value;
        }

        public boolean isEmpty() {
            // With null excluded, this is true only for "".
            return (TextUtils.isEmpty(value));
        }

        public String getValue() {
            return value;
        }

        public String getStringValue() {
            return value;
        }

        public boolean getBooleanValue() throws InvalidConversionException {
            // Boolean.parseBoolean does not throw: it returns false for any text other than "true"
            // (ignoring case). Without this guard, malformed text would read as false instead of
            // failing.
            if (!DataTypeCheck.checkIfStringIsBoolean(value)) {
                throw new InvalidConversionException();
            }
            return Boolean.parseBoolean(value);
        }

        public int getIntValue() throws InvalidConversionException {
            try {
                // "42" gives 42. Text such as "4.2", "", or a number outside the int range throws
                // NumberFormatException, which is rethrown as InvalidConversionException.
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                throw new InvalidConversionException();
            }
        }

        public float getFloatValue() throws InvalidConversionException {
            try {
                // "42" gives 42.0f and "1.5" gives 1.5f. Float.parseFloat also trims surrounding
                // whitespace, so " 1.5" is accepted, while "abc" is rethrown as
                // InvalidConversionException.
                return Float.parseFloat(value);
            } catch (NumberFormatException ex) {
                throw new InvalidConversionException();
            }
        }

        @Override
        public String toString() {
            // Produces, for example, "<profile> - <path text> : 42".
            return super.toString() + " : " + value;
        }

        @Override
        public void printToLog(ManagedLog.LogLevel logLevel, String TAG) {
            // Formats the path with %s, so it uses IndexedPath's own toString rather than
            // getPathAsString as toString above does.
            ManagedLog.println(logLevel, TAG,
                    String.format("profile: %s, path: %s, value: %s",
                            getProfileUniqueId(),
                            getPath(),
                            value));
        }
    }

    /**
     * A pair to fetch with no value attached. Its log line therefore shows only the profile and
     * path.
     */
    public static class ProfileSettingQueryForValue extends ProfileSettingDescription {
        public ProfileSettingQueryForValue(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) {
            super(profileUniqueId, path);
        }

        @Override
        public void printToLog(ManagedLog.LogLevel logLevel, String TAG) {
            ManagedLog.println(logLevel, TAG,
                    String.format("profile: %s, path: %s",
                            getProfileUniqueId(),
                            getPath()));
        }
    }

    /**
     * Shared base for values and queries. The profile/path pair it holds is the key under which
     * BaseProfileSettingsCollection stores the item.
     */
    public static abstract class ProfileSettingDescription {
        private ProfileUniqueIdentifier profileUniqueId;
        private IndexedPath path;

        public ProfileSettingDescription(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) {
            // Both fields are checked for null so the map keys, toString and log output never see
            // null.
            if (profileUniqueId == null || path == null) throw new NullPointerException();
            this.profileUniqueId = profileUniqueId;
            this.path = path;
        }

        public ProfileUniqueIdentifier getProfileUniqueId() {
            return profileUniqueId;
        }

        public IndexedPath getPath() {
            return path;
        }

        @Override
        public String toString() {
            return profileUniqueId + " - " + path.getPathAsString();
        }

        /**
         * Each subclass chooses its own log line; printToLog of the collection calls this once per
         * entry.
         */
        public abstract void printToLog(ManagedLog.LogLevel logLevel, String TAG);
    }

    /**
     * Storage shared by all collections here. Lookups and duplicate checks depend on the equals
     * and hashCode of ProfileUniqueIdentifier and IndexedPath.
     */
    public static class BaseProfileSettingsCollection<T extends ProfileSettingDescription> implements Iterable<T> {
        /**
         * Outer map per profile, inner map per path. An inner map is created only when an entry is
         * about to be stored in it and no removal is offered, so no inner map is ever empty.
         */
        private Map<ProfileUniqueIdentifier, Map<IndexedPath, T>> data;

        public BaseProfileSettingsCollection() {
            data = new HashMap<ProfileUniqueIdentifier, Map<IndexedPath, T>>();
        }

        protected void addEntry(T entry) throws Exceptions.SettingConsistencyException {
            ProfileUniqueIdentifier profileUniqueId = entry.getProfileUniqueId();
            IndexedPath path = entry.getPath();

            // Creates the profile's inner map on first use. For a new profile the duplicate check
            // below then always passes.
            Map<IndexedPath, T> settingSubPathMapping = data.get(profileUniqueId);
            if (settingSubPathMapping == null) {
                settingSubPathMapping = new HashMap<IndexedPath, T>();
                data.put(profileUniqueId, settingSubPathMapping);
            }
            // For example, adding profile p with path a twice throws on the second call, and the
            // first entry stays in place.
            if (settingSubPathMapping.containsKey(path)) {
                throw new Exceptions.SettingConsistencyException(
                        "Setting already is stored, this would override existing change",
                        String.format(
                                "Setting already is stored, this would override existing change (%s)",
                                path));
            } else {
                settingSubPathMapping.put(path, entry);
            }
        }

        protected boolean addOrReplaceEntry(T entry) {
            ProfileUniqueIdentifier profileUniqueId = entry.getProfileUniqueId();
            IndexedPath path = entry.getPath();

            Map<IndexedPath, T> settingSubPathMapping = data.get(profileUniqueId);
            if (settingSubPathMapping == null) {
                settingSubPathMapping = new HashMap<IndexedPath, T>();
                data.put(profileUniqueId, settingSubPathMapping);
            }

            // Map.put returns the previous mapping, so the result is true exactly when an existing
            // entry was replaced.
            T oldValue = settingSubPathMapping.put(path, entry);

            return (oldValue != null);
        }

        /**
         * An unknown profile and a known profile with an unknown path end in the same
         * SettingNotFoundException.
         */
        protected T getEntry(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) throws Exceptions.SettingNotFoundException {
            T result = null;

            Map<IndexedPath, T> settingSubPathMapping = data.get(profileUniqueId);
            if (settingSubPathMapping != null) {
                result = settingSubPathMapping.get(path);
            }
            if (result == null) {
                throw new Exceptions.SettingNotFoundException(
                        new ProfileUniqueKey(profileUniqueId, path),
                        "Trying to read non existing value",
                        String.format(
                                "Trying to read non existing value (profile: %s, setting: %s)",
                                profileUniqueId, path.getPathAsString()));
            }
            return result;
        }

        /**
         * Counts profiles, not settings: three paths stored under one profile give 1.
         */
        public int size() {
            return data.size();
        }

        /**
         * True only when no profile holds any entry, since inner maps are never left empty.
         */
        public boolean isEmpty() {
            return data.isEmpty();
        }

        /**
         * Never throws. It returns false for an unknown profile as well as for an unknown path.
         */
        public boolean containsEntry(ProfileUniqueIdentifier profileUniqueId, IndexedPath path) {
            boolean result = false;

            Map<IndexedPath, T> settingSubPathMapping = data.get(profileUniqueId);
            if (settingSubPathMapping != null) {
                result = settingSubPathMapping.containsKey(path);
            }

            return result;
        }

        @Override
        public Iterator<T> iterator() {
            return new ProfileSettingsCollectionIterator();
        }

        /**
         * A read-only but live view: profiles added later appear in it.
         */
        public Set<ProfileUniqueIdentifier> getProfileIds() {
            return Collections.unmodifiableSet(data.keySet());
        }

        /**
         * Each call to iterator() builds a new iterator, so the returned Iterable can be looped
         * over more than once. An unknown profile yields nothing.
         */
        public Iterable<T> getProfileIterable(final ProfileUniqueIdentifier requestedProfileUniqueId) {
            return new Iterable<T>() {
                @Override
                public Iterator<T> iterator() {
                    return new ProfileSettingsCollectionIterator(requestedProfileUniqueId);
                }
            };
        }

        @Override
        public String toString() {
            return data.toString();
        }

        public void printToLog(ManagedLog.LogLevel logLevel, String TAG) {
            // Iteration follows HashMap order, so log lines come in no fixed order.
            for (T t : this) {
                t.printToLog(logLevel, TAG);
            }
        }

        /**
         * Walks the entries of one profile's inner map, then moves the outer iterator on to the
         * next profile and continues there.
         */
        private class ProfileSettingsCollectionIterator implements Iterator<T> {
            /**
             * Both fields are package-private, with no modifier.
             */
            Iterator<Map.Entry<ProfileUniqueIdentifier, Map<IndexedPath, T>>> profileUniqueIdIterator;
            Iterator<Map.Entry<IndexedPath, T>> settingSubPathIterator;

            /**
             * Starts on the first profile's inner iterator, if any profile exists.
             */
            public ProfileSettingsCollectionIterator() {
                profileUniqueIdIterator = data.entrySet().iterator();

                if (profileUniqueIdIterator.hasNext()) {
                    settingSubPathIterator = profileUniqueIdIterator.next().getValue().entrySet().iterator();
                }
                // With no profiles, an always-empty stub is installed so next and hasNext never
                // need a null check.
                if (settingSubPathIterator == null) {
                    settingSubPathIterator = new Iterator<Map.Entry<IndexedPath, T>>() {
                        @Override
                        public void remove() throws UnsupportedOperationException {
                            throw new UnsupportedOperationException("Operation is not supported");
                        }

                        @Override
                        public Map.Entry<IndexedPath, T> next() throws NoSuchElementException {
                            throw new NoSuchElementException();
                        }

                        @Override
                        public boolean hasNext() {
                            return false;
                        }
                    };
                }
            }

            public ProfileSettingsCollectionIterator(ProfileUniqueIdentifier requestedProfileUniqueId) {
                // This outer stub has no elements, so the per-profile iterator never moves on to
                // another profile.
                profileUniqueIdIterator = new Iterator<Map.Entry<ProfileUniqueIdentifier, Map<IndexedPath, T>>>() {
                    @Override
                    public boolean hasNext() {
                        return false;
                    }

                    @Override
                    public Map.Entry<ProfileUniqueIdentifier, Map<IndexedPath, T>> next() {
                        throw new NoSuchElementException();
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("Operation is not supported");
                    }
                };

                // If the profile is absent, settingSubPathIterator stays null and is replaced by
                // the empty stub below.
                if (data.containsKey(requestedProfileUniqueId)) {
                    settingSubPathIterator = data.get(requestedProfileUniqueId).entrySet().iterator();
                }

                if (settingSubPathIterator == null) {
                    settingSubPathIterator = new Iterator<Map.Entry<IndexedPath, T>>() {
                        @Override
                        public void remove() throws UnsupportedOperationException {
                            throw new UnsupportedOperationException("Operation is not supported");
                        }

                        @Override
                        public Map.Entry<IndexedPath, T> next() throws NoSuchElementException {
                            throw new NoSuchElementException();
                        }

                        @Override
                        public boolean hasNext() {
                            return false;
                        }
                    };
                }
            }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("Operation is not supported");
            }

            @Override
            public T next() throws NoSuchElementException {
                // Moves past exhausted inner iterators to the next profile. It throws only when no
                // profile is left.
                while (!settingSubPathIterator.hasNext()) {
                    if (profileUniqueIdIterator.hasNext()) {
                        settingSubPathIterator = profileUniqueIdIterator.next().getValue().entrySet().iterator();
                    } else {
                        throw new NoSuchElementException();
                    }
                }

                // Returns the stored object itself; the map entry's key is dropped.
                return settingSubPathIterator.next().getValue();
            }

            @Override
            public boolean hasNext() {
                // This is exact only because inner maps are never empty: any remaining profile is
                // sure to supply at least one more entry.
                return (settingSubPathIterator.hasNext() || profileUniqueIdIterator.hasNext());
            }
        }
    }
}
