/*
 * Pins Duration arithmetic, comparison, the tie rule of min and max, whole-unit conversions and
 * the toString format.
 */
package ru.alneria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DurationTest {
    @Test
    fun arithmeticComparisonAndConversions() {
        assertEquals(Duration.ofSeconds(90), 1.minutes + 30.seconds)
        assertEquals(2.hours, 3L.hours - 60L.minutes)
        assertEquals(1.days, 24.hours)
        // Integer division truncates 3.5 ms to 3, while dividing by 2.0 rounds it to 4.
        assertEquals(3.milliseconds, 7.milliseconds / 2)
        assertEquals(4.milliseconds, 7.milliseconds / 2.0)
        assertEquals(6.seconds, 3 * 2.seconds)
        assertEquals(3.seconds, 1.5 * 2.seconds)
        assertEquals((-5).seconds, -(5.seconds))
        assertTrue(1.seconds < 1001.milliseconds)
        assertEquals(0, 60.seconds.compareTo(1.minutes))

        val a = 1.seconds
        val b = 1000.milliseconds
        // On a tie both max and min return their second argument.
        assertSame(b, max(a, b))
        assertSame(b, min(a, b))
        assertEquals(2.seconds, max(1.seconds, 2.seconds))

        // Conversions truncate: 36 hours is 1 whole day, 90 seconds is 1 minute.
        assertEquals(1L, 36.hours.inDays)
        assertEquals(36L, 36.hours.inHours)
        assertEquals(1L, 90.seconds.inMinutes)
        assertEquals(1500L, 1500.milliseconds.inMilliseconds)
    }

    @Test
    fun toStringPadsFieldsAndShowsMillisecondsOnlyWhenPresent() {
        assertEquals("01:02:03", 3_723_000.milliseconds.toString())
        assertEquals("01:02:03.004", 3_723_004.milliseconds.toString())
        // A negative duration puts one sign before all its fields.
        assertEquals("-01:02:03.004", (-3_723_004).milliseconds.toString())
        // Hours do not wrap at 24.
        assertEquals("25:00:00", 25.hours.toString())
        assertEquals("00:00:00", Duration.ZERO.toString())
    }
}
