/*
 * Checks BatteryChangedManager by calling its private activate and deactivate through reflection,
 * with a listener that records every call as text. Activation reports the sticky battery intent's
 * status, whether the level is low, and the power-save flag. After that, each power, battery and
 * power-save broadcast yields its listener calls until deactivation.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryChangedManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val power = shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
    private val manager = BatteryChangedManager(context)
    private val calls = ArrayList<String>()

    // The native core's side: it implements the listener and calls the private methods.
    private val listener = object : BatteryChangedListener {
        override fun onBatteryChargingStatusChanged(status: Int) {
            calls.add("status $status")
        }
        override fun onBatteryChargingStatusChanged(powerConnected: Boolean, powerDisconnected: Boolean) {
            calls.add("power $powerConnected $powerDisconnected")
        }
        override fun onBatteryModeChanged(status: Int, batteryLow: Boolean) {
            calls.add("mode $status $batteryLow")
        }
        override fun onBatteryModeChanged(batteryLow: Boolean, batteryOkay: Boolean) {
            calls.add("battery $batteryLow $batteryOkay")
        }
        override fun onPowerSaveModeChanged(powerSaveMode: Boolean) {
            calls.add("save $powerSaveMode")
        }
    }

    private fun call(name: String, vararg args: Any) {
        // Every argument is looked up as BatteryChangedListener, so this reaches only methods
        // taking no parameters or only listeners.
        val types = args.map { BatteryChangedListener::class.java }.toTypedArray()
        // getDeclaredMethod also finds private methods, and isAccessible lets invoke call them.
        BatteryChangedManager::class.java.getDeclaredMethod(name, *types)
            .apply { isAccessible = true }
            .invoke(manager, *args)
    }

    // The host's part: Android always holds the sticky ACTION_BATTERY_CHANGED.
    private fun batteryChanged(status: Int, level: Int) {
        // Sticky, so the state is still there to read when activate runs after it was sent.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
    }

    private fun broadcast(action: String): List<String> {
        calls.clear()
        context.sendBroadcast(Intent(action))
        // Receivers run on the main looper, so it is idled before the recorded calls are read.
        shadowOf(Looper.getMainLooper()).idle()
        return calls.toList()
    }

    @Test
    fun activateReportsTheStateThenEachChangeUntilDeactivated() {
        batteryChanged(BatteryManager.BATTERY_STATUS_CHARGING, 14)
        power.setIsPowerSaveMode(true)
        call("activate", listener)
        // Status 2 is BATTERY_STATUS_CHARGING, and a level of 14 out of 100 is reported as low.
        assertEquals(listOf("status 2", "mode 2 true", "save true"), calls)

        // Each battery broadcast calls both boolean overloads; only the flag matching the action
        // is true.
        assertEquals(listOf("power true false", "battery false false"), broadcast(Intent.ACTION_POWER_CONNECTED))
        assertEquals(listOf("power false true", "battery false false"), broadcast(Intent.ACTION_POWER_DISCONNECTED))
        assertEquals(listOf("power false false", "battery true false"), broadcast(Intent.ACTION_BATTERY_LOW))
        assertEquals(listOf("power false false", "battery false true"), broadcast(Intent.ACTION_BATTERY_OKAY))
        power.setIsPowerSaveMode(false)
        // A power-save broadcast reports only the save flag, read from PowerManager.
        assertEquals(listOf("save false"), broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))

        call("deactivate")
        // After deactivate, no broadcast reaches the listener.
        assertEquals(emptyList<String>(), broadcast(Intent.ACTION_POWER_CONNECTED))
        assertEquals(emptyList<String>(), broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }

    @Test
    fun aSecondActivateReplacesTheFirstAndReportsANormalLevel() {
        batteryChanged(BatteryManager.BATTERY_STATUS_CHARGING, 14)
        call("activate", listener)
        batteryChanged(BatteryManager.BATTERY_STATUS_DISCHARGING, 15)
        calls.clear()
        call("activate", listener)
        // The second activate reports the new sticky state: 3 is BATTERY_STATUS_DISCHARGING, and
        // 15 out of 100 is not low where 14 was.
        assertEquals(listOf("status 3", "mode 3 false", "save false"), calls)
        // One broadcast yields a single pair of calls, so the first activation's receivers were
        // replaced rather than kept alongside.
        assertEquals(listOf("power true false", "battery false false"), broadcast(Intent.ACTION_POWER_CONNECTED))
    }
}
