/*
 * Each event has two overloads: the status ones carry the sticky battery state read on activation,
 * the boolean ones report which broadcast arrived.
 */
package ru.alneria.sdk.platform

/**
 * Receives the battery and power-save reports; the native core implements it.
 */
interface BatteryChangedListener {
    /**
     * The current BatteryManager charging status.
     */
    fun onBatteryChargingStatusChanged(status: Int)
    /**
     * A power broadcast sets at most one flag; other broadcasts pass false for both.
     */
    fun onBatteryChargingStatusChanged(powerConnected: Boolean, powerDisconnected: Boolean)
    /**
     * The current charging status, and whether the battery is low.
     */
    fun onBatteryModeChanged(status: Int, batteryLow: Boolean)
    fun onBatteryModeChanged(batteryLow: Boolean, batteryOkay: Boolean)
    fun onPowerSaveModeChanged(powerSaveMode: Boolean)
}
