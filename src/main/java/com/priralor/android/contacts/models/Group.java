/*
 * Models a contact group as a database row that can also be passed between Android components as a
 * Parcel and kept in step with a CardDAV server through the CloudObject methods. Columns come from
 * the Cupboard @Column annotations; @Ignore fields are kept in memory only. Every constructor
 * funnels into init, which sets all fields, turns a null name into an empty string and gives each
 * instance its own empty children list. The storage hooks work together: put and update refresh
 * the change time, update will not let a system group's name change, and delete returns false for
 * system groups.
 */
package com.priralor.android.contacts.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.davsync.model.CloudObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.Storable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

import org.jetbrains.annotations.Nullable;

public class Group extends EPIMGlobalObject implements Comparable<Object>, Parcelable, Storable, CloudObject
{
    public static final boolean DEFAULT_EXPANDED = true;

    //region Fields

    @Column("id_parent")
    protected long idParent;

    @Column("name")
    protected String name;

    @Column("notes")
    protected String notes;

    @Column("expanded")
    protected boolean expanded;

    // ID of the group on the Google server
    @Column("google_id")
    protected String googleID;

    // Time of last change
    @Column("last_changed")
    protected long lastChanged;

    // Flag showing the group has been deleted
    @Column("deleted")
    protected boolean deleted;

    // Number of contacts in the group
    @Ignore
    protected int contactCount;

    @Column("system")
    protected boolean system;

    @Column("system_id")
    protected String systemId;

    @Column("position")
    protected int position;

    // vcf filename on the cloud server
    @Column("cloud_filename")
    protected String carddavFileName;

    // etag on the cloud server
    @Column("cloud_etag")
    protected String eTag;

    // vCard uid on the cloud server
    @Column("cloud_uid")
    protected String uid;

    /**
     * Only ever switched on after construction: setRemotelyPresent sets it to true and no setter
     * clears it.
     */
    @Column("cloud_exist")
    protected boolean remotelyPresent;
    //endregion

    @Ignore
    private List<Group> children;
    @Ignore
    private Group parent;

    public Group()
    {
        this.init(null, null, 0L, null, null, true, null, 0, false, 0, false, null, 0, null, null, null, false);
    }

    protected Group(Parcel in)
    {
        // The reads must follow the exact order and types of writeToParcel, since Parcel fields
        // carry no names. Inserting a field on one side only shifts every later value.
        long id = in.readLong();
        long globalId = in.readLong();
        long idParent = in.readLong();
        String name = in.readString();
        String notes = in.readString();
        boolean expanded = (1 == in.readByte());
        String googleId = in.readString();
        int count = in.readInt();
        boolean isSystem = (1 == in.readByte());
        String systemId = in.readString();
        int pos = in.readInt();
        String carddavFileName = in.readString();
        String etag = in.readString();
        String uid = in.readString();
        boolean cloudExists = in.readByte() > 0;
        // lastChanged and deleted are not in the parcel, so they come back as 0 and false.
        this.init(id, globalId, idParent, name, notes, expanded, googleId, 0, false, count, isSystem, systemId, pos, carddavFileName, etag, uid, cloudExists);
    }

    public Group(Long id, Long globalId)
    {
        this.init(id, globalId, 0L, null, null, true, null, 0, false, 0, false, null, 0, null, null, null, false);
    }

    public Group(Long id, Long globalId, long idParent, String name, String notes,
                 boolean expanded, String googleID, long lastChanged, boolean deleted, int contactCount,
                 boolean isSystem, String systemId, int position,
                 String carddavFileName, String eTag, String uid, boolean cloudExists)
    {
        this.init(id, globalId, idParent, name, notes, expanded, googleID, lastChanged, deleted, contactCount,
                isSystem, systemId, position, carddavFileName, eTag, uid, cloudExists);
    }

    public Group(Long id, Long globalId, long idParent, String name, String notes,
                 boolean expanded, String googleID, long lastChanged, boolean deleted,
                 boolean isSystem, String systemId, int position,
                 String carddavFileName, String eTag, String uid, boolean cloudExists)
    {
        this.init(id, globalId, idParent, name, notes, expanded, googleID, lastChanged, deleted, 0, isSystem, systemId,
                position, carddavFileName, eTag, uid, cloudExists);
    }

