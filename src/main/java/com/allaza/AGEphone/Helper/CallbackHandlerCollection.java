/*
 * Keeps ordered lists of listeners and calls each one back through a callback interface supplied
 * by the user. BasicChangeCallbackHandler holds the core. New listeners wait in a pending queue
 * until the next informListeners call moves them into the active list. Removals during a round
 * shift the loop index so no listener is skipped. ChangeCallbackHandler and
 * CustomIntentHandlerCollection install themselves as the basic callback and park the per-call
 * arguments in fields for one round. IdBasedChangeCallbackHandler combines one handler for all ids
 * with a handler per integer id that is built on first use.
 */
package com.allaza.AGEphone.Helper;

import android.annotation.SuppressLint;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lint suppression concerns the HashMap keyed by Integer inside IdBasedChangeCallbackHandler.
 */
@SuppressLint("UseSparseArrays")
public class CallbackHandlerCollection {
	
	/**
	 * Returning true stops the current round, so later listeners in the ordering are not called
	 * and informListeners returns false.
	 */
	public static interface BasicChangeCallbackUser<LISTENER_TYPE>{
		public boolean informListener(LISTENER_TYPE listener);
	}
	/**
	 * Each listener is kept in a set for membership checks and in a list for call order, and the
	 * two are always changed together. Iterating yields the active listeners in order, then the
	 * pending ones.
	 */
	public static class BasicChangeCallbackHandler<LISTENER_TYPE> implements Iterable<LISTENER_TYPE>{
		protected Set<LISTENER_TYPE> listeners = new HashSet<LISTENER_TYPE>();
		protected List<LISTENER_TYPE> listenersOrdering = new ArrayList<LISTENER_TYPE>();
		protected Set<LISTENER_TYPE> listenersToAdd = new HashSet<LISTENER_TYPE>();//this listeners should be added as soon as possible
		/**
		 * Pending listeners in insertion order. They join the active ordering at the start of the
		 * next informListeners call, so a listener added during a round is first called in the
		 * following round.
		 */
		protected List<LISTENER_TYPE> listenersToAddOrdering = new LinkedList<LISTENER_TYPE>();
		
		protected BasicChangeCallbackUser<LISTENER_TYPE> callbackUser;
		protected boolean updateIsActive = false;
		/**
		 * This is the position in listenersOrdering currently being informed. It only matters
		 * while updateIsActive is true and keeps its last value afterwards.
		 */
		protected int updateIndex = -1;
		
		public BasicChangeCallbackHandler(BasicChangeCallbackUser<LISTENER_TYPE> callbackUser){
			this.callbackUser = callbackUser;
		}
		
		/**
		 * Returns false for a listener that is already active or already pending, so a listener is
		 * never queued twice.
		 */
		public boolean addListener(LISTENER_TYPE listener){
			boolean hasChangeHappened = false;
			if(!listeners.contains(listener)){
				if(listenersToAdd.add(listener)){
					listenersToAddOrdering.add(listener);
					hasChangeHappened = true;
				}
			}
			return hasChangeHappened;
		}
		
		public boolean removeListener(LISTENER_TYPE listenerToRemove){
			boolean hasChangeHappened = false;
			if(listeners.contains(listenerToRemove)){
				// During a round the entry is removed by index from both structures. When the
				// removed position is at or before the current one, updateIndex moves back so the
				// loop's increment lands on the next unvisited listener. Example: with ordering
				// A,B,C and B being informed at index 1, B removes A. The list becomes B,C, the
				// index drops to 0, the loop increments it to 1 and calls C.
				if(updateIsActive){
					//if it's removed during updating: remove it from all lists, which are used in updating
					int listenerToRemoveIndex = listenersOrdering.indexOf(listenerToRemove);
					listeners.remove(listenerToRemove);
					listenersOrdering.remove(listenerToRemoveIndex);
					if(listenerToRemoveIndex <= updateIndex)
						updateIndex--;
				}
				// Outside a round this does the removal. Inside a round the set no longer holds
				// the listener, so remove returns false and nothing is removed twice.
				if(listeners.remove(listenerToRemove))
					listenersOrdering.remove(listenerToRemove);
				hasChangeHappened = true;
			}else if(listenersToAdd.contains(listenerToRemove)){
				listenersToAdd.remove(listenerToRemove);
				listenersToAddOrdering.remove(listenerToRemove);
				hasChangeHappened = true;
			}
			return hasChangeHappened;
		}
		
