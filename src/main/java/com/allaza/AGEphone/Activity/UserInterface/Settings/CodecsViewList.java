package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipSettings.SipCodecSettings.Codec;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * List of codecs that the user reorders by dragging a floating bitmap copy of a row. A null
 * divider entry separates ranked codecs above it from unused ones below it. The constructor
 * creates the adapter and registers it as the first drag listener.
 */
public class CodecsViewList extends ListView {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "CodecsViewList";

    /**
     * Defines if the touch gesture for drag and drop is active.
     */
    private boolean isDragActive;

    /**
     * Adapter position of the dragged list item.
     */
    private int startPosition;

    /**
     * View of the dragged item.
     */
    private View dragView;

    /**
     * Height of the dragged view.
     */
    private int dragViewHeight;

    /**
     * Height of the dragged view divided by 2.
     */
    private int dragViewHalfHeight;

    /**
     * Offset between the touch position and the middle of the dragged item.
     */
    private int dragPointOffset;

    /**
     * Adapter end position when the touch gesture is stopped.
     */
    private int endPosition;

    /**
     * Adapter position of the last drop item destination.
     */
    private int draggedItemPosition;

    /**
     * Set to true if the drag-and-drop list fits on the screen.
     */
    private boolean areAllItemsVisible = false;

    /**
     * List of drag-and-drop listeners.
     */
    private Set<DragAndDropListListener> dragAndDropListeners;

    /**
     * Constructor.
     *
     * @param context Current context.
     * @param attrs   Additional parameters.
     */
    public CodecsViewList(Context context, AttributeSet attrs) {
        super(context, attrs);

        // create necessary members
        this.dragAndDropListeners = new HashSet<DragAndDropListListener>();

        // handle attributes
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.CodecsListView);
        // The dividerText attribute is required. Without it, inflation of the layout aborts with
        // an InflateException.
        String dividerText = attributesArray.getString(R.styleable.CodecsListView_dividerText);
        if (dividerText == null) {
            throw new InflateException("Divider text is not given");
        }
        attributesArray.recycle();

        // create adapter
        DragAndDropAdapter listAdapter = new DragAndDropAdapter(context, dividerText);
        // The adapter is also registered as a listener, so every drag callback reorders its
        // content directly. Callers can add more listeners through initialize().
        this.setAdapter(listAdapter);

