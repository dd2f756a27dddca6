/*
 * Groups setting definitions by template id, each template holding one definition per indexed
 * path, and keeps a running count of definitions across all templates. The inner map for a
 * template is created on its first setting. Strict adds throw SettingConsistencyException on a
 * repeated path, while add-or-replace overwrites; either way size counts each path once per
 * template.
 */
package com.allaza.AGEphone.Settings.TemplateDefinitions;

import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.IndexedPath;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TemplateSettingDefinitionCollection
{
	private Map<String, Map<IndexedPath, TemplateSettingDefinition>> data = new HashMap<String, Map<IndexedPath, TemplateSettingDefinition>>();
	/**
	 * Total definitions across all templates, raised only when a path is new for its template, so
	 * size and isEmpty need no traversal.
	 */
	private int size = 0;
	
	public void addTemplateSetting(String templateId, IndexedPath indexedPath, String value) throws Exceptions.SettingConsistencyException
	{
		TemplateSettingDefinition templateSetting = new TemplateSettingDefinition(indexedPath, value);
		addTemplateSetting(templateId, templateSetting);
	}
	public void addTemplateSetting(String templateId, TemplateSettingDefinition templateSetting) throws Exceptions.SettingConsistencyException
	{
		IndexedPath indexedPath = templateSetting.getPath();
		Map<IndexedPath, TemplateSettingDefinition> templateSettings = data.get(templateId);
		if(templateSettings == null)
		{
			templateSettings = new HashMap<IndexedPath, TemplateSettingDefinition>();
			data.put(templateId, templateSettings);
		}
		
		if(templateSettings.containsKey(indexedPath))
		{
			String basicMessage = "Template setting already exists";
			String internalMessage = String.format("%s (%s)", basicMessage, indexedPath.getPathAsString());
			
			throw new Exceptions.SettingConsistencyException(basicMessage, internalMessage);
		}
		
		// The containsKey check above means put finds no earlier entry here, so size grows by one.
		if(templateSettings.put(indexedPath, templateSetting) == null)
		{
			size++;
		}
	}
	public void addOrReplaceTemplateSetting(String templateId, IndexedPath indexedPath, String value)
	{
		TemplateSettingDefinition templateSetting = new TemplateSettingDefinition(indexedPath, value);
		addOrReplaceTemplateSetting(templateId, templateSetting);
	}
	public void addOrReplaceTemplateSetting(String templateId, TemplateSettingDefinition templateSetting)
	{
		IndexedPath indexedPath = templateSetting.getPath();
		Map<IndexedPath, TemplateSettingDefinition> templateSettings = data.get(templateId);
		if(templateSettings == null)
		{
			templateSettings = new HashMap<IndexedPath, TemplateSettingDefinition>();
			data.put(templateId, templateSettings);
		}
		
		// Replacing keeps size unchanged: adding path A to template T twice leaves size at 1.
		if(templateSettings.put(indexedPath, templateSetting) == null)
		{
			size++;
		}
	}
	
	public Set<String> getTemplateIds()
	{
		// A read-only view of the live key set, so templates added later show through.
		return Collections.unmodifiableSet(data.keySet());
	}
	
	public Collection<TemplateSettingDefinition> getTemplateSettings(String templateId)
	{
		// An unknown templateId makes data.get return null, so the call throws
		// NullPointerException.
		return Collections.unmodifiableCollection(data.get(templateId).values());
	}
	
	public int size()
	{
		return size;
	}
	
	public boolean isEmpty()
	{
		return size == 0;
	}
}
