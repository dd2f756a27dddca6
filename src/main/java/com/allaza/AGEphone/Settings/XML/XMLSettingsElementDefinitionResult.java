/*
 * Wraps the element definition collection from one XML parse so it can be returned as a result
 * object; the getter returns the instance that was passed in.
 */
package com.allaza.AGEphone.Settings.XML;

import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinitionCollection;

/**
 * Holds the settings element definitions read from XML.
 */
public class XMLSettingsElementDefinitionResult
{
	private final SettingsElementDefinitionCollection settingsElementDefinitions;

	public XMLSettingsElementDefinitionResult(SettingsElementDefinitionCollection settingsElementDefinitions)
	{
		this.settingsElementDefinitions = settingsElementDefinitions;
	}

	public SettingsElementDefinitionCollection getSettingsElementDefinitions()
	{
		return settingsElementDefinitions;
	}
}
