package com.priralor.android.calendar.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralor.android.essentialpim.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reminder types of an event.
 */

public enum CReminder {

    /**
     * Constructor arguments are the stored ids returned by getId. They are not positions in
     * durations or types.
     */
    NONE(-1),
    AT_EVENT_TIME(0),
    MINUTE_1(1),
    MINUTES_5(2),
    MINUTES_10(3),
    MINUTES_15(4),
    MINUTES_20(5),
    MINUTES_25(6),
    MINUTES_30(7),
    MINUTES_45(8),
    HOUR_1(9),
    HOURS_2(10),
    HOURS_3(11),
    HOURS_12(12),
    HOURS_24(13),
    DAYS_2(14),
    WEEK(15),
    CUSTOM(16),
    HOURS_6(17),
    HOURS_9(18);

    /**
     * Minutes before the start, kept parallel to types: durations[i] belongs to types[i], not to
     * the enum whose id is i. HOURS_6 sits at index 16 although its id is 17, so both arrays must
     * always change together.
     */
    public static final int[] durations = new int[] {0, 1, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440, 2880, 10080, 360, 540};
    /**
     * Tolerance in seconds used by getTypeOfTime.
     */
    private static final float ACCURACY = 59;
    private static final CReminder[] types = new CReminder[] {AT_EVENT_TIME,
            MINUTE_1, MINUTES_5, MINUTES_10, MINUTES_15, MINUTES_20, MINUTES_25, MINUTES_30, MINUTES_45,
            HOUR_1, HOURS_2, HOURS_3, HOURS_12, HOURS_24, DAYS_2, WEEK, HOURS_6, HOURS_9};

    /**
     * Holds the identifier returned by getId.
     */
    private int name;

    /**
     * @param name - reminder identifier.
     */
    CReminder(int name)
    {
        this.name = name;
    }

    /**
     * Return CReminder object, which has taken from {@link SharedPreferences},
     * or {@link CReminder#NONE} if preference wasn't found.
     *
     * @param ctx - {@link Context} object.
     *
     * @return {@link CReminder} object.
     *
     * @see CReminder
     */
    public static CReminder byPreference(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        // The preference stores the id as a string, and a non-numeric value makes parseInt throw.
        // A missing key falls back to HOUR_1 and an unknown id to NONE.
        int prefID = Integer.parseInt(prefs.getString(ctx.getString(R.string.setting_event_reminder_key),
                HOUR_1.getId() + ""));
        for (CReminder item : values()) {
            if (item.getId() == prefID) {
                return item;
            }
        }

        return NONE;
    }

    /**
     * Count reminder time from event start time and reminder type.
     *
     * @param type - reminder type.
     * @param eventStartTime - event start time.
     * @param reminderDuration - custom reminder time.
     *
     * @return {@link GregorianCalendar} object.
     *
     * @see CReminder
     */
    public static GregorianCalendar countReminderTime(CReminder type, GregorianCalendar eventStartTime,
                                                      long... reminderDuration) {
        // NONE is encoded as epoch time 0; getDuration, getTypeOfTime and EEventReminder all treat
        // 0 as no reminder.
        GregorianCalendar out = new GregorianCalendar();
        if (type != NONE) {
            // Only the instant is copied, so the start calendar is never changed and day
            // arithmetic uses the default time zone.
            out.setTimeInMillis(eventStartTime.getTimeInMillis());
            // AT_EVENT_TIME has no case and returns the start time unchanged.
            switch (type) {
                case CUSTOM: {
                    // Every vararg is a millisecond amount and all of them are subtracted; with
                    // none given the result is the start time.
                    for (long item: reminderDuration) {
                        out.setTimeInMillis(out.getTimeInMillis() - item);
                    }
                    break;
                }
                case MINUTE_1: {
                    out.add(Calendar.MINUTE, -1);
                    break;
                }
                case MINUTES_5: {
                    out.add(Calendar.MINUTE, -5);
                    break;
                }
                case MINUTES_10: {
                    out.add(Calendar.MINUTE, -10);
                    break;
                }
                case MINUTES_15: {
                    out.add(Calendar.MINUTE, -15);
                    break;
                }
                case MINUTES_20: {
                    out.add(Calendar.MINUTE, -20);
                    break;
                }
                case MINUTES_25: {
                    out.add(Calendar.MINUTE, -25);
                    break;
                }
                case MINUTES_30: {
                    out.add(Calendar.MINUTE, -30);
                    break;
                }
                case MINUTES_45: {
                    out.add(Calendar.MINUTE, -45);
                    break;
                }
                case HOUR_1: {
                    out.add(Calendar.HOUR_OF_DAY, -1);
                    break;
                }
                case HOURS_2: {
                    out.add(Calendar.HOUR_OF_DAY, -2);
                    break;
                }
                case HOURS_3: {
                    out.add(Calendar.HOUR_OF_DAY, -3);
                    break;
                }
                case HOURS_6: {
                    out.add(Calendar.HOUR_OF_DAY, -6);
                    break;
                }
                case HOURS_9: {
                    out.add(Calendar.HOUR_OF_DAY, -9);
                    break;
                }
                case HOURS_12: {
                    out.add(Calendar.HOUR_OF_DAY, -12);
                    break;
                }
                case HOURS_24: {
                    // Whole calendar days keep the wall-clock time, so across a daylight-saving
                    // change the gap can differ from 24 hours.
                    out.add(Calendar.DAY_OF_YEAR, -1);
                    break;
                }
                case DAYS_2: {
                    out.add(Calendar.DAY_OF_YEAR, -2);
                    break;
                }
                case WEEK: {
                    out.add(Calendar.DAY_OF_YEAR, -7);
                    break;
                }
            }
        } else {
            out.setTimeInMillis(0);
        }
        return out;
    }

