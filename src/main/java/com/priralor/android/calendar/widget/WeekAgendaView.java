package com.priralor.android.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.LinearLayout;

import com.priralor.android.calendar.models.EEvent;

/**
 * LinearLayout which holds a {@link com.priralor.android.calendar.models.EEvent}.
 */
public class WeekAgendaView extends LinearLayout {

    /**
     * Event shown by this row; it is null until setTask is called.
     */
    private EEvent task;

    public WeekAgendaView(Context context) {
        super(context);
    }

    public WeekAgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekAgendaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WeekAgendaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Wraps whatever task is current when the menu opens, so the context menu listener can
        // read it from the menu info.
        return new TaskContextMenuInfo(task);
    }

    public EEvent getTask() {
        return task;
    }

    public void setTask(EEvent task) {
        this.task = task;
    }


    /**
     * Extra menu information provided to the
     * View#OnCreateContextMenuListener#onCreateContextMenu(ContextMenu, View,
     * ContextMenuInfo) callback when a context menu is brought up for
     * this layout. This information contains the task.
     */
    public static class TaskContextMenuInfo implements ContextMenu.ContextMenuInfo {
        /**
         * A direct reference to the event, which may be null.
         */
        public EEvent task;

        public TaskContextMenuInfo(final EEvent task) {
            this.task = task;
        }
    }
}
