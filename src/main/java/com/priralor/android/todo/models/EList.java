/*
 * Represents a task list with a title, a sort index and an optional Google identifier. All
 * constructors end in the protected init, which sets the base ids and passes the title through
 * checkStringNonNull. Equality looks at ids, title and index only, ignoring googleId.
 */
package com.priralor.android.todo.models;

import com.priralor.android.essentialpim.EPIMGlobalObject;

public class EList extends EPIMGlobalObject {
    private String title;
    private int index;
    private String googleId;

    /**
     * The preassigned -1 index is overwritten by init, which receives 0, so a list built here ends
     * with index 0 and a null googleId.
     */
    public EList() {
        title = "";
        index = -1;
        init(null, null, null, 0, null);
    }

    public EList(Long id, Long globalId) {
        title = "";
        index = -1;
        init(id, globalId, null, 0, null);
    }

    /**
     * Unlike the two shorter constructors, this one stores an empty googleId rather than null.
     */
    public EList(Long id, Long globalId, String title, int index) {
        this.title = "";
        this.index = -1;
        init(id, globalId, title, index, "");
    }

    public EList(Long id, Long globalId, String title, int index, String googleId) {
        init(id, globalId, title, index, googleId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof EList)) {
            return false;
        }

        EList eList = (EList)obj;

        // Ids are compared only when both are present, so an unsaved list can equal a saved one
        // with the same title and index.
        if (eList.getId() != null && getId() != null) {
            if (!eList.getId().equals(getId())) {
                return false;
            }
        }

        if(eList.getGlobalId() != getGlobalId()){
            return false;
        }

        if(!eList.getTitle().equals(getTitle())){
            return false;
        }

        if(eList.getIndex() != getIndex()){
            return false;
        }

        return true;
    }

    public String getGoogleId() {
        return googleId;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    protected void init(Long id, Long globalId, String title, int index, String googleId) {
        init(id, globalId);
        this.title = checkStringNonNull(title);
        this.index = index;
        this.googleId = googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
