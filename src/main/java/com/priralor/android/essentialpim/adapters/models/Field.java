/*
 * Models one orderable field entry: an icon and a label resource, plus a position and a visibility
 * flag that can change after construction. The id is stored in the inherited `id`. Both compareTo
 * overloads order fields by position, so sorting a list of them puts it in ascending position
 * order.
 */
package com.priralor.android.essentialpim.adapters.models;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.priralor.android.essentialpim.EPIMBaseObject;

public class Field extends EPIMBaseObject implements Comparable<Object> {
    private final int iconResId;
    private final int stringResId;
    private int position;
    private boolean visible;

    public Field(Long id, @DrawableRes int iconResId, @StringRes int stringResId, int position, boolean visible) {
        this.id = id;
        this.iconResId = iconResId;
        this.stringResId = stringResId;
        this.position = position;
        this.visible = visible;
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }

    @StringRes
    public int getStringResId() {
        return stringResId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Casts the argument to Field, so any other EPIMBaseObject subtype throws ClassCastException.
     * It returns the difference of the positions: position 2 against 5 gives -3, which puts this
     * field first.
     */
    @Override
    public int compareTo(@NonNull EPIMBaseObject epimBaseObject) {
        return position - ((Field) epimBaseObject).getPosition();
    }

    /**
     * This is the Comparable<Object> form and uses the same position difference. Any argument that
     * is not a Field throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return position - ((Field) o).getPosition();
    }
}
