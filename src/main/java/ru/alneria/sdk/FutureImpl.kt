/*
 * Holds the result of an operation tied to a native handle and hands it to callbacks on their
 * executors. The status starts as RUNNING. setValue or setError stores the result, frees the
 * handle and moves to READY or ERROR, while close moves to CANCELED. Callbacks registered while
 * RUNNING wait as listeners, and later ones are scheduled at once.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class FutureImpl<T : Any>(private val nativePtr: Long) : Future<T?> {
    companion object {
        @JvmStatic
        external fun dispose(nativePtr: Long)
    }

    private fun disposeNative() {
        dispose(nativePtr)
    }

    @Synchronized
    private fun setNativeException(s: String) {
        setError(NativeException(s))
    }

    enum class Status {
        RUNNING, READY, ERROR, CANCELED,
    }

    private var status = Status.RUNNING
    private var value: T? = null
    private var error: Exception? = null
    private val listeners = ArrayList<FutureListener<T>>()

    @Synchronized
    override fun close() {
        // The handle is freed here only while RUNNING, since setValue and setError free it
        // themselves.
        if (status == Status.RUNNING) {
            disposeNative()
        }
        value = null
        error = null
        status = Status.CANCELED
    }

    @Synchronized
    fun setError(error: Exception) {
        // After close, late results are dropped and the handle is not freed a second time.
        if (status == Status.CANCELED) return
        disposeNative()
        this.error = error
        status = Status.ERROR
        listeners.forEach { listener ->
            listener.executor.execute {
                // This runs later on the listener's executor, so the status is checked again under
                // the lock, and a close in between suppresses the callback.
                synchronized(this) {
                    if (status == Status.CANCELED) return@synchronized
                    listener.errorCallback(this.error!!)
                }
            }
        }
    }

    @Synchronized
    fun setValue(value: T) {
        if (status == Status.CANCELED) return
        disposeNative()
        this.value = value
        status = Status.READY
        listeners.forEach { listener ->
            listener.executor.execute {
                synchronized(this) {
                    if (status == Status.CANCELED) return@synchronized
                    listener.resultCallback(this.value)
                }
            }
        }
    }

    @Synchronized
    override fun onComplete(
        executor: Executor,
        resultCallback: (T?) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        when (this.status) {
            Status.READY -> executor.execute {
                synchronized(this) {
                    if (status == Status.CANCELED) return@synchronized
                    resultCallback(this.value)
                }
            }
            Status.ERROR -> executor.execute {
                synchronized(this) {
                    if (status == Status.CANCELED) return@synchronized
                    errorCallback(this.error!!)
                }
            }
            Status.RUNNING -> {
                // The callback waits here until setValue or setError, and a CANCELED future
                // ignores it.
                this.listeners.add(FutureListener(executor, resultCallback, errorCallback))
            }
            else -> {
            }
        }
    }
}
