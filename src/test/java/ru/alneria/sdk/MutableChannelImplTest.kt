/*
 * Checks that MutableChannel queues each sent value to every current connection in the order the
 * connections were made, and that a later connection gets only values sent after it joined.
 */
package ru.alneria.sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class MutableChannelImplTest {
    @Test
    fun sendReachesConnectedSubscribersInConnectionOrder() {
        val channel = MutableChannel<String>()
        val executor = QueueExecutor()
        val got = ArrayList<String>()
        channel.connect(executor) { got.add("a:$it") }
        val b = channel.connect(executor) { got.add("b:$it") }
        channel.send("1")
        // Closed before its task ran, so b misses the value queued for it.
        b.close()
        channel.connect(executor) { got.add("c:$it") }
        channel.send("2")
        executor.runAll()
        assertEquals(listOf("a:1", "a:2", "c:2"), got)
    }
}
