/*
 * Shows a tree adapter's rows as a ListView whose nodes can be collapsed, expanded and reordered
 * by dragging. Settings read from XML (indicator drawables, indent, gravity, collapsibility) are
 * pushed into the AbstractTreeViewAdapter when it is set. A drag starts on touch-down inside a
 * row's expand/collapse holder, or on a long press elsewhere. The row is then snapshotted into a
 * bitmap drawn over the list and hidden, and an expanded node is collapsed. Moves shift the image,
 * swap the row past its neighbours, highlight a near neighbour as a drop target and scroll at the
 * edges. On release, endDrag swaps onto any target, animates the image home and restores state.
 */
package com.priralor.android.epim_lib.treeview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.priralor.android.epim_lib.R;

/**
 * List view with support for collapsing/expanding and drag and drop of items.
 */
public class TreeViewList extends ListView {
    private final static int DEFAULT_GRAVITY = Gravity.CENTER_VERTICAL | Gravity.RIGHT; // center vertical and right
    /**
     * Indent width in pixels, used unless the indentWidth attribute overrides it.
     */
    private final static int DEFAULT_OFFSET = 50;
    private final static int DEFAULT_COLLAPSED_RES_ID = R.drawable.ic_right_arrow;
    private final static int DEFAULT_EXPANDED_RES_ID = R.drawable.ic_down_arrow;
    /**
     * Interpolates each edge of a Rect linearly for the bounds animation in endDrag. For example,
     * left 0 to 100 at fraction 0.25 gives 25.
     */
    private static final TypeEvaluator<Rect> BOUNDS_EVALUATOR = new TypeEvaluator<Rect>() {

        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(lerp(startValue.left, endValue.left, fraction), lerp(startValue.top, endValue.top, fraction),
                    lerp(startValue.right, endValue.right, fraction), lerp(startValue.bottom, endValue.bottom, fraction));
        }

