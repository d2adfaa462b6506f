/*
 * Phantom reference whose cleanup action runs at most once; membership in the shared list keeps it
 * reachable, and only the call that unlinks it runs the action.
 */
package ru.alneria.sdk

import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue

class CleanableRef(obj: Any, queue: ReferenceQueue<Any>, private val action: () -> Unit, private val list: CleanableRefList)
    : PhantomReference<Any>(obj, queue), Cleanable {

    var next: CleanableRef? = null
    var prev: CleanableRef? = null

    init {
        list.add(this)
    }

    override fun clean() {
        if (list.remove(this)){
            clear()
            action()
        }
    }
}
