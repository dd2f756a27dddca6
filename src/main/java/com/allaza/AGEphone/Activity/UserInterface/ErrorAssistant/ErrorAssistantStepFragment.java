package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.ViewGroupShowingOverflowIndicationOnDisplayClip;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphoneLibraryBase.R;

public abstract class ErrorAssistantStepFragment extends ErrorAssistantFragment {

    private static final String LOG_TAG = "ErrorAssistantStepFragment";

    protected void setArguments(ErrorAssistantHistory history) {
        setArguments(new Bundle(), history);
    }

    protected void setArguments(Bundle args, ErrorAssistantHistory history) {
        // onCreate reads the history back under this same key.
        args.putParcelable("ErrorAssistantHistory", history);
        super.setArguments(args);
    }

    private ErrorAssistantHistory history;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = super.getArguments();
        Parcelable historyParcelable = arguments.getParcelable("ErrorAssistantHistory");

        // A missing or wrongly typed history is logged as a warning and replaced by an empty one,
        // so getHistory never returns null once onCreate has run.
        if (historyParcelable != null && historyParcelable instanceof ErrorAssistantHistory) {
            history = (ErrorAssistantHistory) historyParcelable;
        } else {
            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Error assistant history is not accessible");
            history = new ErrorAssistantHistory();
        }
    }

    protected ErrorAssistantHistory getHistory() {
        return history;
    }

    /**
     * Intermediate view that allows dynamic sizing between primary and secondary content to make sure the buttons are always visible.
     */
    public static class ErrorAssistantContentView extends LinearLayout {

        private static String LOG_MODULE = "ErrorAssistantContentView";

        // resources ids overrides
        private int primaryHeadlineGroupResourceId = 0;
        private int primaryContentGroupResourceId = 0;
        private int secondaryHeadlineGroupResourceId = 0;
        private int secondaryContentGroupResourceId = 0;
        private int buttonGroupResourceId = 0;

        // custom resources
        private ViewGroup primaryHeadlineGroup;
        private ViewGroupShowingOverflowIndicationOnDisplayClip primaryContentGroup;
        private ViewGroup secondaryHeadlineGroupOrNull;
        private ViewGroupShowingOverflowIndicationOnDisplayClip secondaryContentGroupOrNull;
        private ViewGroup buttonGroup;

        /**
         * Stays true through passes where the content fits, and turns false after the first
         * overflowing pass. Only that first pass scrolls the parent, so later relayouts keep the
         * user's scroll position.
         */
        boolean isInitialMeasure = true;

        /**
         * Creates new instance for use from within code.
         *
         * @param context
         */
        public ErrorAssistantContentView(Context context) {
            super(context);

            // set default resources ids
            this.primaryHeadlineGroupResourceId = R.id.errorDescriptionHeadlineLayout;
            this.primaryContentGroupResourceId = R.id.errorDescriptionContentLayout;
            this.secondaryHeadlineGroupResourceId = R.id.suggestionHeadlineLayout;
            this.secondaryContentGroupResourceId = R.id.suggestionContentLayout;
            this.buttonGroupResourceId = R.id.buttonsLayout;
        }

        /**
         * Initializes instance created from XML.
         *
         * @param context
         * @param attrs
         * @see View.onFinishInflate
         */
        public ErrorAssistantContentView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // if used within XML -> override default resources ids by custom ids
            TypedArray resourceOverrideTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ErrorAssistantContentView);
            primaryHeadlineGroupResourceId = resourceOverrideTypedArray.getResourceId(R.styleable.ErrorAssistantContentView_primaryHeadline, primaryHeadlineGroupResourceId);
            primaryContentGroupResourceId = resourceOverrideTypedArray.getResourceId(R.styleable.ErrorAssistantContentView_primaryContent, primaryContentGroupResourceId);
            secondaryHeadlineGroupResourceId = resourceOverrideTypedArray.getResourceId(R.styleable.ErrorAssistantContentView_secondaryHeadline, secondaryHeadlineGroupResourceId);
            secondaryContentGroupResourceId = resourceOverrideTypedArray.getResourceId(R.styleable.ErrorAssistantContentView_secondaryContent, secondaryContentGroupResourceId);
            buttonGroupResourceId = resourceOverrideTypedArray.getResourceId(R.styleable.ErrorAssistantContentView_buttons, buttonGroupResourceId);

            resourceOverrideTypedArray.recycle();
        }

        @Override
        public void onFinishInflate() {
            super.onFinishInflate();
            // get relevant references from XML
            primaryHeadlineGroup = (ViewGroup) UserInterface.findSubViewWithAssertion(ErrorAssistantContentView.this, primaryHeadlineGroupResourceId);
            primaryContentGroup = (ViewGroupShowingOverflowIndicationOnDisplayClip) UserInterface.findSubViewWithAssertion(ErrorAssistantContentView.this, primaryContentGroupResourceId);
            if (secondaryHeadlineGroupResourceId != 0) {
                secondaryHeadlineGroupOrNull = (ViewGroup) UserInterface.findSubViewWithAssertion(ErrorAssistantContentView.this, secondaryHeadlineGroupResourceId);
            }
            if (secondaryContentGroupResourceId != 0) {
                secondaryContentGroupOrNull = (ViewGroupShowingOverflowIndicationOnDisplayClip) UserInterface.findSubViewWithAssertion(ErrorAssistantContentView.this, secondaryContentGroupResourceId);
            }
            buttonGroup = (ViewGroup) UserInterface.findSubViewWithAssertion(ErrorAssistantContentView.this, buttonGroupResourceId);
        }

        public void expandAllLayouts() {
            this.primaryContentGroup.unclipLayoutIfApplicable();
            if (this.secondaryContentGroupOrNull != null)
                this.secondaryContentGroupOrNull.unclipLayoutIfApplicable();
            requestLayout();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int allowedHeightSizeByParent = MeasureSpec.getSize(heightMeasureSpec);
            // A parent such as a ScrollView may pass a size of 0. The parent's last measured
            // height is then used as the budget.
            if (allowedHeightSizeByParent <= 0) {
                allowedHeightSizeByParent = ((View) super.getParent()).getMeasuredHeight();
            }

            // Measures the children unconstrained first to learn the natural height, which is then
            // compared with the budget.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(allowedHeightSizeByParent, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // When the content fits, the spare height becomes the minimum height of the lowest
            // content group, then everything is measured again so the view fills the parent.
            // Example: budget 800, measured 650, secondary at 300 gives a new minimum of 450.
            if (super.getMeasuredHeight() <= allowedHeightSizeByParent) {
                int additionalSpace = allowedHeightSizeByParent - super.getMeasuredHeight();

                // give remaining space to the lowest hierarchy content view
                ViewGroupShowingOverflowIndicationOnDisplayClip contentToUseGroup;
                if (this.secondaryContentGroupOrNull != null)
                    contentToUseGroup = this.secondaryContentGroupOrNull;
                else
                    contentToUseGroup = this.primaryContentGroup;

                int heightForContentToUseGroup = contentToUseGroup.getMeasuredHeight() + additionalSpace;
                contentToUseGroup.setMinimumHeight(heightForContentToUseGroup);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                int remainingHeight = allowedHeightSizeByParent;

                // buttons take policy: they are more worth than the content
                // although the button layout is not our direct child, make sure it might become as large its actual size
                buttonGroup.setMinimumHeight(buttonGroup.getMeasuredHeight());
                remainingHeight -= buttonGroup.getMeasuredHeight();

                // headlines take policy: they are more worth than the content
                if (secondaryHeadlineGroupOrNull != null) {
                    remainingHeight -= secondaryHeadlineGroupOrNull.getMeasuredHeight();
                }
                remainingHeight -= primaryHeadlineGroup.getMeasuredHeight();

                // subtract all minimum space requirements of content sections
                remainingHeight -= primaryContentGroup.getMinimumHeight();
                if (secondaryContentGroupOrNull != null) {
                    remainingHeight -= secondaryContentGroupOrNull.getMinimumHeight();
                }

                // take policy #2: flexible content sections (primary and secondary) have to take updated layout size if possible
                if (secondaryContentGroupOrNull != null) {
                    // first determine how much space the secondary content needs
                    remainingHeight += secondaryContentGroupOrNull.getMinimumHeight();

                    // don't optimize space of view if its unclipped
                    if (!primaryContentGroup.hasUserUsedUnclipButton() && !secondaryContentGroupOrNull.hasUserUsedUnclipButton()) {
                        // during clipping give secondary content always as much as needed since it has the lowest priority
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST);
                        // If either group was unclipped by the user, its earlier unconstrained
                        // measurement is kept.
                        secondaryContentGroupOrNull.measure(widthMeasureSpec, heightMeasureSpec);
                    }

                    remainingHeight -= secondaryContentGroupOrNull.getMeasuredHeight();
                }

                // The primary is measured again against the space that is left, with or without
                // a secondary group.
                // determine how much space the primary content needs
                remainingHeight += primaryContentGroup.getMinimumHeight();

                // don't optimize space of view if its unclipped
                if (!primaryContentGroup.hasUserUsedUnclipButton()) {
                    // give primary content the remaining space, but at least its minimum space if the secondary content is unclipped
                    if (secondaryContentGroupOrNull != null && secondaryContentGroupOrNull.hasUserUsedUnclipButton() && remainingHeight < primaryContentGroup.getMinimumHeight()) {
                        // With the secondary unclipped, the primary still gets its minimum
                        // height even when the budget is smaller. This can drive
                        // remainingHeight negative.
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(primaryContentGroup.getMinimumHeight(), MeasureSpec.AT_MOST);
                    } else {
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST);
                    }
                    primaryContentGroup.measure(widthMeasureSpec, heightMeasureSpec);
                }

                remainingHeight -= primaryContentGroup.getMeasuredHeight();

                // inform parent about required space
                super.setMeasuredDimension(super.getMeasuredWidth(), allowedHeightSizeByParent - remainingHeight);

                // on the initial measurement scroll the parent by the overflowing height
                if (remainingHeight < 0 && isInitialMeasure) {
                    ((ScrollView) super.getParent()).scrollTo(0, -remainingHeight);
                }

                isInitialMeasure = false;
            }
        }
    }

    /**
     * Customized version of the normal scroll view.
     */
    public static class ErrorAssistantContentScrollView extends ScrollView {
        private static String LOG_MODULE = "ErrorAssistantContentScrollView";

        /**
         * Creates new instance for use from within code.
         *
         * @param context
         */
        public ErrorAssistantContentScrollView(Context context) {
            super(context);
        }

        /**
         * Initializes instance created from XML.
         *
         * @param context
         * @param attrs
         * @see View.onFinishInflate
         */
        public ErrorAssistantContentScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Initializes instance created from XML.
         *
         * @param context
         * @param attrs
         * @see View.onFinishInflate
         */
        public ErrorAssistantContentScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // override measurement of super class
            super.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
