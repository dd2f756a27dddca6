/*
 * Edits a single dialing rule in a settings sub-view: a rule name, a condition whose details are
 * entered in one of three swappable specifier panels, a dial behavior, a ringtone and an incoming
 * auto-answer mode. A subclass binds the widgets by calling onFinishInflate with the rule to edit.
 * initialize then fills every spinner adapter, and loadRule copies the rule into the widgets.
 * readDialingRuleDataFromSettingWidgets later gathers the widget values back into a
 * DialingRuleData. Spinner positions, enum ordinals and the child order of the condition view
 * animator are used interchangeably, so all three must stay aligned, and picker results come back
 * through ActivityResultManager by request code.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;

import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.ActivityResultManager.ActivityResultHandler;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.ConditionType;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.DialBehavior;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.DialingRuleData;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.DigitCountCondition;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.DigitCountOperator;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.RegularExpressionCondition;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.StringComparisonCondition;
import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules.CurrentDialingRule.StringComparisonOperator;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AutoAnswerMode;
import com.allaza.AGEphone.Activity.UserInterface.ContextMenuHandler;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent.CustomComponentUserInteractionListener;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomEditText;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomViewAnimator;
import com.allaza.AGEphone.Activity.UserInterface.ExplanationBar;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader.SettingsHeaderButtonHandlerInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.RingTonePlayer;
import com.allaza.AGEphone.Service.RingTonePlayer.RingtoneInfo;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Abstract base for the dialing rule editor. Subclasses supply the parameterless
 * readDialingRuleDataFromSettingWidgets and must inflate through
 * onFinishInflate(CurrentDialingRule). The class is both the setting widget registered with
 * SettingsSubView and the activity result handler for the ringtone request code.
 */
public abstract class SettingsDialingRule extends SettingsSubView implements SettingWidgetInterface, ActivityResultHandler
{
    /**
     * Tag for logs and error reports from the outer class; the string comparison panel uses its
     * own tag.
     */
    private static final String LOG_TAG = "SettingsDialingRule";

    // request code used for the ringtone picker
    private static final int ACTIVITYRESULT_REQUESTCODE_RINGTONE = 7;

    /**
     * Header bar whose title and back button handler are set in initialize.
     */
    protected ViewHeader viewHeader;
    /**
     * Free-text rule name. When it is empty, applyChanges writes a generated name into it before
     * the base class applies the changes.
     */
    protected CustomEditText widgetRuleName;
    /**
     * Maps spinner positions to condition types. Only string comparison and digit count are
     * offered as entries, as set up in initialize.
     */
    protected MappedCustomSpinner<ConditionType, CharSequence> widgetMappedConditionSpinner
        = new MappedCustomSpinner<ConditionType, CharSequence>();
    /**
     * Holds the three specifier panels as children. changeConditionType shows the child whose
     * index equals the condition type's ordinal, so the children must be laid out in enum order.
     */
    protected CustomViewAnimator conditionTypeSpecifierGroup;
    protected StringComparisonConditionSpecifier widgetStringComparisonConditionSpecifier;
    protected DigitCountConditionSpecifier widgetDigitCountConditionSpecifier;
    protected RegularExpressionConditionSpecifier widgetRegularExpressionConditionSpecifier;
    /**
     * Panel for the condition type now selected. It starts as the string comparison panel and is
     * switched only by changeConditionType.
     */
    protected ConditionTypeSpecifier widgetCurrentConditionTypeSpecifier;
    /**
     * Dial behavior choices. loadRule selects by ordinal, so the adapter order DEVICE_DIALER,
     * AGEPHONE, ASK must follow the enum order.
     */
    protected MappedCustomSpinner<DialBehavior, CharSequence> widgetMappedDialBehavior = new MappedCustomSpinner<DialBehavior, CharSequence>();
    /**
     * Launches the ringtone picker and displays the chosen ringtone's title; the URI itself is
     * kept in currentUri.
     */
    protected CustomButton widgetSelectRingtone;
    /**
     * Auto-answer mode for incoming calls. Its mapped values come from getAutoAnswerModeValues
     * rather than a fixed array.
     */
    protected MappedCustomSpinner<AutoAnswerMode, CharSequence> widgetIncomingBehavior
        = new MappedCustomSpinner<AutoAnswerMode, CharSequence>();

    /**
     * Rule being edited. It is set in onFinishInflate(CurrentDialingRule) and read by loadRule,
     * changeConditionType and the name generation, which passes index -1 when it is null.
     */
    protected CurrentDialingRule currentDialingRule;

    public SettingsDialingRule(Context context)
    {
        super(context);
    }

