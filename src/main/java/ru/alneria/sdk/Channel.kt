/*
 * Subscription contract for value streams; the one-argument connect delivers through the shared
 * defaultExecutor.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

interface Channel<T> {
    fun connect(callback: (T) -> Unit) = connect(defaultExecutor, callback)
    fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable
}
