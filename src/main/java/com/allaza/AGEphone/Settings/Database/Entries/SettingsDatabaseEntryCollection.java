/*
 * Map of settings rows indexed by the text of each row's unique key, so two keys with equal
 * toString() count as one. Adding a row whose key is already present throws, and lookup or removal
 * of a missing key throws EntryNotFoundException. The boolean contains methods check presence
 * without throwing. Iteration yields the rows in HashMap order, which is unspecified, and does not
 * allow removal.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class SettingsDatabaseEntryCollection<T extends SettingsDatabaseEntry> implements Iterable<T>
{
	private static final long serialVersionUID	=	-6982939751849879580L;

	/**
	 * Values are never null, because addEntry calls getUniqueKey() on the entry before storing it.
	 */
	private Map<String,T> data		=	new HashMap<String,T>();
	
	public SettingsDatabaseEntryCollection()
	{
		
	}
	
	public void addEntry(T settingsDatabaseEntry)
	{
		final UniqueKey uniqueKey			=	settingsDatabaseEntry.getUniqueKey();
		
		final String uniqueKeyString		=	uniqueKey.toString();
		
		if(data.containsKey(uniqueKeyString))
		{
			// Thrown before put, so the entry added first for a key is kept. The exception is not
			// declared, so it is unchecked.
			throw new DuplicateEntryException(uniqueKey);
		}
		
		data.put(uniqueKeyString, settingsDatabaseEntry);
	}
	
	public void removeEntry(UniqueKey uniqueKey) throws EntryNotFoundException
	{
		final String uniqueKeyAsString		=	uniqueKey.toString();
		
		// Checked first so a missing key throws instead of being silently ignored by Map.remove.
		if(!data.containsKey(uniqueKeyAsString))
		{
			throw new EntryNotFoundException(uniqueKey);
		}
		
		data.remove(uniqueKeyAsString);
	}
	
	public boolean containsEntry(UniqueKey uniqueKey)
	{
		final String uniqueKeyAsString		=	uniqueKey.toString();
		
		return data.containsKey(uniqueKeyAsString);
	}
	
	public boolean containsEntry(String uniqueKeyAsString)
	{		
		return data.containsKey(uniqueKeyAsString);
	}
	
	public T getEntry(UniqueKey uniqueKey) throws EntryNotFoundException
	{
		final String uniqueKeyAsString		=	uniqueKey.toString();
		T result	=	data.get(uniqueKeyAsString);
		
		// A null from the map can only mean the key is absent, because null entries are never
		// stored.
		if(result == null)	throw new EntryNotFoundException(uniqueKey);
		
		return result;
	}
	
	public T getEntry(String uniqueKeyAsString) throws EntryNotFoundException
	{
		T result	=	data.get(uniqueKeyAsString);
		
		// The string variant reports the missing key as the given text, with no UniqueKey
		// involved.
		if(result == null)	throw new EntryNotFoundException(uniqueKeyAsString);
		
		return result;
	}
	
	public void clear()
	{
		data.clear();
	}
	
	public int size()
	{
		return data.size();
	}
	
	public boolean isEmpty()
	{
		return data.isEmpty();
	}
	
	@Override
	public Iterator<T> iterator() 
	{
		return new SettingsDatabaseEntryCollectionIterator();
	}
	
	private class SettingsDatabaseEntryCollectionIterator implements Iterator<T> 
	{
		Iterator<Map.Entry<String,T>> uniqueKeyIterator;
		
		public SettingsDatabaseEntryCollectionIterator()
		{
			this.uniqueKeyIterator	=	data.entrySet().iterator();
			
			if(uniqueKeyIterator == null)
			{
				uniqueKeyIterator	=	new Iterator<Map.Entry<String,T>>()
				{
				
					@Override
					public void remove() throws UnsupportedOperationException
					{
						throw new UnsupportedOperationException("Operation is not supported");
					}
					
					@Override
					public Map.Entry<String,T> next() throws NoSuchElementException
					{
						throw new NoSuchElementException();
					}
					
					@Override
					public boolean hasNext()
					{
						return false;
					}
				};
			}
		}
		
		@Override
		public void remove() throws UnsupportedOperationException
		{
			// Removal through the iterator is refused, so rows leave the collection only through
			// removeEntry or clear.
			throw new UnsupportedOperationException("Operation is not supported");
		}
		
		@Override
		public T next() throws NoSuchElementException
		{
			// On an exhausted iterator, the map iterator's NoSuchElementException propagates
			// unchanged. Changing the collection during iteration is subject to HashMap's own
			// fail-fast checks.
			return uniqueKeyIterator.next().getValue();
		}
		
		@Override
		public boolean hasNext()
		{
			return uniqueKeyIterator.hasNext();
		}
		
	}
}