		/**
		 * Returns true when every active listener was called, and false when one asked to stop.
		 */
		public boolean informListeners(){
			boolean result = true;//everything could be called without abort
			
			updateIsActive = true;
			
			//add all listeners, which should be added as soon as possible
			for(LISTENER_TYPE listener : listenersToAddOrdering){
				listeners.add(listener);
				listenersOrdering.add(listener);
			}
			listenersToAdd.clear();
			listenersToAddOrdering.clear();
			
			// The bound is read on every pass from the set size, which tracks the list length, so
			// removals made by a callback shorten the loop. Listeners added by a callback go to
			// the pending queue and do not extend it.
			for(updateIndex = 0; updateIndex<listeners.size(); updateIndex++){
				LISTENER_TYPE listener = listenersOrdering.get(updateIndex);
				if(callbackUser.informListener(listener)){
					result = false;
					break;
				}
			}
			updateIsActive = false;
			
			return result;
		}
		
		/**
		 * Pending listeners count too, so a handler holding only queued listeners is not empty.
		 */
		public boolean isEmpty(){
			return listeners.isEmpty() && listenersToAdd.isEmpty();
		}
		public void clear(){
			listeners.clear();
			listenersOrdering.clear();
			listenersToAdd.clear();
			listenersToAddOrdering.clear();
		}
		public void printToLog(String prefix, String tag){
			if(listeners.isEmpty())
				ManagedLog.debugPrintTagged("", tag, prefix + "empty");
			else{
				int index = 0;
				// Active listeners are printed in the set's iteration order, which need not match
				// call order; pending ones follow under their own heading.
				for(LISTENER_TYPE listener : listeners)
					ManagedLog.debugPrintTagged("", tag, prefix + "%d %s" , ++index, listener.toString());
			}
			if(!listenersToAdd.isEmpty()){
				ManagedLog.debugPrintTagged("", tag, prefix + "listenersToAdd:");
				int index = 0;
				for(LISTENER_TYPE listener : listenersToAdd)
					ManagedLog.debugPrintTagged("", tag, prefix + "  %d %s" , ++index, listener.toString());
			}
			
		}

		public Iterator<LISTENER_TYPE> iterator() {
			return new BasicChangeCallbackHandlerIterator();
		}
		
		/**
		 * Walks listenersOrdering first, then listenersToAddOrdering, and cannot remove elements.
		 */
		private class BasicChangeCallbackHandlerIterator implements Iterator<LISTENER_TYPE>{
			private Iterator<LISTENER_TYPE> listenersIterator = listenersOrdering.iterator();
			private Iterator<LISTENER_TYPE> listenersToAddIterator = listenersToAddOrdering.iterator();
			
			public boolean hasNext() {
				return (listenersIterator != null && listenersIterator.hasNext()) ||
						(listenersToAddIterator != null && listenersToAddIterator.hasNext());
			}
			public LISTENER_TYPE next() {
				LISTENER_TYPE result = null;
				if(listenersIterator != null){
					if(listenersIterator.hasNext()){
						result = listenersIterator.next();
					}else{
						listenersIterator = null;
						// The pending iterator is recreated here so it starts from the current
						// head of the pending list, and the recursive call then takes its first
						// element.
						listenersToAddIterator = listenersToAddOrdering.iterator();
						result = next();
					}
				}else if(listenersToAddIterator != null){
					if(listenersToAddIterator.hasNext()){
						result = listenersToAddIterator.next();
					}else{
						// Once both lists are exhausted, next returns null instead of throwing,
						// and later calls keep returning null.
						listenersToAddIterator = null;
					}
				}
				return result;
			}
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		}
	}

	
	/**
	 * Receives the listener together with the mapping, user data and change type passed to
	 * informListeners, and has no way to stop the round.
	 */
	public static interface ChangeCallbackUser<MAPPING_TYPE, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>{
		public void informListener(LISTENER_TYPE listener, MAPPING_TYPE mapping, USER_DATA_TYPE userData, CHANGE_TYPE changeType);
	}
	/**
	 * The base loop calls informListener here, which forwards to the user callback with the
	 * arguments parked in the currentUpdate fields.
	 */
	public static class ChangeCallbackHandler<MAPPING_TYPE, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> extends BasicChangeCallbackHandler<LISTENER_TYPE> implements BasicChangeCallbackUser<LISTENER_TYPE>{
		//remark: all informListener-functions are changed to hide super.informListeners
		
		protected MAPPING_TYPE currentUpdateMapping;
		protected USER_DATA_TYPE currentUpdateUserData;
		protected CHANGE_TYPE currentUpdateChangeType;
		
