package com.allaza.AGEphone.Helper;

import android.text.TextUtils;

import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// provides helper methods for handling ISO country codes
public class ISOCountryCodeHelper
{
	// retrieve all country codes by ISO standardization
	public static Set<String> countryCodes = new HashSet<String>(Arrays.asList( Locale.getISOCountries() ));
	
	// fixed identifier to indicate that calls from ANY country are allowed
	public static String ANY_COUNTRY_IDENTIFIER = "ANY";

	// fixed identifier to indicate that calls from NO country are allowed
	public static String NONE_COUNTRY_IDENTIFIER = "NONE";

	// fixed identifier for an undefined country
	public static String UNDEFINED_COUNTRY_IDENTIFIER = "UNDEFINED";
	
	// contains the list of country names which can be chosen by the spinner
	public static LinkedList<String> countryList = new LinkedList<String>();
	
	// contains the list of country names which can be chosen by the spinner (with an appended entry for "undefined")
	public static LinkedList<String> countryListWithBlankEntry = new LinkedList<String>();

	// contains the list of country ISO codes which can be chosen checkboxes (corresponding to countryList)
	public static LinkedList<String> countryISOCodeList = new LinkedList<String>();
	
	// contains the list of country ISO codes which can be chosen checkboxes (with corresponding to countryListWithBlankEntry)
	public static LinkedList<String> countryISOCodeListWithBlankEntry = new LinkedList<String>();

	// static constructor
	static
	{
		// create a hashmap which maps country names to their country code
		Map<String, String> countryToISOCodeMapping = new HashMap<String, String>();
		
		// parse all available locales
		Locale[] availableLocales = Locale.getAvailableLocales();
		// Runs once when the class is first used; all four lists are fixed from then on.
		for (Locale currentLocale : availableLocales)
		{
			// retrieve the ISO country code and the display country name
			String isoCountryCode = currentLocale.getCountry().trim();
			// The display name uses the default locale at class-load time, so the list stays in
			// that language even if the locale later changes.
			String displayCountryName = currentLocale.getDisplayCountry().trim();
			
			// ignore countries which have empty entries
			if (TextUtils.isEmpty(isoCountryCode) || TextUtils.isEmpty(displayCountryName))
				continue;
			
			// create the entry
			String finalEntry = displayCountryName + " (" + isoCountryCode + ")";
			
			// if the entry is not contained yet: save it
			if (!countryToISOCodeMapping.containsKey(finalEntry))
			{
                // Keyed by the combined "Name (CC)" string, so several locales sharing one
                // country, such as two languages for "US", yield a single entry.
                countryToISOCodeMapping.put(finalEntry, isoCountryCode);
                countryList.add(finalEntry);
			}
		}
		
		// sort the available countries
		Collections.sort(countryList);
		
		// parse the entries
		for (String currentEntry : countryList)
		{
			// find the countryISOCode corresponding to this entry
			String countryISOCode = countryToISOCodeMapping.get(currentEntry);
			
			// Every sorted entry was put into the map above, so this check does not fire with the
			// shown code.
			if (countryISOCode == null)
				throw new NullPointerException();
			
			// add the entry to the three lists
			countryISOCodeList.add(countryISOCode);

			// The lists stay index-aligned: position i in countryList and countryISOCodeList names
			// the same country, and the WithBlankEntry lists hold the same entries plus one
			// trailing entry.
			countryListWithBlankEntry.add(currentEntry);
			countryISOCodeListWithBlankEntry.add(countryISOCode);
		}
		
		// add an "undefined" entry
		countryListWithBlankEntry.add(StringFormatter.getString(R.string.other));
		// The trailing entry pairs the R.string.other label with UNDEFINED_COUNTRY_IDENTIFIER,
		// keeping both WithBlankEntry lists the same length.
		countryISOCodeListWithBlankEntry.add(UNDEFINED_COUNTRY_IDENTIFIER);
	}
}
