package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;

/**
 * The BulletListLayout provides a layout for the bullet list pattern used in some texts.
 *
 * This layout can be used in two different modes:
 * <ol>
 *     <li>The user specifies a layout that should be used to generate the bullet indication (bulletLayoutResourceId).</li>
 *     <li>The user specifies a simple drawable that should be used as bullet and the bullet list layout automatically generates imageviews with this drawable (bulletDrawableResourceId).</li>
 * </ol>
 *
 * Only one of both may be specified. If none is specified, a default bullet layout is used.
 *
 */
public class BulletListLayout extends ViewGroup {
    // <editor-fold desc="Static values and constants">
    /**
     * The bullet list layout that should be used if no other layout is specified by the user.
     */
    private static final int DEFAULT_BULLET_INDICATION_LAYOUT_RESOURCE_ID = R.layout.bullet_list_default_bullet;
    // </editor-fold>

    // <editor-fold desc="User-configurable properties">
    /**
     * The layout that should be used to render the bullets of each bullet list item.
     */
    private int bulletIndicationLayoutResourceId = 0;

    /**
     * The drawable that should be shown as bullet for each bullet list item
     */
    private int bulletIndicationDrawableResourceId = 0;
    // </editor-fold>

    // <editor-fold desc="Internal state variables">
    /**
     * The bullet views (generated from layout resource id or specified drawable resource id).
     */
    private LinkedList<View> bulletIndications = new LinkedList<View>();
    // </editor-fold>

