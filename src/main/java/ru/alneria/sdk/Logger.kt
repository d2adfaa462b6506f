package ru.alneria.sdk

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogMessage
import ru.alneria.sdk.platform.LogOptions

/**
 * Logger.
 * Logger with log levels support.
 *
 * Writes messages to the Android system log and to the custom sink
 * from the log options, each filtered by its own level.
 *
 * Example usage:
 *
 * Writing to the log:
 * ```
 * Logger.i("Info message")
 * Logger.w("Warning message")
 * Logger.e("Error message")
 * Logger.w("Warning message with exception", exception)
 * Logger.e("Error message with exception", exception)
 * ```
 */
object Logger {
    /**
     * init must run before any write, or this lateinit property throws.
     */
    private lateinit var options: LogOptions

    fun init(options: LogOptions) {
        // Without a custom sink, the custom level is replaced with OFF and the other options are
        // kept as given.
        this.options = if (options.customSink != null) {
            options
        } else {
            options.copy(customLevel = LogLevel.OFF)
        }
    }

    /**
     * Error log
     */
    fun e(message: String) {
        write(LogLevel.ERROR, message)
    }

    /**
     * Information log
     */
    fun i(message: String) {
        write(LogLevel.INFO, message)
    }

    /**
     * Verbose log
     */
    fun v(message: String) {
        write(LogLevel.VERBOSE, message)
    }

    /**
     * Warning log
     */
    fun w(message: String) {
        write(LogLevel.WARNING, message)
    }

    /**
     * The throwable appears through its toString, with no stack trace.
     */
    fun e(message: String, e: Throwable) {
        write(LogLevel.ERROR, "$message: $e")
    }

    fun w(message: String, e: Throwable) {
        write(LogLevel.WARNING, "$message: $e")
    }

    /**
     * The timestamp is always UTC with a US locale, giving text like "W yyyy-MM-dd HH:mm:ss UTC:
     * message".
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }

    private fun write(level: LogLevel, s: String) {
        // A message reaches a destination when its level value is at least that destination's
        // threshold. If neither destination accepts it, no text is formatted.
        val logLocally = level.value >= options.systemLevel.value
        val logCustom = level.value >= options.customLevel.value
        if (!logLocally && !logCustom) return

        val date = synchronized(dateFormatter) { dateFormatter.format(Calendar.getInstance().time) }
        val logText = "${level.toChar()} $date UTC: $s"

        if (logLocally) {
            Log.println(level.toAndroid(), TAG, logText)
        }

        if (logCustom) {
            // The remaining LogMessage fields get the fixed values "Unknown" and 0.
            options.customSink?.write(LogMessage(level, logText, "Unknown", 0))
        }
    }

    private const val TAG = "dgis"
}

/**
 * FATAL and OFF both use the ERROR priority.
 */
internal fun LogLevel.toAndroid(): Int = when (this) {
    LogLevel.FATAL -> Log.ERROR
    LogLevel.ERROR -> Log.ERROR
    LogLevel.WARNING -> Log.WARN
    LogLevel.INFO -> Log.INFO
    LogLevel.VERBOSE -> Log.VERBOSE
    LogLevel.OFF -> Log.ERROR
}

internal fun LogLevel.toChar() = when (this) {
    LogLevel.FATAL -> 'F'
    LogLevel.ERROR -> 'E'
    LogLevel.WARNING -> 'W'
    LogLevel.INFO -> 'I'
    LogLevel.VERBOSE -> 'V'
    LogLevel.OFF -> '-'
}
