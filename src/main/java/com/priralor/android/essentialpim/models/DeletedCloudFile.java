/*
 * Describes a cloud file by its row id, cloud file name, ETag, UID and an object-type code, and
 * answers CloudObject with fixed behaviour: it always reports itself as remotely present and
 * ignores requests to change its ETag, presence or name. Its values come only from the constructor
 * or the public fields.
 */
package com.priralor.android.essentialpim.models;

import com.priralor.android.davsync.model.CloudObject;

import nl.qbusict.cupboard.annotation.Column;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeletedCloudFile implements CloudObject {
    /**
     * Type codes stored in cloud_object_type: 1 to 5 for items of each module, 6 to 8 for
     * attachments of events, tasks and notes.
     */
    public static final int CLOUD_OBJECT_TYPE_EVENT = 1;
    public static final int CLOUD_OBJECT_TYPE_TASK = 2;
    public static final int CLOUD_OBJECT_TYPE_CONTACT = 3;
    public static final int CLOUD_OBJECT_TYPE_NOTE = 4;
    public static final int CLOUD_OBJECT_TYPE_PASSWORD = 5;
    public static final int CLOUD_OBJECT_TYPE_EVENT_ATTACH = 6;
    public static final int CLOUD_OBJECT_TYPE_TASK_ATTACH = 7;
    public static final int CLOUD_OBJECT_TYPE_NOTE_ATTACH = 8;


    @Column("_id")
    public Long id;
    @Column("cloud_filename")
    public String fileName;
    @Column("cloud_etag")
    protected String eTag;
    @Column("cloud_uid")
    protected String uid;

    @Column("cloud_object_type")
    public int objectType;

    public DeletedCloudFile() {
    }

    public DeletedCloudFile(Long id, String fileName, String eTag, String uid, int objectType) {
        this.id = id;
        this.fileName = fileName;
        this.eTag = eTag;
        this.uid = uid;
        this.objectType = objectType;
    }

    @Override
    public void assignNameAndUID() {

    }

    @Nullable
    @Override
    public String getCloudFileName() {
        return fileName;
    }

    @Nullable
    @Override
    public String getCloudFileNameMd5() {
        return null;
    }

    @Override
    public String getETag() {
        return eTag;
    }

    public Long getId() {
        return id;
    }

    public int getObjectType() {
        return objectType;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean isRemotelyPresent() {
        // Always true, regardless of any stored state.
        return true;
    }

    @Override
    public void setETag(@NotNull String eTag) {

    }

    @Override
    public void setRemotelyPresent() {

    }
}
