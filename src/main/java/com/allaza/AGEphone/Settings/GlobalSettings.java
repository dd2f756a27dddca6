/*
 * Provides global-settings collections keyed by IndexedPath, all built on one generic map wrapper
 * whose entries carry a path and, for value entries, a non-null string. Typed values are stored as
 * their String.valueOf text and parsed back on read, and parse failures are reported as
 * ProfileSettings.InvalidConversionException. Subclasses choose which adders they expose: update
 * collections offer typed add and add-or-replace, the query-for-state and result collections add
 * only strings, and the query-for-value collection holds bare paths. Adding a path that is already
 * present throws, whereas add-or-replace overwrites the existing entry.
 */
package com.allaza.AGEphone.Settings;

import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Validity.DataTypeCheck;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Holds global settings.
 */
public class GlobalSettings
{
  /**
   * Holds global settings that should be stored within the database.
   */
  public static class GlobalSettingsUpdateCollection extends GlobalSettingsValueCollection
  {
    /**
     * Each typed overload stores the value's text form, e.g. true is stored as "true", and throws
     * SettingConsistencyException if the path is already in the collection.
     */
    public void addGlobalSettingUpdate(IndexedPath settingPath, String value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }
    public void addGlobalSettingUpdate(IndexedPath settingPath, boolean value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }
    public void addGlobalSettingUpdate(IndexedPath settingPath, int value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }
    public void addGlobalSettingUpdate(IndexedPath settingPath, float value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }
    public void addGlobalSettingUpdate(IndexedPath settingPath, long value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }

    /**
     * Unlike addGlobalSettingUpdate, these overwrite an existing entry for the same path without
     * error; no long overload exists here.
     */
    public void addOrReplaceGlobalSettingUpdate(IndexedPath settingSubPath, String value)
    {
      super.addOrReplaceGlobalSetting(settingSubPath, value);
    }
    public void addOrReplaceGlobalSettingUpdate(IndexedPath settingSubPath, boolean value)
    {
      super.addOrReplaceGlobalSetting(settingSubPath, value);
    }
    public void addOrReplaceGlobalSettingUpdate(IndexedPath settingSubPath, int value)
    {
      super.addOrReplaceGlobalSetting(settingSubPath, value);
    }
    public void addOrReplaceGlobalSettingUpdate(IndexedPath settingSubPath, float value)
    {
      super.addOrReplaceGlobalSetting(settingSubPath, value);
    }
  }

  /**
   * Holds global settings that should be queried for their state.
   */
  public static class GlobalSettingsQueryForStateCollection extends GlobalSettingsValueCollection
  {
    public void addGlobalSettingQueryForState(IndexedPath settingPath, String value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }
  }

  /**
   * Holds global setting results.
   */
  public static class GlobalSettingsResultCollection extends GlobalSettingsValueCollection
  {
    public void addGlobalSettingResult(IndexedPath settingPath, String value) throws Exceptions.SettingConsistencyException
    {
      super.addGlobalSetting(settingPath, value);
    }
  }

  /**
   * Holds global settings that should be queried to determine the settings' values.
   */
  public static class GlobalSettingsQueryForValueCollection extends BaseGlobalSettingsCollection<GlobalSettingQueryForValue>
  {
    /**
     * Entries carry only the path, so this collection acts as a set of paths to look up; a
     * repeated path throws SettingConsistencyException.
     */
    public void addGlobalSettingQueryForValue(IndexedPath settingPath) throws Exceptions.SettingConsistencyException
    {
      super.addEntry(new GlobalSettingQueryForValue(settingPath));
    }
  }

  /**
   * Holds global setting values.
   */
  public static class GlobalSettingsValueCollection extends BaseGlobalSettingsCollection<GlobalSettingsValue>
  {
    /**
     * getValue and getStringValue return the same stored text. The typed getters look up the entry
     * first, so a missing path throws SettingNotFoundException before any conversion is tried.
     */
    public String getValue(IndexedPath settingPath) throws Exceptions.SettingNotFoundException
    {
      return super.getEntry(settingPath).getValue();
    }
    public String getStringValue(IndexedPath settingPath)  throws Exceptions.SettingNotFoundException
    {
      return super.getEntry(settingPath).getStringValue();
    }
    public boolean getBooleanValue(IndexedPath settingPath) throws Exceptions.SettingNotFoundException, ProfileSettings.InvalidConversionException
    {
      return super.getEntry(settingPath).getBooleanValue();
    }
    public int getIntValue(IndexedPath settingPath) throws Exceptions.SettingNotFoundException, ProfileSettings.InvalidConversionException
    {
      return super.getEntry(settingPath).getIntValue();
    }
    public float getFloatValue(IndexedPath settingPath) throws Exceptions.SettingNotFoundException, ProfileSettings.InvalidConversionException
    {
      return super.getEntry(settingPath).getFloatValue();
    }
    public long getLongValue(IndexedPath settingPath) throws Exceptions.SettingNotFoundException, ProfileSettings.InvalidConversionException
    {
      return super.getEntry(settingPath).getLongValue();
    }

