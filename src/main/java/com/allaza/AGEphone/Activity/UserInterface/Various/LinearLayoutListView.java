/*
 * Shows an Adapter's items as direct children of this linear layout. setAdapter moves the data set
 * observer to the new adapter and fills the layout at once. Each later change notification
 * rebuilds all children, passing the previous children back to getView as convert views.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearLayoutListView extends CustomLinearLayout
{
    private static final String LOG_TAG = "LinearLayoutListView";
    private Adapter adapter;
    private Observer observer = new Observer();

    public LinearLayoutListView(Context context)
    {
        super(context);
    }

    public LinearLayoutListView(Context context,
                                AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The observer is detached from the previous adapter first, so that adapter's changes stop
     * rebuilding this layout.
     */
    public void setAdapter(Adapter adapter)
    {
        if (this.adapter != null)
        {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    private class Observer extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            // Old children are copied out before removeAllViews because they are reused by
            // position. With 3 old children and 5 items, items 0 to 2 get a view to reuse and
            // items 3 and 4 get null. Old views beyond the item count are dropped.
            List<View> oldViews = new ArrayList<View>(getChildCount());
            for (int i = 0; i < getChildCount(); i++)
            {
                oldViews.add(getChildAt(i));
            }

            removeAllViews();
            // reuse the previous child views as convert views
            Iterator<View> iter = oldViews.iterator();
            for (int i = 0; i < adapter.getCount(); i++)
            {
                View view = null;
                if (iter.hasNext())
                {
                    view = iter.next();
                }
                addView(adapter.getView(i, view, LinearLayoutListView.this));
            }

            super.onChanged();
        }

        @Override
        public void onInvalidated()
        {
            // Invalidation empties the layout; it is refilled on the next onChanged.
            removeAllViews();
            super.onInvalidated();
        }
    }
}
