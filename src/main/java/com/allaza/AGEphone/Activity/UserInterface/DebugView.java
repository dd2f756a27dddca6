/*
 * A FrameLayout that passes every call on to FrameLayout unchanged, but first reports it. The
 * reported calls are its own attach and detach from the window, and each way of adding, removing,
 * attaching or detaching children. Each override writes the call and its arguments with
 * ManagedLog.d and then ManagedLog.debugPrintAndStack before calling super, so the entry exists
 * even if the framework call then throws. Static helpers identify any view by resource entry name
 * or by id. They also mark views as test views through one shared tag object that is compared by
 * identity.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;

public class DebugView extends FrameLayout {

    /**
     * Shared tag for every ManagedLog call in this class.
     */
    private final static String LOG_TAG = "DebugView";

    public DebugView(Context context) {
        super(context);
    }

    /**
     * The (Context, AttributeSet) constructor is the one layout inflation uses; all three
     * constructors only forward to FrameLayout.
     */
    public DebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /********************************************************************
     * The following are for DEBUG only
     */
    @Override
    public void onAttachedToWindow() {
        // Window attach and detach are reported the same way as child changes, so the log shows
        // when this container itself enters or leaves the window.
        ManagedLog.d(LOG_TAG, "onAttachedToWindow()");
        ManagedLog.debugPrintAndStack(LOG_TAG, "onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow()");
        ManagedLog.debugPrintAndStack(LOG_TAG, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    /**
     * The plain and the InLayout removal variants are overridden separately, so each route is
     * logged under its own name.
     */
    @Override
    public void removeAllViews() {
        ManagedLog.d(LOG_TAG, "removeAllViews()");
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeAllViews()");
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        ManagedLog.d(LOG_TAG, "removeAllViewsInLayout()");
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeAllViewsInLayout()");
        super.removeAllViewsInLayout();
    }

    @Override
    public void removeView(View view) {
        // The view is formatted with %s, so the log shows its toString output.
        ManagedLog.d(LOG_TAG, "removeView(%s)", view);
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeView(%s)", view);
        super.removeView(view);
    }

    @Override
    public void removeViewAt(int index) {
        ManagedLog.d(LOG_TAG, "removeViewAt(%d)", index);
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeViewAt(%d)", index);
        super.removeViewAt(index);
    }

    @Override
    public void removeViewInLayout(View view) {
        ManagedLog.d(LOG_TAG, "removeViewInLayout(%s)", view);
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeViewInLayout(%s)", view);
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViews(int start, int count) {
        ManagedLog.d(LOG_TAG, "removeViews(%d, %d)", start, count);
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeViews(%d, %d)", start, count);
        super.removeViews(start, count);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        ManagedLog.d(LOG_TAG, "removeViewsInLayout(%d, %d)", start, count);
        ManagedLog.debugPrintAndStack(LOG_TAG, "removeViewsInLayout(%d, %d)", start, count);
        super.removeViewsInLayout(start, count);
    }

    /**
     * ViewGroup forwards its shorter addView overloads to the longer ones, so one add can produce
     * several log entries. For example, addView(child) can be followed by addView(child, -1,
     * params).
     */
    @Override
    public void addView(View child) {
        ManagedLog.d(LOG_TAG, "addView(%s)", child);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addView(%s)", child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        ManagedLog.d(LOG_TAG, "addView(%s, %d)", child, index);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addView(%s, %d)", child, index);
        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        ManagedLog.d(LOG_TAG, "addView(%s, %s)", child, params);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addView(%s, %s)", child, params);
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int width, int height) {
        // Width and height are logged as the raw int values the caller passed in.
        ManagedLog.d(LOG_TAG, "addView(%s, %d, %d)", child, width, height);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addView(%s, %d, %d)", child, width, height);
        super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ManagedLog.d(LOG_TAG, "addView(%s, %d, %s)", child, index, params);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addView(%s, %d, %s)", child, index, params);
        super.addView(child, index, params);
    }

    /**
     * The boolean from super is returned unchanged, so callers still learn whether the child was
     * added.
     */
    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params){
        ManagedLog.d(LOG_TAG, "addViewInLayout(%s, %d, %s)", child, index, params);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addViewInLayout(%s, %d, %s)", child, index, params);
        return super.addViewInLayout(child, index, params);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        ManagedLog.d(LOG_TAG, "addViewInLayout(%s, %d, %s, %b)", child, index, params, preventRequestLayout);
        ManagedLog.debugPrintAndStack(LOG_TAG, "addViewInLayout(%s, %d, %s, %b)", child, index, params, preventRequestLayout);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    /**
     * ViewGroup declares the attach and detach methods as protected; overriding them as public
     * here makes them callable on a DebugView from other classes.
     */
    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        ManagedLog.d(LOG_TAG, "attachViewToParent(%s, %d, %s)", child, index, params);
        ManagedLog.debugPrintAndStack(LOG_TAG, "attachViewToParent(%s, %d, %s)", child, index, params);
        super.attachViewToParent(child, index, params);
    }

    @Override
    public void detachAllViewsFromParent() {
        ManagedLog.d(LOG_TAG, "detachAllViewsFromParent()");
        ManagedLog.debugPrintAndStack(LOG_TAG, "detachAllViewsFromParent()");
        super.detachAllViewsFromParent();
    }

    @Override
    public void detachViewFromParent(int index) {
        // The index is logged as passed, before super acts on it.
        ManagedLog.d(LOG_TAG, "detachViewFromParent(%d)", index);
        ManagedLog.debugPrintAndStack(LOG_TAG, "detachViewFromParent(%d)", index);
        super.detachViewFromParent(index);
    }

    @Override
    public void detachViewFromParent(View child) {
        ManagedLog.d(LOG_TAG, "detachViewFromParent(%s)", child);
        ManagedLog.debugPrintAndStack(LOG_TAG, "detachViewFromParent(%s)", child);
        super.detachViewFromParent(child);
    }

    /**
     * Start and count are logged before super detaches that range.
     */
    @Override
    public void detachViewsFromParent(int start, int count) {
        ManagedLog.d(LOG_TAG, "detachViewsFromParent(%d, %d)", start, count);
        ManagedLog.debugPrintAndStack(LOG_TAG, "detachViewsFromParent(%d, %d)", start, count);
        super.detachViewsFromParent(start, count);
    }
    /**
     * End DEBUG code block
     ******************************************************************************** */

    public static String getViewName(View view) {
        // Resolves the view's id to its resource entry name through the application context; for
        // example, an id declared as @+id/EulaViewAccept gives "EulaViewAccept". A view without an
        // id gets "NoName".
        int viewId = view.getId();
        String viewName;
        if (viewId != NO_ID) {
            // An id set in code that is not a resource makes getResourceEntryName throw
            // Resources.NotFoundException.
            viewName = ApplicationBase.getContext().getResources().getResourceEntryName(viewId);
        } else {
            viewName = "NoName";
        }
        return viewName;
    }

    /**
     * Matching is by entry name, and a view without an id never matches. Once the view has an id,
     * viewName must not be null, because equals is called on it.
     */
    public static boolean isSpecificView(View view, String viewName) {
        boolean isSpecificView = false;
        int viewId = view.getId();
        if (viewId != NO_ID) {
            String currentViewName = ApplicationBase.getContext().getResources().getResourceEntryName(viewId);
            isSpecificView = viewName.equals(currentViewName);
        }
        return isSpecificView;
    }

    /**
     * Comparing ids skips the resource lookup, so this overload also works for ids that are not
     * resources.
     */
    public static boolean isSpecificView(View view, int viewId) {
        int currentId = view.getId();
        return currentId == viewId;
    }

    /**
     * Same id comparison for custom components reached through CustomComponentInterface, which
     * supplies its own getId.
     */
    public static boolean isSpecificView(CustomComponent.CustomComponentInterface view, int viewId) {
        int currentId = view.getId();
        return currentId == viewId;
    }

    // handling for test views that are not part of the normal UI

    private static Object TEST_TAG = new Object();

    /**
     * The check is by identity with the one private TEST_TAG object, so no other tag can match,
     * even one whose equals returns true.
     */
    public static boolean isTestView(View view) {
        return view.getTag() == TEST_TAG;
    }

    /**
     * This overwrites any tag the view already had, so a view that keeps its own data in setTag
     * cannot also be marked this way.
     */
    public static void setAsTestView(View view) {
        view.setTag(TEST_TAG);
    }
}
