/*
 * Reports whether the app process is in the foreground to native code. On construction it
 * registers itself as an observer of the process-wide lifecycle on the main thread. Each lifecycle
 * event is then turned into one boolean and sent with nativeId through the external call.
 */
package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import ru.alneria.sdk.NativeProxy

class ApplicationStateManager(private val nativeId: Long): NativeProxy(nativeId), LifecycleEventObserver {
    external private fun sendApplicationStateChanged(nativeId: Long, active: Boolean)

    private fun addObserverOnMain() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun removeObserverOnMain() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // ON_CREATE, ON_START and ON_RESUME report true. All other events report false, including
        // ON_PAUSE, which arrives while the process is still started.
        val isActive = when (event) {
            Lifecycle.Event.ON_CREATE -> true
            Lifecycle.Event.ON_START -> true
            Lifecycle.Event.ON_RESUME -> true
            else -> false
        }

        sendApplicationStateChanged(nativeId, isActive)
    }

    init {
        // Lifecycle observers must be registered on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addObserverOnMain()
        } else {
            Handler(Looper.getMainLooper()).post { addObserverOnMain() }
        }
    }

    /**
     * Removal is always posted, even when called on the main thread, so events can still reach
     * native code until the posted task runs.
     */
    fun shutdown() {
        Handler(Looper.getMainLooper()).post { removeObserverOnMain() }
    }
}
