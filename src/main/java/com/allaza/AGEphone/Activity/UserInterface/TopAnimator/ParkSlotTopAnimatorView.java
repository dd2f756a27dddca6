package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;

/**
 * Implementation of a {@link TopAnimatorSubView} showing for a certain time a changed park slot status.
 * This view is used directly by its scheduler to bring up notification infos for the user on a park slot update.
 */
public class ParkSlotTopAnimatorView extends TopAnimatorSubView
        implements ParkManager.ParkSlotChangeListener
{
    // The logging tag for this class.
    private static final String LOG_TAG = "ParkSlotTopAnimatorView";

    // UI widgets.
    private TextView widgetSlotIdentifier;
    private TextView widgetSlotStatusDescription;

    // The ApplicationParkSlotData associated with this view.
    private ParkManager.ApplicationParkSlotData parkSlotData;

    /**
     * Implementation of the static update scheduler to display park slot status updates on top animator.
     */
    public static class ParkSlotTopAnimatorUpdateScheduler
            implements TopAnimatorView.TopAnimatorSubViewChangeListener,
            AGEphone.StartupCompletedCallback, AGEphone.ShutdownCallback
    {
        // Visibility duration in milliseconds for a park slot status update.
        private static final int VISIBILITY_DURATION = 5000;

        /**
         * Add a new parkSlotData update, for display on top animator of changed status.
         * @param parkSlotData the instance to display on top animator of updated state.
         */
        public static void addParkSlotUpdateForDisplayOfStatusUpdate(
                ParkManager.ApplicationParkSlotData parkSlotData)
        {
            // The singleton is created lazily and reset to null in dispose(), so the first update
            // after a dispose builds a fresh scheduler and registers its shutdown callback again.
            if (instance == null)
            {
                instance = new ParkSlotTopAnimatorUpdateScheduler();
                instance.initialize();
            }

            // The queue head is always the update currently shown, or waiting to be shown, so an
            // empty queue means nothing is on screen. Only the first update starts a display;
            // later ones are queued and shown one by one as each view is deactivated.
            instance.addParkSlotUpdateForDisplayOfStatusUpdateByInstance(parkSlotData);
        }

        /**
         * Singleton instance of this scheduler.
         */
        private static ParkSlotTopAnimatorUpdateScheduler instance;

        /**
         * A list of parkSlotData which should be displayed on top animator.
         */
        private LinkedList<ParkManager.ApplicationParkSlotData> parkSlotUpdatesToDisplay =
                new LinkedList<ParkManager.ApplicationParkSlotData>();

        /**
         * The currently used view to show a park slot in top animator.
         */
        private ParkSlotTopAnimatorView currentParkSlotViewInUse;

        /**
         * Add a new parkSlotData update, for display on top animator of changed status.
         * @param parkSlotData the instance to display on top animator of updated state.
         */
        public void addParkSlotUpdateForDisplayOfStatusUpdateByInstance(
                ParkManager.ApplicationParkSlotData parkSlotData)
        {
            // Check if we are currently displaying a status update.
            if (parkSlotUpdatesToDisplay.isEmpty())
            {
                // Add to the list.
                parkSlotUpdatesToDisplay.add(parkSlotData);

                // Prepare to bring up view on top animator if startup is completed.
                if (GlobalClassAccess.getMainActivity().hasStartupCompleted())
                {
                    // startDisplay() reads the head with getFirst(), so it must only run after an
                    // element has been added.
                    startDisplay();
                }
                else
                {
                    // Register a startup callback to display info later on top animator.
                    if (!GlobalClassAccess.getMainActivity().containsStartupCompletedCallback(this))
                    {
                        // Several updates can arrive before startup completes, so this check keeps
                        // the callback from being registered twice. The queued items are all shown
                        // from the single onActivityStartupCompleted() call.
                        GlobalClassAccess.getMainActivity().addStartupCompletedCallback(this);
                    }
                }
            }
            else
            {
                // We have already something in the queue.
                // Check if we have the parkSlotData already within the queue.
                if (parkSlotUpdatesToDisplay.contains(parkSlotData))
                {
                    // Yes we're already registered.
                    ManagedLog.d(LOG_TAG, "park slot is already registered (%s)",
                            parkSlotData.getIdentifier());

                    // Check if we're at the top of the queue and must extend the display duration.
                    if (parkSlotUpdatesToDisplay.getFirst() == parkSlotData)
                    {
                        // Reset the visibility duration.
                        UserInterface.addLayoutLoadingCompletedCallback(
                                new UserInterface.LayoutLoadingCompletedCallback()
                        {
                            @Override
                            public void handleLayoutLoadingCompleted()
                            {
                                TopAnimatorView topAnimatorView = UserInterface.getTopAnimator();
                                if (topAnimatorView != null)
                                {
                                    // When the slot shown right now changes again, the same
                                    // priority and duration are reapplied, so it stays visible for
                                    // another 5000 ms.
                                    topAnimatorView.temporaryChangeSubViewPriority(
                                            currentParkSlotViewInUse,
                                            TopAnimatorView.PRIORITY_PARK_SLOT_STATUS_ACTIVE,
                                            VISIBILITY_DURATION);
                                }
                            }
                        });
                    }
                }
                else
                {
                    // Add to the list for later display of this park slot.
                    parkSlotUpdatesToDisplay.add(parkSlotData);
                }
            }
        }

        /**
         * Called when a {@link TopAnimatorSubView} changes its state. This is our way to decide
         * when to dispose this class and clean up.
         * @param subView the affected subView.
         * @param changeType how the subView changes its state.
         */
        @Override
        public void topAnimatorSubViewChanged(TopAnimatorSubView subView,
                TopAnimatorView.TopAnimatorSubViewChangeType changeType)
        {
            switch (changeType)
            {
                // Only GOT_DEACTIVATED advances the queue. The head is dropped because it is the
                // entry whose view just left the top animator.
                case GOT_DEACTIVATED:
                    // Remove park slot data from queue and display the next in line.
                    parkSlotUpdatesToDisplay.removeFirst();

                    // Check if we should display the next park slot update.
                    if (parkSlotUpdatesToDisplay.isEmpty())
                    {
                        // Dispose this class as everything is done for us.
                        dispose();
                    }
                    else
                    {
                        // We have more to display. Initialize the current park slot view with new
                        // data and schedule a short term display.
                        ParkManager.ApplicationParkSlotData parkSlotData = parkSlotUpdatesToDisplay.getFirst();
                        // The same view instance is reused for every queued slot; only its data
                        // and identifier text are replaced before it is raised again.
                        currentParkSlotViewInUse.initialize(parkSlotData);
                        UserInterface.addLayoutLoadingCompletedCallback(
                                new UserInterface.LayoutLoadingCompletedCallback()
                        {
                            @Override
                            public void handleLayoutLoadingCompleted()
                            {
                                TopAnimatorView topAnimatorView = UserInterface.getTopAnimator();
                                if (topAnimatorView != null)
                                {
                                    topAnimatorView.temporaryChangeSubViewPriority(
                                            currentParkSlotViewInUse,
                                            TopAnimatorView.PRIORITY_PARK_SLOT_STATUS_ACTIVE,
                                            VISIBILITY_DURATION);
                                }
                            }
                        });
                    }
                    break;
                default:
                    // There's nothing to do for the other change types.
                    break;
            }
        }

        /**
         * Initializes this instance at first use on display of a new park slot information.
         */
        private void initialize()
        {
            // We must clean us up.
            GlobalClassAccess.getMainActivity().addShutdownCallback(this);
        }

        /**
         * Removes this instance and clean up.
         */
        private void dispose()
        {
            // Removing the shutdown callback stops a later shutdown from calling dispose() a
            // second time on an instance that is already disposed.
            GlobalClassAccess.getMainActivity().removeShutdownCallback(this);

            // The view is still null when shutdown happens before startup completed, because
            // startDisplay() never ran. In that case there is nothing to unregister.
            if (currentParkSlotViewInUse != null)
            {
                // Unregister view and deregister this as a listener.
                UserInterface.addLayoutLoadingCompletedCallback(
                        new UserInterface.LayoutLoadingCompletedCallback()
                {
                    @Override
                    public void handleLayoutLoadingCompleted()
                    {
                        TopAnimatorView topAnimatorView = UserInterface.getTopAnimator();
                        if (topAnimatorView != null)
                        {
                            UserInterface.getTopAnimator().removeSubViewChangeListener(
                                    ParkSlotTopAnimatorUpdateScheduler.this);
                            UserInterface.getTopAnimator().unregisterSubView(
                                    currentParkSlotViewInUse);
                            // This runs in a later callback, after instance has already been
                            // cleared. The callback holds this scheduler, so it unregisters the
                            // view this scheduler created, even if a new scheduler exists by then.
                            currentParkSlotViewInUse = null;
                        }
                    }
                });
            }

            // Remove all elements left.
            parkSlotUpdatesToDisplay.clear();

            // Remove the singleton instance.
            instance = null;
        }

        /**
         * Handler for the shutdown event. We must clean up on shutdown.
         */
        @Override
        public void onActivityShutdown()
        {
            // Shutdown is called. Clean up.
            dispose();
        }

        /**
         * Called by the active instance of {@link AGEphone} after its full startup has been
         * completed. We can safely initiate display here.
         */
        @Override
        public void onActivityStartupCompleted()
        {
            // Perform the actual startup of park slot display.
            startDisplay();
        }

        /**
         * Executes the final startup of the park slot display on top animator.
         */
        private void startDisplay()
        {
            // getFirst() throws NoSuchElementException on an empty list. Both callers reach this
            // only after an add, and nothing else removes entries before it runs.
            ParkManager.ApplicationParkSlotData parkSlotData =
                    parkSlotUpdatesToDisplay.getFirst();

            // Show the very first notification.
            currentParkSlotViewInUse =
                    (ParkSlotTopAnimatorView) LayoutManager.inflateLayout(
                            R.layout.view_topanimator_park_slot_status, null);
            // initialize() writes to the widgets found in onFinishInflate(), so it must follow
            // inflation, which happens on the line above.
            currentParkSlotViewInUse.initialize(parkSlotData);

            // Register our own instance as a listener and add the item to the top animator.
            UserInterface.addLayoutLoadingCompletedCallback(
                    new UserInterface.LayoutLoadingCompletedCallback()
            {
                @Override
                public void handleLayoutLoadingCompleted()
                {
                    TopAnimatorView topAnimatorView = UserInterface.getTopAnimator();
                    if (topAnimatorView != null)
                    {
                        topAnimatorView.addSubViewChangeListener(
                                TopAnimatorView.SubViewType.PARK_SLOT_STATUS,
                                ParkSlotTopAnimatorUpdateScheduler.this);
                        // The listener is added before the view is registered, so a deactivation
                        // that follows the priority change is always seen and advances the queue.
                        topAnimatorView.registerSubView(currentParkSlotViewInUse);
                        topAnimatorView.temporaryChangeSubViewPriority(currentParkSlotViewInUse,
                                TopAnimatorView.PRIORITY_PARK_SLOT_STATUS_ACTIVE,
                                VISIBILITY_DURATION);
                    }
                }
            });

        }
    }

    /**
     * Basic constructor for an instance of the view.
     * @param context the context of the current application.
     */
    public ParkSlotTopAnimatorView(Context context)
    {
        super(context);
    }

    /**
     * Basic constructor for an instance of the view.
     * @param context the context of the current application.
     * @param attrs attributes that are born in to this view.
     */
    public ParkSlotTopAnimatorView(Context context, AttributeSet attrs)
    {
        // Views inflated from XML use this constructor, so it is where the sub view type
        // PARK_SLOT_STATUS is set for the top animator.
        super(context, attrs, TopAnimatorView.SubViewType.PARK_SLOT_STATUS, TopAnimatorView.PRIORITY_PARK_SLOT_STATUS_DEFAULT);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // Update the references to various UI widgets.
        widgetSlotIdentifier = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.Name);
        // Both widgets must exist in the layout; initialize() and updateVisibleData() use them
        // without null checks.
        widgetSlotStatusDescription =
                (TextView) UserInterface.findSubViewWithAssertion(this, R.id.Description);
    }

    /**
     * Call to initialize this view with a new park slot data.
     */
    public void initialize(ParkManager.ApplicationParkSlotData parkSlotData)
    {
        // Remember the parkSlotData.
        this.parkSlotData = parkSlotData;

        // Initialize the status information
        widgetSlotIdentifier.setText(this.parkSlotData.getIdentifier());
    }

    /**
     * Called when this view got activated on the {@link TopAnimatorView}.
     */
    @Override
    public void onGotActivated()
    {
        // Set the textual status representation.
        updateVisibleData();

        // Start park slot listener for continuous updates.
        GlobalClassAccess.getParkManager().addParkStatusChangedListener(parkSlotData.getIdentifier(),
                this);
    }

    /**
     * Called when we got removed from the TopAnimator and are not displayed anymore.
     */
    @Override
    public void onGotDeactivated()
    {
        // Stop park slot listener.
        GlobalClassAccess.getParkManager().removeParkStatusChangedListener(this);
    }

    /**
     * Listener method for changed parking slots.
     */
    @Override
    public void onParkSlotChanged(ParkManager.ParkSlotChangeType changeType, String slotIdentifier,
                                  ParkManager.ApplicationParkSlotData slotData)
    {
        // Update the park slot data.
        updateVisibleData();
    }

    /**
     * Update the visible parkSlotUpdate data on the screen.
     */
    private void updateVisibleData()
    {
        // The status text is set only on activation and on slot changes, not in initialize(). A
        // view reused for the next slot shows the new identifier, and its status follows once it
        // is activated again.
        widgetSlotStatusDescription.setText(
                sipParkSlotStateToLocalizedString(parkSlotData.getSipState()));
    }

    /**
     * Convert a SipParkSlotState state to the corresponding localized representation as a string.
     * @param state the state to convert.
     * @return the string representing the state.
     */
    public static String sipParkSlotStateToLocalizedString(ParkManager.SipParkSlotState state)
    {
        // Any state not listed below returns this empty string. A null state throws
        // NullPointerException at the switch, as switching on a null enum does.
        String statusText = "";
        switch (state)
        {
            case UNKNOWN:
                statusText = StringFormatter.getString(R.string.park_slot_status_unknown);
                break;
            case EMPTY:
                statusText = StringFormatter.getString(R.string.park_slot_status_empty);
                break;
            case OCCUPIED:
                statusText = StringFormatter.getString(R.string.park_slot_status_occupied);
                break;
        }

        return statusText;
    }

}
