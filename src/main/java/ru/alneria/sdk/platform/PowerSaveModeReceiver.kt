/*
 * Forwards the PowerManager power-save flag to a BatteryChangedListener once at construction and
 * again on every broadcast it receives.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class PowerSaveModeReceiver(
    applicationContext: Context,
    private val listener: BatteryChangedListener
) : BroadcastReceiver() {
    private val powerManager =
        applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    init {
        // The listener gets the current mode at once.
        listener.onPowerSaveModeChanged(powerManager.isPowerSaveMode)
    }

    /**
     * The intent is ignored and the flag is read again, so any broadcast reports the current
     * state.
     */
    override fun onReceive(context: Context, intent: Intent) {
        listener.onPowerSaveModeChanged(powerManager.isPowerSaveMode)
    }
}
