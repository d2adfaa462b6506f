/*
 * Intrusive doubly linked list of pending refs, built from the next and prev fields each ref
 * carries; new refs are pushed at the head.
 */
package ru.alneria.sdk

class CleanableRefList {
    private var head: CleanableRef? = null

    @Synchronized
    fun add(ref: CleanableRef) {
        ref.next = head
        head?.prev = ref
        head = ref
    }

    @Synchronized
    fun remove(ref: CleanableRef): Boolean {
        val next = ref.next
        val prev = ref.prev
        // A detached ref that isn't the head has already been removed
        if (next == null && prev == null && ref != head) {
            return false
        }
        ref.next = null
        ref.prev = null

        // With no predecessor the ref was the head, so the head moves to its successor.
        if (prev != null) {
            prev.next = next
        } else {
            head = next
        }

        if (next != null) {
            next.prev = prev
        }

        return true
    }
}
