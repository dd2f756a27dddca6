package com.allaza.AGEphone.Activity.UserInterface.QuickInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;

/**
 * Full-screen, transparent dialog fragment with a single quick info box centred on the display.
 * All sizes come from the display dimensions, and layout is driven by hand with explicit measure
 * and layout passes.
 */
public class QuickInfoIntroductionDialog extends DialogFragment {
    // Constants
    private static final String LOG_TAG = "QuickInfoIntroductionDialog";

    // Members
    private QuickInfoView quickInfoView;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Fragments need a no-argument constructor so the framework can recreate them. A recreated
     * instance has no dismiss listener.
     */
    public QuickInfoIntroductionDialog() {
        // Empty default constructor
    }

    public QuickInfoIntroductionDialog(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = super.getActivity();

        // Grab the screen display dimension
        //noinspection deprecation
        int displayWidth = UserInterface.getDisplayWidth();
        //noinspection deprecation
        int displayHeight = UserInterface.getDisplayHeight();

        // Setup the layout
        FrameLayout containerLayout = new FrameLayout(context);

        // Setup the quick info box (where we draw our content into)
        int boxLeft = (int) (displayWidth * 0.1f); // Leave 10% of the display width free on each side of the screen
        // Example: displayWidth 1080 gives left 108 and right 972.
        int boxRight = (int) (displayWidth * 0.9f);
        Rect boxPosition = new Rect(boxLeft, 0, boxRight, displayHeight);

        // Place the target (which has a fixed size and is outside our actual view) in the middle of the view
        Point targetPosition = new Point(boxPosition.centerX(), boxPosition.centerY());

        // Setup according QuickInfoView
        int targetCornerSize = Math.min(boxPosition.centerX(), boxPosition.centerY()) / 24 * 2;
        // The integer division by 24 and then times 2 always makes the corner size even. Example:
        // a 1080x1920 display gives centre (540, 960), min 540, 540/24 = 22, so corner 44 and side
        // 88.
        int sideLength = 2 * targetCornerSize;

        quickInfoView = new QuickInfoView(context, boxPosition, targetPosition, targetCornerSize, sideLength);

        // Create our one and only content view
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Add a text view into the content layout
        TextView textView = new TextView(context);
        String introductionText;
        if (UpgradeManager.isFirstProgramStart()){
            introductionText = "New functionality was added with the current upgrade. To point out some of that to you info boxes like this one will be shown. " +
                    "\nYou can click on these boxes to close them. If you are not interested in such information at all you can also trigger a check box " +
                    "and we will not bother you anymore afterwards.";
        }
        else{
            introductionText = "Welcome to AGEphone. \nTo point out important functionality info boxes like this one will be shown to you. " +
                    "\nYou can click on these boxes to close them. If you are not interested in such information at all you can also trigger a check box " +
                    "and we will not bother you anymore afterwards.";
        }

        textView.setText(introductionText);
        textView.setTextColor(Color.WHITE);
        // Example: a corner size of 44 gives a text size of 33.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetCornerSize * 0.75f);

        // Add the text view into the content layout
        contentLayout.addView(textView);

        // Add a check box into the content layout
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText("I do not need that");
        checkBox.setTextColor(Color.WHITE);
        StateListDrawable customCheckBoxButtonDrawable = new StateListDrawable();
        customCheckBoxButtonDrawable.addState(new int[] { android.R.attr.state_checked }, context.getResources().getDrawable(android.R.drawable.checkbox_on_background));
        customCheckBoxButtonDrawable.addState(StateSet.WILD_CARD, context.getResources().getDrawable(android.R.drawable.checkbox_off_background));
        checkBox.setButtonDrawable(customCheckBoxButtonDrawable);
        int checkBoxLeftPadding = customCheckBoxButtonDrawable.getIntrinsicWidth() + targetCornerSize / 2;
        checkBox.setPadding(checkBoxLeftPadding, 0, 0, 0);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 0.75f);
        checkBox.setSingleLine();

