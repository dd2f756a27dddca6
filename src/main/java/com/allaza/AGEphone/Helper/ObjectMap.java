/*
 * Wraps a map from keys to untyped values and reads Boolean, Integer or String values from it.
 * Each getter returns the caller's default and logs a warning when the key is absent, maps to
 * null, or holds a value of another type.
 */
package com.allaza.AGEphone.Helper;

import java.util.HashMap;
import java.util.Map;

public class ObjectMap<Key>
{

	private static final String LOG_TAG = "ObjectMap";

	private final Map<Key, Object> map;

	public ObjectMap()
	{
		this.map = new HashMap<>();
	}
	
	public ObjectMap(Map<Key, Object> map)
	{
		// A null map becomes an empty HashMap, so the getters never need to null-check the field.
		if( map == null )
		{
			this.map = new HashMap<>();
		}
		else
		{
			// The given map is kept by reference, not copied, so later changes to it show through
			// the getters.
			this.map = map;
		}
	}
	
	public boolean getBooleanValue(Key key, boolean defaultValue)
	{
		Object result = map.get(key);
		
		// A key mapped to null is treated like a missing key, because get returns null for both.
		if( result == null )
		{
			ManagedLog.w(LOG_TAG, "getBooleanValue() Key \"" + key + "\" not found. Using default value " + defaultValue);
		}
		else if( !(result instanceof Boolean) )
		{
			ManagedLog.w(LOG_TAG, "getBooleanValue() Object at key \"" + key + "\" is not of type Boolean. Using default value " + defaultValue);
		}
		else
		{
			Boolean booleanResult = (Boolean)result;
			return booleanResult;
		}
		
		return defaultValue;
	}
	
	public int getIntegerValue(Key key, int defaultValue)
	{
		Object result = map.get(key);
		
		if( result == null )
		{
			ManagedLog.w(LOG_TAG, "getIntegerValue() Key \"" + key + "\" not found. Using default value " + defaultValue);
		}
		else if( !(result instanceof Integer) )
		{
			ManagedLog.w(LOG_TAG, "getIntegerValue() Object at key \"" + key + "\" is not of type Integer. Using default value " + defaultValue);
		}
		else
		{
			Integer integerResult = (Integer)result;
			return integerResult;
		}
		
		return defaultValue;
	}
	
	public String getStringValue(Key key, String defaultValue)
	{
		Object result = map.get(key);
		
		if( result == null )
		{
			ManagedLog.w(LOG_TAG, "getStringValue() Key \"" + key + "\" not found. Using default value " + defaultValue);
		}
		else if( !(result instanceof String) )
		{
			ManagedLog.w(LOG_TAG, "getStringValue() Object at key \"" + key + "\" is not of type String. Using default value " + defaultValue);
		}
		else
		{
			String stringResult = (String)result;
			return stringResult;
		}
		
		return defaultValue;
	}
	
}
