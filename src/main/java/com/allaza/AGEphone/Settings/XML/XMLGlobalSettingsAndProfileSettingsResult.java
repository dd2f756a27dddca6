/*
 * Carries the global collection and the profile collection that ThirdPartySettingsParser produces
 * from one parse; the getters return the same instances that were passed in.
 */
package com.allaza.AGEphone.Settings.XML;

/**
 * Holds the global and the profile settings read from a third party settings XML.
 */
public class XMLGlobalSettingsAndProfileSettingsResult
{
	private final ThirdPartySettingsParser.ThirdPartyGlobalSettingsCollection globalValues;
	private final ThirdPartySettingsParser.ThirdPartyProfileSettingsCollection profileValues;

	public XMLGlobalSettingsAndProfileSettingsResult(ThirdPartySettingsParser.ThirdPartyGlobalSettingsCollection globalValues, ThirdPartySettingsParser.ThirdPartyProfileSettingsCollection profileValues)
	{
		this.globalValues = globalValues;
		this.profileValues = profileValues;
	}

	public ThirdPartySettingsParser.ThirdPartyGlobalSettingsCollection getGlobalValues()
	{
		return globalValues;
	}

	public ThirdPartySettingsParser.ThirdPartyProfileSettingsCollection getProfileValues()
	{
		return profileValues;
	}
}
