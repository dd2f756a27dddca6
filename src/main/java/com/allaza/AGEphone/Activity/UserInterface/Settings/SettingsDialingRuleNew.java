/*
 * Settings sub view for entering and storing one new dialing rule, built on the widgets and
 * helpers of SettingsDialingRule. The Save button, the Save menu item and closing with entered
 * data for reasons other than NONE or BACK_BUTTON all go through saveNewRule. saveNewRule rejects
 * an empty string comparison, adds the rule through CurrentDialingRules and either closes the sub
 * view or shows the validation errors. Cancel and the NONE and BACK_BUTTON close paths leave
 * without storing anything, and loadRule only seeds the default ring tone because no stored rule
 * exists yet.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.ConditionType;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.DialingRuleData;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView.CloseViewSpecialReason;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ErrorManager.KnownIssueType;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The view never reports its own changes or differences to the settings harvest; the rule is
 * written only by saveNewRule.
 */
public class SettingsDialingRuleNew extends SettingsDialingRule
{
	/**
	 * logcat tag
	 */
	private static final String LOG_TAG = "SettingsDialingRuleNew";

	/**
	 * Save button widget
	 */
	private Button widgetSaveButton;

	/**
	 * Cancel button widget
	 */
	private Button widgetCancelButton;

	/**
	 * Method that loads this view as new sub view
	 * @param profileUniqueId profile id of the profile for which to show the rules
	 */
	public static void loadAsNewSubView(ProfileUniqueIdentifier profileUniqueId)
	{
		// The view is opened through the shared sub view mechanism with this layout resource, for
		// the given profile.
		SettingsSubView.showSettingsSubView(R.layout.view_settings_dialing_rule_new, profileUniqueId);
	}

