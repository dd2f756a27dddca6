/*
 * Holds static user-interface helpers. They turn a styled fraction of the display height into a
 * pixel text size, fit text into a box by stepping the font size, and run that fitting in an
 * AsyncTask against a shared off-screen TextView. They also round bitmap corners, release
 * ImageView drawables and switch the enabled state across a view tree. The async path reads the
 * singleton, so initialize(Context) must run before updateTextSize. The custom-component overload
 * caches its inputs as TextSizeData, and both fitting paths end in the same measuring routine.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Display;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextComponent;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphoneLibraryBase.R;
import com.google.common.base.Objects;

public class Helper {

	private static final String LOG_TAG = Helper.class.getSimpleName();
	private static final String LOG_TAG_TEXTSIZE = "TEXTSIZE";

	private static Helper instance;

	/**
	 * Receives the final pixel text size and whether the text fits its box; updateTextSize calls
	 * it directly for empty text, otherwise from onPostExecute on the UI thread.
	 */
	public interface UpdateTextSizeResultHandler {
		public void handleTextSizeResult(float textSize, boolean doesFit);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static int getCustomTextSizeFromAttributeSet(Context context, AttributeSet attrs) throws InflateException {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_CustomComponents);
		float defaultTextSize = 0.1f;
		float textSize = attributes.getFloat(R.styleable.com_allaza_AGEphone_CustomComponents_textSize, defaultTextSize);
		attributes.recycle();

		if (textSize <= 0)
			throw new InflateException("provided textSize has to be greater than 0");
		if (textSize >= 1)
			throw new InflateException("provided textSize has to be smaller than 1");

		// Height comes from getSize on API 13 and above, otherwise from the deprecated getHeight.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayHeight;
		if (DeviceInfo.supportsApiLevel(13)) {
			Point size = new Point();
			display.getSize(size);
			displayHeight = size.y;
		} else {
			displayHeight = display.getHeight();
		}
		// The int cast truncates: 1280 * 0.07 = 89.6 becomes 89.
		int textHeightInPixel = (int) (displayHeight * textSize);

		return textHeightInPixel;
	}

	/**
	 * Replaces any earlier instance without cancelling that instance's pending task, and creates a
	 * fresh measuring TextView.
	 */
	public static void initialize(Context context) {
		instance = new Helper(context);
	}

	/**
	 * After this, updateTextSize needs initialize to be called again before use.
	 */
	public static void dispose() {
		instance = null;
	}

	// /////////////////////////////// Textsize
	private UpdateTextSizeAsyncTask updateTextSizeTask;
	/**
	 * Off-screen measuring view handed to each task; every run overwrites its text, size and
	 * dimensions.
	 */
	private TextView updateTextSizeTemopraryTextView;

	private Helper(Context context) {
		updateTextSizeTemopraryTextView = new TextView(context);
	}

	/**
	 * Text, size and dimensions are captured on the calling thread, then measured in the
	 * background. Empty text reports the current size with doesFit false at once and starts no
	 * task.
	 */
	public static void updateTextSize(TextView textView, UpdateTextSizeResultHandler resultHandler) {

		String text = textView.getText().toString();
		float textSizeBefore = textView.getTextSize();
		int width = textView.getWidth();
		int height = textView.getHeight();

		if (text.length() == 0)
		{
			resultHandler.handleTextSizeResult(textSizeBefore, false);

		} else {

			// Cancels the previous task. If cancel fails and that task is not already cancelled,
			// the shared TextView is replaced by a new one, so the new task does not share a
			// measuring view with the old one.
			if (instance.updateTextSizeTask != null && !instance.updateTextSizeTask.cancel(true) && !instance.updateTextSizeTask.isCancelled()) {
				instance.updateTextSizeTemopraryTextView = new TextView(GlobalClassAccess.getMainActivity().getDisplayContext());
			}

			// The task is created through instance.new and receives the current measuring view and
			// the handler.
			instance.updateTextSizeTask = instance.new UpdateTextSizeAsyncTask(text, textSizeBefore, width, height, instance.updateTextSizeTemopraryTextView, resultHandler);
			instance.updateTextSizeTask.execute();
		}
	}

    /**
     * Holds a value snapshot of every input to text fitting, used by the custom-component overload
     * to detect unchanged inputs. equals and hashCode cover all seven fields.
     */
    public static class TextSizeData {
        private String text;
        private Paint paint;
        private float availableWidth;
        private float availableHeightAboveBaseline;
        private float availableHeightBelowBaseline;
        private int minTextSizeInPixel;
        private int maxTextSizeInPixel;

        public TextSizeData(String text, Paint paint, float availableWidth, float availableHeightAboveBaseline, float availableHeightBelowBaseline, int minTextSizeInPixel, int maxTextSizeInPixel) {
            this.text = text;
            this.paint = paint;
            this.availableWidth = availableWidth;
            this.availableHeightAboveBaseline = availableHeightAboveBaseline;
            this.availableHeightBelowBaseline = availableHeightBelowBaseline;
            this.minTextSizeInPixel = minTextSizeInPixel;
            this.maxTextSizeInPixel = maxTextSizeInPixel;
        }

        @Override
        public int hashCode()
        {
            // Guava Objects.hashCode boxes the float and int fields; it uses the same fields as
            // equals.
            return Objects.hashCode(
                    this.text, this.paint, this.availableWidth, this.availableHeightAboveBaseline, this.availableHeightBelowBaseline, this.minTextSizeInPixel, this.maxTextSizeInPixel
                    );
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            // Because of the getClass comparison, a subclass instance never equals a TextSizeData.
            if ((obj == null) || (this.getClass() != obj.getClass()))
            {
                return false;
            }

            final TextSizeData other = (TextSizeData) obj;

            return
                    Objects.equal(this.text, other.text) &&
                    Objects.equal(this.paint, other.paint) &&
                    Objects.equal(this.availableWidth, other.availableWidth) &&
                    Objects.equal(this.availableHeightAboveBaseline, other.availableHeightAboveBaseline) &&
                    Objects.equal(this.availableHeightBelowBaseline, other.availableHeightBelowBaseline) &&
                    Objects.equal(this.minTextSizeInPixel, other.minTextSizeInPixel) &&
                    Objects.equal(this.maxTextSizeInPixel, other.maxTextSizeInPixel);
        }

        @Override
        public String toString() {

            // The paint field is left out of the output.
            return String.format(
                    "text: %s\navailableWidth: %.2f\navailableHeightAboveBaseline: %.2f\navailableHeightBelowBaseline: %.2f\nminTextSizeInPixel: %d\nmaxTextSizeInPixel: %d\n",
                    this.text,
                    this.availableWidth,
                    this.availableHeightAboveBaseline,
                    this.availableHeightBelowBaseline,
                    this.minTextSizeInPixel,
                    this.maxTextSizeInPixel);
        }
    }

    /**
     * When the inputs equal the stored snapshot, this returns true without measuring, whatever the
     * earlier fit returned. On a change it refits and stores the new snapshot.
     */
    public static boolean adjustTextSizeToFitView(CustomTextComponent.CustomTextComponentInterface customTextComponent) {
        TextSizeData newTextSizeData = new TextSizeData(
                customTextComponent.getText().toString(),
                customTextComponent.getPaint(),
                customTextComponent.getAvailableWidth(),
                customTextComponent.getAvailableHeightAboveBaseline(),
                customTextComponent.getAvailableHeightBelowBaseline(),
                customTextComponent.getMinimumTextSizeInPixels(),
                customTextComponent.getMaximumTextSizeInPixels());

        boolean result;

        // On the first call the stored data may be null; equals then returns false and a full
        // computation runs.
        if (newTextSizeData.equals(customTextComponent.getCurrentTextSizeData())) {
            //new textsizedata equals old textsizedata
            //we don't need to compute the new textSize since the calculation will result in the same textSize as it did before

            result = true;
        } else {
            //new textSizeData does not equal old data, we have to recalculate the new textsize and adjust the pixel size
            result = adjustTextSizeToFitView((TextView) customTextComponent, customTextComponent.getAvailableWidth(), customTextComponent.getAvailableHeightAboveBaseline(), customTextComponent.getAvailableHeightBelowBaseline(), customTextComponent.getMinimumTextSizeInPixels(), customTextComponent.getMaximumTextSizeInPixels());
            // The snapshot is stored only after recomputing, so the next call with the same inputs
            // skips the work.
            customTextComponent.setCurrentTextSizeData(newTextSizeData);
        }

        return result;
    }

	/**
	 * First estimates a size from the text's width-to-height ratio. It then moves in 1 px steps:
	 * down until the text fits, or up until it no longer fits strictly and then back one step. It
	 * scales the result by 0.95, clamps it to [min, max], and returns whether the final size fits.
	 */
	public static boolean adjustTextSizeToFitView(TextView textView, float availableWidth, float availableAscentHeight, float availableDescentHeight, int minTextSizePixels, int maxTextSizePixels)
	{
		// The starting size treats the whole vertical space, above and below the baseline, as the
		// pixel text size.
		float startingTextSize = availableAscentHeight + availableDescentHeight;

		int fontStep = 1;
		Rect bounds = new Rect();

		String text = textView.getText().toString();
		int textLength = text.length();

		// A text size under 1 px is replaced by the starting size, so the ratio below is measured
		// at a usable size.
		if (textView.getTextSize() < 1)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, startingTextSize);
		}

		Paint paint = textView.getPaint();
		paint.getTextBounds(text, 0, textLength, bounds);
		float txtWidth = bounds.width();
		float txtAscent = paint.ascent() * -1;
		float txtDescent = paint.descent();
		// Example: bounds width 300, ascent 40 and descent 10 give a ratio of 6. With
		// availableWidth 240, the width-limited size is 40. With a starting size of 60, pixelSize
		// becomes 40. If the text is only whitespace, the width is 0 and the ratio 0, so the
		// division yields Infinity and the height limit wins.
		float ratio = txtWidth / (txtAscent + txtDescent);

		float txtWidthasHeight = availableWidth / ratio;
		float txtHeightasWidth = startingTextSize;

		// The smaller of the width-limited and height-limited estimates is used, so neither
		// dimension starts out exceeded.
		float pixelSize = Math.min(txtWidthasHeight, txtHeightasWidth);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
		paint.getTextBounds(text, 0, textLength, bounds);
		txtWidth = bounds.width();
		txtAscent = paint.ascent() * -1;
		txtDescent = paint.descent();

		// The text counts as overflowing if any one of the width, ascent or descent exceeds its
		// limit.
		if ((txtWidth > availableWidth) || (txtAscent > availableAscentHeight) || (txtDescent > availableDescentHeight))
		{
			// shrink until the text fits
			while ((pixelSize > 0) && ((txtWidth > availableWidth) || (txtAscent > availableAscentHeight) || (txtDescent > availableDescentHeight)))
			{
				// This loop stops once pixelSize is no longer positive, which can leave it at zero
				// or below; the min clamp later raises it.
				pixelSize -= fontStep;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
				paint.getTextBounds(text, 0, textLength, bounds);
				txtWidth = bounds.width();
				txtAscent = paint.ascent() * -1;
				txtDescent = paint.descent();
			}
		}
		else
		{
			// grow while the text still fits, then step back once
			while ((txtWidth < availableWidth) && (txtAscent < availableAscentHeight) && (txtDescent < availableDescentHeight))
			{
				// The strict comparisons stop at the first size that reaches or passes any limit.
				pixelSize += fontStep;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
				paint.getTextBounds(text, 0, textLength, bounds);
				txtWidth = bounds.width();
				txtAscent = paint.ascent() * -1;
				txtDescent = paint.descent();
			}
			// Steps back to the last size at which all three measurements were strictly within
			// their limits.
			pixelSize -= fontStep;
		}

		// Keeps a 5% margin: 40 becomes 38.
		float massagedPixelSize = (float) (pixelSize * 0.95);

		// Min is applied before max, so if min exceeds max, max wins.
		if (massagedPixelSize < minTextSizePixels) massagedPixelSize = minTextSizePixels;
		if (massagedPixelSize > maxTextSizePixels) massagedPixelSize = maxTextSizePixels;

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, massagedPixelSize);

		// Measures again at the final size. A min clamp can push the text past its limits, so the
		// result can be false.
		paint.getTextBounds(text, 0, textLength, bounds);
		txtWidth = bounds.width();
		txtAscent = paint.ascent() * -1;
		txtDescent = paint.descent();

		if ((txtWidth > availableWidth) || (txtAscent > availableAscentHeight) || (txtDescent > availableDescentHeight))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Runs adjustTextSizeToFitView on the measuring TextView off the UI thread and returns that
	 * view's resulting text size.
	 */
	private class UpdateTextSizeAsyncTask extends AsyncTask<Void, Void, Float> {

		private String text;
		private float initialTextSize;
		private int availableWidth;
		private int availableHeight;
		private UpdateTextSizeResultHandler resultHandler;
		private boolean resultDoesFit = false;
		private TextView textView;

		public UpdateTextSizeAsyncTask(String text, float textSize, int availableWidth, int availableHeight, TextView textView, UpdateTextSizeResultHandler resultHandler) {

			// Reserves 10% of the width: 500 becomes 450. The height is kept as given.
			int border = (int) (availableWidth * 0.1f);
			this.text = text;
			this.initialTextSize = textSize;
			this.availableWidth = availableWidth - border;
			this.availableHeight = availableHeight;
			this.resultHandler = resultHandler;

			this.textView = textView;
		}

		@Override
		protected Float doInBackground(Void... params) {
			Float result;

			try {
				textView.setText(text);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialTextSize);
				textView.setWidth(availableWidth);
				textView.setHeight(availableHeight);
				// Splits the height equally above and below the baseline using integer division
				// (101 gives 50 and 50), with bounds from 0 to the display height.
				resultDoesFit = adjustTextSizeToFitView(textView, availableWidth, availableHeight / 2, availableHeight / 2, 0, UserInterface.getDisplayHeight());
				result = textView.getTextSize();
			} catch (Exception e) {
				e.printStackTrace();
				result = initialTextSize;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Float result) {
			// Clears the task reference so the next updateTextSize does not try to cancel a
			// finished task.
			instance.updateTextSizeTask = null;
			resultHandler.handleTextSizeResult(result, resultDoesFit);
		}
	}

	/**
	 * Helper methods for rounded corners for imageviews.
	 * 
	 * Set scaleType="fitXY" on the imageview so the bitmap matches the size of the imageview,
	 * then pass the returned bitmap to setImageBitmap.
	 **/

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float cornerRadiusFactorOfHeight)
	{
		// The radius is taken from the display height and rounded up: 1920 * 0.02 = 38.4 gives 39.
		int cornerRadius = (int) FloatMath.ceil(UserInterface.getDisplayHeight() * cornerRadiusFactorOfHeight);

		return getRoundedCornerBitmap(bitmap, cornerRadius);
	}

	/**
	 * Returns rounded bitmap.
	 * 
	 * @param bitmap
	 *            The bitmap to round
	 * @param cornerRadius
	 *            The radius to use for the rounded corners
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadius)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the output to transparent, paints an opaque rounded rectangle, then draws the
		// bitmap with SRC_IN so only pixels inside that shape remain and the corners stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rectF, paint);

		return output;
	}

	public static Bitmap getRoundedCornerBitmapFromView(Bitmap bitmap, View view, float cornerRadiusFactor)
	{
		// This radius is taken from the bitmap height, not the display height: 200 * 0.1 gives 20.
		int cornerRadius = (int) FloatMath.ceil(bitmap.getHeight() * cornerRadiusFactor);

		return getRoundedCornerBitmapFromView(bitmap, view, cornerRadius);
	}

	/**
	 * Returns rounded bitmap.
	 * 
	 * @param bitmap
	 *            The bitmap to round
	 * @param cornerRadius
	 *            The radius to use for the rounded corners
	 * @param view
	 *            The rounded area is taken from the size of the view in pixels
	 */
	public static Bitmap getRoundedCornerBitmapFromView(Bitmap bitmap, View view, int cornerRadius)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		// The output has the bitmap's size, but the mask and both source and destination
		// rectangles use the view's size. The top-left region is copied without scaling, and any
		// area beyond the view's bounds stays transparent.
		final Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rectF, paint);

		return output;
	}

	/**
	 * Clean up the imagedrawable
	 * 
	 * @param imageView
	 *            the imageview whose drawable is released
	 */
	public static void cleanupImageViewDrawable(ImageView imageView)
	{
		// Null input is ignored. A running animation is stopped, and the drawable's callback is
		// detached and unscheduled before both image setters clear the view.
		if (imageView != null)
		{
			Drawable imageViewDrawable = imageView.getDrawable();

			if (imageViewDrawable != null)
			{
				if (imageViewDrawable instanceof android.graphics.drawable.AnimationDrawable)
				{
					AnimationDrawable animationDrawable = (AnimationDrawable) imageViewDrawable;
					if (animationDrawable.isRunning())
					{
						animationDrawable.stop();
					}
				}

				imageViewDrawable.setCallback(null);
				imageView.unscheduleDrawable(imageViewDrawable);
			}

			imageView.setImageDrawable(null);
			imageView.setImageBitmap(null);
		}

	}

	/**
	 * Recursively sets the enabled state of a view and all (nested) subviews of a view tree to true or false
	 * 
	 * @param view
	 *            the view to set the enable state
	 * @param enabled
	 *            true or false
	 */
	public static void setViewTreeEnabledState(View view, boolean enabled)
	{
		// Recursion only continues where the state changes. A view already in the target state
		// stops the descent, so its descendants are not visited even if their states differ.
		if (view.isEnabled() != enabled)
		{
			view.setEnabled(enabled);

			if (view instanceof ViewGroup)
			{
				ViewGroup container = (ViewGroup) view;
				for (int i = 0; i < container.getChildCount(); i++)
				{
					View child = container.getChildAt(i);
					setViewTreeEnabledState(child, enabled);
				}
			}
		}
	}
}
