/*
 * A ToggleButton that joins the same automatic text-sizing scheme as CustomTextView. It keeps the
 * screen-relative factors, pixel limits and equal-size group loaded by CustomTextComponent, and
 * registers with TextSizeManager on attach while adjustTextSizeToFitInsideView is on. Size, text
 * and appearance changes request a new calculation; because ToggleButton rewrites its label when
 * the checked state flips, toggling also arrives through onTextChanged. Available width is
 * measured inside the compound padding. Disabling dims the background even when no alpha reduction
 * is set.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.Helper.DeviceInfo;

public class CustomToggleButton extends ToggleButton implements CustomTextComponent.CustomTextComponentInterface
{
    // TextSize factors
    private float textSizeFactorFromScreenWidth;
    private float textSizeFactorFromScreenHeight;

    private float minimumTextSizeFactorFromScreenWidth;
    private float minimumTextSizeFactorFromScreenHeight;
    private int minimumTextSizeInPixels;

    private float maximumTextSizeFactorFromScreenWidth;
    private float maximumTextSizeFactorFromScreenHeight;
    private int maximumTextSizeInPixels;

    // Equal text size
    private String equalSizeGroupName = "";
    private boolean adjustTextSizeToFitInsideView = false;

    // Minimum width and height
    int minimumWidth = 0;
    /**
     * This field and minimumWidth above copy the minimums passed to View, so getSuperMinimumWidth
     * and getSuperMinimumHeight have a value below API 16.
     */
    int minimumHeight = 0;

    // Baseline
    private int storedBaselineHeight = -1;
    
    // Other
    private boolean isAttachedToView = false;
    /**
     * Last calculated size data; null means nothing is cached, and setTextSize clears it when the
     * pixel size really changes.
     */
    private Helper.TextSizeData currentTextSizeData = null;
    /**
     * False until setAlphaValueInDisabledState is called; while false, setEnabled uses its own
     * fixed dimming instead of CustomComponent's.
     */
    private boolean usesAlphaReductionInDisabledState = false;
    private int alphaValueInDisabledState = 255;

    // Default Implementation Handler
    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    /**
     * Inflation constructor. The handler returned by the attribute loader serves the
     * suggested-minimum getters, and formatting runs only after the attributes are in place. Font
     * padding stays at the ToggleButton default here.
     */
    public CustomToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Attribute laden
        customComponentDefaultImplementationHandler = CustomTextComponent.loadAttributesForCustomTextComponent(context, this, attrs);
        
        // Formatierung setzen
        CustomTextComponent.formatText(this);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        // The adjustment runs before super stores the params, so the button lays out with whatever
        // adjustLayoutParams did to them.
        CustomComponent.adjustLayoutParams(this, params);
        super.setLayoutParams(params);
    }

    /**
     * Sets the View minimum and keeps the copy that getSuperMinimumWidth returns below API 16.
     */
    @Override
    public void setMinimumWidthOfComponent(int minimumWidthInPixels)
    {
        super.setMinimumWidth(minimumWidthInPixels);
        minimumWidth = minimumWidthInPixels;
    }

    @Override
    public void setMinimumHeightOfComponent(int minimumHeightInPixels)
    {
        super.setMinimumHeight(minimumHeightInPixels);
        minimumHeight = minimumHeightInPixels;
    }

    @Override
    public int getMinimumWidthOfComponent()
    {
        return minimumWidth;
    }

    @Override
    public int getMinimumHeightOfComponent()
    {
        return minimumHeight;
    }

    @Override
    public int getMinimumTextSizeInPixels()
    {
        return minimumTextSizeInPixels;
    }

    @Override
    public int getMaximumTextSizeInPixels()
    {
        return maximumTextSizeInPixels;
    }

    @Override
    public void setMinimumTextSizeInPixels(int minimumTextSizeInPixels)
    {
        this.minimumTextSizeInPixels = minimumTextSizeInPixels;
    }

    @Override
    public void setMaximumTextSizeInPixels(int maximumTextSizeInPixels)
    {
        this.maximumTextSizeInPixels = maximumTextSizeInPixels;
    }

    /**
     * Width between the compound paddings, which cover the padding plus any compound drawables.
     * Right edge minus left edge equals the view width. For example, left 10, right 210, compound
     * padding 12 left and 8 right give 210 - 8 - (10 + 12) = 180.
     */
    @Override
    public float getAvailableWidth()
    {
        return getRight() - getCompoundPaddingRight() - (getLeft() + getCompoundPaddingLeft());
    }

    /**
     * Height from the top padding to the baseline, using plain padding rather than compound
     * padding. A negative baseline falls back to the stored one, and without one to the full
     * height. For example, baseline 30 with top padding 6 gives 24.
     */
    @Override
    public float getAvailableHeightAboveBaseline()
    {
        int baseLineHeight = getBaseline();
        if (baseLineHeight < 0)
        {
            baseLineHeight = storedBaselineHeight;
        }
        else
        {
            storedBaselineHeight = baseLineHeight;
        }

        return (baseLineHeight >= 0 ? baseLineHeight : getHeight()) - getPaddingTop();
    }

    /**
     * Space below the baseline, or 0 if no baseline was ever known. For example, height 50, bottom
     * padding 6 and baseline 30 give 14. Both baseline methods update the stored value.
     */
    @Override
    public float getAvailableHeightBelowBaseline()
    {
        int baseLineHeight = getBaseline();
        if (baseLineHeight < 0)
        {
            baseLineHeight = storedBaselineHeight;
        }
        else
        {
            storedBaselineHeight = baseLineHeight;
        }

        return baseLineHeight >= 0 ? getHeight() - getPaddingBottom() - baseLineHeight : 0;
    }

    @Override
    public void setAdjustTextSizeToFitInsideView(boolean adjustTextSizeToFitInsideView)
    {
        this.adjustTextSizeToFitInsideView = adjustTextSizeToFitInsideView;
    }

    @Override
    public boolean getAdjustTextSizeToFitInsideView()
    {
        return adjustTextSizeToFitInsideView;
    }

    /**
     * The name is set before the remove and add calls, so an attached button is registered again
     * under the new name; a detached one picks it up on its next attach.
     */
    @Override
    public void setEqualSizeGroupName(String groupName)
    {
        equalSizeGroupName = groupName;
        if (isAttachedToView)
        {
            TextSizeManager.removeTextComponent(this);
            TextSizeManager.addTextComponent(this);
        }
    }

    @Override
    public String getEqualSizeGroupName()
    {
        return equalSizeGroupName;
    }

    @Override
    public void onViewOpen()
    {
        // Nothing to do
    }

    @Override
    public void onViewClose()
    {
        // Nothing to do
    }

    /**
     * Asks for a new size on any size change while fitting is on, attached or not.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Abmessungen geändert, deswegen neu zeichnen
        if (adjustTextSizeToFitInsideView)
        {
            TextSizeManager.registerForTextSizeUpdate(this);
        }
    }

    /**
     * The flag is set before super and registration follows, so only attached buttons are handed
     * to TextSizeManager; switching fitting on later takes effect at the next attach.
     */
    @Override
    public void onAttachedToWindow()
    {
        isAttachedToView = true;
        super.onAttachedToWindow();
        if (adjustTextSizeToFitInsideView)
        {
            TextSizeManager.addTextComponent(this);
        }
    }

    /**
     * Clearing the flag first makes text and appearance changes request nothing while detached.
     */
    @Override
    public void onDetachedFromWindow()
    {
        isAttachedToView = false;
        super.onDetachedFromWindow();
        if (adjustTextSizeToFitInsideView)
        {
            TextSizeManager.removeTextComponent(this);
        }
    }

    /**
     * Also reached when the checked state changes, since ToggleButton swaps its on and off labels
     * through setText.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        onChangeOfParameterThatInfluencesTextSize();
    }

    @Override
    public void setTextAppearance(Context context, int resid)
    {
        super.setTextAppearance(context, resid);
        onChangeOfParameterThatInfluencesTextSize();
    }

    /**
     * Both conditions must hold, so changes before attach are not requested here.
     */
    private void onChangeOfParameterThatInfluencesTextSize()
    {
        // Registrieren, wenn in einer Group und bereits im View registriert
        if (adjustTextSizeToFitInsideView && isAttachedToView)
        {
            TextSizeManager.registerForTextSizeUpdate(this);
        }
    }

    @Override
    public void setCurrentTextSizeData(Helper.TextSizeData currentTextSizeData)
    {
        this.currentTextSizeData = currentTextSizeData;
    }

    @Override
    public Helper.TextSizeData getCurrentTextSizeData()
    {
        return currentTextSizeData;
    }

    /**
     * Only a pixel-size change of more than 0.001 px clears the cache. For example, 18.0 to
     * 18.0004 keeps it, while 18 to 16 drops it. Non-pixel units never clear it.
     */
    @Override
    public void setTextSize(int unit, float textSizeInPixels)
    {
        // Wenn sich der Font ändert, muss der 'CurrentTextSizeData' reset werden
        if (unit == TypedValue.COMPLEX_UNIT_PX
                && currentTextSizeData != null
                && Math.abs(super.getTextSize() - textSizeInPixels) > 0.001f)
        {
            currentTextSizeData = null;
        }

        super.setTextSize(unit, textSizeInPixels);
    }

    /**
     * Interprets the value as pixels, unlike TextView's sp default, and routes it through the
     * cache check.
     */
    @Override
    public void setTextSize(float textSizeInPixels)
    {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
    }

    @Override
    public boolean useAlphaReductionInDisabledState()
    {
        return usesAlphaReductionInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState()
    {
        return alphaValueInDisabledState;
    }

    /**
     * Any alpha given here also turns on alpha reduction, which moves setEnabled to the
     * CustomComponent path.
     */
    @Override
    public void setAlphaValueInDisabledState(int alpha)
    {
        usesAlphaReductionInDisabledState = true;
        alphaValueInDisabledState = alpha;
    }

    /**
     * stateChanged is read before super.setEnabled, so nothing happens unless the state really
     * changes, and the filter is never applied twice in a row. Without alpha reduction, a disabled
     * background is multiplied by the colour filter and given alpha 150 of 255. Enabling clears
     * the filter and restores 255. A null background is left alone.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // Flag, ob der Status sich wirklich ändert
        boolean stateChanged = super.isEnabled() != enabled;

        // Enable flag setzen
        super.setEnabled(enabled);

        if (stateChanged)
        {
            if (usesAlphaReductionInDisabledState)
            {
                CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
            }
            else
            {
                Drawable backgroundDrawable = super.getBackground();

                if (backgroundDrawable != null)
                {
                    if (!enabled)
                    {
                        backgroundDrawable.setColorFilter(0xffaaaaaa, PorterDuff.Mode.MULTIPLY);
                        backgroundDrawable.setAlpha(150);
                    }
                    else
                    {
                        backgroundDrawable.clearColorFilter();
                        backgroundDrawable.setAlpha(255);
                    }
                }
            }
        }
    }

    @Override
    public void setTextSizeFactorFromScreenWidth(float textSizeFactorFromScreenWidth)
    {
        this.textSizeFactorFromScreenWidth = textSizeFactorFromScreenWidth;
    }

    @Override
    public void setTextSizeFactorFromScreenHeight(float textSizeFactorFromScreenHeight)
    {
        this.textSizeFactorFromScreenHeight = textSizeFactorFromScreenHeight;
    }

    @Override
    public void setMinimumTextSizeFactorFromScreenWidth(float minimumTextSizeFactorFromScreenWidth)
    {
        this.minimumTextSizeFactorFromScreenWidth = minimumTextSizeFactorFromScreenWidth;
    }

    @Override
    public void setMinimumTextSizeFactorFromScreenHeight(float minimumTextSizeFactorFromScreenHeight)
    {
        this.minimumTextSizeFactorFromScreenHeight = minimumTextSizeFactorFromScreenHeight;
    }

    @Override
    public void setMaximumTextSizeFactorFromScreenWidth(float maximumTextSizeFactorFromScreenWidth)
    {
        this.maximumTextSizeFactorFromScreenWidth = maximumTextSizeFactorFromScreenWidth;
    }

    @Override
    public void setMaximumTextSizeFactorFromScreenHeight(float maximumTextSizeFactorFromScreenHeight)
    {
        this.maximumTextSizeFactorFromScreenHeight = maximumTextSizeFactorFromScreenHeight;
    }

    @Override
    public float getTextSizeFactorFromScreenWidth()
    {
        return textSizeFactorFromScreenWidth;
    }

    @Override
    public float getTextSizeFactorFromScreenHeight()
    {
        return textSizeFactorFromScreenHeight;
    }

    @Override
    public float getMinimumTextSizeFactorFromScreenWidth()
    {
        return minimumTextSizeFactorFromScreenWidth;
    }

    @Override
    public float getMinimumTextSizeFactorFromScreenHeight()
    {
        return minimumTextSizeFactorFromScreenHeight;
    }

    @Override
    public float getMaximumTextSizeFactorFromScreenWidth()
    {
        return maximumTextSizeFactorFromScreenWidth;
    }

    @Override
    public float getMaximumTextSizeFactorFromScreenHeight()
    {
        return maximumTextSizeFactorFromScreenHeight;
    }

    /**
     * Replaces the handler that both suggested-minimum getters call directly, so it must stay
     * non-null.
     */
    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler)
    {
        this.customComponentDefaultImplementationHandler = customComponentDefaultImplementationHandler;
    }

    /**
     * Called during View measuring, so the width minimum comes from the handler rather than
     * ToggleButton.
     */
    @Override
    public int getSuggestedMinimumWidth()
    {
        return customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }

    /**
     * Gives access to ToggleButton's own suggested minimum, which the override above hides.
     */
    @Override
    public int getSuperSuggestedMinimumWidth()
    {
        return super.getSuggestedMinimumWidth();
    }

    /**
     * View.getMinimumWidth needs API 16 (Jelly Bean). Earlier levels get the stored copy, which
     * only reflects values set through setMinimumWidthOfComponent.
     */
    @Override
    @SuppressLint("NewApi")
    public int getSuperMinimumWidth()
    {
        return DeviceInfo.supportsApiLevel(android.os.Build.VERSION_CODES.JELLY_BEAN)
                ? super.getMinimumWidth()
                : getMinimumWidthOfComponent();
    }

    /**
     * Height counterpart of the width delegation above.
     */
    @Override
    public int getSuggestedMinimumHeight()
    {
        return customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
    }

    @Override
    public int getSuperSuggestedMinimumHeight()
    {
        return super.getSuggestedMinimumHeight();
    }

    /**
     * Falls back below API 16 to the height stored by setMinimumHeightOfComponent.
     */
    @Override
    @SuppressLint("NewApi")
    public int getSuperMinimumHeight()
    {
        return DeviceInfo.supportsApiLevel(android.os.Build.VERSION_CODES.JELLY_BEAN)
                ? super.getMinimumHeight()
                : getMinimumHeightOfComponent();
    }
}
