package com.allaza.AGEphone.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Variation of a MappedChangeListenerCollection which uses a generic argument as parameter for the mapping.
//
// A GenericMappedChangeListenerCollection collects listeners for a change and registers them with an
// object parameter. If a listener is added while the collection is being iterated, then the listener will
// not be iterated by the current iteration but by iterations run later. This is done by keeping a pending
// list of new listeners to be added. These listeners will be added to the main collection after finishing
// the current iteration.
public class GenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE>
{
	private final static String LOG_TAG = "GenericMappedChangeListenerCollection";

	// contains the data on the registered listeners
	private BaseGenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE> data =
		new BaseGenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE>();

	// contains a list of listeners which have not been added to the main listener list yet
	private BaseGenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE> listenersToAdd =
		new BaseGenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE>();

	// contains a list of listeners which have not been removed from the main listener list yet
	private BaseGenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE> listenersToRemove =
		new BaseGenericMappedChangeListenerCollection<MAPPING_TYPE, LISTENER_TYPE, CHANGE_TYPE>();

	// constructor
	public GenericMappedChangeListenerCollection()
	{
	
	}
	
	// disposes the collection, warns if still listeners are registered
	public void dispose()
	{
		// bring all pending changes into the collection
		conductPendingChanges();

		// dispose the base collection
		data.dispose();
		// After dispose every field is null, so any later call on this collection throws
		// NullPointerException; pending changes are applied first so the warning reflects the
		// queued adds and removes.
		data = null;
		
		// dispose the later-to-be-added change collection
		listenersToAdd.dispose();
		listenersToAdd = null;

		// dispose the later-to-be-removed change collection
		listenersToRemove.dispose();
		listenersToRemove = null;
	}

	// attaches a listener with a certain mapping identifier
	public void addListener(MAPPING_TYPE mappingIdentifier, LISTENER_TYPE listener)
	{
		// Additions are only staged here and reach getData() after conductPendingChanges(), so a
		// listener added while getData() is being iterated is not visited by that pass and does
		// not change the map being walked.
		listenersToAdd.addListener(mappingIdentifier, listener);
		listenersToRemove.removeListener(mappingIdentifier, listener);
	}

	// removes a listener
	public void removeListener(LISTENER_TYPE listener)
	{
		// iterate over all collections (by mapping identifier)
		Iterator< Map.Entry< MAPPING_TYPE, Set<LISTENER_TYPE> > > iter = data.data.entrySet().iterator();

		// iterate over all collections
		while (iter.hasNext())
		{
			// The main map is scanned here; listeners still waiting in listenersToAdd are
			// queued for removal below.
			final Map.Entry< MAPPING_TYPE, Set<LISTENER_TYPE> > entry = iter.next();
			MAPPING_TYPE mappingIdentifier = entry.getKey();
			final Set<LISTENER_TYPE> mappedListeners = entry.getValue();

			// register the listener for removal if it is contained inside the collection with this mapping identifier
			if (mappedListeners.contains(listener))
			{
				// Queues one removal per mapping that holds the listener; nothing leaves the main
				// map until conductPendingChanges() runs.
				listenersToRemove.addListener(mappingIdentifier, listener);
			}
		}

		// also queue removal for mappings where the listener is still waiting to be added
		for (Map.Entry< MAPPING_TYPE, Set<LISTENER_TYPE> > entry : listenersToAdd.data.entrySet())
		{
			if (entry.getValue().contains(listener))
				listenersToRemove.addListener(entry.getKey(), listener);
		}
	}

	// removes a listener from the list with a certain mapping identifier
	public void removeListener(MAPPING_TYPE mappingIdentifier, LISTENER_TYPE listener)
	{
		listenersToRemove.addListener(mappingIdentifier, listener);
	}

	// returns the main data collection (use only to iterate)
	public Map< MAPPING_TYPE, Set<LISTENER_TYPE> > getData()
	{
		// This is the live map, not a copy; callers must not modify it, and
		// conductPendingChanges() must not run during iteration over it because that changes the
		// underlying HashMap.
		return data.data;
	}
	
