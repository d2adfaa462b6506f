package ru.alneria.sdk.platform

/**
 * Levels for the Android system log and for the custom sink; without a sink nothing is written
 * to it.
 */
data class LogOptions(
    val systemLevel: LogLevel,
    val customLevel: LogLevel,
    val customSink: LogSink?,
)
