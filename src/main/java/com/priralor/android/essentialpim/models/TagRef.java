/*
 * Links one tag to one object, keeping the local and the global id of each side plus a module code
 * for the object's module. Constructors share init, which sets the base local id and then the five
 * values; the setters change each value on its own with no checks.
 */
package com.priralor.android.essentialpim.models;

import com.priralor.android.essentialpim.EPIMBaseObject;

public class TagRef extends EPIMBaseObject {
    /**
     * Module codes for moduleId: calendar 0, to-do 1, notes 2, contacts 3, passwords 4; moduleId
     * is never checked against them.
     */
    public static final int CALENDAR = 0;
    public static final int TODO = 1;
    public static final int NOTES = 2;
    public static final int CONTACTS = 3;
    public static final int PASSWORDS = 4;
    private long tagId;
    private long tagGlobalId;
    private long objectId;
    private long objectGlobalId;
    private int moduleId;

    public TagRef() {
        super();
        // A blank reference: no local id, every tag and object id 0, and module 0, which equals
        // CALENDAR.
        init(null, 0, 0, 0, 0, 0);
    }

    public TagRef(Long localID, long tagId, long tagGlobalId, long objectId, long objectGlobalId, int moduleId) {
        super();
        init(localID, tagId, tagGlobalId, objectId, objectGlobalId, moduleId);
    }

    /**
     * In the constructors we will initialize all our variables.  Since this is a sub-class, we should call super();
     * to do the base constructor first.
     */
    protected void init(Long localID, long tagId, long tagGlobalId, long objectId, long objectGlobalId, int moduleId) {
        init(localID);
        this.tagId = tagId;
        this.tagGlobalId = tagGlobalId;
        this.objectId = objectId;
        this.objectGlobalId = objectGlobalId;
        this.moduleId = moduleId;
    }

    /**
     * returns tag ID
     */
    public long getTagId() {
        return this.tagId;
    }

    /**
     * returns tag global ID
     */
    public long getTagGlobalId() {
        return this.tagGlobalId;
    }

    /**
     * returns object ID
     */
    public long getObjectId() {
        return this.objectId;
    }

    /**
     * returns object global ID
     *
     */
    public long getObjectGlobalId() {
        return this.objectGlobalId;
    }

    public int getModuleId() {
        return this.moduleId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setTagGlobalId(long tagGlobalId) {
        this.tagGlobalId = tagGlobalId;
    }

    public void setObjectId(long parentId) {
        this.objectId = parentId;
    }

    /**
     * Each id is set separately, so moving a reference to another object needs both setObjectId
     * and setObjectGlobalId.
     */
    public void setObjectGlobalId(long parentId) {
        this.objectGlobalId = parentId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }
}
