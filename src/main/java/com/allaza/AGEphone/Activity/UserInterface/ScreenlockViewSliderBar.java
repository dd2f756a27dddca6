/*
 * Draws a horizontal slide-to-unlock bar and turns a drag on it into one trigger callback. The
 * constructor reads the slide direction and three bitmaps from layout attributes, and measure and
 * layout then size the head from the view height. onTouch updates the shared touch state and calls
 * invalidate. onDraw then paints the target, the stretched trail and the head, either at the
 * finger or at the rest position.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaza.AGEphoneLibraryBase.R;

/**
 * A view for unlocking the lockscreen.
 * Independent from the profile theme.
 */
public class ScreenlockViewSliderBar extends View implements View.OnTouchListener
{
    // Members
    // =======

    private Bitmap slider;
    private Bitmap sliderStretchingArea;
    private Bitmap target;

    private int sliderHeadWidth;
    /**
     * Slider bitmap width divided by its height, so the head keeps the bitmap's proportions when
     * scaled to the view height.
     */
    private float sliderAspectRatio;

    private boolean isSlidingFromLeft;
    private boolean touchIsActive = false;

    /**
     * Rest and target centers as fractions of view width; when sliding from the right the
     * constructor mirrors them, giving 0.875 and 0.125.
     */
    private float originSliderFactor = 0.125f;
    private float targetSliderFactor = 0.875f;

    /**
     * Half the drawn head width as a fraction of view width; a 400x50 view with a 60x40 bitmap
     * gives 50*1.5*0.5/400 = 0.09375 and a 75 px head.
     */
    private float factorFromOriginToSliderHead = 0.1f;
    private float touchPositionX;

    /**
     * Reused for every rectangle in onDraw, so drawing allocates nothing per frame.
     */
    private Rect temporaryRect = new Rect();

    private ScreenlockSliderTriggerHandler screenlockSliderTriggerHandler;

    // Constructors
    // ============

    public ScreenlockViewSliderBar(Context context, AttributeSet attribute)
    {
        super(context, attribute);

        // Read values from layout-specific configuration definitions
        TypedArray typedArray = context.obtainStyledAttributes(attribute, R.styleable.ScreenlockSliderBar);

        // Defaults to true when the attribute is absent; each bitmap below falls back to a library
        // drawable the same way.
        isSlidingFromLeft = typedArray.getBoolean(R.styleable.ScreenlockSliderBar_isSlidingFromLeft, true);

        slider = BitmapFactory.decodeResource(
                context.getResources(),
                typedArray.getResourceId(R.styleable.ScreenlockSliderBar_sliderTexture, R.drawable.jog_tab_accept));

        sliderStretchingArea = BitmapFactory.decodeResource(
                context.getResources(),
                typedArray.getResourceId(R.styleable.ScreenlockSliderBar_sliderStretchingAreaTexture, R.drawable.jog_tab_stretch_green));

        target = BitmapFactory.decodeResource(
                context.getResources(),
                typedArray.getResourceId(R.styleable.ScreenlockSliderBar_targetTexture, R.drawable.jog_tab_target_green));


        if (!isSlidingFromLeft)
        {
            originSliderFactor = 1.0f - originSliderFactor;
            targetSliderFactor = 1.0f - targetSliderFactor;
        }

        typedArray.recycle();
    }


    // Protected and Private Methods
    // =============================

    @Override
    public void onFinishInflate()
    {
        // onTouch returns true for every event, so MOVE and UP keep arriving after DOWN.
        setOnTouchListener(this);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setDimensionData();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed on layout too, because the final width and height may differ from the
        // measured ones.
        setDimensionData();
    }

    private void setDimensionData()
    {
        sliderAspectRatio = (float) slider.getWidth() / slider.getHeight();

        factorFromOriginToSliderHead = getHeight() * sliderAspectRatio * 0.5f / getWidth();
        sliderHeadWidth = (int) (getHeight() * sliderAspectRatio);
    }