    public GlobalSettingsValue getGlobalSetting(IndexedPath settingPath) throws Exceptions.SettingNotFoundException
    {
      return super.getEntry(settingPath);
    }

    /**
     * Only the String adder is public; the typed adders are protected and reached through
     * GlobalSettingsUpdateCollection. For a float, String.valueOf(1.5f) stores "1.5", which
     * getFloatValue parses back to 1.5.
     */
    public void addGlobalSetting(IndexedPath settingPath, String value) throws Exceptions.SettingConsistencyException
    {
      super.addEntry(new GlobalSettingsValue(settingPath, value));
    }
    protected void addGlobalSetting(IndexedPath settingPath, boolean value) throws Exceptions.SettingConsistencyException
    {
      super.addEntry(new GlobalSettingsValue(settingPath, String.valueOf(value)));
    }
    protected void addGlobalSetting(IndexedPath settingPath, int value) throws Exceptions.SettingConsistencyException
    {
      super.addEntry(new GlobalSettingsValue(settingPath, String.valueOf(value)));
    }
    protected void addGlobalSetting(IndexedPath settingPath, float value) throws Exceptions.SettingConsistencyException
    {
      super.addEntry(new GlobalSettingsValue(settingPath, String.valueOf(value)));
    }
    protected void addGlobalSetting(IndexedPath settingPath, long value) throws Exceptions.SettingConsistencyException
    {
      super.addEntry(new GlobalSettingsValue(settingPath, String.valueOf(value)));
    }

    /**
     * All overloads delegate to addOrReplaceEntry and discard its flag that says whether the path
     * was already present.
     */
    protected void addOrReplaceGlobalSetting(IndexedPath settingSubPath, String value)
    {
      super.addOrReplaceEntry(new GlobalSettingsValue(settingSubPath, value));
    }
    protected void addOrReplaceGlobalSetting(IndexedPath settingSubPath, boolean value)
    {
      super.addOrReplaceEntry(new GlobalSettingsValue(settingSubPath, String.valueOf(value)));
    }
    protected void addOrReplaceGlobalSetting(IndexedPath settingSubPath, int value)
    {
      super.addOrReplaceEntry(new GlobalSettingsValue(settingSubPath, String.valueOf(value)));
    }
    protected void addOrReplaceGlobalSetting(IndexedPath settingSubPath, float value)
    {
      super.addOrReplaceEntry(new GlobalSettingsValue(settingSubPath, String.valueOf(value)));
    }
  }

  /**
   * Provides functionality to hold global settings.
   */
  public static class BaseGlobalSettingsCollection<T extends GlobalSettingDescription> implements Iterable<T>
  {
    /**
     * Lookups and duplicate checks rely on IndexedPath equality and hashing, and iteration follows
     * HashMap order rather than insertion order.
     */
    private Map<IndexedPath, T> data = new HashMap<IndexedPath, T>();

    /**
     * The key is read from the entry itself, so an entry cannot be stored under a different path.
     * A duplicate is rejected and the existing entry is left unchanged.
     */
    protected void addEntry(T entry) throws Exceptions.SettingConsistencyException
    {
      IndexedPath settingpath = entry.getPath();

      if(data.containsKey(settingpath))
      {
        throw new Exceptions.SettingConsistencyException(settingpath + " entry already exists in Collection", settingpath + " entry already exists in Collection");
      }

      data.put(settingpath, entry);
    }

    public int size()
    {
      return data.size();
    }

    public boolean isEmpty()
    {
      return data.isEmpty();
    }

    public boolean containsEntry(IndexedPath settingPath)
    {
      return data.containsKey(settingPath);
    }

    /**
     * Returns true when an entry for the path was replaced. A null entry fails on getPath() before
     * it reaches the map, so stored values are never null, and a null previous value therefore
     * means the path was new.
     */
    protected boolean addOrReplaceEntry(T entry)
    {
      IndexedPath settingpath = entry.getPath();

      T oldValue = data.put(settingpath, entry);
      boolean alreadyExisted = (oldValue != null);

      return alreadyExisted;
    }

