/*
 * Fans values out to every live connection and ties the native subscription to whether any
 * connection exists: the first connect calls connectNative and removing the last calls
 * disconnectNative. The list-touching methods lock the instance, so the list never changes during
 * a fan-out.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

open class ChannelImpl<T: Any?>(private val nativePtr: Long) : Channel<T> {
    private val connections = ArrayList<ConnectionImpl<T>>(0)

    @Synchronized
    open fun addValue(value: T) {
        connections.forEach {
            it.addValue(value)
        }
    }

    @Synchronized
    fun disconnect(connection: ConnectionImpl<T> ) {
        // remove returns false for a connection already gone, so closing twice cannot call
        // disconnectNative twice.
        if (connections.remove(connection) && connections.isEmpty()) {
            disconnectNative()
        }
    }

    @Synchronized
    fun isConnected(): Boolean = connections.isNotEmpty()

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val result = ConnectionImpl(this, executor, callback)
        connections.add(result)
        if (connections.size == 1) {
            connectNative()
        }
        return result
    }

    external private fun connectNative()
    external private fun disconnectNative()

    fun finalize() {
        dispose(nativePtr)
    }

    companion object {
        @JvmStatic
        external fun dispose(nativePtr: Long)
    }
}
