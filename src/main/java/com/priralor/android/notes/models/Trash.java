/*
 * Records a removed item's drive id and deletion time as a Cupboard row through EPIMBaseObject.
 */
package com.priralor.android.notes.models;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.EPIMBaseObject;

import nl.qbusict.cupboard.annotation.Column;

public class Trash extends EPIMBaseObject {

    @Column("deleted")
    private long deleteTime;

    @Column("drive_id")
    private String driveId;

    /**
     * Leaves deleteTime 0 and driveId null and skips init, unlike the three-argument constructor.
     */
    public Trash() {
    }

    public Trash(Long primaryKey, String driveId, long deleteTime) {
        init(primaryKey);
        // Only this constructor passes driveId through checkStringNonNull.
        this.driveId = checkStringNonNull(driveId);
        this.deleteTime = deleteTime;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public void setDriveId(@NonNull String driveId) {
        this.driveId = driveId;
    }
}
