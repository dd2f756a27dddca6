/*
 * Row holding a template's properties: its type, a float priority, country code strings, resource
 * names for its icon, name and default profile name, and whether users may instantiate it. Its
 * unique key is the template id alone, so a collection holds one properties row per template id.
 * Only the template id and type are required, and the other strings may be null. Unlike the
 * path/value rows, equality and hashing include the row id from the base class along with template
 * id and type, and the remaining fields take no part.
 */
package com.allaza.AGEphone.Settings.Database.Entries;

import com.google.common.base.Objects;

public class TemplatePropertiesDatabaseEntry extends SettingsDatabaseEntry
{
	public static UniqueKey createUniqueKey(final String templateId)
	{	
		// The key has no path part: just a one-element array holding the template id.
		final UniqueKey uniqueKey		=	new UniqueKey(new String[]{templateId});
		
		return uniqueKey;
	}
	
	private final String templateId;
	private final String templateType;
	private final float orderOfPriority;
	private final String availableIsoCountryCodes;
	private final String highlightedIsoCountryCodes;
	private final String templateIconResourceName;
	private final String templateNameResourceName;
	private final String defaultProfileNameResourceName;
	private final boolean canGetInstantiatedByUser;
	
	private final UniqueKey uniqueKey;
	
	public TemplatePropertiesDatabaseEntry(	int id,
											String templateId,
											String templateType,
											float orderOfPriority,
											String availableIsoCountryCodes,
											String highlightedIsoCountryCodes,
											String templateIconResourceName,
											String templateNameResourceName,
											String defaultProfileNameResourceName,
											boolean canGetInstantiatedByUser)
	{
		super(id);
		
		// Only these two are checked. The other strings are stored as given and their getters may
		// return null.
		if(	(templateId == null)
			|| (templateType == null))
		{
			throw new NullPointerException();
		}
		
		this.templateId							=	templateId;
		this.templateType						=	templateType;
		this.orderOfPriority					=	orderOfPriority;
		this.availableIsoCountryCodes			=	availableIsoCountryCodes;
		this.highlightedIsoCountryCodes			=	highlightedIsoCountryCodes;
		this.templateIconResourceName			=	templateIconResourceName;
		this.templateNameResourceName			=	templateNameResourceName;
		this.defaultProfileNameResourceName		=	defaultProfileNameResourceName;
		this.canGetInstantiatedByUser			=	canGetInstantiatedByUser;
		
		this.uniqueKey			=	createUniqueKey(this.templateId);
	}

	@Override
	public int hashCode()
	{
		// Includes super.hashCode(), which is the row id, so rows with equal template id and type
		// but different ids usually hash differently.
		return super.hashCode() * 31 
								+ Objects.hashCode(	templateId,
													templateType);
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean result	=	true;
		
		if (this == obj)
		{
			result = true;
		}
		else
		{
			if (	(obj == null)
					|| (getClass() != obj.getClass()))
			{
				result = false;
			}
			else if (!super.equals(obj))
			{
				result = false;
			}
			else
			{
				final
				TemplatePropertiesDatabaseEntry other = (TemplatePropertiesDatabaseEntry) obj;
				
				// Priority, country codes, resource names and the instantiation flag are not
				// compared, so rows that differ only in those count as equal.
				if (	!Objects.equal(templateId, other.templateId)
						|| !Objects.equal(templateType, other.templateType))
				{
					result = false;
				}
			}
		}
		
		return result;
	}

	public String getTemplateId()
	{
		return templateId;
	}

	public String getTemplateType()
	{
		return templateType;
	}

	public float getOrderOfPriority()
	{
		return orderOfPriority;
	}

	public String getAvailableIsoCountryCodes() 
	{
		return availableIsoCountryCodes;
	}

	public String getHighlightedIsoCountryCodes()
	{
		return highlightedIsoCountryCodes;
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

	@Override
	public UniqueKey getUniqueKey()
	{
		return uniqueKey;
	}
}