    /**
     * Return the time between event start and reminder, or 0 if there is no reminder time.
     *
     * @param eventStartTime - event start time.
     * @param reminderTime - event reminder time,
     *
     * @return reminder duration in milliseconds.
     *
     * @see CReminder
     */
    public static long getDuration (GregorianCalendar eventStartTime, GregorianCalendar reminderTime) {

        if (reminderTime.getTimeInMillis() == 0) {
            return 0;
        } else {
            // Positive when the reminder precedes the start, e.g. start 10:00 and reminder 09:30
            // give 1,800,000 ms.
            return (eventStartTime.getTimeInMillis() - reminderTime.getTimeInMillis());
        }
    }

    /**
     * Return {@link CReminder} object from give arguments.
     *
     * @param eventStartTime - event start time.
     * @param reminderTime - event reminder time,
     *
     * @return {@link CReminder} object.
     *
     * @see CReminder
     */
    public static CReminder getTypeOfTime (GregorianCalendar eventStartTime, GregorianCalendar reminderTime) {
        if (reminderTime.getTimeInMillis() == 0) {
            return NONE;
        }

        CReminder out = CUSTOM;
        // Whole seconds before the start; the long division drops milliseconds before the value
        // becomes a float.
        float a = (eventStartTime.getTimeInMillis() - reminderTime.getTimeInMillis()) / 1000;
        for (int i = 0; i < durations.length; ++i) {
            // There is no break, so the last match wins: 30 s is within 59 of both 0 and 60 and
            // yields MINUTE_1. 600 s gives MINUTES_10, while 650 s stays CUSTOM.
            if (Math.abs(a - durations[i] * 60) <= ACCURACY) {
                out = types[i];
            }
        }

        return out;
    }

    /**
     * Return {@link CReminder} object from durations array.
     *
     * @param duration - reminder duration in seconds.
     *
     * @return {@link CReminder} object.
     *
     * @see CReminder
     */
    public static CReminder valueOfDuration (int duration) {
        duration = Math.abs(duration);
        // Seconds are truncated to whole minutes, so 659 gives MINUTES_10 and anything below 60,
        // including 0, gives AT_EVENT_TIME.
        int durationValue = duration / 60;
        int id  = Math.round(durationValue);
        if ((durationValue) == id) {
            for (int i = 0; i < durations.length; ++i) {
                if (id == durations[i]) {
                    return types[i];
                }
            }
        }

        // NONE is reached only for Integer.MIN_VALUE, whose absolute value stays negative.
        return duration > 0 ? CReminder.CUSTOM : CReminder.NONE;
    }

    /**
     * Return {@link CReminder} object from given identifier.
     *
     * @param id - object identifier.
     *
     * @return {@link CReminder} object.
     *
     * @see CReminder
     */
    public static CReminder valueOfID(int id) {
        for (CReminder item : values()) {
            if (item.getId() == id) {
                return item;
            }
        }

        return NONE;
    }

    public int getId() {
        return name;
    }
}
