/*
 * A FrameLayout that draws one calendar item as a tinted layered background and stores the
 * geometry its parent uses to place it: ratios plus pixel height, width and top/left margins, read
 * through the getters. Day and week timelines build it with the time-based constructors, which
 * fill these values in init. The month grid builds it with the span constructor, which adds up row
 * heights and column widths including 1px separators. The colour-only constructor sets no
 * geometry. The event is attached afterwards with setViewTask and is handed out through the
 * context menu info.
 */
package com.priralor.android.calendar.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;

public class DayItemView extends FrameLayout {

    public static final byte extraRatioWidth = 3;

    /**
     * Lower bound applied to ratioWidth in the month-span constructor only, so a request of 0.1 is
     * stored as 0.2.
     */
    public static final float minRatioWidth = 0.2f;
    public static final float ratioLightColorFrame = 0.8f;

    /**
     * In init this is the share of a lane's width. In the month constructor a whole value is a
     * count of day columns, and a fractional one is a share of the first column.
     */
    private float ratioWidth;

    /**
     * init sets this to ratioWidth * positionInLine, so 0.25 at position 2 gives 0.5. The month
     * constructor sets it to the starting column index instead.
     */
    private float ratioMarginLeft;

    private int viewHeight;

    private int viewMarginTop;

    private int viewWidth;

    private int viewMarginLeft;

    private EEvent mViewTask;

    /**
     * Passes isInDP as true, so time offsets are scaled by display density.
     */
    public DayItemView(Context context, int startTime, int endTime, int positionInLine, float ratioWidth, int color, float roundPX, String tabTag) {
        super(context);
        init(context, startTime, endTime, positionInLine, ratioWidth, color, roundPX, tabTag, true);
    }

    public DayItemView(Context context, int startTime, int endTime, int positionInLine, float ratioWidth, int color, float roundPX, String tabTag, boolean isInDP) {
        super(context);
        init(context, startTime, endTime, positionInLine, ratioWidth, color, roundPX, tabTag, isInDP);
    }

    /**
     * heightRows must have an entry at row, and widthColumns must cover every column the item
     * spans, or array indexing throws.
     */
    public DayItemView(Context context, int firstDayPosition, int linePosition, float ratioWidth, int[] heightRows, int[] widthColumns, int row, int taskColor, boolean isAllDay) {
        super(context);
        Resources resources = getResources();

        LayerDrawable backLayer;
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int borderOffset = isPortrait ? 1 : 0;

        this.ratioWidth = Math.max(minRatioWidth, ratioWidth);
        this.ratioMarginLeft = firstDayPosition;

        float marginVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.getDisplayMetrics());
        // The int cast applies before the division, so this is integer division. A 100px row with
        // 14dp at density 2 (28px) gives (100 - 28) / 4 = 18px, so four item slots fit in one row.
        this.viewHeight = (int) (heightRows[row] - marginVertical) / 4;
        this.viewMarginTop = borderOffset;
        // Adds each row above plus its 1px separator. With row 2 and rows of 100px the sum is 202,
        // plus borderOffset.
        for (int i = 1; i <= row; ++i) {
            this.viewMarginTop += heightRows[i - 1] + 1;
        }
        // Shifts down by linePosition whole slots within the row.
        this.viewMarginTop = this.viewMarginTop + this.viewHeight * linePosition;



        // A fractional ratio such as 0.5 of an 80px column gives 40px. A ratio of 3 over 80px
        // columns gives 3 * 81 - 1 = 242px, which covers the two separators between the columns
        // but not a trailing one.
        if (Math.floor(this.ratioWidth) != this.ratioWidth) {
            this.viewWidth = (int) (this.ratioWidth * widthColumns[firstDayPosition]);
        } else {
            for (int j = firstDayPosition; j < firstDayPosition + (int) this.ratioWidth; ++j) {
                this.viewWidth += 1 + widthColumns[j];
            }

            this.viewWidth -= 1;
        }
        this.viewMarginLeft = 1;
        // Starts at 1px, then adds each earlier column and its separator. firstDayPosition 2 with
        // 80px columns gives 163.
        for (int i = 1; i <= firstDayPosition; ++i) {
            this.viewMarginLeft += 1 + widthColumns[i - 1];
        }

