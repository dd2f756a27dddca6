/*
 * Shows an image that spins while the view is visible, either by stepping a rotation matrix on
 * delayed posts or by running an infinite RotateAnimation. The constructor reads the settings from
 * styled attributes. onFinishInflate prepares the chosen mode and registers a global layout
 * listener, and each layout pass then starts or stops the spinning depending on whether the view
 * is shown. In stepwise mode run() reposts itself until stopAnimation sets a flag that the next
 * tick honours, and the two flags keep a single post chain alive.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.InflateException;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.allaza.AGEphoneLibraryBase.R;

public class ProgressIndicator extends ImageView implements Runnable, ViewTreeObserver.OnGlobalLayoutListener {

    private static final int DEFAULT_ROTATE_STEPS = 12;
    private static final int DEFAULT_ROTATE_DURATION = 1250;

    private Matrix rotationMatrix = new Matrix();
    private RotateAnimation rotateAnimationOrNull = null;

    boolean useStepwiseAnimation = true;
    private int rotationAnimationStepCount = DEFAULT_ROTATE_STEPS;
    private int rotationAnimationDuration  = DEFAULT_ROTATE_DURATION;
    /**
     * The default is 1250 / 12 = 104 ms per step by integer division; onFinishInflate recomputes
     * it from the attribute values.
     */
    private int rotationAnimationStepDuration = DEFAULT_ROTATE_DURATION / DEFAULT_ROTATE_STEPS;

    private boolean isAnimationRunning = false;
    /**
     * A stop request that the next run() tick consumes in stepwise mode.
     */
    private boolean stopAnimation = false;
    /**
     * The current step, from 0 to stepCount - 1, reset to 0 when the stepwise loop ends.
     */
    int rotationStepCount = 0;

    /**
     * This constructor reads no attributes, so every setting keeps its default.
     */
    public ProgressIndicator(Context context) {
        super(context);
    }

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressIndicator);
        useStepwiseAnimation = attributes.getBoolean(R.styleable.ProgressIndicator_useStepwiseAnimation, true);
        rotationAnimationStepCount = attributes.getInt(R.styleable.ProgressIndicator_animationStepCount, DEFAULT_ROTATE_STEPS);
        rotationAnimationDuration = attributes.getInt(R.styleable.ProgressIndicator_animationDurationInMS, DEFAULT_ROTATE_DURATION);
        attributes.recycle();
    }

    @Override
    public void onFinishInflate() {
        if (this.useStepwiseAnimation) {
            // A zero count would make the integer division below throw, so inflation fails here
            // with a clearer message.
            if (this.rotationAnimationStepCount <= 0) {
                throw new InflateException("Rotation animation step count has to be a positive value");
            }
            this.rotationAnimationStepDuration = this.rotationAnimationDuration / this.rotationAnimationStepCount;
        } else {
            this.rotateAnimationOrNull =
                    new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
            this.rotateAnimationOrNull.setDuration(this.rotationAnimationDuration);
            this.rotateAnimationOrNull.setRepeatCount(Animation.INFINITE);
            this.rotateAnimationOrNull.setInterpolator(new Interpolator() {

                @Override
                public float getInterpolation(float input) {
                    // Quantizes progress to the fixed 12 steps whatever the step-count attribute
                    // says. For example, input 0.26 becomes floor(3.12) / 12 = 0.25, a 90°
                    // position.
                    return FloatMath.floor(input * DEFAULT_ROTATE_STEPS) / DEFAULT_ROTATE_STEPS;
                }
            });
        }

        // The layout listener is registered only here, so spinning is driven by layout passes
        // after inflation.
        super.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void startAnimation() {
        // With a stop pending, clearing the flag lets the existing post chain keep running, so no
        // second chain is posted.
        if (this.isAnimationRunning) {
            if (this.stopAnimation) {
                this.stopAnimation = false;
            }

            // then its restarted
            return;
        }

        this.isAnimationRunning = true;
        this.stopAnimation = false;

        if (this.useStepwiseAnimation) {

            // step the rotation via delayed posts on the UI thread
            super.postDelayed(this, this.rotationAnimationStepDuration);
        } else {

            super.setAnimation(this.rotateAnimationOrNull);
        }
    }

    private void stopAnimation() {
        // In stepwise mode this only flags the stop; the loop ends on the next run() call, and
        // isAnimationRunning stays true until then.
        this.stopAnimation = true;

        if (!this.useStepwiseAnimation) {
            setAnimation(null);
            this.isAnimationRunning = false;
            this.stopAnimation = false;
        }
    }

    // Runnable based implementation
    @Override
    public void run() {
        if (this.stopAnimation) {
            this.isAnimationRunning = false;
            this.stopAnimation = false;
            this.rotationStepCount = 0;

            return;
        }

        // The fraction of a full turn: with 12 steps, step 3 gives 3/12 = 0.25, which becomes 90°
        // about the view's centre.
        float currentRotation =
                ((float) (this.rotationStepCount % this.rotationAnimationStepCount) / (float) (this.rotationAnimationStepCount));

        // The image matrix takes effect only under ScaleType.MATRIX.
        super.setScaleType(ScaleType.MATRIX);

        this.rotationMatrix.reset();
        this.rotationMatrix.postRotate(currentRotation * 360, super.getWidth() * 0.5f, super.getHeight() * 0.5f);
        super.setImageMatrix(this.rotationMatrix);

        this.rotationStepCount += 1;

        // Wrapping keeps the counter within one turn's steps; the modulo above then gives the same
        // value.
        if (this.rotationStepCount >= this.rotationAnimationStepCount) {
            this.rotationStepCount -= this.rotationAnimationStepCount;
        }

        super.postDelayed(this, this.rotationAnimationStepDuration);
    }

    // start or stop animation on visibility change
    @Override
    public void onGlobalLayout() {
        // isShown also requires the view to be attached and every ancestor to be visible, so a
        // hidden parent stops the spinning too.
        if (super.getVisibility() == ProgressIndicator.VISIBLE && super.isShown()) {
            if (!this.isAnimationRunning) {
                startAnimation();
            }
        } else {
            if (this.isAnimationRunning) {
                stopAnimation();
            }
        }
    }
}
