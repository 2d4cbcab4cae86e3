/*
 * Extends an event with a last-changed time and a Google sync flag for synchronisation. The copy
 * constructor passes every field read from the given event to EEvent's full constructor, then adds
 * the two sync fields as given.
 */
package com.priralor.android.calendar.models;

import java.util.GregorianCalendar;

public class EEventSync extends EEvent {
    private GregorianCalendar lastChanged;
    private boolean googleSyncFlag;

    /**
     * Default constructor
     */
    protected EEventSync() {
    }

    /**
     * Initializes object with default values for {@link EEvent} class.
     *
     * @param id - event identifier.
     * @param globalId - event global identifier.
     *
     * @see GregorianCalendar
     */
    public EEventSync(Long id, Long globalId) {
        super(id, globalId);
        // The last-changed time starts as the moment of construction.
        lastChanged = new GregorianCalendar();
    }

    public EEventSync(EEvent event, GregorianCalendar last, boolean googleSyncFlag) {
        super(event.getId(), event.getGlobalId(), event.getRepeating(), event.getParentId(),
                event.getSubject(), event.getStartTime(), event.getDueTime(), event.isAllDay(),
                event.getCompletion(), event.getPriority(), event.getCategory(), event.getLocation(),
                event.getReminder(), event.getPlaceReminder(), event.getRecurrence(), event.getNotes(),
                event.getGoogleId(),event.isDeleted(),event.isLocalEvent(),event.isExclusive(),
                event.getTimeZone(),event.getCloudFileName(),event.getETag(),event.getUid(),
                event.isRemotelyPresent(),event.getCloudFileNameMd5(),event.getRecurrenceId());
        // Stored as given, so it may be null, and it is the caller's calendar object, not a copy.
        this.lastChanged = last;
        this.googleSyncFlag = googleSyncFlag;
    }

    @Override
    public GregorianCalendar getLastChanged() {
        return lastChanged;
    }

    public boolean getSyncFlag() {
        return googleSyncFlag;
    }

    @Override
    public void setId(Long id) {
        // Writes the inherited id field directly.
        this.id = id;
    }

    @Override
    public void setLastChanged(GregorianCalendar lastChanged) {
        this.lastChanged = lastChanged;
    }
}
