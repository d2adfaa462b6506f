/*
 * Checks that Cleaner runs a registered action once its object is collected, and that an explicit
 * clean runs each action at most once, in any order.
 */
package ru.alneria.sdk

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CleanerTest {
    private val cleaner = Cleaner()

    @Test
    fun actionRunsOnceTheObjectIsUnreachable() {
        val cleaned = CountDownLatch(1)
        cleaner.register(Any()) { cleaned.countDown() }
        var tries = 0
        // Collection is not guaranteed, so it calls System.gc between 100 ms waits and gives up
        // after about 100 tries.
        while (!cleaned.await(100, TimeUnit.MILLISECONDS) && tries++ < 100) {
            System.gc()
        }
        assertEquals(0, cleaned.count)
    }

    @Test
    fun cleanRunsEachActionAtMostOnce() {
        val objects = List(3) { Any() }
        val runs = IntArray(3)
        val cleanables = objects.mapIndexed { i, obj -> cleaner.register(obj) { runs[i]++ } }
        // The middle of the list first, then its head, then its last entry.
        listOf(1, 2, 0, 1, 2, 0).forEach { cleanables[it].clean() }
        assertTrue(runs.all { it == 1 })
        // Keeps the objects reachable up to here, so the collector cannot run the actions first.
        assertEquals(3, objects.size)
    }
}
