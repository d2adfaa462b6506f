/*
 * Exposes another channel's values converted by transform, which runs again for each value and
 * each subscriber.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingChannel<T : Any?, R : Any?>(
    val source: Channel<T>,
    val transform: (T) -> R
) : Channel<R> {
    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        return source.connect(executor) { callback(transform(it)) }
    }
}
