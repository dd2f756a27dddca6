/*
 * Draws one line of text sized to fill the view's padded area: the font is scaled until the text's
 * measured glyph bounds fit both the width and the height, then clamped between a minimum and a
 * maximum pixel size read from XML attributes. Layout, text, typeface and visibility events all
 * lead to onCalculationParameterChanged. It recalculates at once when the view is attached and
 * VISIBLE; otherwise it sets doRecalculateOnBecomingVisible so that onVisibilityParameterChanged
 * recalculates later. calculateTextSize measures, clamps, ellipsizes when needed and caches its
 * result keyed by CalculationParameters. adjustGravityTextSize then places the text box by
 * gravity, and onDraw draws visibleText at the resulting baseline position.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphoneLibraryBase.R;
import com.google.common.base.Objects;

public class FitInsideTextView extends TextView implements CustomComponent.CustomComponentInterface {
    private static final String LOG_TAG = "FitInsideTextView";
    private static final boolean SHOW_DEBUG_LINES = false;

    private TextPaint textPaint;
    private String text;
    /**
     * The string onDraw actually draws: either text itself, an ellipsized copy of it when the
     * minimum size forces overflow, or empty when there is no text or no space.
     */
    private String visibleText = "";
    /**
     * visibleText from the last full calculation, reused when calculateTextSize finds the
     * parameters unchanged.
     */
    private String lastVisibleText = "";

    /**
     * Lower bound for the fitted size; below it the text is drawn at this size and ellipsized
     * instead. It is 0 when no attribute sets it.
     */
    private int minimumTextSizeInPixels;
    /**
     * Upper bound for the fitted size; it defaults to the larger display dimension when no
     * attribute sets it.
     */
    private int maximumTextSizeInPixels;

    /**
     * Exact glyph bounds of visibleText at the final size, relative to the drawing origin on the
     * baseline; the bounds-to-position conversions subtract its left and bottom.
     */
    private Rect textBounds = new Rect();

    private Rect  centeredTextBounds   = new Rect();
    private Point centeredTextPosition = new Point();

    /**
     * Padded content size minus one pixel, never negative, set in onLayout; a zero in either axis
     * makes calculateTextSize draw nothing.
     */
    private Point availableSize = new Point();

    /**
     * Centered box moved to the edges that the current gravity asks for; its size always equals
     * centeredTextBounds.
     */
    private Rect gravityTextBounds = new Rect();
    private Point gravityTextPosition = new Point();

    private Paint helperPaint = null;

    private boolean isAttached = false;
    private boolean isInVisibleState = true;
    /**
     * Kept equal to isAttached && isInVisibleState; calculations run only while it is true.
     */
    private boolean isVisible = false;
    /**
     * Set when a parameter changed while hidden, so the work is done once the view becomes
     * visible.
     */
    private boolean doRecalculateOnBecomingVisible = false;

    /**
     * Scratch instance overwritten on every calculation and compared against
     * lastCalculationParameters to skip re-measuring.
     */
    private CalculationParameters currentCalculationParameters = new CalculationParameters();
    private CalculationParameters lastCalculationParameters = new CalculationParameters();

    /**
     * Multiplier applied to the fitted size; at 1.0 it leaves the size unchanged.
     */
    private static final float TEXT_SIZE_ADJUSTMENT = 1.0f;

    private int minimumWidth = 0;
    private int minimumHeight = 0;

    private boolean usesAlphaReductionInDisabledState = false;
    private int alphaValueInDisabledState = 255;

    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;


    public FitInsideTextView(Context context) {
        super(context);
        initialize();
    }

    public FitInsideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public FitInsideTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }


    // Initialization //////////

    private void initialize(Context context, AttributeSet attrs) {
        // The layout checks are skipped in the layout editor preview.
        if (!super.isInEditMode()) {
            // A missing attribute yields -1, which never equals WRAP_CONTENT, so the check below
            // is skipped.
            int width  = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "layout_width", -1);
            int height = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "layout_height", -1);

            // The text size is derived from the view size, so wrap_content alone gives no size to
            // fit into; one of the factor attributes must supply it.
            if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                float layoutWidthFactor                 = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "layoutWidthFactor", -1f);
                float layoutWidthFromHeightFactor       = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "layoutWidthFromHeightFactor", -1f);

                if (layoutWidthFactor < 0f && layoutWidthFromHeightFactor < 0f) {
                    throw new RuntimeException("FitInsideTextView is not allowed to use WRAP_CONTENT as only layout width attribute!");
                }
            }

            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                float layoutHeightFactor                = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "layoutHeightFactor", -1f);
                float layoutHeightFromWidthFactor       = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "layoutHeightFromWidthFactor", -1f);

                if (layoutHeightFactor < 0f && layoutHeightFromWidthFactor < 0f) {
                    throw new RuntimeException("FitInsideTextView is not allowed to use WRAP_CONTENT as only layout height attribute!");
                }
            }

            // A missing attribute defaults to true, so the exception below fires only for an
            // explicit singleLine="false".
            boolean hasSingleLineDefined = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "singleLine", true);

            if (!hasSingleLineDefined) {
                throw new RuntimeException("FitInsideTextView has to define the singleLine attribute!");
            }
        }

        customComponentDefaultImplementationHandler = CustomComponent.loadAttributesForCustomComponent(context, this, attrs);


        int minimumTextSizeInPixelsDefinitionCount = 0;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FitInsideTextView);

        // A value of -1 marks an attribute as absent; any value of zero or more counts as a
        // definition.
        int   minimumTextSizeInPixelsAttributeValue                 = a.getInt(R.styleable.FitInsideTextView_minimumTextSizeInPixels, -1);
        float minimumTextSizeFactorFromScreenHeightAttributeValue   = a.getFloat(R.styleable.FitInsideTextView_minimumTextSizeFactorFromScreenHeight, -1f);
        float minimumTextSizeFactorFromScreenWidthAttributeValue    = a.getFloat(R.styleable.FitInsideTextView_minimumTextSizeFactorFromScreenWidth, -1f);

        if (minimumTextSizeInPixelsAttributeValue >= 0) {
            ++minimumTextSizeInPixelsDefinitionCount;
        }

        if (minimumTextSizeFactorFromScreenHeightAttributeValue >= 0f) {
            ++minimumTextSizeInPixelsDefinitionCount;
        }

        if (minimumTextSizeFactorFromScreenWidthAttributeValue >= 0f) {
            ++minimumTextSizeInPixelsDefinitionCount;
        }

        // Several definitions only produce a warning; the precedence below picks one of them.
        if (minimumTextSizeInPixelsDefinitionCount > 1) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Multiple definitions given for minimumTextSize!");
        }

        // Precedence is pixel value first, then the screen-height factor, then the screen-width
        // factor. For example, a height factor of 0.05 on a 1920-pixel-high display gives
        // floor(96.0) = 96.
        if (minimumTextSizeInPixelsAttributeValue >= 0) {
            minimumTextSizeInPixels = minimumTextSizeInPixelsAttributeValue;
        } else if (minimumTextSizeFactorFromScreenHeightAttributeValue >= 0f) {
            int displayHeight = UserInterface.getDisplayHeight();

            minimumTextSizeInPixels = (int) FloatMath.floor(displayHeight * minimumTextSizeFactorFromScreenHeightAttributeValue);
        } else if (minimumTextSizeFactorFromScreenWidthAttributeValue >= 0f) {
            int displayWidth = UserInterface.getDisplayWidth();

            minimumTextSizeInPixels = (int) FloatMath.floor(displayWidth * minimumTextSizeFactorFromScreenWidthAttributeValue);
        } else {
            minimumTextSizeInPixels = 0;
        }


        int maximumTextSizeInPixelsDefinitionCount = 0;

        int   maximumTextSizeInPixelsAttributeValue                 = a.getInt(R.styleable.FitInsideTextView_maximumTextSizeInPixels, -1);
        float maximumTextSizeFactorFromScreenHeightAttributeValue   = a.getFloat(R.styleable.FitInsideTextView_maximumTextSizeFactorFromScreenHeight, -1f);
        float maximumTextSizeFactorFromScreenWidthAttributeValue    = a.getFloat(R.styleable.FitInsideTextView_maximumTextSizeFactorFromScreenWidth, -1f);

        if (maximumTextSizeInPixelsAttributeValue >= 0) {
            ++maximumTextSizeInPixelsDefinitionCount;
        }

        if (maximumTextSizeFactorFromScreenHeightAttributeValue >= 0f) {
            ++maximumTextSizeInPixelsDefinitionCount;
        }

        if (maximumTextSizeFactorFromScreenWidthAttributeValue >= 0f) {
            ++maximumTextSizeInPixelsDefinitionCount;
        }

        if (maximumTextSizeInPixelsDefinitionCount > 1) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Multiple definitions given for maximumTextSize!");
        }

        if (maximumTextSizeInPixelsAttributeValue >= 0) {
            maximumTextSizeInPixels = maximumTextSizeInPixelsAttributeValue;
        } else if (maximumTextSizeFactorFromScreenHeightAttributeValue >= 0f) {
            int displayHeight = UserInterface.getDisplayHeight();

            maximumTextSizeInPixels = (int) FloatMath.floor(displayHeight * maximumTextSizeFactorFromScreenHeightAttributeValue);
        } else if (maximumTextSizeFactorFromScreenWidthAttributeValue >= 0f) {
            int displayWidth = UserInterface.getDisplayWidth();

            maximumTextSizeInPixels = (int) FloatMath.floor(displayWidth * maximumTextSizeFactorFromScreenWidthAttributeValue);
        } else {
            // Without a definition the maximum is the larger display side, for example 1920 on a
            // 1080x1920 display.
            maximumTextSizeInPixels = Math.max(UserInterface.getDisplayHeight(), UserInterface.getDisplayWidth());
        }

        a.recycle();


        initialize();
    }

    private void initialize() {
        customComponentDefaultImplementationHandler = new CustomComponent.CustomComponentDefaultImplementationHandler(this);

        lastCalculationParameters.text = text;

        // TextView's own paint is used, so changing its size here is what getTextSize reports.
        // Left alignment makes the x passed to drawText the left edge of the text run, which the
        // position math relies on.
        textPaint = super.getPaint();
        textPaint.setTextAlign(Paint.Align.LEFT);
    }


    // Events ////////

    @Override
    public void onDraw(Canvas canvas) {
        // The colour is refreshed on every draw so that state-dependent text colours apply.
        // Because super.onDraw is not called, TextView's own text drawing is replaced entirely.
        textPaint.setColor(super.getCurrentTextColor());

        // The y coordinate is the baseline, derived from the box bottom minus the glyph descent in
        // adjustGravityTextSize.
        canvas.drawText(visibleText, gravityTextPosition.x, gravityTextPosition.y, textPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes are recomputed only when the bounds actually changed.
        if (changed) {
            // For example, a width of 200 with 10 pixels of padding on each side gives 200 - 1 -
            // 20 = 179.
            int availableWidth  = super.getWidth()  - 1 - super.getPaddingLeft() - super.getPaddingRight();
            int availableHeight = super.getHeight() - 1 - super.getPaddingTop()  - super.getPaddingBottom();

            if (availableWidth < 0) {
                availableWidth = 0;
            }

            if (availableHeight < 0) {
                availableHeight = 0;
            }

            availableSize.set(availableWidth, availableHeight);

            onCalculationParameterChanged();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onVisibilityChanged( android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The visibility passed in may belong to an ancestor; any value other than VISIBLE counts
        // as hidden.
        boolean newIsInVisibleState = (visibility == View.VISIBLE);

        if (isInVisibleState != newIsInVisibleState) {
            isInVisibleState = newIsInVisibleState;

            onVisibilityParameterChanged();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The guard keeps repeated callbacks from flipping the flag or triggering extra work.
        if (!isAttached) {
            isAttached = true;

            onVisibilityParameterChanged();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isAttached) {
            isAttached = false;

            onVisibilityParameterChanged();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        String newText = text.toString();

        // Identical text skips the calculation entirely.
        if (!newText.equals(this.text)) {
            this.text = newText;

            onCalculationParameterChanged();
        }
    }


    // Public API ////////

    public void updateText(String text) {
        // Only the field is updated and the recalculation triggered; the TextView's own text is
        // not set, so the drawn string and super's text can differ.
        if (!this.text.equals(text)) {
            this.text = text;

            onCalculationParameterChanged();
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);

        // Gravity only moves the already-sized box, so no re-measuring is needed while visible;
        // while hidden, a full recalculation is deferred.
        if (isVisible) {
            adjustGravityTextSize();
        } else {
            doRecalculateOnBecomingVisible = true;
        }
    }

    @Override
    public void setTypeface(Typeface typeFace) {
        super.setTypeface(typeFace);

        // A typeface change alters glyph metrics, so the size must be refitted.
        onCalculationParameterChanged();
    }

    @Override
    public void setTypeface(Typeface typeFace, int style) {
        super.setTypeface(typeFace, style);

        onCalculationParameterChanged();
    }


    // Internal ////////

    /**
     * Updates the internal visibility flag. This is called, if the visibleState changes
     */
    private void onVisibilityParameterChanged() {
        boolean newIsVisibleValue = isAttached && isInVisibleState;

        if (isVisible != newIsVisibleValue) {
            isVisible = newIsVisibleValue;

            // Becoming visible with nothing pending leaves the previous results as they are.
            if (isVisible && doRecalculateOnBecomingVisible) {
                onCalculationParameterChanged();
            }
        }
    }

    /**
     * This method is called if any calculation parameter has changed. It stores a flag, if we could not perform calculation because we are not visible
     */
    private void onCalculationParameterChanged() {
        if (isVisible) {
            // invalidate schedules onDraw so the new size and position are shown.
            calculateTextSize();
            invalidate();
        } else {
            doRecalculateOnBecomingVisible = true;
        }
    }

    private void calculateTextSize() {
        // Null or empty text draws nothing and clears the centered box.
        if (TextUtils.isEmpty(text)) {
            visibleText = "";
            centeredTextBounds.setEmpty();
            centeredTextPosition.set(0, 0);
        } else {
            int availableWidth  = availableSize.x;
            int availableHeight = availableSize.y;

            if (availableWidth == 0 || availableHeight == 0) {
                visibleText = "";
                centeredTextBounds.setEmpty();
                centeredTextPosition.set(0, 0);
            } else {
                currentCalculationParameters.text   = text;
                currentCalculationParameters.availableWidth  = availableWidth;
                currentCalculationParameters.availableHeight = availableHeight;
                currentCalculationParameters.typeface = super.getTypeface();

                // On a cache hit the earlier, possibly ellipsized, string is reused without
                // measuring.
                if (currentCalculationParameters.equals(lastCalculationParameters)) {
                    // Reuse the last calculation values because the relevant parameters did not change

                    visibleText = lastVisibleText;
                } else {
                    int paddingLeft = super.getPaddingLeft();
                    int paddingTop  = super.getPaddingTop();

                    // Probe the glyph bounds at a size equal to the available height, then scale
                    // linearly, on the assumption that bounds grow in proportion to the text size.
                    float textSizeForTesting = availableHeight;

                    textPaint.setTextSize(textSizeForTesting);

                    Rect textBoundsForTesting = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), textBoundsForTesting);

                    // Scale the requested textSize with the available size
                    float widthScalingFactor  = (float) availableWidth  / textBoundsForTesting.width();
                    float heightScalingFactor = (float) availableHeight / textBoundsForTesting.height();

                    // For example, with 300x100 available and probe bounds of 400x70, the factors
                    // are 0.75 and about 1.43, so 0.75 limits and the size becomes 75. A
                    // zero-width or zero-height bound makes that factor infinite, so the other
                    // factor limits, or the maximum clamp applies if both are infinite.
                    float limitingScalingFactor = Math.min(widthScalingFactor, heightScalingFactor);

                    float limitingTextSize = limitingScalingFactor * textSizeForTesting * TEXT_SIZE_ADJUSTMENT;

                    // Max is clamped before min, so if the minimum exceeds the maximum, the
                    // minimum wins.
                    if (limitingTextSize > maximumTextSizeInPixels) {
                        limitingTextSize = maximumTextSizeInPixels;
                    }

                    // At the minimum size the text no longer fits the width, so it is cut to
                    // availableWidth with a trailing ellipsis; the height is not rechecked.
                    if (limitingTextSize < minimumTextSizeInPixels) {
                        limitingTextSize = minimumTextSizeInPixels;

                        textPaint.setTextSize(limitingTextSize);

                        CharSequence text = this.text;

                        visibleText = TextUtils.ellipsize(text, textPaint, availableWidth, TextUtils.TruncateAt.END).toString();
                    } else {
                        visibleText = text;
                    }

                    // The final size stays on the shared paint, which onDraw and getTextSize read.
                    textPaint.setTextSize(limitingTextSize);
                    // The bounds are measured on the drawn string, which may be ellipsized, rather
                    // than on the full text.
                    textPaint.getTextBounds(visibleText, 0, visibleText.length(), textBounds); // use the exact text bounds


                    // The box is centered in the padded area using integer division. For example,
                    // available width 300, text width 280 and left padding 10 give left (20 / 2) +
                    // 10 = 20 and right (580 / 2) + 10 = 300.
                    centeredTextBounds.set(
                            (availableWidth  - textBounds.width())  / 2 + paddingLeft,
                            (availableHeight - textBounds.height()) / 2 + paddingTop,
                            (textBounds.width()  + availableWidth)  / 2 + paddingLeft,
                            (textBounds.height() + availableHeight) / 2 + paddingTop
                    );

                    centeredTextPosition.set(
                            centeredTextBounds.left   + paddingLeft - textBounds.left,
                            centeredTextBounds.bottom + paddingTop  - textBounds.bottom
                    );

                    // The inputs are recorded so that the next call with identical values takes
                    // the cached branch.
                    lastCalculationParameters.updateTo(currentCalculationParameters);
                    lastVisibleText = visibleText;
                }
            }
        }

        // The gravity placement runs on every path, including cache hits and empty text.
        adjustGravityTextSize();

        // Any pending recalculation is now satisfied.
        doRecalculateOnBecomingVisible = false;
    }

    /**
     * Keeps the size of centeredTextBounds and moves it flush to the left, right, top or bottom of
     * the padded area; any other gravity value keeps the centered coordinates. For example, for
     * right gravity with availableSize.x 179, left padding 10 and a box 100 wide, left becomes 89
     * and right becomes 189.
     */
    private void adjustGravityTextSize() {
        int paddingLeft = super.getPaddingLeft();
        int paddingTop  = super.getPaddingTop();

        switch (super.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                gravityTextBounds.left  = paddingLeft;
                gravityTextBounds.right = gravityTextBounds.left + centeredTextBounds.width();
                break;

            case Gravity.RIGHT:
                gravityTextBounds.left  = availableSize.x + paddingLeft - centeredTextBounds.width();
                gravityTextBounds.right = availableSize.x + paddingLeft;
                break;

            default:
                gravityTextBounds.left  = centeredTextBounds.left;
                gravityTextBounds.right = centeredTextBounds.right;
                break;
        }

        switch (super.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                gravityTextBounds.top    = paddingTop;
                gravityTextBounds.bottom = gravityTextBounds.top + centeredTextBounds.height();
                break;

            case Gravity.BOTTOM:
                gravityTextBounds.top    = availableSize.y + paddingTop - centeredTextBounds.height();
                gravityTextBounds.bottom = availableSize.y + paddingTop;
                break;

            default:
                gravityTextBounds.top    = centeredTextBounds.top;
                gravityTextBounds.bottom = centeredTextBounds.bottom;
                break;
        }

        // Converts the box into a drawText origin: subtracting textBounds.left removes the glyph
        // side bearing, and subtracting textBounds.bottom, the descent below the baseline, yields
        // the baseline y.
        gravityTextPosition.set(
                gravityTextBounds.left   - textBounds.left,
                gravityTextBounds.bottom - textBounds.bottom
        );
    }


    // Getters + Setters ////////

    public String getText() {
        // Covariant override of TextView.getText that returns the field set by onTextChanged or
        // updateText.
        return text;
    }

    /**
     * Reports the last fitted size from the paint, not the size configured in XML.
     */
    public float getTextSize() {
        return textPaint.getTextSize();
    }


    // Component attributes inheritance //////////

    @Override
    public void setMinimumWidthOfComponent(int minimumWidthInPixels) {
        super.setMinimumWidth(minimumWidthInPixels);
        // Also stored locally because getSuperMinimumWidth cannot call View.getMinimumWidth below
        // API level 16.
        minimumWidth = minimumWidthInPixels;
    }

    @Override
    public void setMinimumHeightOfComponent(int minimumHeightInPixels) {
        super.setMinimumHeight(minimumHeightInPixels);
        minimumHeight = minimumHeightInPixels;
    }

    @Override
    public int getMinimumWidthOfComponent() {
        return minimumWidth;
    }

    @Override
    public int getMinimumHeightOfComponent() {
        return minimumHeight;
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
    public void setAlphaValueInDisabledState(int alpha) {
        this.alphaValueInDisabledState = alpha;
    }

    @Override
    public void onViewOpen() {
        // Do nothing since not implemented for FitInsideTextView
    }

    @Override
    public void onViewClose() {
        // Do nothing since not implemented for FitInsideTextView
    }

    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler) {
        this.customComponentDefaultImplementationHandler = customComponentDefaultImplementationHandler;
    }

    @Override
    public int getSuggestedMinimumWidth() {
        // Delegated to the handler; getSuperSuggestedMinimumWidth exposes TextView's own value.
        return customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }

    @Override
    public int getSuperSuggestedMinimumWidth() {
        return super.getSuggestedMinimumWidth();
    }

    @Override
    @SuppressLint("NewApi")
    public int getSuperMinimumWidth() {
        // View.getMinimumWidth exists from API level 16, so older devices fall back to the locally
        // stored value.
        return (DeviceInfo.supportsApiLevel(16) ? super.getMinimumWidth() :
                getMinimumWidthOfComponent());
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
    }

    @Override
    public int getSuperSuggestedMinimumHeight() {
        return super.getSuggestedMinimumHeight();
    }

    @Override
    @SuppressLint("NewApi")
    public int getSuperMinimumHeight() {
        // Same API-level fallback as getSuperMinimumWidth, for the height.
        return (DeviceInfo.supportsApiLevel(16) ? super.getMinimumHeight() :
                getMinimumHeightOfComponent());
    }


    // Helper classes //////////

    private static class CalculationParameters {

        public CalculationParameters() {

        }

        public int hashCode() {
            // Hashes the same four fields that equals compares, keeping the two consistent.
            return Objects.hashCode(text, availableWidth, availableHeight, typeface);
        }

        public boolean equals(Object object) {
            boolean returnValue = true;

            if (this != object) {
                if (object == null || getClass() != object.getClass()) {
                    returnValue = false;
                } else {
                    CalculationParameters other = (CalculationParameters) object;

                    // Field-wise comparison; Objects.equal treats two null texts or typefaces as
                    // equal and compares typefaces with their equals method.
                    if (!Objects.equal(this.text,           other.text)           ||
                            !Objects.equal(this.availableWidth,  other.availableWidth)  ||
                            !Objects.equal(this.availableHeight, other.availableHeight) ||
                            !Objects.equal(this.typeface,        other.typeface)        ) {

                        returnValue = false;
                    }
                }
            }

            return returnValue;
        }

        /**
         * Copies the values instead of keeping a reference, because the current instance is
         * overwritten on every calculation.
         */
        public void updateTo(CalculationParameters other) {
            this.text = other.text;
            this.availableWidth = other.availableWidth;
            this.availableHeight = other.availableHeight;
            this.typeface = other.typeface;
        }


        // Members ////////

        public String text = "";
        public int availableWidth = 0;
        public int availableHeight = 0;
        public Typeface typeface = null;
    }
}
