/*
 * Sets the global application context, the default executor and the logger, then reads and follows
 * a mapped time channel, awaits a future completed from another thread, and prints Duration sums.
 * The setup comes first because later calls read the context back and default-executor overloads
 * need defaultExecutor.
 */
package ru.alneria.sdk.example

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.alneria.sdk.BufferedChannelImpl
import ru.alneria.sdk.FutureImpl
import ru.alneria.sdk.Logger
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await
import ru.alneria.sdk.defaultExecutor
import ru.alneria.sdk.getGlobalApplicationContext
import ru.alneria.sdk.map
import ru.alneria.sdk.milliseconds
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogMessage
import ru.alneria.sdk.platform.LogOptions
import ru.alneria.sdk.platform.LogSink
import ru.alneria.sdk.seconds
import ru.alneria.sdk.setGlobalApplicationContext
import ru.alneria.sdk.stubs.NativeCore
import ru.alneria.sdk.times

/**
 * The SDK in use, run by `mvn test -Dtest=Example`: Robolectric is the Android host and the
 * stand-in of stubs/ is the native core. It prints what comes back; it is not a test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        setGlobalApplicationContext(RuntimeEnvironment.getApplication())
        // Under Robolectric the test thread is the main thread, so this executor runs callbacks
        // inline and each println happens inside the call that caused it.
        defaultExecutor = DirectUiThreadExecutor
        // The system log is off and the sink takes INFO and up, so the started line appears only
        // through println.
        Logger.init(LogOptions(LogLevel.OFF, LogLevel.INFO, object : LogSink {
            override fun write(message: LogMessage) = println("log sink: ${message.text}")
        }))
        Logger.i("started in ${getGlobalApplicationContext().packageName}")

        // The core's part: a channel holding the time left, in milliseconds, and a pending search.
        val timeLeftHandle = NativeCore.newChannelWithValue(3_723_000L)
        val timeLeftMs: StatefulChannel<Long> = BufferedChannelImpl(timeLeftHandle)
        val search = FutureImpl<String>(NativeCore.newFuture())

        // The result stays stateful, so value reads the core's 3_723_000 ms as 01:02:03 before
        // anything connects.
        val timeLeft = timeLeftMs.map { it.milliseconds }
        println("time left before connecting: ${timeLeft.value}")
        // Connecting delivers the current 01:02:03 first, and the send below then prints
        // 01:00:00.004.
        val connection = timeLeft.connect { println("time left: $it") }
        NativeCore.send(timeLeftHandle, 3_600_004L)
        connection.close()

        // await suspends until this thread sets the value, then returns "2 routes found".
        Thread { search.setValue("2 routes found") }.start()
        println("search: ${search.await()}")
        // 90 s plus 250 ms prints as 00:01:30.250, and doubled it prints as 00:03:00.500.
        println("a lap: ${90.seconds + 250.milliseconds}, two laps: ${2 * (90.seconds + 250.milliseconds)}")
    }
}
