/*
 * A future that has already failed with one exception: onComplete posts the error callback to the
 * executor and never calls the result callback. close sets a flag checked both before posting and
 * inside the task, so closing suppresses delivery that has not yet run.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class ErrorFuture <T: Any?> : Future<T> {

    constructor(error: Exception) {
        this.error = error
    }
    private constructor(nativeExceptionMessage: String) {
        this.error = NativeException(nativeExceptionMessage)
    }

    private val error: Exception
    private var canceled = AtomicBoolean(false)

    override fun close() {
        canceled.set(true)
    }

    override fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        if (canceled.get()) return
        executor.execute {
            if (canceled.get()) return@execute
            errorCallback(error)
        }
    }
}
