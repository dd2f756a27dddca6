/*
 * A view flipper that builds one text item per non-empty string of a text array and flips between
 * them only while at least two such items exist. The constructor reads the array and an optional
 * item layout from XML attributes; onFinishInflate seeds the remembered flipping state from
 * auto-start and applies the array. setTextArray stores the array and posts one update message to
 * a main-thread handler, which rebuilds all child views in updateItemViews and then lets
 * updateFlipping start or stop flipping.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomViewFlipper;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class TextViewFlipper extends CustomViewFlipper
{
    private static final int MESSAGE_UPDATE_ITEM_VIEWS = 0;
    
    /**
     * -1 means no item layout attribute was given and the default item layout is inflated.
     */
    private int itemLayoutId = -1;
    /**
     * Starts empty so the flipper shows nothing and counts zero valid items until an array is set.
     */
    private CharSequence[] textArray = new String[] {};
    /**
     * Whether flipping should resume once two or more items exist again; it survives periods with
     * zero or one item, during which the flipper is stopped.
     */
    private boolean isFlippingPrevious = true;

    /**
     * Bound to the main looper so the view rebuild always runs on the main thread, whichever
     * thread calls setTextArray.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            updateItemViews();
        }
    };

    public TextViewFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_Activity_UserInterface_Various_TextViewFlipper);

        int textArrayId = styledAttributes.getResourceId(R.styleable.com_allaza_AGEphone_Activity_UserInterface_Various_TextViewFlipper_textArray, -1);
        // Without the attribute the empty default array is kept.
        if (textArrayId != -1)
        {
            textArray = StringFormatter.getStringArray(textArrayId);
        }

        itemLayoutId = styledAttributes.getResourceId(R.styleable.com_allaza_AGEphone_Activity_UserInterface_Various_TextViewFlipper_itemLayout, -1);
        
        styledAttributes.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // Before any array is shown, auto-start decides whether flipping begins once there are
        // enough items.
        isFlippingPrevious = isAutoStart();
        
        setTextArray(textArray);
    }

    public void setTextArray(CharSequence[] textArray)
    {
        // The state is only captured while more than one item is shown, because with fewer items
        // updateFlipping has stopped the flipper and isFlipping would read false. Example:
        // flipping with three items, then one item remembers true and stops; a later array of two
        // resumes flipping.
        if (getValidTextArrayLength() > 1)
        {
            // remember the current flipping state while more than one item is shown
            isFlippingPrevious = isFlipping();
        }
        
        this.textArray = textArray;

        // Several calls before the handler runs coalesce into one rebuild, which uses the array
        // stored last.
        if (!mainThreadHandler.hasMessages(MESSAGE_UPDATE_ITEM_VIEWS))
        {
            mainThreadHandler.sendEmptyMessage(MESSAGE_UPDATE_ITEM_VIEWS);
        }
    }

    private void updateItemViews()
    {
        // Every child is removed before the rebuild, so a null or all-empty array leaves the
        // flipper with no items.
        removeAllViewsInLayout();
        
        if (textArray != null)
        {
            for (CharSequence text : textArray)
            {
                // Null and empty entries get no view, matching the count in
                // getValidTextArrayLength.
                if (text == null || text.length() == 0)
                {
                    // there are empty text entries in the array...
                }
                else
                {
                    CustomTextView customTextView;
                    
                    if (itemLayoutId != -1)
                    {
                        // The item layout's root must be a CustomTextView, otherwise this cast
                        // throws ClassCastException.
                        customTextView = (CustomTextView) View.inflate(getContext(), itemLayoutId, null);
                    }
                    else
                    {
                        customTextView = (CustomTextView) View.inflate(getContext(), R.layout.view_text_flipper_item_default, null);
                    }
                    
                    customTextView.setText(text);
                    
                    addView(customTextView);
                }
            }
        }
        
        updateFlipping();
    }
    
    /**
     * Counts non-null, non-empty entries; 0 for a null array.
     */
    private int getValidTextArrayLength()
    {
        int validLength = 0;
        
        if (textArray != null)
        {
            for (CharSequence text : textArray)
            {
                if (text == null || text.length() == 0)
                {
                    // there are empty text entries in the array...
                }
                else
                {
                    validLength++;
                }
            }
        }
        
        return validLength;
    }

    /**
     * Example: three valid items and not flipping start flipping only if flipping was wanted
     * before; one valid item stops a running flipper.
     */
    private void updateFlipping()
    {
        if (getValidTextArrayLength() > 1)
        {
            if (!isFlipping())
            {
                // we have more than one item
                if (isFlippingPrevious)
                {
                    startFlipping();
                }
            }
        }
        else
        {
            if (isFlipping())
            {
                // stop flipping as we have less than two items
                stopFlipping();
            }
        }
    }
}
