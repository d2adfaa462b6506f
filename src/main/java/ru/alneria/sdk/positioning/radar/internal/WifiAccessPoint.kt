package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

/**
 * Field names become the serialized keys. Frequency is in GHz, ages in milliseconds.
 */
@Serializable
internal data class WifiAccessPoint(
    val macAddress: String,
    val rssi: Double,
    val sinceLastSeenMs: Int?,
    val frequency: Double,
    val wifiStandardName: String,
    val ssid: String?,
    val sinceFirstSeenMs: Int?,
    val distanceMm: Int?,
)

/**
 * The age as an Int when it lies in 0..Int.MAX_VALUE, else null.
 */
internal fun toPositiveIntOrNull(value: Long): Int? =
    if (value in 0..Int.MAX_VALUE) value.toInt() else null
