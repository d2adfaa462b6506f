/*
 * Tasks run first in, first out; a task queued while runAll is running also runs before it
 * returns.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Holds tasks until runAll, so a test sees what was queued and when it runs.
 */
class QueueExecutor : Executor {
    val tasks = ArrayDeque<Runnable>()

    override fun execute(command: Runnable) {
        tasks.add(command)
    }

    fun runAll() {
        while (tasks.isNotEmpty()) tasks.removeFirst().run()
    }
}
