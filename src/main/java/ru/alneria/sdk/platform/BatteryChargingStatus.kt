/*
 * Three charging states; the private modifier keeps the enum visible only within this file.
 */
package ru.alneria.sdk.platform

private enum class BatteryChargingStatus {
    NOT_CHARGING,
    CHARGING,
    UNKNOWN
}
