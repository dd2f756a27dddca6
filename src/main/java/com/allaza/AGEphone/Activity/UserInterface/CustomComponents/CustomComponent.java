/*
 * Sizes custom Android views relative to the display. loadAttributesForCustomComponent reads
 * factor attributes from XML and multiplies them by UserInterface's display width or height. It
 * pushes the results into the component as padding, minimum width and height, and disabled alpha,
 * then registers and returns a CustomComponentDefaultImplementationHandler that answers
 * minimum-size queries through the component's super methods. The loadPadding and loadDimension
 * overloads do the same from nullable Float arguments instead of attributes. adjustLayoutParams
 * later turns WRAP_CONTENT into the stored minimum, and the applyEnabledState methods gray out a
 * drawable when the component opts in.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.InflateException;
import android.view.ViewGroup;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphoneLibraryBase.R;

public class CustomComponent {

	/**
	 * Callback that receives the component a user interacted with.
	 */
	public static interface CustomComponentUserInteractionListener {
		void handleCustomComponentUserInteraction(
				CustomComponentInterface customComponent);
	}

	/**
	 * Contract the static helpers rely on: the setters receive the display-relative values
	 * computed here, and the padding getters supply the current values kept for any side without a
	 * factor.
	 */
	public static interface CustomComponentInterface extends
			CustomComponentViewMethodsInterface {
		int alphaValueInDisabledState();

		Drawable getBackground();

		int getId();

		int getMinimumHeightOfComponent();

		int getMinimumWidthOfComponent();

		int getPaddingBottom();

		int getPaddingLeft();

		int getPaddingRight();

		int getPaddingTop();

		void onViewClose();

		void onViewOpen();

		void setAlphaValueInDisabledState(int alphaValueInDisabledState);

		void setCustomComponentDefaultImplementationHandler(
				CustomComponentDefaultImplementationHandler defaultImplementationHandler);

		void setMinimumHeightOfComponent(int minimumHeight);

		void setMinimumWidthOfComponent(int minimumWidth);

		void setPadding(int paddingLeft, int paddingTop, int paddingRight,
				int paddingBottom);

		/**
		 * Gates applyEnabledStateChangeToDrawable; when this returns false, drawables are never
		 * recolored or faded.
		 */
		boolean useAlphaReductionInDisabledState();
	}

	/**
	 * Supplies the two pairs of minimum-size values that
	 * CustomComponentDefaultImplementationHandler chooses between.
	 */
	public interface CustomComponentViewMethodsInterface {
		int getSuperMinimumHeight();

		int getSuperMinimumWidth();

		int getSuperSuggestedMinimumHeight();

		int getSuperSuggestedMinimumWidth();
	}

	/**
	 * Reads the component's styled attributes in a fixed order: padding, minimum width, minimum
	 * height, disabled alpha, then the background flag. It recycles the TypedArray and returns the
	 * handler it created. Attributes that are absent leave the matching component value untouched,
	 * except padding, which is always rewritten.
	 */
	public static CustomComponentDefaultImplementationHandler loadAttributesForCustomComponent(
			Context context, CustomComponentInterface customComponent,
			AttributeSet attrs) {
		// this is what we will return to the calling function and store in the
		// view to handle default implementation of specific view functions
		CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler = new CustomComponentDefaultImplementationHandler(
				customComponent);
		// The component keeps the same handler instance that this method returns at the end.
		customComponent
				.setCustomComponentDefaultImplementationHandler(customComponentDefaultImplementationHandler);

		// retrieve standard properties
		int top = 0;
		int left = 0;
		int bottom = 0;
		int right = 0;
		float factor;

		// fetch attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.com_allaza_AGEphone_CustomComponents);

		// set padding
		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingFactor)) {
			// A uniform paddingFactor takes priority over all per-side factors and scales by
			// display height for every side. For example, 0.02 on an 800-pixel-high display gives
			// floor(16.0) = 16 pixels on each side.
			factor = a.getFloat(
					R.styleable.com_allaza_AGEphone_CustomComponents_paddingFactor,
					0);
			top = left = bottom = right = (int) FloatMath
					.floor(factor
							* (float) UserInterface
									.getDisplayHeight());
			customComponent.setPadding(left, top, right, bottom);
		} else {
			// left
			left = a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingLeftFactor) ? (int) FloatMath
					.floor((a
							.getFloat(
									R.styleable.com_allaza_AGEphone_CustomComponents_paddingLeftFactor,
									0) * UserInterface
							.getDisplayWidth()))
					: customComponent.getPaddingLeft();

			// right
			right = a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingRightFactor) ? (int) FloatMath
					.floor((a
							.getFloat(
									R.styleable.com_allaza_AGEphone_CustomComponents_paddingRightFactor,
									0) * UserInterface
							.getDisplayWidth()))
					: customComponent.getPaddingRight();

			// top
			if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingTopFactor)) {
				// Top padding checks paddingTopFactor first, which scales by height, then the
				// FromDisplayWidth variant; if both are present the height-based one wins and the
				// other is ignored.
				factor = a
						.getFloat(
								R.styleable.com_allaza_AGEphone_CustomComponents_paddingTopFactor,
								0);
				top = (int) FloatMath
						.floor(factor
								* (float) UserInterface
										.getDisplayHeight());
			} else if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingTopFactorFromDisplayWidth)) {
				factor = a
						.getFloat(
								R.styleable.com_allaza_AGEphone_CustomComponents_paddingTopFactorFromDisplayWidth,
								0);
				top = (int) FloatMath.floor(factor
						* (float) UserInterface.getDisplayWidth());
			} else {
				top = customComponent.getPaddingTop();
			}

			// bottom
			if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingBottomFactor)) {
				// Bottom follows the same precedence as top: height-based factor, then width-based
				// factor, then the current padding.
				factor = a
						.getFloat(
								R.styleable.com_allaza_AGEphone_CustomComponents_paddingBottomFactor,
								0);
				bottom = (int) FloatMath
						.floor(factor
								* (float) UserInterface
										.getDisplayHeight());
			} else if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_paddingBottomFactorFromDisplayWidth)) {
				factor = a
						.getFloat(
								R.styleable.com_allaza_AGEphone_CustomComponents_paddingBottomFactorFromDisplayWidth,
								0);
				bottom = (int) FloatMath.floor(factor
						* (float) UserInterface.getDisplayWidth());
			} else {
				bottom = customComponent.getPaddingBottom();
			}

			// Left and right always scale by display width. For example, paddingLeftFactor 0.05 on
			// a 480-pixel-wide display gives 24. Sides without a factor are passed back at their
			// current value.
			customComponent.setPadding(left, top, right, bottom);
		}

		// set minimum width
		boolean minimumWidthIsSet = false;

		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_layoutWidthFactor)) {
			if (minimumWidthIsSet) {
				throw new InflateException(
						"minimum width already was specified");
			}

			factor = a
					.getFloat(
							R.styleable.com_allaza_AGEphone_CustomComponents_layoutWidthFactor,
							0);
			// Adding 0.5 before the int cast rounds a non-negative product to the nearest pixel,
			// unlike the floored padding. For example, 480 * 0.26 = 124.8, and 124.8 + 0.5 = 125.3
			// becomes 125.
			int minimumWidth = (int) ((float) UserInterface
					.getDisplayWidth()
					* factor + 0.5f);

			customComponent.setMinimumWidthOfComponent(minimumWidth);
			minimumWidthIsSet = true;
		}

		// Width can come from only one source: if layoutWidthFactor was also given, the flag set
		// above makes this throw an InflateException during inflation.
		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_layoutWidthFromHeightFactor)) {
			if (minimumWidthIsSet) {
				throw new InflateException(
						"minimum width already was specified");
			}

			factor = a
					.getFloat(
							R.styleable.com_allaza_AGEphone_CustomComponents_layoutWidthFromHeightFactor,
							0);
			// Here the minimum width scales with display height, so a square component can use the
			// same factor for width and height.
			int minimumWidth = (int) ((float) UserInterface
					.getDisplayHeight()
					* factor + 0.5f);

			customComponent.setMinimumWidthOfComponent(minimumWidth);
		}

		// set minimum height
		boolean minimumHeightIsSet = false;
		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_layoutHeightFactor)) {
			if (minimumHeightIsSet) {
				throw new InflateException(
						"minimum height already was specified");
			}

			factor = a
					.getFloat(
							R.styleable.com_allaza_AGEphone_CustomComponents_layoutHeightFactor,
							0);
			int minimumHeight = (int) ((float) UserInterface
					.getDisplayHeight()
					* factor + 0.5f);

			customComponent.setMinimumHeightOfComponent(minimumHeight);
			minimumHeightIsSet = true;
		}

		// As with width, supplying both height factors throws an InflateException.
		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_layoutHeightFromWidthFactor)) {
			if (minimumHeightIsSet) {
				throw new InflateException(
						"minimum height already was specified");
			}

			factor = a
					.getFloat(
							R.styleable.com_allaza_AGEphone_CustomComponents_layoutHeightFromWidthFactor,
							0);
			int minimumHeight = (int) ((float) UserInterface
					.getDisplayWidth()
					* factor + 0.5f);

			customComponent.setMinimumHeightOfComponent(minimumHeight);
		}

		// The default 0 is never used, because hasValue has already confirmed that the attribute
		// exists.
		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_alphaValueInDisabledState)) {
			int alphaValueInDisabledState = a
					.getInt(R.styleable.com_allaza_AGEphone_CustomComponents_alphaValueInDisabledState,
							0);
			customComponent
					.setAlphaValueInDisabledState(alphaValueInDisabledState);
		}

		// Defaults to true when the attribute is absent, so the handler always receives an
		// explicit value from this method.
		boolean useBackgroundForMinimumSizeRestrictions = true;
		if (a.hasValue(R.styleable.com_allaza_AGEphone_CustomComponents_useBackgroundForMinimumSizeRestrictions)) {
			useBackgroundForMinimumSizeRestrictions = a
					.getBoolean(
							R.styleable.com_allaza_AGEphone_CustomComponents_useBackgroundForMinimumSizeRestrictions,
							useBackgroundForMinimumSizeRestrictions);
		}
		customComponentDefaultImplementationHandler
				.setWhetherToUseBackgroundForMinimumSizeRestrictions(useBackgroundForMinimumSizeRestrictions);

		// Done fetching attributes
		a.recycle();

		// The TypedArray was recycled above, so no attribute may be read after that point.
		return customComponentDefaultImplementationHandler;
	}

	/**
	 * Answers minimum-size queries by calling back into the wrapped interface. When the flag is
	 * true it returns the getSuperSuggested values; when false it returns the getSuperMinimum
	 * values. The field stays false until the setter is called, but
	 * loadAttributesForCustomComponent always calls the setter.
	 */
	public static class CustomComponentDefaultImplementationHandler {
		private boolean useBackgroundForMinimumSizeRestrictions;
		/**
		 * In loadAttributesForCustomComponent this is the component itself.
		 */
		private CustomComponentViewMethodsInterface viewMethodsInterface;

		public CustomComponentDefaultImplementationHandler(
				CustomComponentViewMethodsInterface viewMethodsInterface) {
			this.viewMethodsInterface = viewMethodsInterface;
		}

		public void setWhetherToUseBackgroundForMinimumSizeRestrictions(
				boolean useBackgroundForMinimumSizeRestrictions) {
			this.useBackgroundForMinimumSizeRestrictions = useBackgroundForMinimumSizeRestrictions;
		}

		public int getSuggestedMinimumHeight() {
			return useBackgroundForMinimumSizeRestrictions ? viewMethodsInterface
					.getSuperSuggestedMinimumHeight()
					: viewMethodsInterface.getSuperMinimumHeight();
		}

		public int getSuggestedMinimumWidth() {
			return useBackgroundForMinimumSizeRestrictions ? viewMethodsInterface
					.getSuperSuggestedMinimumWidth()
					: viewMethodsInterface.getSuperMinimumWidth();
		}
	}

	/**
	 * Mutates layoutParams in place, and only for dimensions set to WRAP_CONTENT. MATCH_PARENT and
	 * exact sizes are left alone, as is any minimum of 0 or less. For example, a WRAP_CONTENT
	 * width with a minimum of 120 becomes a fixed 120, so the width no longer follows the content.
	 */
	public static void adjustLayoutParams(
			CustomComponentInterface customComponent,
			android.view.ViewGroup.LayoutParams layoutParams) {
		// ensure minimum width and height if specified
		if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int suggestedMinimumWidth = customComponent
					.getMinimumWidthOfComponent();
			if (suggestedMinimumWidth > 0) {
				layoutParams.width = suggestedMinimumWidth;
			}
		}

		if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int suggestedMinimumHeight = customComponent
					.getMinimumHeightOfComponent();
			if (suggestedMinimumHeight > 0) {
				layoutParams.height = suggestedMinimumHeight;
			}
		}
	}

	/**
	 * Applies one factor to all four sides, scaled by display height, by delegating with null
	 * per-side factors.
	 */
	public static void loadPaddingAttributesForCustomComponent(Context context,
			CustomComponentInterface customComponent, float paddingFactor) {
		loadPaddingAttributesForCustomComponent(context, customComponent,
				paddingFactor, null, null, null, null);
	}

	/**
	 * Per-side variant; the null uniform factor sends the delegate into its per-side branch.
	 */
	public static void loadPaddingAttributesForCustomComponent(Context context,
			CustomComponentInterface customComponent, Float paddingLeftFactor,
			Float paddingRightFactor, Float paddingTopFactor,
			Float paddingBottomFactor) {
		loadPaddingAttributesForCustomComponent(context, customComponent, null,
				paddingLeftFactor, paddingRightFactor, paddingTopFactor,
				paddingBottomFactor);
	}

	/**
	 * Programmatic counterpart of the attribute padding logic. A non-null paddingFactor overrides
	 * the other factors. Otherwise each null factor keeps the current padding, left and right
	 * scale by width, and top and bottom scale only by height. Results are floored, so 0.05 * 480
	 * = 24.0 gives 24.
	 */
	public static void loadPaddingAttributesForCustomComponent(
			Context context, CustomComponentInterface customComponent,
			Float paddingFactor, Float paddingLeftFactor,
			Float paddingRightFactor, Float paddingTopFactor,
			Float paddingBottomFactor) {
		// retrieve standard properties
		int top;
		int left;
		int bottom;
		int right;

		if (paddingFactor != null) {
			left = top = right = bottom = (int) Math
					.floor(paddingFactor
							* (float) UserInterface
									.getDisplayHeight());
			customComponent.setPadding(left, top, right, bottom);
		} else {
			// left
			left = paddingLeftFactor != null ? (int) Math
					.floor(paddingLeftFactor
							* (float) UserInterface.getDisplayWidth())
					: customComponent.getPaddingLeft();

			// right
			right = paddingRightFactor != null ? (int) Math
					.floor(paddingRightFactor
							* (float) UserInterface.getDisplayWidth())
					: customComponent.getPaddingRight();

			// top
			top = paddingTopFactor != null ? (int) Math
					.floor(paddingTopFactor
							* (float) UserInterface
									.getDisplayHeight())
					: customComponent.getPaddingTop();

			bottom = paddingBottomFactor != null ? (int) Math
					.floor(paddingBottomFactor
							* (float) UserInterface
									.getDisplayHeight())
					: customComponent.getPaddingBottom();

			customComponent.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Programmatic counterpart of the attribute size logic, using the same +0.5 rounding. A null
	 * factor skips that dimension. Passing both width factors, or both height factors, throws a
	 * RuntimeException after the first value has already been applied to the component.
	 */
	public static void loadDimensionAttributesForCustomComponent(
			Context context, CustomComponentInterface customComponent,
			Float layoutWidthFactor, Float layoutWidthFromHeightFactor,
			Float layoutHeightFactor, Float layoutHeightFromWidthFactor) {
		// set minimum width
		boolean minimumWidthIsSet = false;

		if (layoutWidthFactor != null) {
			if (minimumWidthIsSet) {
				throw new RuntimeException("minimum width already was specified");
			}

			int minimumWidth = (int) ((float) UserInterface
					.getDisplayWidth()
					* layoutWidthFactor + 0.5f);

			customComponent.setMinimumWidthOfComponent(minimumWidth);
			minimumWidthIsSet = true;
		}

		if (layoutWidthFromHeightFactor != null) {
			if (minimumWidthIsSet) {
				throw new RuntimeException("minimum width already was specified");
			}

			int minimumWidth = (int) ((float) UserInterface
					.getDisplayHeight()
					* layoutWidthFromHeightFactor + 0.5f);

			customComponent.setMinimumWidthOfComponent(minimumWidth);
		}

		// set minimum height
		boolean minimumHeightIsSet = false;
		if (layoutHeightFactor != null) {
			if (minimumHeightIsSet) {
				throw new RuntimeException(
						"minimum height already was specified");
			}

			int minimumHeight = (int) ((float) UserInterface
					.getDisplayHeight()
					* layoutHeightFactor + 0.5f);

			customComponent.setMinimumHeightOfComponent(minimumHeight);
			minimumHeightIsSet = true;
		}

		if (layoutHeightFromWidthFactor != null) {
			if (minimumHeightIsSet) {
				throw new RuntimeException(
						"minimum height already was specified");
			}

			int minimumHeight = (int) ((float) UserInterface
					.getDisplayWidth()
					* layoutHeightFromWidthFactor + 0.5f);

			customComponent.setMinimumHeightOfComponent(minimumHeight);
		}
	}

	/**
	 * Enabling clears any color filter and restores full alpha of 255. Disabling multiplies each
	 * color channel by Color.LTGRAY and sets alpha to 150 of 255, about 59% opacity. A null
	 * drawable, or a component that opts out, is left unchanged.
	 */
	public static void applyEnabledStateChangeToDrawable(
			CustomComponentInterface customComponent, Drawable drawable,
			boolean enabled) {
		if (customComponent.useAlphaReductionInDisabledState()
				&& drawable != null) {
			if (enabled) {
				drawable.clearColorFilter();
				drawable.setAlpha(255);
			} else {
				// gray
				drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

				drawable.setAlpha(150);
			}
		}
	}

	/**
	 * A component with no background gets null here, which the drawable helper treats as a no-op.
	 */
	public static void applyEnabledStateChangeToBackground(
			CustomComponentInterface customComponent, boolean enabled) {
		Drawable backgroundDrawable = customComponent.getBackground();

		applyEnabledStateChangeToDrawable(customComponent, backgroundDrawable,
				enabled);
	}
}
