package com.priralor.android.epim_lib.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.priralor.android.epim_lib.R;

/**
 * ListView whose rows are put in a new order by dragging. A drag starts at once on a touch inside
 * a row's drag_handle view, or after a long press on a row that has none. A picture of the row
 * follows the finger; on release the DropListener is told the row's old and new positions, and it
 * is the listener that changes the adapter.
 */
public class DragSortListView extends ListView {

    /**
     * from and to are adapter positions; to is where the row should stand once it has been
     * removed from from.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;

    private final GestureDetector gestureDetector;
    private int downPosition = INVALID_POSITION;
    private int dragPosition = INVALID_POSITION;
    private View dragView;
    private BitmapDrawable floatImage;
    private int floatOffsetY;
    private int lastY;
    /**
     * Whether the list and its rows were told that the gesture went to the drag.
     */
    private boolean cancelSent;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (dragPosition == INVALID_POSITION && downPosition != INVALID_POSITION) {
                    startDrag(downPosition, (int) e.getY());
                }
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    private boolean isInside(View view, int x, int y) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(view, rect);
        return rect.contains(x, y);
    }

    private void startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        dragPosition = position;
        dragView = row;
        cancelSent = false;
        lastY = y;
        floatOffsetY = y - row.getTop();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(bitmap));
            floatImage = new BitmapDrawable(getResources(), bitmap);
            floatImage.setAlpha(200);
            moveFloatImage(y);
        }
        row.setVisibility(INVISIBLE);
        // The parent must not take the gesture (for example a scrolling dialog) while dragging.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void moveFloatImage(int y) {
        if (floatImage != null) {
            int top = y - floatOffsetY;
            floatImage.setBounds(dragView.getLeft(), top, dragView.getRight(), top + dragView.getHeight());
            invalidate();
        }
    }

    /**
     * A finger held in the top or bottom eighth of the list scrolls it by a quarter row per move,
     * so rows out of sight can be reached.
     */
    private void scrollAtEdge(int y) {
        int edge = getHeight() / 8;
        int step = Math.max(1, dragView.getHeight() / 4);
        if (y < edge && canScrollList(-1)) {
            scrollListBy(-step);
        } else if (y > getHeight() - edge && canScrollList(1)) {
            scrollListBy(step);
        }
    }

    /**
     * The position the dragged row would take at y: the row under the finger, or the first or last
     * one when the finger is above or below them.
     */
    private int targetPosition(int y) {
        int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        View first = getChildAt(0);
        if (first != null && y < first.getTop()) {
            return getFirstVisiblePosition();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return Math.min(getLastVisiblePosition(), count - 1);
    }

    private void endDrag(boolean drop) {
        int from = dragPosition;
        int to = targetPosition(lastY);
        if (dragView != null) {
            dragView.setVisibility(VISIBLE);
        }
        dragView = null;
        floatImage = null;
        dragPosition = INVALID_POSITION;
        downPosition = INVALID_POSITION;
        invalidate();
        if (drop && dropListener != null && to != INVALID_POSITION && from != to) {
            dropListener.drop(from, to);
        }
    }

    /**
     * Takes every event of a gesture once a drag has begun. The rows and the list itself are sent
     * a cancel then, so no click or long click follows the drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            downPosition = pointToPosition(x, y);
            if (downPosition != INVALID_POSITION) {
                View row = getChildAt(downPosition - getFirstVisiblePosition());
                if (row != null && isInside(row.findViewById(R.id.drag_handle), x, y)) {
                    startDrag(downPosition, y);
                    // The list has not seen this gesture, so there is nothing to cancel.
                    cancelSent = true;
                    return true;
                }
            }
        }
        if (dragPosition == INVALID_POSITION) {
            // A long press found here starts the drag from the detector's timer, between events.
            gestureDetector.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
        if (!cancelSent) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            cancelSent = true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                lastY = (int) ev.getY();
                scrollAtEdge(lastY);
                moveFloatImage(lastY);
                break;
            case MotionEvent.ACTION_UP:
                lastY = (int) ev.getY();
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatImage != null) {
            floatImage.draw(canvas);
        }
    }
}
