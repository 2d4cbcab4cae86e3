/*
 * Models a file attached to an item: its display name, storage path, last-change time in epoch
 * milliseconds and drive id, plus the cloud-sync fields (cloud file name, ETag, UID,
 * remote-presence flag) that CloudObject exposes. Every constructor funnels into one private init,
 * which sets the ids through the base init and fills defaults for missing values. The Storable
 * hooks put and update only restamp lastChanged, and update also copies the new stamp into the
 * caller's ContentValues.
 */
package com.priralor.android.essentialpim.models;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.priralor.android.davsync.model.CloudObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.Storable;

import java.util.Date;

import nl.qbusict.cupboard.annotation.Column;

import org.jetbrains.annotations.Nullable;

public class Attachment extends EPIMGlobalObject implements Storable, CloudObject {
    private String fileName;
    private String filePath;
    private long lastChanged;
    private String driveId;

    @Column("cloud_filename")
    protected String carddavFileName;
    @Column("cloud_etag")
    protected String eTag;
    @Column("cloud_uid")
    protected String uid;
    @Column("cloud_exist")
    protected boolean remotelyPresent;


    public Attachment() {
        super();
        // Starts with empty name, path and drive id, a lastChanged of 0 (the epoch), no cloud
        // name, ETag or UID, and not remotely present.
        init(null, null, "", "",  0, "", null, null, null, false);
    }

    public Attachment(Long localId, Long globalId) {
        super();
        init(localId, globalId, "", "",  0, "", null, null, null, false);
    }

    public Attachment(Long localId, Long globalId, String fileName, String filePath, long lastChanged, String attachmentId) {
        super();
        init(localId, globalId, fileName, filePath, lastChanged, attachmentId, null, null, null, false);
    }

    /**
     * Only this constructor sets the sync fields; the shorter ones leave them null and false.
     */
    public Attachment(Long localId, Long globalId, String fileName, String filePath, long lastChanged, String attachmentId,
                      String carddavFileName, String eTag, String uid, boolean remotelyPresent) {
        super();
        init(localId, globalId, fileName, filePath, lastChanged, attachmentId, carddavFileName, eTag, uid, remotelyPresent);
    }

    /**
     * In the constructors we will initialize all our variables.  Since this is a sub-class, we should call super();
     * to do the base constructor first.
     */
    private void init(Long localId, Long globalId, String fileName, String filePath, long lastChanged,
                      String attachmentId, String carddavFileName, String eTag, String uid, boolean remotelyPresent) {
        init(localId, globalId);
        // Name and path pass through checkStringNonNull, while driveId and the sync fields are
        // stored as given, so those may be null.
        this.fileName = checkStringNonNull(fileName);
        this.filePath = checkStringNonNull(filePath);
        this.lastChanged = lastChanged;
        this.driveId = attachmentId;

        this.carddavFileName = carddavFileName;
        this.eTag = eTag;
        this.uid = uid;
        this.remotelyPresent = remotelyPresent;

    }

    /**
     * returns file name
     */
    public String getFilename() {
        // The setters store their argument unchecked, so the check is applied again on read.
        return checkStringNonNull(fileName);
    }

    public void setFilename(@NonNull String fileName) {
        this.fileName = fileName;
    }

    /**
     * returns file path
     */
    public String getFilePath() {
        return checkStringNonNull( filePath);
    }

    public void setFilePath(@NonNull String filePath) {
        this.filePath = filePath;
    }

    public long getLastChanged()
    {
        return lastChanged;
    }

    public void setLastChanged(long lastChanged)
    {
        this.lastChanged = lastChanged;
    }

    public Date getLastChangedDate()
    {
        return new Date(lastChanged);
    }

    public void updateLastChanged()
    {
        lastChanged = System.currentTimeMillis();
    }

    public String getDriveId()
    {
        return this.driveId;
    }

    public void setDriveId(String id)
    {
        this.driveId = id;
    }

    @Override
    public void assignNameAndUID() {
        // Both values come from the global id, so a global id of 42 gives the UID "42" and the
        // cloud file name "42"; call this after the global id is set.
        uid = String.valueOf(globalId);
        carddavFileName = String.valueOf(globalId);
    }

    @Override
    public boolean delete() { return true; }

    @Override
    public String getCloudFileName() {
        return carddavFileName;
    }

    @Nullable
    @Override
    public String getCloudFileNameMd5() {
        // No MD5 form of the cloud name is kept, so this is always null.
        return null;
    }

    @Override
    public String getETag() {
        return eTag;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean isRemotelyPresent() {
        return remotelyPresent;
    }
    @Override
    public boolean put()
    {
        // Saving only restamps lastChanged with the current clock and reports success.
        updateLastChanged();

        return true;
    }

    public void setCloudFileName(String cloudFileName) {
        this.carddavFileName = cloudFileName;
    }

    @Override
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public void setRemotelyPresent() {
        // The flag can only be raised here; a false value comes only from a constructor.
        this.remotelyPresent = true;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public boolean update(ContentValues args)
    {
        updateLastChanged();
        // args must not be null; the fresh stamp goes under the lastChanged key so the stored row
        // matches this object.
        args.put("lastChanged", getLastChanged());
        return true;
    }

}
