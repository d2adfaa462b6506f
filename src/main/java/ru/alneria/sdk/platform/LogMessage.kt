package ru.alneria.sdk.platform

/**
 * One log message with the source file and line it came from.
 */
data class LogMessage(
    val level: LogLevel,
    val text: String,
    val file: String,
    val line: Int,
)
