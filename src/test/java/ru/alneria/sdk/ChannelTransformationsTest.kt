/*
 * Checks map on plain and stateful channels and mapChannels: values pass through the transform,
 * the mapped value tracks the source's current value, and closing the mapped connection
 * disconnects every source.
 */
package ru.alneria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alneria.sdk.stubs.NativeCore

@RunWith(RobolectricTestRunner::class)
class ChannelTransformationsTest {
    @Test
    fun mapTransformsValuesAndCloseDisconnects() {
        val handle = NativeCore.newChannel()
        val source = ChannelImpl<Int>(handle)
        val got = ArrayList<Int>()
        // DirectExecutor runs callbacks inline, so got is filled before each assert.
        val connection = source.map { it * 10 }.connect(DirectExecutor) { got.add(it) }
        NativeCore.send(handle, 4)
        assertEquals(listOf(40), got)
        connection.close()
        assertFalse(source.isConnected())
    }

    @Test
    fun mapOnStatefulChannelTransformsTheValueToo() {
        val handle = NativeCore.newChannelWithValue(2)
        val mapped = BufferedChannelImpl<Int>(handle).map { "#$it" }
        // Before any connection the mapped value is computed from the core's value: 2 gives #2.
        assertEquals("#2", mapped.value)
        val got = ArrayList<String>()
        mapped.connect(DirectExecutor) { got.add(it) }
        NativeCore.send(handle, 5)
        assertEquals("#5", mapped.value)
        // Connecting delivered #2 first, then the sent 5 arrived as #5.
        assertEquals(listOf("#2", "#5"), got)
    }

    @Test
    fun mapChannelsCombinesEachUpdateWithTheOtherSourcesValue() {
        val handle1 = NativeCore.newChannelWithValue(2)
        val handle2 = NativeCore.newChannelWithValue("x")
        val source1 = BufferedChannelImpl<Int>(handle1)
        val source2 = BufferedChannelImpl<String>(handle2)
        val combined = mapChannels(source1, source2) { count, text -> text.repeat(count) }
        // Count 2 with text x gives xx.
        assertEquals("xx", combined.value)

        val got = ArrayList<String>()
        val connection = combined.connect(DirectExecutor) { got.add(it) }
        // Drops whatever connect delivered for the current values, so only the updates below are
        // counted.
        got.clear()
        NativeCore.send(handle1, 3)
        assertEquals(listOf("xxx"), got)
        NativeCore.send(handle2, "y")
        // Each update recombines with the other source's latest value: 3 with x gives xxx, then y
        // with 3 gives yyy.
        assertEquals(listOf("xxx", "yyy"), got)
        assertEquals("yyy", combined.value)

        connection.close()
        assertFalse(source1.isConnected())
        assertFalse(source2.isConnected())
    }
}
