/*
 * Loads the network part of the current profile's settings into one object and writes changed
 * network values back. Reading is a two-step process: queryForNetworkSettings registers the
 * setting paths on a query collection, a result collection runs that query, and storeQueryResults
 * copies the answers into the fields. If no current profile exists or any read fails, the fields
 * fall back to resetToBasicDefaultValues. Writing goes from updateValuesAndHandleExceptions, which
 * updates the fields, down through updateAndHandleExceptions and updateAndHandleBasicExceptions to
 * update, which builds one update collection and hands it to the settings accessor.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Exceptions.SettingNotFoundException;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsResultCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsUpdateCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;

import java.util.List;

/**
 * Snapshot of the current profile's network settings, filled once at construction; only the STUN
 * and keep-alive fields can change later, through updateValuesAndHandleExceptions.
 */
public class CurrentNetworkSettings {
	/**
	 * Immutable value describing which connection types count as the preferred network and,
	 * optionally, which Wi-Fi access points it is limited to.
	 */
	public static class PreferredNetworkDescription {
		/**
		 * Built with the same arguments as the no-argument constructor, so a default instance
		 * equals ANY.
		 */
		public static final PreferredNetworkDescription ANY;

		static {
			ANY = new PreferredNetworkDescription(true, true, false, null);
		}

		/**
		 * Only meaningful when Wi-Fi is included; toString prints the access point list only when
		 * both flags are set.
		 */
		private boolean preferredNetworkIsLimitedToSpecificWifiAccessPoints;
		private boolean preferredNetworkIncludesWifiConnection;
		private boolean preferredNetworkIncludesMobileConnection;
		/**
		 * Stored as given, without copying, so later changes to the caller's list show through
		 * this object and alter equals and hashCode results.
		 */
		private List<String> preferredNetworkWifiAccessPointsOrNull;

		/**
		 * Default is mobile and Wi-Fi both allowed, with no access point restriction and no list.
		 */
		public PreferredNetworkDescription() {
			this(true, true, false, null);
		}

		/**
		 * Parameter order is mobile, Wi-Fi, limited, list, which differs from the field
		 * declaration order; callers must follow this order.
		 */
		public PreferredNetworkDescription(boolean preferredNetworkIncludesMobileConnection,
										   boolean preferredNetworkIncludesWifiConnection,
										   boolean preferredNetworkIsLimitedToSpecificWifiAccessPoints,
										   List<String> preferredNetworkWifiAccessPointsOrNull) {
			super();

			this.preferredNetworkIncludesMobileConnection = preferredNetworkIncludesMobileConnection;
			this.preferredNetworkIncludesWifiConnection = preferredNetworkIncludesWifiConnection;
			this.preferredNetworkIsLimitedToSpecificWifiAccessPoints = preferredNetworkIsLimitedToSpecificWifiAccessPoints;
			this.preferredNetworkWifiAccessPointsOrNull = preferredNetworkWifiAccessPointsOrNull;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof PreferredNetworkDescription)) {
				return false;
			}
			// The three flags are compared first; the list is compared only if all of them match.
			PreferredNetworkDescription otherPreferredNetworkDescription = (PreferredNetworkDescription) other;

			if (this.preferredNetworkIncludesMobileConnection != otherPreferredNetworkDescription.preferredNetworkIncludesMobileConnection) {
				return false;
			}

			if (this.preferredNetworkIncludesWifiConnection != otherPreferredNetworkDescription.preferredNetworkIncludesWifiConnection) {
				return false;
			}

			if (this.preferredNetworkIsLimitedToSpecificWifiAccessPoints != otherPreferredNetworkDescription.preferredNetworkIsLimitedToSpecificWifiAccessPoints) {
				return false;
			}