    public SettingsDialingRule(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The plain inflate callback is reported as a bug because the widgets cannot be bound without
     * a rule. Subclasses must call the overload that takes a CurrentDialingRule instead.
     */
    @Override
    public void onFinishInflate()
    {
        ErrorManager.handleError(ErrorEventType.BUG,
                                 LOG_TAG,
                                 "Invalid method used, you have to call the specialized inFinishUInflate method");
    }

    /**
     * Stores the rule and registers this view as a setting widget. It then runs the base inflate
     * logic and looks up every child widget; each lookup asserts that the view exists. Finally it
     * attaches the condition spinner and ringtone button listeners.
     */
    protected void onFinishInflate(CurrentDialingRule currentDialingRule)
    {
        this.currentDialingRule = currentDialingRule;

        SettingsSubView.registerSettingWidget(this);
        // Names the SettingsSubView version explicitly, which skips the bug-reporting override in
        // this class.
        super.onFinishInflate();

        viewHeader = UserInterface.findSubViewWithAssertion(this, R.id.ViewHeader);

        // rule name widget
        ExplanationBar ruleNameExplanationBar
            = UserInterface.findSubViewWithAssertion(this, R.id.RuleNameExplanationBar);
        // Joins the rule name label and the optional suffix with one space. The name may be left
        // blank because applyChanges generates one.
        ruleNameExplanationBar.setExplanationHeading(String.format("%s %s",
                                                                   StringFormatter.getString(R.string.rule_name),
                                                                   StringFormatter.getString(R.string.optional_in_brackets)));
        widgetRuleName = UserInterface.findSubViewWithAssertion(this, R.id.RuleName);

        // The explicit type argument makes findSubViewWithAssertion return a CustomSpinner, which
        // initializeSpinner uses for the position-to-enum mapping.
        widgetMappedConditionSpinner.initializeSpinner(UserInterface.<CustomSpinner>findSubViewWithAssertion(this, R.id.ConditionSpinner));

        conditionTypeSpecifierGroup = UserInterface.findSubViewWithAssertion(this, R.id.ConditionTypeSpecifierGroup);

        widgetStringComparisonConditionSpecifier = UserInterface.findSubViewWithAssertion(this, R.id.StringComparisonConditionSpecifier);

        widgetDigitCountConditionSpecifier = UserInterface.findSubViewWithAssertion(this, R.id.DigitCountConditionSpecifier);

        widgetRegularExpressionConditionSpecifier = UserInterface.findSubViewWithAssertion(this, R.id.RegularExpressionConditionSpecifier);

        widgetMappedDialBehavior.initializeSpinner(UserInterface.<CustomSpinner>findSubViewWithAssertion(this, R.id.DialBehavior));

        widgetSelectRingtone = UserInterface.findSubViewWithAssertion(this, R.id.SelectRingtone);

        widgetIncomingBehavior.initializeSpinner(UserInterface.<CustomSpinner>findSubViewWithAssertion(this, R.id.IncomingBehavior));

        // init widget references
        widgetCurrentConditionTypeSpecifier = widgetStringComparisonConditionSpecifier;

        // A user selection switches the visible panel and reloads that panel from the rule being
        // edited.
        widgetMappedConditionSpinner.getSpinner().setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Maps the spinner position straight to the enum by ordinal, so the spinner
                // entries must appear in the same order as the ConditionType constants. For
                // example, position 1 yields the second declared constant.
                ConditionType conditionType = ConditionType.values()[position];
                changeConditionType(conditionType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Opens the system ringtone picker preselected on the current ringtone, with the silent
        // entry hidden. The answer arrives in handleActivityResult under request code 7, which
        // onViewOpen registers.
        widgetSelectRingtone.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri existingUri = currentUri;
                if (existingUri == null)
                {
                    // no ringtone picked, start from the default ringtone
                    existingUri = RingTonePlayer.getDefaultRingtoneInfo().getUri();
                }

                // create intent to Ringtone picker app
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                // set current URI
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

                // don't add the silent ringtone
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

                // launch the ringtone picker app
                GlobalClassAccess.getMainActivity().getActivity().startSafeActivityForResult(intent, ACTIVITYRESULT_REQUESTCODE_RINGTONE);
            }
        });
    }

    /**
     * Registers for ringtone picker results while the view is open. The matching unregistration is
     * in the onViewClose overload that takes a close reason.
     */
    @Override
    public void onViewOpen()
    {
        ActivityResultManager.registerActivityResultHandler(ACTIVITYRESULT_REQUESTCODE_RINGTONE, this);

        super.onViewOpen();
    }

    /**
     * Only delegates; handler unregistration is done in the overload that takes a close reason.
     */
    @Override
    public void onViewClose()
    {
        super.onViewClose();
    }

    @Override
    public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
    {
        // After this call, results for request code 7 are no longer routed to this view.
        ActivityResultManager.unregisterActivityResultHandler(ACTIVITYRESULT_REQUESTCODE_RINGTONE, this);

        return super.onViewClose(closeViewSpecialReason);
    }

    /**
     * Sets up the header and every adapter, then loads the rule. loadRule must come last because
     * it selects spinner positions, and those exist only once the adapters are filled.
     */
    @Override
    public void initialize(Context context,
                           SettingsHeaderButtonHandlerInterface backButtonClickHandler,
                           ProfileUniqueIdentifier profileUniqueId,
                           Bundle additionalInitializationData)
    {
        ManagedLog.d(LOG_TAG, "initialize");

        super.initialize(context, backButtonClickHandler, profileUniqueId, additionalInitializationData);

        viewHeader.updateHeader(StringFormatter.getString(R.string.dialing_rule),
                                backButtonClickHandler,
                                true,
                                true,
                                profileUniqueId);

        // condition type
        widgetMappedConditionSpinner.initializeAdapter(context,
                                                       android.R.layout.simple_spinner_item,
                                                       android.R.layout.simple_spinner_dropdown_item,
                                                       new CurrentDialingRule.ConditionType[]
                                                       {
                                                           ConditionType.STRING_COMPARISON,
                                                           ConditionType.DIGIT_COUNT
                                                       },
                                                       StringFormatter.getStringArray(R.array.dialing_rules_condition_type));

        // dial behavior
        widgetMappedDialBehavior.initializeAdapter(context,
                                                   android.R.layout.simple_spinner_item,
                                                   android.R.layout.simple_spinner_dropdown_item,
                                                   new CurrentDialingRule.DialBehavior[]
                                                   {
                                                       DialBehavior.DEVICE_DIALER,
                                                       DialBehavior.AGEPHONE,
                                                       DialBehavior.ASK
                                                   },
                                                   StringFormatter.getStringArray(R.array.dialing_rules_dial_behavior_choices));

        // Each panel fills its own adapters; this is where the digit count spinner receives its
        // values 1 to 15.
        widgetDigitCountConditionSpecifier.initialize(context);
        widgetStringComparisonConditionSpecifier.initialize(context);
        widgetRegularExpressionConditionSpecifier.initialize(context);

        // Default title shown until loadRule replaces it with the title of the stored ringtone.
        widgetSelectRingtone.setText(RingTonePlayer.getDefaultRingtoneInfo().getTitle());

        // Mapped values and labels come from two separate arrays. Entry i of the mapping array
        // pairs with label i of ready_mode_items, so both must have the same order and length.
        widgetIncomingBehavior.initializeAdapter(context,
                                                 android.R.layout.simple_spinner_item,
                                                 android.R.layout.simple_spinner_dropdown_item,
                                                 getAutoAnswerModeValues(),
                                                 StringFormatter.getStringArray(R.array.ready_mode_items));

        // load the dialing rule data
        loadRule();
    }

    /**
     * Copies the stored rule into every widget. The condition type goes first, which also shows
     * the matching panel and fills it from the rule.
     */
    public void loadRule()
    {
        ManagedLog.d(LOG_TAG, "loadRule");

        // condition type
        changeConditionType(currentDialingRule.getConditionType());

        // rule name
        widgetRuleName.setText(currentDialingRule.getName());

        // dial behavior
        widgetMappedDialBehavior.getSpinner().setSelectionSilent(currentDialingRule.getDialBehavior().ordinal());

        // ringtone
        String uriString = currentDialingRule.getRingtoneUri();
        // Resolves the stored URI string through getRingtoneInfoOrDefault. Both currentUri and the
        // button title come from this one result, so the field and the displayed title agree.
        RingtoneInfo ringtoneInfo = RingTonePlayer.getRingtoneInfoOrDefault(uriString);
        currentUri = ringtoneInfo.getUri();
        widgetSelectRingtone.setText(ringtoneInfo.getTitle());

        // incoming behavior
        widgetIncomingBehavior.setSelectedItemPositionByMappedObject(currentDialingRule.getAutoAnswerMode());
    }

    /**
     * Makes a condition type current. It selects the type in the spinner, shows its panel, points
     * widgetCurrentConditionTypeSpecifier at that panel and lets the panel load its data from the
     * rule. Both loadRule and the spinner listener call it.
     */
    public void changeConditionType(ConditionType conditionType)
    {
        ManagedLog.d(LOG_TAG, "changing condition type to %s (%d)", conditionType.toString(), conditionType.ordinal());

        // The ordinal serves both as spinner position and as animator child index. For example,
        // DIGIT_COUNT selects the spinner entry and the animator child at DIGIT_COUNT's ordinal.
        widgetMappedConditionSpinner.getSpinner().setSelectionSilent(conditionType.ordinal());
        conditionTypeSpecifierGroup.setDisplayedChild(conditionType.ordinal());

        // There is no default branch. A type without a case keeps the previous panel as current
        // while the animator shows the child at that type's ordinal.
        switch (conditionType)
        {
            case STRING_COMPARISON:
            {
                widgetCurrentConditionTypeSpecifier = widgetStringComparisonConditionSpecifier;
            }
            break;

            case DIGIT_COUNT:
            {
                widgetCurrentConditionTypeSpecifier = widgetDigitCountConditionSpecifier;
            }
            break;

            case REGULAR_EXPRESSION:
            {
                widgetCurrentConditionTypeSpecifier = widgetRegularExpressionConditionSpecifier;
            }
            break;
        }

        // A panel's loadRuleData copies values only when the rule's own condition type matches
        // that panel. Switching to another type therefore keeps whatever that panel already
        // showed.
        widgetCurrentConditionTypeSpecifier.loadRuleData(currentDialingRule);
    }

    /**
     * Adds nothing to the base class check.
     */
    @Override
    public boolean hasChanges()
    {
        boolean changed = super.hasChanges();

        return changed;
    }

    /**
     * Returns false whatever has been entered; the widget-by-widget comparison lives in
     * doesEnteredDataDifferFromDefaults.
     */
    @Override
    public boolean differsFromDefaults()
    {
        return false;
    }

    /**
     * Resets every widget, including the name.
     */
    @Override
    public void setDefaults()
    {
        setEnteredDataToDefaults();
    }

    /**
     * True as soon as the name is non-empty or any other widget holds a value other than the one
     * setEnteredDataToDefaultsExceptName writes, so the two methods must be changed together. The
     * ringtone is compared by displayed title, not by URI. The digit count default is spinner
     * position 0, which reads back as 1 and passes the check below.
     */
    protected boolean doesEnteredDataDifferFromDefaults()
    {
        String enteredName = widgetRuleName.getText().toString();

        return enteredName.length() > 0
               || widgetMappedDialBehavior.getSelectedMappedItem() != DialBehavior.DEVICE_DIALER
               || widgetMappedConditionSpinner.getSelectedMappedItem() != CurrentDialingRule.ConditionType.STRING_COMPARISON
               || widgetDigitCountConditionSpecifier.getOperator() != CurrentDialingRule.DigitCountOperator.EQUALS
               || widgetDigitCountConditionSpecifier.getDigitCount() != 1
               || widgetStringComparisonConditionSpecifier.getOperator() != CurrentDialingRule.StringComparisonOperator.BEGINS_WITH
               || widgetStringComparisonConditionSpecifier.getStringToCompare().length() > 0
               || widgetRegularExpressionConditionSpecifier.getRegularExpression().length() > 0
               || !widgetSelectRingtone.getText().toString().equals(RingTonePlayer.getDefaultRingtoneInfo().getTitle())
               || widgetIncomingBehavior.getSelectedMappedItem() != AutoAnswerMode.NONE;
    }

    /**
     * Clears the name, then resets all other widgets.
     */
    protected void setEnteredDataToDefaults()
    {
        widgetRuleName.setText("");
        setEnteredDataToDefaultsExceptName();
    }

    /**
     * Resets every widget except the name to the values doesEnteredDataDifferFromDefaults treats
     * as defaults.
     */
    protected void setEnteredDataToDefaultsExceptName()
    {
        widgetMappedDialBehavior.setSelectedItemPositionByMappedObject(DialBehavior.DEVICE_DIALER);
        // URI and title both come from the default ringtone, so the field and the button agree.
        currentUri = RingTonePlayer.getDefaultRingtoneInfo().getUri();
        widgetSelectRingtone.setText(RingTonePlayer.getDefaultRingtoneInfo().getTitle());
        widgetIncomingBehavior.setSelectedItemPositionByMappedObject(AutoAnswerMode.NONE);
        // Sets the nested panels' private fields directly; Java allows this inside the same
        // top-level class.
        widgetDigitCountConditionSpecifier.widgetMappedOperator.setSelectedItemPositionByMappedObject(DigitCountOperator.EQUALS);
        // Position 0 of the 1 to 15 adapter, a digit count of 1.
        widgetDigitCountConditionSpecifier.widgetDigitCount.setSelectionSilent(0);
        widgetStringComparisonConditionSpecifier.widgetMappedOperator.setSelectedItemPositionByMappedObject(StringComparisonOperator.BEGINS_WITH);
        widgetStringComparisonConditionSpecifier.widgetStringToCompare.setText("");
        widgetRegularExpressionConditionSpecifier.widgetRegularExpression.setText("");
        // Runs last, so the spinner, the animator and the current panel all end on string
        // comparison.
        changeConditionType(ConditionType.STRING_COMPARISON);
    }

    /**
     * Fills a blank name first, so the name widget holds text when the base class applies the
     * changes.
     */
    @Override
    public void applyChanges()
    {
        checkForAndReplaceEmptyNameWithGeneratedName();

        super.applyChanges();
    }

    @Override
    public void onSettingWidgetViewOpened()
    {
    }

    @Override
    public void onSettingWidgetViewClosed()
    {
    }

    /**
     * Locking disables every input widget, and unlocking re-enables them, both through
     * setWidgetsEnabledState.
     */
    @Override
    public void lockSettingWidget()
    {
        setWidgetsEnabledState(false);
    }

    @Override
    public void unlockSettingWidget()
    {
        setWidgetsEnabledState(true);
    }

    /**
     * Toggles every input widget. Each panel's setEnabled override also toggles its own child
     * widgets.
     */
    protected void setWidgetsEnabledState(boolean enabled)
    {
        widgetRuleName.setEnabled(enabled);
        widgetMappedConditionSpinner.getSpinner().setEnabled(enabled);
        widgetStringComparisonConditionSpecifier.setEnabled(enabled);
        widgetDigitCountConditionSpecifier.setEnabled(enabled);
        widgetRegularExpressionConditionSpecifier.setEnabled(enabled);
        widgetCurrentConditionTypeSpecifier.setEnabled(enabled);
        widgetMappedDialBehavior.getSpinner().setEnabled(enabled);
        widgetSelectRingtone.setEnabled(enabled);
        widgetIncomingBehavior.getSpinner().setEnabled(enabled);
    }

    /**
     * The three highlight callbacks have no effect in this view.
     */
    @Override
    public void highlightSettingWidget(IndexedPath settingIdentifier)
    {
    }

    @Override
    public void unhighlightSettingWidget(IndexedPath settingIdentifier)
    {
    }

    @Override
    public void unhighlightSettingWidget(MixedPath settingIdentifier)
    {
    }

    @Override
    public int getSettingIdentifierCount()
    {
        return 9;
    }

    /**
     * Maps an index to a profile setting path. Index 0 is the name, 1 dial behavior, 2 ringtone
     * URI and 3 condition type. Indices 4 and 5 are the digit count operator and count, 6 and 7
     * the string comparison operator and text, 8 the regular expression and 9 the auto-answer
     * mode. Any other index throws IndexOutOfBoundsException, which the catch below does not
     * intercept.
     */
    @Override
    public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException
    {
        MixedPath path = null;

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        BasicPath basicPath;
        try
        {
            switch (index)
            {
                case 0:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME);
                    break;

                case 1:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIAL_BEHAVIOR);
                    break;

                case 2:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_RINGTONE_URI);
                    break;

                case 3:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_CONDITION_TYPE);
                    break;

                case 4:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_OPERATOR);
                    break;

                case 5:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_DIGITCOUNTCONDITION_DIGITCOUNT);
                    break;

                case 6:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_OPERATOR);
                    break;

                case 7:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_STRINGCOMPARISONCONDITION_STRINGTOCOMPARE);
                    break;

                case 8:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_REGULAREXPRESSIONCONDITION_REGULAREXPRESSION);
                    break;

                case 9:
                    basicPath = settingsAccessor.getBasicPath(ProfileSettingPath.DIALING_RULES_DIALING_RULE_AUTO_ANSWER_MODE);
                    break;

                default:
                    throw new IndexOutOfBoundsException();
            }

            path = new MixedPath(basicPath);
        }
        catch (SettingBaseException e)
        {
            // A failed setting lookup is reported as a critical error and yields null instead of a
            // path, so callers must be prepared for a null result.
            ErrorManager.handleException(ErrorEventType.CRITICAL_ERROR,
                                         LOG_TAG,
                                         e);
            path = null;
        }
        return path;
    }

    /**
     * The displayed setting name is the path element read as text.
     */
    @Override
    public String getSettingName(IndexedPath settingsIdentifier)
    {
        return settingsIdentifier.getElementAsString();
    }

    /**
     * Subclasses choose the index for the rule and can delegate to the overload below.
     */
    protected abstract CurrentDialingRule.DialingRuleData readDialingRuleDataFromSettingWidgets();

    /**
     * Builds rule data at the given index from the current widget values. All three condition
     * kinds are read and stored whichever type is selected, so values left in hidden panels are
     * kept as well.
     */
    protected CurrentDialingRule.DialingRuleData readDialingRuleDataFromSettingWidgets(int index)
    {
        DialingRuleData result = new DialingRuleData(index,
                                                     getRuleName(),
                                                     getDialBehavior(),
                                                     getRingtoneUri(),
                                                     getAutoAnswerMode(),
                                                     getConditionType(),
                                                     getDigitCountCondition(),
                                                     getStringComparisonCondition(),
                                                     getRegularExpressionCondition());
        return result;
    }

    /**
     * Acts only when the name field is empty. The generated name is derived from the selected
     * condition type and the current condition values. It is written into the name widget, so it
     * is both applied and visible.
     */
    protected void checkForAndReplaceEmptyNameWithGeneratedName()
    {
        if (widgetRuleName.getText().length() == 0)
        {
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
            // Passes the index of the rule being edited, or -1 when there is no rule.
            String ruleName = CurrentDialingRule.generateAutoName(settingsAccessor,
                                                                  settingsAccessor.readCurrentProfileUniqueId(),
                                                                  (currentDialingRule != null
                                                                                                        ? currentDialingRule.getIndex()
                                                                                                        : -1),
                                                                  getConditionType(),
                                                                  getDigitCountCondition(),
                                                                  getStringComparisonCondition(),
                                                                  getRegularExpressionCondition());
            widgetRuleName.setText(ruleName);
        }
    }

    protected String getRuleName()
    {
        return widgetRuleName.getText().toString();
    }

    protected DialBehavior getDialBehavior()
    {
        return widgetMappedDialBehavior.getSelectedMappedItem();
    }

    /**
     * Returns the picked ringtone URI as text. When currentUri is null, for instance after the
     * picker returned no URI, the default ringtone's URI is used instead.
     */
    protected String getRingtoneUri()
    {
        String uri;

        if (this.currentUri != null)
        {
            uri = this.currentUri.toString();
        }
        else
        {
            // apply default value
            uri = RingTonePlayer.getDefaultRingtoneInfo().getUri().toString();
        }

        return uri;
    }

    protected AutoAnswerMode getAutoAnswerMode()
    {
        return widgetIncomingBehavior.getSelectedMappedItem();
    }

    protected ConditionType getConditionType()
    {
        return widgetMappedConditionSpinner.getSelectedMappedItem();
    }

    protected DigitCountCondition getDigitCountCondition()
    {
        return new DigitCountCondition(widgetDigitCountConditionSpecifier.getOperator(),
                                       widgetDigitCountConditionSpecifier.getDigitCount());
    }

    protected StringComparisonCondition getStringComparisonCondition()
    {
        return new StringComparisonCondition(widgetStringComparisonConditionSpecifier.getOperator(),
                                             widgetStringComparisonConditionSpecifier.getStringToCompare());
    }

    protected RegularExpressionCondition getRegularExpressionCondition()
    {
        return new RegularExpressionCondition(widgetRegularExpressionConditionSpecifier.getRegularExpression());
    }

    /**
     * Builds the mapped values for the incoming behavior spinner by converting each string of the
     * mapping array with AutoAnswerMode.safeValueOf. The result has the same length and order as
     * that array; for example, a three-entry array yields three modes at positions 0 to 2.
     */
    private AutoAnswerMode[] getAutoAnswerModeValues()
    {
        String[] stringValues = StringFormatter.getStringArray(R.array.ready_mode_items_mapping);
        int size = stringValues.length;
        AutoAnswerMode[] results = new AutoAnswerMode[size];

        for (int i = 0; i < size; i++)
        {
            results[i] = AutoAnswerMode.safeValueOf(stringValues[i]);
        }

        return results;
    }

    /**
     * Holds the URI of the selected ringtone. The button shows its title. loadRule, the picker
     * result and the default reset update this field.
     */
    protected Uri currentUri;

    /**
     * Handles results for the one request code this class registers, the ringtone picker. A result
     * other than RESULT_OK changes nothing.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // get the URI (can be null)
            currentUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // With a null pick, the button text is left as it was, and getRingtoneUri falls back
            // to the default URI.
            if (currentUri != null)
            {
                // Resolves the title through the same lookup loadRule uses.
                RingtoneInfo ringtoneInfo = RingTonePlayer.getRingtoneInfoOrDefault(currentUri.toString());

                widgetSelectRingtone.setText(ringtoneInfo.getTitle());
            }
        }
    }

    /**
     * Common base of the three condition panels. changeConditionType and setWidgetsEnabledState
     * work through this type, so the outer class does not need to know which panel is current.
     */
    private static abstract class ConditionTypeSpecifier extends CustomLinearLayout
    {
        public ConditionTypeSpecifier(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        /**
         * Passes the listener on to the panel's input widgets.
         */
        public abstract void setCustomComponentUserInteractionListener(CustomComponentUserInteractionListener customComponentUserInteractionListener);

        /**
         * Fills the panel's adapters. The outer initialize calls it before any rule data is
         * loaded.
         */
        public abstract void initialize(Context context);

        /**
         * Copies the rule's condition into the panel; each implementation ignores rules of another
         * condition type.
         */
        public abstract void loadRuleData(CurrentDialingRule currentDialingRule);

        /**
         * Every implementation in this class returns an empty string.
         */
        public abstract String getConditionPattern();
    }

    /**
     * Panel for string comparison conditions. Besides the operator spinner and text field, it has
     * an address book button that fills the text from a contact's phone number. A context menu
     * asks which number to use when the contact has several.
     */
    public static class StringComparisonConditionSpecifier extends ConditionTypeSpecifier implements ActivityResultHandler,
                                                                                                     ContextMenuHandler
    {
        /**
         * Static, so all instances share the one code obtained when the class is initialized.
         */
        public final static int ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER = ActivityResultManager.getNextUniqueRequestCode();

        private static final String LOG_TAG = StringComparisonConditionSpecifier.class.getSimpleName();

        /**
         * Operator choices BEGINS_WITH, CONTAINS and MATCHES. Picking a contact number switches
         * the operator to MATCHES.
         */
        private MappedCustomSpinner<StringComparisonOperator, CharSequence> widgetMappedOperator
            = new MappedCustomSpinner<StringComparisonOperator, CharSequence>();
        private CustomEditText widgetStringToCompare;
        private CustomButton widgetOpenAddressBookButton;

        /**
         * Contact whose numbers the context menu lists. It is replaced only when a picked contact
         * has more than one number.
         */
        private ContactInfo requestedContactInfo = new ContactInfo();
        /**
         * Format string with a placeholder for the number, and the cancel label below; both are
         * read from resources in initialize.
         */
        private String contextMenuCallFormatString = "";
        private String contextMenuCancelString = "";

        public StringComparisonConditionSpecifier(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        public void onFinishInflate()
        {
            super.onFinishInflate();

            widgetMappedOperator.initializeSpinner(UserInterface.<CustomSpinner>findSubViewWithAssertion(this, R.id.StringComparisonOperator));

            widgetStringToCompare = UserInterface.findSubViewWithAssertion(this, R.id.StringComparisonText);

            widgetOpenAddressBookButton = UserInterface.findSubViewWithAssertion(this, R.id.StringComparisonOpenAddressBookButton);
            // Wraps the picker launch in interaction monitoring entry and exit calls.
            widgetOpenAddressBookButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InteractionMonitoring.interactionEntry(LOG_TAG,
                                                           InteractionSource.USER,
                                                           "String comparison via address book button activated");
                    openContactPicker();
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
                }
            });
        }

        /**
         * Registers right before launching the picker, and handleActivityResult unregisters again,
         * so this handler is active only while a pick is pending.
         */
        private void openContactPicker()
        {
            // register the activity result handler
            ActivityResultManager.registerActivityResultHandler(ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER, this);

            // open the contact picker activity
            ContactAccessor.startContactPickerActivity(ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER);
        }

        /**
         * Covers the operator spinner and text field; the address book button is not included.
         */
        @Override
        public void setCustomComponentUserInteractionListener(CustomComponentUserInteractionListener customComponentUserInteractionListener)
        {
            widgetMappedOperator.getSpinner().setCustomComponentUserInteractionListener(customComponentUserInteractionListener);
            widgetStringToCompare.setCustomComponentUserInteractionListener(customComponentUserInteractionListener);
        }

        /**
         * Fills the operator adapter, caches the menu strings and registers the address book
         * button for a context menu. handleActivityResult opens that menu when a contact has
         * several numbers.
         */
        @Override
        public void initialize(Context context)
        {
            widgetMappedOperator.initializeAdapter(context,
                                                   android.R.layout.simple_spinner_item,
                                                   android.R.layout.simple_spinner_dropdown_item,
                                                   new StringComparisonOperator[]
                                                   {
                                                       StringComparisonOperator.BEGINS_WITH,
                                                       StringComparisonOperator.CONTAINS,
                                                       StringComparisonOperator.MATCHES
                                                   },
                                                   StringFormatter.getStringArray(R.array.dialing_rules_string_comparison_operators));

            // store string formatters for context menu
            contextMenuCallFormatString = StringFormatter.getString(R.string.pick_number_format_string);
            contextMenuCancelString = StringFormatter.getString(R.string.cancel);

            // register for context menu
            UserInterface.registerForContextMenu(widgetOpenAddressBookButton, this);
        }

        @Override
        public void loadRuleData(CurrentDialingRule currentDialingRule)
        {
            // The guard leaves the panel untouched for a rule of another condition type.
            if (currentDialingRule.getConditionType() == ConditionType.STRING_COMPARISON)
            {
                // The operator's ordinal is used as the spinner position, so the adapter order
                // BEGINS_WITH, CONTAINS, MATCHES must match the enum order.
                widgetMappedOperator.getSpinner().setSelectionSilent(currentDialingRule.getStringComparisonCondition().getOperator().ordinal());
                widgetStringToCompare.setText(currentDialingRule.getStringComparisonCondition().getStringToCompare());
            }
        }

        /**
         * Toggles the panel itself plus the operator spinner, the text field and the address book
         * button.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);

            widgetMappedOperator.getSpinner().setEnabled(enabled);
            widgetStringToCompare.setEnabled(enabled);
            widgetOpenAddressBookButton.setEnabled(enabled);
        }

        @Override
        public String getConditionPattern()
        {
            return "";
        }

        public StringComparisonOperator getOperator()
        {
            return widgetMappedOperator.getSelectedMappedItem();
        }

        public String getStringToCompare()
        {
            return widgetStringToCompare.getText().toString();
        }

        // context menu implementation
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
        {
            // set the header
            {
                // show the picture if available
                if (requestedContactInfo.isValid())
                {
                    // The header shows a photo and name only when the requested contact is valid.
                    // Before any multi-number pick, the contact is a freshly constructed
                    // ContactInfo.
                    Bitmap photo = requestedContactInfo.getContactPicture();
                    if (photo != null)
                    {
                        menu.setHeaderIcon(new BitmapDrawable(v.getContext().getResources(), photo));
                    }

                    menu.setHeaderTitle(requestedContactInfo.getDisplayName());
                }
            }

            // add an entry for each phone number
            {
                // Adds one item per number, labelled through the cached format string; selecting
                // an item copies that number into the text field. The cancel entry added last has
                // no listener. For example, a contact with two numbers gives a menu of three
                // items.
                final List<String> phoneNumbers = requestedContactInfo.getPhoneNumbers();
                for (final String phoneNumber : phoneNumbers)
                {
                    MenuItem item = menu.add(String.format(contextMenuCallFormatString, phoneNumber));
                    item.setOnMenuItemClickListener(new OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            onContactpicked(phoneNumber);
                            return true;
                        }
                    });
                }
            }

            // add the cancel button
            menu.add(contextMenuCancelString);
        }

        /**
         * Unregisters the pending handler, then handles the pick. Missing data or a missing
         * contact URI ends with a log entry. A contact with no numbers is only logged, a single
         * number is used at once, and several numbers open the context menu for a choice.
         */
        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent resultingData)
        {
            // The request code check guards only the unregistration; the steps below run for any
            // result that reaches this handler.
            if (requestCode == ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER)
            {
                // unregister the activity result handler
                ActivityResultManager.unregisterActivityResultHandler(ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER, this);
            }

            if (resultingData == null)
            {
                ManagedLog.d(LOG_TAG, "[Pick Number] resultingData is null");
                return;
            }

            Uri contactUri = resultingData.getData();
            if (contactUri == null)
            {
                ManagedLog.w(LOG_TAG, "[Pick Number] contactUri is null");
                return;
            }

            ContactInfo contactInfo = ContactAccessor.loadContactInfo(contactUri);

            List<String> phoneNumbers = contactInfo.getPhoneNumbers();
            if (phoneNumbers.size() == 0)
            {
                ManagedLog.d(LOG_TAG, "[Pick Number] no number is available");
            }
            else if (phoneNumbers.size() == 1)
            {
                // Takes the only element of the list.
                ListIterator<String> singularNumberIterator = phoneNumbers.listIterator();
                String currentPhoneNumber = singularNumberIterator.next();

                // use the single number
                onContactpicked(currentPhoneNumber);
            }
            else
            {
                // Stored before the menu opens, because onCreateContextMenu builds its header and
                // items from this field.
                requestedContactInfo = contactInfo;

                // open the context menu for number selection
                UserInterface.openContextMenu(widgetOpenAddressBookButton);
            }
        }

        /**
         * Each menu item carries its own click listener, so the generic menu callbacks do no work.
         */
        @Override
        public void onContextMenuClosed(Menu menu)
        {
            // nothing to do
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            // nothing to do
            return false;
        }

        /**
         * Writes the number as the comparison text and switches the operator to MATCHES.
         */
        private void onContactpicked(String phoneNumber)
        {
            // store the phone number
            widgetStringToCompare.setText(phoneNumber);
            widgetMappedOperator.setSelectedItemPositionByMappedObject(StringComparisonOperator.MATCHES);
        }
    }

    /**
     * Panel for digit count conditions. It has an operator spinner and a count spinner that offers
     * 1 to 15.
     */
    public static class DigitCountConditionSpecifier extends ConditionTypeSpecifier
    {
        private MappedCustomSpinner<DigitCountOperator, CharSequence> widgetMappedOperator
            = new MappedCustomSpinner<DigitCountOperator, CharSequence>();
        /**
         * Plain spinner in which position p stands for a digit count of p + 1.
         */
        private CustomSpinner widgetDigitCount;

        public DigitCountConditionSpecifier(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        public void onFinishInflate()
        {
            super.onFinishInflate();

            widgetMappedOperator.initializeSpinner(UserInterface.<CustomSpinner>findSubViewWithAssertion(this, R.id.DigitCountComparison));

            widgetDigitCount = UserInterface.findSubViewWithAssertion(this, R.id.DigitCountNumber);
        }

        @Override
        public void setCustomComponentUserInteractionListener(CustomComponentUserInteractionListener customComponentUserInteractionListener)
        {
            widgetMappedOperator.getSpinner().setCustomComponentUserInteractionListener(customComponentUserInteractionListener);
            widgetDigitCount.setCustomComponentUserInteractionListener(customComponentUserInteractionListener);
        }

        /**
         * Decodes the operator labels from HTML and pairs them with the six operators in adapter
         * order. It then fills the count spinner.
         */
        @Override
        public void initialize(Context context)
        {
            String[] mappedArray = StringFormatter.getStringArray(R.array.dialing_rules_digit_count_operators);

            // mapped array is a simple html string which must be translated
            for (int i = 0; i < mappedArray.length; i++)
            {
                final String originalString = mappedArray[i];
                // Html.fromHtml parses the markup and entities, and toString drops any styling,
                // leaving plain label text for the spinner.
                final String adjustedString = Html.fromHtml(originalString).toString();
                mappedArray[i] = adjustedString;
            }

            // Labels pair with the operators by index, so the resource array must list its labels
            // in this order. loadRuleData selects by ordinal, so the order must also match the
            // enum.
            widgetMappedOperator.initializeAdapter(context,
                                                   android.R.layout.simple_spinner_item,
                                                   android.R.layout.simple_spinner_dropdown_item,
                                                   new DigitCountOperator[]
                                                   {
                                                       DigitCountOperator.EQUALS,
                                                       DigitCountOperator.DIFFERS,
                                                       DigitCountOperator.LESS,
                                                       DigitCountOperator.LESS_OR_EQUAL,
                                                       DigitCountOperator.GREATER,
                                                       DigitCountOperator.GREATER_OR_EQUAL
                                                   },
                                                   mappedArray);

            List<Integer> digits = new LinkedList<Integer>();
            // Values 1 to 15 sit at positions 0 to 14; loadRuleData and getDigitCount both rely on
            // this offset of one.
            for (int i = 1; i <= 15; i++)
            {
                digits.add(i);
            }

            ArrayAdapter<Integer> digitCountAdapter = new ArrayAdapter<Integer>(context,
                                                                                android.R.layout.simple_spinner_item,
                                                                                digits);
            digitCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            widgetDigitCount.setAdapter(digitCountAdapter);
        }

        @Override
        public void loadRuleData(CurrentDialingRule currentDialingRule)
        {
            if (currentDialingRule.getConditionType() == ConditionType.DIGIT_COUNT)
            {
                widgetMappedOperator.getSpinner().setSelectionSilent(currentDialingRule.getDigitCountCondition().getOperator().ordinal());
                // Converts a count to a position: a count of 7 selects position 6.
                widgetDigitCount.setSelectionSilent(currentDialingRule.getDigitCountCondition().getDigitCount() - 1);
            }
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);

            widgetMappedOperator.getSpinner().setEnabled(enabled);
            widgetDigitCount.setEnabled(enabled);
        }

        @Override
        public String getConditionPattern()
        {
            return "";
        }

        public DigitCountOperator getOperator()
        {
            return widgetMappedOperator.getSelectedMappedItem();
        }

        public int getDigitCount()
        {
            // Converts a position back to a count: position 6 reads as 7, and position 0, the
            // reset default, reads as 1.
            return widgetDigitCount.getSelectedItemPosition() + 1;
        }
    }

    /**
     * Panel for regular expression conditions with a single text field. It has no adapters, so its
     * initialize does nothing.
     */
    public static class RegularExpressionConditionSpecifier extends ConditionTypeSpecifier
    {
        private CustomEditText widgetRegularExpression;

        public RegularExpressionConditionSpecifier(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        public void onFinishInflate()
        {
            super.onFinishInflate();

            widgetRegularExpression = UserInterface.findSubViewWithAssertion(this, R.id.RegularExpression);
        }

        @Override
        public void setCustomComponentUserInteractionListener(CustomComponentUserInteractionListener customComponentUserInteractionListener)
        {
            widgetRegularExpression.setCustomComponentUserInteractionListener(customComponentUserInteractionListener);
        }

        @Override
        public void initialize(Context context)
        {
            // nothing to do
        }

        @Override
        public void loadRuleData(CurrentDialingRule currentDialingRule)
        {
            // The guard leaves the text field untouched for a rule of another condition type.
            if (currentDialingRule.getConditionType() == ConditionType.REGULAR_EXPRESSION)
            {
                widgetRegularExpression.setText(currentDialingRule.getRegularExpressionCondition().getRegularExpression());
            }
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);

            widgetRegularExpression.setEnabled(enabled);
        }

        @Override
        public String getConditionPattern()
        {
            return "";
        }

        /**
         * Returns the raw field text, which is empty when nothing was entered.
         */
        public String getRegularExpression()
        {
            return widgetRegularExpression.getText().toString();
        }
    }

    /**
     * List view type offering the same listener and loadRuleData hooks as the condition panels;
     * both hooks are empty in this class.
     */
    public static class DialingRuleStringEditorList extends CustomListView
    {
        public DialingRuleStringEditorList(Context context)
        {
            super(context);
        }

        public DialingRuleStringEditorList(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public DialingRuleStringEditorList(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        public void setCustomComponentUserInteractionListener(CustomComponentUserInteractionListener userInteractionListener)
        {
        }

        public void loadRuleData(CurrentDialingRule currentDialingRule)
        {
        }
    }
}
