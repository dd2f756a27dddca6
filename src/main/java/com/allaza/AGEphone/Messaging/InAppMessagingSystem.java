package com.allaza.AGEphone.Messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InAppMessagingSystem
{
	public interface InAppMessagingListener
	{
		/**
		 * Called if a message arrives.
		 * @param identifier The identifier of the message, as passed to sendMessageTo*().
		 * @param data The bundle of data, as passed to sendMessageTo*().
		 */
		void onMessage(String identifier, Bundle data);
	}

	/**
	 * Tag used for logging
	 */
	private static final String LOG_TAG = "InAppMessagingSystem";

	/**
	 * Name of the intent used for in-app messaging
	 */
	public static final String INTENT_ACTION_MESSAGE = ApplicationBase.getApplicationPackageName() + ".IN_APP_MESSAGE";

	//listeners
	private static Map<String, Set<InAppMessagingListener>> listeners = new HashMap<String, Set<InAppMessagingListener>>();

	//intent extra names
	public static final String INTENT_EXTRA_IDENTIFIER = "Identifier";
	/**
	 * Extra keys shared by sender and receiver. Changing them breaks messages between processes
	 * running different builds.
	 */
	public static final String INTENT_EXTRA_DATA = "Data";
	public static final String INTENT_EXTRA_CODE_CONDUCTOR = "CodeConductor";

	/**
	 * Initializes the system.
	 */
	public static void initialize()
	{
		//nothing to do yet
	}

	/**
	 * Uninitializes the system.
	 * Logs and clears all listeners that are still registered.
	 */
	public static void dispose()
	{
		// Remaining listeners are logged one by one and reported as a warning before the map is
		// cleared.
		if(!listeners.isEmpty())
		{
			for(String identifier : listeners.keySet())
			{
				ManagedLog.d(LOG_TAG, "Listeners for identifier: %s", identifier);
				Set<InAppMessagingListener> identifierListeners = listeners.get(identifier);
				for(InAppMessagingListener listener : identifierListeners)
				{
					ManagedLog.d(LOG_TAG, "  Listener still registered: %s", String.valueOf(listener));
				}
			}

			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still listeners registered!");

			listeners.clear();
		}
	}

	/**
	 * Registers the listener for messages with identifier.
	 * @param identifier
	 * @param listener
	 */
	public static void registerListener(String identifier, InAppMessagingListener listener)
	{
		// One set per identifier. The HashSet stores a listener registered twice for the same
		// identifier only once, so it is called once per message.
		Set<InAppMessagingListener> identifierListeners = listeners.get(identifier);

		if(identifierListeners == null)
		{
			identifierListeners = new HashSet<InAppMessagingListener>();
			listeners.put(identifier, identifierListeners);
		}

		identifierListeners.add(listener);
	}

	/**
	 * Unregisters the listener from all identifiers.
	 * Identifiers without remaining listeners are removed.
	 * @param listener
	 */
	public static void unregisterListener(InAppMessagingListener listener)
	{
		Set<String> identifiersToRemove = new HashSet<String>();

		// Keys are collected first and removed after the loop. Removing from the map while
		// iterating entrySet would throw ConcurrentModificationException.
		for(Map.Entry<String, Set<InAppMessagingListener>> entry : listeners.entrySet())
		{
			entry.getValue().remove(listener);

			if(entry.getValue().isEmpty())
				identifiersToRemove.add(entry.getKey());
		}

		for(String identifierToRemove : identifiersToRemove)
		{
			listeners.remove(identifierToRemove);
		}
	}

	/**
	 * Sends a message to the Activity process.
	 * @param identifier
	 * @param data
	 */
	public static void sendMessageToActivity(String identifier, Bundle data)
	{
		// Sending to your own process type throws. Callers must know which process they run in, or
		// use sendMessage(identifier, data).
		if(ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY)
			throw new RuntimeException();

		sendMessage(identifier, data, ApplicationBase.getActivityBroadcastReceiverClassName());
	}

	/**
	 * Sends a message to the Service process.
	 * @param identifier
	 * @param data
	 */
	public static void sendMessageToService(String identifier, Bundle data)
	{
		if(ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE)
			throw new RuntimeException();

		sendMessage(identifier, data, ApplicationBase.getServiceBroadcastReceiverClassName());
	}

	/**
	 * Depending on the current process type, this method sends a message to
	 * the other process (decided by the current process type).
	 * @param identifier
	 * @param data
	 */
	public static void sendMessage(String identifier, Bundle data)
	{
		// Only SERVICE and ACTIVITY processes can send. Any other process type throws.
		if(ApplicationBase.getProcessType() == ApplicationBase.ProcessType.SERVICE)
			sendMessageToActivity(identifier, data);
		else if(ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY)
			sendMessageToService(identifier, data);
		else
			throw new RuntimeException();
	}

	private static void sendMessage(String identifier, Bundle data, String targetClassName)
	{
		Context context = ApplicationBase.getContext();

		ManagedLog.v(LOG_TAG, "send message: %s", identifier);

		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_MESSAGE);
		intent.putExtra(INTENT_EXTRA_IDENTIFIER, identifier);
		intent.putExtra(INTENT_EXTRA_DATA, data);
		// The explicit class name delivers the broadcast only to that receiver in this package.
		intent.setClassName(context.getPackageName(), targetClassName);
		context.sendBroadcast(intent);
	}

	/**
	 * Receive a message.
	 * @param intent
	 */
	public static void receiveMessage(Intent intent)
	{
		// Only in-app message intents are accepted. Any other action throws.
		if(!INTENT_ACTION_MESSAGE.equals(intent.getAction()))
			throw new RuntimeException();

		handleStandardMessage(intent);
	}

	/*
	 *  private message receiver
	 */

	private static void handleStandardMessage(Intent intent)
	{
		String identifier = intent.getStringExtra(INTENT_EXTRA_IDENTIFIER);
		// data is null when the sender passed no bundle. Listeners receive it unchanged.
		Bundle data = intent.getBundleExtra(INTENT_EXTRA_DATA);

		// A message without an identifier throws instead of being dropped.
		if(identifier == null)
			throw new RuntimeException(); // no identifier set

		ManagedLog.v(LOG_TAG, "received message: %s", identifier);

		Set<InAppMessagingListener> identifierListeners = listeners.get(identifier);

		if(identifierListeners != null)
		{
			// Listeners must not register or unregister for this identifier inside onMessage,
			// because the set is being iterated.
			for(InAppMessagingListener listener : identifierListeners)
				listener.onMessage(identifier, data);
		}
		else
		{
			ManagedLog.w(LOG_TAG, "no component registered to handle message");
		}
	}
}
