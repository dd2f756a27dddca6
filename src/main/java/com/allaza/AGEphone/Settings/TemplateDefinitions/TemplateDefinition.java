/*
 * Describes one settings template: its metadata (type, id, priority, country lists, resource
 * names, whether users may instantiate it) plus a map of setting definitions keyed by their
 * indexed path. Metadata is fixed at construction, while the setting map is filled afterwards
 * through the add, replace and remove methods. Three constructors cover an id-only placeholder,
 * strict creation that throws on missing values, and lenient creation that records missing values
 * in isValid instead of failing. Lookup by path throws for unknown paths, so callers can test with
 * containsEntry first.
 */
package com.allaza.AGEphone.Settings.TemplateDefinitions;

import com.allaza.AGEphone.Helper.UnmodifiableIterator;
import com.allaza.AGEphone.Settings.Path.IndexedPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplateDefinition implements Iterable<TemplateSettingDefinition>
{
	/**
	 * One definition per path; addSettingDefinition refuses a second one for the same path while
	 * addOrReplaceSettingDefinition overwrites it.
	 */
	private Map<IndexedPath, TemplateSettingDefinition> data = new HashMap<IndexedPath, TemplateSettingDefinition>();
	
	/**
	 * False for the id-only constructor and for the lenient constructor when any required string
	 * is null; true otherwise.
	 */
	private final boolean isValid; 
	
	private final String templateId;
	private final String templateType;
	private final float orderOfPriority;
	private final String availableCountries;
	private final String highlightedCountries;
	private final String templateIconResourceName;
	private final String templateNameResourceName;
	private final String defaultProfileNameResourceName;
	private final boolean canGetInstantiatedByUser;
	
	/**
	 * Placeholder with only an id: every other string is null, priority is 0 and user
	 * instantiation is off. templateId itself is not checked, so it may be null.
	 */
	public TemplateDefinition(String templateId)
	{
		isValid = false;
		
		this.templateId = templateId;
		
		this.templateType = null;
		this.orderOfPriority = 0;
		this.availableCountries = null;
		this.highlightedCountries = null;
		this.templateIconResourceName = null;
		this.templateNameResourceName = null;
		this.defaultProfileNameResourceName = null;
		this.canGetInstantiatedByUser = false;
	}
	
	public TemplateDefinition(String templateType, String templateId, float orderOfPriority, String availableCountries, String highlightedCountries, String templateIconResourceName, String templateNameResourceName, String defaultProfileNameResourceName, boolean canGetInstantiatedByUser)
	{
		// highlightedCountries is not checked here and may be null, unlike in the strict branch of
		// the ten-argument constructor.
		if(templateType == null) throw new NullPointerException();
		if(templateId == null) throw new NullPointerException();
		if(availableCountries == null) throw new NullPointerException();
		if(templateIconResourceName == null) throw new NullPointerException();
		if(templateNameResourceName == null) throw new NullPointerException();
		if(defaultProfileNameResourceName == null) throw new NullPointerException();
		
		this.templateType = templateType;
		this.templateId = templateId;
		this.orderOfPriority = orderOfPriority;
		this.availableCountries = availableCountries;
		this.highlightedCountries = highlightedCountries;
		this.templateIconResourceName = templateIconResourceName;
		this.templateNameResourceName = templateNameResourceName;
		this.defaultProfileNameResourceName = defaultProfileNameResourceName;
		this.canGetInstantiatedByUser = canGetInstantiatedByUser;
		
		this.isValid = true;
	}
	
	public TemplateDefinition(String templateType, String templateId, float orderOfPriority, String availableCountries, String highlightedCountries, String templateIconResourceName, String templateNameResourceName, String defaultProfileNameResourceName, boolean canGetInstantiatedByUser, boolean allowNullPointers)
	{
		boolean isValid = true;
		
		// With allowNullPointers true every null is stored as is and only clears isValid; for
		// example a null availableCountries yields a definition whose getter returns null and
		// whose isValid is false. With false, any null throws before a field is set.
		if(allowNullPointers)
		{
			if(templateType == null) isValid = false;
			if(templateId == null) isValid = false;
			if(availableCountries == null) isValid = false;
			if(highlightedCountries == null) isValid = false;
			if(templateIconResourceName == null) isValid = false;
			if(templateNameResourceName == null) isValid = false;
			if(defaultProfileNameResourceName == null) isValid = false;
		}
		else
		{
			if(templateType == null) throw new NullPointerException();
			if(templateId == null) throw new NullPointerException();
			if(availableCountries == null) throw new NullPointerException();
			if(highlightedCountries == null) throw new NullPointerException();
			if(templateIconResourceName == null) throw new NullPointerException();
			if(templateNameResourceName == null) throw new NullPointerException();
			if(defaultProfileNameResourceName == null) throw new NullPointerException();
		}
		
		this.templateType = templateType;
		this.templateId = templateId;
		this.orderOfPriority = orderOfPriority;
		this.availableCountries = availableCountries;
		this.highlightedCountries = highlightedCountries;
		this.templateIconResourceName = templateIconResourceName;
		this.templateNameResourceName = templateNameResourceName;
		this.defaultProfileNameResourceName = defaultProfileNameResourceName;
		this.canGetInstantiatedByUser = canGetInstantiatedByUser;
		
		// The local flag shadows the final field, which can be assigned only once, so the field is
		// set here from the local after all checks.
		this.isValid = isValid;
	}	

	public void addSettingDefinition(TemplateSettingDefinition settingDefinition)
	{
		IndexedPath path = settingDefinition.getPath();
		// A repeated path throws instead of silently replacing the earlier definition.
		if(data.containsKey(path))
		{
			throw new RuntimeException(String.format("Template setting path (%s) defined multiple times", path));
		}
		data.put(path, settingDefinition);
	}
	
	public void addOrReplaceSettingDefinition(TemplateSettingDefinition settingDefinition)
	{
		IndexedPath path = settingDefinition.getPath();
		data.put(path, settingDefinition);
	}
	
	public TemplateSettingDefinition getSettingDefinition(IndexedPath path)
	{
		// Unknown paths throw a RuntimeException naming the path rather than returning null.
		TemplateSettingDefinition result = data.get(path);
		if(result == null)
		{
			throw new RuntimeException(String.format("Requested setting path (%s) is unknown", path));
		}
		return result;
	}
	
	public TemplateSettingDefinition removeSettingDefinition(IndexedPath path)
	{
		// Returns the removed definition, or null when the path was absent.
		return data.remove(path);
	}
	
	public int size()
	{
		return data.size();
	}
	
	public boolean containsEntry(IndexedPath path)
	{
		return data.containsKey(path);
	}

	@Override
	public Iterator<TemplateSettingDefinition> iterator()
	{
		// Values come in HashMap order, which follows neither insertion order nor path order.
		return new UnmodifiableIterator<TemplateSettingDefinition>(data.values().iterator());
	}

	public String getTemplateType()
	{
		return templateType;
	}
	public String getTemplateId()
	{
		return templateId;
	}
	public float getOrderOfPriority()
	{
		return orderOfPriority;
	}
	public String getAvailableCountries()
	{
		return availableCountries;
	}
	public String getHighlightedCountries()
	{
		return highlightedCountries;
	}
	public String getTemplateIconResourceName()
	{
		return templateIconResourceName;
	}
	public String getTemplateNameResourceName()
	{
		return templateNameResourceName;
	}
	public String getDefaultProfileNameResourceName()
	{
		return defaultProfileNameResourceName;
	}
	public boolean canGetInstantiatedByUser()
	{
		return canGetInstantiatedByUser;
	}
}
