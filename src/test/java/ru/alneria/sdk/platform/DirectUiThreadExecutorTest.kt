/*
 * Checks that DirectUiThreadExecutor runs a task inline when called on the main thread and posts
 * it to the main looper when called from another thread.
 */
package ru.alneria.sdk.platform

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectUiThreadExecutorTest {
    @Test
    fun runsInlineOnTheMainThreadAndPostsFromOthers() {
        val ranOn = ArrayList<Thread>()
        DirectUiThreadExecutor.execute { ranOn.add(Thread.currentThread()) }
        assertEquals(listOf(Thread.currentThread()), ranOn)

        ranOn.clear()
        Thread { DirectUiThreadExecutor.execute { ranOn.add(Thread.currentThread()) } }.apply { start() }.join()
        // A task handed over from another thread has not run yet; it runs only once the main
        // looper is idled.
        assertEquals(emptyList<Thread>(), ranOn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper().thread), ranOn)
    }
}
