/*
 * Converts a stateful channel's current value and its updates through transform, and reading value
 * recomputes the result each time without caching.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel<T : Any?, R : Any?>(
    val source: StatefulChannel<T>,
    val transform: (T) -> R
) : StatefulChannel<R> {
    override val value: R
        get() = transform(source.value)

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        return source.connect(executor) { callback(transform(it)) }
    }
}
