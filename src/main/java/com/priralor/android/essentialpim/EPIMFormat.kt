@file:JvmName("EPIMFormat")

package com.priralor.android.essentialpim

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date strings of the cloud sync files: ISO 8601 basic date-time, read and written in the given
 * time zone.
 */
private const val EPIM_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmss"

/**
 * A date alone, as in "20010101", is read as the start of that day.
 */
private const val EPIM_DATE_FORMAT = "yyyyMMdd"

private fun epimDateFormat(pattern: String, timeZone: String): SimpleDateFormat =
    SimpleDateFormat(pattern, Locale.US).apply { this.timeZone = TimeZone.getTimeZone(timeZone) }

fun toEPIMDateString(date: Date, timeZone: String): String =
    epimDateFormat(EPIM_DATE_TIME_FORMAT, timeZone).format(date)

@JvmName("dateToEPIMDateString")
fun Date.toEPIMDateString(timeZone: String): String = toEPIMDateString(this, timeZone)

/**
 * Null for a null, empty or unreadable string.
 */
fun getDateFromEPIMDateString(value: String?, timeZone: String): Date? {
    if (value.isNullOrEmpty()) return null
    return try {
        epimDateFormat(EPIM_DATE_TIME_FORMAT, timeZone).parse(value)
    } catch (e: ParseException) {
        try {
            epimDateFormat(EPIM_DATE_FORMAT, timeZone).parse(value)
        } catch (e: ParseException) {
            null
        }
    }
}

@JvmName("stringToEPIMDate")
fun String?.getDateFromEPIMDateString(timeZone: String): Date? = getDateFromEPIMDateString(this, timeZone)

/**
 * Reverses the byte order of a hex string: "3366cc" gives "cc6633". An odd length is padded with
 * a leading zero first.
 */
fun reverseHex(hex: String): String {
    val even = if (hex.length % 2 == 0) hex else "0$hex"
    return even.chunked(2).reversed().joinToString("")
}
