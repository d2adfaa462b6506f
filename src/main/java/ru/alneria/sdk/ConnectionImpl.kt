/*
 * One subscriber's link to a channel: each value is posted to its executor, and close sets a flag
 * checked inside every queued task, so values still queued when close runs are dropped.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ConnectionImpl<T>(private val channel: ChannelImpl<T>, private val executor: Executor, private val callback: (T) -> Unit ) : AutoCloseable {
    private val cancelled = AtomicBoolean(false)
    fun addValue(value: T) {
        executor.execute {
            if (!cancelled.get()) {
                callback(value)
            }
        }
    }
    override fun close() {
        cancelled.set(true)
        channel.disconnect(this)
    }
}
