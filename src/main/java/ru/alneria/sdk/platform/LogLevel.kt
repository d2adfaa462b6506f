/*
 * Log severities ordered from VERBOSE at 0 to OFF at 5, each carrying its integer value.
 */
package ru.alneria.sdk.platform

enum class LogLevel(val value: Int) {
    VERBOSE(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    FATAL(4),
    OFF(5);

    companion object
}
