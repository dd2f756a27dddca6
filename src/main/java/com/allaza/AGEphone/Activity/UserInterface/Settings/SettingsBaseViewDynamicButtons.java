/*
 * Fills a settings panel of four fixed buttons from the current settings profile, with an optional
 * purchase button added after the profile's buttons. Each refill creates a fresh ButtonProvider:
 * the profile adds its buttons through addProfileSpecificButtonsToSettingBaseView, then the
 * purchase button is added if in-app purchase, a Google Play install and billing support all hold.
 * finishButtonDistribution then hides all four buttons and hands the collected entries, in order,
 * to the buttons chosen for that count. Refills happen on attach, on locked or billing state
 * changes and on profile change events; onFinishInflate must have run first because it looks up
 * the buttons and builds the count map.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items.DetailedSettingsButtonQuickInfoItem;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.InAppPurchase.PurchaseActivity;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The {@link SettingsBaseViewDynamicButtons} dynamically allows buttons with associated actions to create different
 * layouts. In this way, actions/buttons can be added, removed, deactivated or hidden.
 */
public class SettingsBaseViewDynamicButtons extends CustomLinearLayout
                                            implements
                                                SettingsProfileRepository.CurrentSettingsProfileChangedListener
{
    /**
     * Also passed as the source tag to InteractionMonitoring and ErrorManager from the click
     * listeners.
     */
    private static final String LOG_TAG = "SettingsBaseViewDynamicButtons";

    // The four fixed buttons of the layout. Adding more buttons than these is reported as a bug.

    private CustomButton line1Button1 = null;
    /**
     * All four button fields stay null until onFinishInflate looks them up.
     */
    private CustomButton line1Button2 = null;
    private CustomButton line2Button1 = null;
    private CustomButton line2Button2 = null;

    /** The 4 fixed buttons. */
    private LinkedList<CustomButton> buttons = new LinkedList<>();

    /**
     * Maps a button count to the buttons used for that count, ordered by usage priority.
     */
    private SparseArray<ArrayList<CustomButton>> buttonsMappedByCountAndOrderedByUsagePriority = new SparseArray<>(4);

    /** true if locked state is active, false otherwise. */
    private boolean isInLockedState;

    /** true if billing is supported, false otherwise. */
    private boolean isBillingSupported;

    //*************************************************************************
    // class construction and references
    //*************************************************************************

    /**
     * Constructor for {@link SettingsBaseViewDynamicButtons} without style attributes.
     *
     * @param context  the context in which this {@link SettingsBaseViewDynamicButtons} is used.
     * @param attrs    layout attributes
     */
    public SettingsBaseViewDynamicButtons(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Both flags start false, so no purchase button is offered until setBillingSupported(true)
        // is called.
        isInLockedState = false;
        isBillingSupported = false;
    }

    //*************************************************************************
    // Dynamic reference functionality
    //*************************************************************************

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Each id must exist as a child in the inflated layout, since the lookup runs with an
        // assertion.
        line1Button1 = (CustomButton) UserInterface.findSubViewWithAssertion(this, R.id.Line1Button1);
        line1Button2 = (CustomButton) UserInterface.findSubViewWithAssertion(this, R.id.Line1Button2);

        line2Button1 = (CustomButton) UserInterface.findSubViewWithAssertion(this, R.id.Line2Button1);
        line2Button2 = (CustomButton) UserInterface.findSubViewWithAssertion(this, R.id.Line2Button2);

        // clearButtons walks this list to reset every button, whatever the count in use.
        buttons.add(line1Button1);
        buttons.add(line2Button1);
        buttons.add(line1Button2);
        buttons.add(line2Button2);

        // According to the number of buttons, different layouts are used:

        // An empty list exists for 0 buttons so that lookups succeed:
        buttonsMappedByCountAndOrderedByUsagePriority.put(0, new ArrayList<CustomButton>(0));

        // A single button always takes the top-left slot.
        ArrayList<CustomButton> usageListFor1Button = new ArrayList<>(1);
        usageListFor1Button.add(line1Button1);

        buttonsMappedByCountAndOrderedByUsagePriority.put(1, usageListFor1Button);

        ArrayList<CustomButton> usageListFor2Buttons = new ArrayList<>(2);
        usageListFor2Buttons.add(line1Button1);
        usageListFor2Buttons.add(line2Button1);

        buttonsMappedByCountAndOrderedByUsagePriority.put(2, usageListFor2Buttons);

        // With three buttons the first line holds one and the second line two, so line1Button2
        // stays hidden.
        ArrayList<CustomButton> usageListFor3Buttons = new ArrayList<>(3);
        usageListFor3Buttons.add(line1Button1);
        usageListFor3Buttons.add(line2Button1);
        usageListFor3Buttons.add(line2Button2);

        buttonsMappedByCountAndOrderedByUsagePriority.put(3, usageListFor3Buttons);

        // Keys run from 0 to 4; checkIfButtonIsAllowed treats the missing key 5 as the limit.
        ArrayList<CustomButton> usageListFor4Buttons = new ArrayList<>(4);
        usageListFor4Buttons.add(line1Button1);
        usageListFor4Buttons.add(line2Button1);
        usageListFor4Buttons.add(line1Button2);
        usageListFor4Buttons.add(line2Button2);

        buttonsMappedByCountAndOrderedByUsagePriority.put(4, usageListFor4Buttons);
    }

    /**
     * Sets the locked state.
     *
     * @param isInLockedState  true to set locked state, false otherwise.
     */
    public void setLockedState(boolean isInLockedState)
    {
        // Enabled flags are captured when buttons are added, so a full refill is needed for the
        // new lock state to show.
        this.isInLockedState = isInLockedState;
        refillButtons();
    }

    /**
     * Sets whether in-app purchases are supported.
     *
     * @param isSupported  true if supported, false otherwise
     */
    public void setBillingSupported(boolean isSupported)
    {
        // This flag both gates adding the purchase button in refillButtons and sets that button's
        // enabled flag.
        this.isBillingSupported = isSupported;
        refillButtons();
    }

    @Override
    public void onAttachedToWindow()
    {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        // Profile change events are not received while detached, so the buttons are rebuilt on
        // each attach.
        refillButtons();

        // Registration follows the refill, so every later profile change triggers another refill
        // until detach.
        SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);
    }

    @Override
    public void onDetachedFromWindow()
    {
        ManagedLog.d(LOG_TAG, "onDetachedToWindow");
        super.onDetachedFromWindow();

        // Disposes the quick-info item tied to the detailed settings button when the panel leaves
        // the window.
        DetailedSettingsButtonQuickInfoItem.disposeItemIfApplicable();

        SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);
    }

    @Override
    public void onViewOpen()
    {
        // Opening and closing the view are forwarded so the quick-info item follows the panel's
        // visibility.
        DetailedSettingsButtonQuickInfoItem.itemGetsVisibleIfApplicable();
    }

    @Override
    public void onViewClose()
    {
        DetailedSettingsButtonQuickInfoItem.itemGetsInvisibleIfApplicable();
    }

    @Override
    public void onCurrentSettingsProfileChanged(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile)
    {
        // Uses the new profile passed in rather than querying the repository, and unlike the
        // public overload it does not dispose the quick-info item before refilling.
        refillButtons(newCurrentSettingsProfile);
    }

    //*************************************************************************
    // Buttons/Business-logic functionality
    //*************************************************************************

    /**
     * Refills the buttons distribution.
     */
    public void refillButtons()
    {
        SettingsProfile currentSettingsprofile = null;
        try
        {
            // If the repository throws ObjectNotAccessibleException the profile stays null, so
            // only the purchase button can appear.
            currentSettingsprofile = SettingsProfileRepository.getCurrentProfile();
        }
        catch (ObjectNotAccessibleException e)
        {
            // profile is already null
            ManagedLog.d(LOG_TAG, "Current profile is not available");
        }
        // The old quick-info item is disposed so finishButtonDistribution can create a new one for
        // the freshly placed detailed settings button.
        DetailedSettingsButtonQuickInfoItem.disposeItemIfApplicable();
        refillButtons(currentSettingsprofile);
    }

    /**
     * Refills the buttons distribution with a specified {@link SettingsProfile} as source for buttons.
     *
     * @param currentSettingsProfile  the current {@link SettingsProfile} to use
     */
    private void refillButtons(SettingsProfile currentSettingsProfile)
    {
        ManagedLog.d(LOG_TAG, "Refilling setting buttons");

        // A new provider per refill discards all button data from earlier refills.
        ButtonProvider buttonProvider = new ButtonProvider();

        if (currentSettingsProfile != null)
        {
            // The profile decides which of the provider's add methods to call and in what order;
            // that order becomes the slot order.
            currentSettingsProfile.addProfileSpecificButtonsToSettingBaseView(buttonProvider);
        }

        // The purchase button is added last and so takes the last slot, e.g. two profile buttons
        // plus purchase give the three-button layout with purchase on line2Button2.
        if (AGEphoneProfile.useInAppPurchase() && ApplicationBase.wasInstalledFromGooglePlay() && isBillingSupported)
        {
            buttonProvider.addPurchaseButton();
        }

        buttonProvider.finishButtonDistribution();
    }

    /** Enumeration listing all possible button types. */
    private enum SettingsButtonType
    {
        /**
         * Only DETAILED_SETTINGS gets extra handling in finishButtonDistribution; the other types
         * fall to the default branch.
         */
        PURCHASE,
        QUICK_SETTINGS,
        DETAILED_SETTINGS,
        OTHER
    }

    /** Internal POJO encapsulating button data. */
    private static class ButtonData
    {
        public int buttonNameResourceId;
        public View.OnClickListener onClickListener;
        public boolean isEnabled;
        /**
         * Buttons from addButton keep this default type and get no special handling.
         */
        public SettingsButtonType buttonType = SettingsButtonType.OTHER;
    }

    /** {@link ButtonProvider} is a class to distribute buttons to the UI. */
    public final class ButtonProvider
    {
        /** A list of {@link ButtonData} tuples encapsulating button data. */
        private ArrayList<ButtonData> buttonData = new ArrayList<>(4);

        /**
         * Private, so providers are only created by the enclosing view and handed to profiles
         * during a refill.
         */
        private ButtonProvider()
        {

        }

        /**
         * Add a Button with a static text ressource that will perform the specified actions when clicked upon.
         * @param buttonNameResourceId  ID of a resource containing a string as label for the button.
         * @param onClickListener  Listener to handle the clicking.
         */
        public void addButton(int buttonNameResourceId, View.OnClickListener onClickListener)
        {
            // Once four buttons are collected, further ones are reported as a bug and dropped.
            if (checkIfButtonIsAllowed())
            {
                ButtonData buttonData = new ButtonData();

                buttonData.buttonNameResourceId = buttonNameResourceId;
                buttonData.onClickListener = onClickListener;
                // The lock state at add time decides the enabled flag; later lock changes call
                // refillButtons again.
                buttonData.isEnabled = !isInLockedState;

                this.buttonData.add(buttonData);
            }
        }

        /**
         * Adds a purchase button if applicable.
         */
        public void addPurchaseButton()
        {
            if (checkIfButtonIsAllowed())
            {
                ButtonData buttonData = new ButtonData();

                buttonData.buttonNameResourceId = R.string.purchase;
                buttonData.onClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Purchase button activated");
                        PurchaseActivity.startActivity();
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                // The purchase button ignores the locked state and is enabled only by billing
                // support.
                buttonData.isEnabled = isBillingSupported;
                buttonData.buttonType = SettingsButtonType.PURCHASE;

                this.buttonData.add(buttonData);
            }
        }

        /**
         * Adds a quick settings button.
         */
        public void addQuickSettingsButton()
        {
            // Uses the default quick settings label; the overload lets a profile supply its own
            // text.
            addQuickSettingsButton(R.string.quick_settings);
        }

        public void addQuickSettingsButton(int buttonTextResourceId)
        {
            if (checkIfButtonIsAllowed())
            {
                ButtonData buttonData = new ButtonData();

                buttonData.buttonNameResourceId = buttonTextResourceId;
                buttonData.onClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Quick settings button activated");
                        try
                        {
                            // The profile is re-read at click time, so the sub view opens for
                            // whatever profile is current then, not the one used during the
                            // refill.
                            SettingsProfile settingsProfile = SettingsProfileRepository.getCurrentProfile();
                            SettingsSubView.showSettingsSubView(settingsProfile.getQuickSettingsLayoutId(), settingsProfile.getUniqueProfileIdentifier());
                        }
                        catch (ObjectNotAccessibleException e)
                        {
                            // A failure is reported as a warning, and the interaction exit below
                            // still runs so entry and exit stay paired.
                            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                        }
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                buttonData.isEnabled = !isInLockedState;
                buttonData.buttonType = SettingsButtonType.QUICK_SETTINGS;

                this.buttonData.add(buttonData);
            }
        }

        /**
         * Uses the default details label; the overload lets a profile supply its own text.
         */
        public void addDetailedSettingsButton()
        {
            addDetailedSettingsButton(R.string.details);
        }

        public void addDetailedSettingsButton(int buttonTextResourceId)
        {
            if (checkIfButtonIsAllowed())
            {
                ButtonData buttonData = new ButtonData();

                buttonData.buttonNameResourceId = buttonTextResourceId;
                buttonData.onClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Detailed settings button activated");
                        try
                        {
                            SettingsProfile settingsProfile = SettingsProfileRepository.getCurrentProfile();
                            // Opens the profile's detailed settings layout, keyed by its unique
                            // identifier, for the profile current at click time.
                            SettingsSubView.showSettingsSubView(settingsProfile.getDetailedSettingsLayoutId(), settingsProfile.getUniqueProfileIdentifier());
                        }
                        catch (ObjectNotAccessibleException e)
                        {
                            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
                        }
                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                buttonData.isEnabled = !isInLockedState;
                buttonData.buttonType = SettingsButtonType.DETAILED_SETTINGS;

                this.buttonData.add(buttonData);
            }
        }

        /**
         * Checks if another button is allowed, i.e. if not too much buttons exist.
         *
         * @return  true if this button is allowed, false otherwise
         */
        private boolean checkIfButtonIsAllowed()
        {
            boolean isAllowed = false;
            // size() + 1 is the count after adding; e.g. with four buttons held, key 5 is absent
            // from the map and the button is refused.
            if (buttonsMappedByCountAndOrderedByUsagePriority.get(buttonData.size() + 1) == null)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "More buttons are in use than are provided in the layout!");

            }
            else
            {
                isAllowed = true;
            }
            return isAllowed;
        }

        /**
         * Clears all buttons.
         */
        private void clearButtons()
        {
            for (CustomButton customButton : buttons)
            {
                // Text, listener and visibility are all reset so buttons unused by the new layout
                // vanish and keep no old action.
                customButton.setText("");
                customButton.setOnClickListener(null);
                customButton.setVisibility(View.GONE);
            }
        }

        /**
         * Finishes the button distribution by effectuating the business-logic calls above.
         */
        private void finishButtonDistribution()
        {
            // We clear the buttons for the next operation.
            clearButtons();

            // Order the buttons:
            int usedButtonCount = buttonData.size();
            // The key is always present, because checkIfButtonIsAllowed caps the count at 4 and
            // key 0 maps to an empty list.
            ArrayList<CustomButton> buttonsOrderedByUsagePriority = buttonsMappedByCountAndOrderedByUsagePriority.get(usedButtonCount);

            // Now we distribute the buttons:
            for (int i = 0; i < usedButtonCount; i++)
            {
                final ButtonData buttonData = this.buttonData.get(i);
                // The i-th added button goes to the i-th slot of the priority list; e.g. the
                // second of two lands on line2Button1.
                final CustomButton currentButton = buttonsOrderedByUsagePriority.get(i);
                currentButton.setText(StringFormatter.getString(buttonData.buttonNameResourceId));
                currentButton.setOnClickListener(buttonData.onClickListener);
                currentButton.setEnabled(buttonData.isEnabled);
                currentButton.setVisibility(View.VISIBLE);

                // Special handling for some button types after formatting:
                switch (buttonData.buttonType)
                {
                    case DETAILED_SETTINGS:
                        // The listener is only wrapped when the quick-info item is actually
                        // created for this button.
                        if (DetailedSettingsButtonQuickInfoItem.createItemIfApplicable(currentButton))
                        {
                            // Copied to a final local so the anonymous listener can call the
                            // original action.
                            final View.OnClickListener finalOnClickListener = buttonData.onClickListener;
                            currentButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The quick-info item is closed for good before the original
                                    // detailed settings action runs.
                                    DetailedSettingsButtonQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                                    finalOnClickListener.onClick(v);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }
}