        // add adapter to listeners
        this.addDragAndDropListListener(listAdapter);
    }

    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        // keep the scrollbar permanently visible
        super.setScrollbarFadingEnabled(false);
    }

    /**
     * Adds a drag and drop list listener.
     *
     * @param dragAndDropListener New listener.
     */
    public void addDragAndDropListListener(DragAndDropListListener dragAndDropListener) {
        // Listeners live in a HashSet. Adding the same listener twice has no effect, and the call
        // order between listeners, including the adapter, is unspecified.
        this.dragAndDropListeners.add(dragAndDropListener);
    }

    /**
     * Removes a drag and drop list listener.
     *
     * @param dragAndDropListener Listener to remove.
     */
    public void removeDragAndDropListListener(DragAndDropListListener dragAndDropListener) {
        this.dragAndDropListeners.remove(dragAndDropListener);
    }

    /**
     * Is called when the view is opened.
     */
    public void onViewOpen() {
    }

    /**
     * Dummy initialize function.
     *
     * @param context                   Application context.
     * @param dragAndDropListHandler    Drag and drop list handler.
     */
    public void initialize(Context context, DragAndDropListListener dragAndDropListHandler) {
        this.addDragAndDropListListener(dragAndDropListHandler);
    }

    /**
     * Is called when a motion event dispatched to this view.
     *
     * @param ev Motion event.
     * @return Returns true if the event will be consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retValue = false;

        if (super.isEnabled()) {
            // get motion event details
            int action = ev.getAction();
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            // When the list scrolls, only touches in the left three quarters start a drag, which
            // leaves the right edge for scrolling. For example, with a width of 400 a drag starts
            // only for x < 300.
            if (action == MotionEvent.ACTION_DOWN) {
                // drag is only possible if all items are visible or if the user touches the left three quarters of the view
                if ((this.areAllItemsVisible) || (x < getWidth() * 3 / 4)) {
                    this.isDragActive = true;
                }
            }

            //call super method if drag is not active or forward event to drag view
            if (!this.isDragActive) {
                retValue = super.onTouchEvent(ev);
            } else {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // determine start position which the user has touched
                        startPosition = pointToPosition(x, y);

                        // A touch between rows or below the last row yields INVALID_POSITION. The
                        // drag is dropped and the event is returned unconsumed.
                        if (startPosition == INVALID_POSITION) {
                            this.isDragActive = false;
                            return retValue;
                        } else {
                            // calculate offset between drag item and point
                            int firstPos = startPosition - getFirstVisiblePosition();
                            // Children are indexed from the first visible row. For example,
                            // adapter position 7 with first visible position 5 is child 2.
                            View child = getChildAt(firstPos);
                            dragViewHeight = child.getHeight();
                            dragViewHalfHeight = dragViewHeight / 2;
                            // rawY - y is the list's top on screen, so the offset turns list
                            // coordinates into screen coordinates. For example, with a row height
                            // of 80, rawY 500 and y 120, the offset is 40 - 380 = -340, and the
                            // window y becomes 120 + 340 = 460, half a row above the finger.
                            dragPointOffset = dragViewHalfHeight - (((int) ev.getRawY()) - y);

                            // start drag logic
                            startDrag(startPosition, x, y);
                            // An immediate drag() positions the floating view and notifies
                            // listeners before the first move event arrives.
                            drag(x, y);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // move drag view / change order of drag items
                        drag(x, y);
                        break;
                    // Every action other than down and move ends the drag, including ACTION_UP,
                    // ACTION_CANCEL and secondary pointer events.
                    default:
                        // the touch gesture is stopped, so the drag movement is performed if valid positions are given
                        this.isDragActive = false;
                        this.endPosition = pointToPosition(x, y);
                        if (this.endPosition == INVALID_POSITION) {
                            this.endPosition = this.draggedItemPosition;
                        }

                        stopDrag(this.startPosition - getFirstVisiblePosition());

                        // The floating view is removed in any case. A release outside any row
                        // drops at the last hovered position.
                        if ((this.startPosition != INVALID_POSITION) && (this.endPosition != INVALID_POSITION)) {
                            for (DragAndDropListListener listener : this.dragAndDropListeners) {
                                listener.onStopDrag(this.draggedItemPosition);
                            }
                            for (DragAndDropListListener listener : this.dragAndDropListeners) {
                                // onDrop receives the original start and the release position. The
                                // adapter content was already reordered step by step during
                                // onDrag.
                                listener.onDrop(this.startPosition, this.endPosition);
                            }
                        }

                        break;
                }

                // the event is consumed by this view
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * Is called when the view is laid out.
     *
     * @param changed Has layout has been changed.
     * @param l       Number of the left pixel.
     * @param t       Number of the top pixel.
     * @param r       Number of the right pixel.
     * @param b       Number of the bottom pixel.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            ListAdapter listAdapter = getAdapter();
            this.areAllItemsVisible = (listAdapter.getCount() <= super.getLastVisiblePosition());
        }
    }

    /**
     * Starts the drag of an item.
     *
     * @param position Adapter position of the drag and drop item.
     * @param x        X position of the drag event.
     * @param y        Y position of the drag event.
     */
    private void startDrag(int position, int x, int y) {
        // Clears any floating view left from an earlier gesture, so two overlay windows are never
        // attached at once.
        stopDrag(position);

        draggedItemPosition = position;

        //receive view of drag item
        View dragItem = getChildAt(position - getFirstVisiblePosition());
        dragItem.setDrawingCacheEnabled(true);
        // The rank is hidden before the row is drawn into the bitmap, so the floating copy shows
        // no rank number.
        dragItem.findViewById(R.id.CodecsListItemRank).setVisibility(View.INVISIBLE);

        //create bitmap of drag item
        int bitmapWidth = dragItem.getWidth();
        int bitmapHeight = dragItem.getHeight();
        // ARGB_8888 with a transparent fill keeps the area outside the rounded rectangle
        // see-through. The TRANSLUCENT window format preserves that alpha.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint innerPaint = new Paint();
        // Alpha 125 out of 255 gives a half-transparent grey backing. The row content is drawn on
        // top of it afterwards.
        innerPaint.setARGB(125, 175, 175, 175);

        Paint borderPaint = new Paint();
        borderPaint.setARGB(200, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);

        // create rounded rect
        RectF rect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        float radius = 10.0f;

        //draw bitmap
        canvas.drawRoundRect(rect, radius, radius, innerPaint);
        dragItem.draw(canvas);

        //set layout of the bitmap view
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
        windowLayout.gravity = Gravity.TOP;
        windowLayout.x = 0;
        windowLayout.y = y - dragPointOffset;
        windowLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowLayout.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE and NOT_FOCUSABLE let touches keep reaching the list below.
        // LAYOUT_IN_SCREEN and NO_LIMITS make y a screen coordinate, which matches the rawY-based
        // offset.
        windowLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowLayout.format = PixelFormat.TRANSLUCENT;
        windowLayout.windowAnimations = 0;

        //add the bitmap view to the window
        Context context = getContext();
        ImageView imageView = new ImageView(context);
        Helper.cleanupImageViewDrawable(imageView);
        imageView.setImageBitmap(bitmap);

        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        // Each addView here must be matched by removeView in stopDrag or cancelDrag. A non-null
        // dragView marks the window as attached.
        windowManager.addView(imageView, windowLayout);

        //store the drag bitmap view
        dragView = imageView;

        //hide rearranging items  and ranking
        dragItem.findViewById(R.id.CodecsListItemArrow).setVisibility(View.INVISIBLE);
        dragItem.findViewById(R.id.CodecsListItemRank).setVisibility(View.INVISIBLE);
        dragItem.findViewById(R.id.CodecsListItemCodecName).setVisibility(View.INVISIBLE);

        // Arrows are hidden on all rows currently on screen while dragging. stopDrag and
        // cancelDrag make them visible again.
        int allChildrenCount = getChildCount();

        for (int i = 0; i < allChildrenCount; i++) {
            View child = getChildAt(i);
            child.findViewById(R.id.CodecsListItemArrow).setVisibility(View.INVISIBLE);
        }

        // report to listeners
        for (DragAndDropListListener listener : this.dragAndDropListeners) {
            listener.onStartDrag(this.draggedItemPosition);
        }
    }

    /**
     * Moves the drag view if the position equals a list item. All listeners are called to change the Adapter.
     *
     * @param x X position of the drag event.
     * @param y Y position of the drag event.
     */
    private void drag(int x, int y) {
        //get layout of the drag view
        WindowManager.LayoutParams layoutParameters = (WindowManager.LayoutParams) dragView.getLayoutParams();

        //calculate the y-position of the view referencing to the middle
        int localY = Math.min(getHeight() - this.dragViewHeight, Math.max(0, y - this.dragViewHalfHeight)) + this.dragViewHalfHeight;

        //set y-position of the drag item depending of the y-position of the event/touch
        layoutParameters.y = localY - this.dragPointOffset;

        //update the view with the new layout
        WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
        // Requires dragView to be set by startDrag. ACTION_MOVE reaches drag() only after a
        // successful ACTION_DOWN.
        windowManager.updateViewLayout(dragView, layoutParameters);

        //receive the index of the hovered item
        int currentPosition = pointToPosition(x, y);
        // Outside any row the hovered position stays unchanged. Listeners then get equal
        // positions, and the adapter does nothing.
        if (currentPosition == INVALID_POSITION) {
            currentPosition = this.draggedItemPosition;
        }

        //update positions
        for (DragAndDropListListener listener : this.dragAndDropListeners) {
            // Listeners receive the previous and the new hovered position, and then the stored
            // position advances. Each call therefore describes only the step since the last event.
            listener.onDrag(this.draggedItemPosition, currentPosition);
        }

        draggedItemPosition = currentPosition;
    }

    /**
     * Stops the drag action and removes the view of the drag item.
     *
     * @param position Adapter position of the last drop item destination.
     */
    private void stopDrag(int position) {
        // The null check lets startDrag call this unconditionally when no floating view exists.
        if (dragView != null) {
            for (DragAndDropListListener listener : this.dragAndDropListeners) {
                listener.onStopDrag(position);
            }

            dragView.setVisibility(GONE);
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            windowManager.removeView(dragView);
            dragView = null;
        }

        // Arrow, rank and name are restored on every visible row, whether or not a floating view
        // was shown.
        int allChildrenCount = getChildCount();
        for(int i = 0; i < allChildrenCount; i++) {
            View child = getChildAt(i);
            child.findViewById(R.id.CodecsListItemArrow).setVisibility(View.VISIBLE);
            child.findViewById(R.id.CodecsListItemRank).setVisibility(View.VISIBLE);
            child.findViewById(R.id.CodecsListItemCodecName).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the drag action and moves the drag item back to the original position.
     */
    private void cancelDrag() {
        if (dragView != null) {
            // cancel dragging of the drag view
            int adapterStartPosition = this.startPosition - getFirstVisiblePosition();
            for (DragAndDropListListener listener : this.dragAndDropListeners) {
                listener.onCancelDrag(adapterStartPosition, this.draggedItemPosition);
            }

            // destroy the view manually
            dragView.setVisibility(GONE);
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            windowManager.removeView(dragView);
            dragView = null;
        }

        // Cleared so later touch events go back to ListView.
        this.isDragActive = false;

        // show the children again
        int allChildrenCount = getChildCount();
        for(int i = 0; i < allChildrenCount; i++) {
            View child = getChildAt(i);
            child.findViewById(R.id.CodecsListItemArrow).setVisibility(View.VISIBLE);
            child.findViewById(R.id.CodecsListItemRank).setVisibility(View.VISIBLE);
            child.findViewById(R.id.CodecsListItemCodecName).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Is called when enabling the whole codecs list.
     *
     * @param enabled Flag whether the view should be enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int allChildrenCount = getChildCount();
        for(int i = 0; i < allChildrenCount; i++) {
            View child = getChildAt(i);
            // When disabled, arrows are hidden, while rank and name are only switched to their
            // disabled state.
            child.findViewById(R.id.CodecsListItemArrow).setVisibility(enabled ? VISIBLE : INVISIBLE);
            child.findViewById(R.id.CodecsListItemRank).setEnabled(enabled);
            child.findViewById(R.id.CodecsListItemCodecName).setEnabled(enabled);
        }

        // cancel the drag-and-drop action if the view should be disabled
        if (!enabled && this.isDragActive) {
            cancelDrag();
        }
    }

    /**
     * Drag and drop list interface.
     */
    public interface DragAndDropListListener {
        public void onStartDrag(int position);
        public void onDrag(int startPosition, int currentPosition);
        public void onStopDrag(int lastPosition);
        public void onDrop(int startPosition, int endPosition);
        public void onCancelDrag(int startPosition, int lastPosition);
    }

    /**
     * View holder class for selecting codecs.
     */
    class ViewHolder {
        ImageView arrow;
        TextView rank;
        TextView name;
    }

    /**
     * Inner list adapter class.
     */
    public final class DragAndDropAdapter extends BaseAdapter implements DragAndDropListListener {

        // --- member variables ---

        /**
         * Inflater for creating views for this list
         */
        private LayoutInflater layoutInflater;
        /**
         * Ids of views for holding information of codecs
         */
        private int[] viewRessourceIds;
        /**
         * Layout for this list
         */
        private int layoutRessourceId;

        /**
         * List containing all needed information of codecs and the divider
         */
        private ArrayList<Codec> content;

        /**
         * Index of the divider
         */
        private int dividerIndex = -1;

        /**
         * Text of the divider
         */
        private String dividerText = "";

        /**
         * Array of views. These views are the list items
         */
        private ViewHolder[] views;

        /**
         * Stores the index of the previous dragged item
         */
        private int draggedItemIndex = -1;

        /**
         * Determines if a drag process is active.
         */
        private boolean dragIsActive = false;


        // --- functions ---

        /**
         * Constructor
         *
         * @param context      Context needed for inflater
         * @param dividerText  Text for the divider
         */
        public DragAndDropAdapter(final Context context, final String dividerText) {

            // set up the inflater and the ids of the item views
            this.layoutInflater = LayoutInflater.from(context);
            // Index order matters: getView reads 0 as the arrow, 1 as the rank and 2 as the name.
            this.viewRessourceIds = new int[3];
            this.viewRessourceIds[0] = R.id.CodecsListItemArrow;
            this.viewRessourceIds[1] = R.id.CodecsListItemRank;
            this.viewRessourceIds[2] = R.id.CodecsListItemCodecName;

            this.layoutRessourceId = R.layout.view_settings_codec_priorities_list_item;


            this.content = new ArrayList<>();

            // Empty until fillData. getCount is 0, so views is never indexed before then.
            this.views = new ViewHolder[0];

            this.dividerText = dividerText;
        }

        /**
         * Fills the list adapter with the given codecs
         *
         * @param availableCodecs   List with available codecs
         * @param unuaedCodecs      List with unused codecs
         */
        public void fillData(final List<Codec> availableCodecs, final List<Codec> unuaedCodecs) {

            // The content layout is: available codecs, a null divider, then unused codecs. For
            // example, 3 available and 2 unused give a size of 6, the divider at 3 and unused
            // codecs at 4 and 5. With no available codecs the divider sits at 0.
            this.content = new ArrayList<>();
            this.content.addAll(availableCodecs);
            this.dividerIndex = availableCodecs.size();
            this.content.add(null);
            this.content.addAll(unuaedCodecs);

            // Sized to the content, because getView writes views[position] for every position.
            this.views = new ViewHolder[this.content.size()];

            // update the list
            this.notifyDataSetChanged();
        }

        /**
         * Evaluates the list items as codecs. Of course, items below the divider are not handled as codecs.
         */
        public void evaluateData() {

            // reset all stored and new codec information
            List<Codec> availableCodecs = new LinkedList<>();

            // fill list of available codecs
            Iterator<Codec> iterator = this.content.iterator();
            Codec codec;
            for (int i = 0; i < this.content.size(); ++i) {
                if (i == this.dividerIndex) {
                    // we reached the divider
                    break;
                }

                codec = iterator.next();
                availableCodecs.add(codec);
            }
        }

        /**
         * Get view for the rows
         *
         * @param position      Position of the list item
         * @param convertView   View to be modified
         * @param parent        Parent view for the given view as convertview
         * @return              View for the row
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Recycled rows reuse the holder from their tag. The same holder can therefore be
            // stored under several positions in views, and only the last getView for it reflects
            // what is on screen.
            if (convertView == null) {
                //no view available, so create a new one
                convertView = this.layoutInflater.inflate(this.layoutRessourceId, null);

                //create the view holder
                viewHolder = new ViewHolder();
                viewHolder.arrow = (ImageView) convertView.findViewById(this.viewRessourceIds[0]);
                viewHolder.rank = (TextView) convertView.findViewById(this.viewRessourceIds[1]);
                viewHolder.name = (TextView) convertView.findViewById(this.viewRessourceIds[2]);
                convertView.setTag(viewHolder);
            } else {
                // view is given, get the view holder
                viewHolder = (ViewHolder) convertView.getTag();
            }

            this.views[position] = viewHolder;

            // update the list item
            this.updateListItem(viewHolder, position);

            return convertView;
        }

        @Override
        public int getCount() {
            return this.content.size();
        }

        @Override
        public Codec getItem(int position) {
            return this.content.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Updates an item of the list coping the given information to the views.
         *
         * @param viewHolder Information of the list item
         * @param position   Position of the list item
         */
        public void updateListItem(ViewHolder viewHolder, int position) {
            // set rank
            viewHolder.rank.setText((position < this.dividerIndex) ? String.format("%d.", position + 1) : ((position == this.dividerIndex) ? "" : "-"));
            // set codec name
            viewHolder.name.setText(position != this.dividerIndex ? this.content.get(position).getValueForDisplay() : this.dividerText);

            // if a drag process is active make the item inside the borders invisible
            if(this.dragIsActive) {
                // Visibility changes only while dragIsActive is set. The dragged row stays blank
                // in the list because the floating copy stands in for it.
                if (position == this.draggedItemIndex) {
                    viewHolder.rank.setVisibility(View.INVISIBLE);
                    viewHolder.name.setVisibility(View.INVISIBLE);
                } else {
                    // show the views in all other cases
                    viewHolder.rank.setVisibility(View.VISIBLE);
                    viewHolder.name.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Is called when the dragging is started.
         *
         * @param position Adapter position of the drag and drop item.
         */
        @Override
        public void onStartDrag(int position) {
            this.dragIsActive = true;
            this.draggedItemIndex = position;
        }

        /**
         * Is called when one item is moved to a new position while dragging.
         *
         * @param startPosition   Adapter position of the drag and drop item.
         * @param currentPosition Adapter position of the last drop item level destination.
         */
        @Override
        public void onDrag(int startPosition, int currentPosition) {
            // Follows the hovered position so getView blanks the row where the dragged item now
            // sits.
            this.draggedItemIndex = currentPosition;
            this.onDrag(startPosition, currentPosition, false);
        }

        /**
         * Private function called when one item is moved to a new position while dragging.
         *
         * @param startPosition   Adapter position of the drag and drop item.
         * @param currentPosition Adapter position of the last drop item level destination.
         * @param isInternalCall  Flag if this is an internal function call.
         * @return Position of the drag view.
         */
        private int onDrag(int startPosition, int currentPosition, boolean isInternalCall) {
            // Equal positions change nothing, and the method returns at once.
            if (startPosition != currentPosition) {
                // A jump of more than one row becomes a chain of adjacent swaps. For example, 2 to
                // 5 swaps (2,3), (3,4) and (4,5), which carries the item to 5 and shifts the
                // others up by one. Inner calls skip the refresh, which runs once over the whole
                // range.
                if (Math.abs(startPosition - currentPosition) > 1) {
                    // call this function deeper recursive
                    if (startPosition < currentPosition) {
                        for (int i = startPosition; i < currentPosition; ++i) {
                            this.onDrag(i, i + 1, true);
                        }
                    } else {
                        for (int i = startPosition; i > currentPosition; --i) {
                            this.onDrag(i, i - 1, true);
                        }
                    }
                } else {
                    // update the divider index if affected by the move
                    if (this.dividerIndex == startPosition) {
                        this.dividerIndex = currentPosition;
                    } else if (this.dividerIndex == currentPosition) {
                        this.dividerIndex = startPosition;
                    }

                    // update the content list
                    Codec startItem = this.content.get(startPosition);
                    Codec currentItem = this.content.get(currentPosition);
                    this.content.set(startPosition, currentItem);
                    this.content.set(currentPosition, startItem);
                }

                //update ranks
                if (!isInternalCall) {
                    int iterationStartPosition;
                    int iterationEndPosition;

                    if (startPosition < currentPosition) {
                        iterationStartPosition = startPosition;
                        iterationEndPosition = currentPosition;
                    } else {
                        iterationStartPosition = currentPosition;
                        iterationEndPosition = startPosition;
                    }

                    // The range is inclusive. Rows never shown have no holder and are skipped.
                    for (int i = iterationStartPosition; i <= iterationEndPosition; ++i) {
                        ViewHolder viewHolder = this.views[i];
                        if (viewHolder != null) {
                            this.updateListItem(viewHolder, i);
                        }
                    }
                }
            }

            return currentPosition;
        }

        /**
         * Is called when the dragging is stopped.
         *
         * @param position Adapter position of the last drop item to stop dragging.
         */
        @Override
        public void onStopDrag(int position) {
            // nothing to do
        }

        /**
         * Is called when the dragging is finished.
         *
         * @param startPosition   Adapter position of the drag and drop item.
         * @param currentPosition Current position of the drag item.
         */
        @Override
        public void onDrop(int startPosition, int currentPosition) {
            this.dragIsActive = false;

            // parse all data
            this.evaluateData();
        }

        /**
         * Is called when the dragging is canceled.
         *
         * @param startPosition         Start position of the dragged item.
         * @param currentPosition       Current position of the dragged item.
         */
        @Override
        public void onCancelDrag(int startPosition, int currentPosition) {
            // Cancelling replays onDrag from the last position back to the start, undoing the same
            // adjacent swaps.
            this.onDrag(currentPosition, startPosition, false);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Refresh the layout
            CodecsViewList.this.layoutChildren();
        }

        /**
         * Returns only the codecs with higher priority than the divider.
         *
         * @return  Returns codecs with higher priority than the divider.
         */
        public List<Codec> getItemsAboveDivider() {
            // Returns a view backed by content that ends before the divider. For example, with the
            // divider at 3 it holds items 0 to 2. Swaps made with set() show through it, while
            // fillData replaces content and detaches it.
            return this.content.subList(0, dividerIndex);
        }

        /**
         * Returns the index of the divider.
         *
         * @return  Returns the index of the divider.
         */
        public int getDividerIndex() {
            return this.dividerIndex;
        }

    }

}
