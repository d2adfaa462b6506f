/*
 * Tests WifiDataCollector under Robolectric, running its coroutines on a TestCoroutineScheduler
 * and its Wi-Fi calls against the shadow WifiManager. Each test grants permissions, sets the
 * shadow's scan results, then calls start or collect and steps virtual time with advance. The
 * receiver registered in countScans counts SCAN_RESULTS broadcasts into scans. Tests compare that
 * count before and after advancing time to tell when and whether the collector asked for a scan.
 * The collector is stopped after every test.
 */
package ru.alneria.sdk.positioning.radar.internal

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.MacAddress
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.WifiRttManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.RangingResultBuilder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.WifiScanResultBuilder
import ru.alneria.sdk.Logger
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogOptions

@RunWith(RobolectricTestRunner::class)
class WifiDataCollectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val wifi = shadowOf(wifiManager)
    private val scheduler = TestCoroutineScheduler()
    /**
     * The scope's StandardTestDispatcher is bound to scheduler, so the collector's coroutines run
     * only when advance steps that scheduler.
     */
    private val collector = WifiDataCollector(context, wifiManager, CoroutineScope(StandardTestDispatcher(scheduler)))
    /**
     * Number of SCAN_RESULTS_AVAILABLE broadcasts received; the tests read it as the number of
     * scan requests the collector made.
     */
    private var scans = 0

    @Before
    fun countScans() {
        Logger.init(LogOptions(LogLevel.OFF, LogLevel.OFF, null))
        // The shadow broadcasts SCAN_RESULTS for each scan request while it holds results.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                scans++
            }
        }, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    @After
    fun stop() {
        collector.stop()
    }

    /**
     * Always grants Wi-Fi state, Wi-Fi change and fine location, plus any extras passed, such as
     * NEARBY_WIFI_DEVICES for RTT.
     */
    private fun grant(vararg more: String) = shadowOf(context).grantPermissions(
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        *more
    )

    private fun ap(bssid: String, frequency: Int = 2412, rtt: Boolean = false): ScanResult =
        WifiScanResultBuilder().setBssid(bssid).setFrequency(frequency).setRssi(-60).setSsid("\"home\"")
            .setIs80211McRttResponder(rtt).build()

    /**
     * Runs the collector's coroutines due by then, and what they posted to the main thread.
     */
    private fun advance(milliseconds: Long) {
        scheduler.advanceTimeBy(milliseconds)
        scheduler.runCurrent()
        // Idling the main looper delivers posted broadcasts to their receivers; the second
        // runCurrent then runs collector coroutines those receivers resumed, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        scheduler.runCurrent()
    }

    @Test
    fun scanResultsBecomeAccessPointsWithTheirAges() {
        grant()
        val ax = ap(A, 5180).apply { wifiStandard = ScanResult.WIFI_STANDARD_11AX }
        // The all-zero MAC and the empty BSSID are expected to be left out, since only A and B
        // come back.
        wifi.setScanResults(listOf(ax, ap(B), ap("02:00:00:00:00:00"), ap("")))
        // Before any scan, collect gives null, and advance(0) then shows it has made the first
        // scan request.
        assertNull(collector.collect())
        advance(0)
        assertEquals(1, scans)
        // Worked ages: 1500 ms pass before the 5 s rescan and 200 ms after it, so A was last seen
        // 200 ms ago and first seen 1500 + 200 = 1700 ms ago.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        advance(5000)
        assertEquals(2, scans)
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))

        val points = collector.collect()!!.associateBy { it.macAddress }
        assertEquals(setOf(A, B), points.keys)
        // 5180 MHz is expected as 5.18 GHz, and distanceMm stays null because no ranging was
        // granted.
        assertEquals(WifiAccessPoint(A, -60.0, 200, 5.18, "IEEE 802.11ax", "\"home\"", 1700, null), points[A])
        assertEquals(2.412, points[B]!!.frequency, 0.0)
        // A result left at the builder's default standard is expected to read as plain IEEE
        // 802.11.
        assertEquals("IEEE 802.11", points[B]!!.wifiStandardName)
    }

    @Test
    fun throttlingStretchesTheScanIntervalFromFourRequestsBelow75Percent() {
        grant()
        wifi.setScanResults(listOf(ap(A)))
        // The first outcome applies to the request made on start, and each later one to the next
        // request.
        val outcomes = listOf(false, false, true, true, true, true, true, true, true)
        val intervals = ArrayList<Int>()
        wifi.setStartScanSucceeds(outcomes[0])
        collector.start()
        advance(0)
        outcomes.drop(1).forEach { succeeds ->
            wifi.setStartScanSucceeds(succeeds)
            val before = scans
            var waited = 0
            // Stepping one second at a time makes waited the interval in whole seconds, which is 5
            // normally and 30 while throttled.
            while (scans == before) {
                advance(1000)
                waited++
            }
            intervals.add(waited)
        }
        // 3 requests are too few to judge; 2 of 4 throttle; 6 of 8 are 75% and clear it.
        assertEquals(listOf(5, 5, 5, 30, 30, 30, 30, 5), intervals)
    }

    @Test
    fun rttDistancesFillDistanceMm() {
        grant(Manifest.permission.NEARBY_WIFI_DEVICES)
        wifi.setScanResults(listOf(ap(A, 5180, rtt = true), ap(B)))
        // Only A is an 802.11mc responder with a ranging result of 1500 mm, so B is expected to
        // keep a null distance.
        shadowOf(context.getSystemService(WifiRttManager::class.java)).setRangeResults(
            listOf(RangingResultBuilder(RangingResult.STATUS_SUCCESS, MacAddress.fromString(A), 0, 1500).build())
        )
        collector.start()
        advance(0)
        advance(3000)
        val points = collector.collect()!!.associateBy { it.macAddress }
        assertEquals(1500, points[A]!!.distanceMm)
        assertNull(points[B]!!.distanceMm)
    }

    @Test
    fun accessPointsThatLeaveTheScanAreDroppedAndStopUndoesStart() {
        grant()
        wifi.setScanResults(listOf(ap(A), ap(B)))
        collector.start()
        advance(0)
        // Results change before the 5 s rescan, so after it A has left the scan and is expected to
        // be gone from collect.
        wifi.setScanResults(listOf(ap(B)))
        advance(5000)
        assertEquals(listOf(B), collector.collect()!!.map { it.macAddress })

        // Counted right before stop, so a drop of one shows that stop unregisters the collector's
        // receiver.
        val receivers = shadowOf(context).registeredReceivers.size
        collector.stop()
        assertEquals(receivers - 1, shadowOf(context).registeredReceivers.size)
        val before = scans
        // A full minute with no new broadcast shows that stop also ends the periodic scan
        // requests.
        advance(60_000)
        assertEquals(before, scans)
    }

    @Test
    fun withoutPermissionsNothingIsScannedUntilCollectFindsThemGranted() {
        wifi.setScanResults(listOf(ap(A)))
        collector.start()
        // Without permissions, start makes no request in a minute, and even a hand-sent broadcast
        // leaves collect with null.
        advance(60_000)
        assertEquals(0, scans)
        context.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        advance(0)
        assertNull(collector.collect())

        val before = scans
        // After the grant, collect itself is expected to find the permissions and request a scan,
        // seen as one more broadcast.
        grant()
        collector.collect()
        advance(0)
        assertEquals(before + 1, scans)
    }

    @Test
    fun radarRequestCarriesCollectedAccessPointsAsJson() {
        grant()
        wifi.setScanResults(listOf(ap(A)))
        collector.start()
        advance(0)
        val request = RadarRequest("session", 1_700_000_000, collector.collect())
        val json = Json.parseToJsonElement(Json.encodeToString(request)).jsonObject
        assertEquals(setOf("sessionUUID", "captureTimestampUnix", "wifiAccessPoints"), json.keys)
        val point = json["wifiAccessPoints"]!!.jsonArray.single().jsonObject
        assertEquals(
            setOf("macAddress", "rssi", "sinceLastSeenMs", "frequency", "wifiStandardName", "ssid", "sinceFirstSeenMs", "distanceMm"),
            point.keys
        )
        // A JsonPrimitive string prints with its quotes, so the MAC is compared quoted.
        assertEquals("\"$A\"", point["macAddress"].toString())
        // Zero because the shadow clock never moved between the only scan and collect.
        assertEquals("0", point["sinceFirstSeenMs"].toString())

        // accuracy is decoded into a Float, hence 12.5f in the expected value.
        val location = Json.decodeFromString<RadarLocation>("""{"latitude":55.75,"longitude":37.61,"accuracy":12.5}""")
        assertEquals(RadarLocation(55.75, 37.61, 12.5f), location)
    }

    private companion object {
        const val A = "aa:bb:cc:dd:ee:01"
        const val B = "aa:bb:cc:dd:ee:02"
    }
}
