/*
 * Checks the suspending await on FutureImpl: it resumes with a value set later, rethrows a core
 * failure as NativeException, and frees the core handle when its coroutine is cancelled.
 */
package ru.alneria.sdk

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.alneria.sdk.stubs.NativeCore

@RunWith(RobolectricTestRunner::class)
class AwaitTest {
    private val handle = NativeCore.newFuture()
    private val future = FutureImpl<String>(handle)

    @Test
    fun awaitReturnsTheValue() = runBlocking {
        // UNDISPATCHED runs up to the suspension at once, so await is already waiting when
        // setValue fires.
        val result = async(start = CoroutineStart.UNDISPATCHED) { future.await() }
        future.setValue("v")
        assertEquals("v", result.await())
        // A completed future returns its value again without suspending.
        assertEquals("v", future.await())
    }

    @Test
    fun awaitThrowsTheError() {
        NativeCore.failFuture(future, "boom")
        val error = assertThrows(NativeException::class.java) { runBlocking { future.await() } }
        assertEquals("boom", error.message)
    }

    @Test
    fun cancellingTheCoroutineClosesTheFuture() = runBlocking {
        val job = launch(start = CoroutineStart.UNDISPATCHED) { future.await() }
        // Cancelling the suspended await closes the future, which frees the handle.
        job.cancel()
        assertFalse(NativeCore.isLive(handle))
    }
}
