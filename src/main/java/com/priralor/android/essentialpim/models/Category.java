/*
 * Holds one category row. The Cupboard @Column annotations map each field to a DBCategoryColumns
 * column, and the ids come from EPIMGlobalObject through super.init. Every constructor leads into
 * the private init, so the defaults and the text handling sit in one place. The object travels as
 * a Parcelable, with writeToParcel and the Parcel constructor kept in the same field order. equals
 * and hashCode compare categories by content rather than identity.
 */
package com.priralor.android.essentialpim.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.database.columns.DBCategoryColumns;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Category of events and tasks, stored in the Category table of the epim database. The color is
 * kept as an ARGB int; the index is the display position.
 */
public class Category extends EPIMGlobalObject implements Parcelable {
    @Column(DBCategoryColumns.COLOR)
    private int color;
    @Column(DBCategoryColumns.TEXT)
    private String text;
    @Column(DBCategoryColumns.GOOGLE_ID)
    private String googleId;
    @Column(DBCategoryColumns.DELETED)
    private boolean deleted;
    @Column(DBCategoryColumns.READ_ONLY)
    private boolean readOnly;
    @Column(DBCategoryColumns.SHOW_TASK)
    private boolean calendarTaskVisibility;
    @Column(DBCategoryColumns.SHOW_TASK_TODO)
    private boolean toDoTaskVisibility;
    /**
     * Milliseconds since the epoch when updateLastChanged stamped it; equals ignores it.
     */
    @Column(DBCategoryColumns.LAST_CHANGED)
    private long lastChanged;
    @Column(DBCategoryColumns.INDEX)
    private int index;
    @Column(DBCategoryColumns.RINGTONE)
    private String ringtone;
    @Column(DBCategoryColumns.FREE_BUSY)
    private boolean freeBusy;
    @Column(DBCategoryColumns.OWNER)
    private boolean owner;

    /**
     * Default: no ids, color 0, empty text, tasks visible in the calendar and the to-do list.
     */
    public Category() {
        super();
        init(null, null, 0, "", null, false, false, true, true, 0L, 0, null, false, true);
    }

    /**
     * Same defaults as the no-argument constructor, but bound to the given ids.
     */
    public Category(Long id, Long globalId) {
        super();
        init(id, globalId, 0, "", null, false, false, true, true, 0L, 0, null, false, true);
    }

    public Category(Long id, Long globalId, int color, String text, String googleId, boolean deleted,
                    boolean readOnly, boolean calendarTaskVisibility, boolean toDoTaskVisibility,
                    long lastChanged, int index, String ringtone, boolean freeBusy, boolean owner) {
        super();
        init(id, globalId, color, text, googleId, deleted, readOnly, calendarTaskVisibility,
                toDoTaskVisibility, lastChanged, index, ringtone, freeBusy, owner);
    }

    /**
     * Reads in the same order writeToParcel writes. The global id travels as a long, the flags as
     * ints.
     */
    protected Category(Parcel in) {
        super();
        // A zero presence flag means the id was null; otherwise the long follows. Java evaluates
        // the arguments of the init call left to right, so the nested reads consume the parcel in
        // the order writeToParcel wrote it.
        Long id = (in.readInt() != 0) ? in.readLong() : null;
        long globalId = in.readLong();
        init(id, globalId, in.readInt(), in.readString(), in.readString(), in.readInt() != 0,
                in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readLong(), in.readInt(),
                in.readString(), in.readInt() != 0, in.readInt() != 0);
    }

    private void init(Long id, Long globalId, int color, String text, String googleId, boolean deleted,
                      boolean readOnly, boolean calendarTaskVisibility, boolean toDoTaskVisibility,
                      long lastChanged, int index, String ringtone, boolean freeBusy, boolean owner) {
        // Sets the ids through the superclass first, then every remaining field from the
        // arguments.
        super.init(id, globalId);
        this.color = color;
        this.text = checkStringNonNull(text);
        this.googleId = googleId;
        this.deleted = deleted;
        this.readOnly = readOnly;
        this.calendarTaskVisibility = calendarTaskVisibility;
        this.toDoTaskVisibility = toDoTaskVisibility;
        this.lastChanged = lastChanged;
        this.index = index;
        this.ringtone = ringtone;
        this.freeBusy = freeBusy;
        this.owner = owner;
    }

