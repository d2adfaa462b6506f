/*
 * Signed millisecond time span with arithmetic, ordering, unit conversion and a clock-style text
 * form. Operators build new instances from the raw Long, so sums and products can overflow
 * silently.
 */
package ru.alneria.sdk

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToLong

data class Duration internal constructor(internal val value: Long) : Comparable<Duration> {
    /**
     * Integer division truncates toward zero: 7 ms / 2 gives 3 ms; a zero scale throws
     * ArithmeticException.
     */
    operator fun div(scale: Int) = Duration(value / scale)
    /**
     * Rounds to nearest, so 7 ms / 2.0 gives 4 ms; a NaN result throws.
     */
    operator fun div(scale: Double) = Duration((value / scale).roundToLong())
    /**
     * Conversions truncate: 36 hours gives inDays 1.
     */
    val inDays get() = TimeUnit.MILLISECONDS.toDays(value)
    val inHours get() = TimeUnit.MILLISECONDS.toHours(value)
    val inMilliseconds get() = value
    val inMinutes get() = TimeUnit.MILLISECONDS.toMinutes(value)
    val inSeconds get() = TimeUnit.MILLISECONDS.toSeconds(value)

    operator fun minus(other: Duration) = Duration(value - other.value)
    operator fun plus(other: Duration) = Duration(value + other.value)

    operator fun times(scale: Int) = Duration(value * scale)
    operator fun times(scale: Double) = Duration((value * scale).roundToLong())

    override fun toString(): String {
        // Fields come from the absolute value and the sign is prepended last: -3723004 ms splits
        // into 1 h, 2 min, 3 s, 4 ms and prints -01:02:03.004.
        val absValue = abs(value)
        val hours = TimeUnit.MILLISECONDS.toHours(absValue)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(absValue - TimeUnit.HOURS.toMillis(hours))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(absValue - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
        val milliseconds = absValue -
        TimeUnit.HOURS.toMillis(hours) -
        TimeUnit.MINUTES.toMillis(minutes) -
        TimeUnit.SECONDS.toMillis(seconds)

        // Hours are not wrapped into days, so 25 hours prints 25:00:00; milliseconds appear only
        // when non-zero.
        var str = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        if (milliseconds != 0L) {
            str += String.format(".%03d", milliseconds)
        }

        return if (value < 0) {
            StringBuilder(str).insert(0, "-").toString()
        } else {
            str
        }
    }

    operator fun unaryMinus() = Duration(-value)

    override fun compareTo(other: Duration): Int = when {
        value < other.value -> -1
        value == other.value -> 0
        else -> 1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Duration) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    /**
     * Factories convert whole units through TimeUnit, which clamps on overflow instead of
     * wrapping.
     */
    companion object {
        @JvmField
        val ZERO = Duration(0)
        @JvmStatic
        fun ofDays(days: Long) = Duration(TimeUnit.DAYS.toMillis(days))
        @JvmStatic
        fun ofHours(hours: Long) = Duration(TimeUnit.HOURS.toMillis(hours))
        @JvmStatic
        fun ofMilliseconds(milliseconds: Long) = Duration(milliseconds)
        @JvmStatic
        fun ofMinutes(minutes: Long) = Duration(TimeUnit.MINUTES.toMillis(minutes))
        @JvmStatic
        fun ofSeconds(seconds: Long) = Duration(TimeUnit.SECONDS.toMillis(seconds))
    }
}
