package com.allaza.AGEphone.Helper;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Decides whether profiles are inside their preferred network, whether a profile's "register
 * account only in preferred network" setting blocks its use, and which profile should become
 * current. Every settings read error is reported as a bug and then read as false, so no method
 * here throws for a settings failure.
 */
public class NetworkProfileInteraction
{
	public static final String LOG_FUNCTIONALITY_TAG = "NETWORK_PROFILE_INTERACTION";
	private static final String LOG_TAG = "NetworkProfileInteraction";

	/**
	 * Returns currently activeProfile is inside their preferred network.
	 * @return Returns true if current profile is inside of its preferred network.
	 */
	public static boolean isCurrentProfileInPreferredNetwork()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking if current profile is in preferred network");
		
		// Check if a profile exists:
		if( !isProfileAvailable() )
		{
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "No profile, therefore not in preferred network");
			return false;
		}
		
		boolean result = isCurrentProfileInPreferredNetworkInternal();
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Result: %b", result);
		return result;
	}

	/**
	 * Checks if the current profiles is currently inside
	 * its preferred network without performing any checks.
	 * @return True if the current profile is in its preferred network.
	 */
	private static boolean isCurrentProfileInPreferredNetworkInternal()
	{
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		ProfileUniqueIdentifier activeProfileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

		return isProfileInPreferredNetworkInternal(activeProfileUniqueId);
	}

	/**
	 * Checks if a specific profile is currently inside
	 * its preferred network without performing any checks.
	 * @return True if the specified profile is in its preferred network.
	 */
	private static boolean isProfileInPreferredNetworkInternal(ProfileUniqueIdentifier profileUniqueId)
	{
		// Enumerates live connections on every call. Code that checks many profiles uses the
		// overload with a shared list instead.
		List<NetworkConnection> connections = NetworkConnection.enumerateNetworkConnections();

		return isProfileInPreferredNetworkInternal(profileUniqueId, connections);
	}

	/**
	 * Checks if a specific profile is currently inside
	 * its preferred network without performing any checks.
	 * @return True if the specified profile is in its preferred network.
	 */
	private static boolean isProfileInPreferredNetworkInternal(ProfileUniqueIdentifier profileUniqueId,
															   List<NetworkConnection> connections)
	{
		boolean isDesiredNetworkTypeAvailable = false;

		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		try
		{
			// Get desired network setting:
			boolean useMobileNetwork = settingsAccessor.readProfileBooleanValue(profileUniqueId,
					SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK);
			boolean useWifiNetwork = settingsAccessor.readProfileBooleanValue(profileUniqueId,
					SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK);
			boolean useSpecificWifiAccessPoints = settingsAccessor.readProfileBooleanValue(profileUniqueId,
					SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_USE_SPECIFIC_WIFI_ACCESS_POINTS);

			// Build a list of preferred Wi-Fi access points:
			Set<String> specificWifiAccessPoints = null;
			if (useWifiNetwork && useSpecificWifiAccessPoints)
			{
				// The access point list is read only when Wi-Fi use and the specific-access-point
				// restriction are both on. Otherwise null is passed on, and duplicates in the
				// stored list collapse in the set.
				specificWifiAccessPoints = new HashSet<>(settingsAccessor.readProfileStringList(profileUniqueId,
						SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_SPECIFIC_WIFI_ACCESS_POINTS_LIST));
			}

			// Check if desired network is available:
			NetworkConnection.DesiredNetworkTypeAnalysisResult result =
					NetworkConnection.analyzePreferredNetworkTypeStatus(connections,
							useMobileNetwork, useWifiNetwork, useSpecificWifiAccessPoints,
							specificWifiAccessPoints);

			isDesiredNetworkTypeAvailable = result.isDesiredNetworkTypeAvailable;
		} catch (SettingBaseException e)
		{
			// A settings read failure counts as "not in preferred network". Callers that lock
			// usage will then lock it.
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
			isDesiredNetworkTypeAvailable = false;
		}

		return isDesiredNetworkTypeAvailable;
	}

	/**
	 * Returns whether the given profile wants to switch to itself when going into its preferred network.
	 * @return Returns true if the profile wants to activate itself when going into its preferred network.
	 */
	private static boolean switchToProfileIfInPreferredNetworkInternal(ProfileUniqueIdentifier profileUniqueId)
	{
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		boolean shouldSwitchToProfileWhenEnteringPreferredNetwork = false;

		try
		{
			// Defaults to false when the flag cannot be read, so that profile is never switched to
			// automatically.
			shouldSwitchToProfileWhenEnteringPreferredNetwork = settingsAccessor.readProfileBooleanValue(
					profileUniqueId,
					SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_SWITCH_TO_PROFILE_WHEN_ENTERING_PREFERRED_NETWORK
			);
		} catch (SettingBaseException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}

		return shouldSwitchToProfileWhenEnteringPreferredNetwork;
	}
	
	/**
	 * @return Returns true if "register account only in preferred network" is selected for the current profile.
	 */
	public static boolean isCurrentProfileLockingUsageOutsidePreferredNetwork()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking if current profile should not be used when not in preferred network");
		
		// Check if a profile exists:
		if( !isProfileAvailable() )
		{
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "No profile, therefore not locking usage");
			return false;
		}
		
		boolean result = isCurrentProfileLockingUsageOutsidePreferredNetworkInternal();
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Result: %b", result);
		return result;
	}
	
	/**
	 * Checks if "register account only in preferred network" is selected without performing any checks.
	 * @return Returns true if "register account only in preferred network" is selected.
	 */
	private static boolean isCurrentProfileLockingUsageOutsidePreferredNetworkInternal()
	{
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		
		// Check if "register account only in preferred network" is selected:
		boolean registerAccountOnlyInPreferredNetwork = false;
		try
		{
			// Reads the current profile implicitly, unlike the overload below that takes an id.
			// This keeps it consistent with the availability check done on the current profile.
			registerAccountOnlyInPreferredNetwork = settingsAccessor.readCurrentProfileBooleanValue(SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK);
		} catch (SettingBaseException e)
		{
			// assume false
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}
		return registerAccountOnlyInPreferredNetwork;
	}

	/**
	 * Checks if the profile locks its usage when not in its preferred network.
	 */
	private static boolean isProfileLockingUsageOutsidePreferredNetworkInternal(ProfileUniqueIdentifier profileUniqueId)
	{
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		boolean registerAccountOnlyInPreferredNetwork = false;
		try
		{
			registerAccountOnlyInPreferredNetwork = settingsAccessor.readProfileBooleanValue(profileUniqueId,
					SettingPaths.ProfileSettingPath.NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK);
		} catch (SettingBaseException e)
		{
			// assume false
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}
		return registerAccountOnlyInPreferredNetwork;
	}
	
	/**
	 * Verifies whether register and dial are locked because
	 * their currently active profile is outside their desired network and
	 * "register account only in preferred network" is selected.
	 * @return Returns true if "register account only in preferred network" is selected and the desired network type is not held.
	 */
	public static boolean isCurrentProfileUsageLockedBecauseOutsidePreferredNetwork()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking if current profile should not be used because not in preferred network");

		// Stays false when there is no profile or no restriction, so usage is never locked without
		// an explicit setting.
		boolean result = false;

		// Check if a profile exists:
		if( !isProfileAvailable() )
		{
			// If there is no profile then there
			// are no guidelines to block usage.
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "No profile, therefore not locking usage");
		}
		else if( isCurrentProfileLockingUsageOutsidePreferredNetworkInternal() )
		{
			// Profile is locking usage, so check
			// if it is in its preferred network:
			if( isCurrentProfileInPreferredNetworkInternal() )
			{
				// Not locking since profile is in its preferred network:
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Current profile is in preferred network");
			}
			else
			{
				// Profile is not in its preferred network so usage will be locked:
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Current profile is not in preferred network, usage should be locked");

				// Locks only when both conditions hold: the restriction is enabled and the
				// preferred network is absent.
				result = true;
			}
		}
		else
		{
			// Profile does not wish to lock function anyway, so nothing to do:
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Current profile does not lock usage outside of preferred network");
		}

		return result;
	}

	/**
	 * Verifies whether register and dial are locked because
	 * the profile is outside the desired network and
	 * "register account only in preferred network" is selected.
	 * @return Returns true if "register account only in preferred network" is selected and the desired network type is not held.
	 */
	public static boolean isProfileUsageLockedBecauseOutsidePreferredNetwork(ProfileUniqueIdentifier profileUniqueId)
	{
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking if profile should not be used because not in preferred network (%s)", profileUniqueId);

		boolean result = false;

		// Unlike the current-profile variant, this does no availability check, so the caller must
		// pass a valid existing profile id.
		if( isProfileLockingUsageOutsidePreferredNetworkInternal(profileUniqueId) )
		{
			// Profile is locking usage, so check
			// if it is in its preferred network:
			if( isProfileInPreferredNetworkInternal(profileUniqueId) )
			{
				// Not locking since profile is in its preferred network:
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile is in preferred network");
			}
			else
			{
				// Profile is not in its preferred network so usage will be locked:
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile is not in preferred network, usage should be locked");

				result = true;
			}
		}
		else
		{
			// Profile does not wish to lock function anyway, so nothing to do:
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile does not lock usage outside of preferred network");
		}

		return result;
	}

	/**
	 * Returns true if a valid current profile is set.
	 * @return Returns true if a valid current profile is set.
	 */
	private static boolean isProfileAvailable()
	{
		boolean result = false;
		
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		
		try
		{
			// Availability is decided from the global current profile setting. A missing, null or
			// invalid id counts as no profile.
			ProfileUniqueIdentifier activeProfileUniqueID = ProfileUniqueIdentifier.get(settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.CURRENT_PROFILE));
			
			// check if an active profile id is set:
			if( activeProfileUniqueID != null && activeProfileUniqueID != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID )
			{
				result = true;
			}
		}
		catch( SettingBaseException e )
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}
		
		return result;
	}
	
	/**
	 *  Switches to the profile if it wants to switch and is in its preferred network.
	 *  @return Returns true if profile wants to switch and is in its preferred network.
	 */
	public static boolean switchProfileToMatchingPreferredNetworkIfApplicable()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Trying to switch to a profile in preferred network");
		
		boolean profileChangeWillHappenResult = false;

		ProfileUniqueIdentifier profileUniqueIdToSwitchTo = getProfileUniqueIdentifierWithMatchingPreferredNetworkOrNull();
		if(profileUniqueIdToSwitchTo != null)
		{
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile to switch to found: %s", profileUniqueIdToSwitchTo);
			
			// Switch to profile:
			
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			// Writing the profile that is already current is skipped, so the method returns false
			// when no change would happen.
			if( profileUniqueIdToSwitchTo != settingsAccessor.readCurrentProfileUniqueId() )
			{
				// Switch through updating the global settings:
				try
				{
					GlobalSettings.GlobalSettingsUpdateCollection updateCollection = new GlobalSettings.GlobalSettingsUpdateCollection();
					updateCollection.addGlobalSettingUpdate(
							settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE),
							profileUniqueIdToSwitchTo.toString());
					// The write is synchronous, so the result below is true only after the update
					// has been applied without an exception. A failed write leaves the result
					// false.
					settingsAccessor.writeSettingRegularValuesSynchronous(updateCollection, null);
				
					profileChangeWillHappenResult = true;
				} catch (SettingBaseException e)
				{
					ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
				}
			}
			else
			{
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile to switch to is already active");
			}
		}
		else
		{
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "No profile to switch to found");
		}
		
		return profileChangeWillHappenResult;
	}
	
	/**
	 *  Checks if switching to the profile if it wants to switch and is in its preferred network would result in a change.
	 *  @return Returns true if there is a profile that wants to switch and is in its preferred network.
	 */
	public static boolean canSwitchToProfileWithMatchingPreferredNetwork()
	{
		ProfileUniqueIdentifier profileUniqueIdToSwitchTo = getProfileUniqueIdentifierWithMatchingPreferredNetworkOrNull();

		boolean canSwitchToProfileWithMatchingPreferredNetwork = false;
		if(profileUniqueIdToSwitchTo != null)
		{
			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			// Uses the same rule as the switch method but writes nothing, so both agree on whether
			// a change would happen.
			if( profileUniqueIdToSwitchTo != settingsAccessor.readCurrentProfileUniqueId() )
			{
				canSwitchToProfileWithMatchingPreferredNetwork = true;
			}
			else
			{
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile to switch to would already be active");
			}
		}

		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Can switch to a profile with matching preferred network: %b", canSwitchToProfileWithMatchingPreferredNetwork);
		
		return canSwitchToProfileWithMatchingPreferredNetwork;
	}

	/**
	 * Returns a profile that is in its preferred network, taking into account the preferred network specifications.
	 * Returns null, if no profile in preferred network was found.
	 */
	public static ProfileUniqueIdentifier getProfileUniqueIdentifierWithMatchingPreferredNetworkOrNull()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Trying to find a profile that is inside its preferred network");

		ProfileUniqueIdentifier profileUniqueIdToSwitchTo = null;

		// With no current profile nothing is searched, even if other profiles exist.
		if( !isProfileAvailable() )
		{
			// No profile to switch to
			ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "No profile");
		}
		else
		{
			// There is an existing profile,
			// determine its network connections now:
			List<NetworkConnection> connections = NetworkConnection.enumerateNetworkConnections();

			// Get all Wi-Fi connections:
			List<NetworkConnection> wifiConnections = new LinkedList<>();
			for( NetworkConnection connection : connections )
			{
				if( connection.getNetworkType() == NetworkConnection.NetworkType.WIFI )
				{
					wifiConnections.add(connection);
				}
			}

			LinkedList<ProfileUniqueIdentifier> matchingProfileUniqueIds = getAllProfileUniqueIdentifiersWithMatchingPreferredNetwork(connections);

			if( !matchingProfileUniqueIds.isEmpty() )
			{
				// Wi-Fi matches take priority. If any matching profile still matches when only the
				// Wi-Fi connections are checked, it wins. Otherwise the first matching profile is
				// used. Example: existing profiles A then B, both match with Wi-Fi and mobile up,
				// but only B matches on Wi-Fi alone; B is chosen even though A comes first.
				if( !wifiConnections.isEmpty() )
				{
					ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking if profile with matching wifi network exists");
					// Every id here already passed the switch flag check, so this overload rereads
					// that flag only as a side effect; what changes is the narrower Wi-Fi-only
					// connection list.
					profileUniqueIdToSwitchTo = getProfileUniqueIdentifierWithMatchingPreferredNetworkOrNull(
							matchingProfileUniqueIds,
							wifiConnections
					);
				}
				if(profileUniqueIdToSwitchTo == null)
				{
					// The list is non-empty at this point, so getFirst cannot throw.
					profileUniqueIdToSwitchTo = matchingProfileUniqueIds.getFirst();
				}
			}

			if(profileUniqueIdToSwitchTo != null)
			{
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG,
						"Found a profile that is inside its preferred network (%s)", profileUniqueIdToSwitchTo);
			}
			else
			{
				ManagedLog.dTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG,
						"No profile that is inside its preferred network found");
			}
		}

		return profileUniqueIdToSwitchTo;
	}

	/**
	 * Returns the first profile inside its preferred network
	 * or null if none was found.
	 */
	private static ProfileUniqueIdentifier getProfileUniqueIdentifierWithMatchingPreferredNetworkOrNull(
			List<ProfileUniqueIdentifier> existingProfileUniqueIds,
			List<NetworkConnection> connections)
	{
		ProfileUniqueIdentifier profileUniqueIdToSwitchTo = null;

		// Search the given profiles to find one that
		// wants to switch to itself and is inside of its preferred network:
		for( ProfileUniqueIdentifier profileUniqueId : existingProfileUniqueIds )
		{
			// Check if profile wants to activate itself:
			ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking profile: %s", profileUniqueId);
			if( switchToProfileIfInPreferredNetworkInternal(profileUniqueId) )
			{
				// Profile wants to activate itself, so check if it is in its preferred network:
				if( isProfileInPreferredNetworkInternal(profileUniqueId, connections) )
				{
					ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile is in preferred network, profile to switch to found");

					// We found a profile that we can switch to,
					// so store its id and leave the search:
					profileUniqueIdToSwitchTo = profileUniqueId;
					// The first match in list order wins, so reordering the input changes the
					// chosen profile.
					break;
				}
			}
			else
			{
				ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile does not want to switch when inside preferred network");
			}
		}

		return profileUniqueIdToSwitchTo;
	}

	/**
	 * Keeps every existing profile whose "switch when entering preferred network" flag is set and
	 * that matches the given connections. Order follows readExistingProfileUniqueIds, and that
	 * order decides the fallback choice. The list is empty, never null, when nothing matches.
	 */
	private static LinkedList<ProfileUniqueIdentifier> getAllProfileUniqueIdentifiersWithMatchingPreferredNetwork(
			List<NetworkConnection> connections)
	{
		LinkedList<ProfileUniqueIdentifier> result = new LinkedList<>();

		ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Retrieving profiles with matching preferred network");

		ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Network connections:");
		if (connections.isEmpty())
		{
			ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "(none)");
		}
		else
		{
			for (NetworkConnection connection : connections)
			{
				ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, connection.toString());
			}
		}

		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		// Search all existing profiles to find those that
		// want to switch to themselves and are inside of their preferred network:
		LinkedList<ProfileUniqueIdentifier> existingProfileUniqueIds = settingsAccessor.readExistingProfileUniqueIds();

		for ( ProfileUniqueIdentifier profileUniqueId : existingProfileUniqueIds )
		{
			// Check if profile wants to activate itself:
			ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Checking profile: %s", profileUniqueId);
			if (switchToProfileIfInPreferredNetworkInternal(profileUniqueId))
			{
				// Profile wants to activate itself, so check if it is in its preferred network:
				if (isProfileInPreferredNetworkInternal(profileUniqueId, connections))
				{
					ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile matches ");

					result.add(profileUniqueId);
				}
			}
			else
			{
				ManagedLog.vTagged(LOG_TAG, LOG_FUNCTIONALITY_TAG, "Profile does not want to switch when inside preferred network");
			}
		}

		return result;
	}
}