    /**
     * Copies field by field, ids included, so the copy refers to the same stored category.
     */
    public static Category copy(Category src) {
        return new Category(src.id, src.globalId, src.color, src.text, src.googleId, src.deleted,
                src.readOnly, src.calendarTaskVisibility, src.toDoTaskVisibility, src.lastChanged,
                src.index, src.ringtone, src.freeBusy, src.owner);
    }

    /**
     * ARGB int, the same form Color.parseColor produces.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Parses a color string such as "#3366cc" with Color.parseColor.
     */
    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, and the old
        // color then stays.
        this.color = Color.parseColor(color);
    }

    /**
     * The color as "#rrggbb", without the alpha byte.
     */
    public String getColorHex() {
        // Masking drops the alpha byte before formatting. Example: 0xFF3366CC gives "#3366cc", and
        // opaque black (-16777216) gives "#000000".
        return String.format("#%06x", color & 0xFFFFFF);
    }

    public String getText() {
        return text;
    }

    /**
     * Unlike init, this stores the value exactly as given.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getGoogleId() {
        return googleId;
    }

    /**
     * A null or empty id makes fromGoogle return false.
     */
    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    /**
     * True only for a non-null, non-empty Google id.
     */
    public boolean fromGoogle() {
        return googleId != null && googleId.length() > 0;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean getCalendarTaskVisibility() {
        return calendarTaskVisibility;
    }

    public void setCalendarTaskVisibility(boolean visibility) {
        this.calendarTaskVisibility = visibility;
    }

    public boolean getToDoTaskVisibility() {
        return toDoTaskVisibility;
    }

    public void setToDoTaskVisibility(boolean visibility) {
        this.toDoTaskVisibility = visibility;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void updateLastChanged() {
        // Stamps the current wall-clock time in milliseconds since the epoch.
        lastChanged = System.currentTimeMillis();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public boolean isFreeBusy() {
        return freeBusy;
    }

    public void setFreeBusy(boolean freeBusy) {
        this.freeBusy = freeBusy;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    /**
     * Compares the ids, color, text, ringtone, the flags and the visibilities; lastChanged and
     * the position are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also admits subclasses and turns away null.
        if (!(o instanceof Category)) return false;

        Category category = (Category) o;
        if (id == null ? category.id != null : !id.equals(category.id)) return false;
        if (globalId != category.globalId) return false;
        if (color != category.color) return false;
        if (!text.equals(category.text)) return false;
        // The ringtone is compared null-safely, so two null ringtones count as equal.
        if (ringtone == null ? category.ringtone != null : !ringtone.equals(category.ringtone)) return false;
        if (deleted != category.deleted || readOnly != category.readOnly) return false;
        // googleId, freeBusy and owner are not compared either, so two categories that differ only
        // in those fields are equal.
        return calendarTaskVisibility == category.calendarTaskVisibility
                && toDoTaskVisibility == category.toDoTaskVisibility;
    }

    @Override
    public int hashCode() {
        // Uses only id, text and color, all of which equals compares, so equal categories hash
        // alike. Example: id 5, text "" and color 0 give 7 * (5 + 77) + 0 + 0 = 574. A null id
        // counts as 0.
        return 7 * ((id == null ? 0 : id.intValue()) + 77) + text.hashCode() + color;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match Category(Parcel).
        dest.writeInt(id != null ? 1 : 0);
        // The presence flag written just before lets the reader restore a null id.
        if (id != null) {
            dest.writeLong(id);
        }
        dest.writeLong(globalId);
        dest.writeInt(color);
        dest.writeString(text);
        dest.writeString(googleId);
        // Booleans go as 1 or 0 ints, which the reader turns back with != 0.
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(readOnly ? 1 : 0);
        dest.writeInt(calendarTaskVisibility ? 1 : 0);
        dest.writeInt(toDoTaskVisibility ? 1 : 0);
        dest.writeLong(lastChanged);
        dest.writeInt(index);
        dest.writeString(ringtone);
        dest.writeInt(freeBusy ? 1 : 0);
        dest.writeInt(owner ? 1 : 0);
    }

    /**
     * Android uses CREATOR to rebuild categories from parcels. newArray supplies typed arrays for
     * parcelled arrays of categories.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must read the fields in writeToParcel's
            // order.
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
