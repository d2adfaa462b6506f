/*
 * Lets the host app receive SDK log lines.
 */
package ru.alneria.sdk.platform

/**
 * Receives the log messages that reach the custom level.
 */
interface LogSink {
    fun write(message: LogMessage)
}
