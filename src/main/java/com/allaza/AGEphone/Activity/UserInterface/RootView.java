/*
 * The root frame layout of the user interface. Each constructor calls an empty initialize hook,
 * and printViewTree passes this view and its context to UserInterface.printViewTree.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomFrameLayout;

public class RootView extends CustomFrameLayout {
    private static final String LOG_TAG = "RootView";

    public RootView(Context context) {
        super(context);
        initialize();
    }

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * All three constructors end here, so setup added later runs no matter how the view is
     * created.
     */
    private void initialize() {
        // nothing to do
    }

    public void printViewTree() {
        UserInterface.printViewTree(getContext(), this);
    }
}
