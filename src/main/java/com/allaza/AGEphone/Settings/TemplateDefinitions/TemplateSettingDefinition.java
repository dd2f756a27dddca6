/*
 * Pairs an indexed setting path with its default value as a string; both are required, and a null
 * in either one throws before anything is stored.
 */
package com.allaza.AGEphone.Settings.TemplateDefinitions;

import com.allaza.AGEphone.Settings.Path.IndexedPath;

public class TemplateSettingDefinition
{
	private IndexedPath path;
	private String defaultValue;
	
	public TemplateSettingDefinition(IndexedPath path, String defaultValue)
	{
		if(path == null || defaultValue == null)
		{
			throw new NullPointerException();
		}
		
		this.path = path;
		this.defaultValue = defaultValue;
	}

	public IndexedPath getPath()
	{
		return path;
	}
	public String getDefaultValue()
	{
		return defaultValue;
	}
}
