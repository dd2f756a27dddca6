package com.allaza.AGEphone.Activity.UserInterface.QuickInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.lang.ref.WeakReference;

/**
 * "Popup" type interface element to display a helpful quick info to the user
 *
 */
public class QuickInfoView extends FrameLayout {

    /**
     * Identifier for logging
     */
    public static final String LOG_TAG = "QuickInfoView";

    /**
     * ID of the checkbox that might be contained in the QuickInfoView -- note: if the layout of a QuickInfoView is
     * defined customly, this ID needs to be assigned to the respective checkbox
     */
    static int CHECKBOX_ID = 500;

    /**
     * Interface element that we cannot use directly but only via an inflater from a layout resource is contained in
     * this element -- note: if the layout is changed, the respective layout needs to be checked for the ID to be
     * assigned to the checkbox!
     */
    private CheckBox checkBoxOrNull;

    /**
     * External listener which is informed about clicks on the QuickInfoView
     */
    private QuickInfoViewOnClickListener clickListener;

    /**
     * External listener for clicks on the QuickInfoView which is held via a weak reference so that the external class
     * is not prevented from beeing garbage collected just because it has registered its listener here
     */
    private WeakReference<QuickInfoViewOnClickListener> clickListenerReference;

    /**
     * Rectangle denoting the area of the content of the QuickInfoView
     */
    private Rect boxPosition;

    /**
     * Position that the link between the view and the (potentially not visible) target should point to
     */
    private Point targetPosition;

    /**
     * Length of the corners (and linking pieces between corners) of the box
     */
    private int cornerLength;

    /**
     * Thickness of the arrow element that links the box to the target
     */
    private int arrowThickness;

    /**
     * Rectangle denoting the area inside the frame/border of the box in which the content may be placed
     */
    private Rect contentRect;

    /**
     * Outline path of the box and link
     */
    private Path path;

    /**
     * Paint that is used for drawing the outline
     */
    private Paint paint;

    /**
     * Flag if the target is currently visible
     */
    private boolean isTargetVisible;

    /**
     * Animation of this view
     */
    private QuickInfoViewAnimation quickInfoViewAnimation;;

    /**
     * Default geometry: box (50,50,250,150), target (275,175) just past the bottom-right corner,
     * corner 20, arrow thickness 40.
     */
    public QuickInfoView(Context context) {

        super(context);

        boxPosition = new Rect(50, 50, 250, 150);
        targetPosition = new Point(275, 175);
        cornerLength = 20;
        arrowThickness = 40;
        contentRect = new Rect();
        path = new Path();
        paint = new Paint();
        isTargetVisible = true;
        quickInfoViewAnimation = null;
        checkBoxOrNull = null;

        initialize();
    }

    /**
     * rect and startPoint are copied. arrowLength becomes cornerLength, which sets both the corner
     * radius and the content inset; arrowWidth becomes arrowThickness.
     */
    public QuickInfoView(Context context, Rect rect, Point startPoint, int arrowLength, int arrowWidth) {

        super(context);

        boxPosition = new Rect(50, 50, 250, 150);
        targetPosition = new Point(275, 175);
        cornerLength = 20;
        arrowThickness = 40;
        contentRect = new Rect();
        path = new Path();
        paint = new Paint();
        isTargetVisible = true;
        quickInfoViewAnimation = null;
        checkBoxOrNull = null;

        boxPosition.set(rect);
        targetPosition.set(startPoint.x, startPoint.y);
        cornerLength = arrowLength;
        arrowThickness = arrowWidth;

        initialize();
    }

    public QuickInfoView(Context context, AttributeSet attrs) {

        super(context, attrs);

        boxPosition = new Rect(50, 50, 250, 150);
        targetPosition = new Point(275, 175);
        cornerLength = 20;
        arrowThickness = 40;
        contentRect = new Rect();
        path = new Path();
        paint = new Paint();
        isTargetVisible = true;
        quickInfoViewAnimation = null;
        checkBoxOrNull = null;

        initialize();
    }

    public QuickInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        boxPosition = new Rect(50, 50, 250, 150);
        targetPosition = new Point(275, 175);
        cornerLength = 20;
        arrowThickness = 40;
        contentRect = new Rect();
        path = new Path();
        paint = new Paint();
        isTargetVisible = true;
        quickInfoViewAnimation = null;

