/*
 * Holds a quick info item back until its triggering view has a layout with a nonzero width. When
 * the view becomes visible while its width is still 0, the item registers a global layout listener
 * on the view's tree observer instead of showing itself. On the next layout pass the listener
 * unregisters itself, then either runs the base visibility handling or disposes the item if the
 * width is still 0. Disposing removes a pending listener first. The nested scrollable variant
 * repeats this logic on top of the scrollable base item.
 */
package com.allaza.AGEphone.Activity.UserInterface.QuickInfo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.allaza.AGEphone.Helper.ManagedLog;

public abstract class QuickInfoItemWithLayoutCheck extends QuickInfoItem {
    private static final String LOG_TAG = "QuickInfoItemWithLayoutCheck";

    /**
     * The pending layout listener, or null when none is registered; removal checks it, so a second
     * removal does nothing.
     */
    private android.view.ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

    public QuickInfoItemWithLayoutCheck(String identifier, View triggeringView, String generalDescriptionText, int priority) {
        super(identifier, triggeringView, generalDescriptionText, priority);
    }

    @Override
    public void dispose() {
        // Unregisters first, so a layout pass after disposal cannot call back into the disposed
        // item.
        removeOnGlobalLayoutListenerIfApplicable();

        super.dispose();
    }

    @SuppressLint("NewApi")
    private void removeOnGlobalLayoutListenerIfApplicable() {
        if (onGlobalLayoutListener != null) {
            // Below API 16 only the older removeGlobalOnLayoutListener name exists; newer levels
            // use removeOnGlobalLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                super.getTriggeringView().getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
            else
                super.getTriggeringView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            // Clearing the field lets both the listener and dispose() call this without removing
            // twice.
            onGlobalLayoutListener = null;
        }
    }

    @Override
    public void triggeringViewGetsVisible() {
        // A width of 0 means the view has not been measured yet. For example, a freshly inflated
        // view with width 0 waits for layout, while one already 240 pixels wide is handled at
        // once.
        if (super.getTriggeringView().getWidth() == 0) {
            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    ManagedLog.dTagged(LOG_TAG, LOG_TAG, "OnGlobalLayoutListener.onGlobalLayout() - %s", QuickInfoItemWithLayoutCheck.super.getIdentifier());

                    // Removed before anything else, so the listener fires at most once and the
                    // dispose() below finds no listener left to remove.
                    removeOnGlobalLayoutListenerIfApplicable();
                    
                    // If the width is still 0 after a full layout pass, the item is disposed and
                    // never reaches the base visibility handling.
                    if (QuickInfoItemWithLayoutCheck.super.getTriggeringView().getWidth() > 0) {
                        // view has a layout, now and a width, so gets triggered as usual
                        ManagedLog.dTagged(LOG_TAG, LOG_TAG, "view now has a layout", QuickInfoItemWithLayoutCheck.super.getIdentifier());

                        // The qualified super call runs the base class's implementation rather
                        // than this override, so the width check is not entered again.
                        QuickInfoItemWithLayoutCheck.super.triggeringViewGetsVisible();
                    } else {
                        // view does not have a layout - this is unexpected
                        
                        dispose();
                    }
                }

            };
            super.getTriggeringView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            super.triggeringViewGetsVisible();
        }
    }

    /**
     * Same deferred-layout handling for scrollable items, whose constructor also takes the
     * descriptions used when the view is scrolled left or above, and right or below.
     */
    public static abstract class ScrollableQuickInfoItemWithLayoutCheck extends QuickInfoItem.ScrollableQuickInfoItem {
        private static final String LOG_TAG = "QuickInfoItemWithLayoutCheck";

        private android.view.ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

        public ScrollableQuickInfoItemWithLayoutCheck(String identifier, View triggeringView, String generalDescriptionText, String generalDescriptionScrolledLeftOrAboveText, String generalDescriptionScrolledRightOrBelowText, int priority) {
            super(identifier, triggeringView, generalDescriptionText, generalDescriptionScrolledLeftOrAboveText, generalDescriptionScrolledRightOrBelowText, priority);
        }

        @Override
        public void dispose() {
            removeOnGlobalLayoutListenerIfApplicable();

            super.dispose();
        }

        @SuppressLint("NewApi")
        private void removeOnGlobalLayoutListenerIfApplicable() {
            // Same rule as in the outer class: the field is cleared after removal, so repeated
            // calls do nothing.
            if (onGlobalLayoutListener != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    //noinspection deprecation
                    super.getTriggeringView().getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
                else
                    super.getTriggeringView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                onGlobalLayoutListener = null;
            }
        }

        @Override
        public void triggeringViewGetsVisible() {
            // A zero width defers the base handling until the next layout pass, as in the outer
            // class.
            if (super.getTriggeringView().getWidth() == 0) {
                onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        ManagedLog.dTagged(LOG_TAG, LOG_TAG, "OnGlobalLayoutListener.onGlobalLayout() - %s", ScrollableQuickInfoItemWithLayoutCheck.super.getIdentifier());

                        removeOnGlobalLayoutListenerIfApplicable();

                        // A width still at 0 here disposes the item instead of showing it.
                        if (ScrollableQuickInfoItemWithLayoutCheck.super.getTriggeringView().getWidth() > 0) {
                            // view has a layout, now and a width, so gets triggered as usual
                            ManagedLog.dTagged(LOG_TAG, LOG_TAG, "view now has a layout", ScrollableQuickInfoItemWithLayoutCheck.super.getIdentifier());

                            ScrollableQuickInfoItemWithLayoutCheck.super.triggeringViewGetsVisible();
                        } else {
                            // view does not have a layout - this is unexpected

                            dispose();
                        }
                    }

                };
                super.getTriggeringView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            } else {
                super.triggeringViewGetsVisible();
            }
        }
    }
}
