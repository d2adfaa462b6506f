/*
 * Must be assigned before any executor-less connect or onComplete overload runs, or access throws.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

lateinit var defaultExecutor: Executor
