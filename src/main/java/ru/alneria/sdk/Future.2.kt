package ru.alneria.sdk

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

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
