package com.allaza.AGEphone.Messaging;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.allaza.AGEphone.Messaging.MessagingTypes.EventCategory;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventGroup;
import com.allaza.AGEphone.Messaging.MessagingTypes.EventType;

import java.security.InvalidParameterException;

/**
 * Class that represents the event type for the ServiceEvent intent. The service sends ServiceEventIntent
 * to the UI when some service-relevant event occurred. The intent type identifies the action string and the event type
 * that happened.
 */

@SuppressLint("FieldGetter")
public class ServiceEventIntent extends Intent
{
    @SuppressWarnings("WeakerAccess")
	protected EventType eventType;

	/**
	 * Initializes the intent object given by the action type.
	 * @param eventType Identifier of the thrown event.
	 */	
	public ServiceEventIntent (EventType eventType)
	{
		// pass action string based on the event type to the base
		super(MessagingTypes.eventTypeToActionString(eventType));
		
		// The field serves lookups on this object. The "eventType" extra carries the type inside
		// the intent and must use the same key that isServiceEventIntent and getEventType read.
		this.eventType = eventType;
		
		// store type as extra attribute, too
		this.putExtra("eventType", eventType);
	}

	public ServiceEventIntent (Intent intent)
	{
		super(intent);

		// Throws InvalidParameterException when the copied intent has no event type, so wrapping
		// an arbitrary intent needs a prior isServiceEventIntent check or a catch.
		eventType = getEventType(intent);
	}

	/**
	 * Returns the event type.
	 * @return The event type stored in this intent.
	 */
	public EventType getEventType()
	{
		return eventType;
	}

	/**
	 * Returns the event group.
	 * @return The event group represented by the event type stored in this intent.
	 */
	public EventGroup getEventGroup(){
		return MessagingTypes.mappingEventTypeToEventGroup.get(eventType);
	}

	/**
	 * Returns the event category.
	 * @return The event category represented by the event type stored in this intent.
	 */
	@SuppressWarnings("unused")
	public EventCategory getEventCategory(){
		return MessagingTypes.mappingEventTypeToEventCategory.get(eventType);
	}
	
	/**
	 * Checks if passed intent contains the event type information.
	 * @param intent Intent object which should be checked whether it represents a ServiceEvent intent.
	 * @return True if passed intent contains event type entry, false otherwise.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isServiceEventIntent(Intent intent)
	{
		// Checks only that the key exists, not its type, so getEventType can still throw for an
		// intent that passes this check.
		return intent.hasExtra("eventType");
	}
	
	/**
	 * Returns the event type contained in the intent. If the event type does not exist, an InvalidParameterException is thrown.
	 * @param intent Intent object which should be checked.
	 * @return Event type that is stored in the passed intent.
	 * @exception InvalidParameterException Exception that is thrown iff the passed intent object does not contain ServiceEvent data (no event type information).
	 */
	public static EventType getEventType(Intent intent) throws InvalidParameterException
	{		
		EventType eventType = null;
		try
		{
			// An extra of another type is treated like a missing one and ends in the exception
			// below.
			eventType = (EventType)intent.getSerializableExtra("eventType");
		}
		catch(ClassCastException castException)
		{
			// do nothing - just assume it is not possible to cast the extra
		}
		
		if(eventType == null)
			throw new java.security.InvalidParameterException("The passed intent is no ServiceEventIntent");
		return eventType;
	}
}
