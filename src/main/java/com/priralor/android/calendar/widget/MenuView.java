package com.priralor.android.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;

import androidx.appcompat.widget.AppCompatImageView;

import com.priralor.android.calendar.models.EEvent;

/**
 * The overflow button of an event card in the day view. It carries its event and hands it to the
 * context menu the same way a DayItemView does.
 */
public class MenuView extends AppCompatImageView {

    private EEvent task;

    public MenuView(Context context) {
        super(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EEvent getTask() {
        return task;
    }

    public void setTask(EEvent task) {
        this.task = task;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return new DayItemView.TaskContextMenuInfo(task, this);
    }
}