	/**
	 * Constructor required for inflation
	 * @param context Context
	 * @param attrs attributes
	 */
	public SettingsDialingRuleNew(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Constructor required for inflation
	 * @param context Context
	 */
	public SettingsDialingRuleNew(Context context)
	{
		super(context);
	}

	/**
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	public void onFinishInflate()
	{
		// The parent's inflation step runs before the two buttons are looked up and wired.
		super.onFinishInflate(null);

		// The lookup goes through an assertion helper, so both buttons are expected to exist in
		// the layout.
		this.widgetSaveButton = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SaveButton);
		this.widgetCancelButton = (Button) UserInterface.findSubViewWithAssertion(this, R.id.CancelButton);

		this.widgetSaveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Entry and exit calls bracket each user action so the interaction is logged as
				// one unit.
				InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Save button activated");

				// With reason NONE and closeView true, a successful save closes the sub view,
				// while a failed one leaves it open with a message box or error dialog.
				saveNewRule(CloseViewSpecialReason.NONE, true);

				InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
			}
		});

		this.widgetCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Cancel button activated");

				// Cancel discards the entered data without saving; if no settings view is
				// available, a known bug is reported and the sub view stays open.
				SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();
				if (settingsView == null)
				{
					ErrorManager.handleKnownError(KnownIssueType.NO_SETTINGS_VIEW, ErrorEventType.BUG, LOG_TAG, "No settings view");
				}
				else
				{
					settingsView.closeCurrentSettingsSubView(CloseViewSpecialReason.NONE);
				}

				InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
			}
		});
	}

	/**
	 * Returns true only when addNewDialingRule hands back a non-null rule. It returns false for an
	 * empty comparison string, for validity failures, or for a null result. closeView is false
	 * when called from onViewClose, where the caller does the closing itself.
	 */
	private boolean saveNewRule(CloseViewSpecialReason closeViewSpecialReason, boolean closeView)
	{
		boolean result = false;

		// The empty name is replaced before the widgets are read, so the generated name ends up in
		// the rule data.
		super.checkForAndReplaceEmptyNameWithGeneratedName();

		DialingRuleData dialingRuleData = this.readDialingRuleDataFromSettingWidgets();
		// Only string comparison rules are checked here: an empty compare string shows a message
		// box and nothing is written. Other condition types go straight to the add.
		if((getConditionType() == ConditionType.STRING_COMPARISON) && (widgetStringComparisonConditionSpecifier.getStringToCompare().equals("")) == true)
		{
			DialogManager.showMessageBox(getContext().getString(R.string.user_input_error), getContext().getString(R.string.dialing_rule_string_comparison_is_empty));
		}
		else
		{
			try
			{
				// add a new dialing rule
				this.currentDialingRule = CurrentDialingRules.addNewDialingRule(ApplicationBase.getSettingsAccessor(), dialingRuleData);

				// The returned rule is kept in currentDialingRule, so a null return leaves that
				// field null, keeps the view open and gives false.
				if(this.currentDialingRule != null)
				{
					// Closing is skipped when onViewClose is already deciding whether the view may
					// close.
					if(closeView == true)
					{
						SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();
						if (settingsView == null)
						{
							// Without a settings view the rule is already stored, so result still
							// becomes true even though the view cannot be closed.
							ErrorManager.handleKnownError(KnownIssueType.NO_SETTINGS_VIEW, ErrorEventType.BUG, LOG_TAG, "No settings view");
						}
						else
						{
							settingsView.closeCurrentSettingsSubView(CloseViewSpecialReason.NONE);
						}
					}

					result = true;
				}
			}
			catch(ValidityCheckFailedExceptionCollection currentExceptions)
			{
				// display an error dialog for the new value
				Map<IndexedPath, SettingWidgetInterface> settingWidgetOverrides = new HashMap<IndexedPath, SettingWidgetInterface>();
				// Each failing path is mapped to this view, so the error dialog refers to the rule
				// view as a whole rather than to single inner widgets. A repeated path only
				// overwrites the same entry.
				for(ValidityCheckFailedException exception : currentExceptions)
				{
					// use this view as widget for the error dialog
					IndexedPath settingIdentifier = exception.getPathThatFailed().getKey();
					settingWidgetOverrides.put(settingIdentifier, this);
				}

				// The close reason is passed on so the error dialog knows in which situation the
				// save was attempted.
				super.displayErrorDialog(currentExceptions, closeViewSpecialReason, settingWidgetOverrides);
			}
		}

		return result;
	}

	/**
	 * @see SettingsDialingRule#loadRule()
	 */
	@Override
	public void loadRule()
	{
		// No stored rule exists for a new entry, so loading only sets the ring tone URI to the
		// default.
		ManagedLog.d(LOG_TAG, "loadRule");

		// initialize with default ring tone
		this.currentUri = RingTonePlayer.getDefaultRingtoneInfo().getUri();
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsDialingRule#changeConditionType(com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.ConditionType)
	 */
	@Override
	public void changeConditionType(ConditionType conditionType)
	{
		// The enum ordinal serves both as the spinner position and as the child index of the
		// specifier group. The enum order must therefore match both. For example, a constant with
		// ordinal 2 selects spinner entry 2 and shows child 2.
		ManagedLog.d(LOG_TAG, "changing condition type to %s (%d)", conditionType.toString(), conditionType.ordinal());

		// display condition type specifier
		this.widgetMappedConditionSpinner.getSpinner().setSelectionSilent(conditionType.ordinal());
		this.conditionTypeSpecifierGroup.setDisplayedChild(conditionType.ordinal());

		// use specifier for new condition type
		switch (conditionType)
		{
			// The chosen specifier is the one whose values are later read into the rule data.
			case DIGIT_COUNT:
				widgetCurrentConditionTypeSpecifier = widgetDigitCountConditionSpecifier;
				break;
			case REGULAR_EXPRESSION:
				widgetCurrentConditionTypeSpecifier = widgetRegularExpressionConditionSpecifier;
				break;
			case STRING_COMPARISON:
				widgetCurrentConditionTypeSpecifier = widgetStringComparisonConditionSpecifier;
				break;
			// Any other condition type keeps the previously selected specifier.
			default:
				break;
		}
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView#setWidgetsEnabledState(boolean)
	 */
	@Override
	protected void setWidgetsEnabledState(boolean enabled)
	{
		// set enable state on all (top-level) widgets (which do not have their own wrapper class)
		this.widgetSaveButton.setEnabled(enabled);
		// Only the two buttons owned by this class are handled here; the parent sets the state of
		// the inherited widgets.
		this.widgetCancelButton.setEnabled(enabled);

		// call super method
		super.setWidgetsEnabledState(enabled);
	}

	/**
	 * @see SettingWidgetInterface#fillSettingDataForDatabaseQuery(GlobalSettingsQueryForValueCollection, ProfileUniqueIdentifier, ProfileSettingsQueryForValueCollection, boolean)
	 */
	@Override
	public void fillSettingDataForDatabaseQuery(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, boolean useDefaultValues)
	{
		// not needed
	}

	/**
	 * @see SettingWidgetInterface#fillSettingDataWithStoredSettings(GlobalSettingsUpdateCollection, ProfileUniqueIdentifier, ProfileSettingsUpdateCollection)
	 */
	@Override
	public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues)
	{
		// not needed
	}

	/**
	 * @see SettingWidgetInterface#updateUsedSettings(com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsValueCollection, ProfileUniqueIdentifier, com.allaza.AGEphone.Settings.ProfileSettings.ProfileSettingsValueCollection)
	 */
	@Override
	public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings)
	{
		// stored values are not yet available
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsDialingRule#readDialingRuleDataFromSettingWidgets()
	 */
	@Override
	protected DialingRuleData readDialingRuleDataFromSettingWidgets()
	{
		// a new rule has no id yet
		return super.readDialingRuleDataFromSettingWidgets(-1);
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsDialingRule#hasChanges()
	 */
	@Override
	public boolean hasChanges()
	{
		// nothing to harvest for our own value, the contained setting widgets will harvest their own values for their settings
		return false;
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsDialingRule#differsFromDefaults()
	 */
	@Override
	public boolean differsFromDefaults()
	{
		// our own value does not differ from the defaults, the contained setting widgets will evaluate their own values for their settings
		return false;
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsDialingRule#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu items are still added when settings are locked or the view is invalid, but they
		// stay disabled.
		boolean enableMenuItems = false;

		// Because && short-circuits, the inner settings view is only queried for its lock state
		// after isValid has returned true.
		if( (UserInterface.getSettingsView().isValid() == true)
				&& (UserInterface.getSettingsView().getSettingsView().areSettingsLocked() == false))
		{
			enableMenuItems = true;
		}

		// Save and discard are offered only once the entered data differs from the defaults;
		// otherwise only the parent's items are added.
		if(super.doesEnteredDataDifferFromDefaults() == true)
		{
			MenuItem menuItem = menu.add(StringFormatter.getString(R.string.save));
			menuItem.setIcon(android.R.drawable.ic_menu_edit);
			menuItem.setEnabled(enableMenuItems);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Saving rule...");

					// The save result is ignored and the click is always reported as handled,
					// because failures already show their own message box or dialog.
					saveNewRule(CloseViewSpecialReason.NONE, true);

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
					return true;
				}
			});

			menuItem = menu.add(StringFormatter.getString(R.string.discard_changes));
			menuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			menuItem.setEnabled(enableMenuItems);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Discarding changes...");

					// The name is cleared separately because the reset below leaves the name
					// untouched.
					widgetRuleName.setText("");
					setEnteredDataToDefaultsExceptName();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
					return true;
				}
			});
		}

		// The parent's items come after this class's items, and its return value decides the
		// result.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @see com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView#onViewClose(com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView.CloseViewSpecialReason)
	 */
	@Override
	public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
	{
		boolean allowClosing = false;

		// do we have entered data?
		if( (closeViewSpecialReason == CloseViewSpecialReason.NONE)
				|| (closeViewSpecialReason == CloseViewSpecialReason.BACK_BUTTON)
				|| (super.doesEnteredDataDifferFromDefaults() == false))
		{
			// no need to save
			allowClosing = super.onViewClose(closeViewSpecialReason);
		}
		else
		{
			// only allow closing if the save was successful, otherwise the error dialog is shown
			if(saveNewRule(closeViewSpecialReason, false) == true)
			{
				// If the save fails, allowClosing stays false and the view remains open behind the
				// message box or error dialog.
				allowClosing = super.onViewClose(closeViewSpecialReason);
			}
		}

		return allowClosing;
	}
}
