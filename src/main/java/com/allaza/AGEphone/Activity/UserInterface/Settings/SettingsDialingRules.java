/*
 * Shows the dialing rules of one settings profile as a list and lets the user add, edit, delete
 * and reorder them. onFinishInflate resolves the two setting paths, registers the view as a
 * setting widget, finds the header, list and "new" button, and builds an adapter that reads every
 * row straight from dialingRulesData instead of keeping its own items. Each row action first
 * changes dialingRulesData through the settings accessor and then refreshes the adapter, and each
 * refresh also re-checks whether another rule may be added. The SettingWidgetInterface methods let
 * the settings framework load stored values into dialingRulesData, collect queries and updates
 * from it, and learn the count and name paths that identify this widget.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipSettings.CurrentDialingRules;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

//================================================================================================
// SettingsDialingRules
//================================================================================================
public class SettingsDialingRules extends SettingsSubView implements SettingWidgetInterface {
    //================================================================================================
    // Constant members
    //================================================================================================
    private static final String LOG_TAG = "SettingsDialingRules";

    //================================================================================================
    // Members
    //================================================================================================
    private ViewHeader viewHeader;
    /**
     * List whose rows are rebuilt from dialingRulesData whenever the adapter is notified.
     */
    private ListView widgetDialingRulesList;
    /**
     * Each item pairs the row position with the rule name; the pair is built on demand in getItem.
     */
    private ArrayAdapter<Pair<Integer, String>> widgetDialingRulesListAdapter;
    private Button widgetNewDialingRuleButton;
    /**
     * Single in-memory copy of the rules that the list, the row buttons and the persistence
     * callbacks all read and change; it is created when the view object is constructed, before
     * inflation finishes.
     */
    private CurrentDialingRules.DialingRules dialingRulesData = new CurrentDialingRules.DialingRules(ApplicationBase.getSettingsAccessor());

    /**
     * Resolved in onFinishInflate and returned as identifier 0; it stays null if the lookup
     * throws, because the exception is only passed to ErrorManager.
     */
    private IndexedPath pathRingingRuleCount;
    /**
     * Resolved together with the count path and returned as identifier 1.
     */
    private BasicPath pathRingingRuleName;
    /**
     * Localized display name, fetched once and returned for every identifier.
     */
    private String settingName;

    //================================================================================================
    // Initialization
    //================================================================================================
    public SettingsDialingRules(Context context) {
        super(context);
    }

    /**
     * Constructor used when the view is inflated from a layout; child views and paths are only set
     * up later in onFinishInflate.
     */
    public SettingsDialingRules(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The paths are resolved before the widget is registered, so getSettingIdentifier has them by
     * the time this method returns.
     */
    @Override
    public void onFinishInflate() {
        // Prepare the settings identifier of this setting widget
        try {
            // Get the path settings accessor instance
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            // Get all paths
            this.pathRingingRuleCount = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.DIALING_RULES_COUNT);
            // Both lookups share one try block, so if the count path fails the name path is not
            // resolved either.
            this.pathRingingRuleName = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.DIALING_RULES_DIALING_RULE_NAME);
        } catch (Exceptions.SettingBaseException e) {
            // The failure is reported as critical, but execution continues and the remaining UI
            // setup still runs.
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        }

        // Register this setting widget
        SettingsSubView.registerSettingWidget(this);

        // Call the base class method
        super.onFinishInflate();

        // Initialize the header
        this.viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.ViewHeader);

        // Initialize the dialing rules list
        this.widgetDialingRulesList = (ListView) UserInterface.findSubViewWithAssertion(this, R.id.DialingRulesList);

        // Initialize the "new dialing rule" button
        this.widgetNewDialingRuleButton = (Button) UserInterface.findSubViewWithAssertion(this, R.id.NewDialingRuleButton);
        // Read once here rather than per call so getSettingName returns the same string for both
        // identifiers.
        this.settingName = StringFormatter.getString(R.string.dialing_rules);

        // Opens the creation view for the profile this view was initialized with, taken from the
        // base class.
        this.widgetNewDialingRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every handler in this view brackets its work with an interactionEntry and a
                // matching interactionExit.
                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "New dialing rule button activated");

                // Open the view to create a new dialing rule
                SettingsDialingRuleNew.loadAsNewSubView(SettingsDialingRules.super.getProfileUniqueId());

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });

        // Create and configure the adapter of the dialing rules list
        this.widgetDialingRulesListAdapter = new ArrayAdapter<Pair<Integer, String>>(GlobalClassAccess.getMainActivity().getDisplayContext(), R.layout.view_settings_dialing_rules_list_item, R.id.Name) {
            // Builds or reuses a row, then attaches fresh handlers on every call; because each
            // handler captures the final position of this call, a recycled row always acts on its
            // current index. Example: position 2 shows "3." and edits, deletes or moves rule 2.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;
                // A null convertView means there is no row to recycle, so a new one is inflated
                // from the item layout.
                if (convertView == null)
                    view = View.inflate(this.getContext(), R.layout.view_settings_dialing_rules_list_item, null);
                else
                    view = convertView;

                TextView textViewIndex = (TextView) UserInterface.findSubViewWithAssertion(view, R.id.Index);
                TextView textViewName = (TextView) UserInterface.findSubViewWithAssertion(view, R.id.Name);

                final ImageButton buttonEdit = (ImageButton) UserInterface.findSubViewWithAssertion(view, R.id.Edit);
                ImageButton buttonDelete = (ImageButton) UserInterface.findSubViewWithAssertion(view, R.id.Delete);
                final ImageButton buttonUp = (ImageButton) UserInterface.findSubViewWithAssertion(view, R.id.Up);
                final ImageButton buttonDown = (ImageButton) UserInterface.findSubViewWithAssertion(view, R.id.Down);

                // The name comes from dialingRulesData through the overridden getItem, not from a
                // stored list.
                final Pair<Integer, String> dialingRuleData = this.getItem(position);

                // Set the index and name text
                textViewIndex.setText(String.format("%d.", position + 1));
                // Bold is set on every call so a recycled row never keeps a different style.
                textViewName.setTypeface(null, Typeface.BOLD);
                textViewName.setText(dialingRuleData.second);

                // Set up the button handlers
                buttonEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Edit button activated");

                        // The row position is passed as the index of the rule to edit.
                        SettingsDialingRuleEdit.loadAsNewSubView(position, SettingsDialingRules.super.getProfileUniqueId());

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                });

                // Nothing is deleted when the button is pressed; only the confirm callback of the
                // message box changes data.
                buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Delete button activated");

                        DialogManager.showMessageBox(StringFormatter.getString(R.string.please_confirm), StringFormatter.getString(R.string.delete_dialing_rule_confirmation_question),
                                StringFormatter.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Deletion confirmed");

                                        // Removes the rule at this row's position; the refresh
                                        // that follows renumbers the rows, so deleting position 1
                                        // of three rules leaves rows "1." and "2.".
                                        dialingRulesData.deleteDialingRule(ApplicationBase.getSettingsAccessor(), position);

                                        onUserChangedDialingRules();

                                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                    }
                                },

                                StringFormatter.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Deletion canceled");

                                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                                    }
                                });

                        // This exit closes the entry logged for the button press once
                        // showMessageBox returns; the confirm and cancel callbacks log their own
                        // entry and exit pairs.
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                });

                // The first row has no predecessor, so its up button is disabled.
                if (position <= 0) {
                    // Do not allow moving the rule further up
                    buttonUp.setEnabled(false);
                } else {
                    // Allow the rule to be moved up
                    buttonUp.setEnabled(true);
                    buttonUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Up button activated");

                            // The position is checked again inside the click handler before
                            // swapping.
                            if (position > 0) {
                                // Swap the rule with the previous one
                                dialingRulesData.swapDialingRules(ApplicationBase.getSettingsAccessor(), position - 1, position);

                                onUserChangedDialingRules();
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    });
                }

                // getCount here is the adapter's overridden count, which equals
                // dialingRulesData.getCount(), so only the last row has its down button disabled.
                if (position >= this.getCount() - 1) {
                    // Do not allow moving the rule further down
                    buttonDown.setEnabled(false);
                } else {
                    // Allow the rule to be moved down
                    buttonDown.setEnabled(true);
                    buttonDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Down button activated");

                            // Checked against the data directly; with three rules, position 1
                            // passes and swaps 1 and 2, while position 2 does not.
                            if (position < dialingRulesData.getCount() - 1) {
                                // Swap the rule with the next one
                                dialingRulesData.swapDialingRules(ApplicationBase.getSettingsAccessor(), position, position + 1);

                                onUserChangedDialingRules();
                            }

                            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                        }
                    });
                }

                return view;
            }

            // Builds a new pair from dialingRulesData on each call; callers only pass positions
            // below getCount, so no range check is made here.
            @Override
            public Pair<Integer, String> getItem(int position) throws IndexOutOfBoundsException {
                // Checking is implicitly done in calling method
                return new Pair<Integer, String>(position, dialingRulesData.getDialingRuleName(position));
            }

            @Override
            public int getCount() {
                // The count is read live from the data, so the adapter's own item array is never
                // consulted for the list size.
                return dialingRulesData.getCount();
            }

            // Extended so that every refresh also updates the "new" button: with 9 rules it stays
            // enabled, with 10 it is disabled.
            @Override
            public void notifyDataSetChanged() {
                // Call the base method
                super.notifyDataSetChanged();

                // Update the button to create a new dialing rule
                SettingsDialingRules.this.widgetNewDialingRuleButton.setEnabled(this.getCount() < 10);
            }
        };
        // From here on, list rows are produced by the overridden getView, getItem and getCount
        // above.
        this.widgetDialingRulesList.setAdapter(this.widgetDialingRulesListAdapter);
    }

    /**
     * The data has already been changed through the settings accessor; this only redraws the list
     * and re-checks the rule limit.
     */
    private void onUserChangedDialingRules() {
        // Update the list
        this.widgetDialingRulesListAdapter.notifyDataSetChanged();
    }

    /**
     * The header is updated with the dialing rules title before the base class finishes
     * initialization with the same arguments.
     */
    @Override
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface buttonHandler, ProfileUniqueIdentifier appliedProfileUniqueId, Bundle additionalArguments) {
        // Update the header
        this.viewHeader.updateHeader(StringFormatter.getString(R.string.dialing_rules), buttonHandler, true, false, appliedProfileUniqueId);

        // Call the base class method
        super.initialize(context, buttonHandler, appliedProfileUniqueId, additionalArguments);
    }

    //================================================================================================
    // SettingWidgetInterface interface
    //================================================================================================
    @Override
    public void onSettingWidgetViewOpened() {
    }

    @Override
    public void onSettingWidgetViewClosed() {
    }

    /**
     * Open, close, lock and highlight callbacks have no effect on this view; their overrides are
     * empty.
     */
    @Override
    public void lockSettingWidget() {
    }

    @Override
    public void unlockSettingWidget() {
    }

    @Override
    public void highlightSettingWidget(IndexedPath settingsIdentifier) {
    }

    @Override
    public void unhighlightSettingWidget(IndexedPath settingsIdentifier) {
    }

    @Override
    public void unhighlightSettingWidget(MixedPath settingsIdentifier) {
    }

    @Override
    public int getSettingIdentifierCount() {
        // Must match the number of cases handled in getSettingIdentifier: 0 for the count path and
        // 1 for the name path.
        return 2;
    }

    /**
     * Wraps the resolved path in a new MixedPath on each call; any index other than 0 or 1 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public MixedPath getSettingIdentifier(int identifierIndex) throws IndexOutOfBoundsException {
        MixedPath settingIdentifier = null;

        switch (identifierIndex) {
            case 0:
                settingIdentifier = new MixedPath(this.pathRingingRuleCount);
                break;

            case 1:
                settingIdentifier = new MixedPath(this.pathRingingRuleName);
                break;

            default:
                throw new IndexOutOfBoundsException();
        }

        return settingIdentifier;
    }

    @Override
    public String getSettingName(IndexedPath settingsIdentifier) {
        // The identifier is ignored, since both paths share one display name.
        return this.settingName;
    }

    /**
     * Only profile-setting queries are added, built by dialingRulesData for the given profile; the
     * global query collection is left untouched.
     */
    @Override
    public void fillSettingDataForDatabaseQuery(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingsQueries, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingsQueries, boolean useDefaultValues) {
        try {
            this.dialingRulesData.fillSettingDataForDatabaseQuery(ApplicationBase.getSettingsAccessor(), profileUniqueId, profileSettingsQueries, useDefaultValues);
        } catch (Exceptions.SettingBaseException e) {
            // A failure is logged as an error and not rethrown, so the caller continues without
            // the queries this call would have added.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    /**
     * Copies the current in-memory rules into the profile update collection; global settings are
     * not written.
     */
    @Override
    public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingsToUpdate, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingsToUpdate) {
        // Fill all data
        this.dialingRulesData.fillSettingDataWithStoredSettings(profileUniqueId, profileSettingsToUpdate);
    }

    /**
     * Loads the stored profile values into dialingRulesData and then refreshes the list, which
     * also re-checks the 10-rule limit.
     */
    @Override
    public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection storedGlobalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection storedProfileSettings) {
        try {
            this.dialingRulesData.updateUsedSettings(ApplicationBase.getSettingsAccessor(), profileUniqueId, storedProfileSettings);

            // Update the visible dialing rules
            this.widgetDialingRulesListAdapter.notifyDataSetChanged();
        } catch (Exceptions.SettingBaseException e) {
            // If loading throws, the refresh above is skipped and the list keeps showing the
            // previous data.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }
}
