/*
 * Holds a list of initial profile definitions, each pairing a profile name with a template
 * identifier; the constructor keeps the given list reference and the getter returns it.
 */
package com.allaza.AGEphone.Settings.XML;

import java.util.List;

public class XMLInitialProfileDefinitionsResult
{
	public XMLInitialProfileDefinitionsResult(List<XMLInitialProfileDefinition> initialProfileDefinitions)
	{
        this.initialProfileDefinitions = initialProfileDefinitions;
	}

    private List<XMLInitialProfileDefinition> initialProfileDefinitions;

	public List<XMLInitialProfileDefinition> getInitialProfileDefinitions()
	{
		return initialProfileDefinitions;
	}

	public static class XMLInitialProfileDefinition
	{
		public String profileName;
		public String templateId;
	}
}
