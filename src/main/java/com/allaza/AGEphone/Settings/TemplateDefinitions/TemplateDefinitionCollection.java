/*
 * Registry of template definitions keyed by template id, rejecting duplicate ids and counting both
 * templates and the settings inside them.
 */
package com.allaza.AGEphone.Settings.TemplateDefinitions;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplateDefinitionCollection implements Iterable<TemplateDefinition>
{
	private Map<String, TemplateDefinition> templates = new HashMap<String, TemplateDefinition>();
	
	public void addTemplateDefinition(TemplateDefinition templateDefinition)
	{
		String templateId = templateDefinition.getTemplateId();
		// A second template with the same id throws instead of replacing the first.
		if(templates.containsKey(templateId))
		{
			throw new RuntimeException(String.format("Template id (%s) is defined multiple times", templateId));
		}
		
		templates.put(templateId, templateDefinition);
	}
	
	public int size()
	{
		return templates.size();
	}
	
	public boolean isEmpty()
	{
		return templates.isEmpty();
	}
	
	public int totalSize()
	{
		// Sums the setting counts of all templates; for example templates with 3 and 5 settings
		// give 8, while size would give 2.
		int totalSize = 0;
		for (Map.Entry<String,TemplateDefinition> template : templates.entrySet())
		{
			totalSize += template.getValue().size();
		}
		
		return totalSize;
	}
	
	public TemplateDefinition get(String templateId)
	{
		// Returns null for an unknown id.
		return templates.get(templateId);
	}

	@Override
	public Iterator<TemplateDefinition> iterator()
	{
		return new UnmodifiableIterator<TemplateDefinition>(templates.values().iterator());
	}
}
