/*
 * Formats dates for list headers and event rows, comparing against the current moment in the
 * default time zone and locale. A header shows the today string alone, or the tomorrow or
 * yesterday string before the date, or the weekday and date; an event shows a time span for timed
 * same-day events and a date range otherwise. Both results get their first character upper-cased.
 */
package com.priralor.android.essentialpim.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.priralor.android.essentialpim.R;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public final class TimeFormatUtil {

    public static String getShortHeaderTimeText(Context context, GregorianCalendar date){
        GregorianCalendar gc = new GregorianCalendar();
        // curYear is true when the year differs from now, and only then is the year shown.
        boolean curYear = date.get(GregorianCalendar.YEAR) != gc.get(GregorianCalendar.YEAR);
        boolean today = date.get(GregorianCalendar.DAY_OF_MONTH) == gc.get(GregorianCalendar.DAY_OF_MONTH) &&
                date.get(GregorianCalendar.MONTH) == gc.get(GregorianCalendar.MONTH) &&
                date.get(GregorianCalendar.YEAR) == gc.get(GregorianCalendar.YEAR);
        // add rolls over months and years, so from 1 January this gives 31 December of the year
        // before; adding 2 then lands on tomorrow.
        gc.add(GregorianCalendar.DATE, -1);
        boolean yesterday = date.get(GregorianCalendar.DAY_OF_MONTH) == gc.get(GregorianCalendar.DAY_OF_MONTH) &&
                date.get(GregorianCalendar.MONTH) == gc.get(GregorianCalendar.MONTH) &&
                date.get(GregorianCalendar.YEAR) == gc.get(GregorianCalendar.YEAR);
        gc.add(GregorianCalendar.DATE, 2);
        boolean tomorrow = date.get(GregorianCalendar.DAY_OF_MONTH) == gc.get(GregorianCalendar.DAY_OF_MONTH) &&
                date.get(GregorianCalendar.MONTH) == gc.get(GregorianCalendar.MONTH) &&
                date.get(GregorianCalendar.YEAR) == gc.get(GregorianCalendar.YEAR);
        String result = "";
        if (today){
            result += context.getString(R.string.today);
        }
        else {
            if (tomorrow) {
                result += context.getString(R.string.tomorrow) + ", ";
            } else if (yesterday) {
                result += context.getString(R.string.yesterday) + ", ";
            }
            long dateMillis = date.getTimeInMillis();

            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            // The weekday is left out when a relative-day word already precedes the date.
            if (!tomorrow && !yesterday){
                flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            }
            if (curYear){
                flags |= DateUtils.FORMAT_SHOW_YEAR;
            }
            else{
                flags |= DateUtils.FORMAT_NO_YEAR;
            }
            result += DateUtils.formatDateTime(context, dateMillis, flags);
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    public static String getShortTimeText(Context context, GregorianCalendar startDate, GregorianCalendar endDate, boolean allDay){
        GregorianCalendar gc = new GregorianCalendar();
        // True when either end falls outside the current year.
        boolean curYear = startDate.get(GregorianCalendar.YEAR) != gc.get(GregorianCalendar.YEAR) ||
                endDate.get(GregorianCalendar.YEAR) != gc.get(GregorianCalendar.YEAR);

        boolean sameDay = startDate.get(GregorianCalendar.DAY_OF_MONTH) == endDate.get(GregorianCalendar.DAY_OF_MONTH) &&
                startDate.get(GregorianCalendar.MONTH) == endDate.get(GregorianCalendar.MONTH) &&
                startDate.get(GregorianCalendar.YEAR) == endDate.get(GregorianCalendar.YEAR);

        // Timed events inside one day show two times in the locale's short time format, joined by
        // " - ".
        if (sameDay && !allDay){
            String result = "";

            DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
            result +=  df.format(startDate.getTime());
            result += " - " + df.format(endDate.getTime());
            return result;
        }
        else {
            long startDateMillis = startDate.getTimeInMillis();
            long endDateMillis = endDate.getTimeInMillis();
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

            // Timed multi-day ranges add times; an all-day single day resets to the bare date
            // flag, dropping the abbreviated month; all-day ranges over several days keep date and
            // abbreviated month. The year flag is set only for multi-day ranges.
            if (!allDay){
                flags |= DateUtils.FORMAT_SHOW_TIME;
            }
            else{
                if (sameDay){
                    flags = DateUtils.FORMAT_SHOW_DATE;
                }
            }

            if (!sameDay) {
                if (curYear){
                    flags |= DateUtils.FORMAT_SHOW_YEAR;
                }
                else{
                    flags |= DateUtils.FORMAT_NO_YEAR;
                }
            }
            String result = DateUtils.formatDateRange(context, startDateMillis, endDateMillis + 1, flags);//need +1 for show correctly 24 hour Date
            // The range text is capitalized the same way as the header text.
            return result.substring(0, 1).toUpperCase() + result.substring(1);
        }
    }

}
