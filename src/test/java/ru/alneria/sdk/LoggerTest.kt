/*
 * Checks that Logger sends each message to the Android log and to a custom sink, each filtering at
 * its own minimum level, and how the text is formatted.
 */
package ru.alneria.sdk

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogMessage
import ru.alneria.sdk.platform.LogOptions
import ru.alneria.sdk.platform.LogSink

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun eachDestinationGetsMessagesFromItsLevelUp() {
        val messages = ArrayList<LogMessage>()
        // The system log takes WARNING and up and the sink takes INFO and up, so the verbose line
        // reaches neither.
        Logger.init(LogOptions(LogLevel.WARNING, LogLevel.INFO, object : LogSink {
            override fun write(message: LogMessage) {
                messages.add(message)
            }
        }))
        Logger.v("verbose")
        Logger.i("info")
        Logger.w("warning", IllegalStateException("bad"))
        Logger.e("error")

        val system = ShadowLog.getLogsForTag("dgis")
        assertEquals(listOf(Log.WARN, Log.ERROR), system.map { it.type })
        // A system line holds the level letter, a UTC timestamp to the second and the text, with
        // an attached exception appended after a colon as its toString.
        assertTrue(system[0].msg.matches(Regex("W \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC: warning: java.lang.IllegalStateException: bad")))
        assertTrue(system[1].msg.startsWith("E ") && system[1].msg.endsWith(" UTC: error"))

        assertEquals(listOf(LogLevel.INFO, LogLevel.WARNING, LogLevel.ERROR), messages.map { it.level })
        assertTrue(messages[0].text.startsWith("I ") && messages[0].text.endsWith(" UTC: info"))
        // Messages logged this way carry Unknown as the file and 0 as the line.
        assertEquals("Unknown", messages[0].file)
        assertEquals(0, messages[0].line)
    }
}
