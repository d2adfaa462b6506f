package ru.alneria.sdk

/**
 * A base channel-interface that allows sending a notification.
 */
interface MutableChannel<T : Any?> : Channel<T> {
    /**
     * Send value to all subscribers
     */
    fun send(value: T)
}
