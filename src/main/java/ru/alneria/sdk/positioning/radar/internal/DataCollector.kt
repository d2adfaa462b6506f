/*
 * A source of one data kind that checks its own Android permissions before collecting.
 */
package ru.alneria.sdk.positioning.radar.internal

/**
 * Gathers one kind of data for a radar request.
 */
internal interface DataCollector<T> {
    fun requiredPermissions(): List<String>
    fun hasPermissions(): Boolean
    /**
     * null when nothing is known.
     */
    fun collect(): T?
}
