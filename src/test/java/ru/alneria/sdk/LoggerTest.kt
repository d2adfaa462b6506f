package ru.alneria.sdk

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
    private val messages = ArrayList<LogMessage>()
    private val sink = object : LogSink {
        override fun write(message: LogMessage) {
            messages.add(message)
        }
    }

    @Before
    fun clearLog() {
        ShadowLog.clear()
    }

    private fun systemLog() = ShadowLog.getLogsForTag("dgis")

    @Test
    fun eachDestinationGetsMessagesFromItsLevelUp() {
        Logger.init(LogOptions(LogLevel.WARNING, LogLevel.INFO, sink))
        Logger.v("verbose")
        Logger.i("info")
        Logger.w("warning", IllegalStateException("bad"))
        Logger.e("error")

        val system = systemLog()
        assertEquals(listOf(Log.WARN, Log.ERROR), system.map { it.type })
        assertTrue(system[0].msg.matches(Regex("W \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC: warning: java.lang.IllegalStateException: bad")))
        assertTrue(system[1].msg.startsWith("E ") && system[1].msg.endsWith(" UTC: error"))

        assertEquals(listOf(LogLevel.INFO, LogLevel.WARNING, LogLevel.ERROR), messages.map { it.level })
        assertTrue(messages[0].text.startsWith("I ") && messages[0].text.endsWith(" UTC: info"))
        assertEquals("Unknown", messages[0].file)
        assertEquals(0, messages[0].line)
    }

    @Test
    fun withoutSinkTheCustomLevelIsOff() {
        Logger.init(LogOptions(LogLevel.OFF, LogLevel.VERBOSE, null))
        Logger.e("dropped")
        assertTrue(systemLog().isEmpty())

        Logger.init(LogOptions(LogLevel.VERBOSE, LogLevel.VERBOSE, sink))
        Logger.init(LogOptions(LogLevel.VERBOSE, LogLevel.VERBOSE, null))
        Logger.v("system only")
        assertEquals(1, systemLog().size)
        assertTrue(messages.isEmpty())
    }
}
