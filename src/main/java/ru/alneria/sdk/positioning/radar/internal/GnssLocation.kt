/*
 * Serializable with no properties, so it encodes to an empty object.
 */
package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

@Serializable
internal class GnssLocation
