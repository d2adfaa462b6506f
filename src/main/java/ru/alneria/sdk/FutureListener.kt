/*
 * Pairs result and error callbacks with the executor meant to run them.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class FutureListener<T>(
    val executor: Executor,
    val resultCallback: (T?) -> Unit,
    val errorCallback: (Exception) -> Unit,
)