			// Identical references, including both null, count as equal. If only this list is null
			// the result is false; if only the other is null, List.equals returns false for a null
			// argument.
			if (this.preferredNetworkWifiAccessPointsOrNull != otherPreferredNetworkDescription.preferredNetworkWifiAccessPointsOrNull) {
				if (this.preferredNetworkWifiAccessPointsOrNull == null) {
					return false;
				}
				if (!this.preferredNetworkWifiAccessPointsOrNull.equals(otherPreferredNetworkDescription.preferredNetworkWifiAccessPointsOrNull)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Combines all four fields that equals compares, so equal descriptions always get
			// equal hashes; a null list adds nothing to the running hash.
			int resultHash = 0x61;
			resultHash = resultHash * 0x25;
			if (null != this.preferredNetworkWifiAccessPointsOrNull) {
				resultHash += this.preferredNetworkWifiAccessPointsOrNull.hashCode();
			}

			resultHash = resultHash * 0x25 + (this.preferredNetworkIncludesMobileConnection ? 1 : 0);
			resultHash = resultHash * 0x25 + (this.preferredNetworkIncludesWifiConnection ? 1 : 0);
			resultHash = resultHash * 0x25 + (this.preferredNetworkIsLimitedToSpecificWifiAccessPoints ? 1 : 0);

			return resultHash;
		}

		@Override
		public String toString() {
			// Output grows by condition: with Wi-Fi true, limited true and the list ["a", "b"] it
			// reads "mobileConnection: true, wifiConnection: true, limitedToSpecificAccessPoints:
			// true, accessPoints: a, b".
			String stringRepresentation = String.format("mobileConnection: %b, wifiConnection: %b",
					this.preferredNetworkIncludesMobileConnection, this.preferredNetworkIncludesWifiConnection);

			if (this.preferredNetworkIncludesWifiConnection) {
				stringRepresentation = String.format(stringRepresentation + ", limitedToSpecificAccessPoints: %b",
						this.preferredNetworkIsLimitedToSpecificWifiAccessPoints);

				if (this.preferredNetworkIsLimitedToSpecificWifiAccessPoints) {
					// Starts as null so the first entry is written without a leading separator and
					// later entries get ", " before them.
					String accessPointsString = null;

					if ((this.preferredNetworkWifiAccessPointsOrNull != null) && (!this.preferredNetworkWifiAccessPointsOrNull.isEmpty())) {
						for (String accessPoint : this.preferredNetworkWifiAccessPointsOrNull) {
							if (accessPointsString != null) {
								accessPointsString += ", ";
							} else {
								accessPointsString = "";
							}
							accessPointsString += accessPoint;
						}
					} else {
						// A null list and an empty list are both shown as "none".
						accessPointsString = "none";
					}

					stringRepresentation = String.format(stringRepresentation + ", accessPoints: %s", accessPointsString);

				}
			}

			return stringRepresentation;
		}

		public boolean getPreferredNetworkIncludesMobileConnection() {
			return preferredNetworkIncludesMobileConnection;
		}
		public boolean getPreferredNetworkIncludesWifiConnection() {
			return preferredNetworkIncludesWifiConnection;
		}
		public boolean getPreferredNetworkIsLimitedToSpecificWifiAccessPoints() {
			return preferredNetworkIsLimitedToSpecificWifiAccessPoints;
		}
		/**
		 * Returns the stored list itself, which may be null.
		 */
		public List<String> getPreferredNetworkWifiAccessPointsOrNull() {
			return preferredNetworkWifiAccessPointsOrNull;
		}
	}
	/**
	 * Tag passed to ErrorManager for every error this class reports.
	 */
	private static final String LOG_TAG = "CurrentNetworkSettings";

	/**
	 * Starts at the default description; storeQueryResults replaces it with the values read from
	 * the profile.
	 */
	PreferredNetworkDescription preferredNetworkDescription = new PreferredNetworkDescription();
	/**
	 * Package-private and set only by storeQueryResults or resetToBasicDefaultValues; false until
	 * then.
	 */
	boolean switchToAccountWhenEnteringPreferredNetwork;
	boolean limitAccountUsageToPreferredNetwork;
	/**
	 * The STUN and keep-alive defaults here match those in resetToBasicDefaultValues, so an object
	 * looks the same whether it was never read or its read failed.
	 */
	private boolean useStun = false;
	private boolean usePrimaryStunServer = false;
	private boolean useSecondaryStunServer = false;
	private boolean useKeepAliveWifi = true;
	private boolean useKeepAliveMobile = true;
	private int keepAliveIntervalWifi = 15;
	private int keepAliveIntervalMobile = 15;
	private String primaryStunServer = "";
	private String secondaryStunServer = "";
	/**
	 * The TURN and ICE fields have no initial values and are not touched by
	 * resetToBasicDefaultValues, so after a failed read or with no current profile they stay false
	 * or null.
	 */
	private boolean useTurn;
	private String turnDomain;
	private String turnRealm;
	private String turnUser;
	private String turnPassword;
	private boolean useIce;