        // The int cast truncates toward zero: a=10, b=31 and fraction 0.5 give 20.
        public int lerp(int a, int b, float fraction) {
            return (int) (a + fraction * (b - a));
        }
    };
    /**
     * onSwapStart is called on every ACTION_MOVE while a drag image exists, so it can fire many
     * times per drag. onSwapEnd is called each time endDrag gets past its early return.
     */
    public interface OnSwapListener {
        void onSwapStart();

        void onSwapEnd();
    }

    /**
     * Set only by setAdapter. applyAdapterSettings, setCollapsible and the drag code dereference
     * it, so an adapter must be set first.
     */
    private AbstractTreeViewAdapter<?> adapter;
    private int indentWidth = DEFAULT_OFFSET;
    private int indicatorGravity = DEFAULT_GRAVITY;
    private Drawable expandedDrawable;
    private Drawable collapsedDrawable;
    private int indicatorBackgroundResId;
    private boolean collapsible;
    private boolean dragEnabled;
    /**
     * Neighbour row currently highlighted as a drop target by handleDragMove, with its item id in
     * targetId. endDrag resets its background and may swap the dragged row onto it.
     */
    private View targetView;
    private Long targetId;

    private final int animationDuration = 150; // 150ms for animations
    /**
     * dragY is the latest pointer Y and startY the reference it is measured from. startY is reset
     * to dragY after each swap, so the delta restarts at zero.
     */
    private int dragY = -1;
    private int startY = -1;
    private int downX = -1;

    /**
     * Y distance absorbed from earlier swaps. The image top is originalBounds.top + dragOffset +
     * (dragY - startY), so adding the old delta here when startY is reset keeps the image from
     * jumping.
     */
    private int dragOffset = 0;
    private boolean dragging = false;

    /**
     * Row pressed outside any expand/collapse holder while the adapter enables drag. A long press
     * on it starts the drag.
     */
    private View dragCandidateView = null;

    private int dragCandidatePosition = -1;
    /**
     * True when the dragged node was expanded at drag start and has been collapsed, so the end of
     * the drag expands it again.
     */
    private boolean collapsedOnDrag = false;
    /**
     * True while the drag image sits at a list edge and the list is scrolling for it. The scroll
     * listener keeps calling autoScroll on idle while this stays true.
     */
    private boolean autoScrolling = false;
    private int scrollSpeed = 20;
    /**
     * True only while handleDragMove has a neighbour highlighted during the current move. endDrag
     * swaps only in that case.
     */
    private boolean hasTargetView = false;
    /**
     * Snapshot of the dragged row, drawn over the children in dispatchDraw. dragBounds is where it
     * is drawn now and originalBounds where the row was at drag start, both in list coordinates.
     */
    private BitmapDrawable dragImage;
    private Rect dragBounds;
    private Rect originalBounds;

    /**
     * -1 marks no neighbour above or below and no dragged item. Real ids come from
     * adapter.getItemId.
     */
    private final int unusedMinId = -1;
    private long aboveId = unusedMinId;
    private long dragId = unusedMinId;
    private long belowId = unusedMinId;
    private final int unusedMaxId = -1;

    /**
     * Id of the pointer that pressed down. It is -1 when no gesture is tracked, which makes
     * ACTION_MOVE ignore moves.
     */
    private int pointerId = -1;
    /**
     * Set when endDrag runs while the list is still scrolling. The scroll listener calls endDrag
     * again once the list is idle.
     */
    private boolean pendingEndDrag = false;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Fed every touch event in onTouchEvent so it can report long presses on a drag candidate.
     */
    final GestureDetector gestureDetector;
    private OnSwapListener swapListener;

    {
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // dragId was already set from the pressed position at ACTION_DOWN, so the
                // neighbour lookup below uses the candidate row.
                if (dragCandidateView != null) {
                    // This is a drag operation:
                    // get this view, and enter edit mode
                    dragging = true;

                    // Collapsing an expanded node before the snapshot makes the image show the
                    // collapsed indicator. collapsedOnDrag makes the end of the drag expand the
                    // node again.
                    if (adapter.getTreeNodeInfo(dragCandidatePosition).isExpanded()) {
                        adapter.collapse(adapter.getTreeId(dragCandidatePosition));
                        ImageView v = dragCandidateView.findViewById(R.id.icon);
                        v.setImageDrawable(collapsedDrawable);
                        collapsedOnDrag = true;
                    }

                    dragImage = createDragImage(dragCandidateView);
                    dragCandidateView.setVisibility(View.INVISIBLE);

                    updateNeighborIds(dragId);

                    // Clears the list selector's pressed state so no row looks selected under the
                    // drag image.
                    Drawable selector = getSelector();
                    if (selector != null && selector.isStateful()) {
                        selector.setState(StateSet.NOTHING);
                    }
                }
            }
        });
    }

    public TreeViewList(Context context) {
        this(context, null);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        // Registered after the attributes are read. This listener drives neighbour updates, auto
        // scrolling and deferred ends of drags.
        setOnScrollListener(scrollListener);
    }

    // Scrolls the list while the drag image is at one of its edges
    private void autoScroll() {
        // Also called from the scroll listener on each idle state while autoScrolling is true, so
        // the list keeps stepping while the image stays at an edge.
        if (handleMobileCellScroll(dragBounds))
            autoScrolling = true;
        else
            autoScrolling = false;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Missing drawable attributes fall back to the arrow resources. indicatorBackground
        // defaults to 0, and collapsible and dragEnabled default to true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TreeViewList);

        // Load expanded image
        expandedDrawable = a.getDrawable(R.styleable.TreeViewList_expandedImage);
        if (expandedDrawable == null) {
            expandedDrawable = context.getResources().getDrawable(DEFAULT_EXPANDED_RES_ID);
        }

        // Load collapsed Image
        collapsedDrawable = a.getDrawable(R.styleable.TreeViewList_collapsedImage);
        if (collapsedDrawable == null) {
            collapsedDrawable = context.getResources().getDrawable(DEFAULT_COLLAPSED_RES_ID);
        }

        indentWidth = a.getDimensionPixelSize(R.styleable.TreeViewList_indentWidth, indentWidth);

        indicatorGravity = a.getInteger(R.styleable.TreeViewList_indicatorGravity, indicatorGravity);

        // Load indicator Background Resource Id
        indicatorBackgroundResId = a.getResourceId(R.styleable.TreeViewList_indicatorBackground, 0);

        collapsible = a.getBoolean(R.styleable.TreeViewList_collapsible, true);
        dragEnabled = a.getBoolean(R.styleable.TreeViewList_dragEnabled, true);

        // Returns the TypedArray for reuse; it must not be read after this.
        a.recycle();
    }

    /**
     * Copies the view's indicator and indent settings into the adapter. It needs an adapter and
     * runs from setAdapter and setCollapsible.
     */
    private void applyAdapterSettings() {
        adapter.setCollapsedDrawable(this.collapsedDrawable);
        adapter.setExpandedDrawable(this.expandedDrawable);
        adapter.setIndicatorGravity(this.indicatorGravity);
        adapter.setIndentWidth(this.indentWidth);
        adapter.setIndicatorBackgroundResourceId(this.indicatorBackgroundResId);
        adapter.setCollapsible(this.collapsible);
    }

    /**
     * Abandons a drag without animation: it shows the hidden row again if it is on screen and
     * re-expands a node collapsed for the drag. Ids and the image are cleared only when a drag was
     * running, while the flags below are cleared in every case.
     */
    private void resetDragState() {
        View currentDropView = getViewForID(dragId);
        if (currentDropView != null) {
            currentDropView.setVisibility(View.VISIBLE);

            if (collapsedOnDrag) {
                adapter.expand(adapter.getTreeId(getPositionForID(dragId)));
            }
        }

        if (dragging) {
            aboveId = unusedMinId;
            dragId = unusedMinId;
            belowId = unusedMaxId;
            dragImage = null;
            invalidate();
        }
        dragging = false;
        dragCandidateView = null;
        autoScrolling = false;
        collapsedOnDrag = false;
        hasTargetView = false;
        pointerId = -1;
    }

    /**
     * Ends the drag, plays the animation and cleans up
     */
    private void endDrag() {
        // Only end once:
        // If we haven't been dragging, exit cleanly
        if (!dragging && !pendingEndDrag) {
            // A second call from the scroll listener passes this test through pendingEndDrag, even
            // though dragging is already false by then.
            resetDragState();
            return;
        }

        // ////////////////////////// Clear up the colors
        if (targetView != null) {
            // Restores the theme's selectableItemBackground on the highlighted row before any
            // swap.
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            targetView.setBackground(ContextCompat.getDrawable(getContext(), typedValue.resourceId));
            if (hasTargetView) {
                // Both positions come from on-screen views, so they are -1 when a row has scrolled
                // away.
                int swappingTo = getPositionForView(getViewForID(dragId));

                // Find where you are now as target:
                int hoveredOnPosition = getPositionForView(targetView);

                // Only swap while both views are still visible
                if (hoveredOnPosition != -1 && swappingTo != -1) {
                    // The dragged row is handed to the adapter together with the target's
                    // position, and the target node is then expanded by its id.
                    adapter.swapElements(swappingTo, hoveredOnPosition, 0, true);
                    adapter.expand(adapter.getTreeId(getPositionForID(targetId)));
                }
            }
            hasTargetView = false;
            targetView = null;
        }

        // End dragging
        dragging = false;
        dragCandidateView = null;
        pendingEndDrag = false;
        autoScrolling = false;
        pointerId = -1;

        if (swapListener != null) {
            swapListener.onSwapEnd();
        }

        // If the list is still scrolling, finish the drag once it is idle
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            // The flags are already cleared, but dragId, the image and the animation wait.
            // handleScrollIdle calls endDrag again when the list is idle.
            pendingEndDrag = true;
            return;
        }

        try {
            // Moves the target bounds to the dragged row's current slot. getViewForID returns null
            // when that row is off screen, and the catch then leaves the bounds where the image
            // was.
            dragBounds.offsetTo(originalBounds.left, getViewForID(dragId).getTop());
        } catch (NullPointerException e) {
        }

        // Copies are taken because the animation end runs later, after these fields may have been
        // reset or reused by a new drag.
        final BitmapDrawable finalImage = dragImage;
        final long finalaboveId = aboveId;
        final long finaldragId = dragId;
        final long finalbelowId = belowId;
        // Animates the drawable's bounds from its current rect to dragBounds through
        // BOUNDS_EVALUATOR, calling setBounds on each frame.
        ObjectAnimator anim = ObjectAnimator.ofObject(dragImage, "bounds", BOUNDS_EVALUATOR, dragBounds);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Redraws on each frame because the image is drawn in dispatchDraw rather than as
                // a child view.
                invalidate();
                Drawable selector = getSelector();
                if (selector != null && selector.isStateful()) {
                    selector.setState(StateSet.NOTHING);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Shows the three rows again, clears the neighbour highlights and re-expands a
                // node collapsed for the drag. It then resets the ids and re-enables the list,
                // which onAnimationStart disabled so touches are blocked during the animation.
                if (finalaboveId != unusedMinId) {
                    View aboveView = getViewForID(finalaboveId);
                    if (aboveView != null) {
                        aboveView.setVisibility(View.VISIBLE);
                        aboveView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                if (finaldragId != unusedMinId) {
                    View dropView = getViewForID(finaldragId);
                    if (dropView != null) {
                        dropView.setVisibility(View.VISIBLE);
                    }
                }
                if (finalbelowId != unusedMaxId) {
                    View belowView = getViewForID(finalbelowId);
                    if (belowView != null) {
                        belowView.setVisibility(View.VISIBLE);
                        belowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                if (collapsedOnDrag) {
                    adapter.expand(adapter.getTreeId(getPositionForID(finaldragId)));
                    collapsedOnDrag = false;
                }

                aboveId = unusedMinId;
                dragId = unusedMinId;
                belowId = unusedMaxId;
                dragImage = null;

                setEnabled(true);

                invalidate();

                Drawable selector = getSelector();
                if (selector != null && selector.isStateful()) {
                    selector.setState(StateSet.NOTHING);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                setEnabled(false);
            }
        });
        // Without a drag image nothing is animated, so the cleanup in onAnimationEnd does not run.
        if (null != finalImage) {
            anim.start();
        }
    }

    /**
     * Finds the ids of the adapter rows directly above and below the given item, or -1 at the
     * first or last position. The position lookup only works while the item's row is on screen.
     */
    private void updateNeighborIds(long childId) {
        int item = this.getPositionForID(childId);

        // Update neighbors
        if (item > 0) {
            aboveId = adapter.getItemId(item - 1);
        } else {
            aboveId = unusedMinId;
        }

        if (item < (this.getCount() - 1)) {
            belowId = adapter.getItemId(item + 1);
        } else {
            belowId = unusedMaxId;
        }
    }

    /**
     * Records the row's rect relative to the list as originalBounds, with a copy as dragBounds. It
     * then returns the row's bitmap wrapped in a drawable placed at those bounds.
     */
    private BitmapDrawable createDragImage(View v) {
        int vWidth = v.getWidth();
        int vHeight = v.getHeight();
        int vTop = v.getTop();
        int vLeft = v.getLeft();

        Bitmap viewImage = createDragBitmap(v);
        // Create the drag view
        BitmapDrawable dragView = new BitmapDrawable(getResources(), viewImage);
        originalBounds = new Rect(vLeft, vTop, vLeft + vWidth, vTop + vHeight);
        dragBounds = new Rect(originalBounds);

        dragView.setBounds(dragBounds);
        // Tint the image with a translucent background color
        RectF alphaRect = new RectF(0, 0, vWidth, vHeight);
        Canvas c = new Canvas(viewImage);
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(getResources().getColor(R.color.drag_widget_background));
        rectPaint.setAlpha(99);
        c.drawRect(alphaRect, rectPaint);
        dragView.draw(c);

        return dragView;
    }

    /**
     * Creates a bitmap representing the view
     * 
     * @param v
     *            The view to create a Bitmap of.
     * @return A bitmap depicting the view.
     * 
     */
    private Bitmap createViewBitmap(View v) {

        // ARGB_8888 keeps transparency. Bitmap.createBitmap throws for a view whose width or
        // height is 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        return bitmap;
    }

    /**
     * Creates the drag shadow bitmap
     * 
     * @param v
     *            The view to create a shadow of.
     * @return The drag shadow image.
     * 
     */
    private Bitmap createDragBitmap(View v) {
        // Create the shadow bitmap
        Bitmap dragBitmap = createViewBitmap(v);
        Canvas dragCanvas = new Canvas(dragBitmap);
        dragCanvas.drawBitmap(dragBitmap, 0, 0, null);
        return dragBitmap;
    }

    private void handleDragMove() {

        // Example: originalBounds.top 200, dragOffset 0, startY 300 and dragY 380 put the image
        // top at 280.
        int relDelta = dragY - startY;
        int top = originalBounds.top + dragOffset + relDelta;

        // The drop candidate is above me
        boolean aboveDropCandidate = false;
        // The drop candidate is below me
        boolean belowDropCandidate = false;

        // Cleared on every move; only the highlight branch below sets it again.
        hasTargetView = false;
        // Get if we have a neighbor below or above
        View belowView = getViewForID(belowId);
        View dragView = getViewForID(dragId);
        View aboveView = getViewForID(aboveId);

        // With the dragged row off screen, nothing can be compared or swapped.
        if (dragView == null) {
            return;
        }

        // A swap happens once the image top passes a neighbour's top. With the row below at top
        // 300, an image top of 301 swaps downward.
        if ((belowView != null) && (top > belowView.getTop())) {
            belowDropCandidate = true;
        }

        if ((aboveView != null) && (top < aboveView.getTop())) {
            aboveDropCandidate = true;
        }

        if (aboveDropCandidate || belowDropCandidate) {
            // Swap below or above
            long swapId = (belowDropCandidate) ? belowId : aboveId;
            View hoverOnView = (belowDropCandidate) ? belowView : aboveView;

            // ////////////////////////// Swap the items now
            // Get the position we're swapping with
            int swappingTo = getPositionForView(dragView);

            // Find where you are now as target
            if (hoverOnView == null) {
                updateNeighborIds(dragId);
                return;
            }
            int hoveredOnPosition = getPositionForView(hoverOnView);
            // The dragged row and the neighbour are given by their on-screen positions. The third
            // argument is 0 when moving down and 1 when moving up.
            adapter.swapElements(swappingTo, hoveredOnPosition, belowDropCandidate ? 0 : 1, false);

            // ////////////////////////////// Fix the drag Y:
            // Figure the startY back, to set dragY:
            startY = dragY;

            // swapId is the neighbour's id, whose view is looked up again after the list is laid
            // out anew.
            final long finaldragId = swapId;
            final int hoverTop = hoverOnView.getTop();

            // ////////////////////////// Update neighbors
            updateNeighborIds(dragId);

            // ////////////////////////// Animate
            final ViewTreeObserver observer = getViewTreeObserver();
            // Runs once, before the next frame after the swap. The neighbour is translated back to
            // its old top and animated into its new place over animationDuration, and the pre-swap
            // delta is added to dragOffset.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    View finalMovingView = getViewForID(finaldragId);

                    dragOffset += relDelta;

                    int finalBelowNewTop = finalMovingView.getTop();

                    finalMovingView.setTranslationY(hoverTop - finalBelowNewTop);

                    ObjectAnimator animation = ObjectAnimator.ofFloat(finalMovingView, View.TRANSLATION_Y, 0);
                    animation.setDuration(animationDuration);
                    animation.start();
                    return true;
                }
            });
        } else {
            // Not yet past a neighbour, the image counts as hovering within a third of that
            // neighbour's height. With the row below at top 300 and height 90, an image top of 271
            // to 300 highlights it.
            boolean topDropCandidate = (belowView != null)
                    && (top > belowView.getTop() - (belowView.getHeight() / 3));
            boolean bottomDropCandidate = (aboveView != null)
                    && (top < aboveView.getTop() + (aboveView.getHeight() / 3));

            if (!topDropCandidate && !bottomDropCandidate) {
                // Not close enough to a neighbor: clear the highlight
                boolean nearBelow = (belowView != null)
                        && (top > belowView.getTop() - belowView.getHeight() + 1);

                View dropTarget = nearBelow ? belowView : aboveView;
                if (dropTarget != null) {
                    TypedValue typedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    dropTarget.setBackground(ContextCompat.getDrawable(getContext(), typedValue.resourceId));
                }
            } else {
                View dropTarget = topDropCandidate ? belowView : aboveView;

                if (dropTarget != null) {
                    // Opaque grey marks the drop target, and endDrag restores the background.
                    dropTarget.setBackgroundColor(0xFF999999);
                    hasTargetView = true;
                    targetView = dropTarget;
                    targetId = topDropCandidate ? belowId : aboveId;
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the image floats over every row.
        super.dispatchDraw(canvas);

        // Add the drag image (it is drawn with its own canvas)
        if (null != dragImage) {
            dragImage.draw(canvas);
        }
    }

    /**
     * Gets the adapter position for the given item id
     * 
     * @param itemID
     *            the given item id
     * 
     * @return The position of the item in the adapter and -1 if it can't be found
     */
    public int getPositionForID(long itemID) {
        // Only rows on screen are found, so ids of rows that have scrolled away give -1.
        View v = getViewForID(itemID);
        if (v == null) {
            return -1;
        } else {
            int position = getPositionForView(v);
            return position;
        }
    }

    /**
     * Gets the view for a given id
     * 
     * @param itemID
     *            The id of the item to get
     * 
     * @return The view matching the id or null if no item with this id is
     *         visible
     */
    public View getViewForID(long itemID) {
        // Maps each child index to adapter position firstVisible + i and compares ids. Any
        // exception from the adapter is printed and treated as not found.
        int firstVisiblePosition = getFirstVisiblePosition();
        try {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (adapter.getItemId(firstVisiblePosition + i) == itemID) {
                    return v;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Listener that keeps the drag going while the list scrolls
     */
    final private OnScrollListener scrollListener = new OnScrollListener() {
        // listState mirrors the list's scroll state. firstVisible and visibleCount come from the
        // latest onScroll, and prevFirst and prevCount from the one before, which are -1 until the
        // first call.
        private int listState;
        private int firstVisible;
        private int visibleCount;
        private int prevFirst = -1;
        private int prevCount = -1;

        // Acts only when rows are visible and the list is idle. It then keeps an auto scroll
        // going, or else completes an end of drag that endDrag deferred.
        private void handleScrollIdle() {
            // We have to wait until the list is idle
            if ((visibleCount <= 0) || (listState != OnScrollListener.SCROLL_STATE_IDLE)) {
                // Not ready for idle yet
                return;
            }

            // Check if we need to auto scroll as we're under the drag view.
            if (dragging && autoScrolling) {
                autoScroll();
                return;
            }

            // The end of the drag is delayed until the scroll is idle
            // if the list was scrolling when it occurred
            if (pendingEndDrag) {
                endDrag();
            }
        }

        // When the first visible position changes during a drag, rows have moved under the image,
        // so the neighbours are refreshed and the move is re-evaluated.
        public void checkFirstChanged() {
            if ((firstVisible != prevFirst) && dragging && dragId != unusedMinId) {
                updateNeighborIds(dragId);
                handleDragMove();
            }
        }

        // Does the same for a change in the end of the visible range, first plus count. Both
        // checks can fire on one scroll.
        public void checkCountChanged() {
            if (((firstVisible + visibleCount) != (prevFirst + prevCount)) && dragging && dragId != unusedMinId) {
                updateNeighborIds(dragId);
                handleDragMove();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisible = firstVisibleItem;
            this.visibleCount = visibleItemCount;

            // Seeds the previous values on the first call, so they compare equal and trigger
            // nothing. Example: 3 and 10 first, then 4 and 10, changes the first position and
            // moves the end from 13 to 14, so handleDragMove runs twice.
            prevFirst = (prevFirst != -1) ? prevFirst : firstVisibleItem;
            prevCount = (prevCount != -1) ? prevCount : visibleItemCount;

            checkFirstChanged();
            checkCountChanged();

            prevFirst = firstVisible;
            prevCount = visibleCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.listState = scrollState;
            // Shared with endDrag, which defers ending the drag while this is not idle.
            TreeViewList.this.scrollState = scrollState;

            handleScrollIdle();
        }
    };

    /**
     * Scrolls the list when the moved view reaches its top or bottom edge
     * 
     * @param r
     *            The bounds of the view being moved
     * 
     * @return True if the listview was scrolled, false otherwise.
     */
    public boolean handleMobileCellScroll(Rect r) {
        // offset + extent < range means more content lies below, and offset > 0 means content lies
        // above.
        int offset = computeVerticalScrollOffset();
        // Handle scroll in both directions for moving up or down.
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();

        if ((hoverViewTop <= 0) && (offset > 0)) {
            // Steps by a quarter of the image height: a 120 px image scrolls 30 px up when its top
            // is at or above 0.
            smoothScrollBy(-hoverHeight / 4, 0);
            return true;
        }

        if (((hoverViewTop + hoverHeight) >= height) && ((offset + extent) < range)) {
            smoothScrollBy(hoverHeight / 4, 0);
            return true;
        }

        return false;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector first, so long presses are seen even when a
        // case below returns early.
        gestureDetector.onTouchEvent(event);
        final int action = event.getAction();
        int pointerIndex;
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downX = (int) event.getX();
            startY = (int) event.getY();
            pointerId = event.getPointerId(0);
            dragOffset = 0;

            // A press outside any row gives INVALID_POSITION from pointToPosition. An adapter that
            // then throws ArrayIndexOutOfBoundsException leaves the event to ListView.
            int currentListPosition = pointToPosition(downX, startY);
            int offset = currentListPosition - getFirstVisiblePosition();

            View downView = getChildAt(offset);

            try {
                dragId = adapter.getItemId(currentListPosition);
            } catch (final ArrayIndexOutOfBoundsException ex) {
                return super.onTouchEvent(event);
            }

            View expColzone = downView.findViewById(R.id.expand_collapse_toggle_holder);
            if (expColzone != null && expColzone.getVisibility() == View.VISIBLE) {
                int xy[] = new int[2];
                int xyg[] = new int[2];
                expColzone.getLocationOnScreen(xy);
                getLocationOnScreen(xyg);
                // Makes the holder's x and y relative to this list, like the event coordinates.
                xy[0] -= xyg[0];
                xy[1] -= xyg[1];

                // Strict bounds test against the holder's rect. A press inside it starts a drag at
                // once, without waiting for a long press.
                if (downX > xy[0] && startY > xy[1]
                        && downX < xy[0] + expColzone.getWidth() && startY < xy[1] + expColzone.getHeight()) {
                    dragging = true;
                    // This is a drag operation:
                    // get this view, and enter edit mode
                    if (adapter.getTreeNodeInfo(currentListPosition).isExpanded()) {
                        adapter.collapse(adapter.getTreeId(currentListPosition));
                        ImageView v = downView.findViewById(R.id.icon);
                        v.setImageDrawable(collapsedDrawable);
                        collapsedOnDrag = true;
                    }

                    dragImage = createDragImage(downView);
                    downView.setVisibility(View.INVISIBLE);

                    updateNeighborIds(dragId);
                }
            } else if (expColzone == null && adapter.isEnableDrag()) {
                // is this a candidate for a drag click
                dragCandidateView = downView;
                // A row without a holder becomes a drag candidate only when the adapter allows
                // dragging. The gesture detector's long press then starts the drag.
                dragCandidatePosition = currentListPosition;
            }

            break;
        case MotionEvent.ACTION_UP:
            // Completes the drag with its swap and animation, whereas ACTION_CANCEL abandons it
            // through resetDragState.
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            resetDragState();
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // If a multitouch event took place and the original touch dictating
            // the movement of the hover cell has ended, then the dragging
            // event ends and the hover cell is animated to its corresponding
            // position within the listview.
            pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            // The drag ends only when the lifted pointer is the one that started the gesture.
            if (event.getPointerId(pointerIndex) == pointerId) {
                endDrag();
            }

            break;
        case MotionEvent.ACTION_MOVE:
            if (pointerId != -1 && dragImage != null) {
                if (swapListener != null) {
                    swapListener.onSwapStart();
                }

                // Follows the tracked pointer by id, because its index can change as other
                // pointers go down or up.
                pointerIndex = event.findPointerIndex(pointerId);
                dragY = (int) event.getY(pointerIndex);

                int deltaY = (dragY - startY);
                if (dragging) {
                    // Places the image at originalBounds.top + deltaY + dragOffset and keeps its
                    // left edge fixed.
                    dragBounds.offsetTo(originalBounds.left, (originalBounds.top + deltaY + dragOffset));
                    dragImage.setBounds(dragBounds);
                    invalidate();
                    handleDragMove();
                    // autoScrolling is cleared first and set again by autoScroll only if the image
                    // is still at an edge.
                    autoScrolling = false;
                    autoScroll();
                    // Returning without calling super keeps ListView from handling this move
                    // itself.
                    return false;
                }
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only tree adapters are accepted. Settings are pushed before super.setAdapter, so the
        // first rows use them.
        if (adapter instanceof AbstractTreeViewAdapter) {
            this.adapter = (AbstractTreeViewAdapter<?>) adapter;
        } else {
            throw new TreeConfigurationException("The adapter is not of TreeViewAdapter type");
        }
        applyAdapterSettings();
        super.setAdapter(this.adapter);
    }

    /**
     * Collapse or expandable items
     * 
     * @param collapsible
     *            True for collapsible items, false otherwise
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        // Needs setAdapter first, since the adapter is updated and refreshed here.
        applyAdapterSettings();
        adapter.refresh();
    }

    public void setSwapListener(OnSwapListener swapListener) {
        this.swapListener = swapListener;
    }

}
