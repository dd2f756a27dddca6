/*
 * Tracks whether the account is ready and notifies registered listeners when that state changes.
 * updateReadyState is the entry point: it stores the new state only if it differs, then
 * handleReadyStateChanged calls every ReadyStateChangedListener, and on READY also every
 * GotReadyListener. A listener that returns true is removed after that round. Reads of the state
 * go through the main activity, so an invalid activity always reports NOT_READY. Calls that were
 * queued while the manager was unavailable can be replayed by name through handleMockFunctionData.
 */
package com.allaza.AGEphone.Activity;

import android.util.Pair;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.GlobalClassAccess.AccountManagerInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess.MainActivityInterface;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InitializationManager.InitializationElement;
import com.allaza.AGEphone.Helper.InitializationManager.InitializationElementType;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.SipServiceState.ReadyState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AccountManager implements AccountManagerInterface, InitializationElement {
	
	private static final String LOG_TAG = "AccountManager";
	
	/**
	 * These are HashSets, so adding the same listener twice keeps a single entry, and the order in
	 * which listeners are called is not defined.
	 */
	private Set<GotReadyListener> gotReadyListeners = new HashSet<GotReadyListener>();
	private Set<ReadyStateChangedListener> readyStateChangedListeners = new HashSet<ReadyStateChangedListener>();
	
	public interface GotReadyListener {
		//'onGotReady' returns if listener can be removed afterwards
		public boolean onGotReady();
	}
	
	public interface ReadyStateChangedListener {
		//'onReadyStateChanged' returns if listener can be removed afterwards
		public boolean onReadyStateChanged(ReadyState readyState);
	}
	
	/**
	 * This is the last state passed to updateReadyState. It starts as NOT_READY, so the first call
	 * with READY counts as a change.
	 */
	protected ReadyState accountReadyState = ReadyState.NOT_READY;
	
	/**
	 * The element registers itself as initialized as soon as it is constructed; isInitialized
	 * below also always returns true.
	 */
	public AccountManager() {
		InitializationManager.elementHasBeenInitialized(this);
	}
	
	@Override
	public void onGlobalAccessActivation() {
		
	}
	@Override
	public void onGlobalAccessDeactivation() {
		// Deactivating global access disposes the element, which unregisters it from
		// InitializationManager.
		this.dispose();
	}
	
	public void dispose() {
		InitializationManager.elementHasBeenDisposed(this);
	}
	
	@Override
	public void addGotReadyListener(GotReadyListener gotReadyListener) {
		this.gotReadyListeners.add(gotReadyListener);
	}
	
	@Override
	public void removeGotReadyListener(GotReadyListener gotReadyListener) {
		this.gotReadyListeners.remove(gotReadyListener);
	}
	
	@Override
	public void addReadyStateChangedListener(ReadyStateChangedListener readyStateChangedListener) {
		this.readyStateChangedListeners.add(readyStateChangedListener);
	}
	
	@Override
	public void removeReadyStateChangedListener(ReadyStateChangedListener readyStateChangedListener) {
		this.readyStateChangedListeners.remove(readyStateChangedListener);
	}
	
	@Override
	public void updateReadyState(ReadyState readyState) {
		// A repeated state is ignored, so listeners fire only on a real transition. For example,
		// READY followed by READY notifies listeners once.
		if(this.accountReadyState != readyState) {
			this.accountReadyState = readyState;
			// Listeners are notified before the network error is hidden, so they run while any
			// error display is still shown.
			this.handleReadyStateChanged(readyState);
			
			if(readyState == ReadyState.READY)
			{
				ErrorManager.hideNetworkError();
			}
		}
	}
	
	private void handleReadyStateChanged(ReadyState readyState) {
		ManagedLog.d(LOG_TAG, "handleReadyStateChanged readyState: %s", readyState);
		
		if(!this.readyStateChangedListeners.isEmpty()) {
			// Listeners to drop are gathered in a separate set and removed after the loop. The
			// listener set is left unchanged while its iterator is in use, which HashSet iteration
			// requires.
			Set<ReadyStateChangedListener> listenersToRemove = new HashSet<ReadyStateChangedListener>();
			
			Iterator<ReadyStateChangedListener> readyStateChangedListenersIterator = this.readyStateChangedListeners.iterator();
			ReadyStateChangedListener readyStateChangedListener;
			while(readyStateChangedListenersIterator.hasNext()) {
				readyStateChangedListener = readyStateChangedListenersIterator.next();
				
				if(readyStateChangedListener.onReadyStateChanged(readyState)) {
					listenersToRemove.add(readyStateChangedListener);
				}
			}
			
			readyStateChangedListenersIterator = listenersToRemove.iterator();
			while(readyStateChangedListenersIterator.hasNext()) {
				readyStateChangedListener = readyStateChangedListenersIterator.next();
				this.readyStateChangedListeners.remove(readyStateChangedListener);
			}
		}
		
		// GotReady listeners fire only on transitions into READY. A listener that returns false
		// stays registered and fires again on the next transition into READY.
		if(readyState == ReadyState.READY && !this.gotReadyListeners.isEmpty()) {
			Set<GotReadyListener> gotReadyListenersToRemove = new HashSet<GotReadyListener>();
			
			Iterator<GotReadyListener> gotReadyListenersIterator = this.gotReadyListeners.iterator();
			GotReadyListener gotReadyListener;
			while(gotReadyListenersIterator.hasNext()) {
				gotReadyListener = gotReadyListenersIterator.next();
				
				if(gotReadyListener.onGotReady()) {
					gotReadyListenersToRemove.add(gotReadyListener);
				}
			}
			
			gotReadyListenersIterator = gotReadyListenersToRemove.iterator();
			while(gotReadyListenersIterator.hasNext()) {
				gotReadyListener = gotReadyListenersIterator.next();
				this.gotReadyListeners.remove(gotReadyListener);
			}
		}
	}
	
	@Override
	public boolean isReady() {
		MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
		
		// This is true only when the main activity is valid and the stored state is READY.
		return mainActivity.isValid() && this.getReadyState() == ReadyState.READY;
	}
	
	@Override
	public ReadyState getReadyState() {
		MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
		
		// An invalid main activity hides the stored state and reports NOT_READY, whatever
		// updateReadyState last set.
		if(!mainActivity.isValid()) {
			return ReadyState.NOT_READY;
		}
		
		return this.accountReadyState;
	}
	
	@Override
	public InitializationElementType getInitializationElementType() {
		return InitializationElementType.ACCOUNT_MANAGER;
	}
	
	@Override
	public InitializationElementType[] getInitializationDependencies() {
		// There are no initialization dependencies, but a working dependency on the user interface
		// components is declared below.
		return new InitializationElementType[]{};
	}
	
	@Override
	public InitializationElementType[] getWorkingDependencies() {
		return new InitializationElementType[]{
				InitializationElementType.USER_INTERFACE_COMPONENTS,
		};
	}
	
	@Override
	public boolean isInitialized() {
		return true;
	}
	
	@Override
	public void rollbackInitialization() {
		// If this instance is the globally registered account manager, it is unset through
		// GlobalClassAccess. Otherwise it is disposed directly.
		if(GlobalClassAccess.getAccountManager() == this) {
			GlobalClassAccess.unsetAccountManager();
		}
		else {
			this.dispose();
		}
	}
	@Override
	public boolean isValid() {
		return true;
	}
	
	@Override
	public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {
		// Each entry is a method name with its argument array. Entries are replayed in list order,
		// and the first argument is cast to the type the named method expects. Unknown names are
		// only logged.
		for(Pair<String, Object[]> entry : mockFunctionData) {
			String functionName = entry.first;
			Object[] functionParameters = entry.second;
			
			ManagedLog.v(LOG_TAG, "handling postponed function (%s)", functionName);
			
			if(functionName.equals("handleReadyStateChanged")) {
				ReadyState readyState = (ReadyState)functionParameters[0];
				this.handleReadyStateChanged(readyState);
			}
			else if(functionName.equals("addGotReadyListener")) {
				GotReadyListener gotReadyListener = (GotReadyListener)functionParameters[0];
				this.addGotReadyListener(gotReadyListener);
			}
			else if(functionName.equals("removeGotReadyListener")) {
				GotReadyListener gotReadyListener = (GotReadyListener)functionParameters[0];
				this.removeGotReadyListener(gotReadyListener);
			}
			else if(functionName.equals("addReadyStateChangedListener")) {
				ReadyStateChangedListener readyStateChangedListener = (ReadyStateChangedListener)functionParameters[0];
				this.addReadyStateChangedListener(readyStateChangedListener);
			}
			else if(functionName.equals("removeReadyStateChangedListener")) {
				ReadyStateChangedListener readyStateChangedListener = (ReadyStateChangedListener)functionParameters[0];
				this.removeReadyStateChangedListener(readyStateChangedListener);
			}
			else {
				ManagedLog.debugPrint(LOG_TAG, "unhandled mock function (%s)", functionName);
			}
		}
	}
}