	// updates the main listener list according to the current add/remove listener lists
	public void conductPendingChanges()
	{
		// add pending listeners
		Iterator< Map.Entry< MAPPING_TYPE , Set<LISTENER_TYPE> > > iter = listenersToAdd.data.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry< MAPPING_TYPE, Set<LISTENER_TYPE> > entry = iter.next();
			Set<LISTENER_TYPE> mappingTypeListeners = entry.getValue();
			Iterator<LISTENER_TYPE> listenerIter = mappingTypeListeners.iterator();
			while(listenerIter.hasNext())
			{
				LISTENER_TYPE listener = listenerIter.next();
				data.addListener(entry.getKey(), listener);
			}
		}
		// Cleared after the transfer so the same additions are not replayed by the next call.
		listenersToAdd.data.clear();

		// remove pending listeners
		iter = listenersToRemove.data.entrySet().iterator();
		// Additions are applied before removals; addListener() withdraws any queued removal for the
		// same mapping, so the last call made for a listener and mapping decides the result.
		while (iter.hasNext())
		{
			Map.Entry< MAPPING_TYPE, Set<LISTENER_TYPE> > entry = iter.next();
			Set<LISTENER_TYPE> mappingTypeListeners = entry.getValue();
			Iterator<LISTENER_TYPE> listenerIter = mappingTypeListeners.iterator();
			while(listenerIter.hasNext())
			{
				LISTENER_TYPE listener = listenerIter.next();
				data.removeListener(entry.getKey(), listener);
			}
		}
		listenersToRemove.data.clear();
	}

	// collection which contains the listener data
	private class BaseGenericMappedChangeListenerCollection<INNER_MAPPING_TYPE, INNER_LISTENER_TYPE, INNER_CHANGE_TYPE>
	{
		// a map of listener lists which are mapped by the MAPPING_TYPE parameter
		public Map< INNER_MAPPING_TYPE, Set<INNER_LISTENER_TYPE> > data =
			new HashMap<INNER_MAPPING_TYPE, Set<INNER_LISTENER_TYPE>>();

		// constructor
		public BaseGenericMappedChangeListenerCollection()
		{
			
		}

    	// disposes the collection, warns if still listeners are registered
		public void dispose()
		{
			// Only warns when entries remain; either way data becomes null, so any later use of
			// this inner collection throws NullPointerException.
			if (data.size() > 0)
			{
				ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still listeners registered");
				data.clear();
			}
			data = null;
		}
		
	    // attaches a listener with a certain mapping identifier
		public void addListener(INNER_MAPPING_TYPE mappingIdentifier, INNER_LISTENER_TYPE listener)
	    {
			// retrieve the listener list to be used
	    	Set<INNER_LISTENER_TYPE> mappedListeners = data.get(mappingIdentifier);
	    	
	    	// if there is no listener list: create a new one
	    	if (mappedListeners == null)
	    	{
	    		// The set for a mapping is created on first use; being a HashSet, adding the same
	    		// listener twice for one mapping keeps a single entry.
	    		mappedListeners = new HashSet<INNER_LISTENER_TYPE>();
	    		data.put(mappingIdentifier, mappedListeners);
	    	}
	    	
	    	// add the callback to the list (if not present)
	    	mappedListeners.add(listener);
	    }
	    
		// removes a listener from the list with a certain mapping identifier
	    public void removeListener(INNER_MAPPING_TYPE mappingIdentifier, INNER_LISTENER_TYPE listener)
	    {
			// retrieve the listener list to be used
	    	Set<INNER_LISTENER_TYPE> mappedListeners = data.get(mappingIdentifier);
	    	
	    	// if there is no listener list: ignore this call
	    	if (mappedListeners == null)
	    		return;

	    	// remove the callback
	    	if (mappedListeners.remove(listener))
	    	{
		    	// if there are no more listeners registered: remove the mapping
		    	if (mappedListeners.isEmpty())
		    	{
		    		// Empty sets are dropped so getData() never exposes a mapping with no
		    		// listeners, and a later add for that mapping creates a fresh set.
		    		data.remove(mappingIdentifier);
		    	}
	    	}
	    }

	}

}
