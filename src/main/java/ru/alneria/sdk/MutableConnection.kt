/*
 * Links one subscriber of a MutableChannelImpl to its executor, so each value becomes one queued
 * task per connection.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The connection that MutableChannelImpl hands out; values are queued on the executor.
 */
internal class MutableConnection<T>(private val channel: MutableChannelImpl<T>, private val executor: Executor, private val callback: (T) -> Unit) : AutoCloseable {
    private val cancelled = AtomicBoolean(false)
    fun addValue(value: T) {
        executor.execute {
            // Checked when the task runs, so values queued before close are dropped.
            if (!cancelled.get()) {
                callback(value)
            }
        }
    }
    override fun close() {
        // The flag is set before detaching, so tasks already queued see it when they run and skip
        // the callback.
        cancelled.set(true)
        channel.disconnect(this)
    }
}
