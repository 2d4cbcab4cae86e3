/*
 * Holds a default event length in minutes as a dialog-backed preference, stored as a decimal
 * string such as "60". The in-memory duration is loaded from storage by onSetInitialValue or
 * update and is shown by getEntry. setTime(int) changes only that in-memory value, while
 * setTime(String) writes the stored string or removes it.
 */
package com.priralor.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

public class DefaultDurationPreference extends DialogPreference {
    /**
     * @return Returns minutes amount
     */
    public static int getMinutes(String storedValue) {
        // A non-numeric string throws NumberFormatException, and nothing catches it here.
        return Integer.parseInt(storedValue);
    }

    /**
     * Cached minutes used by getEntry and by the dialog picker. It can differ from the stored
     * string until update runs.
     */
    private int duration;

    public DefaultDurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setPositiveButtonText(context.getString(R.string.ok));
        this.setNegativeButtonText(context.getString(R.string.cancel));
    }

    public CharSequence getEntry() {
        return String.format(getContext().getString(R.string.duration_summary), String.valueOf(duration));
    }

    public int getTime() {
        return duration;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        // A stored value wins over the default. With nothing stored and no default, "60" is used,
        // giving 60 minutes.
        String time = defaultValue == null ? getPersistedString("60") : getPersistedString(defaultValue.toString());
        duration = getMinutes(time);
    }

    public void removeSetting() {
        // Removes the key only when this preference persists, so getPersistedString falls back to
        // its default on the next read.
        if (shouldPersist()) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.remove(getKey());
            editor.apply();
        }
    }

    public void setTime(int minutes) {
        this.duration = minutes;
    }

    public void setTime(String time) {
        if (time == null) {
            removeSetting();
        } else {
            persistString(time);
        }
    }

    /**
     * Reloads duration from storage with the "60" fallback.
     */
    public void update(){
        onSetInitialValue(null);
    }
}
