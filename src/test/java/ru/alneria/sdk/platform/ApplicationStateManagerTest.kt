/*
 * Drives the process lifecycle by hand and checks what ApplicationStateManager reports to the core
 * for its id, both when it is built on the main thread and when it is built on another thread.
 */
package ru.alneria.sdk.platform

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.alneria.sdk.stubs.NativeCore

@RunWith(RobolectricTestRunner::class)
class ApplicationStateManagerTest {
    // The host's part: ProcessLifecycleOwner is not attached under Robolectric.
    private val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Test
    fun lifecycleEventsReachTheCoreUntilShutdown() {
        // Nothing is reported for id 1 before a manager exists.
        assertNull(NativeCore.applicationState(1))
        registry.currentState = Lifecycle.State.CREATED
        val manager = ApplicationStateManager(1)
        // Construction reports at once; with the lifecycle at CREATED it reports true.
        assertEquals(true, NativeCore.applicationState(1))
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Start and resume both leave the report at true.
        assertEquals(true, NativeCore.applicationState(1))
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Pausing reports false even though the process is still started.
        assertEquals(false, NativeCore.applicationState(1))
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertEquals(true, NativeCore.applicationState(1))
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(false, NativeCore.applicationState(1))

        manager.shutdown()
        // The main looper is drained so that any posted work from shutdown has run; after that,
        // lifecycle events no longer reach the core.
        shadowOf(Looper.getMainLooper()).idle()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(false, NativeCore.applicationState(1))
    }

    @Test
    fun createdOffTheMainThreadRegistersThere() {
        registry.currentState = Lifecycle.State.CREATED
        // Built on another thread, the manager reports nothing until the main looper runs, so its
        // registration is posted there.
        Thread { ApplicationStateManager(2) }.apply { start() }.join()
        assertNull(NativeCore.applicationState(2))
        shadowOf(Looper.getMainLooper()).idle()
        registry.currentState = Lifecycle.State.RESUMED
        assertEquals(true, NativeCore.applicationState(2))
        // Dropping from RESUMED to STARTED dispatches a pause, which reports false.
        registry.currentState = Lifecycle.State.STARTED
        assertEquals(false, NativeCore.applicationState(2))
    }
}
