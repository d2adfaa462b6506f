/*
 * Keeps subscribers in a list guarded by the object's lock. send passes the value to each
 * connection through addValue, and disconnect removes a connection from the list.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableChannelImpl<T : Any?> : MutableChannel<T> {
    private val connections = ArrayList<MutableConnection<T>>()

    @Synchronized
    fun disconnect(connection: MutableConnection<T>) {
        this.connections.remove(connection)
    }

    @Synchronized
    override fun send(value: T) {
        this.connections.forEach { it.addValue(value) }
    }

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        // The new connection is added under the lock, so a concurrent send either includes it
        // fully or skips it.
        return MutableConnection(this, executor, callback).also {
            this.connections.add(it)
        }
    }
}

/**
 * Creates a channel whose values come from send.
 */
fun <T : Any?> MutableChannel(): MutableChannel<T> = MutableChannelImpl()
