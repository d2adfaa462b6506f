/*
 * Serializable position fix made of latitude, longitude and an accuracy value.
 */
package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class RadarLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
)
