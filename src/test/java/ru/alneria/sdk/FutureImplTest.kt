/*
 * Checks FutureImpl callbacks, its error path and close, plus ErrorFuture. Callbacks registered
 * before or after completion each run once on their executor, completion frees the core handle,
 * and close cancels pending callbacks and later results.
 */
package ru.alneria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alneria.sdk.stubs.NativeCore

@RunWith(RobolectricTestRunner::class)
class FutureImplTest {
    private val handle = NativeCore.newFuture()
    private val future = FutureImpl<String>(handle)
    private val executor = QueueExecutor()

    @Test
    fun valueReachesCallbacksRegisteredBeforeAndAfter() {
        // onResult without an executor uses defaultExecutor, set here to the queue.
        defaultExecutor = executor
        val got = ArrayList<String?>()
        future.onResult { got.add("before:$it") }
        future.setValue("v")
        // Completion frees the core handle at once, before any callback runs.
        assertFalse(NativeCore.isLive(handle))
        // Callbacks wait for runAll even though the value is already set.
        assertTrue(got.isEmpty())
        // Registered after completion, it is queued with the stored value; the error callbacks
        // must never run.
        future.onComplete(executor, { got.add("after:$it") }, { fail() })
        future.onError { fail() }
        executor.runAll()
        assertEquals(listOf("before:v", "after:v"), got)
        // The handle was freed on completion; a second free would throw.
        future.close()
    }

    @Test
    fun nativeErrorArrivesAsNativeException() {
        val errors = ArrayList<Exception>()
        future.onError(executor) { errors.add(it) }
        // The core's failure arrives wrapped as NativeException, carrying the core's message.
        NativeCore.failFuture(future, "boom")
        assertFalse(NativeCore.isLive(handle))
        future.onComplete(executor, { fail() }) { errors.add(it) }
        future.onResult(executor) { fail() }
        executor.runAll()
        // Both the early onError and the later onComplete get the error; onResult gets nothing.
        assertEquals(2, errors.size)
        errors.forEach {
            assertTrue(it is NativeException)
            assertEquals("boom", it.message)
        }
    }

    @Test
    fun closeCancelsAndFreesTheHandleOnce() {
        future.onResult(executor) { fail() }
        future.close()
        assertFalse(NativeCore.isLive(handle))
        // After close, a late setValue or setError is ignored and a second close does nothing.
        future.setValue("late")
        future.setError(IllegalStateException())
        future.close()
        // Registering after close queues nothing.
        future.onError(executor) { fail() }
        assertTrue(executor.tasks.isEmpty())
    }

    @Test
    fun callbackQueuedBeforeCloseIsDropped() {
        future.onResult(executor) { fail() }
        future.setValue("v")
        // Closing before runAll drops the queued onResult task, so fail is never reached.
        future.close()
        executor.runAll()
    }

    @Test
    fun errorFutureFailsUnlessClosedFirst() {
        val error = IllegalStateException("e")
        val errors = ArrayList<Exception>()
        // ErrorFuture is failed from the start, so onComplete queues its error callback right
        // away.
        ErrorFuture<String>(error).onComplete(executor, { fail() }) { errors.add(it) }
        executor.runAll()
        assertEquals(listOf<Exception>(error), errors)

        val closed = ErrorFuture<String>(error)
        closed.onError(executor) { fail() }
        closed.close()
        closed.onError(executor) { fail() }
        // The task queued before close stays in the queue, but when run it skips its callback
        // because the future is closed.
        assertEquals(1, executor.tasks.size)
        executor.runAll()
    }
}
