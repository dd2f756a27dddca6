/*
 * Sizes text in TextView-based components as fractions of the display height or width, clamped
 * between minimum and maximum pixel sizes, and stores those factors on each component. The factors
 * come either from XML styled attributes or from explicit arguments. Both loading paths register
 * the component in a static set of weak references. onOrientationChanged walks that set,
 * recomputes the pixel bounds and text size from the stored factors for the new display
 * dimensions, and prunes entries whose component has been collected. formatText rewrites a
 * component's text through StringFormatter, and clearReference empties the registry.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.InflateException;

import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles some custom logic required by multiple custom components which inherits from TextView.
 */
public class CustomTextComponent {

    /**
     * Contract that lets the static helpers below drive any component: size-factor accessors, the
     * TextView methods they call (text, text size, paint), and layout measurements.
     */
    public interface CustomTextComponentInterface extends CustomComponent.CustomComponentInterface {

        float getMinimumTextSizeFactorFromScreenHeight();

        void setMinimumTextSizeFactorFromScreenHeight(float minimumTextSizeFactorFromScreenHeight);

        float getMinimumTextSizeFactorFromScreenWidth();

        void setMinimumTextSizeFactorFromScreenWidth(float minimumTextSizeFactorFromScreenWidth);

        int getMinimumTextSizeInPixels();

        void setMinimumTextSizeInPixels(int minimumTextSizeInPixels);

        float getMaximumTextSizeFactorFromScreenHeight();

        void setMaximumTextSizeFactorFromScreenHeight(float maximumTextSizeFactorFromScreenHeight);

        float getMaximumTextSizeFactorFromScreenWidth();

        void setMaximumTextSizeFactorFromScreenWidth(float maximumTextSizeFactorFromScreenWidth);

        int getMaximumTextSizeInPixels();

        void setMaximumTextSizeInPixels(int maximumTextSizeInPixels);

        float getTextSizeFactorFromScreenHeight();

        void setTextSizeFactorFromScreenHeight(float textSizeFactorFromScreenHeight);

        float getTextSizeFactorFromScreenWidth();

        void setTextSizeFactorFromScreenWidth(float textSizeFactorFromScreenWidth);

        boolean getAdjustTextSizeToFitInsideView();

        void setAdjustTextSizeToFitInsideView(boolean adjustTextSizeToFitInsideView);

        String getEqualSizeGroupName();

        void setEqualSizeGroupName(String equalSizeGroupName);

        // methods from textview

        void setText(CharSequence text);

        CharSequence getText();

        void setTextSize(float textSize);

        void setTextSize(int unit, float textSize);

        float getTextSize();

        // helper methods

        int getHeight();

        int getWidth();

        Helper.TextSizeData getCurrentTextSizeData();

        void setCurrentTextSizeData(Helper.TextSizeData textSizeData);

        float getAvailableHeightBelowBaseline();

        float getAvailableHeightAboveBaseline();

        float getAvailableWidth();

        TextPaint getPaint();
    }

    /**
     * Registry of loaded components that onOrientationChanged resizes. WeakReference does not
     * override equals, so loading the same component twice adds two entries. Collected components
     * are only pruned during onOrientationChanged, or all at once by clearReference.
     */
    private static Set<WeakReference<CustomTextComponentInterface>> customTextComponentReferences
            = new HashSet<WeakReference<CustomTextComponentInterface>>();

    /**
     * Loads the base custom-component attributes first and hands the resulting handler to the
     * component before reading the text attributes. Factors are stored on the component for later
     * recomputation, and pixel bounds and text size are derived from the current display size.
     * Returns the same handler.
     */
    public static CustomComponent.CustomComponentDefaultImplementationHandler loadAttributesForCustomTextComponent (
            final Context context, final CustomTextComponentInterface component, final AttributeSet attrs) {

        CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler =
                CustomComponent.loadAttributesForCustomComponent(context, component, attrs);

        component.setCustomComponentDefaultImplementationHandler(customComponentDefaultImplementationHandler);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_CustomComponents);

