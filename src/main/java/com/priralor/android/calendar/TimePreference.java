/*
 * Stores a range of whole hours as one string "from:to" in 24-hour form, for example "9:17", with
 * "00:23" as the fallback. onSetInitialValue parses that string into fromHour and toHour and, when
 * the device uses a 12-hour clock, converts each hour into a 1-12 value plus an AM/PM flag. The
 * dialog reads and sets these fields and persists a new string with setTime. getEntry formats them
 * as a summary. Whether the clock is 12- or 24-hour is read at construction and again in update.
 */
package com.priralor.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

public class TimePreference extends DialogPreference {
    public static int getFromHour(String storedValue) {
        // The hour text before the first colon: "9:17" gives 9.
        String[] currentTime = storedValue.split(":");
        return Integer.parseInt(currentTime[0]);
    }

    public static int getToHour(String storedValue) {
        String[] currentTime = storedValue.split(":");
        // The hour text after the first colon: "9:17" gives 17. A string with no colon throws
        // ArrayIndexOutOfBoundsException.
        return Integer.parseInt(currentTime[1]);
    }

    private int fromHour;
    private int toHour;
    /**
     * AM/PM flags are used only on a 12-hour clock: 0 means AM and 1 means PM.
     */
    private int fromAmPm;
    private int toAmPm;
    private boolean is24Hour;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setPositiveButtonText(context.getString(R.string.ok));
        this.setNegativeButtonText(context.getString(R.string.cancel));
        is24Hour = DateFormat.is24HourFormat(getContext());
    }

    private void removeSetting() {
        if (shouldPersist()) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.remove(getKey());
            editor.apply();
        }
    }

    public CharSequence getEntry() {
        if (is24Hour) {
            return String.format(getContext().getString(R.string.hours_summary),
                    String.valueOf(fromHour),
                    String.valueOf(toHour));
        }

        String am = getContext().getString(R.string.am);
        String pm = getContext().getString(R.string.pm);

        // On a 12-hour clock the hour and the AM or PM text are joined with nothing between them,
        // so 9 with PM becomes "9" followed by the PM string.
        String start = fromHour + (fromAmPm == 0 ? am : pm);
        String finish = toHour + (toAmPm == 0 ? am : pm);

        return String.format(getContext().getString(R.string.hours_summary),
                start,
                finish);
    }

    public int getFromAmPm() {
        return fromAmPm;
    }

    public int getFromHour() {
        return fromHour;
    }

    public String getTime() {
        // Returns the raw stored string, not the cached fields.
        return getPersistedString("00:23");
    }

    public int getToAmPm() {
        return toAmPm;
    }

    public int getToHour() {
        return toHour;
    }

    public boolean is24h() {
        return is24Hour;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        String time;

        if (defaultValue == null) {
            // With nothing stored the range is 0 to 23.
            time = getPersistedString("00:23");
        } else {
            time = getPersistedString(defaultValue.toString());
        }

        fromHour = getFromHour(time);
        toHour = getToHour(time);

        // Converts 24-hour values to a 12-hour clock: 0 becomes 12 AM, 1 to 11 stay AM, 12 becomes
        // 12 PM, and 13 to 23 drop 12 and become PM. For example, "00:23" gives 12 AM to 11 PM. On
        // a 24-hour clock the AM/PM flags keep their old values.
        if (!is24Hour) {
                if (fromHour == 0) {
                    fromAmPm = 0;
                    fromHour = 12;
                } else if (fromHour < 12) {
                    fromAmPm = 0;
                } else if (fromHour == 12) {
                    fromAmPm = 1;
                } else {
                    fromAmPm = 1;
                    fromHour = fromHour - 12;
                }

                if (toHour == 0) {
                    toAmPm = 0;
                    toHour = 12;
                } else if (toHour < 12) {
                    toAmPm = 0;
                } else if (toHour == 12) {
                    toAmPm = 1;
                } else {
                    toAmPm = 1;
                    toHour = toHour - 12;
                }
            }
    }

    public void setFromAmPm(int fromAmPm) {
        this.fromAmPm = fromAmPm;
    }

    public void setFromHour(int fromHour) {
        this.fromHour = fromHour;
    }

    /**
     * A null value removes the key, so the next read falls back to "00:23".
     */
    public void setTime(String time) {
        if (time == null) {
            removeSetting();
        } else {
            persistString(time);
        }
    }

    public void setToAmPm(int toAmPm) {
        this.toAmPm = toAmPm;
    }

    public void setToHour(int toHour) {
        this.toHour = toHour;
    }

    public void update(){
        // Rereads the clock format first, because onSetInitialValue chooses whether to convert to
        // 12-hour values based on it.
        is24Hour = DateFormat.is24HourFormat(getContext());
        onSetInitialValue(true, null);
    }
}
