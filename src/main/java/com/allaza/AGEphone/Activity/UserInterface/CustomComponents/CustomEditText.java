/*
 * An EditText that joins the custom-component layout scheme. Each constructor stores a
 * CustomComponentDefaultImplementationHandler and then calls CustomTextComponent.formatText, and
 * measuring later asks that handler for the suggested minimum width and height. Text-fitting
 * settings (group name, pixel bounds, screen factors, cached TextSizeData) are held here for
 * TextSizeManager. The view is added to TextSizeManager on attach, removed on detach, and
 * registered for an update when its size, text or appearance changes. Minimum sizes are also kept
 * locally so they can be read back before Jelly Bean, and a change of enabled state may update the
 * background.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent.CustomComponentDefaultImplementationHandler;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent.CustomComponentUserInteractionListener;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextComponent.CustomTextComponentInterface;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.GlobalClassAccess;

public class CustomEditText extends EditText implements CustomTextComponentInterface {

    public CustomEditText(Context context) {
        super(context);

        // With no attributes there is nothing to load, so a handler bound to this view is created
        // directly; it must exist before the first measure, because the suggested-minimum
        // overrides call it.
        customComponentDefaultImplementationHandler = new CustomComponentDefaultImplementationHandler(this);

        CustomTextComponent.formatText(this);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The handler is whatever the attribute loader returns, so the values it reads from attrs
        // are what later answer the suggested-minimum queries.
        customComponentDefaultImplementationHandler = CustomTextComponent.loadAttributesForCustomTextComponent(context, this, attrs);

        CustomTextComponent.formatText(this);
    }

    @Override
    public void setLayoutParams (ViewGroup.LayoutParams params) {
        // The params go through adjustLayoutParams before super stores them, so any change it
        // makes is in place when the parent lays this view out.
        CustomComponent.adjustLayoutParams(this, params);
        super.setLayoutParams(params);
    }

    //-----------------------------------------------------------------------------------
    //==================================================================================
    //	CustomComponentInterface
    //==================================================================================

    int minimumWidth = 0;
    /**
     * Local copies of the minimums given through the setters below, starting at 0;
     * getSuperMinimumWidth and getSuperMinimumHeight read them on devices older than Jelly Bean.
     */
    int minimumHeight = 0;

    /**
     * Sets the View minimum and records the same value; a direct setMinimumWidth call would update
     * only the View and not this copy.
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

    /**
     * Inner width in pixels between the paddings; before the first layout getWidth is 0, so e.g.
     * paddings of 8 and 8 give -16.
     */
    public float getAvailableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Last non-negative baseline seen by the two methods below, -1 meaning none yet; it lets them
     * keep answering when getBaseline reports no baseline with a negative value.
     */
    private int storedBaselineHeight = -1;

    /**
     * Space from the top padding down to the baseline, e.g. baseline 40 and top padding 8 give 32;
     * if no baseline has ever been seen it falls back to the full height minus the top padding.
     */
    public float getAvailableHeightAboveBaseline() {
        int baseLineHeight = this.getBaseline();
        if (baseLineHeight < 0)
            baseLineHeight = storedBaselineHeight;
        else
            storedBaselineHeight = baseLineHeight;

        if (baseLineHeight >= 0)
            return baseLineHeight - getPaddingTop();
        else
            return getHeight() - getPaddingTop();
    }

    /**
     * Space from the baseline down to the bottom padding, e.g. height 60, bottom padding 8 and
     * baseline 40 give 12; with no baseline ever seen it returns 0, matching the above-baseline
     * fallback that counts the whole height above.
     */
    public float getAvailableHeightBelowBaseline() {
        int baseLineHeight = this.getBaseline();
        if (baseLineHeight < 0)
            baseLineHeight = storedBaselineHeight;
        else
            storedBaselineHeight = baseLineHeight;

        if (baseLineHeight >= 0)
            return getHeight() - getPaddingBottom() - baseLineHeight;
        else
            return 0.0f;
    }

    /**
     * When true, attaching adds the view to TextSizeManager and size, text and appearance changes
     * register it for updates; the setter only stores the flag and does not itself add or remove
     * the view.
     */
    private boolean adjustTextSizeToFitInsideView = false;

    public void setAdjustTextSizeToFitInsideView(boolean adjustTextSizeToFitInsideView) {
        this.adjustTextSizeToFitInsideView = adjustTextSizeToFitInsideView;
    }

    public boolean getAdjustTextSizeToFitInsideView() {
        return this.adjustTextSizeToFitInsideView;
    }


	/**
	 * Starts empty. Setting it while attached removes and re-adds this view with TextSizeManager,
	 * regardless of the fit flag, so the manager is handed the view again after the name has
	 * changed; while detached the name is only stored.
	 */
	private String equalSizeGroupName = "";
	
	public void setEqualSizeGroupName(String groupName) {
		this.equalSizeGroupName = groupName;
        if (this.isAttachedToView) {
            TextSizeManager.removeTextComponent(this);
            TextSizeManager.addTextComponent(this);
        }
	}
	
	public String getEqualSizeGroupName() {
		return this.equalSizeGroupName;
	}

    /**
     * Pixel bounds kept for the sizing code; nothing in this class clamps to them or checks that
     * the minimum is below the maximum, and both start at 0.
     */
    private int minimumTextSizeInPixels;
    private int maximumTextSizeInPixels;

    public int getMinimumTextSizeInPixels() {
        return this.minimumTextSizeInPixels;
    }

    public int getMaximumTextSizeInPixels() {
        return this.maximumTextSizeInPixels;
    }

    public void setMinimumTextSizeInPixels(int minimumTextSizeInPixels) {
        this.minimumTextSizeInPixels = minimumTextSizeInPixels;
    }

    public void setMaximumTextSizeInPixels(int maximumTextSizeInPixels) {
        this.maximumTextSizeInPixels = maximumTextSizeInPixels;
    }

    @Override
    public void onViewOpen() {
    }

    @Override
    public void onViewClose() {
        // Hides any soft keyboard open for this view's window when the view is closed; the input
        // manager comes from the main activity's display context, not from this view's own
        // context.
        InputMethodManager imm = (InputMethodManager) GlobalClassAccess.getMainActivity().getDisplayContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    public void setCustomComponentUserInteractionListener(final CustomComponentUserInteractionListener listener) {

        final CustomEditText text = this;

        // Each call adds another TextWatcher, so calling this twice notifies listeners twice per
        // change, while the editor action listener below replaces any earlier one.
        this.addTextChangedListener(new TextWatcher()
        {
            // gets called before text is changed
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // gets called after text has changed
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, including text set from code, not only on typing.
                listener.handleCustomComponentUserInteraction(text);
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });


        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    listener.handleCustomComponentUserInteraction(text);

                    // Returning false leaves the action unconsumed, so the default handling for
                    // the editor action still runs after the listener.
                    return false;
                }});

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Registers on any size change while fitting is on, even when not attached, unlike
        // onChangeOfParameterThatInfluencesTextSize, which also requires attachment.
        if (this.adjustTextSizeToFitInsideView)
            TextSizeManager.registerForTextSizeUpdate(this);
    }

    private boolean isAttachedToView = false;

    @Override
    public void onAttachedToWindow() {
        // Set before super and before joining TextSizeManager, so anything that checks
        // isAttachedToView during those calls already sees true.
        this.isAttachedToView = true;

        super.onAttachedToWindow();
        if (this.adjustTextSizeToFitInsideView)
            TextSizeManager.addTextComponent(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared first, so later text or appearance changes stop registering size updates once
        // detaching has begun.
        this.isAttachedToView = false;

        super.onDetachedFromWindow();
        if (this.adjustTextSizeToFitInsideView)
            TextSizeManager.removeTextComponent(this);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // A text edit can change how the text fits, so it asks for a new size when fitting is on
        // and the view is attached.
        onChangeOfParameterThatInfluencesTextSize();
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        onChangeOfParameterThatInfluencesTextSize();
    }

    private void onChangeOfParameterThatInfluencesTextSize() {
        if (this.adjustTextSizeToFitInsideView && this.isAttachedToView)
            TextSizeManager.registerForTextSizeUpdate(this);
    }

    /**
     * Result stored by the sizing code; setTextSize drops it when the pixel size really changes,
     * so no record is kept beside a size it does not describe.
     */
    private Helper.TextSizeData currentTextSizeData = null;

    public void setCurrentTextSizeData(Helper.TextSizeData textSizeData) {
        this.currentTextSizeData = textSizeData;
    }

    public Helper.TextSizeData getCurrentTextSizeData() {
        return this.currentTextSizeData;
    }

    @Override
    public void setTextSize(int unit, float size) {

        // Only pixel-unit calls can clear the record: with a current size of 24 px, setting
        // 24.0005 px keeps it (difference under 0.001) while 30 px clears it; calls in other units
        // keep it even if the size changes.
        if (unit == TypedValue.COMPLEX_UNIT_PX && this.currentTextSizeData != null && Math.abs(super.getTextSize() - size) > 0.001f) {
            // text size has changed
            this.currentTextSizeData = null;
        }

        super.setTextSize(unit, size);
    }

    @Override
    public void setTextSize(float size) {
        // A size given without a unit is taken as pixels here, not as scaled pixels as in plain
        // TextView, and goes through the check above.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Reduction is off until setAlphaValueInDisabledState is called; 255 is the stored default
     * alpha.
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

        // Read before super changes the state, so the background is updated only on a real change,
        // e.g. calling setEnabled(false) twice updates it once.
        boolean enabledStateChanged = (super.isEnabled() != enabled);

        super.setEnabled(enabled);

        if (enabledStateChanged && usesAlphaReductionInDisabledState)
            CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
    }

    //-----------------------------------------------------------------------------------
	//==================================================================================
	//	CustomTextComponentInterface
	//==================================================================================

    private float textSizeFactorFromScreenWidth;
    /**
     * Screen-relative text size factors with their minimum and maximum variants, all starting at
     * 0; this class only stores and returns them.
     */
    private float textSizeFactorFromScreenHeight;

    private float minimumTextSizeFactorFromScreenWidth;
    private float minimumTextSizeFactorFromScreenHeight;

	private float maximumTextSizeFactorFromScreenWidth;
	private float maximumTextSizeFactorFromScreenHeight;

	public void setTextSizeFactorFromScreenWidth(float textSizeFactorFromScreenWidth) {
		this.textSizeFactorFromScreenWidth = textSizeFactorFromScreenWidth;
	}
	
	
	public void setTextSizeFactorFromScreenHeight(float textSizeFactorFromScreenHeight) {
		this.textSizeFactorFromScreenHeight = textSizeFactorFromScreenHeight;
	}

    public void setMinimumTextSizeFactorFromScreenWidth(float minimumTextSizeFactorFromScreenWidth) {
        this.minimumTextSizeFactorFromScreenWidth = minimumTextSizeFactorFromScreenWidth;
    }

    public void setMinimumTextSizeFactorFromScreenHeight(float minimumTextSizeFactorFromScreenHeight) {
        this.minimumTextSizeFactorFromScreenHeight = minimumTextSizeFactorFromScreenHeight;
    }
	
	
	public void setMaximumTextSizeFactorFromScreenWidth(float maximumTextSizeFactorFromScreenWidth) {
        this.maximumTextSizeFactorFromScreenWidth = maximumTextSizeFactorFromScreenWidth;
	}
	
	
	public void setMaximumTextSizeFactorFromScreenHeight(float maximumTextSizeFactorFromScreenHeight) { 
        this.maximumTextSizeFactorFromScreenHeight = maximumTextSizeFactorFromScreenHeight;
	}
	
	
	public float getTextSizeFactorFromScreenWidth() {
		return this.textSizeFactorFromScreenWidth;
	}
	
	
	public float getTextSizeFactorFromScreenHeight() {
		return this.textSizeFactorFromScreenHeight;
	}

    public float getMinimumTextSizeFactorFromScreenWidth() {
        return this.minimumTextSizeFactorFromScreenWidth;
    }

    public float getMinimumTextSizeFactorFromScreenHeight() {
        return this.minimumTextSizeFactorFromScreenHeight;
    }
	
	
	public float getMaximumTextSizeFactorFromScreenWidth() {
		return this.maximumTextSizeFactorFromScreenWidth;
	}
	
	
	public float getMaximumTextSizeFactorFromScreenHeight() {
		return this.maximumTextSizeFactorFromScreenHeight;
	}


    //-----------------------------------------------------------------------------------
    //==================================================================================
    //	CustomComponentDefaultImplementationHandler
    //==================================================================================

    private CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    /**
     * Replaces the handler behind the suggested-minimum overrides; a null here makes those
     * overrides throw NullPointerException at the next measure.
     */
    public void setCustomComponentDefaultImplementationHandler(CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler) {
        this.customComponentDefaultImplementationHandler = customComponentDefaultImplementationHandler;
    }

    /**
     * Measuring takes this value in place of View's own rule, while getSuperSuggestedMinimumWidth
     * still exposes View's value separately.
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
