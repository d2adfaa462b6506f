/*
 * Remembers the last value pushed through a channel: addValue stores it before the base class fans
 * it out, connect replays it to a subscriber joining an already active channel, and value reads
 * the stored copy while connected but asks native code otherwise.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class BufferedChannelImpl <T: Any?>(nativePtr: Long) : ChannelImpl<T>(nativePtr), StatefulChannel<T> {
    private var _value: T? = null

    @Synchronized
    override fun addValue(value: T) {
        _value = value
        super.addValue(value)
    }


    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val wasConnected = isConnected()
        val result = super<ChannelImpl>.connect(executor, callback)
        // An already active channel won't resend its last value, so hand it to the new subscriber directly
        if (wasConnected) {
            // The replay runs on the calling thread while the lock is held, not through the
            // subscriber's executor.
            _value?.let { callback(it) }
        }
        return result
    }

    override val value: T @Synchronized get() {
        return if (isConnected()) {
            @Suppress("UNCHECKED_CAST")
            _value as T
        } else {
            getValueNative()
        }
    }

    external private fun getValueNative(): T

}
