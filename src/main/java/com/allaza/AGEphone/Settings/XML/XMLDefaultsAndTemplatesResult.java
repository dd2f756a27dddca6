/*
 * Carries the two results of one XML read, the global default values and the template definitions,
 * from the parser to its caller; both are stored as passed and returned unchanged.
 */
package com.allaza.AGEphone.Settings.XML;

import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;

/**
 * Holds the global default values and the template definitions read from XML.
 */
public class XMLDefaultsAndTemplatesResult
{
	private final GlobalDefaultValueCollection globalDefaultValues;
	private final TemplateDefinitionCollection templateDefinitions;

	public XMLDefaultsAndTemplatesResult(GlobalDefaultValueCollection globalDefaultValues, TemplateDefinitionCollection templateDefinitions)
	{
		this.globalDefaultValues = globalDefaultValues;
		this.templateDefinitions = templateDefinitions;
	}

	public GlobalDefaultValueCollection getGlobalDefaultValues()
	{
		return globalDefaultValues;
	}

	public TemplateDefinitionCollection getTemplateDefinitions()
	{
		return templateDefinitions;
	}
}
