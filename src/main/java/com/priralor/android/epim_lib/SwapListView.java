package com.priralor.android.epim_lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priralor.android.epim_lib.treeview.TreeViewList;

/**
 * ListView whose rows are reordered by dragging. A drag starts on a touch inside a row's
 * drag_handle, or on a long press for rows without one. A snapshot of the row floats over the list
 * while the real row is hidden. The adapter must implement SwapElement.
 */
public class SwapListView extends ListView {

    /**
     * Interpolates each Rect edge linearly, and is used to slide the hover back onto its row.
     * Example: left going from 0 to 100 at fraction 0.25 gives 25.
     */
    private static final TypeEvaluator<Rect> RECT_EVALUATOR = new TypeEvaluator<Rect>() {
        public int interpolate(int startValue, int endValue, float fraction) {
            return (int)(startValue + fraction * (endValue - startValue));
        }

        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }
    };

    private static final int SCROLL_THRESHOLD = 5;
    private static final int INITIAL_OFFSET = 0;

    private final int mAnimationDuration = 150;       // global animation duration
    private boolean mIsDragging = false;              // runtime boolean for when we're in "drag" mode
    private View mMobileCell = null;                  // mobile item view currently being dragged
    private boolean mAutoScrolling = false;           // runtime boolean for if we're autoscrolling via swipe
    private boolean mPendingSwapEnd = false;          // runtime boolean for if we're pending swap end after an animation
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;     // last scroll state reported by the list

    private final int mNoPosition = INVALID_POSITION;   // -1
    /**
     * -1 means "no item" in these three ids, so an adapter id of -1 reads as none.
     */
    private long mAboveItemId = -1;                   // which item is above the currently dragging cell
    private long mMobileItemId = -1;                  // which item is currently being dragged
    private long mBelowItemId = -1;                   // which item is below the currently dragging cell
    private final int mInvalidCellIndex = -1;
    /**
     * While this is -1, ACTION_MOVE is ignored.
     */
    private int mActivePointerId = -1;                // identifier for the mobile cell that is currently being dragged

    private int mCurrentY = -1;                       // current touch Y
    private int mLastSwapY = -1;                      // last position we've swapped at
    private int mDownX = -1;                          // coordinates of initial down event X
    private int mBorderWidth = 0;                     // outer border width

    private Rect mHoverRect;                       // offset bounds for the hover caption
    private Rect mCellRect;                        // start and end bounds for mobile cell

    private BitmapDrawable mHoverDrawable;            // hover caption canvas and drawable
    final GestureDetector mGestureDetector;
    private int mBaseOffset = INITIAL_OFFSET;
    /**
     * Sum of the deltas already absorbed at swaps. The hover top stays at cell top plus total
     * finger travel. Example: cell top 80, down at 100, swap at 150 (offset 50), finger at 160
     * gives a hover top of 80 + 10 + 50 = 140.
     */
    private int mHoverOffset = INITIAL_OFFSET;        // dragged offset of the view
    private TreeViewList.OnSwapListener mSwapListener;             // call-backs for SwapListView events

    /**
     * The adapter is cast to this at swap time, so an adapter without it throws
     * ClassCastException.
     */
    public interface SwapElement {
        public void swap(int mobilePosition, int targetPosition, int dir);  //dir == 1 means above, 0 means below
    }

    /**
     * Keeps neighbours and swaps in step when rows scroll under a finger that is not moving.
     */
    private OnScrollListener mScrollListener = new OnScrollListener() {
        private int previousFirstVisibleItem = -1;    // local runtime variables for onScroll
        private int previousVisibleItemCount = -1;    // runtime variables for onScroll
        private int currentFirstVisibleItem;          // runtime var
        private int currentVisibleItemCount;          // runtime var
        private int currentScrollState; // runtime var

        // once scrolling has stopped, keep auto-scrolling or finish a pending swap
        private void autoScrollIfNeeded() {
            if ((currentVisibleItemCount > 0) && (currentScrollState == SCROLL_STATE_IDLE)) {             // if there's some items in the view and we've just "caught" a state of idle from touch end - edge case, list may be long but unused
                if ((mIsDragging) && (mAutoScrolling)) {                    // if we're dragging and autoswiping, call autoscroll()
                    autoScroll();
                } else if (mPendingSwapEnd) {
                    finishDrag();
                }
            }
        }

        // What to do when the first visible item changes the index
        public void onFirstItemChanged() {
            // Rows shifted under the hover, so neighbours are recomputed from the visible rows and
            // a swap is tried.
            if ((currentFirstVisibleItem != previousFirstVisibleItem) && (mIsDragging) && (mMobileItemId != -1)) {
                updateNeighborIds(mMobileItemId);
                swapWithNeighbor();
            }
        }

        // What to do when the amount of visible items changes
        public void onItemCountChanged() {
            if ((currentFirstVisibleItem + currentVisibleItemCount != previousFirstVisibleItem + previousVisibleItemCount) && (mIsDragging) && (mMobileItemId != -1)) {
                updateNeighborIds(mMobileItemId);
                swapWithNeighbor();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
            // The first callback seeds the previous values with the current ones, so it never
            // counts as a change.
            previousFirstVisibleItem = (previousFirstVisibleItem == -1) ? currentFirstVisibleItem : previousFirstVisibleItem;
            previousVisibleItemCount = (previousVisibleItemCount == -1) ? currentVisibleItemCount : previousVisibleItemCount;
            onFirstItemChanged();
            onItemCountChanged();
            previousFirstVisibleItem = currentFirstVisibleItem;
            previousVisibleItemCount = currentVisibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            currentScrollState = scrollState;
            // Shared with finishDrag so the drop animation can wait until scrolling stops.
            mScrollState = scrollState;
            autoScrollIfNeeded();
        }
    };

    /**
     * Ends a drag. With no drag and nothing pending, it falls back to cancelDrag. Otherwise it
     * clears drag state, notifies the listener and animates the hover onto the row. While the list
     * is still scrolling, it only marks mPendingSwapEnd, and the scroll listener calls it again on
     * idle.
     */
    private void finishDrag() {
        if ((!mIsDragging) && (!mPendingSwapEnd)) {
            cancelDrag();
        } else {
            mIsDragging = false;
            mMobileCell = null;
            mPendingSwapEnd = false;
            mAutoScrolling = false;

            // With the pointer cleared, later moves no longer drag.
            mActivePointerId = -1;
            // if we're inside a scroll motion
            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                mPendingSwapEnd = true;
                return;
            }
            if (mSwapListener != null) {
                mSwapListener.onSwapEnd();
            }

            // The hover slides to the dragged row's current top and keeps its original left.
            View droppedView = getViewForID(mMobileItemId);
            mHoverRect.offsetTo(mCellRect.left, (droppedView != null) ? droppedView.getTop() : mHoverRect.top);
            ObjectAnimator hoverAnimator = ObjectAnimator.ofObject(mHoverDrawable, "bounds", RECT_EVALUATOR, mHoverRect);
            hoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();
                    Drawable selector = getSelector();
                    if (selector != null && selector.isStateful()) {
                        selector.setState(StateSet.NOTHING);
                    }
                }
            });
            hoverAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The list is disabled during the animation so no new touch can start a drag
                    // partway through.
                    setEnabled(false);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Show again the rows hidden during the drag. Any of them may have scrolled
                    // off screen, hence the null checks.
                    if (mAboveItemId != -1) {
                        View v = getViewForID(mAboveItemId);
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    if (mMobileItemId != -1) {
                        View v = getViewForID(mMobileItemId);
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    if (mBelowItemId != -1) {
                        View v = getViewForID(mBelowItemId);
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reset only after the animation, because dispatchDraw keeps drawing the hover
                    // until mHoverDrawable is null.
                    mAboveItemId = -1;
                    mMobileItemId = -1;
                    mBelowItemId = -1;
                    mHoverDrawable = null;
                    setEnabled(true);
                    invalidate();
                    Drawable selector = getSelector();
                    if (selector != null && selector.isStateful()) {
                        selector.setState(StateSet.NOTHING);
                    }
                }
            });
            hoverAnimator.start();
        }
    }

    /**
     * Neighbours are the adapter items next to the dragged row. The first row has no item above
     * and the last has none below (-1).
     */
    private void updateNeighborIds(long itemId) {
        int position = getPositionForID(itemId);
        if (position > 0) {
            mAboveItemId = getAdapter().getItemId(position - 1);
        } else {
            mAboveItemId = -1;
        }
        if (getCount() - 1 > position) {
            mBelowItemId = getAdapter().getItemId(position + 1);
        } else {
            mBelowItemId = -1;
        }
    }

    /**
     * Snapshot of the row with a tinted overlay. It also fixes mCellRect to the row's bounds, and
     * all hover positions are offset from that.
     */
    private BitmapDrawable createHoverDrawable(View mobileView) {
        int width = mobileView.getWidth();
        int height = mobileView.getHeight();
        int top = mobileView.getTop();
        int left = mobileView.getLeft();

        Bitmap hover = createHoverBitmap(mobileView);
        BitmapDrawable hoverDrawable = new BitmapDrawable(getResources(), hover);

        mCellRect = new Rect(left, top, left+width, top+height);
        mHoverRect = new Rect(mCellRect);
        hoverDrawable.setBounds(mHoverRect);

        RectF rect = new RectF(0, 0, width, height);
        Canvas c = new Canvas(hover);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(getResources().getColor(R.color.drop_list_selector));
        // Alpha 99 of 255, about 39% opaque.
        p.setAlpha(99);
        c.drawRect(rect, p);
        return hoverDrawable;
    }

    // capture the selected view as a bitmap
    private Bitmap captureViewBitmap(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    // composite all the layers to a bitmap
    private Bitmap createHoverBitmap(View mobileView) {
        Bitmap hoverBitmap = captureViewBitmap(mobileView);  // the layer contains the view captured

        Canvas canvas = new Canvas(hoverBitmap);
        canvas.drawBitmap(hoverBitmap, 0, 0, null);
        return hoverBitmap;
    }

    /**
     * Swaps with a neighbour once the hover top passes that neighbour's top.
     */
    private void swapWithNeighbor() {
        // Finger travel since the last swap. It is added to mHoverOffset when the swap is drawn.
        int delta = mCurrentY - mLastSwapY;
        int hoverViewTop = mCellRect.top + mHoverOffset + delta;        // top of the current hover bounds
        View belowView = getViewForID(mBelowItemId);        // view of the item below our dragged item
        View mobileView = getViewForID(mMobileItemId);      // view of our dragged item
        View aboveView = getViewForID(mAboveItemId);        // view of the item above our dragged item
        if (mobileView == null) return;                                 // can't have a swap without a mobile item
        boolean isBelow = (belowView != null) && (hoverViewTop > belowView.getTop());       // below view exists and hover top is further down
        boolean isAbove = (aboveView != null) && (hoverViewTop < aboveView.getTop());       // above view exists and hover top is further up
        if (isBelow || isAbove) {
            final long switchItemId = (isBelow) ? mBelowItemId : mAboveItemId;  // id of our item to swap with
            View switchView = (isBelow) ? belowView : aboveView;                // view of our item to swap with
            final int originalItem = getPositionForView(mobileView);         // position of the mobile item
            if (switchView == null) {
                updateNeighborIds(mMobileItemId);
                return; // shouldn't happen since we won't let the views pass out of bounds, but better safe than sorry
            }
            // Direction is 0 when moving below and 1 when moving above, as SwapElement states.
            int switchPosition = getPositionForView(switchView);
            ((SwapElement) getAdapter()).swap(originalItem, switchPosition, isBelow ? 0 : 1);
            // Later deltas are measured from this swap point.
            mLastSwapY = mCurrentY;
            final int swapElementViewTop = switchView.getTop();                 // taken here due to timing of the call
            // restore the visibilities so the swap ocurrs properly
            mobileView.setVisibility(View.VISIBLE);
            switchView.setVisibility(View.INVISIBLE);
            updateNeighborIds(mMobileItemId);
            final ViewTreeObserver observer = getViewTreeObserver();
            // One-shot pre-draw hook. It runs after relayout and before the frame, so the moved
            // row starts at its old top and slides to its new one.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    View switchView = getViewForID(switchItemId);
                    mHoverOffset = mHoverOffset + delta;
                    // Animate swapping the two items
                    int switchViewStartTop = switchView.getTop();
                    // Example: old top 200 and new top 260 give a translation of -60, animated to
                    // 0 over 150 ms.
                    switchView.setTranslationY(swapElementViewTop - switchViewStartTop);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0);
                    animator.setDuration(mAnimationDuration);
                    animator.start();
                    return true;
                }
            });
        }
    }

    /**
     * Keeps going only while handleMobileCellScroll returns true. Each time scrolling goes idle
     * the listener calls this again, so scrolling happens in steps.
     */
    private void autoScroll() {
        mAutoScrolling = handleMobileCellScroll(mHoverRect);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TreeViewList);

        mBorderWidth = ta.getDimensionPixelSize(R.styleable.TreeViewList_hoveringBorderWidth, 0);

        ta.recycle();
    }

    /**
     * Drops the drag without animation and without calling onSwapEnd, and shows the hidden row
     * again.
     */
    private void cancelDrag() {
        // no ghosting to worry about, let's restore the visibility of the cell we took
        View mobileView = getViewForID(mMobileItemId);
        if (mobileView != null) {
            mobileView.setVisibility(View.VISIBLE);
        }
        if (mIsDragging) {
            mAboveItemId = -1;
            mMobileItemId = -1;
            mBelowItemId = -1;
            mHoverDrawable = null;
            invalidate();
        }
        mIsDragging = false;
        mAutoScrolling = false;
        mMobileCell = null;
        mActivePointerId = -1;
    }

    // Draw views that are managed directly by the ListView but not in it like hoverDrawable & Shadow
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The hover is drawn after the children so it floats above the rows.
        super.dispatchDraw(canvas);

        if (mHoverDrawable != null) {
            mHoverDrawable.draw(canvas);
        }
    }

    /**
     * Returns -1 when the row is not currently on screen.
     */
    public int getPositionForID(long itemID) {
        View v = getViewForID(itemID);
        if (v == null) {
            return -1;
        } else {
            return getPositionForView(v);
        }
    }

    /**
     * Searches only the attached child views, so off-screen items give null. Adapter exceptions
     * are printed and treated as not found.
     */
    public View getViewForID(long itemID) {
        int firstVisiblePosition = getFirstVisiblePosition();
        ListAdapter adapter = getAdapter();
        try {
            for(int i = 0; i < getChildCount(); i++) {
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

    // Scroll the list when the hover rect reaches the top or bottom edge; returns whether scrolling started
    public boolean handleMobileCellScroll(Rect r) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();
        // Scrolls up only when the hover reaches the top edge and the list is not already at the
        // top. Each step is a quarter of the row height, for example 20 px for an 80 px row.
        if ((hoverViewTop <= 0) && (offset > 0)) {
            smoothScrollBy(-hoverHeight / 4, 0); // start scrolling the listview up
            return true;
        }
        // Scrolls down only when the hover's bottom reaches the bottom edge and content remains
        // below (offset + extent < range).
        if (((hoverViewTop + hoverHeight) >= height) && ((offset + extent) < range)) {
            smoothScrollBy(hoverHeight / 4, 0); // start scrolling the listview down
            return true;
        }
        return false;
    }

    public SwapListView(Context context) {
        this(context, null);
    }

    public SwapListView(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.treeViewListStyle);
    }

    public SwapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(context, attrs);
        // ListView keeps one scroll listener, so replacing this one from outside stops auto-scroll
        // and scroll-time swaps.
        setOnScrollListener(mScrollListener);
        // A long press starts a drag only for rows without a drag handle, because only those set
        // mMobileCell.
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent e) {
                if(mMobileCell != null) {
                    mIsDragging = true;
                    mHoverDrawable = createHoverDrawable(mMobileCell);
                    mMobileCell.setVisibility(INVISIBLE);
                    updateNeighborIds(mMobileItemId);
                    Drawable selector = getSelector();
                    if (selector != null && selector.isStateful()) {
                        selector.setState(StateSet.NOTHING);
                    }
                }
            }
        });
    }

    public void setSwapListener(TreeViewList.OnSwapListener swapListener) {
        mSwapListener = swapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can time the long press from ACTION_DOWN.
        mGestureDetector.onTouchEvent(event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                // The down Y is the baseline for hover movement until the first swap.
                mLastSwapY = (int) event.getY();
                mActivePointerId = event.getPointerId(0);

                mHoverOffset = 0;

                // If the adapter throws IndexOutOfBoundsException for this position, default
                // ListView handling takes the event and no drag starts.
                int position  = pointToPosition(mDownX, mLastSwapY);
                View itemView = getChildAt(position - getFirstVisiblePosition());
                if (itemView == null) return super.onTouchEvent(event);
                try {
                    mMobileItemId = getAdapter().getItemId(position);
                } catch (IndexOutOfBoundsException e) {
                    return super.onTouchEvent(event);
                }

                View dragHandle = itemView.findViewById(R.id.drag_handle);
                if (dragHandle != null && dragHandle.getVisibility() == View.VISIBLE) {
                    int[] location = new int[2];
                    int[] screenLocation = new int[2];
                    dragHandle.getLocationOnScreen(location);
                    getLocationOnScreen(screenLocation);
                    // Y is made relative to the list so it can be compared with the touch Y.
                    location[1] -= screenLocation[1];
                    // A touch strictly inside the handle starts the drag at once, without waiting
                    // for a long press.
                    if (mDownX > location[0]  && mLastSwapY > location[1]
                            && mDownX < location[0] + dragHandle.getWidth()
                            && mLastSwapY < location[1] + dragHandle.getHeight()) {
                        mIsDragging = true;
                        mHoverDrawable = createHoverDrawable(itemView);
                        itemView.setVisibility(INVISIBLE);
                        updateNeighborIds(mMobileItemId);
                    }
                } else if (dragHandle == null) {
                    mMobileCell = itemView;
                }
                break;
            case MotionEvent.ACTION_UP:
                finishDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            // Only lifting the dragging finger ends the drag. Other fingers are ignored.
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    finishDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId == -1) {
                    break;
                }
                // onSwapStart fires on every tracked move, not only once per drag.
                if (mSwapListener != null) {
                    mSwapListener.onSwapStart();
                }
                int pointerIndex2 = event.findPointerIndex(mActivePointerId);
                mCurrentY = (int) event.getY(pointerIndex2);
                int deltaY = mCurrentY - mLastSwapY;
                if (mIsDragging) {
                    // Update the hover location.
                    mHoverRect.offsetTo(mCellRect.left, mCellRect.top + deltaY + mHoverOffset);
                    mHoverDrawable.setBounds(mHoverRect);
                    invalidate();
                    swapWithNeighbor();
                    // Reset first so the flag reflects only whether this move started a scroll.
                    mAutoScrolling = false;
                    autoScroll();
                    // Returning here without calling super stops ListView from scrolling or
                    // selecting while a drag is in progress.
                    return false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
