/*
 * Group extended with a last-change time and a deleted flag. Every other argument, including the
 * parent id, picture URI and expanded state, passes unchanged to the Group constructor. Only the
 * deleted flag has a setter, so lastChanged stays as given at construction.
 */
package com.priralor.android.contacts.models;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class GroupSync extends Group {
	
	protected GregorianCalendar lastChanged;
    protected boolean deleted;

	public GroupSync(int id,
			int id_parent,
			String name,
			Bitmap picture,
			Uri thumbnail,
			ArrayList<Contact> members,
			String picture_uri,
			boolean expanded,
			GregorianCalendar lastChanged,
            String
			google_id,
            boolean deleted) {

        super(id, id_parent, name, picture, thumbnail, members, picture_uri, expanded, google_id);
        this.lastChanged = lastChanged;
        this.deleted = deleted;
	}
	
	public GregorianCalendar getLastChanged() {
		return lastChanged;
	}

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
