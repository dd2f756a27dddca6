/*
 * Edits one existing dialing rule, chosen by its index in the profile. loadAsNewSubView builds the
 * rule object and leaves it in a static field while showSettingsSubView runs, so that
 * onFinishInflate can hand it to the base class; the field is cleared afterwards. The settings
 * framework calls fillSettingDataForDatabaseQuery to request the rule's stored values,
 * updateUsedSettings to cache them and reload the widgets, and fillSettingDataWithStoredSettings
 * to write widget values back under the rule's indexed paths. onViewClose refuses to close when a
 * string comparison rule has an empty comparison string, unless the user pressed back.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public class SettingsDialingRuleEdit extends SettingsDialingRule
{
	private static final String LOG_TAG = "SettingsDialingRuleEdit";

	/**
	 * Non-null only while loadAsNewSubView is running; onFinishInflate reads it, so an instance
	 * inflated at any other time passes null to the base class.
	 */
	private static CurrentDialingRules.CurrentDialingRule staticCurrentDialingRule = null;

	public static void loadAsNewSubView(int dialingRuleIndex, ProfileUniqueIdentifier profileUniqueId)
	{
		CurrentDialingRules.CurrentDialingRule currentDialingRule = new CurrentDialingRules.CurrentDialingRule(
			ApplicationBase.getSettingsAccessor(), dialingRuleIndex);
		staticCurrentDialingRule = currentDialingRule;

		SettingsSubView.showSettingsSubView(R.layout.view_settings_dialing_rule_edit, profileUniqueId);

		// Cleared after the call, so a later inflation cannot pick up this rule.
		staticCurrentDialingRule = null;
	}

	public SettingsDialingRuleEdit(Context context)
	{
		super(context);
	}

	public SettingsDialingRuleEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onFinishInflate()
	{
		// Calls the base overload that takes the rule instead of the no-argument onFinishInflate.
		super.onFinishInflate(SettingsDialingRuleEdit.staticCurrentDialingRule);
	}

	/**
	 * Only profile queries for this rule are added; globalSettingQueries and useDefaultValues are
	 * not used. A settings exception is reported as an error and not passed on.
	 */
	@Override
	public void fillSettingDataForDatabaseQuery(
		GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries,
		ProfileUniqueIdentifier profileUniqueId,
		ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
		boolean useDefaultValues)
	{
		try
		{
			currentDialingRule.fillSettingDataForDatabaseQuery(
				ApplicationBase.getSettingsAccessor(), profileUniqueId, profileSettingQueries);
		}
		catch (Exceptions.SettingBaseException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	@Override
	public void fillSettingDataWithStoredSettings(
		GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues,
		ProfileUniqueIdentifier profileUniqueId,
		ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
	{
		CurrentDialingRules.CurrentDialingRule.DialingRuleIndexedPathCollection indexedPaths = currentDialingRule.getIndexedPaths();
		// Values come from the widgets as they are now, not from the cached rule.
		CurrentDialingRules.CurrentDialingRule.DialingRuleData dialingRuleData = this.readDialingRuleDataFromSettingWidgets();

		// Enum values are stored through toString(), while the name, ringtone URI, digit count and
		// condition strings are passed as they are.
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathName, dialingRuleData.getName());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathDialBehavior,
			dialingRuleData.getDialBehavior().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathRingtoneUri,
			dialingRuleData.getRingtoneUri());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathAutoAnswerMode,
			dialingRuleData.getAutoAnswerMode().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathConditionType,
			dialingRuleData.getConditionType().toString());

		// The data for all three condition kinds is written whatever the selected condition type,
		// so the values entered for inactive conditions are stored as well.
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathDigitCountConditionOperator,
			dialingRuleData.getDigitCountCondition().getOperator().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathDigitCountConditionDigitCount,
			dialingRuleData.getDigitCountCondition().getDigitCount());

		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathStringComparisonConditionOperator,
			dialingRuleData.getStringComparisonCondition().getOperator().toString());
		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathStringComparisonConditionStringToCompare,
			dialingRuleData.getStringComparisonCondition().getStringToCompare());

		profileSettingValues.addOrReplaceProfileSettingUpdate(
			profileUniqueId, indexedPaths.indexedPathRegularExpressionConditionRegularExpression,
			dialingRuleData.getRegularExpressionCondition().getRegularExpression());
	}

	@Override
	protected CurrentDialingRules.CurrentDialingRule.DialingRuleData readDialingRuleDataFromSettingWidgets()
	{
		// Passes this rule's index to the base reader.
		return super.readDialingRuleDataFromSettingWidgets(currentDialingRule.getIndex());
	}

	@Override
	public void updateUsedSettings(
		GlobalSettings.GlobalSettingsValueCollection globalSettings,
		ProfileUniqueIdentifier profileUniqueId,
		ProfileSettings.ProfileSettingsValueCollection profileSettings)
	{
		try
		{
			// The cache is refreshed before loadRule, so the widgets show the values just read; if
			// the refresh throws, loadRule is skipped and the widgets keep their old contents.
			currentDialingRule.updateCachedSettings(ApplicationBase.getSettingsAccessor(), profileUniqueId, profileSettings);

			super.loadRule();
		}
		catch (Exceptions.SettingBaseException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
	}

	@Override
	public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
	{
		boolean result;

		// An empty name is replaced before the check below, so the name alone never blocks
		// closing.
		super.checkForAndReplaceEmptyNameWithGeneratedName();

		// Example: with type STRING_COMPARISON, an empty comparison string and a close reason
		// other than BACK_BUTTON, a message box is shown and false keeps the view open; with
		// BACK_BUTTON the base class decides instead.
		if (getConditionType() == CurrentDialingRules.CurrentDialingRule.ConditionType.STRING_COMPARISON &&
			widgetStringComparisonConditionSpecifier.getStringToCompare().equals("") &&
			closeViewSpecialReason != CloseViewSpecialReason.BACK_BUTTON)
		{
			Context context = this.getContext();

			DialogManager.showMessageBox(
				context.getString(R.string.user_input_error),
				context.getString(R.string.dialing_rule_string_comparison_is_empty));

			result = false;
		}
		else
		{
			result = super.onViewClose(closeViewSpecialReason);
		}

		return result;
	}
}
