/*
 * Persisted password group that can nest. Only idParent is stored; parent, children and
 * passwordCount are in-memory fields that callers fill in when they build the tree. put and update
 * stamp lastChanged with the current time, and update also writes it into the ContentValues under
 * the updated column. delete does nothing and reports success, and resolveParentId rewrites the
 * stored parent id through the database helper.
 */
package com.priralor.android.passwords.models;

import android.content.ContentValues;

import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.Storable;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Group extends EPIMGlobalObject implements Storable {

    /**
     * Both id-only constructors use this, so new groups start expanded.
     */
    public static final boolean DEFAULT_EXPANDED = true;

    @Column("name")
    protected String name;

    @Column("updated")
    protected long lastChanged;

    @Column("id_parent")
    protected long idParent;

    @Column("expanded")
    protected boolean expanded;

    @Column("position")
    protected int position;

    @Ignore
    private List<Group> children;

    @Ignore
    private Group parent;

    @Ignore
    protected int passwordCount;

    public Group(Long id, Long globalID) {
        super();
        init(id, globalID, "", 0, 0, DEFAULT_EXPANDED, 0);
    }

    public Group(Long id, Long globalID, String name, long lastChanged, long idParent, boolean expanded, int position) {
        super();
        init(id, globalID, name, lastChanged, idParent, expanded, position);
    }

    public Group() {
        super();
        init(null, null, "", 0, 0, DEFAULT_EXPANDED, 0);
    }

    @Override
    public boolean delete() {
        return true;
    }

    /**
     * Ignores lastChanged and the tree fields. Local ids count only when both are set; name,
     * parent id, expanded flag and position must all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Group)) return false;

        Group group = (Group) o;

        if (group.getId() != null && getId() != null) {
            if (group.getId().longValue() != getId().longValue()) {
                return false;
            }
        }

        if (group.getGlobalId() != getGlobalId()) {
            return false;
        }

        if (!group.getName().equals(getName())) {
            return false;
        }

        if (group.getParentID() != getParentID()) {
            return false;
        }

        if (group.getExpanded() != getExpanded()) {
            return false;
        }

        if (group.getPosition() != getPosition()) {
            return false;
        }

        return true;
    }

    public List<Group> getChildren() {
        return children;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public String getName() {
        return name;
    }

    public Group getParent() {
        return parent;
    }

    public long getParentID() {
        return idParent;
    }

    public int getPasswordCount() {
        return passwordCount;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Every constructor ends here, so children starts as a fresh empty list until setChildren
     * replaces it.
     */
    protected void init(Long id, Long globalID, String name, long lastChanged, long idParent, boolean expanded, int position) {
        init(id, globalID);
        this.name = checkStringNonNull(name);
        this.lastChanged = lastChanged;
        this.idParent = idParent;
        this.expanded = expanded;
        this.position = position;
        this.children = new ArrayList<>();
    }

    @Override
    public boolean put() {
        updateLastChanged();

        return true;
    }

    /**
     * Replaces idParent with what the helper's resolveGlobalId returns for it under the Group
     * class, using the writable database.
     */
    public void resolveParentId(EPIMSQLiteOpenHelper openHelper) {
        idParent = openHelper.resolveGlobalId(idParent, this.getClass(), openHelper.getWritableDatabase());
    }

    public void setChildren(List<Group> children) {
        this.children = children;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(Group parent) {
        this.parent = parent;
    }

    public void setParentID(long idParent) {
        this.idParent = idParent;
    }

    public void setPasswordCount(int count) {
        this.passwordCount = count;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Refreshes the timestamp and adds it to the values being written, so each update stores the
     * new time in the updated column.
     */
    @Override
    public boolean update(ContentValues values) {
        updateLastChanged();

        values.put("updated", getLastChanged());

        return true;
    }

    /**
     * Wall-clock milliseconds; put and update both call it.
     */
    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }
}
