package ru.alneria.sdk

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/**
 * Combines two stateful channels. An update from either source produces one callback, computed
 * with the other source's value read at that moment.
 */
internal class MappingStatefulChannel2<T1 : Any?, T2 : Any?, R : Any?>(
    val source1: StatefulChannel<T1>,
    val source2: StatefulChannel<T2>,
    val transform: (T1, T2) -> R
) : StatefulChannel<R> {
    override val value: R
        get() = transform(source1.value, source2.value)

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        val d1 = source1.connect(executor) { callback(transform(it, source2.value)) }
        val d2 = source2.connect(executor) { callback(transform(source1.value, it)) }
        // Closing disconnects source1 first, then source2.
        return AutoCloseable {
            (d1 as? AutoCloseable)?.close() ?: when (d1) {
                is ExecutorService -> {
                    // The common pool is never shut down. Other executors are awaited until
                    // terminated; the first interrupt escalates to shutdownNow, and the interrupt
                    // flag is restored afterwards.
                    if (d1 != ForkJoinPool.commonPool()) {
                        if (!d1.isTerminated) {
                            d1.shutdown()
                            var interrupted = false
                            while (!d1.isTerminated) {
                                try {
                                    d1.awaitTermination(1, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        d1.shutdownNow()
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
                is TypedArray -> d1.recycle()
                is MediaMetadataRetriever -> d1.release()
                is MediaDrm -> d1.release()
                else -> throw IllegalArgumentException()
            }
            (d2 as? AutoCloseable)?.close() ?: when (d2) {
                is ExecutorService -> {
                    // Same shutdown rules as for d1.
                    if (d2 != ForkJoinPool.commonPool()) {
                        if (!d2.isTerminated) {
                            d2.shutdown()
                            var interrupted = false
                            while (!d2.isTerminated) {
                                try {
                                    d2.awaitTermination(1, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        d2.shutdownNow()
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
                is TypedArray -> d2.recycle()
                is MediaMetadataRetriever -> d2.release()
                is MediaDrm -> d2.release()
                else -> throw IllegalArgumentException()
            }
        }
    }
}
