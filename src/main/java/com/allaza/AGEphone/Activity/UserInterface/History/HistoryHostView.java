/*
 * Hosts two history screens, the call history and the reachability log, as children of an animated
 * view switcher, and moves between them. initialize must run before the other methods: it finds
 * both subviews in the inflated layout, initializes them, maps each to its child index and makes
 * call history current. Switching compares the hierarchy levels from ViewHierarchyController to
 * choose a forward or backward slide, closes the old subview and opens the new one, and reports
 * the new level to the tab callbacks. Focus, options menus and opening by id all act on whichever
 * subview is current.
 */
package com.allaza.AGEphone.Activity.UserInterface.History;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Fragments.BaseFragment;
import com.allaza.AGEphone.Activity.UserInterface.AnimationRepository;
import com.allaza.AGEphone.Activity.UserInterface.BackButtonHandlerInterface;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomViewAnimator;
import com.allaza.AGEphone.Activity.UserInterface.TabHostBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SubViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.ViewHierarchyController;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class HistoryHostView extends CustomViewAnimator implements BackButtonHandlerInterface, SocketViewInterface, BaseFragment.FragmentContentViewInterface {
    private static final String LOG_TAG = "HistoryHostView";

    /**
     * These values are passed to setDisplayedChild as child indices, so they must match the order
     * of the children in the layout.
     */
    public static final int HISTORY_SUBVIEW_ID_CALL_HISTORY = 0;
    public static final int HISTORY_SUBVIEW_ID_EVENT_LOG = 1;

    /**
     * Both references are still null until initialize runs, so the getters below throw
     * NullPointerException if called earlier.
     */
    private WeakReference<CallHistoryView> subViewCallHistory;
    private WeakReference<ReachabilityLogView> subViewReachabilityLog;
    private WeakReference<SubViewInterface> currentSubView;

    /**
     * Keys are compared with equals/hashCode of the subviews. A subview missing from the map looks
     * up null.
     */
    private Map<SubViewInterface, Integer> mappingSubViewToChildId = new WeakHashMap<SubViewInterface, Integer>();

    public CallHistoryView getSubViewCallHistory() {
        return this.subViewCallHistory.get();
    }

    public ReachabilityLogView getSubViewReachability() {
        return this.subViewReachabilityLog.get();
    }

    public HistoryHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(Context context) {
        // Retrieve SubViews from XML
        this.subViewCallHistory = new WeakReference<CallHistoryView>((CallHistoryView) UserInterface.findSubViewWithAssertion(this, R.id.CallHistoryView));
        this.subViewReachabilityLog = new WeakReference<ReachabilityLogView>((ReachabilityLogView) UserInterface.findSubViewWithAssertion(this, R.id.ReachabilityLogView));

        // Only the call history view receives this host during its initialization.
        this.subViewCallHistory.get().initialize(context, this);
        this.subViewReachabilityLog.get().initialize(context);

        // TODO: How to avoid this double bookkeeping without an additional loop?
        Set<WeakReference<SubViewInterface>> subViews = new HashSet<WeakReference<SubViewInterface>>();
        subViews.add(new WeakReference<SubViewInterface>(this.subViewCallHistory.get()));
        subViews.add(new WeakReference<SubViewInterface>(subViewReachabilityLog.get()));

        // mapping childs from XML
        this.mappingSubViewToChildId.put(this.subViewCallHistory.get(), HISTORY_SUBVIEW_ID_CALL_HISTORY);
        this.mappingSubViewToChildId.put(this.subViewReachabilityLog.get(), HISTORY_SUBVIEW_ID_EVENT_LOG);

        // default view
        this.currentSubView = new WeakReference<SubViewInterface>(this.subViewCallHistory.get());
        // At this point the log always reads CallHistoryView.
        printCurrentSubViewToLog();
    }

    @Override
    public void onAttachedToWindow() {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        // Registered while attached and unregistered on detach, so the hierarchy controller only
        // knows this host while it is in a window.
        ViewHierarchyController.registerViewHierarchy(this);
    }

    @Override
    public void onDetachedFromWindow() {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        ViewHierarchyController.unregisterViewHierarchy(this);
    }


    @Override
    public void onGetFocus() {
        // this must be called to reset the animation
        this.setInAnimation(null);
        this.setOutAnimation(null);

        // After initialize the current subview is call history unless changeToSubView has since
        // replaced it.
        this.currentSubView.get().onViewOpen();
    }

    @Override
    public void onLoseFocus() {
        this.currentSubView.get().onViewClose();
    }

    public void updateInterface() {
        // not used at the moment
    }

    private void goBackToView(SubViewInterface subView) {
        this.setInAnimation(AnimationRepository.animationFadeInAndMoveInFromLeft);
        this.setOutAnimation(AnimationRepository.animationFadeOutAndMoveOutToRight);
        // The Integer from the map is unboxed to int; a subview missing from the map yields null
        // and a NullPointerException here.
        this.setDisplayedChild(this.mappingSubViewToChildId.get(subView));
    }

    private void goForwardToView(SubViewInterface subView) {
        this.setInAnimation(AnimationRepository.animationFadeInAndMoveInFromRight);
        this.setOutAnimation(AnimationRepository.animationFadeOutAndMoveOutToLeft);
        this.setDisplayedChild(this.mappingSubViewToChildId.get(subView));
    }

    /**
     * Allows to change between the "SubViews" of this history view.
     *
     * @param nextSubView The SubView to change to.
     */
    public void changeToSubView(SubViewInterface nextSubView) {

        // check for valid instances
        if (this.isValidSubView(nextSubView)) {
            // assign new sub view
            SubViewInterface lastSubView = this.currentSubView.get();
            // The reference is replaced before the close/open callbacks run, so any read of
            // currentSubView inside them already sees the new subview. An invalid subview changes
            // nothing in release builds, because isValidSubView then returns false.
            this.currentSubView = new WeakReference<SubViewInterface>(nextSubView);

            printCurrentSubViewToLog();

            // callback to the subviews
            this.onSubViewChanged(lastSubView, nextSubView);

            // animate
            int levelLastSubView = ViewHierarchyController.getSubViewLevel(lastSubView);
            int levelNextSubView = ViewHierarchyController.getSubViewLevel(nextSubView);

            // Equal levels are logged with a stack trace but the switch still happens. Passing the
            // current subview itself is such a case: it is closed, reopened and slides as a back
            // move.
            if (levelLastSubView == levelNextSubView) {
                ManagedLog.e(LOG_TAG, Log.getStackTraceString(new Throwable()));
            }

            // Example: last level 1, next level 0 slides back, with the new view coming in from
            // the left; last 0, next 1 slides forward from the right.
            if (levelNextSubView <= levelLastSubView) { // if the level is equal (should not happen) it goes to left
                // go back
                this.goBackToView(nextSubView);
            } else {
                // go forward
                this.goForwardToView(nextSubView);
            }

            // inform the callback
            UserInterface.informTabSubViewChangedCallbacks(CustomTabHost.TabType.HISTORY, levelNextSubView);

        }
    }

    private void onSubViewChanged(SubViewInterface lastSubView, SubViewInterface nextSubView) {

        // Close runs before open, so the outgoing subview finishes its work before the incoming
        // one starts.
        lastSubView.onViewClose();
        nextSubView.onViewOpen();

    }

    @Override
    public boolean handleBackButtonPressed() {
        // No special back behavior.
        return false;
    }

    // TODO: Optimize the inheritance of FragmentContentViewInterface (to make the code more flexible at this point)!
    @Override
    public boolean handleSettingsHeaderDoneButtonPressed() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Routes the fragment-style callback to the single-argument version; its boolean result is
        // dropped.
        this.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In debug builds an invalid current subview throws InvalidSubViewException from
        // isValidSubView instead of returning false here.
        if (!this.isValidSubView(this.currentSubView.get())) {
            // this is an invalid view
            return false;

        } else if (this.currentSubView.get() == this.subViewCallHistory.get()) {

            // create call history menu
            this.subViewCallHistory.get().onCreateOptionsMenu(menu);

            // add common elements
            TabHostBaseView.addCommonItemsToOptionsMenu(menu);

            return true;

        } else if (this.currentSubView.get() == this.subViewReachabilityLog.get()) {

            // create event log menu
            this.subViewReachabilityLog.get().onCreateOptionsMenu(menu);

            // add common elements
            TabHostBaseView.addCommonItemsToOptionsMenu(menu);

            return true;
        }

        return false;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }



    @Override
    public void registerViewHierarchy() {
        // Only the call history subview is added under this host here.
        ViewHierarchyController.addToHierarchy(this, this.subViewCallHistory.get());
    }

    @Override
    public void openSubView(int subViewId) throws IndexOutOfBoundsException {
        // extract key from value
        SubViewInterface subView = null;
        boolean found = false;
        // Reverse lookup from child index to subview. For example, openSubView(1) finds the
        // reachability log. An id with no entry, including any id before initialize fills the map,
        // throws IndexOutOfBoundsException.
        for (Map.Entry<SubViewInterface, Integer> entry : this.mappingSubViewToChildId.entrySet()) {
            // subViewId is autoboxed to Integer, so equals compares values rather than references.
            if (entry.getValue().equals(subViewId)) {
                found = true;
                subView = entry.getKey();
                break;
            }
        }

        if (!found) {
            throw new IndexOutOfBoundsException();
        }

        // change subview
        this.changeToSubView(subView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // no implementation
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // do nothing
        return false;
    }

    private void printCurrentSubViewToLog() {
        // INVALID is logged when the current subview is neither of the two known subviews.
        String currentSubView = "INVALID";

        if (this.currentSubView.get() == this.subViewCallHistory.get()) {
            currentSubView = "CallHistoryView";

        } else if (this.currentSubView.get() == this.subViewReachabilityLog.get()) {
            currentSubView = "ReachabilityLogView";
        }

        ManagedLog.d(LOG_TAG, "The current subView is " + currentSubView);
    }

    /**
     * As a non-static inner class, each instance holds a reference to its enclosing host.
     */
    public class InvalidSubViewException extends RuntimeException {
        private static final long serialVersionUID = -2984424287058617532L;

        public InvalidSubViewException() {
            super();
        }

        public InvalidSubViewException(String s) {
            super(s);
        }
    }

    private boolean isValidSubView(SubViewInterface subView) {
        boolean result = true;

        // Validity is by identity: only the exact two subview instances found in initialize pass.
        if (subView != this.subViewCallHistory.get() && subView != this.subViewReachabilityLog.get()) {
            result = false;

            ManagedLog.e(LOG_TAG, "isValidSubView() The current sub view is neither CallHistory nor ReachabilityLog!");

            // only critical in debug, in release it is not interesting for the user
            if (AGEphoneProfile.isDebug()) {
                throw new InvalidSubViewException(subView.toString());
            }
        }

        return result;
    }

}
