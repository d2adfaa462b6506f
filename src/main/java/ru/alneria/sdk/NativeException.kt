package ru.alneria.sdk

/**
 * An error reported by the native core, carrying its message.
 */
class NativeException(message: String) : Exception(message)