        initialize();
    }

    /**
     * Initialize the view
     */
    private void initialize() {
        // must do this in order for onDraw to be called:
        super.setWillNotDraw(false);

        // Path and content rect are built from the defaults straight away, so the view can draw
        // before any position update.
        updatePath(isTargetVisible);

        updateContentRect();
    }

    /**
     * Finalize initialization of the view: Find CheckBox and register Click-Listener
     * @param usesCheckBox
     * @param clickListener
     */
    public void finishInitialization(boolean usesCheckBox, QuickInfoViewOnClickListener clickListener) {
        // The checkbox is looked up by CHECKBOX_ID among this view's descendants, so the content
        // must be added before this call. If no view has that ID, the checkbox is left unused; if
        // the view with that ID is not a CheckBox, the cast throws ClassCastException.
        if (usesCheckBox) {
            checkBoxOrNull = (CheckBox) super.findViewById(CHECKBOX_ID);
        }

        setOnClickListener(clickListener);
    }

    /**
     * Initialize the quick info view animation
     */
    public void initializeAnimation(Rect boxPosition, QuickInfoManager.HorizontalDisplacementType triggeringViewHorizontalDisplacementType, QuickInfoManager.VerticalDisplacementType triggeringViewVerticalDisplacementType, float maximumScalingFactor) {
        this.quickInfoViewAnimation = new QuickInfoViewAnimation(true, boxPosition, triggeringViewHorizontalDisplacementType, triggeringViewVerticalDisplacementType, maximumScalingFactor);
    }

    /**
     * Update the position of the box, keeping the current target position
     * @param boxPosition
     */
    public void updateBoxPosition(Rect boxPosition) {
        updateBoxPositionAndTarget(boxPosition, this.targetPosition);
    }

    /**
     * Update any position values that depend on the box position & target position
     * @param boxPosition
     * @param targetPosition
     */
    public void updateBoxPositionAndTarget(Rect boxPosition, Point targetPosition) {
        // Values are copied, so later changes to the caller's objects do not move the view. The
        // path is not rebuilt here; call updatePath() or prepareForDrawing() afterwards.
        this.boxPosition.set(boxPosition);
        this.targetPosition.set(targetPosition.x, targetPosition.y);

        updateContentRect();
    }

    /**
     * Call following methods:
     * - updatePath
     * - setDrawingCacheEnabled
     */
    public void prepareForDrawing(boolean isTargetVisible, boolean usesDrawingCaches, boolean isContentStatic) {

        updatePath(isTargetVisible);

        super.setDrawingCacheEnabled(usesDrawingCaches);
    }

    /**
     * Update the outline shape of the view (the position and shape of box and arrow)
     *
     * (Needs to be called if the box or target has been updated or the isTargetVisible value changed)
     * @param currentlyIsTargetVisible
     */
    public void updatePath(boolean currentlyIsTargetVisible) {

        // remember visibility of target:
        this.isTargetVisible = currentlyIsTargetVisible;

        ManagedLog.iTagged(LOG_TAG, "QuickInfoView", "updatePath()");

        path.reset();

        // The outline is traced clockwise on screen, starting on the right edge just below the
        // top-right corner: down the right side, around the bottom-right corner, leftwards along
        // the bottom, around the bottom-left corner, up the left side, around the top-left corner,
        // rightwards along the top, and around the top-right corner. Each side or corner either
        // draws its normal edge or detours to the target, so these eight steps must keep this
        // order.
        path.moveTo(boxPosition.right, boxPosition.top + cornerLength);

        // A side arrow is drawn only when the target lies beyond that side and within its vertical
        // span. The arrow snaps to one of three bands. With the defaults (top 50, bottom 150,
        // corner 20, thickness 40) the bands are y in (50, 90], (90, 110] and (110, 150].
        if (targetPosition.x > boxPosition.right) {
            // In the top band the arrow leaves from the end of the corner and its base runs down
            // the full thickness. With the defaults the base spans y 70 to 110 whatever the
            // target's y.
            if (targetPosition.y > boxPosition.top && targetPosition.y <= (boxPosition.top + cornerLength + arrowThickness / 2)) {
                // show arrow to target point:
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.right, boxPosition.top + cornerLength + arrowThickness);
            }
            else if (targetPosition.y > boxPosition.top + cornerLength + arrowThickness / 2 && targetPosition.y <= boxPosition.bottom - cornerLength - arrowThickness / 2) {
                // show arrow to target point:
                path.lineTo(boxPosition.right, targetPosition.y - arrowThickness / 2);
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.right, targetPosition.y + arrowThickness / 2);
            }
            else if (targetPosition.y > boxPosition.bottom - cornerLength - arrowThickness / 2 && targetPosition.y <= boxPosition.bottom) {
                // show arrow to target point:
                path.lineTo(boxPosition.right , boxPosition.bottom - cornerLength - arrowThickness);
                path.lineTo(targetPosition.x, targetPosition.y);
            }
        }

        // A target diagonally past the corner replaces the corner arc with an arrow. With the
        // defaults and target (275, 175), the path runs to (250, 130), out to (275, 175) and back
        // to (230, 150), and no side arrow is drawn.
        if (targetPosition.x > boxPosition.right && targetPosition.y > boxPosition.bottom) {
            // show arrow to target point:
                path.lineTo(boxPosition.right, boxPosition.bottom - arrowThickness / 2);
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.right - arrowThickness / 2, boxPosition.bottom);
        } else {
            // draw bottom right corner:
            path.lineTo(boxPosition.right, boxPosition.bottom - cornerLength);
            // arcTo joins the arc to the current point with a straight line. Angles are in
            // degrees, clockwise on screen from the positive x axis, so 0 to 90 sweeps from the
            // right edge to the bottom edge of a circle of radius cornerLength.
            path.arcTo(new RectF(boxPosition.right - cornerLength * 2,
                            boxPosition.bottom - cornerLength * 2,
                            boxPosition.right,
                            boxPosition.bottom),
                    0,
                    90);
        }

        // The same banding applies along the bottom edge, tested on x: left end, middle and right
        // end. Integer division truncates, so an odd thickness such as 41 gives a half width of
        // 20.
        if (targetPosition.y > boxPosition.bottom) {
            if (targetPosition.x > boxPosition.right - cornerLength - arrowThickness / 2 && targetPosition.x <= boxPosition.right) {
                // show arrow to target point:
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.right - cornerLength - arrowThickness, boxPosition.bottom);
            }
            else if (targetPosition.x > boxPosition.left + cornerLength + arrowThickness / 2 && targetPosition.x <= boxPosition.right - cornerLength - arrowThickness / 2) {
                // show arrow to target point:
                if (this.isTargetVisible) {
                    // full width arrow
                    path.lineTo(targetPosition.x + arrowThickness / 2, boxPosition.bottom);
                    path.lineTo(targetPosition.x, targetPosition.y);
                    path.lineTo(targetPosition.x - arrowThickness / 2, boxPosition.bottom);
                }
                else {
                    // arrow is broken into small parts:

                    path.lineTo(targetPosition.x + arrowThickness / 4, boxPosition.bottom);

                    // When the target is hidden, the arrow is drawn at quarter width and notched
                    // at the halfway point between edge and target. For example, bottom 150,
                    // target y 250 and thickness 40 give a halfway y of 200 and notches 10 px
                    // either side of the target x.
                    path.lineTo(targetPosition.x, boxPosition.bottom + (targetPosition.y - boxPosition.bottom) / 2);
                    path.lineTo(targetPosition.x + arrowThickness / 4, boxPosition.bottom + (targetPosition.y - boxPosition.bottom) / 2);
                    path.lineTo(targetPosition.x, targetPosition.y);
                    path.lineTo(targetPosition.x - arrowThickness / 4, boxPosition.bottom + (targetPosition.y - boxPosition.bottom) / 2);
                    path.lineTo(targetPosition.x, boxPosition.bottom + (targetPosition.y - boxPosition.bottom) / 2);

                    path.lineTo(targetPosition.x - arrowThickness / 4, boxPosition.bottom);
                }
            }
            else if (targetPosition.x > boxPosition.left && targetPosition.x <= boxPosition.left + cornerLength + arrowThickness / 2) {
                // show arrow to target point:
                path.lineTo(boxPosition.left + cornerLength + arrowThickness, boxPosition.bottom);
                path.lineTo(targetPosition.x, targetPosition.y);
            }
        }

        if (targetPosition.x <= boxPosition.left && targetPosition.y > boxPosition.bottom) {
            // show arrow to target point:
            path.lineTo(boxPosition.left + arrowThickness / 2, boxPosition.bottom);
            path.lineTo(targetPosition.x, targetPosition.y);
            path.lineTo(boxPosition.left, boxPosition.bottom - arrowThickness / 2);
        } else {
            // draw bottom left corner:
            path.lineTo(boxPosition.left + cornerLength, boxPosition.bottom);
            path.arcTo(new RectF(boxPosition.left,
                            boxPosition.bottom - cornerLength * 2,
                            boxPosition.left + cornerLength * 2,
                            boxPosition.bottom),
                    90,
                    90);
        }

        if (targetPosition.x <= boxPosition.left) {
            if (targetPosition.y > boxPosition.top && targetPosition.y <= boxPosition.top + cornerLength + arrowThickness / 2) {
                // show arrow to target point:
                path.lineTo(boxPosition.left, boxPosition.top + cornerLength + arrowThickness);
                path.lineTo(targetPosition.x, targetPosition.y);
            }
            else if (targetPosition.y > boxPosition.top + cornerLength + arrowThickness / 2 && targetPosition.y <= boxPosition.bottom - cornerLength - arrowThickness / 2) {
                // show arrow to target point:
                path.lineTo(boxPosition.left, targetPosition.y + arrowThickness / 2);
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.left, targetPosition.y - arrowThickness / 2);
            }
            else if (targetPosition.y > boxPosition.bottom - cornerLength - arrowThickness / 2 && targetPosition.y <= boxPosition.bottom) {
                // show arrow to target point:
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.left, boxPosition.bottom - cornerLength - arrowThickness);
            }
        }

        if (targetPosition.x <= boxPosition.left && targetPosition.y <= boxPosition.top) {
            // show arrow to target point:
            path.lineTo(boxPosition.left, boxPosition.top + arrowThickness / 2);
            path.lineTo(targetPosition.x, targetPosition.y);
            path.lineTo(boxPosition.left + arrowThickness / 2, boxPosition.top);
        } else {
            // draw top left corner:
            path.lineTo(boxPosition.left, boxPosition.top + cornerLength);
            path.arcTo(new RectF(boxPosition.left,
                            boxPosition.top,
                            boxPosition.left + cornerLength * 2,
                            boxPosition.top + cornerLength * 2),
                    180,
                    90);
        }


        if (targetPosition.y <= boxPosition.top) {
            if (targetPosition.x > boxPosition.right - cornerLength - arrowThickness / 2 && targetPosition.x <= boxPosition.right) {
                // show arrow to target point:
                path.lineTo(boxPosition.right - cornerLength - arrowThickness, boxPosition.top);
                path.lineTo(targetPosition.x, targetPosition.y);
            }
            else if (targetPosition.x > boxPosition.left + cornerLength + arrowThickness / 2 && targetPosition.x <= boxPosition.right - cornerLength - arrowThickness / 2) {
                // show arrow to target point:

                if (this.isTargetVisible) {
                    // full width arrow:
                    path.lineTo(targetPosition.x - arrowThickness / 2, boxPosition.top);
                    path.lineTo(targetPosition.x, targetPosition.y);
                    path.lineTo(targetPosition.x + arrowThickness / 2, boxPosition.top);
                } else {
                    // This mirrors the hidden-target arrow below the box, with the halfway point
                    // measured upward from the top edge.
                    path.lineTo(targetPosition.x - arrowThickness / 4, boxPosition.top);
                    path.lineTo(targetPosition.x, boxPosition.top - (boxPosition.top - targetPosition.y) / 2);
                    path.lineTo(targetPosition.x - arrowThickness / 4, boxPosition.top - (boxPosition.top - targetPosition.y) / 2);
                    path.lineTo(targetPosition.x, targetPosition.y);
                    path.lineTo(targetPosition.x + arrowThickness / 4, boxPosition.top - (boxPosition.top - targetPosition.y) / 2);
                    path.lineTo(targetPosition.x, boxPosition.top - (boxPosition.top - targetPosition.y) / 2);
                    path.lineTo(targetPosition.x + arrowThickness / 4, boxPosition.top);
                }
            }
            else if (targetPosition.x > boxPosition.left && targetPosition.x <= boxPosition.left + cornerLength + arrowThickness / 2) {
                // show arrow to target point:
                path.lineTo(targetPosition.x, targetPosition.y);
                path.lineTo(boxPosition.left + cornerLength + arrowThickness, boxPosition.top);
            }
        }

        if (targetPosition.x > boxPosition.right && targetPosition.y <= boxPosition.top) {
            // show arrow to target point:
            path.lineTo(boxPosition.right - arrowThickness / 2, boxPosition.top);
            path.lineTo(targetPosition.x, targetPosition.y);
            path.lineTo(boxPosition.right, boxPosition.top + arrowThickness / 2);
        } else {
            // draw top right corner:
            path.lineTo(boxPosition.right - cornerLength, boxPosition.top);
            path.arcTo(new RectF(boxPosition.right - cornerLength * 2,
                            boxPosition.top,
                            boxPosition.right,
                            boxPosition.top + cornerLength * 2),
                    270,
                    90);
        }

        // close() adds the last segment back to the start point on the right edge.
        path.close();

        // make sure the element will be drawn:
        super.invalidate();
    }

    /**
     * Update the content rectangle that denotes the area inside the box border area in which contents may be displayed
     */
    private void updateContentRect() {
        // Content is inset by cornerLength on every side, so box (50,50,250,150) gives content
        // (70,70,230,130). The right and bottom paddings are measured from the view's current
        // width and height, which are 0 before the first layout, so they only match the box once
        // the view has a size and this runs again.
        contentRect.set(boxPosition.left + cornerLength, boxPosition.top + cornerLength, boxPosition.right - cornerLength, boxPosition.bottom - cornerLength);

        // set paddings accordingly:
        super.setPadding(contentRect.left,
                contentRect.top,
                super.getWidth() - contentRect.right,
                super.getHeight() - contentRect.bottom);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDraw(Canvas canvas) {

        if (DeviceInfo.supportsApiLevel(11))
            paint.setAlpha((int) (255.0f * super.getAlpha()));
        else
            paint.setAlpha(255);

        // Fill comes first, then stroke, so the 2 px light border lies on top of the dark
        // translucent fill. The shadow layer and anti-aliasing stay set on the paint for later
        // draws.
        paint.setColor(Color.argb(200, 50, 50, 50));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(Color.argb(255, 200, 200, 200));
        paint.setShadowLayer(1, 1, 1, Color.argb(255, 100, 100, 100));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        paint.setAntiAlias(true);

        canvas.drawPath(path, paint);

        // draw everything inside that should be drawn:
        super.onDraw(canvas);
    }

    /**
     * Set the external click listener for this QuickInfoView
     * @param clickListener
     */
    public void setOnClickListener(QuickInfoViewOnClickListener clickListener) {
        // Held strongly, which keeps the listener alive as long as this view; null removes it.
        this.clickListener = clickListener;
    }

    /**
     * Set the external click listener reference (via weak reference) for this QuickInfoView
     * @param clickListener
     */
    public void setOnClickListenerReference(QuickInfoViewOnClickListener clickListener) {
        // Null clears the weak listener. Otherwise only a weak reference is held, so the caller
        // must keep the listener reachable itself.
        if (clickListener == null)
            this.clickListenerReference = null;
        else
            this.clickListenerReference = new WeakReference<QuickInfoViewOnClickListener>(clickListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean eventWasHandled;

        // Only ACTION_DOWN inside the box rectangle is consumed. Touches on the arrow or outside
        // the box, and all later events of the gesture, go to FrameLayout. The checkbox setting is
        // written before any listener runs.
        if (event.getAction() == MotionEvent.ACTION_DOWN && boxPosition.contains((int) event.getX(), (int) event.getY())) {
            // if there is a checkbox, check whether it needs to be "disable quick info" and write new application settings in this case:
            if (checkBoxOrNull != null && checkBoxOrNull.isChecked())
                QuickInfoManager.userDoesNotWantToSeeFurtherQuickInfoItems(super.getContext());

            // The weak listener is called first, then the strong one; both fire if both are set.
            // Once the weak target has been collected, the reference is dropped.
            if (clickListenerReference != null) {
                QuickInfoView.QuickInfoViewOnClickListener clickListener = clickListenerReference.get();

                if (clickListener != null) {
                    if (clickListener != null)
                        clickListener.onQuickInfoWasClicked(this);
                }
                else {
                    // clear reference:
                    clickListenerReference = null;
                }
            }

            if (this.clickListener != null)
                this.clickListener.onQuickInfoWasClicked(this);

            // handled
            eventWasHandled = true;
        }
        else {
            // allow default handling:
            eventWasHandled = super.onTouchEvent(event);
        }

        return eventWasHandled;
    }

    /**
     * Get the rectangle inside the box border in which the contents of the quick info (e.g. text and checkbox) are
     * placed.
     * @return
     */
    public Rect getContentRect() {
        // Returns the internal instance; changing it alters the view's state without updating the
        // padding.
        return contentRect;
    }

    /**
     * Get the rectangle of the box of the quick info
     * @return
     */
    public Rect getBoxRect() {
        // Returns the internal instance; changing it without calling updatePath() leaves the
        // outline out of date.
        return boxPosition;
    }

    /**
     * Return value indicating whether the target of the quick info is currently visible
     * @return
     */
    public boolean isTargetVisible() {
        return this.isTargetVisible;
    }

    /**
     * Interface for a listener for click events on the QuickInfoView
     *
     */
    public interface QuickInfoViewOnClickListener {
        /**
         * Handle click on the QuickInfoView
         * @param quickInfoView
         */
        void onQuickInfoWasClicked(QuickInfoView quickInfoView);
    }

    /**
     * Direct calls always throw; use startAnimation(boolean), which builds the animation from the
     * stored model.
     */
    @Override
    public void startAnimation(Animation animation) {

        // disallow direct calls to startAnimation -- we need to use a combination of our very own variant and the parent call!
        throw new RuntimeException();
    }

    /**
     * Start the animation of the quick info view
     * @param onlyUseSimpleAnimation
     */
    public void startAnimation(boolean onlyUseSimpleAnimation) {
        // Without a prior initializeAnimation() call, the error is reported as a bug and a centred
        // model with factor 1.1 is used, so the animation can still start.
        if (quickInfoViewAnimation == null) {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.QUICK_INFO_VIEW_ANIMATION_INITIALIZATION_MISSING, ErrorManager.ErrorEventType.BUG, LOG_TAG, "Animation was not initialized");

            // prevent further exceptions if the issue is really occurring:
            quickInfoViewAnimation = new QuickInfoViewAnimation(getBoxRect(), QuickInfoManager.HorizontalDisplacementType.INSIDE, QuickInfoManager.VerticalDisplacementType.INSIDE, 1.1f);
        }

        // pulsate only if the full animation is wanted:
        quickInfoViewAnimation = new QuickInfoViewAnimation(quickInfoViewAnimation, true, !onlyUseSimpleAnimation);
        // Each start replaces the stored animation with a fresh copy that always fades in; the
        // simple variant drops the pulsing.
        super.startAnimation(quickInfoViewAnimation);
    }

    /**
     * Switch to "simple" animation style
     */
    public void switchToSimpleAnimation() {
        // Does nothing unless this view is currently running its own animation and that animation
        // is not fading out. The replacement has neither fade-in nor pulse.
        if (this.quickInfoViewAnimation == null || super.getAnimation() != quickInfoViewAnimation || this.quickInfoViewAnimation.isFadingOut)
            return;

        // clear animation:
        super.clearAnimation();

        this.quickInfoViewAnimation = new QuickInfoViewAnimation(quickInfoViewAnimation, false, false);
        super.startAnimation(this.quickInfoViewAnimation);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
    }

    /**
     * Start the fade out animation of the quick info view
     */
    public void startFadeOutAnimation(QuickInfoViewAnimation.QuickInfoViewFadedOutCallback quickInfoViewFadedOutCallback) {
        if (quickInfoViewAnimation != null) {

            if (quickInfoViewAnimation.fadeOutAnimation == null || (quickInfoViewAnimation.doesFadeIn && !quickInfoViewAnimation.doesPulsate)) {
                // if the animation does fade in, but does not pulsate, perform immediate switch (this can happen if the triggering view was not visible when the view
                // was drawn, but the triggering view became visible in the meantime):
                quickInfoViewAnimation = new QuickInfoViewAnimation(quickInfoViewAnimation, false, false);

                // clear animation:
                super.clearAnimation();
            }

            quickInfoViewAnimation.fadeOut(quickInfoViewFadedOutCallback);

            // A set that is already running keeps going with the fade-out appended; any other set
            // is restarted so the fade-out becomes visible.
            if (super.getAnimation() != quickInfoViewAnimation) {
                super.clearAnimation();

                super.startAnimation(quickInfoViewAnimation);
            }
        }
    }

    /**
     * An AnimationSet with an optional fade-in, an intro scale and an endlessly repeating
     * breathing scale, plus a fade-out that is prepared but added only on demand. Instances are
     * replaced rather than changed; the copy constructors carry over box, displacement types and
     * scaling factor.
     */
    static public class QuickInfoViewAnimation extends AnimationSet {

        public interface QuickInfoViewFadedOutCallback {
            public void onQuickInfoViewFadedOut();
        }

        private boolean isFadingOut = false;

        private boolean doesFadeIn = false;

        private boolean doesPulsate = false;

        private Rect boxPosition;

        private QuickInfoManager.HorizontalDisplacementType triggeringViewHorizontalDisplacementType;
        private QuickInfoManager.VerticalDisplacementType triggeringViewVerticalDisplacementType;

        private float maximumScalingFactor;

        private AlphaAnimation fadeOutAnimation;

        private QuickInfoViewFadedOutCallback fadedOutCallback = null;

        public QuickInfoViewAnimation(Rect quickInfoViewBox, QuickInfoManager.HorizontalDisplacementType triggeringViewHorizontalDisplacementType, QuickInfoManager.VerticalDisplacementType triggeringViewVerticalDisplacementType, float maximumScalingFactor) {
            super(true);

            initialize(false, quickInfoViewBox, triggeringViewHorizontalDisplacementType, triggeringViewVerticalDisplacementType, maximumScalingFactor, true, true);
        }

        /**
         * Create copy of the given animation
         * @param model
         */
        public QuickInfoViewAnimation(QuickInfoViewAnimation model) {
            super(true);

            // create copy of model -- above all including all stored animation settings:
            initialize(false, model.boxPosition, model.triggeringViewHorizontalDisplacementType, model.triggeringViewVerticalDisplacementType, model.maximumScalingFactor, true, true);
        }

        /**
         * Create copy of the given animation with the given fade in and pulsate options
         * @param model
         * @param doFadeIn
         * @param doPulsate
         */
        public QuickInfoViewAnimation(QuickInfoViewAnimation model, boolean doFadeIn, boolean doPulsate) {
            super(true);

            // create copy of model -- above all including all stored animation settings but not the fade in option and the pulsate option:
            initialize(false, model.boxPosition, model.triggeringViewHorizontalDisplacementType, model.triggeringViewVerticalDisplacementType, model.maximumScalingFactor, doFadeIn, doPulsate);
        }

        /**
         * With doOnlyStoreAnimationSettings true, the set holds no animations and no fade-out
         * animation, so such an instance serves only as the model for the copy constructors.
         */
        public QuickInfoViewAnimation(boolean doOnlyStoreAnimationSettings, Rect quickInfoViewBox, QuickInfoManager.HorizontalDisplacementType triggeringViewHorizontalDisplacementType, QuickInfoManager.VerticalDisplacementType triggeringViewVerticalDisplacementType, float maximumScalingFactor) {
            super(true);

            initialize(doOnlyStoreAnimationSettings, quickInfoViewBox, triggeringViewHorizontalDisplacementType, triggeringViewVerticalDisplacementType, maximumScalingFactor, true, true);
        }

        private void initialize(boolean doOnlyStoreAnimationSettings, Rect quickInfoViewBox, QuickInfoManager.HorizontalDisplacementType triggeringViewHorizontalDisplacementType, QuickInfoManager.VerticalDisplacementType triggeringViewVerticalDisplacementType, float maximumScalingFactor, boolean doFadeIn, boolean doPulsate) {

            // The box Rect is stored by reference, not copied, so later changes to it shift the
            // pivot of animations built from this model.
            this.boxPosition = quickInfoViewBox;
            this.triggeringViewHorizontalDisplacementType = triggeringViewHorizontalDisplacementType;
            this.triggeringViewVerticalDisplacementType = triggeringViewVerticalDisplacementType;
            this.maximumScalingFactor = maximumScalingFactor;

            if (doOnlyStoreAnimationSettings)
                return;

            this.doesFadeIn = doFadeIn;
            this.doesPulsate = doPulsate;

            if (doFadeIn) {
                // make view smoothly appear:
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
                fadeInAnimation.setDuration(500);

                super.addAnimation(fadeInAnimation);
            }

            if (doPulsate) {
                // show view with breathing effect:
                AnimationSet breathingAnimation = new AnimationSet(true);

                // determine pivot point for scaling:
                Point pivotPoint = new Point();

                // The pivot is in absolute view coordinates. LEFT, RIGHT, ABOVE and BELOW pin it
                // to that edge of the box, so the box grows away from the triggering view; every
                // other type uses the centre.
                switch (triggeringViewHorizontalDisplacementType) {
                    case LEFT:
                        pivotPoint.x = quickInfoViewBox.left;
                        break;

                    case RIGHT:
                        pivotPoint.x = quickInfoViewBox.right;
                        break;

                    default:
                        pivotPoint.x = quickInfoViewBox.centerX();
                        break;
                }

                switch (triggeringViewVerticalDisplacementType) {
                    case ABOVE:
                        pivotPoint.y = quickInfoViewBox.top;
                        break;

                    case BELOW:
                        pivotPoint.y = quickInfoViewBox.bottom;
                        break;

                    default:
                        pivotPoint.y = quickInfoViewBox.centerY();
                        break;
                }

                // Trigger once:
                ScaleAnimation breathingAnimationPart1 = new ScaleAnimation(0.0f, maximumScalingFactor, 0.0f, maximumScalingFactor, Animation.ABSOLUTE, pivotPoint.x, Animation.ABSOLUTE, pivotPoint.y);
                // The intro grows from nothing to maximumScalingFactor over 1000 ms, then part 2
                // scales by its inverse for 500 ms. Inside the set both scales multiply, so the
                // box settles at 1.0 (for example 1.1 × 1/1.1). maximumScalingFactor must
                // therefore be nonzero.
                breathingAnimationPart1.setDuration(1000);
                breathingAnimation.addAnimation(breathingAnimationPart1);

                ScaleAnimation breathingAnimationPart2 = new ScaleAnimation(1.0f, 1.0f / maximumScalingFactor, 1.0f, 1.0f / maximumScalingFactor, Animation.ABSOLUTE, pivotPoint.x, Animation.ABSOLUTE, pivotPoint.y);
                breathingAnimationPart2.setStartOffset(1000);
                breathingAnimationPart2.setDuration(500);
                breathingAnimation.addAnimation(breathingAnimationPart2);

                // exec the breathing animation including the filler pause:
                super.addAnimation(breathingAnimation);

                // delay after breathing ends:
                AnimationSet repeatingBreathingAnimation = new AnimationSet(true);
                // The repeating part starts after the 1500 ms intro, and its child adds its own
                // 2000 ms offset before the first grow.
                repeatingBreathingAnimation.setStartOffset(1500);

                // note: for the last part, repeat mode needs to be set directly, not via the animation set...
                ScaleAnimation repeatingBreathingAnimationPart1 = new ScaleAnimation(1.0f, maximumScalingFactor, 1.0f, maximumScalingFactor, Animation.ABSOLUTE, pivotPoint.x, Animation.ABSOLUTE, pivotPoint.y);
                repeatingBreathingAnimationPart1.setStartOffset(2000);
                repeatingBreathingAnimationPart1.setDuration(500);
                // With INFINITE repeats the set never ends on its own; it stops only when cleared
                // or replaced.
                repeatingBreathingAnimationPart1.setRepeatCount(Animation.INFINITE);
                repeatingBreathingAnimationPart1.setRepeatMode(Animation.REVERSE);

                repeatingBreathingAnimationPart1.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    // Toggling the offset on each repeat makes the grow half wait 2000 ms while
                    // the shrink half runs at once, giving a pause before each breath.
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // have pause between breathes:
                        if (animation.getStartOffset() > 0)
                            animation.setStartOffset(0);
                        else
                            animation.setStartOffset(2000);
                    }
                });

                repeatingBreathingAnimation.addAnimation(repeatingBreathingAnimationPart1);

                // (re)exec the breathing animation including the filler pause:
                super.addAnimation(repeatingBreathingAnimation);
            }

            // initialize the fade out animation as well:
            fadeOutAnimation = new AlphaAnimation(1f, 0f);
            // The fade-out is built here but joins the set only when fadeOut() is called.
            fadeOutAnimation.setDuration(500);
        }

        /**
         * Appends the fade-out to this set and marks it as fading out until it ends. The callback
         * may be null; it is called at most once per fadeOut() call and then dropped.
         */
        public void fadeOut(QuickInfoViewFadedOutCallback quickInfoViewFadedOutCallback) {
            this.fadedOutCallback = quickInfoViewFadedOutCallback;

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // isFadingOut is cleared before the callback runs, so the callback sees the
                    // animation as finished.
                    isFadingOut = false;

                    // inform callback about the fade out ending:
                    if (fadedOutCallback != null) {
                        fadedOutCallback.onQuickInfoViewFadedOut();
                        fadedOutCallback = null;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            isFadingOut = true;
            super.addAnimation(fadeOutAnimation);
        }
    }

}
