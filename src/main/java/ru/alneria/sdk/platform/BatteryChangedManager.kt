/*
 * Connects one BatteryChangedListener to two broadcast receivers. activate builds a
 * BatteryBroadcastReceiver, which reports the current battery state at once, and registers it for
 * power and battery-level actions. It also builds and registers a PowerSaveModeReceiver for
 * power-save actions. deactivate drops the listener and unregisters both receivers.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

class BatteryChangedManager(private val applicationContext: Context) {
    private var listener: BatteryChangedListener? = null
    private var batteryReceiver: BatteryBroadcastReceiver? = null
    private var powerSaveModeReceiver: PowerSaveModeReceiver? = null

    /**
     * A second activation first tears down the previous one, so only one listener is connected at
     * a time.
     */
    private fun activate(listener: BatteryChangedListener) {
        if (this.listener != null) {
            deactivate()
        }
        this.listener = listener
        // The initial state reaches the listener here, before either receiver is registered.
        batteryReceiver = BatteryBroadcastReceiver(applicationContext, listener)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
        }
        ContextCompat.registerReceiver(
            applicationContext,
            batteryReceiver!!,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        powerSaveModeReceiver = PowerSaveModeReceiver(applicationContext, listener)
        val filterSaveMode = IntentFilter().apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction("huawei.intent.action.POWER_MODE_CHANGED_ACTION")
            addAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        ContextCompat.registerReceiver(
            applicationContext,
            powerSaveModeReceiver!!,
            filterSaveMode,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The receiver fields keep their references after unregistering.
     */
    private fun deactivate() {
        listener = null
        if (batteryReceiver != null) {
            applicationContext.unregisterReceiver(batteryReceiver)
        }

        if (powerSaveModeReceiver != null) {
            applicationContext.unregisterReceiver(powerSaveModeReceiver)
        }
    }
}
