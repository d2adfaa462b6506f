/*
 * Adds a readable latest value to push delivery.
 */
package ru.alneria.sdk

interface StatefulChannel<T: Any?> : Channel<T> {
    /**
     * Current value, readable whether or not anything is connected.
     */
    val value: T
}
