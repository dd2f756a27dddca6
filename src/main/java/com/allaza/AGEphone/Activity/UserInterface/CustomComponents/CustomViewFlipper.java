/*
 * Gives ViewFlipper the same CustomComponent behaviour. The constructor loads attributes and keeps
 * the returned handler, and the suggested minimum width and height come from that handler. Layout
 * params go through CustomComponent.adjustLayoutParams before they are applied. Minimum sizes are
 * cached on set for devices below API level 16. A configured disabled-state alpha is applied to
 * the background only when the enabled state actually changes.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.allaza.AGEphone.Helper.DeviceInfo;

public class CustomViewFlipper extends ViewFlipper implements CustomComponent.CustomComponentInterface
{	
	/**
	 * These copy only values given to setMinimumWidthOfComponent and setMinimumHeightOfComponent,
	 * in pixels.
	 */
	int minimumWidth = 0;
	int minimumHeight = 0;
	private boolean usesAlphaReductionInDisabledState = false;
	/**
	 * Full opacity by default. It is ignored until setAlphaValueInDisabledState also sets the flag
	 * above.
	 */
	private int alphaValueInDisabledState = 255;
	
	private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

	public CustomViewFlipper(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.customComponentDefaultImplementationHandler = CustomComponent.loadAttributesForCustomComponent(context, this, attrs);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) 
	{
		// Adjusted before super is called, so the view stores the adjusted params.
		CustomComponent.adjustLayoutParams(this, params);
		super.setLayoutParams(params);
	}

	// Custom CustomComponent-Implementation //

	public void setMinimumWidthOfComponent(int minimumWidthInPixels)
	{
		super.setMinimumWidth(minimumWidthInPixels);
		this.minimumWidth = minimumWidthInPixels;
	}

	public void setMinimumHeightOfComponent(int minimumHeightInPixels)
	{
		super.setMinimumHeight(minimumHeightInPixels);
		this.minimumHeight = minimumHeightInPixels;
	}

	public int getMinimumWidthOfComponent()
	{
		return this.minimumWidth;
	}

	public int getMinimumHeightOfComponent()
	{
		return this.minimumHeight;
	}
	
	public void onViewOpen()
	{
		// Do nothing
	}
	
	public void onViewClose()
	{
		// Do nothing
	}
	
	public boolean useAlphaReductionInDisabledState()
	{
		return this.usesAlphaReductionInDisabledState;
	}
	
	public int alphaValueInDisabledState()
	{
		return this.alphaValueInDisabledState;
	}

	public void setAlphaValueInDisabledState(int alphaValue)
	{
		// Setting a value always enables reduction; no member here disables it.
		this.usesAlphaReductionInDisabledState = true;
		this.alphaValueInDisabledState = alphaValue;
	}
	
	@Override 
	public void setEnabled(boolean enabled)
	{
		// Compared before the state is changed. With the flag set, switching from enabled to
		// disabled updates the background once, and setting the same state again does nothing.
		boolean changed = super.isEnabled() != enabled;
		super.setEnabled(enabled);
		
		// Check if the alpha value must be adjusted
		if(!changed || !this.usesAlphaReductionInDisabledState)
		{
			return;
		}
		
		// Update the alpha-channel in the images now
		CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
	}
	
	public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler handler)
	{
		this.customComponentDefaultImplementationHandler = handler;
	}
	
	public int getSuggestedMinimumWidth()
	{
		// The handler chosen at construction time, or replaced later, decides the value.
		// getSuperSuggestedMinimumWidth still gives the ViewFlipper result.
		return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
	}
	
	public int getSuperSuggestedMinimumWidth()
	{
		return super.getSuggestedMinimumWidth();
	}
	
	@SuppressLint("NewApi")
	public int getSuperMinimumWidth()
	{
		if(DeviceInfo.supportsApiLevel(16))
		{
			return super.getMinimumWidth();
		}
		else
		{
			return getMinimumWidthOfComponent();
		}
	}
	
	public int getSuggestedMinimumHeight()
	{
		return this.customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
	}
	
	public int getSuperSuggestedMinimumHeight()
	{
		return super.getSuggestedMinimumHeight();
	}
	
	@SuppressLint("NewApi")
	public int getSuperMinimumHeight()
	{
		// Below API level 16, View has no getMinimumHeight, so the value cached by
		// setMinimumHeightOfComponent is returned.
		if(DeviceInfo.supportsApiLevel(16))
		{
			return super.getMinimumHeight();
		}
		else
		{
			return getMinimumHeightOfComponent();
		}
	}
}
