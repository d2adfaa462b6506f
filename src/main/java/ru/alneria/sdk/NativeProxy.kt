package ru.alneria.sdk

/**
 * Base of the classes that the native core creates, built with the core's id for the object.
 */
open class NativeProxy(private val nativeId: Long)
