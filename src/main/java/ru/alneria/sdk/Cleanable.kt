/*
 * Returned by Cleaner.register, so the action can run before collection.
 */
package ru.alneria.sdk

/**
 * An action that can be run explicitly; running it again does nothing.
 */
interface Cleanable {
    fun clean()
}