		protected ChangeCallbackUser<MAPPING_TYPE, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> callbackUser;
		
		public ChangeCallbackHandler(ChangeCallbackUser<MAPPING_TYPE, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> callbackUser){
			// The subclass field callbackUser hides the base field of the same name. So
			// super.callbackUser receives this adapter, while this.callbackUser keeps the caller's
			// callback. The base constructor gets null because this cannot be passed before super
			// returns.
			super(null);
			super.callbackUser = this;
			this.callbackUser = callbackUser;
		}
		
		/**
		 * The parameterless form would call listeners with no arguments set, so it is blocked in
		 * favour of the three-argument form.
		 */
		public boolean informListeners(){
			throw new RuntimeException("You have to call the specialized informListeners-function");
		}
		/**
		 * The arguments are stored before the base loop and reset to null afterwards, so they are
		 * valid only inside callbacks of this round.
		 */
		public void informListeners(MAPPING_TYPE mapping, USER_DATA_TYPE userData, CHANGE_TYPE changeType){
			currentUpdateMapping = mapping;
			currentUpdateUserData = userData;
			currentUpdateChangeType = changeType;
			super.informListeners();
			currentUpdateMapping = null;
			currentUpdateUserData = null;
			currentUpdateChangeType = null;
		}
		
		/**
		 * Always returning false means every active listener is called and the round is never
		 * aborted.
		 */
		public boolean informListener(LISTENER_TYPE listener){
			callbackUser.informListener(listener, currentUpdateMapping, currentUpdateUserData, currentUpdateChangeType);
			return false;
		}
	}
	
	public static interface IdBasedChangeCallbackUser<LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> extends ChangeCallbackUser<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>{}
	/**
	 * General listeners hear every id, while id-specific listeners hear only informListeners calls
	 * carrying their id. The id reaches callbacks as the mapping argument.
	 */
	public static class IdBasedChangeCallbackHandler<LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>{
		protected ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> generalListeners;
		protected Map<Integer, ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>> mappingIdToListener;
		protected IdBasedChangeCallbackUser<LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> callbackUser;
		
		public IdBasedChangeCallbackHandler(IdBasedChangeCallbackUser<LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> callbackUser){
			this.callbackUser = callbackUser;
			generalListeners = new ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>(this.callbackUser);
			mappingIdToListener = new HashMap<Integer, ChangeCallbackHandler<Integer,LISTENER_TYPE,USER_DATA_TYPE,CHANGE_TYPE>>();
		}
		
		public boolean addListener(LISTENER_TYPE listener){//add listener, which should always informed
			return generalListeners.addListener(listener);
		}
		public boolean addListener(Integer id, LISTENER_TYPE listenerToAdd){
			//add listener, which should informed, if the id is the same
			ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> idHandler;
			idHandler = mappingIdToListener.get(id);
			// A handler for an id is created on first use and shares the same user callback as the
			// general handler.
			if(idHandler == null){
				idHandler = new ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>(callbackUser);
				mappingIdToListener.put(id, idHandler);
			}
			
			return idHandler.addListener(listenerToAdd);
		}
		
		/**
		 * Removes the listener from the general handler and from every id handler. Returns true if
		 * the general removal succeeded or some id handler became empty. A removal from an id
		 * handler that still holds other listeners does not set the result.
		 */
		public boolean removeListener(LISTENER_TYPE listenerToRemove) {
			boolean hasChangeHappened = false;
			if(generalListeners.removeListener(listenerToRemove)){
				hasChangeHappened = true;
			}
			List<Integer> idsToRemove = new LinkedList<Integer>();
			for (Map.Entry<Integer, ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>> entry : mappingIdToListener.entrySet()) {
				Integer id = entry.getKey();
				ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> handler = entry.getValue();
		    	
		    	if(handler.removeListener(listenerToRemove)){
		    		if(handler.isEmpty()){
			    		idsToRemove.add(id);
			    		hasChangeHappened = true;
		    		}
		    	}
		    }
			
			//remove all empty lists
			for(Integer id : idsToRemove){
				// Empty id handlers are dropped after the loop rather than inside it, because
				// removing from a HashMap while iterating its entry set throws
				// ConcurrentModificationException.
				mappingIdToListener.remove(id);
			}
			
			return hasChangeHappened;
		}

		public void informListeners(Integer id, USER_DATA_TYPE userData, CHANGE_TYPE changeType) {
			//informing all listeners, which always should informed
			generalListeners.informListeners(id, userData, changeType);

			//inform listener for this special id
			ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE> idHandler;
			idHandler = mappingIdToListener.get(id);
			// A listener registered both generally and for this id is called twice, general call
			// first.
			if(idHandler != null){
				idHandler.informListeners(id, userData, changeType);
			}
		}

