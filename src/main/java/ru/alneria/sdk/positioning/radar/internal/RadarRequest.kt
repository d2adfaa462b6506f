/*
 * Carries one capture's signals, tagged with a session UUID and capture timestamp; any signal
 * field left out defaults to null.
 */
package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class RadarRequest(
    val sessionUUID: String,
    val captureTimestampUnix: Long,
    val wifiAccessPoints: List<WifiAccessPoint>? = null,
    val mobileNetwork: MobileNetwork? = null,
    val gnssLocation: GnssLocation? = null,
    val ip: String? = null,
)