        backLayer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.month_item_span_background);
        // Layer 2 is tinted first on every path. The later branches only overwrite it or add a
        // tint to layer 1.
        backLayer.getDrawable(2).setColorFilter(taskColor, PorterDuff.Mode.SRC_ATOP);
        // -1 is the int value of opaque white. For that colour, layer 1 is left untinted and no
        // stripe is added.
        if (taskColor != -1) {
            if (isAllDay) {
                // All-day items get a lighter fill and a solid colour stripe on the left
                float[] hsv = new float[3];
                Color.colorToHSV(taskColor, hsv);
                // Lightens the fill by cutting saturation by a third and raising brightness by
                // half the remaining headroom. For example s 0.9, v 0.6 becomes s 0.6, v 0.8.
                hsv[1] = hsv[1] / 1.5f;
                hsv[2] = hsv[2] + (1 - hsv[1]) / 2f;
                backLayer.getDrawable(2).setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);

                backLayer.getDrawable(1).setColorFilter(taskColor, PorterDuff.Mode.SRC_ATOP);
                // A 6dp-wide, full-height child. FrameLayout's default gravity places it at the
                // top-left, which makes it the left stripe.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.getDisplayMetrics()), ViewGroup.LayoutParams.MATCH_PARENT);
                View lineView = new View(context);
                lineView.setLayoutParams(lp);
                lineView.setBackgroundColor(taskColor);
                addView(lineView);
            } else {
                backLayer.getDrawable(1).setColorFilter(taskColor, PorterDuff.Mode.SRC_ATOP);
            }
        }


        this.setBackground(backLayer);
    }

    /**
     * Applies the same colouring as the span constructor but leaves every geometry field at zero,
     * so callers must size and place it themselves.
     */
    public DayItemView(Context context, int taskColor, boolean isAllDay) {
        super(context);
        Resources resources = getResources();

        LayerDrawable backLayer;

        backLayer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.month_item_background);
        backLayer.getDrawable(2).setColorFilter(taskColor, PorterDuff.Mode.SRC_ATOP);
        if (taskColor != -1) {
            if (isAllDay) {
                float[] hsv = new float[3];
                Color.colorToHSV(taskColor, hsv);
                hsv[1] = hsv[1] / 1.5f;
                hsv[2] = hsv[2] + (1 - hsv[1]) / 2f;
                backLayer.getDrawable(2).setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);

                backLayer.getDrawable(1).setColorFilter(taskColor, PorterDuff.Mode.SRC_ATOP);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.getDisplayMetrics()), ViewGroup.LayoutParams.MATCH_PARENT);
                View lineView = new View(context);
                lineView.setLayoutParams(lp);
                lineView.setBackgroundColor(taskColor);
                addView(lineView);
            } else {
                backLayer.getDrawable(1).setColorFilter(taskColor, PorterDuff.Mode.SRC_ATOP);
            }
        }


        this.setBackground(backLayer);
    }

    /**
     * @see android.view.View#getContextMenuInfo()
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Builds fresh info on each request. The task is null until setViewTask has been called.
        return new TaskContextMenuInfo(mViewTask, this);
    }



    public double getRatioMarginLeft() {
        return this.ratioMarginLeft;
    }

    public double getRatioWidth() {
        return this.ratioWidth;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewMarginLeft() {
        return this.viewMarginLeft;
    }

    public int getViewMarginTop() {
        return this.viewMarginTop;
    }

    public EEvent getViewTask() {
        return mViewTask;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Height and top are time values times pxRound, times density when isInDP is true. With start
     * 60, end 90, pxRound 1 and density 2, the height is 60px and the top is 120px.
     */
    public void init(Context context, int startTime, int endTime, int positionInLine, float ratioWidth, int color, float pxRound, String tabTag, boolean isInDP) {
        Resources resources = getResources();
        LayerDrawable backLayer;

        float typedValue = 1.f;

        if (isInDP) {
            typedValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.f, resources.getDisplayMetrics());
        }


        this.ratioWidth = ratioWidth;
        this.ratioMarginLeft = ratioWidth * positionInLine;
        this.viewHeight = (int) ((endTime - startTime) * pxRound * typedValue);

        this.viewMarginTop = (int) (startTime * pxRound * typedValue);

        this.setClickable(true);

        // tabTag must not be null. "day_fragment" selects the day background, and any other tag
        // selects the month one.
        if (tabTag.equals("day_fragment")) {
            backLayer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.day_view_item_background);
        } else {
            backLayer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.month_item_background);
        }

        backLayer.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (color != -1) {
            backLayer.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        this.setBackground(backLayer);
        // Width is left at zero for the parent to assign through setViewWidth.
        this.viewWidth = 0;
    }



    /**
     * None of the setters recompute related fields. A changed ratio does not update the pixel
     * sizes.
     */
    public void setRatioMarginLeft(float ratioMarginLeft) {
        this.ratioMarginLeft = ratioMarginLeft;
    }

    public void setRatioWidth(float ratioWidth) {
        this.ratioWidth = ratioWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewMarginLeft(int viewMarginLeft) {
        this.viewMarginLeft = viewMarginLeft;
    }

    public void setViewMarginTop(int viewMarginTop) {
        this.viewMarginTop = viewMarginTop;
    }

    public void setViewTask(EEvent task) {
        this.mViewTask = task;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Context menu info associated with a viewed task.
     */
    public static class TaskContextMenuInfo implements ContextMenu.ContextMenuInfo {

        /**
         * Public fields read by whoever handles the context menu selection. task may be null.
         */
        public EEvent task;

        public View targetView;

        public TaskContextMenuInfo(EEvent task, View targetView) {
            this.task = task;
            this.targetView = targetView;
        }
    }

}
