package com.priralor.android.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The due-date view's task list. A context menu opened from a row carries the pressed view as
 * ContextMenuInfo.targetView.
 */
public class TaskRecyclerView extends RecyclerView {

    private ContextMenuInfo contextMenuInfo;

    public TaskRecyclerView(Context context) {
        super(context);
    }

    public TaskRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected android.view.ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Only views inside a row open the menu; the pressed view (a row's task_row_layout, tagged
        // with its task) becomes the target.
        if (findContainingItemView(originalView) == null) {
            return false;
        }
        contextMenuInfo = new ContextMenuInfo(originalView);
        return super.showContextMenuForChild(originalView);
    }

    public static class ContextMenuInfo implements android.view.ContextMenu.ContextMenuInfo {
        public final View targetView;

        public ContextMenuInfo(View targetView) {
            this.targetView = targetView;
        }
    }
}
