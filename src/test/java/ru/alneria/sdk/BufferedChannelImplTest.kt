/*
 * Traces a BufferedChannelImpl through idle reads, a first connection, a late subscriber and
 * disconnection.
 */
package ru.alneria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alneria.sdk.stubs.NativeCore

@RunWith(RobolectricTestRunner::class)
class BufferedChannelImplTest {
    @Test
    fun valueIsCachedWhileConnectedAndTheCoresOtherwise() {
        val handle = NativeCore.newChannelWithValue(1)
        val channel = BufferedChannelImpl<Int>(handle)
        assertEquals(1, channel.value)
        NativeCore.send(handle, 2)
        // With no connection each read goes to the core, so the sent 2 shows at once.
        assertEquals(2, channel.value)

        val executor = QueueExecutor()
        val got = ArrayList<Int>()
        val connection = channel.connect(executor) { got.add(it) }
        NativeCore.send(handle, 3)
        assertEquals(3, channel.value)
        executor.runAll()
        // The first connect queued the current 2 ahead of the 3 sent afterwards.
        assertEquals(listOf(2, 3), got)

        // A subscriber joining an active channel gets the last value at once.
        val late = ArrayList<Int>()
        val lateConnection = channel.connect(executor) { late.add(it) }
        assertEquals(listOf(3), late)
        // The late value arrives inline, bypassing the executor, since no task is left queued.
        assertTrue(executor.tasks.isEmpty())

        connection.close()
        lateConnection.close()
        NativeCore.send(handle, 4)
        // After both connections close, reads go back to the core and see 4.
        assertEquals(4, channel.value)
    }
}
