/*
 * A CustomLinearLayout used to take up space, sized either from XML attributes or from factors
 * given in code; it needs no handling when its view opens or closes.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent.CustomComponentInterface;

/**
 * a LinearLayout which is used to fill space
 */
public class CustomFillView extends CustomLinearLayout implements CustomComponentInterface {

	
	// --------------------------------
	// constructor
	// --------------------------------
	
	public CustomFillView(Context context) {
		super(context);
	}


	public CustomFillView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Custom attributes are loaded after the superclass constructor has run with the same
		// attrs.
		CustomComponent.loadAttributesForCustomComponent(context, this, attrs);
	}

    public CustomFillView(Context context, Float layoutWidthFactor, Float layoutHeightFactor) {
        // Sizes each dimension from its own factor, passing null for both cross-dimension factors.
        this(context, layoutWidthFactor, null, layoutHeightFactor, null);
    }

	/**
	 * With no AttributeSet, the dimensions come only from these four factors, which are passed on
	 * as given, nulls included.
	 */
	public CustomFillView(Context context, Float layoutWidthFactor, Float layoutWidthFromHeightFactor, Float layoutHeightFactor, Float layoutHeightFromWidthFactor) {
		super(context);

		CustomComponent.loadDimensionAttributesForCustomComponent(context, this, layoutWidthFactor, layoutWidthFromHeightFactor, layoutHeightFactor, layoutHeightFromWidthFactor);
	}


    @Override
    public void onViewOpen() {
        // not required
    }

    @Override
    public void onViewClose() {
        // not required
    }
}