	/**
	 * Runs the whole read on its own: builds the query, runs it and stores the results, catching
	 * every SettingBaseException so construction never fails with a checked exception.
	 */
	public CurrentNetworkSettings(SettingsAccessor settingsAccessor) {
		// INVALID_PROFILE_UNIQUE_ID means no profile is selected, so there is nothing to query.
		if (settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// we have no current profile set, assume default network
			this.resetToBasicDefaultValues();
		} else {
			// If building the query fails, queryForNetworkSettings has already logged the error
			// and returns a partial collection; a missing path then makes storeQueryResults fail
			// and reset to defaults.
			try {
				// generate request for necessary settings
				ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryForValueCollection = queryForNetworkSettings(settingsAccessor, new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(settingsAccessor));

				// query for the values
				ProfileSettings.CurrentProfileSettingsResultCollection resultCollection = new ProfileSettings.CurrentProfileSettingsResultCollection(queryForValueCollection, settingsAccessor);

				// transfer settings from query to our structure
				storeQueryResults(settingsAccessor, resultCollection);

			} catch (SettingBaseException e) {
				// After logging, the defaults replace whatever fields had already been assigned
				// before the failure.
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);

				this.resetToBasicDefaultValues();
			}
		}
	}

	/**
	 * For callers that have already run a query which includes the paths from
	 * queryForNetworkSettings, for example one collection shared with other settings; field
	 * initializers apply first, then the results overwrite them.
	 */
	public CurrentNetworkSettings(SettingsAccessor settingsAccessor, CurrentProfileSettingsResultCollection results) {
		storeQueryResults(settingsAccessor, results);
	}

	/**
	 * Reads every registered value from the results by its indexed path; the profile id is checked
	 * again because the two-argument constructor reaches this method without the check in the
	 * first constructor.
	 */
	private void storeQueryResults(SettingsAccessor settingsAccessor, CurrentProfileSettingsResultCollection results) {
		if (settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			// we have no current profile set, assume default network
			this.resetToBasicDefaultValues();
		} else {
			// Fields are assigned one by one, so a read that throws part-way leaves earlier fields
			// set; the catch then resets the non-TURN fields, but TURN fields already assigned
			// keep their read values.
			try {
				// get necessary settings from result collection
				this.preferredNetworkDescription =
						new PreferredNetworkDescription(
								results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK))
								,results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK))
								,results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_USE_SPECIFIC_WIFI_ACCESS_POINTS))
								,settingsAccessor.readCurrentProfileStringList(ProfileSettingPath.NETWORK_PREFERRED_SPECIFIC_WIFI_ACCESS_POINTS_LIST)
								);
				this.switchToAccountWhenEnteringPreferredNetwork =
						results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_SWITCH_TO_PROFILE_WHEN_ENTERING_PREFERRED_NETWORK));
				this.limitAccountUsageToPreferredNetwork =
						results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK));

				// Each path read here must also be registered in queryForNetworkSettings, or the
				// lookup fails and the whole object falls back to defaults.
				this.useStun = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_STUN));
				this.usePrimaryStunServer = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_PRIMARY_STUN_SERVER));
				this.primaryStunServer = results.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PRIMARY_STUN_SERVER));
				this.useSecondaryStunServer = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_SECONDARY_STUN_SERVER));
				this.secondaryStunServer = results.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_SECONDARY_STUN_SERVER));
				this.useKeepAliveWifi = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI));
				this.useKeepAliveMobile = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE));
				this.keepAliveIntervalWifi = results.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI));
				this.keepAliveIntervalMobile = results.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE));

				// These TURN and ICE values are only ever read; none of the update methods write
				// them.
				this.useTurn = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_TURN));
				this.turnDomain = results.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_DOMAIN));
				this.turnRealm = results.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_REALM));
				this.turnUser = results.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_USER));
				this.turnPassword = results.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_PASSWORD));
				this.useIce = results.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_ICE));
			} catch (SettingBaseException e) {
				// Same recovery as the constructor: log the error, then fall back to defaults.
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);

				this.resetToBasicDefaultValues();
			}
		}
	}

	/**
	 * Adds one query entry per network setting to the given collection and returns that same
	 * collection, so callers can chain it or merge it with other queries before running them.
	 */
	public static ProfileSettings.CurrentProfileSettingsQueryForValueCollection queryForNetworkSettings(SettingsAccessor settingsAccessor, ProfileSettings.CurrentProfileSettingsQueryForValueCollection currentProfileSettingsQueryForValueCollection) {
		try {
			// The registered paths must match those read in storeQueryResults; the access point
			// list is the one exception, since it is read separately.
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_USE_MOBILE_NETWORK));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_USE_WIFI_NETWORK));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_USE_SPECIFIC_WIFI_ACCESS_POINTS));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_SWITCH_TO_PROFILE_WHEN_ENTERING_PREFERRED_NETWORK));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PREFERRED_REGISTER_ACCOUNT_ONLY_IN_PREFERRED_NETWORK));

			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_STUN));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_PRIMARY_STUN_SERVER));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PRIMARY_STUN_SERVER));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_SECONDARY_STUN_SERVER));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_SECONDARY_STUN_SERVER));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE));

			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_TURN));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_DOMAIN));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_REALM));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_USER));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_TURN_PASSWORD));
			currentProfileSettingsQueryForValueCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_ICE));
		} catch (SettingBaseException e) {
			// A failing path stops registration at that point; entries added earlier stay in the
			// collection and it is still returned.
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}

		return currentProfileSettingsQueryForValueCollection;
	}

	/**
	 * Null arguments mean "leave this setting as it is". Returns true and writes only when at
	 * least one non-null argument differs from the current field, so a call with only null or
	 * unchanged values does nothing.
	 */
	public boolean updateValuesAndHandleExceptions(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate,
			Boolean useStun, Boolean usePrimaryStunServer, String primaryStunServer, Boolean useSecondaryStunServer, String secondaryStunServer, Boolean useKeepAliveWifi, Integer keepAliveIntervalWifi, Boolean useKeepAliveMobile, Integer keepAliveIntervalMobile) {
		boolean settingsChanged = false;

		// The |= chain checks every argument against the current field before any field changes.
		// Example: useStun TRUE while the field is false, all others null, gives true here and
		// false for the rest, so settingsChanged ends true.
		settingsChanged |= ((useStun != null) && (this.useStun != useStun.booleanValue()));
		settingsChanged |= ((usePrimaryStunServer != null) && (this.usePrimaryStunServer != usePrimaryStunServer.booleanValue()));
		// Strings are compared by content with equals, so an argument equal to the current text is
		// not a change.
		settingsChanged |= ((primaryStunServer != null) && (!this.primaryStunServer.equals(primaryStunServer)));
		settingsChanged |= ((useSecondaryStunServer != null) && (this.useSecondaryStunServer != useSecondaryStunServer.booleanValue()));
		settingsChanged |= ((secondaryStunServer != null) && (!this.secondaryStunServer.equals(secondaryStunServer)));
		settingsChanged |= ((useKeepAliveWifi != null) && (this.useKeepAliveWifi != useKeepAliveWifi.booleanValue()));
		settingsChanged |= ((keepAliveIntervalWifi != null) && (this.keepAliveIntervalWifi != keepAliveIntervalWifi.intValue()));
		settingsChanged |= ((useKeepAliveMobile != null) && (this.useKeepAliveMobile != useKeepAliveMobile.booleanValue()));
		settingsChanged |= ((keepAliveIntervalMobile != null) && (this.keepAliveIntervalMobile != keepAliveIntervalMobile.intValue()));

		// Once anything differs, every non-null argument is applied and passed on to storage,
		// including those equal to their current values.
		if (settingsChanged) {
			if (useStun != null) {
				this.useStun = useStun.booleanValue();
			}
			if (usePrimaryStunServer != null) {
				this.usePrimaryStunServer = usePrimaryStunServer.booleanValue();
			}
			if (primaryStunServer != null) {
				this.primaryStunServer = primaryStunServer;
			}
			if (useSecondaryStunServer != null) {
				this.useSecondaryStunServer = useSecondaryStunServer.booleanValue();
			}
			if (secondaryStunServer != null) {
				this.secondaryStunServer = secondaryStunServer;
			}
			if (useKeepAliveWifi != null) {
				this.useKeepAliveWifi = useKeepAliveWifi.booleanValue();
			}
			if (keepAliveIntervalWifi != null) {
				this.keepAliveIntervalWifi = keepAliveIntervalWifi.intValue();
			}
			if (useKeepAliveMobile != null) {
				this.useKeepAliveMobile = useKeepAliveMobile.booleanValue();
			}
			if (keepAliveIntervalMobile != null) {
				this.keepAliveIntervalMobile = keepAliveIntervalMobile.intValue();
			}

			// The fields are updated before the write, and errors during the write are only
			// logged, so the object can show values that storage did not accept.
			updateAndHandleExceptions(settingsAccessor, useSynchronousUpdate,
										useStun, usePrimaryStunServer, primaryStunServer, useSecondaryStunServer, secondaryStunServer, useKeepAliveWifi, keepAliveIntervalWifi, useKeepAliveMobile, keepAliveIntervalMobile);
		}

		return settingsChanged;
	}

	/**
	 * Outer wrapper that logs any SettingBaseException from the write, so callers get no checked
	 * exception.
	 */
	public static void updateAndHandleExceptions(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate,
			Boolean useStun, Boolean usePrimaryStunServer, String primaryStunServer, Boolean useSecondaryStunServer, String secondaryStunServer, Boolean useKeepAliveWifi, Integer keepAliveIntervalWifi, Boolean useKeepAliveMobile, Integer keepAliveIntervalMobile) {
		try {
			// Validation failures pass through the inner wrapper and are logged here.
			CurrentNetworkSettings.updateAndHandleBasicExceptions(settingsAccessor, useSynchronousUpdate,
					useStun, usePrimaryStunServer, primaryStunServer, useSecondaryStunServer, secondaryStunServer, useKeepAliveWifi, keepAliveIntervalWifi, useKeepAliveMobile, keepAliveIntervalMobile);
		} catch (SettingBaseException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	/**
	 * Write network settings into settings
	 */
	public static void updateAndHandleBasicExceptions(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate,
			Boolean useStun, Boolean usePrimaryStunServer, String primaryStunServer, Boolean useSecondaryStunServer, String secondaryStunServer, Boolean useKeepAliveWifi, Integer keepAliveIntervalWifi, Boolean useKeepAliveMobile, Integer keepAliveIntervalMobile)
		throws ValidityCheckFailedExceptionCollection {
		// Catches the lookup and path errors and logs each one, but lets
		// ValidityCheckFailedExceptionCollection through to the caller.
		try {
			CurrentNetworkSettings.update(settingsAccessor, useSynchronousUpdate,
					useStun, usePrimaryStunServer, primaryStunServer, useSecondaryStunServer, secondaryStunServer, useKeepAliveWifi, keepAliveIntervalWifi, useKeepAliveMobile, keepAliveIntervalMobile);
		} catch (SettingNotFoundException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		} catch (EntryNotFoundException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		} catch (SettingPathInconsistencyException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	/**
	 * Write network settings into settings
	 */
	public static void update(SettingsAccessor settingsAccessor, boolean useSynchronousUpdate,
			Boolean useStun, Boolean usePrimaryStunServer, String primaryStunServer, Boolean useSecondaryStunServer, String secondaryStunServer, Boolean useKeepAliveWifi, Integer keepAliveIntervalWifi, Boolean useKeepAliveMobile, Integer keepAliveIntervalMobile)
		throws ValidityCheckFailedExceptionCollection, EntryNotFoundException, SettingPathInconsistencyException, SettingNotFoundException {
		// create a new settings update collection
		ProfileSettingsUpdateCollection settingsUpdateCollection = new ProfileSettingsUpdateCollection();

		// update network settings of the current profile
		ProfileUniqueIdentifier currentProfileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

		// Each null argument is left out of the batch, so storage keeps its stored value for that
		// setting.
		if (useStun != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_STUN), useStun.booleanValue());
		}
		if (usePrimaryStunServer != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_PRIMARY_STUN_SERVER), usePrimaryStunServer.booleanValue());
		}
		if (primaryStunServer != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_PRIMARY_STUN_SERVER), primaryStunServer);
		}
		if (useSecondaryStunServer != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_SECONDARY_STUN_SERVER), useSecondaryStunServer.booleanValue());
		}
		if (secondaryStunServer != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_SECONDARY_STUN_SERVER), secondaryStunServer);
		}
		if (useKeepAliveWifi != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_WIFI), useKeepAliveWifi.booleanValue());
		}
		if (keepAliveIntervalWifi != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_WIFI), keepAliveIntervalWifi.intValue());
		}
		if (useKeepAliveMobile != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_USE_KEEP_ALIVE_MOBILE), useKeepAliveMobile.booleanValue());
		}
		if (keepAliveIntervalMobile != null) {
			settingsUpdateCollection.addOrReplaceProfileSettingUpdate(currentProfileUniqueId, settingsAccessor.getIndexedPath(ProfileSettingPath.NETWORK_KEEP_ALIVE_INTERVAL_MOBILE), keepAliveIntervalMobile.intValue());
		}

		// With every argument null the batch stays empty and the accessor is never called.
		if (!settingsUpdateCollection.isEmpty()) {
			// The caller picks whether to block until the write is done or to queue it and return
			// at once.
			if (useSynchronousUpdate) {
				// update the settings synchronously
				settingsAccessor.writeSettingRegularValuesSynchronous(settingsUpdateCollection);
			} else {
				// update the settings asynchronously
				settingsAccessor.writeSettingRegularValuesAsynchronous(settingsUpdateCollection);
			}
		}
	}

	/**
	 * Restores the preferred network, account-switch, STUN and keep-alive fields to the same
	 * values as the field initializers; TURN and ICE fields keep whatever they held.
	 */
	private void resetToBasicDefaultValues() {
		// no valid profile selected or settings could not be read, assume default
		this.preferredNetworkDescription = new PreferredNetworkDescription();
		this.switchToAccountWhenEnteringPreferredNetwork = false;
		this.limitAccountUsageToPreferredNetwork = false;

		this.useStun = false;
		this.usePrimaryStunServer = false;
		this.useSecondaryStunServer = false;
		this.primaryStunServer = "";
		this.secondaryStunServer = "";
		this.useKeepAliveWifi = true;
		this.useKeepAliveMobile = true;
		this.keepAliveIntervalWifi = 15;
		this.keepAliveIntervalMobile = 15;
	}

	/**
	 * Returns the shared instance, which is immutable apart from its list.
	 */
	public PreferredNetworkDescription getPreferredNetworkDescription() {
		return preferredNetworkDescription;
	}
	public boolean getSwitchToAccountWhenEnteringPreferredNetwork() {
		return this.switchToAccountWhenEnteringPreferredNetwork;
	}
	public boolean getLimitAccountUsageToPreferredNetwork() {
		return this.limitAccountUsageToPreferredNetwork;
	}
	public boolean getUseStun() {
		return this.useStun;
	}
	public boolean getUsePrimaryStunServer() {
		return this.usePrimaryStunServer;
	}
	public boolean getUseSecondaryStunServer() {
		return this.useSecondaryStunServer;
	}
	/**
	 * Empty by default; holds the stored text after a successful read.
	 */
	public String getPrimaryStunServer() {
		return this.primaryStunServer;
	}
	public String getSecondaryStunServer() {
		return this.secondaryStunServer;
	}
	public boolean getUseKeepAliveWifi() {
		return this.useKeepAliveWifi;
	}
	public boolean getUseKeepAliveMobile() {
		return this.useKeepAliveMobile;
	}
	/**
	 * Default 15 when no profile is selected or the read failed; otherwise the value stored in the
	 * profile.
	 */
	public int getKeepAliveIntervalWifi() {
		return this.keepAliveIntervalWifi;
	}
	public int getKeepAliveIntervalMobile() {
		return this.keepAliveIntervalMobile;
	}

	/**
	 * False unless a read has succeeded, since nothing else assigns it.
	 */
	public boolean getUseTurn() {
		return useTurn;
	}

	/**
	 * Null until storeQueryResults assigns it; a failed read or a missing profile leaves it null.
	 */
	public String getTurnDomain() {
		return turnDomain;
	}

	public String getTurnRealm() {
		return turnRealm;
	}

	public String getTurnUser() {
		return turnUser;
	}

	/**
	 * Holds the stored value as read, and this class never writes it back.
	 */
	public String getTurnPassword() {
		return turnPassword;
	}

	/**
	 * Like the TURN values, read once at construction and never updated by this class.
	 */
	public boolean getUseIce() {
		return useIce;
	}
}
