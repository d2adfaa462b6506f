/*
 * Combines two stateful channels through transform, recomputing the result on every read of value
 * and on every update from either source.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel2<T1 : Any?, T2 : Any?, R : Any?>(
    val source1: StatefulChannel<T1>,
    val source2: StatefulChannel<T2>,
    val transform: (T1, T2) -> R
) : StatefulChannel<R> {
    override val value: R
        get() = transform(source1.value, source2.value)

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        // Each update is paired with the other source's value as read at delivery time.
        val d1 = source1.connect(executor) { callback(transform(it, source2.value)) }
        val d2 = source2.connect(executor) { callback(transform(source1.value, it)) }
        // Closing the combined handle ends both subscriptions, the first and then the second.
        return AutoCloseable {
            d1.close()
            d2.close()
        }
    }
}