		public boolean isEmpty() {
			return generalListeners.isEmpty() && mappingIdToListener.isEmpty();
		}

		public void clear() {
			generalListeners.clear();
			mappingIdToListener.clear();
		}
		
		public void printToLog(){
			printToLog("", "");
		}
		public void printToLog(String prefix, String tag){
			ManagedLog.debugPrintTagged("", tag, prefix + "general listeners:");
			generalListeners.printToLog(prefix + "  ", tag);

			ManagedLog.debugPrintTagged("", tag, prefix + "specialized listeners:");
			if(mappingIdToListener.isEmpty()){
				ManagedLog.debugPrintTagged("", tag, prefix + "  empty");
			}else{
				for(Map.Entry<Integer, ChangeCallbackHandler<Integer, LISTENER_TYPE, USER_DATA_TYPE, CHANGE_TYPE>> listenerEntry : mappingIdToListener.entrySet()){
					ManagedLog.debugPrintTagged("", tag, prefix + "  listeners for id %d:", listenerEntry.getKey());
					listenerEntry.getValue().printToLog(prefix + "    ", tag);
				}
			}
		}
	}
	
	
	/**
	 * Returning true marks the intent as cancelled and stops the round.
	 */
	public static interface CustomIntentHandlerCollectionUser<LISTENER_TYPE, INTENT_TYPE extends Intent>{
		/**
		 * @param intentToReceive Intent, which is send to all listeners
		 * @return true will stop informing further listeners and cancel the intent
		 */
		public boolean informListener(LISTENER_TYPE listener, INTENT_TYPE intentToReceive);
	}
	/**
	 * Like ChangeCallbackHandler, it installs itself as the base callback user and forwards each
	 * call to the user callback along with the intent held in currentIntent.
	 */
	public static class CustomIntentHandlerCollection<LISTENER_TYPE, INTENT_TYPE extends Intent> extends BasicChangeCallbackHandler<LISTENER_TYPE> implements BasicChangeCallbackUser<LISTENER_TYPE>{
		private INTENT_TYPE currentIntent = null;
		private boolean cancelCurrentIntent = false;
		/**
		 * Lets informListeners skip all work. It is set on each successful add and cleared only
		 * when a removal leaves the collection empty.
		 */
		private boolean customIntentHandlingIsActive = false;
		private CustomIntentHandlerCollectionUser<LISTENER_TYPE, INTENT_TYPE> callbackUser;
		
		public CustomIntentHandlerCollection(CustomIntentHandlerCollectionUser<LISTENER_TYPE, INTENT_TYPE> callbackUser) {
			super(null);
			super.callbackUser = this;
			this.callbackUser = callbackUser;
		}

		@Override
		public boolean addListener(LISTENER_TYPE listener){
			// Returns true only when the listener was newly queued.
			boolean hasChangeHappened = true;
			if(super.addListener(listener)){
				customIntentHandlingIsActive = true;
			}else{
				hasChangeHappened = false;
			}
			return hasChangeHappened;
		}
		@Override
		public boolean removeListener(LISTENER_TYPE listener) {
			// Returns true only when the removal left no active or pending listeners. A successful
			// removal that leaves others behind returns false.
			boolean hasChangeHappened = false;
			if(super.removeListener(listener)){
				if(super.isEmpty()){
					customIntentHandlingIsActive = false;
					hasChangeHappened = true;
				}
			}
			return hasChangeHappened;
		}
		@Override
		public boolean informListeners() {
			// The bare form has no intent to pass and always throws.
			throw new RuntimeException();
		}
		/**
		 * Returns true when a listener cancelled the intent, and false when none did or the
		 * collection is inactive.
		 */
		public boolean informListeners(INTENT_TYPE intent) {
			boolean result = false;
			if(customIntentHandlingIsActive){
				cancelCurrentIntent = false;
				currentIntent = intent;
				super.informListeners();
				// The flag holds the value from the last listener called, which is true only if
				// the loop stopped on that listener.
				result = cancelCurrentIntent;
				cancelCurrentIntent = false;
				currentIntent = null;
			}
			return result;
		}
		@Override
		public boolean informListener(LISTENER_TYPE listener) {
			// The user's return value both records the cancellation and, once returned to the base
			// loop, ends the round.
			cancelCurrentIntent = callbackUser.informListener(listener, currentIntent);
			return cancelCurrentIntent;
		}
		
	}
}
