/*
 * A FrameLayout for XML layouts that joins the custom-component scheme. Each constructor stores a
 * CustomComponentDefaultImplementationHandler, built directly or loaded from attributes, and
 * measuring asks that handler for the suggested minimum width and height. Layout params pass
 * through CustomComponent.adjustLayoutParams before being applied. Minimum sizes are recorded
 * locally so they can be read back before Jelly Bean. Once setAlphaValueInDisabledState has been
 * called, a change of enabled state is also passed to the background helper.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent.CustomComponentDefaultImplementationHandler;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent.CustomComponentInterface;
import com.allaza.AGEphone.Helper.DeviceInfo;

/**
 * a FrameLayout which can be used in XML designs
 */
public class CustomFrameLayout extends FrameLayout implements CustomComponentInterface {
	// --------------------------------
	// constructor
	// --------------------------------
	
	public CustomFrameLayout(Context context) {
		super(context);

        // With no attributes the handler is created for this view directly; it must be set before
        // the first measure, because the suggested-minimum overrides call it.
        this.customComponentDefaultImplementationHandler = new CustomComponentDefaultImplementationHandler(this);
	}


	public CustomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

        // The handler is whatever the attribute loader returns; the three-argument constructor
        // below does the same after passing defStyle to FrameLayout.
        this.customComponentDefaultImplementationHandler = CustomComponent.loadAttributesForCustomComponent(context, this, attrs);
	}

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.customComponentDefaultImplementationHandler = CustomComponent.loadAttributesForCustomComponent(context, this, attrs);
    }

    @Override
    public void setLayoutParams (ViewGroup.LayoutParams params) {
        // Runs before super, so the params are adjusted before FrameLayout stores them.
        CustomComponent.adjustLayoutParams(this, params);
        super.setLayoutParams(params);
    }

    //-----------------------------------------------------------------------------------
    //==================================================================================
    //	CustomComponentInterface
    //==================================================================================

    int minimumWidth = 0;
    /**
     * Local copies of the minimums, starting at 0, read by getSuperMinimumWidth and
     * getSuperMinimumHeight on devices older than Jelly Bean.
     */
    int minimumHeight = 0;

    /**
     * Sets the View minimum and records the same value; a direct setMinimumWidth call updates only
     * the View, not this copy.
     */
    public void setMinimumWidthOfComponent(int minimumWidthInPixels) {
        super.setMinimumWidth(minimumWidthInPixels);
        this.minimumWidth = minimumWidthInPixels;
    }

    public void setMinimumHeightOfComponent(int minimumHeightInPixels) {
        super.setMinimumHeight(minimumHeightInPixels);
        this.minimumHeight = minimumHeightInPixels;
    }

    public int getMinimumWidthOfComponent() {
        return this.minimumWidth;
    }

    public int getMinimumHeightOfComponent() {
        return this.minimumHeight;
    }

    @Override
    public void onViewOpen() {
        // not required
    }

    @Override
    public void onViewClose() {
        // not required
    }

    /**
     * Reduction is off until an alpha is given; 255 is the stored default.
     */
    private boolean usesAlphaReductionInDisabledState = false;
    private int alphaValueInDisabledState = 255;

    @Override
    public boolean useAlphaReductionInDisabledState() {
        return this.usesAlphaReductionInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState() {
        return this.alphaValueInDisabledState;
    }

    @Override
    public void setAlphaValueInDisabledState(int alpha) {
        // Giving an alpha also switches reduction on; nothing in this class switches it off again.
        this.usesAlphaReductionInDisabledState = true;
        this.alphaValueInDisabledState = alpha;
    }

    @Override
    public void setEnabled(boolean enabled) {

        // Read before super changes the state, so the background helper runs only on a real change
        // and only when reduction is on.
        boolean enabledStateChanged = (super.isEnabled() != enabled);
        super.setEnabled(enabled);

        if (enabledStateChanged && usesAlphaReductionInDisabledState)
            CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
    }

    //-----------------------------------------------------------------------------------
    //==================================================================================
    //	CustomComponentDefaultImplementationHandler
    //==================================================================================

    private CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    /**
     * A null handler here makes the suggested-minimum overrides throw NullPointerException at the
     * next measure.
     */
    public void setCustomComponentDefaultImplementationHandler(CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler) {
        this.customComponentDefaultImplementationHandler = customComponentDefaultImplementationHandler;
    }

    /**
     * FrameLayout's measuring takes this value in place of View's own rule, while
     * getSuperSuggestedMinimumWidth still exposes View's value separately.
     */
    @Override
    public int getSuggestedMinimumWidth() {
        // get the suggested minimum width with the DefaultImplementationHandler
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }

    @Override
    public int getSuperSuggestedMinimumWidth() {
        // get the suggested width of the super class
        return super.getSuggestedMinimumWidth();
    }

    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumWidth() {
        // get the minimum width of the super class
        if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN)) {
            return super.getMinimumWidth();
        } else {
            return getMinimumWidthOfComponent();
        }
    }

    @Override
    public int getSuggestedMinimumHeight() {
        // get the suggested minimum height with the DefaultImplementationHandler
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
    }

    @Override
    public int getSuperSuggestedMinimumHeight() {
        // get the suggested height of the super class
        return super.getSuggestedMinimumHeight();
    }

    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumHeight() {
        // get the minimum height of the super class
        if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN)) {
            return super.getMinimumHeight();
        } else {
            return getMinimumHeightOfComponent();
        }
    }

}
