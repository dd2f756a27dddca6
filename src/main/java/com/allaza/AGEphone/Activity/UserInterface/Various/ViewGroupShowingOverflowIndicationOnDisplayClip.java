/*
 * A FrameLayout that, when its parent limits its height, lets its children measure without that
 * limit and, if they need more room, shows an overflow indication across its bottom: an XML-given
 * layout or a default "..." button. A click on the group or the indication, or a touch down on the
 * group, unclips it for good: unclipLayoutIfApplicable sets a flag that makes onMeasure measure
 * normally with the indication hidden, and removes the listeners. The minimum height is set to the
 * indication's measured height, and getMinimumHeight returns the value stored by setMinimumHeight.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class ViewGroupShowingOverflowIndicationOnDisplayClip extends FrameLayout implements View.OnClickListener, View.OnTouchListener
{
    private static String LOG_MODULE = "ViewGroupShowingOverflowIndicationOnDisplayClip";

    private View overflowIndication;
    /**
     * 0 means no layout attribute was given, and onFinishInflate then builds the default button.
     */
    private int overflowIndicationResourceId = 0;
    /**
     * Set once by unclipLayoutIfApplicable and never reset, so the group stays unclipped for the
     * rest of its life.
     */
    private boolean userUsedUnclipButton = false;
    /**
     * Value returned by getMinimumHeight, kept in step by the setMinimumHeight override.
     */
    private int minHeight = 0;

    public ViewGroupShowingOverflowIndicationOnDisplayClip(Context context)
    {
        super(context);

        // An instance created in code is never inflated, so onFinishInflate is called here to add
        // the default indication, the resource id still being 0.
        onFinishInflate();
    }

    public ViewGroupShowingOverflowIndicationOnDisplayClip(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialize(context, attrs);
    }

    public ViewGroupShowingOverflowIndicationOnDisplayClip(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs)
    {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ViewGroupShowingOverflowIndicationOnDisplayClip);
        
        overflowIndicationResourceId = styledAttributes.getResourceId(R.styleable.ViewGroupShowingOverflowIndicationOnDisplayClip_overflowIndicationLayout, overflowIndicationResourceId);
        
        styledAttributes.recycle();
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        if (overflowIndicationResourceId != 0)
        {
            // an overflow indication layout was set in xml
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated without a parent; its layout params are supplied when it is added below.
            overflowIndication = layoutInflater.inflate(overflowIndicationResourceId, null);
        }
        else
        {
            // no layout was set, thus we use a "..." button by default
            Button button = new Button(getContext());
            
            button.setText("...");
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setTextColor(0xFFFFFFFF);
            button.setTypeface(null, Typeface.BOLD);
            
            button.setBackgroundResource(R.drawable.error_assistant_overflow_indication_background);
            
            overflowIndication = button;
        }

        FrameLayout.LayoutParams overflowIndicationLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Full width and pinned to the bottom, so the indication covers the lowest visible part of
        // the clipped content.
        overflowIndicationLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

        addView(overflowIndication, overflowIndicationLayoutParams);
        
        // need to determine the height of the overflow indication.
        overflowIndication.measure(MeasureSpec.makeMeasureSpec(UserInterface.getDisplayWidth(), MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(UserInterface.getDisplayHeight(), MeasureSpec.UNSPECIFIED));
        // The indication is measured unbounded against the display size to learn its height before
        // any layout, and that height becomes the minimum height so the group can always show it.
        setMinimumHeight(overflowIndication.getMeasuredHeight());

        // Touch and click on the whole group also unclip, not only a click on the indication
        // itself.
        setOnTouchListener(this);
        setOnClickListener(this);
        overflowIndication.setOnClickListener(this);
        
        ManagedLog.e(LOG_MODULE, "minimum height: %d", overflowIndication.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (!isInEditMode())
        {
            ManagedLog.e(LOG_MODULE, "onMeasure(%d, %s, %d, %s) %s", MeasureSpec.getSize(widthMeasureSpec), UserInterface.measureSpecModeToString(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec), UserInterface.measureSpecModeToString(heightMeasureSpec), getId() != View.NO_ID ? getContext().getResources().getResourceName(getId()) : "no id");
            ManagedLog.e(LOG_MODULE, "userUsedUnclipButton: %b", userUsedUnclipButton);
        }
        
        // After unclipping the indication stays hidden and the parent's spec is used as is.
        if (userUsedUnclipButton)
        {
            // user has pressed the unclip button and thus has decided to see all content. we treat this like there was no unclip button!

            // disable the overflow
            overflowIndication.setVisibility(View.GONE);

            // measure normally...
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // AT_MOST and EXACTLY share one path, since both give a height limit to compare
            // against.
            int allowedHeightModeByParent = MeasureSpec.getMode(heightMeasureSpec);

            switch (allowedHeightModeByParent)
            {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                {
                    ManagedLog.e(LOG_MODULE, "we allow the children to have any height but will cut them off and display the overflow indication if larger than allowed");

                    overflowIndication.setVisibility(View.GONE);

                    // need to measure in order to evaluate size
                    int allowedHeightSizeByParent = MeasureSpec.getSize(heightMeasureSpec);
                    // The parent's size is kept as a hint, but UNSPECIFIED lets the children
                    // report their full height.
                    int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(allowedHeightSizeByParent, MeasureSpec.UNSPECIFIED);

                    super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);

                    // need to compare our sizes.
                    int childrenMeasuredHeight = getMeasuredHeight();

                    // Example: the parent allows 300 and the children measure 450, so the
                    // indication is shown and the group is measured again with the original spec,
                    // staying within 300 with the indication at its bottom.
                    if (childrenMeasuredHeight > allowedHeightSizeByParent)
                    {
                        // the contained views do not fit into our hat, we need to show stuff
                        ManagedLog.e(LOG_MODULE, "showing overflow");
                        overflowIndication.setVisibility(View.VISIBLE);

                        // re-layout and re-measure:
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                    else
                    {
                        // the view fits into our hat, we need to have everything normal.
                        ManagedLog.e(LOG_MODULE, "view fits inside available space, not showing overflow");
                        overflowIndication.setVisibility(View.GONE);
                    }

                    break;
                }

                // UNSPECIFIED from the parent means any height fits, so nothing is ever clipped
                // and the indication stays hidden.
                default:
                {
                    ManagedLog.e(LOG_MODULE, "parent allows any height, no special treatment");

                    overflowIndication.setVisibility(View.GONE);

                    // the parent allows TO use INFINITE height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    break;
                }
            }
        }

        ManagedLog.e(LOG_MODULE, "measured height: %d", getMeasuredHeight());
    }

    @Override
    public void onClick(View v)
    {
        unclipLayoutIfApplicable();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a touch down unclips; returning false leaves the event to normal handling,
        // including the click listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            unclipLayoutIfApplicable();
        }
        
        return false;
    }

    /**
     * The flag makes the unclip and relayout happen once; the listeners are detached on every
     * call, also when it is called directly.
     */
    public void unclipLayoutIfApplicable()
    {
        if (!userUsedUnclipButton)
        {
            userUsedUnclipButton = true;
    
            overflowIndication.setVisibility(View.GONE);
            
            // refresh the view without the overflow indication
            requestLayout();
        }
        
        // untie from unclip layout triggered click events
        setOnTouchListener(null);
        setOnClickListener(null);
        overflowIndication.setOnClickListener(null);
    }

    public boolean hasUserUsedUnclipButton()
    {
        return userUsedUnclipButton;
    }
    
    @Override
    public void setMinimumHeight(int minHeight)
    {
        // Stored here so getMinimumHeight can return it.
        this.minHeight = minHeight;
        
        super.setMinimumHeight(minHeight);
    }
    
    @Override
    public int getMinimumHeight()
    {
        return minHeight;
    }
}
