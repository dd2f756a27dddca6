package com.allaza.AGEphone.Activity.SipSettings;

import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Exceptions.SettingNotFoundException;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class CurrentDialingRules
{
	private static final String LOG_TAG = "DialingRules";

	/**
	 * maximum element count
	 */
	public static final int MAXIMUM_RULE_COUNT = 10;

	private LinkedList<CurrentDialingRule> dialingRules = new LinkedList<CurrentDialingRule>();

	private IndexedPath indexedPathDialingRuleCount;

	/**
	 * loads the list of dialing rules of the current profile
	 * 
	 * @param settingsAccessor
	 *            the setting accessor
	 */
	public CurrentDialingRules(SettingsAccessor settingsAccessor)
	{
		// With no current profile there is nothing to read, so the list stays empty.
		if (settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			resetToBasicDefaultValues();
		}
		else {
			try {
				this.indexedPathDialingRuleCount = CurrentDialingRules.createDialingRuleCountIndexedPath(settingsAccessor);
				storeQueryResults(new ProfileSettings.CurrentProfileSettingsResultCollection(
					fillSettingDataForDatabaseQuery(new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(settingsAccessor), settingsAccessor, false), settingsAccessor),
					settingsAccessor);
			}
			catch (SettingsAccessor.NoCurrentProfileException e) {
				// should not occur here since it is checked at the beginning
				// of
				// this
				// function
				ErrorManager.handleException(ErrorEventType.BUG, LOG_TAG, e);
			}
			catch (SettingBaseException e) {
				// Errors that reach this point are only reported. They occur before the list is
				// filled, so it stays empty, and the constructor never throws.
				ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
			}
		}
	}

	private void storeQueryResults(ProfileSettings.CurrentProfileSettingsResultCollection queryResult, SettingsAccessor settingsAccessor)
	{
		// Without a current profile the list is just emptied, and queryResult is not read.
		if (settingsAccessor.readCurrentProfileUniqueId() == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
			resetToBasicDefaultValues();
		}
		else {
			// re-create the list of dialing rules
			this.dialingRules = new LinkedList<CurrentDialingRule>();

			try {
				int dialingRuleCount = queryResult.getIntValue(indexedPathDialingRuleCount);

				for (int dialingRuleIndex = 0; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
					// Each rule reads its own values from settings again with a separate query.
					// queryResult only supplies the count here.
					CurrentDialingRule currentDialingRule = new CurrentDialingRule(settingsAccessor, dialingRuleIndex);

					this.dialingRules.add(currentDialingRule);
				}
			}
			catch (SettingBaseException e) {
				ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
			}
		}
	}

	/**
	 * reads all dialing settings from settings that are required to create a new CurrentDialingRules object for this path and it's children
	 * 
	 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
	 * 
	 * @param queries
	 *            object to insert all queries into
	 * @param settingsAccessor
	 *            the settings accessor
	 * @param readDefault
	 *            if true the default value instead of the current value will be read from settings
	 * @return a settings query collection with all required queries appended
	 * @throws SettingBaseException
	 *             in case of an error
	 */
	public static ProfileSettings.CurrentProfileSettingsQueryForValueCollection fillSettingDataForDatabaseQuery(
		ProfileSettings.CurrentProfileSettingsQueryForValueCollection queries,
		SettingsAccessor settingsAccessor,
		boolean readDefault)
		throws SettingBaseException
	{
		ProfileUniqueIdentifier profileUniqueId = queries.getProfileUniqueId();

		CurrentDialingRules.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, queries, readDefault);

		return queries;
	}

	/**
	 * adds the queries for the dialing rule count and for all dialing rules of the given profile
	 */
	public static void fillSettingDataForDatabaseQuery(
		SettingsAccessor settingsAccessor,
		ProfileUniqueIdentifier profileUniqueId,
		ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
		boolean readDefault)
		throws SettingBaseException
	{
		IndexedPath indexedPathDialingRuleCount = CurrentDialingRules.createDialingRuleCountIndexedPath(settingsAccessor);
		// The count path is queried as well, so the results can supply the count to
		// storeQueryResults and updateUsedSettings.
		profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPathDialingRuleCount);

		int dialingRuleCount;
		// readDefault decides whether the number of rules queried follows the profile's default
		// count or its current count. The count itself is still queried as a regular value above.
		if (readDefault) {
			dialingRuleCount = settingsAccessor.readProfileIntDefaultValue(profileUniqueId, indexedPathDialingRuleCount);
		}
		else {
			dialingRuleCount = settingsAccessor.readProfileIntValue(profileUniqueId, indexedPathDialingRuleCount);
		}

		// Adds the ten per-rule queries for every index from 0 to count - 1. A count of 0 adds
		// only the count query.
		for (int dialingRuleIndex = 0; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
			CurrentDialingRule.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, dialingRuleIndex);
		}
	}

	/**
	 * Writes the ten values of one rule. A non-null overrideDialingRuleIndex writes them to that
	 * slot instead of the rule's own index. No index check is made here, unlike
	 * fillSettingDataForDatabaseUpdate.
	 */
	public static void fillSettingDataWithStoredSettings(
		CurrentDialingRules.CurrentDialingRule dialingRules,
		Integer overrideDialingRuleIndex,
		SettingsAccessor settingsAccessor,
		ProfileUniqueIdentifier profileUniqueId,
		ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
		throws SettingBaseException
	{
		CurrentDialingRule.DialingRuleIndexedPathCollection indexedPathCollection =

		new CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor,

		(overrideDialingRuleIndex != null) ? (overrideDialingRuleIndex.intValue()) : (dialingRules.getIndex()));

		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathName, dialingRules.getName());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathDialBehavior, dialingRules.getDialBehavior().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathRingtoneUri, dialingRules.getRingtoneUri());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathAutoAnswerMode, dialingRules.getAutoAnswerMode().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathConditionType, dialingRules.getConditionType().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPathCollection.indexedPathDigitCountConditionOperator, dialingRules.getDigitCountCondition().getOperator().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPathCollection.indexedPathDigitCountConditionDigitCount, dialingRules.getDigitCountCondition().getDigitCount());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathStringComparisonConditionOperator,
			dialingRules.getStringComparisonCondition().getOperator().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathStringComparisonConditionStringToCompare,
			dialingRules.getStringComparisonCondition().getStringToCompare());
		profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathCollection.indexedPathRegularExpressionConditionRegularExpression,
			dialingRules.getRegularExpressionCondition().getRegularExpression());
	}

	/**
	 * update all cached settings after one or more settings were changed
	 * 
	 * @param settingsAccessor
	 *            the setting accessor
	 * @param profileUniqueId
	 *            the id of the profile whose settings were read
	 * @param profileSettings
	 *            the profile settings that were changed
	 * @throws SettingNotFoundException
	 *             in case a required setting was not found
	 */
	public void updateUsedSettings(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings)
		throws SettingNotFoundException
	{
		try {
			// re-create the list of dialing rules
			this.dialingRules.clear();

			// The list is cleared before the count is read, so a failed read leaves it empty
			// rather than stale. profileSettings must hold the queries added by
			// fillSettingDataForDatabaseQuery, or the reads below fail.
			int dialingRuleCount = profileSettings.getIntValue(profileUniqueId, indexedPathDialingRuleCount);

			for (int dialingRuleIndex = 0; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
				CurrentDialingRule currentDialingRule = new CurrentDialingRule(settingsAccessor, profileUniqueId, profileSettings, dialingRuleIndex);

				this.dialingRules.add(currentDialingRule);
			}
		}
		catch (SettingBaseException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	public static IndexedPath createDialingRuleCountIndexedPath(SettingsAccessor settingsAccessor)
	{
		IndexedPath indexedPath = null;

		try {
			indexedPath = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_COUNT);
		}
		catch (SettingBaseException e) {
			// should not occur here, since the path is constant and can not
			// have
			// custom values
			ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
		}

		// Returns null when the path cannot be built. That error is reported as critical.
		return indexedPath;
	}

	private void resetToBasicDefaultValues()
	{
		this.dialingRules.clear();
	}

	/**
	 * @return the number of dialing rules
	 */
	public int getDialingRuleCount()
	{
		return dialingRules.size();
	}

	/**
	 * @param dialingRuleIndex
	 *            the index of the dialing rule to return
	 * @return the dialing rule with the requested index
	 * @throws IndexOutOfBoundsException
	 *             in case the requested index is out of bounds
	 */
	public CurrentDialingRules.CurrentDialingRule getDialingRule(int dialingRuleIndex)
		throws IndexOutOfBoundsException
	{
		CurrentDialingRules.CurrentDialingRule dialingRule = dialingRules.get(dialingRuleIndex);

		return dialingRule;
	}

	/**
	 * searches the dialing rules for the first one that is valid for a given number
	 * 
	 * @param number
	 *            the number to search the dialing rules for
	 * @return the first matching dialing rule, or null if no rule matches
	 */
	public CurrentDialingRules.CurrentDialingRule getFirstMatchingRule(String number)
	{
		// A null number throws rather than returning null, so null is never confused with "no rule
		// matched".
		if (number == null) {
			throw new NullPointerException();
		}

		// remove dashes from the number
		number = number.replaceAll("-", "");

		// The rules below see the number with dashes removed. "03-1234" is tested as "031234", and
		// a digit count condition sees 6 characters.
		Iterator<CurrentDialingRule> iterator;

		iterator = dialingRules.iterator();

		// List order is priority order: the first matching rule wins, so swapping rules changes
		// which one applies. An empty list, or no match, returns null.
		while (iterator.hasNext()) {
			CurrentDialingRule rule = iterator.next();

			if (rule.doesRuleMatch(number)) {
				return rule;
			}
		}

		return null;
	}

	/**
	 * reads and returns the data of current dialing rule data
	 * 
	 * @param settingsAcessor
	 *            the settings accessor
	 * @param listToFill
	 *            the list that will receive the dialing rules data
	 */
	public static void readCurrentDialingRuleData(SettingsAccessor settingsAcessor, LinkedList<CurrentDialingRules.CurrentDialingRule.DialingRuleData> listToFill)
	{
		// The list is cleared first, so the caller sees only the rules read now. With no current
		// profile it stays empty.
		listToFill.clear();

		// A fresh object is built on every call, so the data reflects the settings at this moment.
		CurrentDialingRules currentDialingRules = new CurrentDialingRules(settingsAcessor);

		for (CurrentDialingRules.CurrentDialingRule rule : currentDialingRules.dialingRules) {
			listToFill.add(rule.getRuleData());
		}
	}

	/**
	 * deletes a dialing rule
	 * 
	 * @param settingsAccessor
	 *            the settings accessor
	 * @param dialingRuleIndexToDelete
	 *            the index of the dialing rule to delete
	 * @throws SettingBaseException
	 *             in case of an error
	 * @throws SettingsAccessor.NoCurrentProfileException
	 *             in case there is no current profile
	 */
	public static void deleteDialingRule(SettingsAccessor settingsAccessor, int dialingRuleIndexToDelete)
		throws SettingsAccessor.NoCurrentProfileException,
			SettingBaseException
	{
		IndexedPath indexedPathDialingRuleCount = CurrentDialingRules.createDialingRuleCountIndexedPath(settingsAccessor);

		int dialingRuleCount = settingsAccessor.readCurrentProfileIntValue(indexedPathDialingRuleCount);

		// An index at or beyond the stored count leaves the settings untouched, and no exception
		// is raised.
		if (dialingRuleIndexToDelete < dialingRuleCount) {
			// create query to read current settings
			ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();

			// remember indexed paths
			CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection[] indexedPathsArray = new CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection[dialingRuleCount
				- dialingRuleIndexToDelete];
			ProfileSettings.ProfileSettingsUpdateCollection profileSettingUpdates = new ProfileSettings.ProfileSettingsUpdateCollection();

			// remember the indexed paths of the deleted dialing rule and all following ones
			for (int dialingRuleIndex = dialingRuleIndexToDelete; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
				// Slot k holds the paths of index dialingRuleIndexToDelete + k, so slot 0 is the
				// deleted rule's own slot. Example: with count 5, deleting index 1 gives 4 slots
				// for indexes 1 to 4.
				CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection indexedPaths =
					new CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);

				indexedPathsArray[dialingRuleIndex - dialingRuleIndexToDelete] = indexedPaths;
			}

			// fill queries for all dialing rules after the deleted one
			for (int dialingRuleIndex = dialingRuleIndexToDelete + 1; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
				// Only the rules after the deleted one are queried. The deleted rule's values are
				// never read, because its slot is only overwritten.
				CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection indexedPaths =
					new CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);

				indexedPathsArray[dialingRuleIndex - dialingRuleIndexToDelete] = indexedPaths;

				CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, indexedPaths);
			}

			// read profile setting regular values required for shifting the dialing rules in the list
			ProfileSettings.ProfileSettingsResultCollection profileSettingResults = settingsAccessor.readProfileSettingRegularValues(profileSettingQueries);

			// reduce dialing rule count by one
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathDialingRuleCount, dialingRuleCount - 1);

			// shift all dialing rules after the deleted one
			for (int dialingRuleIndex = dialingRuleIndexToDelete + 1; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
				// Each rule moves one slot down: source slot k is written through target slot k -
				// 1. With count 5, deleting 1 writes rules 2, 3 and 4 to 1, 2 and 3, and the count
				// becomes 4. The data index is set to the target before the write, because
				// fillSettingDataForDatabaseUpdate rejects data whose index differs from the
				// target paths.
				CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection sourceIndexedPaths = indexedPathsArray[dialingRuleIndex - dialingRuleIndexToDelete];

				// get current dialing rule details
				CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData =
					CurrentDialingRules.CurrentDialingRule.readQueriedResults(profileSettingResults, profileUniqueId, settingsAccessor, sourceIndexedPaths);

				// get target dialing rule indexed paths
				CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection targetIndexedPaths = indexedPathsArray[dialingRuleIndex - (dialingRuleIndexToDelete + 1)];

				// update index (shift to front)
				dialingRuleData.index = dialingRuleIndex - 1;

				// shift settings
				CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseUpdate(profileUniqueId, profileSettingUpdates, dialingRuleData, targetIndexedPaths);
			}

			try {
				// The lowered count and all shifted rules go to the accessor in one asynchronous
				// write. The values at the old last index are not overwritten. They lie beyond the
				// new count, so the readers in this class do not visit them.
				settingsAccessor.writeSettingRegularValuesAsynchronous(profileSettingUpdates);
			}
			catch (ValidityCheckFailedExceptionCollection e) {
				// A failed validity check is only reported here; the caller is not told.
				ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
			}
		}
	}

	/**
	 * swaps two dialing rules
	 * 
	 * @param settingsAccessor
	 *            the settings accessor
	 * @param dialingRuleIndex1
	 *            index of the first one to swap with the second one
	 * @param dialingRuleIndex2
	 *            index of the second one to swap with the first one
	 */
	public static void swapDialingRules(SettingsAccessor settingsAccessor, int dialingRuleIndex1, int dialingRuleIndex2)
	{
		// Errors inside this block are reported, not propagated, so the caller cannot tell whether
		// the swap was written.
		try {
			ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

			// get the indexed paths of the two rules
			CurrentDialingRule.DialingRuleIndexedPathCollection indexedPathsRule1 = new CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex1);
			CurrentDialingRule.DialingRuleIndexedPathCollection indexedPathsRule2 = new CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex2);

			// create query to read current settings
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();
			ProfileSettings.ProfileSettingsUpdateCollection profileSettingUpdates = new ProfileSettings.ProfileSettingsUpdateCollection();

			// fill queries for two dialing rules
			CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, indexedPathsRule1);
			CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, indexedPathsRule2);

			// read profile setting regular values
			ProfileSettings.ProfileSettingsResultCollection profileSettingResults = settingsAccessor.readProfileSettingRegularValues(profileSettingQueries);

			// get current dialing rule details
			CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRule1Data =
				CurrentDialingRules.CurrentDialingRule.readQueriedResults(profileSettingResults, profileUniqueId, settingsAccessor, indexedPathsRule1);
			// Both rules are read before either is written, so neither write can overwrite values
			// that are still needed.
			CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRule2Data =
				CurrentDialingRules.CurrentDialingRule.readQueriedResults(profileSettingResults, profileUniqueId, settingsAccessor, indexedPathsRule2);

			// update index (swap)
			dialingRule1Data.index = dialingRuleIndex2;
			dialingRule2Data.index = dialingRuleIndex1;

			// insert updates for both rules
			CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseUpdate(profileUniqueId, profileSettingUpdates, dialingRule1Data, indexedPathsRule2);
			// Rule 1's data goes to rule 2's paths and rule 2's data to rule 1's. Each data index
			// was set to its target above, as the index check requires.
			CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseUpdate(profileUniqueId, profileSettingUpdates, dialingRule2Data, indexedPathsRule1);

			// update DB settings
			settingsAccessor.writeSettingRegularValuesAsynchronous(profileSettingUpdates);
		}
		catch (SettingBaseException e) {
			ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	/**
	 * adds a new dialing rule at the end of the list
	 * 
	 * @param settingsAccessor
	 *            the settings accessor
	 * @param dialingRuleData
	 *            the dialing rule data to add
	 * @return the dialing rule that was created with the specified settings or null in case the maximum rule count is reached or an error occurred
	 * @throws ValidityCheckFailedExceptionCollection
	 *             in case a validity check for one of the setting values failed
	 */
	public static CurrentDialingRules.CurrentDialingRule addNewDialingRule(
		SettingsAccessor settingsAccessor,

		CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData) throws ValidityCheckFailedExceptionCollection
	{
		ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

		return addNewDialingRule(settingsAccessor, profileUniqueId, dialingRuleData);
	}

	/**
	 * adds a new dialing rule at the end of the list
	 * 
	 * @param settingsAccessor
	 *            the settings accessor
	 * @param profileUniqueId
	 *            the unique id to of the profile to add the dialing rule to
	 * @param dialingRuleData
	 *            the dialing rule data to add
	 * @return the dialing rule that was created with the specified settings or null in case the maximum rule count is reached or an error occurred
	 * @throws ValidityCheckFailedExceptionCollection
	 *             in case a validity check for one of the setting values failed
	 */
	public static CurrentDialingRules.CurrentDialingRule addNewDialingRule(
		SettingsAccessor settingsAccessor,
		ProfileUniqueIdentifier profileUniqueId,
		CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData) throws ValidityCheckFailedExceptionCollection
	{
		CurrentDialingRules.CurrentDialingRule dialingRule = null;

		try
		{
			// get current dialing rule count
			IndexedPath indexedPathDialingRuleCount = CurrentDialingRules.createDialingRuleCountIndexedPath(settingsAccessor);
			// The count is read from the given profile, not the current one, so the rule is
			// appended to that profile's list.
			int dialingRuleCount = settingsAccessor.readProfileIntValue(profileUniqueId, indexedPathDialingRuleCount);

			// only add the rule if the maximum rule count is not reached yet
			if (dialingRuleCount < MAXIMUM_RULE_COUNT) {

				// Appending means the new rule takes the first free index. With MAXIMUM_RULE_COUNT
				// at 10, indexes 0 to 9 can be filled, and an eleventh add returns null without
				// writing.
				dialingRuleData.index = dialingRuleCount;

				// create profile setting updates with the new settings
				ProfileSettings.ProfileSettingsUpdateCollection profileSettingUpdates = new ProfileSettings.ProfileSettingsUpdateCollection();

				CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseUpdate(settingsAccessor, profileUniqueId, profileSettingUpdates, dialingRuleData);
				// The rule and the raised count go into one update collection, so they are written
				// together. The returned object is built from this collection rather than read
				// back, so it does not depend on when the asynchronous write finishes.
				profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathDialingRuleCount, dialingRuleCount + 1);

				// add the new dialing rule to settings
				settingsAccessor.writeSettingRegularValuesAsynchronous(profileSettingUpdates);

				// create a CurrentDialingRule object out of the new settings
				dialingRule = new CurrentDialingRules.CurrentDialingRule(settingsAccessor, profileUniqueId, profileSettingUpdates, dialingRuleCount);
			}
		}
		catch (SettingBaseException e) {
			// Validity failures are passed on to the caller as declared. Every other settings
			// error is only reported, and null is returned.
			if (e instanceof ValidityCheckFailedExceptionCollection) {
				throw (ValidityCheckFailedExceptionCollection) e;
			}
			else {
				ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
			}
		}

		return dialingRule;
	}

	/**
	 * represents a list of dialing rules that can be edited
	 */
	public static class DialingRules
	{
		/**
		 * tag for log output
		 */
		private static final String LOG_TAG = "DialingRules";

		private LinkedList<DialingRule> dialingRules = new LinkedList<DialingRule>();

		private IndexedPath indexedPathDialingRuleCount;

		/**
		 * Creates an empty list of dialing rules. Must set the required values with an update.
		 * 
		 * @param settingsAccessor
		 *            the setting accessor
		 */
		public DialingRules(SettingsAccessor settingsAccessor)
		{
			// Only the count path is set here. The list stays empty until updateUsedSettings fills
			// it.
			this.indexedPathDialingRuleCount = CurrentDialingRules.createDialingRuleCountIndexedPath(settingsAccessor);
		}

		/**
		 * Loads the data for a dialing rules object.
		 * 
		 * @param settingsAccessor
		 *            the setting accessor
		 * @param profileUniqueId
		 *            the id of the profile
		 */
		public DialingRules(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId)
		{
			this(settingsAccessor);

			try
			{
				ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();

				// readDefault is false, so the number of rules queried follows the current count.
				fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, false);

				ProfileSettings.ProfileSettingsResultCollection profileSettings = settingsAccessor.readProfileSettingRegularValues(profileSettingQueries);

				this.updateUsedSettings(settingsAccessor, profileUniqueId, profileSettings);
			}
			catch (SettingBaseException e) {
				// control statements that must not be reachable were reached
				ErrorManager.handleException(ErrorEventType.BUG, LOG_TAG, e);
			}
		}

		/**
		 * @return the number of dialing rules
		 */
		public int getCount()
		{
			return this.dialingRules.size();
		}

		/**
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 * @return the name of the dialing rule with the requested index
		 */
		public String getDialingRuleName(int dialingRuleIndex)
		{
			String result = "";

			// An index outside the list throws IndexOutOfBoundsException from LinkedList.get. The
			// null check below only covers a rule whose data could not be read.
			DialingRule dialingRule = this.dialingRules.get(dialingRuleIndex);

			if ((dialingRule != null) && (dialingRule.dialingRuleData != null)) {
				result = dialingRule.dialingRuleData.name;
			}
			else {
				ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "dialingRule or dialingRuleData is null. instead use empty string");
			}

			return result;
		}

		/**
		 * Changes only this list. Nothing is written to settings until
		 * fillSettingDataWithStoredSettings is called.
		 */
		public void deleteDialingRule(SettingsAccessor settingsAccessor, int dialingRuleIndex)
		{
			// delete the rule
			this.dialingRules.remove(dialingRuleIndex);

			// update the indexes of the remaining rules
			for (int index = dialingRuleIndex; index < this.dialingRules.size(); index++) {

				// Every rule after the removed one moves up one position and must take that index.
				// Otherwise its later write would go to its old slot.
				DialingRule dialingRule = this.dialingRules.get(index);

				dialingRule.updateIndex(settingsAccessor, index);
			}
		}

		/**
		 * swaps two dialing rules
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param dialingRuleIndex1
		 *            index of the first one to swap with the second one
		 * @param dialingRuleIndex2
		 *            index of the second one to swap with the first one
		 */
		public void swapDialingRules(SettingsAccessor settingsAccessor, int dialingRuleIndex1, int dialingRuleIndex2)
		{
			// get the two rules
			int index1;
			int index2;

			// Ordering the two indexes makes the removals and inserts below behave the same
			// whichever argument is larger.
			if (dialingRuleIndex2 < dialingRuleIndex1) {
				index1 = dialingRuleIndex2;
				index2 = dialingRuleIndex1;
			}
			else {
				index1 = dialingRuleIndex1;
				index2 = dialingRuleIndex2;
			}

			// The higher index is removed first, so removing it does not shift the lower position.
			// Example: swapping 1 and 3 in [A, B, C, D] removes D, then B, leaving [A, C].
			DialingRule dialingRule2 = this.dialingRules.remove(index2);
			DialingRule dialingRule1 = this.dialingRules.remove(index1);

			// update indexed paths of the two rules
			dialingRule1.updateIndex(settingsAccessor, index2);
			// Rule 1 took the higher index above and rule 2 takes the lower one. Paths and data
			// index must match the position each rule is inserted at, because the stored write
			// goes through these paths.
			dialingRule2.updateIndex(settingsAccessor, index1);

			// re-add the rules
			this.dialingRules.add(index1, dialingRule2);
			// The lower position is filled first. Continuing the example, inserting D at 1 gives
			// [A, D, C], and inserting B at 3 then gives [A, D, C, B].
			this.dialingRules.add(index2, dialingRule1);
		}

		/**
		 * update all cached settings after one or more settings were changed
		 * 
		 * @param settingsAccessor
		 *            the setting accessor
		 * @param profileUniqueId
		 *            the id of the profile whose settings were read
		 * @param profileSettings
		 *            the profile settings that were read
		 * @throws SettingNotFoundException
		 *             in case a required setting was not found
		 */
		public void updateUsedSettings(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings)
			throws SettingNotFoundException
		{
			try
			{
				// re-create the list of dialing rules
				this.dialingRules.clear();

				int dialingRuleCount = profileSettings.getIntValue(profileUniqueId, indexedPathDialingRuleCount);

				for (int dialingRuleIndex = 0; dialingRuleIndex < dialingRuleCount; dialingRuleIndex++) {
					DialingRule dialingRule = new DialingRule(settingsAccessor, profileUniqueId, profileSettings, dialingRuleIndex);

					this.dialingRules.add(dialingRule);
				}
			}
			catch (SettingBaseException e) {
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
			}
		}

		/**
		 * reads all the settings from settings that are required to create a new DialingRules object for this path and it's children
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile
		 * @param profileSettingQueries
		 *            object to insert all queries into
		 * @param readDefault
		 *            if true the default value instead of the current value will be read from settings
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public void fillSettingDataForDatabaseQuery(
			SettingsAccessor settingsAccessor,
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
			boolean readDefault)
			throws SettingBaseException
		{
			CurrentDialingRules.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, readDefault);
		}

		/**
		 * writes to settings all data required for storing this in settings for later retrieval
		 * 
		 * @param profileUniqueId
		 *            the id of the profile
		 * @param profileSettingValues
		 *            object to fill with the data
		 */
		public void fillSettingDataWithStoredSettings(ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
		{
			// The count comes from the list size, so deletes done in memory lower it. Slots beyond
			// the new count are not written.
			profileSettingValues.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPathDialingRuleCount, dialingRules.size());

			for (DialingRule dialingRule : dialingRules) {
				dialingRule.fillSettingDataWithStoredSettings(profileUniqueId, profileSettingValues);
			}
		}

		@Override
		public String toString()
		{
			return this.dialingRules.toString();
		}

		/**
		 * represents a dialing rule
		 */
		private static class DialingRule
		{
			/**
			 * tag for log output
			 */
			private static final String LOG_TAG = "DialingRule";

			private CurrentDialingRule.DialingRuleIndexedPathCollection indexedPaths;

			private CurrentDialingRule.DialingRuleData dialingRuleData;

			/**
			 * updates the index of the dialing rule in its indexed paths
			 * 
			 * @param settingsAccessor
			 *            the settings accessor
			 * @param dialingRuleIndex
			 *            the new dialing rule index
			 */
			public void updateIndex(SettingsAccessor settingsAccessor, int dialingRuleIndex)
			{
				try {
					// Paths are rebuilt before the data index changes. If building them throws,
					// both keep the old index.
					this.indexedPaths = new CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);
					this.dialingRuleData.index = dialingRuleIndex;
				}
				catch (SettingBaseException e) {
					ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
				}
			}

			/**
			 * read the dialing rule from settings
			 * 
			 * @param settingsAccessor
			 *            the settings accessor
			 * @param profileUniqueId
			 *            the id of the profile to load the settings of
			 * @param profileSettings
			 *            setting values required for this object and its children
			 * @param dialingRuleIndex
			 *            the index of the dialing rule
			 */
			public DialingRule(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings, int dialingRuleIndex)
			{
				// If reading fails, the error is reported and dialingRuleData stays null, which
				// getDialingRuleName checks for.
				try {
					this.indexedPaths = new CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);
					this.dialingRuleData = CurrentDialingRules.CurrentDialingRule.readQueriedResults(profileSettings, profileUniqueId, settingsAccessor, this.indexedPaths);
				}
				catch (SettingBaseException e) {
					ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
				}
			}

			/**
			 * writes all data required for storing this object in settings for later retrieval to the specified profile setting collection
			 * 
			 * @param profileUniqueId
			 *            the id of the profile
			 * @param profileSettingValues
			 *            object to fill with the data
			 */
			public void fillSettingDataWithStoredSettings(ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
			{
				try {
					CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseUpdate(profileUniqueId, profileSettingValues, this.dialingRuleData, this.indexedPaths);
				}
				catch (SettingPathInconsistencyException e) {
					// control statements that must not be reachable were reached
					ErrorManager.handleException(ErrorEventType.BUG, LOG_TAG, e);
				}
			}

			@Override
			public String toString()
			{
				return this.dialingRuleData.toString();
			}
		}
	}

	/**
	 * represents a dialing rule
	 */
	public static class CurrentDialingRule
	{
		private DialingRuleIndexedPathCollection indexedPaths;

		private DialingRuleData dialingRuleData;

		/**
		 * read the dialing rule from settings
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 */
		public CurrentDialingRule(SettingsAccessor settingsAccessor, int dialingRuleIndex)
		{
			try
			{
				// The paths are built first because readCurrentData reads through them. Each rule
				// performs its own settings read.
				this.indexedPaths = new DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);

				this.dialingRuleData = CurrentDialingRules.CurrentDialingRule.readCurrentData(settingsAccessor, this.indexedPaths);
			}
			catch (SettingBaseException e) {
				// On failure the error is reported and dialingRuleData stays null.
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
			}
		}

		/**
		 * read the dialing rule from settings
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile to load the settings of
		 * @param profileSettings
		 *            setting values required for this object and its children
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 */
		public CurrentDialingRule(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings, int dialingRuleIndex)
		{
			try
			{
				this.indexedPaths = new DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);

				this.dialingRuleData = CurrentDialingRules.CurrentDialingRule.readQueriedResults(profileSettings, profileUniqueId, settingsAccessor, this.indexedPaths);
			}
			catch (SettingBaseException e) {
				ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
			}
		}

		/**
		 * checks if this dialing rule is valid for a given number
		 * 
		 * @param number
		 *            the number to check this dialing rule against
		 * @return true if the dialing rule matches the number, otherwise false
		 */
		public boolean doesRuleMatch(String number)
		{
			boolean result = false;

			// Only the condition of the selected type is evaluated; the other two stored
			// conditions are ignored. A type outside the three cases never matches.
			switch (this.dialingRuleData.conditionType) {

				case DIGIT_COUNT:

					result = this.dialingRuleData.digitCountCondition.doesRuleMatch(number);
					break;

				case STRING_COMPARISON:

					result = this.dialingRuleData.stringComparisonCondition.doesRuleMatch(number);
					break;

				case REGULAR_EXPRESSION:

					result = dialingRuleData.regularExpressionCondition.doesRuleMatch(number);
					break;

				default:

					break;
			}

			return result;
		}

		/**
		 * constructs a profile settings queries object for this dialing rule
		 * 
		 * @param queries
		 *            profile settings queries object to insert all queries of this object and its children into
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param dialingRuleIndex
		 *            the index of the dialing rule (not used, the indexed paths of this object are used)
		 * @return a profile settings queries object with all required queries appended
		 */
		public CurrentProfileSettingsQueryForValueCollection queryForDialingRule(
			CurrentProfileSettingsQueryForValueCollection queries,
			SettingsAccessor settingsAccessor,
			int dialingRuleIndex)
		{
			ProfileUniqueIdentifier profileUniqueId = queries.getProfileUniqueId();

			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathName);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathDialBehavior);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathRingtoneUri);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathAutoAnswerMode);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathConditionType);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathDigitCountConditionOperator);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathDigitCountConditionDigitCount);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathStringComparisonConditionOperator);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathStringComparisonConditionStringToCompare);
			queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathRegularExpressionConditionRegularExpression);

			return queries;
		}

		/**
		 * reads all the settings from settings that are required to create a new DialingRule object for this path and all of its children
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile to read setting defaults from if this object is currently a default one
		 * @param profileSettingQueries
		 *            object to insert all queries into
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public void fillSettingDataForDatabaseQuery(
			SettingsAccessor settingsAccessor,
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries)
			throws SettingBaseException
		{
			fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, this.indexedPaths);
		}

		/**
		 * reads all the settings from settings that are required to create a new DialingRule object for this path and it's children
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param queries
		 *            object to insert all queries into
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 * @return a settings query collection with all required queries appended
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static CurrentProfileSettingsQueryForValueCollection fillSettingDataForDatabaseQuery(
			CurrentProfileSettingsQueryForValueCollection queries,
			SettingsAccessor settingsAccessor,
			int dialingRuleIndex)
			throws SettingBaseException
		{
			ProfileUniqueIdentifier profileUniqueId = queries.getProfileUniqueId();

			CurrentDialingRules.CurrentDialingRule.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, queries, dialingRuleIndex);

			return queries;
		}

		/**
		 * reads all the settings from settings that are required to create a new DialingRule object for this path and it's children
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile to read setting defaults from if this object is currently a default one
		 * @param profileSettingQueries
		 *            object to insert all queries into
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static void fillSettingDataForDatabaseQuery(
			SettingsAccessor settingsAccessor,
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
			int dialingRuleIndex)
			throws SettingBaseException
		{
			DialingRuleIndexedPathCollection indexedPaths = new DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);

			fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, indexedPaths);
		}

		/**
		 * reads all the settings from settings that are required to create a new DialingRule object for this path and it's children
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile to read setting defaults from if this object is currently a default one
		 * @param profileSettingQueries
		 *            object to insert all queries into
		 * @param indexedPaths
		 *            the indexed paths of the dialing rule
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static void fillSettingDataForDatabaseQuery(
			SettingsAccessor settingsAccessor,
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
			DialingRuleIndexedPathCollection indexedPaths)
			throws SettingBaseException
		{
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathName);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathDialBehavior);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathRingtoneUri);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathAutoAnswerMode);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathConditionType);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathDigitCountConditionOperator);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathDigitCountConditionDigitCount);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathStringComparisonConditionOperator);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathStringComparisonConditionStringToCompare);
			profileSettingQueries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPaths.indexedPathRegularExpressionConditionRegularExpression);
		}

		public static void fillSettingDataForDatabaseUpdate(
			SettingsAccessor settingsAccessor,
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsUpdateCollection profileSettingUpdates,
			DialingRuleData dialingRuleData)
			throws SettingBaseException
		{
			// The target slot is taken from the data's own index, so the index check in the
			// overload below always passes on this path.
			CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection indexedPaths =
				new CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleData.index);

			fillSettingDataForDatabaseUpdate(profileUniqueId, profileSettingUpdates, dialingRuleData, indexedPaths);
		}

		public static void fillSettingDataForDatabaseUpdate(
			ProfileUniqueIdentifier profileUniqueId,
			ProfileSettings.ProfileSettingsUpdateCollection profileSettingUpdates,
			DialingRuleData dialingRuleData,
			CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection indexedPaths)
			throws SettingPathInconsistencyException
		{
			// Data must carry the same index as the target paths. Callers that move a rule set
			// dialingRuleData.index to the target slot first. A mismatch throws before anything is
			// added to the updates.
			if (dialingRuleData.index != indexedPaths.index) {
				throw new SettingPathInconsistencyException("dialing rule data index and indexed path index does not match", indexedPaths.indexedPathName.getPathAsString());
			}

			profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPaths.indexedPathName, dialingRuleData.name);
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPaths.indexedPathDialBehavior, dialingRuleData.dialBehavior.toString());
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPaths.indexedPathRingtoneUri, dialingRuleData.ringtoneUri);
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPaths.indexedPathAutoAnswerMode, dialingRuleData.autoAnswerMode.toString());
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(profileUniqueId, indexedPaths.indexedPathConditionType, dialingRuleData.conditionType.toString());
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(
				profileUniqueId, indexedPaths.indexedPathDigitCountConditionOperator, dialingRuleData.digitCountCondition.operator.toString());
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(
				profileUniqueId, indexedPaths.indexedPathDigitCountConditionDigitCount, dialingRuleData.digitCountCondition.digitCount);
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(
				profileUniqueId, indexedPaths.indexedPathStringComparisonConditionOperator, dialingRuleData.stringComparisonCondition.operator.toString());
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(
				profileUniqueId, indexedPaths.indexedPathStringComparisonConditionStringToCompare, dialingRuleData.stringComparisonCondition.stringToCompare);
			profileSettingUpdates.addOrReplaceProfileSettingUpdate(
				profileUniqueId, indexedPaths.indexedPathRegularExpressionConditionRegularExpression, dialingRuleData.regularExpressionCondition.regularExpression);
		}

		/**
		 * reads all setting values required to create a new DialingRule object for this path and its children.
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 * @return the dialing rule data
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static DialingRuleData readCurrentData(SettingsAccessor settingsAccessor, int dialingRuleIndex)
			throws SettingBaseException
		{
			ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

			return readCurrentData(settingsAccessor, profileUniqueId, dialingRuleIndex);
		}

		/**
		 * reads all setting values required to create a new DialingRule object for this path and its children.
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param indexedPaths
		 *            the indexed paths of this object
		 * @return the dialing rule data
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static DialingRuleData readCurrentData(SettingsAccessor settingsAccessor, DialingRuleIndexedPathCollection indexedPaths)
			throws SettingBaseException
		{
			ProfileUniqueIdentifier profileUniqueId = settingsAccessor.readCurrentProfileUniqueId();

			return readCurrentData(settingsAccessor, profileUniqueId, indexedPaths);
		}

		/**
		 * reads all setting values required to create a new DialingRule object for this path and its children.
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile to read setting defaults from if this object is currently a default one
		 * @param dialingRuleIndex
		 *            the index of the dialing rule
		 * @return the dialing rule data
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static DialingRuleData readCurrentData(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, int dialingRuleIndex)
			throws SettingBaseException
		{
			DialingRuleIndexedPathCollection indexedPaths = new DialingRuleIndexedPathCollection(settingsAccessor, dialingRuleIndex);

			return readCurrentData(settingsAccessor, profileUniqueId, indexedPaths);
		}

		/**
		 * reads all setting values required to create a new DialingRule object for this path and its children.
		 * 
		 * WARNING: This function accesses underlying settings without mutual exclusion. You have to ensure that the underlying settings are not changed elsewhere at the same time.
		 * 
		 * @param settingsAccessor
		 *            the settings accessor
		 * @param profileUniqueId
		 *            the id of the profile to read setting defaults from if this object is currently a default one
		 * @param indexedPaths
		 *            the indexed paths of this object
		 * @return the dialing rule data
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static DialingRuleData readCurrentData(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, DialingRuleIndexedPathCollection indexedPaths)
			throws SettingBaseException
		{
			// read details of this rule
			ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries = new ProfileSettings.ProfileSettingsQueryForValueCollection();

			// Only this rule's ten values are queried, and they are read in one call.
			CurrentDialingRule.fillSettingDataForDatabaseQuery(settingsAccessor, profileUniqueId, profileSettingQueries, indexedPaths);

			ProfileSettings.ProfileSettingsResultCollection profileSettingResults = settingsAccessor.readProfileSettingRegularValues(profileSettingQueries);

			DialingRuleData dialingRuleData = readQueriedResults(profileSettingResults, profileUniqueId, settingsAccessor, indexedPaths);

			return dialingRuleData;
		}

		/**
		 * reads all setting values of this dialing rule from a query result and stores them in a dialing rule data object.
		 * 
		 * @param queryResult
		 *            the query result
		 * @param profileUniqueId
		 *            the id of the profile whose settings were read
		 * @param settingsAccessor
		 *            the setting's accessor
		 * @param indexedPaths
		 *            the indexed paths of the dialing rule
		 * @return a dialing rule data object with all settings set
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public static DialingRuleData readQueriedResults(
			ProfileSettings.ProfileSettingsValueCollection queryResult,
			ProfileUniqueIdentifier profileUniqueId,
			SettingsAccessor settingsAccessor,
			DialingRuleIndexedPathCollection indexedPaths)
			throws SettingBaseException
		{
			// The index comes from the paths, not from settings, so the data always matches the
			// slot it was read from.
			int index = indexedPaths.index;
			String name = queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathName);
			// Enum values go through safeValueOf, so an unknown or missing stored name gives that
			// enum's DEFAULT_VALUE instead of an exception. The digit count is read as an int, and
			// errors from that read propagate.
			DialBehavior dialBehavior = DialBehavior.safeValueOf(queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathDialBehavior));
			String ringtoneUri = queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathRingtoneUri);
			SipTypes.AutoAnswerMode autoAnswerMode = SipTypes.AutoAnswerMode.safeValueOf(queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathAutoAnswerMode));
			ConditionType conditionType = ConditionType.safeValueOf(queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathConditionType));

			DigitCountCondition digitCountCondition =
				new DigitCountCondition(DigitCountOperator.safeValueOf(queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathDigitCountConditionOperator)),
					queryResult.getIntValue(profileUniqueId, indexedPaths.indexedPathDigitCountConditionDigitCount));

			StringComparisonCondition stringComparisonCondition =
				new StringComparisonCondition(StringComparisonOperator.safeValueOf(queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathStringComparisonConditionOperator)),
					queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathStringComparisonConditionStringToCompare));

			RegularExpressionCondition regularExpressionCondition =
				new RegularExpressionCondition(queryResult.getStringValue(profileUniqueId, indexedPaths.indexedPathRegularExpressionConditionRegularExpression));

			DialingRuleData dialingRuleData =
				new DialingRuleData(index, name, dialBehavior, ringtoneUri, autoAnswerMode, conditionType, digitCountCondition, stringComparisonCondition, regularExpressionCondition);

			return dialingRuleData;
		}

		/**
		 * updates all cached settings after one or more settings were changed
		 * 
		 * @param settingsAccessor
		 *            the setting accessor
		 * @param profileUniqueId
		 *            the id of the profile whose settings were read
		 * @param profileSettings
		 *            the profile settings that were read
		 * @throws SettingBaseException
		 *             in case of an error
		 */
		public void updateCachedSettings(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings)
			throws SettingBaseException
		{
			// Values are reread through the paths this rule already holds, so its index does not
			// change.
			this.dialingRuleData = readQueriedResults(profileSettings, profileUniqueId, settingsAccessor, this.indexedPaths);
		}

		public String conditionToRegularExpression()
		{
			String regularExpression = null;
			ConditionType type = this.getConditionType();

			// Returns null only when the condition type has none of the cases below.
			switch (type) {

				case DIGIT_COUNT:

					DigitCountOperator digitCountOperator = this.getDigitCountCondition().getOperator();
					int digitCount = this.getDigitCountCondition().getDigitCount();

					regularExpression = DigitCountCondition.generateDigitRegularExpression(digitCountOperator, digitCount);

					break;

				case STRING_COMPARISON:

					String numberToCompare = this.getStringComparisonCondition().getStringToCompare();
					StringComparisonOperator phoneNumberComparisonOperator = this.getStringComparisonCondition().getOperator();

					regularExpression = StringComparisonCondition.generateStringRegularExpression(phoneNumberComparisonOperator, numberToCompare);

					break;

				case REGULAR_EXPRESSION:

					regularExpression = "";

					break;

				default:
					break;
			}

			return regularExpression;
		}

		public int getIndex()
		{
			return this.dialingRuleData.index;
		}

		public String getName()
		{
			return this.dialingRuleData.name;
		}

		public String generateAutoName(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, int existingRuleIndex)
		{
			String name;

			ConditionType conditionType = this.getConditionType();

			DigitCountCondition digitCountCondition = this.getDigitCountCondition();
			StringComparisonCondition phoneNumberComparisonCondition = this.getStringComparisonCondition();
			RegularExpressionCondition regularExpressionCondition = this.getRegularExpressionCondition();

			name = generateAutoName(
				settingsAccessor, profileUniqueId, existingRuleIndex, conditionType, digitCountCondition, phoneNumberComparisonCondition, regularExpressionCondition);

			return name;
		}

		public static String generateAutoName(SettingsAccessor settingsAccessor, ProfileUniqueIdentifier profileUniqueId, DialingRuleData ruleData)
		{
			String name;

			ConditionType conditionType = ruleData.getConditionType();

			DigitCountCondition digitCountCondition = ruleData.getDigitCountCondition();
			StringComparisonCondition phoneNumberComparisonCondition = ruleData.getStringComparisonCondition();
			RegularExpressionCondition regularExpressionCondition = ruleData.getRegularExpressionCondition();

			name = generateAutoName(
				settingsAccessor, profileUniqueId, ruleData.index, conditionType, digitCountCondition, phoneNumberComparisonCondition, regularExpressionCondition);

			return name;
		}

		public static String generateAutoName(
			SettingsAccessor settingsAccessor,
			ProfileUniqueIdentifier profileUniqueId,
			int existingRuleIndex,
			ConditionType conditionType,
			DigitCountCondition digitCountCondition,
			StringComparisonCondition phoneNumberComparisonCondition,
			RegularExpressionCondition regularExpressionCondition)
		{
			String autoName = "";

			// A condition type without a case leaves the name empty before the uniqueness check.
			switch (conditionType) {

				case DIGIT_COUNT:

					DigitCountOperator digitCountOperator = digitCountCondition.operator;

					String digitCountOperatorString = digitCountOperator.toSymbolString();

					int digitCount = digitCountCondition.digitCount;

					// The operator symbol and the count are passed to the format resource.
					// Example: GREATER_OR_EQUAL with 4 passes ">=" and 4.
					autoName =
						StringFormatter.getString(R.string.digit_count)
							+ StringFormatter.getString(R.string.auto_generate_rule_name_for_digit_count, digitCountOperatorString, digitCount);
					break;

				case STRING_COMPARISON:

					StringComparisonOperator phoneNumberComparisonOperator = phoneNumberComparisonCondition.operator;

					String phoneNumberComparisonOperatorString = phoneNumberComparisonOperator.getResourceString();

					String number = phoneNumberComparisonCondition.stringToCompare;

					autoName = StringFormatter.getString(R.string.auto_generate_rule_name_for_phone_number_comparison, phoneNumberComparisonOperatorString, number);
					break;

				case REGULAR_EXPRESSION:

					String regularExpressionString = regularExpressionCondition.getRegularExpression();

					autoName = StringFormatter.getString(R.string.auto_generate_rule_name_for_regular_expression, regularExpressionString);
					break;
			}

			// Check if the name is unique
			try
			{
				// Uniqueness is checked against the names stored in settings for this profile, not
				// against rules that exist only in memory.
				int ruleCount = settingsAccessor.readProfileIntValue(profileUniqueId, SettingPaths.ProfileSettingPath.DIALING_RULES_COUNT);

				// get settings path of the rule name
				BasicPath ruleNameBasicPath = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME);

				// Read settings
				ProfileSettings.ProfileSettingsQueryForValueCollection queries = new ProfileSettings.ProfileSettingsQueryForValueCollection();
				LinkedList<IndexedPath> indexedPaths = new LinkedList<IndexedPath>();

				for (int ruleIndex = 0; ruleIndex < ruleCount; ruleIndex++) {
					// The rule's own slot is skipped, so keeping its current name does not count
					// as a clash with itself. An index of -1, or one at or beyond the count,
					// checks against every stored rule.
					if (ruleIndex != existingRuleIndex) {
						IndexedPath indexedPath = ruleNameBasicPath.createIndexedPath(ruleIndex);
						indexedPaths.add(indexedPath);
						queries.addOrReplaceProfileSettingQueryForValue(profileUniqueId, indexedPath);
					}
				}

				// Read existing name
				ProfileSettings.ProfileSettingsResultCollection results = settingsAccessor.readProfileSettingRegularValues(queries);

				Set<String> existingRuleNames = new HashSet<String>();
				for (IndexedPath indexedPath : indexedPaths) {
					String ruleName = results.getStringValue(profileUniqueId, indexedPath);
					existingRuleNames.add(ruleName);
				}

				// Check if name is already used
				if (existingRuleNames.contains(autoName)) {
					// If name is already used try to find a free name by adding a number to the auto generated name

					String adjustedAutoName = autoName;
					// Example: if "X" is taken, the candidates are "X (2)", "X (3)" and so on,
					// until one is free.
					String adjustmentFormatString = "%s (%d)";

					// limit search tries to handle errors
					int tries = 1;
					// tries starts at 1 and is raised before each candidate. At most ten
					// candidates, "(2)" to "(11)", are tried. After that the unadjusted, duplicate
					// name is returned.
					final int MAX_TRIES = 10;

					while (existingRuleNames.contains(adjustedAutoName)) {
						if (tries > MAX_TRIES) {
							// error could not generate a unique name
							ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "Generating a unique name failed");

							adjustedAutoName = autoName;
							break;
						}

						tries++;
						adjustedAutoName = String.format(adjustmentFormatString, autoName, tries);
					}

					// Use adjusted name
					autoName = adjustedAutoName;
				}
			}
			catch (SettingBaseException e) {
				// A settings error here returns the unadjusted name, which may duplicate an
				// existing one.
				ErrorManager.handleException(ErrorEventType.ERROR, LOG_TAG, e);
			}

			return autoName;
		}

		/**
		 * @return the settings details of this rule given by this object
		 */
		private DialingRuleData getRuleData()
		{
			return this.dialingRuleData;
		}

		public DialBehavior getDialBehavior()
		{
			return this.dialingRuleData.dialBehavior;
		}

		public String getRingtoneUri()
		{
			return this.dialingRuleData.ringtoneUri;
		}

		public SipTypes.AutoAnswerMode getAutoAnswerMode()
		{
			return this.dialingRuleData.autoAnswerMode;
		}

		public ConditionType getConditionType()
		{
			return this.dialingRuleData.conditionType;
		}

		public DigitCountCondition getDigitCountCondition()
		{
			return this.dialingRuleData.digitCountCondition;
		}

		public StringComparisonCondition getStringComparisonCondition()
		{
			return this.dialingRuleData.stringComparisonCondition;
		}

		public RegularExpressionCondition getRegularExpressionCondition()
		{
			return this.dialingRuleData.regularExpressionCondition;
		}

		public DialingRuleIndexedPathCollection getIndexedPaths()
		{
			return this.indexedPaths;
		}

		@Override
		public String toString()
		{
			return this.dialingRuleData.toString();
		}

		/**
		 * details of a dialing rule
		 */
		public static class DialingRuleData
		{
			/**
			 * index is public and mutable because moving a rule sets it to the target slot before
			 * writing. It must match the paths the data is written through.
			 */
			public int index;

			private String name;

			private DialBehavior dialBehavior;

			private String ringtoneUri;

			private SipTypes.AutoAnswerMode autoAnswerMode;

			private ConditionType conditionType;

			private DigitCountCondition digitCountCondition;

			private StringComparisonCondition stringComparisonCondition;

			private RegularExpressionCondition regularExpressionCondition;

			public DialingRuleData(
				int index,
				String name,
				DialBehavior dialBehavior,
				String ringtoneUri,
				SipTypes.AutoAnswerMode autoAnswerMode,
				ConditionType conditionType,
				DigitCountCondition digitCountCondition,
				StringComparisonCondition stringComparisonCondition,
				RegularExpressionCondition regularExpressionCondition)
			{
				ManagedLog.d(LOG_TAG, "DialingRuleData()");

				ManagedLog.d(LOG_TAG, "index : " + index);
				ManagedLog.d(LOG_TAG, "name : " + name);
				ManagedLog.d(LOG_TAG, "dialBehavior : " + dialBehavior);
				ManagedLog.d(LOG_TAG, "ringtoneUri" + ringtoneUri);
				ManagedLog.d(LOG_TAG, "autoAnswerMode : " + autoAnswerMode);
				ManagedLog.d(LOG_TAG, "conditionType : " + conditionType);
				ManagedLog.d(LOG_TAG, "digitCountCondition : " + digitCountCondition);
				ManagedLog.d(LOG_TAG, "stringComparisonCondition : " + stringComparisonCondition);
				ManagedLog.d(LOG_TAG, "regularExpresionCondition : " + regularExpressionCondition);

				this.index = index;
				this.name = name;
				this.dialBehavior = dialBehavior;

				// A null or empty URI is replaced by the device's default ringtone URI, or by an
				// empty string when the device has none, so ringtoneUri is never null after
				// construction. Shifting and swapping write this data back, so a rule stored
				// without a ringtone then stores the resolved default.
				if (!TextUtils.isEmpty(ringtoneUri)) {
					this.ringtoneUri = ringtoneUri;
				}
				else {
					// use the device's default ringtone
					Uri ringtoneUriObject = RingTonePlayer.SafeRingtoneManager.getDefaultUriOrNull(RingtoneManager.TYPE_RINGTONE);

					this.ringtoneUri = (ringtoneUriObject == null) ? ("") : (ringtoneUriObject.toString());
				}

				this.autoAnswerMode = autoAnswerMode;
				this.conditionType = conditionType;
				this.digitCountCondition = digitCountCondition;
				this.stringComparisonCondition = stringComparisonCondition;
				this.regularExpressionCondition = regularExpressionCondition;
			}

			public int getIndex()
			{
				return index;
			}

			public String getName()
			{
				return name;
			}

			public DialBehavior getDialBehavior()
			{
				return dialBehavior;
			}

			public String getRingtoneUri()
			{
				return ringtoneUri;
			}

			public SipTypes.AutoAnswerMode getAutoAnswerMode()
			{
				return autoAnswerMode;
			}

			public ConditionType getConditionType()
			{
				return conditionType;
			}

			public DigitCountCondition getDigitCountCondition()
			{
				return digitCountCondition;
			}

			public StringComparisonCondition getStringComparisonCondition()
			{
				return stringComparisonCondition;
			}

			public RegularExpressionCondition getRegularExpressionCondition()
			{
				return regularExpressionCondition;
			}

			@Override
			public String toString()
			{
				// REGULAR_EXPRESSION falls into the default branch.
				String conditionValueAsString;

				switch (conditionType) {
					case DIGIT_COUNT:

						conditionValueAsString = digitCountCondition.toString();
						break;

					case STRING_COMPARISON:

						conditionValueAsString = stringComparisonCondition.toString();
						break;

					default:

						conditionValueAsString = regularExpressionCondition.toString();

						break;
				}

				return String.format("(%d, %s, %s, %s, %s, %s, %s)", index, name, dialBehavior, ringtoneUri, autoAnswerMode, conditionType, conditionValueAsString);
			}
		}

		public static class DialingRuleIndexedPathCollection
		{
			public int index;

			public IndexedPath indexedPathName;

			public IndexedPath indexedPathDialBehavior;

			public IndexedPath indexedPathRingtoneUri;

			public IndexedPath indexedPathAutoAnswerMode;

			public IndexedPath indexedPathConditionType;

			public IndexedPath indexedPathDigitCountConditionOperator;

			public IndexedPath indexedPathDigitCountConditionDigitCount;

			public IndexedPath indexedPathStringComparisonConditionOperator;

			public IndexedPath indexedPathStringComparisonConditionStringToCompare;

			public IndexedPath indexedPathRegularExpressionConditionRegularExpression;

			public DialingRuleIndexedPathCollection(SettingsAccessor settingsAccessor, int dialingRuleIndex)
				throws SettingBaseException
			{
				// The index is kept so fillSettingDataForDatabaseUpdate can compare it with the
				// data's index.
				this.index = dialingRuleIndex;

				this.indexedPathName = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME, dialingRuleIndex);

				this.indexedPathDialBehavior = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR, dialingRuleIndex);

				this.indexedPathRingtoneUri = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI, dialingRuleIndex);

				this.indexedPathAutoAnswerMode = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE, dialingRuleIndex);

				this.indexedPathConditionType = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE, dialingRuleIndex);

				this.indexedPathDigitCountConditionOperator =
					settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR, dialingRuleIndex);

				this.indexedPathDigitCountConditionDigitCount =
					settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT, dialingRuleIndex);

				this.indexedPathStringComparisonConditionOperator =
					settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR, dialingRuleIndex);

				this.indexedPathStringComparisonConditionStringToCompare =
					settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE, dialingRuleIndex);

				this.indexedPathRegularExpressionConditionRegularExpression =
					settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION, dialingRuleIndex);
			}
		}

		public static class RegularExpressionCondition
		{
			private String regularExpression;

			public RegularExpressionCondition(String regularExpression)
			{
				this.regularExpression = regularExpression;
			}

			public String getRegularExpression()
			{
				return regularExpression;
			}

			public boolean doesRuleMatch(String number)
			{
				// String.matches needs the whole number to match. A stored expression "123"
				// matches "123" but not "1234".
				return number.matches(this.regularExpression);
			}

			@Override
			public String toString()
			{
				return regularExpression;
			}
		}

		public static class StringComparisonCondition
		{
			private StringComparisonOperator operator;

			private String stringToCompare;

			public StringComparisonCondition(StringComparisonOperator operator, String numberToCompare)
			{
				this.operator = operator;
				this.stringToCompare = numberToCompare;
			}

			public StringComparisonOperator getOperator()
			{
				return operator;
			}

			public String getStringToCompare()
			{
				return stringToCompare;
			}

			public boolean doesRuleMatch(String number)
			{
				boolean result = false;

				// The comparison is literal and case-sensitive. An empty stringToCompare matches
				// every number for BEGINS_WITH and CONTAINS, but only an empty number for MATCHES.
				switch (this.operator) {

					case BEGINS_WITH:

						result = number.startsWith(this.stringToCompare);
						break;

					case CONTAINS:

						result = number.contains(this.stringToCompare);
						break;

					case MATCHES:

						result = number.equals(this.stringToCompare);
						break;

					default:

						throw new RuntimeException("unknown operator");
				}

				return result;
			}

			public static String generateStringRegularExpression(StringComparisonOperator operator, String numberToCompare)
			{
				String regularExpression;

				// numberToCompare is inserted as it is, so characters that have a meaning in
				// regular expressions keep that meaning. Example with "123": BEGINS_WITH gives
				// "^123.*", CONTAINS gives ".*123.*" and MATCHES gives "^123$".
				switch (operator) {

					case BEGINS_WITH:

						regularExpression = String.format("^%s.*", numberToCompare);
						break;

					case CONTAINS:

						regularExpression = String.format(".*%s.*", numberToCompare);
						break;

					case MATCHES:

						regularExpression = String.format("^%s$", numberToCompare);
						break;

					default:

						throw new RuntimeException("unknown operator");
				}
				return regularExpression;
			}

			@Override
			public String toString()
			{
				return operator.toString() + " " + stringToCompare;
			}
		}

		public static class DigitCountCondition
		{
			private DigitCountOperator operator;

			private int digitCount;

			public DigitCountCondition(DigitCountOperator operator, int digitCount)
			{
				this.operator = operator;
				this.digitCount = digitCount;
			}

			public DigitCountOperator getOperator()
			{
				return this.operator;
			}

			public int getDigitCount()
			{
				return this.digitCount;
			}

			public boolean doesRuleMatch(String number)
			{
				boolean result = true;

				// Every character counts, digits or not. getFirstMatchingRule removes dashes
				// before calling this.
				int currentDigitCount = number.length();

				// result starts true and each case only clears it, so each test is the negation of
				// its operator. Example with digitCount 4: LESS matches lengths 0 to 3, and
				// GREATER_OR_EQUAL matches 4 and more.
				switch (this.operator) {

					case EQUALS:

						if (currentDigitCount != this.digitCount) {
							result = false;
						}
						break;

					case DIFFERS:

						if (currentDigitCount == this.digitCount) {
							result = false;
						}
						break;

					case LESS:

						if (currentDigitCount >= this.digitCount) {
							result = false;
						}
						break;

					case LESS_OR_EQUAL:

						if (currentDigitCount > this.digitCount) {
							result = false;
						}
						break;

					case GREATER:

						if (currentDigitCount <= this.digitCount) {
							result = false;
						}
						break;

					case GREATER_OR_EQUAL:

						if (currentDigitCount < this.digitCount) {
							result = false;
						}
						break;

					default:

						throw new RuntimeException("unknown operator");
				}

				return result;
			}

			public static String generateDigitRegularExpression(DigitCountOperator operator, int digitCount)
			{
				String regularExpression;

				// Locale.US keeps the quantifier numbers in ASCII digits, so the pattern parses
				// whatever the device locale. With digitCount 4: EQUALS gives "^.{4}$", LESS gives
				// "^.{1,3}$", LESS_OR_EQUAL gives "^.{1,4}$", GREATER gives "^.{5,}$" and
				// GREATER_OR_EQUAL gives "^.{4,}$".
				switch (operator) {

					case EQUALS:

						regularExpression = String.format(Locale.US, "^.{%d}$", digitCount);
						break;

					case DIFFERS:

						regularExpression = String.format(Locale.US, "(^.{1,%d}$)|(^[0-9]{%d,})", (digitCount - 1), (digitCount + 1));
						break;

					case LESS:

						regularExpression = String.format(Locale.US, "^.{1,%d}$", (digitCount - 1));
						break;

					case LESS_OR_EQUAL:

						regularExpression = String.format(Locale.US, "^.{1,%d}$", (digitCount));
						break;

					case GREATER:

						regularExpression = String.format(Locale.US, "^.{%d,}$", (digitCount + 1));
						break;

					case GREATER_OR_EQUAL:

						regularExpression = String.format(Locale.US, "^.{%d,}$", (digitCount));
						break;

					default:

						throw new RuntimeException("unknown operator");
				}

				return regularExpression;
			}

			@Override
			public String toString()
			{
				// Example: GREATER_OR_EQUAL with 4 prints ">=4".
				return operator.toSymbolString() + String.valueOf(digitCount);
			}
		}

		public static enum StringComparisonOperator
		{
			/**
			 * string must begin with the specified string
			 */
			BEGINS_WITH(0),

			/**
			 * string must contain the specified string
			 */
			CONTAINS(1),

			/**
			 * string must be the specified string
			 */
			MATCHES(2);

			/**
			 * tag for log ouput
			 */
			private static final String LOG_TAG = "StringComparisonOperator";

			/**
			 * Used when a stored name cannot be parsed, so an unreadable string comparison
			 * operator becomes MATCHES.
			 */
			public static final StringComparisonOperator DEFAULT_VALUE = StringComparisonOperator.MATCHES;

			private final int intValue;

			private StringComparisonOperator(int intValue)
			{
				this.intValue = intValue;
			}

			public int toInt()
			{
				return this.intValue;
			}

			public static int toInt(StringComparisonOperator data)
			{
				return data.intValue;
			}

			public static StringComparisonOperator fromInt(int intValue)
			{
				// Settings written in this class store constant names, not these numbers. An
				// unknown number gives DEFAULT_VALUE with a warning.
				for (StringComparisonOperator value : StringComparisonOperator.values()) {
					if (intValue == value.intValue) {
						return value;
					}
				}

				ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

				return DEFAULT_VALUE;
			}

			public static StringComparisonOperator safeValueOf(String strValue)
			{
				StringComparisonOperator result = DEFAULT_VALUE;

				try {
					// valueOf needs the exact constant name. The value is stored with toString(),
					// which for these enums is the name, so renaming a constant makes stored
					// values fall back to DEFAULT_VALUE. A null string also lands in the catch.
					result = StringComparisonOperator.valueOf(strValue);
				}
				catch (Exception e) {
					ManagedLog.w(LOG_TAG, "safeValueOf() \"" + strValue + "\" is not a valid value. Using default value instead: " + result);
				}

				return result;
			}

			public String getResourceString()
			{
				String resourceString;

				switch (this) {

					case BEGINS_WITH:

						resourceString = StringFormatter.getString(R.string.phone_number_comparison_operator_begins_with);
						break;

					case CONTAINS:

						resourceString = StringFormatter.getString(R.string.phone_number_comparison_operator_contains);
						break;

					case MATCHES:

						resourceString = StringFormatter.getString(R.string.phone_number_comparison_operator_matches);
						break;

					default:

						ManagedLog.w(LOG_TAG, "getResourceString() invalid operator");

						resourceString = "";
						break;
				}

				return resourceString;
			}
		}

		public static enum DigitCountOperator
		{
			EQUALS(0),

			DIFFERS(1),

			LESS(2),

			LESS_OR_EQUAL(3),

			GREATER(4),

			GREATER_OR_EQUAL(5);

			/**
			 * tag for log ouput
			 */
			private static final String LOG_TAG = "DigitCountOperator";

			/**
			 * Used when a stored name cannot be parsed, so an unreadable digit count operator
			 * becomes EQUALS.
			 */
			public static final DigitCountOperator DEFAULT_VALUE = DigitCountOperator.EQUALS;

			private final int intValue;

			private DigitCountOperator(int intValue)
			{
				this.intValue = intValue;
			}

			public int toInt()
			{
				return this.intValue;
			}

			public static int toInt(DigitCountOperator data)
			{
				return data.intValue;
			}

			public static DigitCountOperator fromInt(int intValue)
			{
				for (DigitCountOperator value : DigitCountOperator.values()) {
					if (intValue == value.intValue) {
						return value;
					}
				}

				ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

				return DEFAULT_VALUE;
			}

			public static DigitCountOperator safeValueOf(String strValue)
			{
				DigitCountOperator result = DEFAULT_VALUE;

				try {
					// Same rule as for the string comparison operator: the stored value must be
					// the exact constant name; anything else, including null, gives DEFAULT_VALUE.
					result = DigitCountOperator.valueOf(strValue);
				}
				catch (Exception e) {
					ManagedLog.w(LOG_TAG, "safeValueOf() \"" + strValue + "\" is not a valid value. Using default value instead: " + result);
				}

				return result;
			}

			public String toSymbolString()
			{
				String symbolString;

				switch (this) {

					case EQUALS:

						symbolString = "=";
						break;

					case DIFFERS:

						symbolString = "<>";
						break;

					case LESS:

						symbolString = "<";
						break;

					case LESS_OR_EQUAL:

						symbolString = "<=";
						break;

					case GREATER:

						symbolString = ">";
						break;

					case GREATER_OR_EQUAL:

						symbolString = ">=";
						break;

					default:

						ManagedLog.w(LOG_TAG, "toSymbolString() invalid operator");

						symbolString = "";
						break;
				}

				return symbolString;
			}
		}

		public static enum ConditionType
		{
			/**
			 * dialing rule applies if the given string compares to a specified string
			 */
			STRING_COMPARISON(0),

			/**
			 * dialing rule applies if the digit count of the given string compares to a specified digit count
			 */
			DIGIT_COUNT(1),

			/**
			 * dialing rule applies if the given string matches a regular expression.
			 */
			REGULAR_EXPRESSION(2);

			/**
			 * tag for log ouput
			 */
			private static final String LOG_TAG = "ConditionType";

			public static final ConditionType DEFAULT_VALUE = ConditionType.REGULAR_EXPRESSION;

			private final int intValue;

			private ConditionType(int intValue)
			{
				this.intValue = intValue;
			}

			public int toInt()
			{
				return this.intValue;
			}

			public static int toInt(ConditionType data)
			{
				return data.intValue;
			}

			public static ConditionType fromInt(int intValue)
			{
				for (ConditionType value : ConditionType.values()) {
					if (intValue == value.intValue) {
						return value;
					}
				}

				ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

				return DEFAULT_VALUE;
			}

			public static ConditionType safeValueOf(String strValue)
			{
				ConditionType result = DEFAULT_VALUE;

				try {
					// An unparsable or missing condition type becomes DEFAULT_VALUE, turning the
					// rule into a regular expression rule.
					result = ConditionType.valueOf(strValue);
				}
				catch (Exception e) {
					ManagedLog.w(LOG_TAG, "safeValueOf() \"" + strValue + "\" is not a valid value. Using default value instead: " + result);
				}

				return result;
			}
		}

		public static enum DialBehavior
		{
			/**
			 * use the device's dialer application
			 */
			DEVICE_DIALER(0),

			/**
			 * use the AGEphone dialing window
			 */
			AGEPHONE(1),

			/**
			 * ask the user via a list window which dialer should be used
			 */
			ASK(2);

			/**
			 * tag for log ouput
			 */
			private static final String LOG_TAG = "DialBehavior";

			public static final DialBehavior DEFAULT_VALUE = DialBehavior.ASK;

			private final int intValue;

			private DialBehavior(int intValue)
			{
				this.intValue = intValue;
			}

			public int toInt()
			{
				return this.intValue;
			}

			public static int toInt(DialBehavior data)
			{
				return data.intValue;
			}

			public static DialBehavior fromInt(int intValue)
			{
				for (DialBehavior value : DialBehavior.values()) {
					if (intValue == value.intValue) {
						return value;
					}
				}

				ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);

				return DEFAULT_VALUE;
			}

			public static DialBehavior safeValueOf(String strValue)
			{
				DialBehavior result = DEFAULT_VALUE;

				try {
					// An unparsable or missing dial behavior becomes DEFAULT_VALUE, which is ASK.
					result = DialBehavior.valueOf(strValue);
				}
				catch (Exception e) {
					ManagedLog.w(LOG_TAG, "safeValueOf() \"" + strValue + "\" is not a valid value. Using default value instead: " + result);
				}

				return result;
			}
		}
	}
}
