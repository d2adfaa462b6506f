/*
 * Starts a daemon thread at construction that blocks on the reference queue and cleans each ref
 * the garbage collector enqueues; register ties an object to an action through that queue and
 * list.
 */
package ru.alneria.sdk

import java.lang.ref.ReferenceQueue

class Cleaner {
    private val list = CleanableRefList()
    private val queue = ReferenceQueue<Any>()
    private val thread = Thread {
        run()
    }.also {
        it.isDaemon = true
        it.name = "2GIS Cleaner"
        it.start()
    }

    private fun run() {
        while (true) {
            val cleanable = queue.remove() as Cleanable?
            cleanable?.clean()
        }
    }

    fun register(obj: Any, action: () -> Unit): Cleanable {
        return CleanableRef(obj, queue, action, list)
    }
}
