/*
 * Wraps a task with sync bookkeeping: when it last changed, when its index last changed and the
 * index it had then. The copying constructor forwards every value read from an existing ETask to
 * ETask's full constructor and adds the three sync fields, so the argument list must stay in the
 * exact order of that constructor.
 */
package com.priralor.android.todo.models;

import java.util.GregorianCalendar;

public class ETaskSync extends ETask {

    protected GregorianCalendar lastChanged;
    protected GregorianCalendar lastChangedIndex;
    /**
     * Index recorded alongside lastChangedIndex; defaults to 0.
     */
    protected int lastIndex;

    public ETaskSync(ETask task, GregorianCalendar lastChanged, GregorianCalendar lastChangedIndex, int lastIndex) {
        super(task.getId(), task.getGlobalId(), task.getParentID(), task.getListID(), task.getGoogleID(),
                task.getGooglePos(), task.getExpanded(), task.getSubject(), task.getStartTime(),
                task.isEnabledStartTime(), task.getDueTime(), task.isEnabledDueTime(),
                task.getCompletion(), task.getPriority(), task.getRemindersTime(),
                task.getPlaceReminder(), task.getRecurrence(), task.getNotes(), task.getShowedInCalendar(),
                task.getIndex(), task.getCategory(), task.getLocation(),
                task.getAdditionalFields(), task.isWidgetExpanded(),
                task.getCloudFileName(), task.getETag(), task.getUid(), task.isRemotelyPresent(), task.getCloudFileNameMd5());
        this.lastChanged = lastChanged;
        this.lastChangedIndex = lastChangedIndex;
        this.lastIndex = lastIndex;
    }

    /**
     * Records the current time as lastChanged; lastChangedIndex stays null and lastIndex stays 0
     * until they are set.
     */
    public ETaskSync(Long id, Long globalId) {
        super(id, globalId);
        this.lastChanged = new GregorianCalendar();
    }

    public GregorianCalendar getLastChanged() {
        return lastChanged;
    }

    public GregorianCalendar getLastChangedIndex() {
        return lastChangedIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    /**
     * Replaces the id unconditionally, including with null.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setLastChanged(GregorianCalendar lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setLastChangedIndex(GregorianCalendar lastChangedIndex) {
        this.lastChangedIndex = lastChangedIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }
}