    public Group(Long id, Long globalId, long idParent, String name, String notes,
                 boolean expanded, String googleID, boolean isSystem, String systemId, int position,
                 String carddavFileName, String eTag, String uid, boolean cloudExists)
    {
        this.init(id, globalId, idParent, name, notes, expanded, googleID, 0, false, 0, isSystem, systemId, position,
                carddavFileName, eTag, uid, cloudExists);
    }

    @Override
    public void assignNameAndUID()
    {
        // Gives the group a fresh random vCard uid and derives the cloud file name from it. For
        // example, a uid of "abc" would give "abc.vcf".
        this.uid = UUID.randomUUID().toString();
        this.carddavFileName = uid + ".vcf";
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The constructor used here has no lastChanged, deleted or contactCount parameters, so the
        // clone resets them to 0, false and 0.
        Group group = new Group(id, globalId, idParent, name, notes, expanded, googleID, system, systemId,
                position, carddavFileName, eTag, uid, remotelyPresent);
        group.setParent(this.getParent());
        // The clone shares the same children list object and parent reference. Adding a child to
        // one group therefore shows up in the other.
        group.setChildren(this.getChildren());
        return group;
    }

    @Override
    public int compareTo(Object groupObject)
    {
        // The argument must be a Group, otherwise the cast throws. Groups sort by name first;
        // equal names fall back to ascending id.
        Group group = (Group) groupObject;
        if (this.getName().compareTo(group.getName()) != 0) {
            return this.getName().compareTo(group.getName());
        } else {
            if (this.getId() < group.getId()) {
                return -1;
            } else if (this.getId() > group.getId()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean delete() {
        // System groups report false here, so only non-system groups agree to be deleted.
        return !isSystem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Group)) {
            return false;
        }

        Group newGroup = (Group) obj;
        // Ids are compared only when both are set, so an unsaved group (null id) can still equal a
        // stored one with the same data.
        if (((newGroup.getId() != null) && (this.getId() != null)) && (newGroup.getId().longValue() != this.getId().longValue())) {
            return false;
        }
        if (newGroup.getGlobalId() != this.getGlobalId()) {
            return false;
        }
        if (newGroup.getParentID() != this.getParentID()) {
            return false;
        }
        if (!newGroup.getName().equals(this.getName())) {
            return false;
        }
        if (!newGroup.getNotes().equals(this.getNotes())) {
            return false;
        }
        if (newGroup.getExpanded() != this.getExpanded()) {
            return false;
        }
        if (newGroup.isSystem() != this.isSystem()) {
            return false;
        }
        // systemId is only checked when the other group has one. A group with no systemId passes
        // this step whatever this group holds.
        if (newGroup.getSystemId() != null && !newGroup.getSystemId().equals(this.getSystemId())) {
            return false;
        }
        if(newGroup.getPosition() != getPosition()) {
            return false;
        }
        // The cloud fields go through Objects.equals because they may be null, unlike name and
        // notes, which init never leaves null.
        if(!Objects.equals(newGroup.getCloudFileName(), this.getCloudFileName())) {
            return false;
        }
        if(!Objects.equals(newGroup.getETag(), this.getETag())) {
            return false;
        }
        if(!Objects.equals(newGroup.getUid(), this.getUid())) {
            return false;
        }
        return true;
    }

    public boolean fromCloud()
    {
        // A non-empty cloud file name marks a group as linked to the CardDAV server; fromGoogle
        // applies the same test to the Google id.
        return carddavFileName != null && carddavFileName.length() > 0;
    }

    public boolean fromGoogle()
    {
        return googleID != null && googleID.length() > 0;
    }

    public List<Group> getChildren()
    {
        return children;
    }

    @Override
    public String getCloudFileName() {
        return carddavFileName;
    }

    @Nullable
    @Override
    public String getCloudFileNameMd5() {
        return null;
    }

    public int getContactCount()
    {
        return contactCount;
    }

    @Override
    public String getETag() {
        return eTag;
    }

    public boolean getExpanded()
    {
        return expanded;
    }

    public String getGoogleId()
    {
        return googleID;
    }

    public long getLastChanged()
    {
        return lastChanged;
    }

    public String getName()
    {
        return name;
    }

    public String getNotes()
    {
        return notes;
    }

    public Group getParent()
    {
        return parent;
    }

    public long getParentID()
    {
        return idParent;
    }

    public int getPosition()
    {
        return position;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getUid(){
        return uid;
    }

    /**
     * @return the global id truncated to an int
     */
    @Override
    public int hashCode() {
        return (int) this.getGlobalId();
    }

    //region init
    protected void init(Long id, Long globalId, long idParent, String name, String notes,
                        boolean expanded, String googleID, long lastChanged, boolean deleted, int contactCount,
                        boolean isSystem, String systemId, int position,
                        String carddavFileName, String eTag, String uid, boolean cloudExists)
    {
        // Sets the id and global id in the base class before the group's own fields.
        this.init(id, globalId);
        this.idParent = idParent;
        this.name = name;
        if (name == null) {
            this.name = "";
        }
        this.notes = checkStringNonNull(notes);
        this.expanded = expanded;
        this.googleID = googleID;
        this.lastChanged = lastChanged;
        this.deleted = deleted;
        this.contactCount = contactCount;
        this.system = isSystem;
        this.systemId = systemId;
        this.position = position;
        // Each init call replaces the children list with a new empty one, dropping any earlier
        // links.
        this.children = new ArrayList<>();
        this.carddavFileName = carddavFileName;
        this.eTag = eTag;
        this.uid = uid;
        this.remotelyPresent = cloudExists;
    }
    //endregion


    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public boolean isRemotelyPresent() {
        return remotelyPresent;
    }


    public boolean isSystem() {
        return system;
    }

    /**
     * Refreshes the last change time before the group is stored.
     * @return true
     */
    @Override
    public boolean put() {
        // Called before storing, so every saved row carries the time of its latest save.
        this.updateLastChanged();
        return true;
    }

    public void resolveParentId(EPIMSQLiteOpenHelper dbHelper) {
        // Replaces idParent with the value dbHelper.resolveGlobalId returns for it and this class,
        // using the writable database.
        idParent = dbHelper.resolveGlobalId(idParent, this.getClass(), dbHelper.getWritableDatabase());
    }

    public void setCarddavFileName(String carddavFileName)
    {
        this.carddavFileName = carddavFileName;
    }

    public void setChildren(List<Group> cList)
    {
        children = cList;
    }

    public void setContactCount(int count) {
        contactCount = count;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    @Override
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void setExpanded(boolean newExpanded)
    {
        expanded = newExpanded;
    }

    public void setGoogleId(String id)
    {
        googleID = id;
    }

    public void setLastChanged(long lchanged) {
        lastChanged = lchanged;
    }

    public void setName(String newName)
    {
        name = newName;
    }

    public void setNotes(String newNotes)
    {
        notes = newNotes;
    }

    public void setParent(Group g)
    {
        parent = g;
    }

    public void setParentID(long newParentID)
    {
        idParent = newParentID;
    }

    public void setPosition(int p)
    {
        position = p;
    }

    @Override
    public void setRemotelyPresent() {
        remotelyPresent = true;
    }

    public void setSystem(boolean newValue) {
        system = newValue;
    }

    public void setSystemId(String newValue) {
        systemId = newValue;
    }

    public void setUid(String newValue) {
        this.uid = newValue;
    }

    /**
     * Prepares the values for an update. A system group cannot be renamed.
     * @return false if a system group would be renamed, true otherwise
     */
    @Override
    public boolean update(ContentValues values) {
        // A system group passes only if the incoming name equals its current one. In that case the
        // change time is set, and the Google and system columns are removed so this update cannot
        // overwrite them. On false, values are left untouched.
        if (!isSystem() || values.get("name").equals(getName())) {
            updateLastChanged();
            values.put("last_changed", getLastChanged());
            values.remove("google_id");
            values.remove("system");
            values.remove("system_id");
            return true;
        }
        return false;
    }

    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }

    //region parcelable
    public static final Creator<Group> CREATOR = new Creator<Group>()
    {
        @Override
        public Group createFromParcel(Parcel in)
        {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size)
        {
            return new Group[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here defines the parcel layout that Group(Parcel) reads back; booleans
        // go as one byte, 1 or 0.
        dest.writeLong(id);
        dest.writeLong(globalId);
        dest.writeLong(idParent);
        dest.writeString(name);
        dest.writeString(notes);
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeString(googleID);
        dest.writeInt(contactCount);
        dest.writeByte((byte) (system ? 1 : 0));
        dest.writeString(systemId);
        dest.writeInt(position);
        dest.writeString(carddavFileName);
        dest.writeString(eTag);
        dest.writeString(uid);
        dest.writeByte((byte) (remotelyPresent ? 1 : 0));
    }
    //endregion
}
