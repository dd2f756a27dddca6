/*
 * A TabWidget whose tabs are laid out vertically. Tabs added without layout params each get the
 * full width and a weighted share of the height.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

/**
 * A TabWidget that stacks its tabs vertically.
 */
public class VerticalTabWidget extends TabWidget {
    public VerticalTabWidget(Context context) {
        this(context, null);
    }

    public VerticalTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after the superclass constructor so the vertical orientation replaces the default
        // one.
        super.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void addView(View child) {
        // Children without layout params share the available height equally
        if (child.getLayoutParams() == null) {
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
            );
            lp.setMargins(0, 0, 0, 0);
            child.setLayoutParams(lp);
        }
        super.addView(child);
    }
}
