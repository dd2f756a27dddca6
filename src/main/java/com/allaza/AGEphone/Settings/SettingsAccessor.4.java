package com.allaza.AGEphone.Settings;

import android.content.Context;
import android.content.res.Resources;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ReturnParameters;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValue;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinition;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphone.Settings.XML.DefaultsAndTemplatesXMLParser;
import com.allaza.AGEphone.Settings.XML.XMLDefaultsAndTemplatesResult;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads, validates and supplies setting values. It passes itself to the XML parser and the
 * validator as their settings-access interface.
 */
public class SettingsAccessor implements SettingsDatabaseObserver.OnSettingsDatabaseChangedListener,
		ValidityCheck.ValidityCheckSettingsAccessInterface {

	private SettingsValidator settingsValidator = null;

	/** Validates the DefaultsAndTemplates.xml and returns the parsed result */
	private XMLDefaultsAndTemplatesResult validateDefaultsAndTemplates(
			Context context) {
		ManagedLog.v(
				"SettingsAccessor",
				"validateDefaultsAndTemplates() checking validity of DefaultsAndTemplates.xml");

		// printElapsedTime always returns 0, so lastTime stays 0. The tags b00..b10 only mark the
		// steps.
		long startTime = System.currentTimeMillis();
		long lastTime = startTime;
		lastTime = printElapsedTime(startTime, lastTime, "b00");

		final XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult = DefaultsAndTemplatesXMLParser
				.parseDefaultsAndTemplates(context, this);

		lastTime = printElapsedTime(startTime, lastTime, "b01");

		final TemplateDefinitionCollection templateDefinitions = xmlDefaultsAndTemplatesResult
				.getTemplateDefinitions();

		Map<IndexedPath, String> settingOverrides;
		try {
			ReturnParameters.BooleanReturnParameter wereDialingRulesOverridden = new ReturnParameters.BooleanReturnParameter(
					false);
			ReturnParameters.IntegerReturnParameter dialingRulesOverrideCount = new ReturnParameters.IntegerReturnParameter(
					0);
			settingOverrides = loadTemplateSettingOverrides(
					wereDialingRulesOverridden, dialingRulesOverrideCount);

			// Template default rules are shifted up by the override count, so overridden rules
			// take indices 0..n-1 and template rules follow them. For example, with 2 language
			// rules, 3 emergency rules and 4 template rules, the emergency rules sit at 2..4, the
			// template rules move from 0..3 to 5..8, and the count becomes 9.
			if (wereDialingRulesOverridden.isTrue()) {
				// apply changes to all templates
				final IndexedPath dialingRuleCountIndexedPath = CurrentDialingRules
						.createDialingRuleCountIndexedPath(this);
				for (final TemplateDefinition templateDefinition : templateDefinitions) {
					final int defaultDialingRuleCount = Integer
							.parseInt(templateDefinition
									.getSettingDefinition(
											dialingRuleCountIndexedPath)
									.getDefaultValue());

					for (int oldIndex = 0; oldIndex < defaultDialingRuleCount; oldIndex++) {
						final int newIndex = oldIndex
								+ dialingRulesOverrideCount.get();

						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION,
																oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI,
										newIndex),
										templateDefinition.getSettingDefinition(
												getIndexedPath(
														SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI,
														oldIndex))
												.getDefaultValue());
						settingOverrides
								.put(getIndexedPath(
										SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE,
										newIndex),
										templateDefinition
												.getSettingDefinition(
														getIndexedPath(
																SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE,
																oldIndex))
												.getDefaultValue());
					}

					// The template's rule count grows by the number of overridden rules placed in
					// front of its own rules.
					settingOverrides
							.put(dialingRuleCountIndexedPath,
									String.valueOf(defaultDialingRuleCount
											+ dialingRulesOverrideCount.get()));
				}
			}
		} catch (Exceptions.SettingBaseException e) {
			// Whatever the exception, every override is dropped, including the emergency dialing
			// rules, and startup continues with the plain template defaults.
			ErrorManager.handleException(
					ErrorManager.ErrorEventType.CRITICAL_ERROR, "SettingsAccessor", e);
			settingOverrides = new HashMap<IndexedPath, String>();
		} catch (Exception e) {
			ErrorManager
					.handleError(
							ErrorManager.ErrorEventType.ERROR,
							"SettingsAccessor",
							"Error applying setting overrides, overrides will be ignored");
			settingOverrides = new HashMap<IndexedPath, String>();
		}

		// Each override is added to, or replaces the matching path in, every template alike.
		for (final Map.Entry<IndexedPath, String> entry : settingOverrides.entrySet()) {
			for (final TemplateDefinition templateDefinition : templateDefinitions) {
				templateDefinition
						.addOrReplaceSettingDefinition(new TemplateSettingDefinition(
								entry.getKey(), entry.getValue()));
			}
		}

		// Strict mode is always used for the built-in defaults and templates.
		final boolean isStrict = true;
		lastTime = printElapsedTime(startTime, lastTime, "b02");

		// Unlike the override step, any failure here aborts with a RuntimeException, because
		// invalid defaults or templates are not recoverable.
		try {
			final GlobalSettings.GlobalSettingsValueCollection globalSettings = new GlobalSettings.GlobalSettingsValueCollection();
			for (final GlobalDefaultValue globalSetting : xmlDefaultsAndTemplatesResult
					.getGlobalDefaultValues()) {
				globalSettings.addGlobalSetting(globalSetting.getPath(),
						globalSetting.getDefaultValue());
			}
			lastTime = printElapsedTime(startTime, lastTime, "b03");

			// Global settings get missing-value handling before validation, while profile settings
			// below are validated first.
			checkAndApplyActionIfMissing(globalSettings, isStrict);
			lastTime = printElapsedTime(startTime, lastTime, "b04");

			settingsValidator.checkValidity(this, globalSettings);
			lastTime = printElapsedTime(startTime, lastTime, "b05");

			// Template settings are checked as profile settings that belong to no real profile.
			final ProfileUniqueIdentifier profileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
			for (final TemplateDefinition templateDefinition : xmlDefaultsAndTemplatesResult
					.getTemplateDefinitions()) {
				final ProfileSettings.ProfileSettingsValueCollection profileSettings = new ProfileSettings.ProfileSettingsValueCollection();
				lastTime = printElapsedTime(
						startTime,
						lastTime,
						String.format("b06 (%s, %s)",
								templateDefinition.getTemplateType(),
								templateDefinition.getTemplateId()));

				// Every setting in the template becomes a profile value, including the overrides
				// applied above.
				for (final TemplateSettingDefinition templateSetting : templateDefinition) {
					profileSettings.addProfileSetting(profileUniqueId,
							templateSetting.getPath(),
							templateSetting.getDefaultValue());
				}
				lastTime = printElapsedTime(startTime, lastTime, "b07");

				settingsValidator.checkValidity(this, profileSettings);
				lastTime = printElapsedTime(startTime, lastTime, "b08");

				checkAndApplyActionIfMissing(profileSettings, profileUniqueId,
						isStrict);
				lastTime = printElapsedTime(startTime, lastTime, "b09");
			}

		} catch (Exception e) {
			throw new RuntimeException(
					"DefaultsAndTemplates.xml stores invalid settings", e);
		}
		lastTime = printElapsedTime(startTime, lastTime, "b10");

		ManagedLog
				.v("SettingsAccessor",
						"validateDefaultsAndTemplates() DefaultsAndTemplates.xml seems to be valid.");

		return xmlDefaultsAndTemplatesResult;
	}

	/**
	 * Loads the language-specific setting overrides from the resources and adds
	 * the emergency number dialing rules to them
	 */
	private Map<IndexedPath, String> loadTemplateSettingOverrides(
			ReturnParameters.BooleanReturnParameter wereDialingRulesOverridden,
			ReturnParameters.IntegerReturnParameter dialingRulesOverrideCount)
			throws EntryNotFoundException, SettingPathInconsistencyException {
		final Map<IndexedPath, String> settingOverrides = new HashMap<IndexedPath, String>();

		final String[] settingOverridesArray = StringFormatter
				.getStringArray(R.array.language_specific_setting_overrides);
		for (final String settingOverrideString : settingOverridesArray) {
			// The string is split at the first colon only, so a value may itself contain colons.
			// If there is no colon, indexOf gives -1 and substring throws, which the caller turns
			// into dropping all overrides.
			final int position = settingOverrideString.indexOf(":");
			final String indexedPathString = settingOverrideString.substring(0,
					position).trim();
			final String valueString = settingOverrideString
					.substring(position + 1).trim();

			final int[] indices = IndexedPath
					.retrieveListIndicesFromIndexedPathString(indexedPathString);
			final String basicPathString = IndexedPath
					.convertToBasicPathString(indexedPathString);
			final IndexedPath indexedPath = getIndexedPath(basicPathString,
					indices);

			// The same path given twice is an error, not a silent last-wins.
			if (settingOverrides.containsKey(indexedPath)) {
				throw new SettingPathInconsistencyException(
						"Setting override path defined multiple times",
						indexedPathString);
			}

			settingOverrides.put(indexedPath, valueString);
		}

		loadEmergencyNumbersTemplateSettingOverrides(settingOverrides,
				wereDialingRulesOverridden, dialingRulesOverrideCount);

		return settingOverrides;
	}

	/**
	 * Adds the localized emergency phone numbers as setting overrides
	 * (one dialing rule per language-specific emergency number)
	 */
	private void loadEmergencyNumbersTemplateSettingOverrides(
			Map<IndexedPath, String> settingOverrides,
			ReturnParameters.BooleanReturnParameter wereDialingRulesOverridden,
			ReturnParameters.IntegerReturnParameter dialingRulesOverrideCount) {
		ManagedLog.i("SettingsAccessor", "Creating dialing rules for emergency numbers");

		final IndexedPath dialingRuleCountIndexedPath = CurrentDialingRules
				.createDialingRuleCountIndexedPath(this);
		int existingDialingRuleCount = 0;
		// Language-specific overrides may already define dialing rules, so emergency rules are
		// appended after them.
		if (settingOverrides.containsKey(dialingRuleCountIndexedPath)) {
			final String existingValue = settingOverrides
					.get(dialingRuleCountIndexedPath);

			try {
				// If the count cannot be parsed it stays 0 after the error is reported.
				existingDialingRuleCount = Integer.parseInt(existingValue);
			} catch (final NumberFormatException e) {
				ErrorManager
						.handleError(
								ErrorManager.ErrorEventType.BUG,
								"SettingsAccessor",
								"Setting overrides for dialing rules store invalid rule count (%)",
								existingValue);
			}
		}

		final CurrentDialingRules.CurrentDialingRule.DialingRuleData[] emergencyDialingRules = generateEmergencyNumbersDialingRuleData(existingDialingRuleCount);

		try {
			// With no emergency numbers, nothing is added and the flag stays false, so the caller
			// does not shift template rules.
			if (emergencyDialingRules.length > 0) {
				wereDialingRulesOverridden.setToTrue();

				for (final CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData : emergencyDialingRules) {
					final int ruleIndex = dialingRuleData.getIndex();

					settingOverrides.put(getIndexedPath(
							SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME, ruleIndex),
							dialingRuleData.getName());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE,
									ruleIndex), dialingRuleData
									.getConditionType().toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR,
									ruleIndex), dialingRuleData
									.getDigitCountCondition().getOperator()
									.toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT,
									ruleIndex), String.valueOf(dialingRuleData
									.getDigitCountCondition().getDigitCount()));
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR,
									ruleIndex), dialingRuleData
									.getStringComparisonCondition()
									.getOperator().toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE,
									ruleIndex), dialingRuleData
									.getStringComparisonCondition()
									.getStringToCompare());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION,
									ruleIndex), dialingRuleData
									.getRegularExpressionCondition()
									.getRegularExpression());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR,
									ruleIndex), dialingRuleData
									.getDialBehavior().toString());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI,
									ruleIndex),
									dialingRuleData.getRingtoneUri());
					settingOverrides
							.put(getIndexedPath(
									SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE,
									ruleIndex), dialingRuleData
									.getAutoAnswerMode().toString());
				}

				final int ruleCount = existingDialingRuleCount
						+ emergencyDialingRules.length;
				settingOverrides.put(dialingRuleCountIndexedPath,
						String.valueOf(ruleCount));
				// This is the total of language-specific plus emergency rules, not only the
				// emergency ones, because the caller shifts template rules past all of them.
				dialingRulesOverrideCount.set(ruleCount);
			}
		} catch (final Exceptions.SettingBaseException e) {
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, "SettingsAccessor",
					e);
		}
	}

	/**
	 * Creates a dialing rule for every emergency number defined (by R.array.
	 * emergency_number_definitions)
	 */
	private CurrentDialingRules.CurrentDialingRule.DialingRuleData[] generateEmergencyNumbersDialingRuleData(
			int firstRuleIndex) {
		ManagedLog.i("SettingsAccessor", "Creating dialing rules for emergency numbers");

		// Null marks a resource lookup failure, which is handled together with a null result
		// below.
		String[] emergencyNumberDefinitions = null;
		try {
			emergencyNumberDefinitions = StringFormatter
					.getStringArray(R.array.emergency_number_definitions);
		} catch (final Resources.NotFoundException e) {
			// filter error and handle it below
		}
		if (null == emergencyNumberDefinitions) {
			ErrorManager
					.handleError(ErrorManager.ErrorEventType.BUG, "SettingsAccessor",
							"error accessing emergencyNumbers resource");
			// A missing or unreadable resource is treated as an empty list of emergency numbers,
			// so startup proceeds without emergency rules.
			emergencyNumberDefinitions = new String[0];
		}

		if (emergencyNumberDefinitions.length == 0) {
			ManagedLog.i("SettingsAccessor", "No emergency numbers available");
		}

		final int dialingRuleCount = emergencyNumberDefinitions.length;
		// The array has one slot per definition. A definition that does not match the format
		// leaves its slot unset.
		final CurrentDialingRules.CurrentDialingRule.DialingRuleData[] dialingRules = new CurrentDialingRules.CurrentDialingRule.DialingRuleData[dialingRuleCount];

		for (int i = 0; i < dialingRuleCount; i++) {
			final String emergencyNumberDefinition = emergencyNumberDefinitions[i];

			final Pattern sipPattern = Pattern
					.compile("([\\d]+)\\s*\\(([^\\)]+)\\)");
			final Matcher sipMatcher = sipPattern
					.matcher(emergencyNumberDefinition);

			// find() accepts the first "digits (name)" match anywhere in the string. For "112
			// (Police)", group 1 is "112" and group 2 is "Police".
			if (sipMatcher.find() && sipMatcher.groupCount() == 2) {
				final String emergencyNumber = sipMatcher.group(1);
				final String name = sipMatcher.group(2);

				// Emergency rules continue after the language-specific rules. With firstRuleIndex
				// 2, the third definition (i = 2) gets index 4.
				final int ruleIndex = firstRuleIndex + i;
				// Every emergency rule goes to the device dialer by exact string match on the
				// number. The digit-count and regular-expression conditions are filled only
				// because the rule data needs all three.
				final CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData = new CurrentDialingRules.CurrentDialingRule.DialingRuleData(
						ruleIndex, name,
						CurrentDialingRules.CurrentDialingRule.DialBehavior.DEVICE_DIALER,
						RingTonePlayer.getDefaultRingtoneInfo().getUri()
								.toString(), SipTypes.AutoAnswerMode.NONE,
						CurrentDialingRules.CurrentDialingRule.ConditionType.STRING_COMPARISON,
						new CurrentDialingRules.CurrentDialingRule.DigitCountCondition(
								CurrentDialingRules.CurrentDialingRule.DigitCountOperator.EQUALS, 1),
						new CurrentDialingRules.CurrentDialingRule.StringComparisonCondition(
								CurrentDialingRules.CurrentDialingRule.StringComparisonOperator.MATCHES,
								emergencyNumber),
						new CurrentDialingRules.CurrentDialingRule.RegularExpressionCondition(""));

				dialingRules[i] = dialingRuleData;
				ManagedLog
						.d("SettingsAccessor",
								"Creating dialing rule: name %s number %s",
								name, emergencyNumber);
			} else {
				ErrorManager
						.handleError(
								ErrorManager.ErrorEventType.BUG,
								"SettingsAccessor",
								"Wrong emergency number definition stored, must have the format: \"number (name)\", but is: \"%s\"",
								emergencyNumberDefinition);
			}
		}

		return dialingRules;
	}

	/** Timing hook for profiling; does not measure anything and always returns 0 */
	public static long printElapsedTime(long startTime, long lastTime,
			String tag) {
		return 0;
	}
}
