/*
 * A CheckBox that takes part in the same text-size fitting as other text components. Each
 * constructor sends its work to initialize, which loads the settings from XML attributes or,
 * without them, creates a plain default implementation handler. While
 * adjustTextSizeToFitInsideView is set, the check box adds itself to TextSizeManager when attached
 * and removes itself when detached. It asks for a new size pass after size, text or appearance
 * changes and reports its free width and the space around its baseline. Minimum-size queries go
 * through the handler, and disabling changes the background only when a disabled alpha has been
 * configured.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.Helper.DeviceInfo;

public class CustomCheckBox extends CheckBox implements CustomTextComponent.CustomTextComponentInterface {
	/**
	 * Text size bounds in pixels, only stored and returned here; both are 0 until set.
	 */
	private int minimumTextSizeInPixels;
	private int maximumTextSizeInPixels;
	/**
	 * Group name read by TextSizeManager; changing it while attached re-registers the check box in
	 * the new group.
	 */
	private String equalSizeGroupName = "";
	/**
	 * While false, the check box never registers with TextSizeManager.
	 */
	private boolean adjustTextSizeToFitInsideView = false;
	// Stored minimum values, used instead of View#getMinimumWidth() / View#getMinimumHeight() below API level 16
	int minimumWidth = 0;
	int minimumHeight = 0;
	// Last non-negative baseline, used while getBaseline() returns a negative value
	private int storedBaselineHeight = -1;
	/**
	 * True only between onAttachedToWindow and onDetachedFromWindow; it guards the re-registration
	 * and the update requests.
	 */
	private boolean isAttachedToView = false;
	/**
	 * Last size data from setCurrentTextSizeData; cleared by setTextSize when a different pixel
	 * size is applied.
	 */
	private Helper.TextSizeData currentTextSizeData = null;
	/**
	 * Stays false until setAlphaValueInDisabledState is called, and until then setEnabled leaves
	 * the background untouched.
	 */
	private boolean usesAlphaReductionInDisabledState = false;
	private int alphaValueInDisabledState = 255;
	/**
	 * Never null after initialize; getSuggestedMinimumWidth and getSuggestedMinimumHeight depend
	 * on it.
	 */
	private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;
	/**
	 * Screen-based text size factors, stored and returned unchanged.
	 */
	private float textSizeFactorFromScreenWidth;
	private float textSizeFactorFromScreenHeight;
	private float minimumTextSizeFactorFromScreenWidth;
	private float minimumTextSizeFactorFromScreenHeight;
	private float maximumTextSizeFactorFromScreenWidth;
	private float maximumTextSizeFactorFromScreenHeight;

	public CustomCheckBox(Context context) {
		super(context);
		initialize(context, null);
	}
	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}
	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}
	
	private void initialize(Context context, AttributeSet attrs) {
		// Code-created check boxes come without attributes, so they get a handler built only from
		// this view.
		if (context != null && attrs != null) {
			customComponentDefaultImplementationHandler = CustomTextComponent.loadAttributesForCustomTextComponent(context, this, attrs);
		} else {
			customComponentDefaultImplementationHandler = new CustomComponent.CustomComponentDefaultImplementationHandler(this);
		}
		// Runs after the handler exists, on both the attribute and the default path.
		CustomTextComponent.formatText(this);
	}

	// Let 'CustomComponent' adjust the layout parameters before they are applied
	@Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
		CustomComponent.adjustLayoutParams(this, params);
		super.setLayoutParams(params);
    }
	
	// Store the minimum width / height as well, since they cannot be read back below API level 16
	public void setMinimumWidthOfComponent(int minimumWidthInPixels) {
		super.setMinimumWidth(minimumWidthInPixels);
		minimumWidth = minimumWidthInPixels;
	}
	public void setMinimumHeightOfComponent(int minimumHeightInPixels) {
		super.setMinimumHeight(minimumHeightInPixels);
		minimumHeight = minimumHeightInPixels;
	}
	public int getMinimumWidthOfComponent() {
		return minimumWidth;
	}
	public int getMinimumHeightOfComponent() {
		return minimumHeight;
	}

	@Override
	public void onViewOpen() {
	}

	@Override
	public void onViewClose() {
	}

	@Override
	public float getAvailableWidth() {
		// Uses plain padding, unlike CustomButton's compound padding; e.g. width 200, padding 12
		// and 8 gives 180.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	public float getAvailableHeightAboveBaseline() {
		// If the baseline height is negative, use the stored value or the view's height as fallback
		int baseLineHeight = getBaseline();
		// A negative baseline means none is available; the last non-negative value is reused, and
		// a fresh one replaces it.
		if (baseLineHeight < 0) {
			baseLineHeight = storedBaselineHeight;
		} else {
			storedBaselineHeight = baseLineHeight;
		}
		// Without any known baseline, the full height minus top padding is the space above it.
		if (baseLineHeight < 0) baseLineHeight = getHeight();
		return baseLineHeight - getPaddingTop();
	}
	@Override
	public float getAvailableHeightBelowBaseline() {
		// If the baseline height is negative, use the stored value or zero as fallback
		int baseLineHeight = getBaseline();
		if (baseLineHeight < 0) {
			baseLineHeight = storedBaselineHeight;
		} else {
			storedBaselineHeight = baseLineHeight;
		}
		// Returns 0 until some baseline has been seen; e.g. height 50, bottom padding 4, baseline
		// 38 gives 8.
		return (baseLineHeight >= 0 ? getHeight() - getPaddingBottom() - baseLineHeight : 0);
	}

	@Override
	public void setAdjustTextSizeToFitInsideView(boolean adjustTextSizeToFitInsideView) { this.adjustTextSizeToFitInsideView = adjustTextSizeToFitInsideView; }
	@Override
	public boolean getAdjustTextSizeToFitInsideView() { return adjustTextSizeToFitInsideView; }
	@Override
	public void setEqualSizeGroupName(String equalSizeGroupName) {
		this.equalSizeGroupName = equalSizeGroupName;
		// Re-adding makes TextSizeManager see the new group name while the check box is on screen.
		if (isAttachedToView) {
			// If this method was called after the view was already shown the text components have to get removed from its equal size group and then readded
			TextSizeManager.removeTextComponent(this);
			TextSizeManager.addTextComponent(this);
		}
	}
	@Override
	public String getEqualSizeGroupName() { return equalSizeGroupName; }

	@Override
	public void setMinimumTextSizeInPixels(int minimumTextSizeInPixels) { this.minimumTextSizeInPixels = minimumTextSizeInPixels; }
	@Override
	public void setMaximumTextSizeInPixels(int maximumTextSizeInPixels) { this.maximumTextSizeInPixels = maximumTextSizeInPixels; }
	@Override
	public int getMinimumTextSizeInPixels() { return minimumTextSizeInPixels; }
	@Override
	public int getMaximumTextSizeInPixels() { return maximumTextSizeInPixels; }

	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// A resized view has different space for its text, so a size update is requested.
		if (this.adjustTextSizeToFitInsideView) {
			TextSizeManager.registerForTextSizeUpdate(this);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		// The flag is set before registering, so later calls that check it see the attached state.
		isAttachedToView = true;
		super.onAttachedToWindow();
		if (adjustTextSizeToFitInsideView) {
			TextSizeManager.addTextComponent(this);
		}
	}
	@Override
	public void onDetachedFromWindow()
	{
		isAttachedToView = false;
		super.onDetachedFromWindow();
		if (adjustTextSizeToFitInsideView) {
			TextSizeManager.removeTextComponent(this);
		}
	}

	@Override
	protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// New text may no longer fit at the current size, so a size update is requested.
		onChangeOfParameterThatInfluencesTextSize();
	}


	// The text appearance may change the text size
	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		onChangeOfParameterThatInfluencesTextSize();
	}

	private void onChangeOfParameterThatInfluencesTextSize() {
		// Only register for an update if text size adjustment is enabled and this view is attached to a window
		if (adjustTextSizeToFitInsideView && isAttachedToView == true) {
			TextSizeManager.registerForTextSizeUpdate(this);
		}
	}

	@Override
	public void setCurrentTextSizeData(Helper.TextSizeData textSizeData) {
		currentTextSizeData = textSizeData;
	}
	@Override
	public Helper.TextSizeData getCurrentTextSizeData() {
		// 'currentTextSizeData' may be 'null' directly after the text size was changed from external
		return currentTextSizeData;
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		// Only pixel sizes are compared; a gap above 0.001 px, e.g. 24.0 to 28.0, marks the stored
		// data as stale.
		if (unit == TypedValue.COMPLEX_UNIT_PX && currentTextSizeData != null && Math.abs(super.getTextSize() - size) > 0.001f) {
			// If the size in pixels (=COMPLEX_UNIT_PX) differs from the current one, reset the stored text size value
			// (floats cannot be checked for equality)
			currentTextSizeData = null;
		}
		super.setTextSize(unit, size);
	}

	@Override
	public void setTextSize(float size) {
		// Bare sizes are taken as pixels, not the scaled pixels TextView uses by default.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	@Override
	public boolean useAlphaReductionInDisabledState() {
		return usesAlphaReductionInDisabledState;
	}

	@Override
	public int alphaValueInDisabledState() {
		return alphaValueInDisabledState;
	}
	@Override
	public void setAlphaValueInDisabledState(int alphaValueInDisabledState) {
		// Calling this switches on the background change that setEnabled applies.
		this.usesAlphaReductionInDisabledState = true;
		this.alphaValueInDisabledState = alphaValueInDisabledState;
	}
	@Override
	public void setEnabled(boolean enabled) {
		// Checked before the super call so that nothing changes when the state stays the same.
		boolean changed = (super.isEnabled() != enabled);
		super.setEnabled(enabled);
		if (changed) {
			// Without a configured disabled alpha, the background is left as it is.
			if (usesAlphaReductionInDisabledState) {
				CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
			}
		}
	}

	@Override
	public void setTextSizeFactorFromScreenWidth(float factor) {
		textSizeFactorFromScreenWidth = factor;
	}
	@Override
	public void setTextSizeFactorFromScreenHeight(float factor) {
		textSizeFactorFromScreenHeight = factor;
	}
	@Override
	public void setMinimumTextSizeFactorFromScreenWidth(float factor) {
		minimumTextSizeFactorFromScreenWidth = factor;
	}
	@Override
	public void setMinimumTextSizeFactorFromScreenHeight(float factor) {
		minimumTextSizeFactorFromScreenHeight = factor;
	}
	@Override
	public void setMaximumTextSizeFactorFromScreenWidth(float factor) {
		maximumTextSizeFactorFromScreenWidth = factor;
	}
	@Override
	public void setMaximumTextSizeFactorFromScreenHeight(float factor) {
		maximumTextSizeFactorFromScreenHeight = factor;
	}
	@Override
	public float getTextSizeFactorFromScreenWidth() {
		return textSizeFactorFromScreenWidth;
	}
	@Override
	public float getTextSizeFactorFromScreenHeight() {
		return textSizeFactorFromScreenHeight;
	}
	@Override
	public float getMinimumTextSizeFactorFromScreenWidth() {
		return minimumTextSizeFactorFromScreenWidth;
	}
	@Override
	public float getMinimumTextSizeFactorFromScreenHeight() {
		return minimumTextSizeFactorFromScreenHeight;
	}
	@Override
	public float getMaximumTextSizeFactorFromScreenWidth() {
		return maximumTextSizeFactorFromScreenWidth;
	}
	@Override
	public float getMaximumTextSizeFactorFromScreenHeight() {
		return maximumTextSizeFactorFromScreenHeight;
	}

	// Set a new default implementation handler.
	@Override
	public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler handler) {
		customComponentDefaultImplementationHandler = handler;
	}
	@Override
	public int getSuggestedMinimumWidth() {
		// The handler decides the minimum and can read getSuperSuggestedMinimumWidth and
		// getSuperMinimumWidth.
		return customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
	}
	@Override
	public int getSuperSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth();
	}
	@SuppressLint("NewApi")
	@Override
	public int getSuperMinimumWidth() {
		// On devices below API 16 the stored value from setMinimumWidthOfComponent stands in for
		// the framework getter.
		return (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) == true ? super.getMinimumWidth() : getMinimumWidthOfComponent());
	}
	@Override
	public int getSuggestedMinimumHeight() {
		return customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
	}
	@Override
	public int getSuperSuggestedMinimumHeight() {
		return super.getSuggestedMinimumHeight();
	}
	@SuppressLint("NewApi")
	@Override
	public int getSuperMinimumHeight() {
		// Same API split for the height, falling back to the value from
		// setMinimumHeightOfComponent.
		return (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) == true ? super.getMinimumHeight() : getMinimumHeightOfComponent());

	}
}