    public void setScreenlockSliderTriggerHandler(ScreenlockSliderTriggerHandler screenlockSliderTriggerHandler)
    {
        this.screenlockSliderTriggerHandler = screenlockSliderTriggerHandler;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean cancelTouch = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            float currentFactor = event.getX() / getWidth();
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // A drag starts only when DOWN lands on the head; with factor 0.09375 and origin
                // 0.125 that means x/width is between 0.03125 and 0.21875.
                if (Math.abs(currentFactor - originSliderFactor) < factorFromOriginToSliderHead)
                    touchIsActive = true;
            }
            else if (touchIsActive && event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Leaving the view vertically ends the drag without triggering.
                if (event.getY() < 0 || event.getY() > getHeight())
                    cancelTouch = true;
                else
                {
                    // Fires once the head's leading edge reaches the target center; from the left
                    // with the numbers above, that happens at x/width >= 0.78125, i.e. x >= 312.5
                    // on a 400 px view. With no handler set, a drag only moves the head.
                    if (screenlockSliderTriggerHandler != null &&
                            ((isSlidingFromLeft && (currentFactor + factorFromOriginToSliderHead) >= targetSliderFactor) || (!isSlidingFromLeft && (currentFactor - factorFromOriginToSliderHead) <= targetSliderFactor)))
                    {
                        screenlockSliderTriggerHandler.handleSliderTriggered();
                        cancelTouch = true;
                    }
                }

            }

        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            cancelTouch = true;

        // A redraw is requested before the flag is cleared below, so a cancelled or triggered drag
        // is drawn with the head back at rest.
        if (touchIsActive)
        {
            touchPositionX = event.getX();

            invalidate();
        }

        if (cancelTouch)
            touchIsActive = false;

        return true;
    }

    @Override
    public void setVisibility(int visibility)
    {
        switch (visibility)
        {
            // Hiding the view drops any drag in progress so it cannot resume when shown again.
            case View.INVISIBLE:
            case View.GONE:
                touchIsActive = false;
                break;
        }

        super.setVisibility(visibility);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Draw target
        int targetPositionX = (int) (getWidth() * targetSliderFactor);
        // The target is drawn at its bitmap's own size, centered on the target point; integer
        // halving can trim odd sizes by a pixel.
        temporaryRect.set(targetPositionX - target.getWidth() / 2, getHeight() / 2 - target.getHeight() / 2, targetPositionX + target.getWidth() / 2, getHeight() / 2 + target.getHeight() / 2);
        canvas.drawBitmap(target, null, temporaryRect, null);


        int sliderOriginPositionX;
        if (touchIsActive)
            sliderOriginPositionX = (int) touchPositionX;
        else
            sliderOriginPositionX = (int) (originSliderFactor * getWidth());

        // Draw stretched part of the bar
        if (isSlidingFromLeft)
        {
            // The trail runs from the left edge to the head's trailing edge; the mirrored case
            // runs from the head to the right edge.
            temporaryRect.set(0, 0, sliderOriginPositionX - sliderHeadWidth / 2, getHeight());
            canvas.drawBitmap(sliderStretchingArea, null, temporaryRect, null);
        }
        else
        {
            temporaryRect.set(sliderOriginPositionX + sliderHeadWidth / 2, 0, getWidth(), getHeight());
            canvas.drawBitmap(sliderStretchingArea, null, temporaryRect, null);
        }


        // Draw slider head
        temporaryRect.set(sliderOriginPositionX - sliderHeadWidth / 2, 0, sliderOriginPositionX + sliderHeadWidth / 2, getHeight());
        // The head is drawn last so it covers the trail and the target.
        canvas.drawBitmap(slider, null, temporaryRect, null);
    }

    // Inner and Anonymous Classes
    // ===========================

    public interface ScreenlockSliderTriggerHandler
    {
        /**
         * Called from onTouch at most once per drag, because the drag is ended right after.
         */
        public void handleSliderTriggered();
    }
}
