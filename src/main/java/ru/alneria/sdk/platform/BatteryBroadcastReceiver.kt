/*
 * Passes battery state to a BatteryChangedListener. On construction it reads the current sticky
 * battery intent once and reports the charging status and a low flag. After that, each broadcast
 * it receives is turned into two pairs of booleans for the listener's other callback overloads. It
 * does not register itself; the owning manager does.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import androidx.core.content.ContextCompat

class BatteryBroadcastReceiver(
    applicationContext: Context,
    private val listener: BatteryChangedListener
) : BroadcastReceiver() {
    private val batteryManager =
        applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    /**
     * This is a percentage threshold: a level below 15 counts as low.
     */
    private val BATTERY_LOW_LEVEL = 15

    init {
        // Registering with a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
        // intent; nothing stays registered.
        ContextCompat.registerReceiver(
            applicationContext,
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )!!.let { batteryStatus ->
            // Are we charging / charged?
            val batteryChargingStatus = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN
            )
            listener.onBatteryChargingStatusChanged(batteryChargingStatus)

            // Are we low on battery?
            val batteryPct =
                batteryStatus.getIntExtra(
                    BatteryManager.EXTRA_LEVEL,
                    -1
                ) * 100 / batteryStatus.getIntExtra(
                    BatteryManager.EXTRA_SCALE,
                    -1
                )
            // For example, level 12 on scale 100 gives 12, which is below 15, so the battery is
            // reported as low. If both extras are missing, -100 / -1 gives 100, which is not low.
            listener.onBatteryModeChanged(
                batteryChargingStatus,
                batteryPct < BATTERY_LOW_LEVEL
            )
        }
    }

    /**
     * Both callbacks fire for every intent. For example, ACTION_POWER_CONNECTED sends (true,
     * false) for charging and (false, false) for battery mode.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val batteryIsLowAction = Intent.ACTION_BATTERY_LOW == intent.action
        val batteryIsOkAction = Intent.ACTION_BATTERY_OKAY == intent.action
        val powerIsConnectedAction = Intent.ACTION_POWER_CONNECTED == intent.action
        val powerIsDisconnectedAction = Intent.ACTION_POWER_DISCONNECTED == intent.action

        listener.onBatteryChargingStatusChanged(powerIsConnectedAction, powerIsDisconnectedAction)
        listener.onBatteryModeChanged(batteryIsLowAction, batteryIsOkAction)
    }
}
