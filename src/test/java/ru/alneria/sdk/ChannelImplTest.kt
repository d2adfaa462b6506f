/*
 * Checks that ChannelImpl fans core values out to each connection through that connection's own
 * executor, that closing drops values already queued, and that the core feed stops when the last
 * connection closes and starts again on the next connect.
 */
package ru.alneria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alneria.sdk.stubs.NativeCore

@RunWith(RobolectricTestRunner::class)
class ChannelImplTest {
    /**
     * JUnit builds a new instance per test method, so each test gets its own handle, channel and
     * queues.
     */
    private val handle = NativeCore.newChannel()
    private val channel = ChannelImpl<String>(handle)
    private val first = QueueExecutor()
    private val second = QueueExecutor()
    private val got1 = ArrayList<String>()
    private val got2 = ArrayList<String>()

    @Test
    fun coreValuesReachEachConnectionOnItsExecutorUntilClosed() {
        val connection1 = channel.connect(first) { got1.add(it) }
        val connection2 = channel.connect(second) { got2.add(it) }
        NativeCore.send(handle, "a")
        // Delivery waits for the executor, so nothing arrives before runAll.
        assertTrue(got1.isEmpty())
        first.runAll()
        second.runAll()
        assertEquals(listOf("a"), got1)
        assertEquals(listOf("a"), got2)

        connection1.close()
        NativeCore.send(handle, "b")
        first.runAll()
        second.runAll()
        assertEquals(listOf("a"), got1)
        assertEquals(listOf("a", "b"), got2)

        connection2.close()
        // Closing the last connection disconnects the channel from the core.
        assertFalse(channel.isConnected())
        NativeCore.send(handle, "c")
        // While disconnected, the sent c is queued for no one.
        assertTrue(second.tasks.isEmpty())

        // The next first connect starts the feed again.
        channel.connect(first) { got1.add(it) }
        NativeCore.send(handle, "d")
        first.runAll()
        // The c sent while disconnected still reaches the new connection, ahead of d.
        assertEquals(listOf("a", "c", "d"), got1)
    }

    @Test
    fun valueQueuedBeforeCloseIsDropped() {
        val connection = channel.connect(first) { got1.add(it) }
        NativeCore.send(handle, "a")
        connection.close()
        first.runAll()
        // The a task was queued before close, so running it afterwards adds nothing.
        assertTrue(got1.isEmpty())
    }

    @Test
    fun closingAnUnknownConnectionKeepsTheFeed() {
        channel.connect(first) { got1.add(it) }
        // This connection never came from connect, so the channel holds no record of it; closing
        // it must leave the real connection and the feed in place.
        ConnectionImpl(channel, second) { got2.add(it) }.close()
        assertTrue(channel.isConnected())
        NativeCore.send(handle, "a")
        first.runAll()
        assertEquals(listOf("a"), got1)
    }
}
