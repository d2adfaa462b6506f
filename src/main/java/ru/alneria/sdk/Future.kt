/*
 * Callback-based result of an asynchronous operation, closeable to cancel it. Every overload
 * funnels into the executor-taking onComplete, filling a missing executor with defaultExecutor and
 * a missing callback with a no-op; await bridges it to coroutines.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

interface Future<T: Any?> : AutoCloseable {
    fun onComplete(
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) = onComplete(defaultExecutor, resultCallback,errorCallback)

    fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    )

    fun onError(callback: (Exception) -> Unit) = onComplete(defaultExecutor, {},callback)
    fun onError(executor: Executor, callback: (Exception) -> Unit) = onComplete(executor,{},callback)
    fun onResult(callback: (T) -> Unit) = onComplete(defaultExecutor,callback) {}
    fun onResult(executor: Executor, callback: (T) -> Unit) =  onComplete(executor,callback) {}
}

/**
 * Suspends until the future completes, resuming directly on the completing thread.
 */
suspend inline fun <T> Future<T>.await(): T = suspendCancellableCoroutine { continuation ->
    this.onComplete(DirectExecutor,
        { continuation.resume(it) },
        { continuation.resumeWithException(it) })
    // Cancelling the awaiting coroutine closes the future; in ErrorFuture that stops the error
    // callback if it has not run yet.
    continuation.invokeOnCancellation {
        this.close()
    }
}
