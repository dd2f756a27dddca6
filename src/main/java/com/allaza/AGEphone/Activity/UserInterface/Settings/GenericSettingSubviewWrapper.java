package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;

/**
 * View wrapping multiple setting views creating a sub view named after the settingGroupName.
 */
public class GenericSettingSubviewWrapper extends SettingsSubView {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "GenericSubviewWrapper";

    /**
     * Custom sub view showing the header.
     */
    private ViewHeader viewHeader;

    /**
     * The settings group this view is representing.
     */
    private String settingGroupName;

    /**
     * Constructor.
     *
     * @param context Current context.
     */
    public GenericSettingSubviewWrapper(Context context) {
        super(context);
    }

    /**
     * The XML constructor requires settingGroupName because it becomes the header title. The
     * one-argument constructor leaves it null, and initialize passes that on unchanged.
     */
    public GenericSettingSubviewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.GenericSettingSubviewWrapper);

        this.settingGroupName =  attributeArray.getString(R.styleable.GenericSettingSubviewWrapper_settingGroupName);

        // A missing or empty attribute aborts construction with a RuntimeException.
        if (TextUtils.isEmpty(this.settingGroupName)) {
            throw new RuntimeException("GenericSettingSubviewWrapper must provide a settingGroupName attribute");
        }

        attributeArray.recycle();
    }

    @Override
    public void onFinishInflate() {

        // collect the children views which we should add later to our content
        LinkedList<View> childViews = new LinkedList<>();
        // Children are collected first because removeAllViews detaches them. Once detached, they
        // can be re-added under the content group without a parent conflict, in their original XML
        // order.
        for (int i = 0; i < super.getChildCount(); ++i) {
            View view = super.getChildAt(i);

            childViews.add(view);
        }

        // remove these views so we have a "clean" subview again
        super.removeAllViews();

        // inflate our layout
        LayoutManager.inflateLayout(R.layout.view_settings_generic_subview_wrapper, this);

        // fetch the content Linear layout and now add the collected views to it
        LinearLayout contentLinearLayout = (LinearLayout)UserInterface.findSubViewWithAssertion(this, R.id.GroupForContent);
        // The collected views go into GroupForContent of the wrapper layout, below the header that
        // layout supplies.
        for (View childView : childViews) {
            contentLinearLayout.addView(childView);
        }

        // set self to be a vertical linear layout
        super.setOrientation(LinearLayout.VERTICAL);
        // Runs after the hierarchy is rebuilt, so the base class sees the final children,
        // including the header looked up next.
        super.onFinishInflate();

        // Receive Views for fast access
        this.viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.ViewHeader);
    }

    /**
     * Initialize this view.
     *
     * @param context                     Application context.
     * @param buttonHandler               Button handler for header.
     * @param profileUniqueId             The unique identifier of the profile this view is initialized with.
     * @param additionalInitializationData Additional initialization data.
     */
    @Override
    public void initialize(final Context context,
                           ViewHeader.SettingsHeaderButtonHandlerInterface buttonHandler,
                           final ProfileUniqueIdentifier profileUniqueId,
                           Bundle additionalInitializationData) {

        // configure the view header
        this.viewHeader.updateHeader(this.settingGroupName, buttonHandler, true, true, profileUniqueId);

        // initialize base class
        super.initialize(context, buttonHandler, profileUniqueId, additionalInitializationData);
    }
}
