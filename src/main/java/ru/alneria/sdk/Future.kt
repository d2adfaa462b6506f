package ru.alneria.sdk

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

interface Future<T: Any?> : AutoCloseable {
    /**
     * Uses defaultExecutor, which must be assigned first.
     */
    fun onComplete(
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) = onComplete(defaultExecutor, resultCallback,errorCallback)

    fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    )

    /**
     * The error-only and result-only forms pass an empty lambda for the other outcome.
     */
    fun onError(callback: (Exception) -> Unit) = onComplete(defaultExecutor, {},callback)
    fun onError(executor: Executor, callback: (Exception) -> Unit) = onComplete(executor,{},callback)
    fun onResult(callback: (T) -> Unit) = onComplete(defaultExecutor,callback) {}
    fun onResult(executor: Executor, callback: (T) -> Unit) =  onComplete(executor,callback) {}
}

/**
 * Suspends until the future completes, resuming directly on the completing thread. The result is
 * cast to T unchecked, so a null result passes through when T is nullable.
 */
suspend inline fun <T> Future<T>.await(): T = suspendCancellableCoroutine { continuation ->
    this.onComplete(DirectExecutor,
        { continuation.resume(it as T) },
        { continuation.resumeWithException(it) })
    // Cancelling the coroutine closes the future.
    continuation.invokeOnCancellation {
        val closeable: AutoCloseable = this
        (closeable as? AutoCloseable)?.close() ?: when (closeable) {
            is ExecutorService -> {
                // The common pool is never shut down. Other executors are awaited until
                // terminated; the first interrupt escalates to shutdownNow, and the interrupt flag
                // is restored afterwards.
                if (closeable != ForkJoinPool.commonPool()) {
                    if (!closeable.isTerminated) {
                        closeable.shutdown()
                        var interrupted = false
                        while (!closeable.isTerminated) {
                            try {
                                closeable.awaitTermination(1, TimeUnit.DAYS)
                            } catch (e: InterruptedException) {
                                if (!interrupted) {
                                    closeable.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                }
            }
            is TypedArray -> closeable.recycle()
            is MediaMetadataRetriever -> closeable.release()
            is MediaDrm -> closeable.release()
            else -> throw IllegalArgumentException()
        }
    }
}