        // The row height equals the checkbox image height, so the text lines up with the image.
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, customCheckBoxButtonDrawable.getIntrinsicHeight());
        textViewLayoutParams.gravity = Gravity.CENTER;

        // Add the check box into the content layout
        contentLayout.addView(checkBox, textViewLayoutParams);

        // Add the content view into the quick info view
        quickInfoView.addView(contentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Update layout of all sub components of our overall layout based on our current box position for being able to ask the quick info view about its box size needs
        quickInfoView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY));
        // This first pass gives updateBoxPosition() measured children, from which the quick info
        // view can work out its content rect.
        quickInfoView.layout(0, 0, displayWidth, displayHeight);
        quickInfoView.updateBoxPosition(boxPosition);

        // Update layout of all sub components of our overall layout based on the new box position update in the quick info view
        // The measuring and layout of all components has to be done twice in order for the content view to be able to get the dimensions of the updated quick info view.
        quickInfoView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY));
        quickInfoView.layout(0, 0, displayWidth, displayHeight);

        // If the content is smaller than the content area of the box, the box is reduced to fit the content
        if (contentLayout.getWidth() < quickInfoView.getContentRect().width() || contentLayout.getHeight() < quickInfoView.getContentRect().height()){
            // The box shrinks evenly around its centre. Example: content rect width 700 and
            // content width 500 give 200, so each side moves in by 100. If only one dimension is
            // smaller, the other difference is zero or negative, and that axis keeps its size or
            // grows.
            Rect newBoxPosition = new Rect(boxPosition);
            int additionalWidth = quickInfoView.getContentRect().width() - contentLayout.getWidth();
            newBoxPosition.right -= additionalWidth / 2;
            newBoxPosition.left += additionalWidth / 2;
            int additionalHeight = quickInfoView.getContentRect().height() - contentLayout.getHeight();
            newBoxPosition.bottom -= additionalHeight / 2;
            newBoxPosition.top += additionalHeight / 2;
            boxPosition = newBoxPosition;
            quickInfoView.updateBoxPosition(boxPosition);
        }

        // In order to avoid clipping because of a too small view size the quick info view will be placed with a size based on the animation zoom size
        SipTypes.PerformanceMode performanceMode = SipTypes.PerformanceMode.readCurrentPerformanceMode();
        // Rectangle the size of the box, centred on the target.
        Rect neededPositionAndSize = new Rect(targetPosition.x - boxPosition.width() / 2, targetPosition.y - boxPosition.height() / 2,
                targetPosition.x + boxPosition.width() / 2, targetPosition.y + boxPosition.height() / 2);
        float animationZoomSize = performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE ? 1.1f : 1f;
        // Example: width 900 in high performance mode gives (900 * 0.1 * 0.5) + 3 = 48 on each
        // side. Otherwise the zoom is 1 and only the 3 pixel margin remains.
        int additionalHalfWidth = (int)((neededPositionAndSize.width() * (animationZoomSize - 1f)) * 0.5f) + 3; // Three extra pixels of margin
        int additionalHalfHeight = (int)((neededPositionAndSize.height() * (animationZoomSize - 1f)) * 0.5f) + 3; // Three extra pixels of margin
        neededPositionAndSize.left -= additionalHalfWidth;
        neededPositionAndSize.right += additionalHalfWidth;
        neededPositionAndSize.top -= additionalHalfHeight;
        neededPositionAndSize.bottom += additionalHalfHeight;

        RelativeLayout.LayoutParams quickInfoViewLayoutParams = new RelativeLayout.LayoutParams(neededPositionAndSize.width(), neededPositionAndSize.height());
        quickInfoViewLayoutParams.leftMargin = neededPositionAndSize.left;
        quickInfoViewLayoutParams.topMargin = neededPositionAndSize.top;
        // The enlarged rect can extend past the display edge, so the right and bottom margins are
        // clamped at zero.
        quickInfoViewLayoutParams.rightMargin = Math.max(0, displayWidth - neededPositionAndSize.right);
        quickInfoViewLayoutParams.bottomMargin = Math.max(0, displayHeight - neededPositionAndSize.bottom);
        containerLayout.addView(quickInfoView, quickInfoViewLayoutParams	);

        // Convert the box and the target from display coordinates into the quick info view's own
        // coordinates by subtracting its offset.
        Rect adjustedBoxPosition = new Rect(boxPosition.left - neededPositionAndSize.left, boxPosition.top - neededPositionAndSize.top, boxPosition.right - neededPositionAndSize.left, boxPosition.bottom - neededPositionAndSize.top);
        Point adjustedTargetPosition = new Point(targetPosition.x - neededPositionAndSize.left, targetPosition.y - neededPositionAndSize.top);

        containerLayout.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY));
        containerLayout.layout(0, 0, displayWidth, displayHeight);
        // The box and target change after the first container pass, so the second pass below is
        // needed to apply them.
        quickInfoView.updateBoxPositionAndTarget(adjustedBoxPosition, adjustedTargetPosition);

        // Update the layout pass so all properties are consistent
        containerLayout.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY));
        containerLayout.layout(0, 0, displayWidth, displayHeight);

        quickInfoView.prepareForDrawing(true, true, true);

        // Enable the prepared quick info view
        quickInfoView.finishInitialization(false, new QuickInfoView.QuickInfoViewOnClickListener() {
            @Override
            public void onQuickInfoWasClicked(QuickInfoView quickInfoView) {
                QuickInfoIntroductionDialog.this.dismiss();
            }
        });

        // Start animation if possible
        if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE){
            quickInfoView.initializeAnimation(adjustedBoxPosition, QuickInfoManager.HorizontalDisplacementType.INSIDE, QuickInfoManager.VerticalDisplacementType.INSIDE, animationZoomSize);
            quickInfoView.startAnimation(GlobalClassAccess.getCallManager().isCallActive());
        }

        // Make the dialog background transparent and only take note of click on the displayed view
        super.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        super.getDialog().setCanceledOnTouchOutside(true);

        return containerLayout;
    }

    /**
     * Order matters: stop the animation, drop the view reference, notify the optional listener,
     * then let the fragment finish dismissing.
     */
    @Override
    public void onDismiss(DialogInterface dialog){
        // Manually clean up the animation of the quick info view
        SipTypes.PerformanceMode performanceMode = SipTypes.PerformanceMode.readCurrentPerformanceMode();
        if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE){
            quickInfoView.clearAnimation();
        }

        quickInfoView = null;

        if (onDismissListener != null){
            onDismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    /**
     * Convenience entry point. The listener is passed through the constructor, so it is lost if
     * the fragment is recreated.
     */
    public static void show(FragmentActivity fragmentActivity, DialogInterface.OnDismissListener onDismissListener){
        // Show the dialog fragment
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        new QuickInfoIntroductionDialog(onDismissListener).show(fragmentManager, "fragment_quick_info_introduction_dialog");
    }
}
