/*
 * Sends the records of the java.util.logging logger "davsync" to logcat once initialize has
 * swapped its handlers for LogcatHandler, which maps each record's level to an Android priority
 * and adds any stack trace.
 */
package com.priralor.android.davsync.logger

import android.app.Application
import android.util.Log
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

/**
 * The cloud sync's log. After initialize, its records go to the Android log under the tag
 * "davsync".
 */
object Logger {

    private const val TAG = "davsync"

    val log: java.util.logging.Logger = java.util.logging.Logger.getLogger(TAG)

    fun initialize(app: Application) {
        // Without this, records would also reach the root logger's handlers and could be printed
        // twice.
        log.useParentHandlers = false
        log.handlers.forEach { log.removeHandler(it) }
        log.addHandler(LogcatHandler)
        log.level = Level.ALL
    }

    fun logError(message: String) {
        log.severe(message)
    }

    private object LogcatHandler : Handler() {
        override fun publish(record: LogRecord) {
            // SEVERE and above give ERROR, WARNING gives WARN, INFO gives INFO, and CONFIG, FINE
            // and lower give DEBUG.
            val priority = when {
                record.level.intValue() >= Level.SEVERE.intValue() -> Log.ERROR
                record.level.intValue() >= Level.WARNING.intValue() -> Log.WARN
                record.level.intValue() >= Level.INFO.intValue() -> Log.INFO
                else -> Log.DEBUG
            }
            val text = if (record.thrown != null)
                record.message + "\n" + Log.getStackTraceString(record.thrown)
            else
                record.message
            // A record with no message and no throwable is printed as an empty line.
            Log.println(priority, TAG, text ?: "")
        }

        override fun flush() {}

        override fun close() {}
    }
}