    /**
     * The containsKey check turns a missing path into SettingNotFoundException instead of
     * returning null; the exception gets a UniqueKey built from the path and empty message
     * strings.
     */
    public T getEntry(IndexedPath settingPath) throws Exceptions.SettingNotFoundException
    {
      if(!data.containsKey(settingPath))
      {
        throw new Exceptions.SettingNotFoundException(new UniqueKey(settingPath), "", "");
      }

      return data.get(settingPath);
    }

    @Override
    public Iterator<T> iterator()
    {
      return (new GlobalSettingsCollectionIterator());
    }

    /**
     * Wraps the map's entry-set iterator and yields only the values. Removal is rejected, so the
     * collection changes only through its add methods. A new iterator is made on each iterator()
     * call and reads the live map, so HashMap's fail-fast check applies if entries are added
     * during iteration.
     */
    private class GlobalSettingsCollectionIterator implements Iterator<T>
    {
      Iterator<Map.Entry<IndexedPath, T>> innerIterator = data.entrySet().iterator();

      @Override
      public void remove() throws UnsupportedOperationException
      {
        throw new UnsupportedOperationException("Operation is not supported");
      }

      @Override
      public T next() throws NoSuchElementException
      {
        // Past the end, the inner iterator throws NoSuchElementException.
        return innerIterator.next().getValue();
      }

      @Override
      public boolean hasNext()
      {
        return innerIterator.hasNext();
      }
    }

    @Override
    public String toString()
    {
      // Prints the map, so each entry appears through its own toString, e.g. the path text
      // followed by " : " and the value for value entries.
      return data.toString();
    }
  }

  /**
   * Defines a global setting value.
   */
  public static class GlobalSettingsValue extends GlobalSettingDescription
  {
    private final String value;
    /**
     * The superclass null-checks the path before the value is checked here; both checks throw
     * NullPointerException.
     */
    public GlobalSettingsValue(IndexedPath path, String value)
    {
      super(path);
      if(value == null)
      {
        throw new NullPointerException();
      }
      this.value = value;
    }

    public String getValue()
    {
      return value;
    }
    public String getStringValue()
    {
      return value;
    }

    /**
     * Validates with DataTypeCheck first, because Boolean.parseBoolean would quietly return false
     * for any text other than a case-insensitive "true".
     */
    public boolean getBooleanValue() throws ProfileSettings.InvalidConversionException
    {
      if(!DataTypeCheck.checkIfStringIsBoolean(value))
      {
        throw new ProfileSettings.InvalidConversionException();
      }
      return Boolean.parseBoolean(value);
    }

    /**
     * Text such as "12" yields 12, while "12.0" or a number outside int range raises
     * NumberFormatException, which is rethrown as InvalidConversionException without its cause.
     */
    public int getIntValue() throws ProfileSettings.InvalidConversionException
    {
      try
      {
        return Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        throw new ProfileSettings.InvalidConversionException();
      }
    }
    public long getLongValue() throws ProfileSettings.InvalidConversionException
    {
      try
      {
        return Long.parseLong(value);
      }
      catch (NumberFormatException e)
      {
        throw new ProfileSettings.InvalidConversionException();
      }
    }

    /**
     * Float.parseFloat accepts forms such as "1e3" and surrounding whitespace, so it takes a wider
     * range of text than the integer getters do.
     */
    public float getFloatValue() throws ProfileSettings.InvalidConversionException
    {
      try
      {
        return Float.parseFloat(value);
      }
      catch (NumberFormatException e)
      {
        throw new ProfileSettings.InvalidConversionException();
      }
    }

    @Override
    public String toString()
    {
      return super.toString() + " : " + value;
    }
  }

  /**
   * Define a GlobalSettingQueryForValue.
   */
  public static class GlobalSettingQueryForValue extends GlobalSettingDescription
  {
    public GlobalSettingQueryForValue(IndexedPath path)
    {
      super(path);
    }
  }

  /**
   * Basic Class defining a global setting description.
   */
  public static class GlobalSettingDescription
  {
    /**
     * The final, null-checked path is the key under which the collections store this entry.
     */
    private final IndexedPath path;
    public GlobalSettingDescription(IndexedPath path)
    {
      if(path == null)
      {
        throw new NullPointerException();
      }
      this.path = path;
    }

    public IndexedPath getPath()
    {
      return this.path;
    }

    @Override
    public String toString()
    {
      return path.getPathAsString();
    }
  }
}
