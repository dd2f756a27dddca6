package com.allaza.AGEphone.Activity.UserInterface.LogManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Row view for one log file. Its layout must contain the checkbox, name and size views looked up
 * in onFinishInflate.
 */
public class LogManagerItemView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final String LOG_TAG = "LogManagerItemView";

    /**
     * The item data object.
     */
    private LogManagerItemData itemData = new LogManagerItemData();

    private CheckBox checkbox;

    private TextView name;
    private TextView size;

    private OnLogManagerItemSelectionChangedListener listener = null;

    public interface OnLogManagerItemSelectionChangedListener
    {
        void onLogManagerItemSelectionChanged();
    }

    /**
     * Constructor.
     * @param context is the application context.
     */
    public LogManagerItemView(final Context context)
    {
        super(context);
    }

    /**
     * Constructor.
     * @param context is the application context.
     * @param attrs are attributes specified in XML.
     */
    public LogManagerItemView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * This method is called after the layout is inflated.
     */
    public void onFinishInflate()
    {
        // These views are resolved once after inflation; calling initialize before this point
        // would hit null fields.
        checkbox = (CheckBox) UserInterface.findSubViewWithAssertion(this, R.id.logManagerItemCheckbox);
        name = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.logManagerItemDate);
        size = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.logManagerItemSize);

        // The listener is attached permanently, so setChecked inside initialize also calls back
        // when a recycled row's state differs.
        checkbox.setOnCheckedChangeListener(this);
        setOnClickListener(this);
    }

    public void initialize(final LogManagerItemData logManagerItemData, final OnLogManagerItemSelectionChangedListener logManagerItemSelectionChangedListener)
    {
        listener = logManagerItemSelectionChangedListener;

        // Must be assigned before setChecked below. Otherwise the callback would write the new
        // row's state into the previously bound item.
        itemData = logManagerItemData;

        name.setText(itemData.getName());
        size.setText(itemData.getSize());
        checkbox.setChecked(itemData.isChecked());
    }

    /**
     * Called when the item view is clicked.
     * @param v The view that was clicked.
     */
    public void onClick(final View v)
    {
        ManagedLog.v(LOG_TAG, "Item %s was clicked.", itemData.getName());
        // A click opens the activity's context menu for this row instead of toggling the checkbox.
        showContextMenu();
    }

    /**
     * Called when the item view checked state changes.
     * @param buttonView is the check box.
     * @param isChecked flag indicating whether the check box is checked.
     */
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // Writes straight into the shared data object, so the adapter's list always holds the
        // current selection.
        itemData.setChecked(isChecked);

        if(listener != null)
        {
            listener.onLogManagerItemSelectionChanged();
        }
    }
}