        int minimumTextSizeInPixelsFromScreenHeight = 0;
        // Minimum from height, for example display height 1920 and factor 0.02 gives 38.4, which
        // ceil makes 39. When the attribute is absent this stays 0 and the factor is not set on
        // the component.
        if (typedArray.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_minimumTextSizeFactorFromScreenHeight)) {
            float minimumTextSizeFactorFromScreenHeight = 0f;
            minimumTextSizeFactorFromScreenHeight = typedArray.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_minimumTextSizeFactorFromScreenHeight, minimumTextSizeFactorFromScreenHeight);
            component.setMinimumTextSizeFactorFromScreenHeight(minimumTextSizeFactorFromScreenHeight);

            minimumTextSizeInPixelsFromScreenHeight = (int)FloatMath.ceil(UserInterface.getDisplayHeight() * minimumTextSizeFactorFromScreenHeight);
        }

        int minimumTextSizeInPixelsFromScreenWidth = 0;
        if (typedArray.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_minimumTextSizeFactorFromScreenWidth)) {
            float minimumTextSizeFactorFromScreenWidth = 0f;
            minimumTextSizeFactorFromScreenWidth = typedArray.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_minimumTextSizeFactorFromScreenWidth, minimumTextSizeFactorFromScreenWidth);
            component.setMinimumTextSizeFactorFromScreenWidth(minimumTextSizeFactorFromScreenWidth);

            minimumTextSizeInPixelsFromScreenWidth = (int)FloatMath.ceil(UserInterface.getDisplayWidth() * minimumTextSizeFactorFromScreenWidth);
        }

        // The larger of the two minimums wins. An absent attribute contributes 0, so it never
        // raises the bound.
        int minimumTextSizeInPixels = Math.max(minimumTextSizeInPixelsFromScreenHeight, minimumTextSizeInPixelsFromScreenWidth);

        // Without a factor each maximum defaults to the full display dimension. With neither
        // attribute set, the maximum becomes the smaller of display height and width.
        int maximumTextSizeInPixelsFromScreenHeight = UserInterface.getDisplayHeight();
        if (typedArray.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_maximumTextSizeFactorFromScreenHeight)) {
            float maximumTextSizeFactorFromScreenHeight = 1f;
            maximumTextSizeFactorFromScreenHeight = typedArray.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_maximumTextSizeFactorFromScreenHeight, maximumTextSizeFactorFromScreenHeight);
            component.setMaximumTextSizeFactorFromScreenHeight(maximumTextSizeFactorFromScreenHeight);

            maximumTextSizeInPixelsFromScreenHeight = (int)FloatMath.ceil(UserInterface.getDisplayHeight() * maximumTextSizeFactorFromScreenHeight);
        }

        int maximumTextSizeInPixelsFromScreenWidth = UserInterface.getDisplayWidth();
        if (typedArray.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_maximumTextSizeFactorFromScreenWidth)) {
            float maximumTextSizeFactorFromScreenWidth = 1f;
            maximumTextSizeFactorFromScreenWidth = typedArray.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_maximumTextSizeFactorFromScreenWidth, maximumTextSizeFactorFromScreenWidth);
            component.setMaximumTextSizeFactorFromScreenWidth(maximumTextSizeFactorFromScreenWidth);

            maximumTextSizeInPixelsFromScreenWidth = (int)FloatMath.ceil(UserInterface.getDisplayWidth() * maximumTextSizeFactorFromScreenWidth);
        }

        int maximumTextSizeInPixels = Math.min(maximumTextSizeInPixelsFromScreenHeight, maximumTextSizeInPixelsFromScreenWidth);

        int textSizeInPixels;

        // The textSize attribute is read as a factor of display height and must not exceed 1,
        // otherwise inflation fails. For example, height 1920 and factor 0.05 gives 96 px, clamped
        // into the minimum and maximum, with the (int) cast truncating.
        if (typedArray.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_textSize)) {
            float textSizeFactorFromScreenHeight = -1f;
            textSizeFactorFromScreenHeight = typedArray.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_textSize, textSizeFactorFromScreenHeight);

            if(textSizeFactorFromScreenHeight > 1f) {
                throw new InflateException("provided textSize has to be smaller than 1");
            }

            component.setTextSizeFactorFromScreenHeight(textSizeFactorFromScreenHeight);

            textSizeInPixels = (int) Math.min(maximumTextSizeInPixels, Math.max(minimumTextSizeInPixels, UserInterface.getDisplayHeight() * textSizeFactorFromScreenHeight));

            component.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
        }

        // Applied after the height-based size, so when both attributes are present the width-based
        // size is the one that remains on the component. Both factors stay stored.
        if (typedArray.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_textSizeFactorFromScreenWidth)) {
            float textSizeFactorFromScreenWidth = -1f;
            textSizeFactorFromScreenWidth = typedArray.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_textSizeFactorFromScreenWidth, textSizeFactorFromScreenWidth);

            if(textSizeFactorFromScreenWidth > 1f) {
                throw new InflateException("provided textSize has to be smaller than 1");
            }

            component.setTextSizeFactorFromScreenWidth(textSizeFactorFromScreenWidth);

            textSizeInPixels = (int) Math.min(maximumTextSizeInPixels, Math.max(minimumTextSizeInPixels, UserInterface.getDisplayWidth() * textSizeFactorFromScreenWidth));

            component.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);

            // Lowers the stored maximum to the width-based size, so the maximum handed to the
            // component never exceeds the size just applied.
            if (textSizeInPixels < maximumTextSizeInPixels) {
                maximumTextSizeInPixels = textSizeInPixels;
            }
        }

        // fitInsideView defaults to false, and the group name is null when the attribute is
        // absent.
        boolean fitInsideView = false;
        fitInsideView = typedArray.getBoolean(R.styleable.com_allaza_AGEphone_CustomComponents_fitInsideView, fitInsideView);

        String equalTextSizeGroupName = null;
        equalTextSizeGroupName = typedArray.getString(R.styleable.com_allaza_AGEphone_CustomComponents_equalTextSizeGroupName);

        // Recycled only after the last read. Everything needed afterwards is already held in
        // locals.
        typedArray.recycle();

        // The pixel bounds are stored only after both text-size branches so that the maximum
        // includes any reduction from the width factor.
        component.setAdjustTextSizeToFitInsideView(fitInsideView);
        component.setEqualSizeGroupName(equalTextSizeGroupName);
        component.setMinimumTextSizeInPixels(minimumTextSizeInPixels);
        component.setMaximumTextSizeInPixels(maximumTextSizeInPixels);

        // Registers the component so onOrientationChanged can resize it later.
        customTextComponentReferences.add(new WeakReference<CustomTextComponentInterface>(component));

        return customComponentDefaultImplementationHandler;
    }

    /**
     * Programmatic variant. Padding is applied via CustomComponent, and every size factor here is
     * relative to display height. Unlike the XML path, the maximum is rounded with floor. For
     * example, height 1280 with minimum 0.03 gives 38.4, which ceil makes 39, and maximum 0.1
     * gives 128. This overload sets no handler and returns nothing.
     */
    public static void loadAttributesForCustomTextComponent (
            final Context context, final CustomTextComponentInterface component,
            float minimumTextSizeFactor, float maximumTextSizeFactor, Float textSize,
            final boolean fitInsideView, String equalTextSizeGroupName,
            Float paddingFactor, Float paddingLeftFactor, Float paddingRightFactor, Float paddingTopFactor, Float paddingBottomFactor) {

        CustomComponent.loadPaddingAttributesForCustomComponent(context, component, paddingFactor, paddingLeftFactor, paddingRightFactor, paddingTopFactor, paddingBottomFactor);

        int minimumTextSizeInPixel = (int)Math.ceil(UserInterface.getDisplayHeight() * minimumTextSizeFactor);
        int maximumTextSizeInPixel = (int)Math.floor(UserInterface.getDisplayHeight() * maximumTextSizeFactor);

        component.setMinimumTextSizeFactorFromScreenHeight(minimumTextSizeFactor);
        component.setMaximumTextSizeFactorFromScreenHeight(maximumTextSizeFactor);

        // A null textSize leaves the component's current text size and its text-size factor
        // untouched.
        if(textSize != null) {
            if(textSize <= 0f) {
            }
            // Factors above 1 are rejected with the same InflateException as the XML path.
            if(textSize > 1f) {
                throw new InflateException("provided textSize has to be smaller than 1");
            }

            component.setTextSizeFactorFromScreenHeight(textSize);

            component.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (int) Math.min(maximumTextSizeInPixel, Math.max(minimumTextSizeInPixel, UserInterface.getDisplayHeight() * textSize))
            );
        }

        component.setAdjustTextSizeToFitInsideView(fitInsideView);
        component.setEqualSizeGroupName(equalTextSizeGroupName);
        component.setMinimumTextSizeInPixels(minimumTextSizeInPixel);
        component.setMaximumTextSizeInPixels(maximumTextSizeInPixel);

        // Registered like XML-loaded components, so later orientation changes resize this one too.
        customTextComponentReferences.add(new WeakReference<CustomTextComponentInterface>(component));
    }

    /**
     * Recomputes bounds and text size for every live registered component from the new display
     * dimensions alone.
     */
    public static void onOrientationChanged(int oldDisplayWidth, int oldDisplayHeight, int newDisplayWidth, int newDisplayHeight) {

        // Dead references are gathered here and removed after the loop, because removing from the
        // HashSet while iterating over it would throw ConcurrentModificationException.
        Set<WeakReference<CustomTextComponentInterface>> customTextComponentReferencesToRemove = new HashSet<WeakReference<CustomTextComponentInterface>>();

        for (WeakReference<CustomTextComponentInterface> customTextComponentReference : customTextComponentReferences) {
            final CustomTextComponentInterface currentCustomTextComponent = customTextComponentReference.get();
            if (currentCustomTextComponent == null) {
                customTextComponentReferencesToRemove.add(customTextComponentReference);
                continue;
            }

            // Local defaults used for clamping when no factor exists. In that case nothing is
            // written back, so the component keeps whatever pixel bound it stored earlier.
            int minimumTextSizeInPixel = 0;
            int maximumTextSizeInPixel = newDisplayHeight;

            // Height takes precedence: if a positive height factor exists, the width factor is
            // ignored. The XML loader, by contrast, takes the larger of both minimums.
            if(currentCustomTextComponent.getMinimumTextSizeFactorFromScreenHeight() > 0f) {
                minimumTextSizeInPixel = (int)FloatMath.ceil(newDisplayHeight * currentCustomTextComponent.getMinimumTextSizeFactorFromScreenHeight());
                currentCustomTextComponent.setMinimumTextSizeInPixels(minimumTextSizeInPixel);
            }
            else if(currentCustomTextComponent.getMinimumTextSizeFactorFromScreenWidth() > 0f) {
                minimumTextSizeInPixel = (int)FloatMath.ceil(newDisplayWidth * currentCustomTextComponent.getMinimumTextSizeFactorFromScreenWidth());
                currentCustomTextComponent.setMinimumTextSizeInPixels(minimumTextSizeInPixel);
            }

            // The maximum is recomputed from factors only. The load-time lowering of the maximum
            // to the width-based text size is not repeated here.
            if(currentCustomTextComponent.getMaximumTextSizeFactorFromScreenHeight() > 0f) {
                maximumTextSizeInPixel = (int)FloatMath.ceil(newDisplayHeight * currentCustomTextComponent.getMaximumTextSizeFactorFromScreenHeight());
                currentCustomTextComponent.setMaximumTextSizeInPixels(maximumTextSizeInPixel);
            }
            else if(currentCustomTextComponent.getMaximumTextSizeFactorFromScreenWidth() > 0f) {
                maximumTextSizeInPixel = (int)FloatMath.ceil(newDisplayWidth * currentCustomTextComponent.getMaximumTextSizeFactorFromScreenWidth());
                currentCustomTextComponent.setMaximumTextSizeInPixels(maximumTextSizeInPixel);
            }

            // Height factor first, then width. For example, new height 1080 and factor 0.05 gives
            // 54, clamped to the bounds above and truncated by the (int) cast. With neither factor
            // positive the text size is left unchanged.
            if(currentCustomTextComponent.getTextSizeFactorFromScreenHeight() > 0f) {
                currentCustomTextComponent.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        (int) Math.min(maximumTextSizeInPixel, Math.max(minimumTextSizeInPixel, newDisplayHeight * currentCustomTextComponent.getTextSizeFactorFromScreenHeight()))
                );
            }
            else if(currentCustomTextComponent.getTextSizeFactorFromScreenWidth() > 0f) {
                currentCustomTextComponent.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        (int) Math.min(maximumTextSizeInPixel, Math.max(minimumTextSizeInPixel, newDisplayWidth * currentCustomTextComponent.getTextSizeFactorFromScreenWidth()))
                );
            }
        }

        // Drops the references whose components were collected during this pass.
        customTextComponentReferences.removeAll(customTextComponentReferencesToRemove);
    }

    /**
     * Reads the current text, replaces formatter keys via StringFormatter, and sets the result
     * back. Because of toString, the text is set back as a plain String, so any spans in the
     * original CharSequence are not carried over.
     */
    public static void formatText(CustomTextComponentInterface customTextComponent) {
        String text = customTextComponent.getText().toString();

        text = StringFormatter.replaceFormatterKeysWithFormatterValues(text);

        customTextComponent.setText(text);
    }

    /**
     * Forgets every registered component. Components loaded before this call are no longer resized
     * on orientation change unless loaded again.
     */
    public static void clearReference() {
        customTextComponentReferences.clear();
    }
}
