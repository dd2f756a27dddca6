/*
 * A FrameLayout that forces itself to a fixed width-to-height ratio, given as a constructor
 * argument or through XML as a float ratio or as separate width and height integers. onMeasure
 * fits the largest box of that ratio inside the offered sizes, using the full height unless the
 * width derived from it is too wide. It then measures its children with exact specs for that box.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.widget.FrameLayout;

import com.allaza.AGEphoneLibraryBase.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * Width divided by height; for example, 1.5 means 3 wide for every 2 high.
     */
    private float aspectRatio = 1.0f;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, float aspectRatio) {
        super(context);

        this.aspectRatio = aspectRatio;
    }

    public FixedAspectRatioFrameLayout(Context context, int aspectRatioWidth, int aspectRatioHeight) {
        super(context);

        // For example, 16 and 9 give about 1.78. A height of zero makes the ratio infinite or NaN.
        this.aspectRatio = ((float) aspectRatioWidth) / ((float) aspectRatioHeight);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);

        try {
            if (arr.hasValue(R.styleable.FixedAspectRatioFrameLayout_aspectRatio)) {
                // A float ratio takes precedence; the width and height pair is used only when both
                // are present.
                aspectRatio = arr.getFloat(R.styleable.FixedAspectRatioFrameLayout_aspectRatio, 4f);
            } else if (arr.hasValue(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth) &&
                    arr.hasValue(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight)) {

                int aspectRatioWidth = arr.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
                int aspectRatioHeight = arr.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);

                aspectRatio = ((float) aspectRatioWidth) / ((float) aspectRatioHeight);
            } else {
                // With neither form given, inflation fails; the finally block still recycles the
                // array.
                throw new InflateException("You have to provide the aspect ratio for this component");
            }
        } finally {
            arr.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are read; the measure modes are ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int newWidth;
        int newHeight;

        newWidth = (int) (height * aspectRatio);
        // For example, width 300, height 400 and ratio 1.5 give a derived width of 600, which is
        // too wide, so the height becomes 200 and the width 300. A width of 0 keeps the width
        // derived from the height.
        if (newWidth > width && width > 0) {
            // the width derived from the height does not fit, so derive the height from the width instead
            newHeight = (int) (width / aspectRatio);
            newWidth = width;
        } else {
            newHeight = height;
        }

        // EXACTLY makes the frame and its children take precisely the computed box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

}