    // <editor-fold desc="Constructors">
    public BulletListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public BulletListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the bullet attributes from the XML.
        initialize(context, attrs);
    }

    public BulletListLayout(Context context) {
        super(context);
        initialize(context, null);
    }

    private void initialize(Context context, AttributeSet attrs) {
        final TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.BulletListLayout);
        // Setting both bullet attributes is rejected with an InflateException.
        if (styleAttributes.hasValue(R.styleable.BulletListLayout_bulletLayoutResourceId) && styleAttributes.hasValue(R.styleable.BulletListLayout_bulletDrawableResourceId)) {
            throw new InflateException("Do not specify both bulletLayoutResourceId and bulletDrawableResourceId, only one is allowed!");
        } else if (styleAttributes.hasValue(R.styleable.BulletListLayout_bulletLayoutResourceId)) {
            this.bulletIndicationLayoutResourceId = styleAttributes.getResourceId(R.styleable.BulletListLayout_bulletLayoutResourceId, this.bulletIndicationLayoutResourceId);
        } else if (styleAttributes.hasValue(R.styleable.BulletListLayout_bulletDrawableResourceId)) {
            this.bulletIndicationDrawableResourceId = styleAttributes.getResourceId(R.styleable.BulletListLayout_bulletDrawableResourceId, this.bulletIndicationDrawableResourceId);
        }

        // If neither attribute is given, or a resource id resolves to 0, the default bullet layout
        // is used.
        if (this.bulletIndicationLayoutResourceId == 0 && this.bulletIndicationDrawableResourceId == 0) {
            this.bulletIndicationLayoutResourceId = DEFAULT_BULLET_INDICATION_LAYOUT_RESOURCE_ID;
        }

        // Recycled only after every attribute has been read.
        styleAttributes.recycle();
    }
    // </editor-fold>

    // <editor-fold desc="Measuring and layouting code">
    /**
     * The onMeasure method creates one bullet per child, measures each bullet and gives the corresponding child the
     * remaining width next to its bullet. Each line is as high as the higher one of bullet and child.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get width and height that this layout is allowed to use
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        ManagedLog.debugPrint("TEST", "width: %s", MeasureSpec.toString(widthMeasureSpec));
        ManagedLog.debugPrint("TEST", "height: %s", MeasureSpec.toString(heightMeasureSpec));

        // Unregister all bullet views from this layout
        for (View bulletIndication : this.bulletIndications) {
            // Bullets are removed first, so getChildCount() below counts only the real children.
            this.removeView(bulletIndication);
        }

        // Reuse previously created bullets and create new ones where needed
        LinkedList<View> unusedBulletIndications = new LinkedList<View>();
        // Earlier bullets are reused in order. Any left over beyond the current child count are
        // dropped.
        unusedBulletIndications.addAll(this.bulletIndications);

        this.bulletIndications.clear();
        int realChildrenCount = getChildCount();
        LayoutInflater layoutInflater = null;
        for (int childId = 0; childId < realChildrenCount; childId++) {
            View bulletIndication = unusedBulletIndications.pollFirst();
            if (bulletIndication == null) {
                // A nonzero drawable id means drawable mode; otherwise the layout id is inflated.
                if (this.bulletIndicationDrawableResourceId != 0) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageResource(this.bulletIndicationDrawableResourceId);
                    bulletIndication = imageView;
                } else {
                    if (layoutInflater == null) {
                        layoutInflater = LayoutInflater.from(this.getContext());
                    }
                    // Inflated without a parent; the addView below attaches it.
                    bulletIndication = layoutInflater.inflate(this.bulletIndicationLayoutResourceId, null, false);
                }
            }
            // Bullets are appended after all real children, so child i at index i pairs with
            // bullets.get(i). onLayout relies on this order.
            this.addView(bulletIndication);
            this.bulletIndications.add(bulletIndication);
        }

        // initialize variables that will be used during the loop (to measure the height of all measured lines)
        int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
        int heightPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Calculate important layouting values
        int widthSizeWithoutPadding = widthSize - widthPadding;
        int heightSizeWithoutPadding = heightSize - heightPadding;

        // Get the measure specs (width/height) that should be used for the bullet indications
        int bulletWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSizeWithoutPadding, MeasureSpec.AT_MOST);
        // Bullets receive the parent's height spec unchanged.
        int bulletHeightMeasureSpec = heightMeasureSpec;

        // Cache adopted measureSpec of inner content size
        int widthMeasureSpecForContent = widthMeasureSpec;

        // initialize variables that will be used during the loop (to measure the height of all measured lines)
        int maximumWidth = 0;
        int totalHeight = heightPadding;

        for (int childId = 0; childId < realChildrenCount; childId++) {
            // Get the current child and its bullet indication
            View child = getChildAt(childId);
            View bulletIndication = this.bulletIndications.get(childId);

            // Measure the bullet
            bulletIndication.measure(bulletWidthMeasureSpec, bulletHeightMeasureSpec);
            int bulletMeasuredWidth = bulletIndication.getMeasuredWidth();
            int bulletMeasuredHeight = bulletIndication.getMeasuredHeight();

            // Calculate the remaining width of this view (this will be passed aside the WidthMode to the child
            // now):
            int widthMeasureSpecForChild = Math.max(0, widthSizeWithoutPadding - bulletMeasuredWidth);
            widthMeasureSpecForContent = MeasureSpec.makeMeasureSpec(widthMeasureSpecForChild, widthMode);
            child.measure(widthMeasureSpecForContent, heightMeasureSpec);

            // The measured width is the widest line, padding included.
            maximumWidth = Math.max(maximumWidth, widthPadding + bulletMeasuredWidth + child.getMeasuredWidth());
            // Each line is as high as the taller of bullet and child. Lines add up from the
            // vertical padding. Example: bullet 16 and child 40 add 40.
            totalHeight += Math.max(bulletIndication.getMeasuredHeight(), child.getMeasuredHeight());
        }
        setMeasuredDimension(maximumWidth, totalHeight);
    }

    /**
     * Layouts every child of the ViewGroup so that its bullet is positioned at the left padding and the child
     * directly right of the bullet.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentHeight = getPaddingTop();

        // Only the real children are laid out together with their bullet indications
        int realChildrenCount = getChildCount() - this.bulletIndications.size();
        for (int childId = 0; childId < realChildrenCount; childId++) {
            View child = getChildAt(childId);
            View bulletIndication = this.bulletIndications.get(childId);

            int lineHeight = Math.max(bulletIndication.getMeasuredHeight(), child.getMeasuredHeight());

            // The bullet sits at the left padding and spans the full line height.
            bulletIndication.layout(this.getPaddingLeft(), currentHeight, this.getPaddingLeft() + bulletIndication.getMeasuredWidth(), currentHeight + lineHeight);
            // The child starts at the bullet's right edge and shares the line's top and height.
            child.layout(bulletIndication.getRight(), currentHeight, bulletIndication.getRight() + child.getMeasuredWidth(), currentHeight + lineHeight);

            currentHeight += lineHeight;
        }
    }
    // </editor-fold>
}
