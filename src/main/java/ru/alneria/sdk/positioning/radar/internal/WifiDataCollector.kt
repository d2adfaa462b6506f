/*
 * Collects nearby Wi-Fi access points on Android, optionally adds RTT distances, and returns
 * snapshots through collect(). start() registers a receiver for scan-result broadcasts and
 * launches a loop that requests scans every 5 s, or every 30 s when throttling is suspected. Each
 * broadcast rebuilds the access point list in a StateFlow from the platform's latest scan results.
 * On API 28+ with an RTT service, a second loop ranges to 802.11mc responders every 3 s and writes
 * their distances into a shared map and the flow. collect() starts collection lazily once
 * permissions are granted and adds seen-ages from per-MAC timestamp maps; shared state is guarded
 * by locking _wifiData and rttMeasurements.
 */
package ru.alneria.sdk.positioning.radar.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.rtt.RangingRequest
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.RangingResultCallback
import android.net.wifi.rtt.WifiRttManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.alneria.sdk.Logger

/**
 * The default WifiManager comes from the application context. The default scope runs on
 * Dispatchers.Default with a SupervisorJob, so a failure in one loop does not cancel the other.
 */
internal class WifiDataCollector(
    private val context: Context,
    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob()),
) : DataCollector<List<WifiAccessPoint>> {

    /**
     * Both job handles are kept so that stop() can cancel the loops and clear them.
     */
    private var wifiScanJob: Job? = null
    private var rttMeasurementJob: Job? = null
    /**
     * Written only by detectThrottling() and read by the scan loop to pick its delay. It keeps its
     * last value while fewer than four requests fall inside the window.
     */
    private var isThrottlingDetected = false

    /**
     * Null below API 28, and also when the service lookup does not yield a WifiRttManager, because
     * of the safe cast.
     */
    private val rttManager: WifiRttManager? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) as? WifiRttManager
        } else {
            null
        }
    }

    private val isRttSupported: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && rttManager != null
    }

    /**
     * Only the private flow is mutated. The read-only view is what the RTT loop and collect()
     * read.
     */
    private val _wifiData = MutableStateFlow<List<WifiAccessPoint>>(emptyList())
    private val wifiData = _wifiData.asStateFlow()

    /**
     * Keyed by the ranging result's MAC string. Both the RTT path and the scan path read it under
     * its own lock.
     */
    private val rttMeasurements = mutableMapOf<String, RttMeasurement>()

    /**
     * Both timestamp maps are filled per BSSID on each scan. Entries are removed when an access
     * point vanishes from a scan or when collect() cannot turn its age into a value.
     */
    private val accessPointFirstSeen = mutableMapOf<String, Long>()
    private val accessPointLastSeen = mutableMapOf<String, Long>()

    /**
     * getAndSet on this flag makes start() and stop() act only on a real state change, so repeated
     * calls do nothing.
     */
    private val isCollectorActive = AtomicBoolean(false)


    /**
     * Each SCAN_RESULTS_AVAILABLE_ACTION broadcast rebuilds the list from wifiManager.scanResults.
     * The Intent itself is not inspected.
     */
    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scanWifiAccessPoints()
        }
    }
    /**
     * Tracks timestamps of WiFi scan requests
     */
    private val scanRequestTimes = mutableListOf<Long>()

    /**
     * Tracks timestamps of successful WiFi scan results
     */
    private val scanSuccessTimes = mutableListOf<Long>()

    /**
     * Detects WiFi scanning throttling by analyzing success rate
     * Better to do when scan-success rate suspiciously small, like below 75%.
     */
    private fun detectThrottling() {
        // Only entries from the last 120000 ms (two minutes) count. Older request and success
        // timestamps are pruned first.
        val currentTime = SystemClock.elapsedRealtime()
        val timeWindow = 120000L

        scanRequestTimes.removeAll { currentTime - it > timeWindow }
        scanSuccessTimes.removeAll { currentTime - it > timeWindow }

        // Needs at least four requests in the window. For example, 8 requests with 5 successes
        // gives 0.625, which is below 0.75, so throttling is flagged. With 6 of 8 the rate is 0.75
        // and the flag clears.
        if (scanRequestTimes.size >= 4) {
            val successRate = scanSuccessTimes.size.toFloat() / scanRequestTimes.size
            isThrottlingDetected = successRate < 0.75 && scanRequestTimes.size > scanSuccessTimes.size
            Logger.v("WiFi scan success rate: $successRate (${scanSuccessTimes.size}/${scanRequestTimes.size}), throttling detected: $isThrottlingDetected")
        }
    }

    /**
     * Determines the WiFi standard name based on scan result information
     * @param scanResult The WiFi scan result from Android's WifiManager
     * @return Human-readable WiFi standard name (e.g., "IEEE 802.11ax", "IEEE 802.11n")
     */
    private fun getWifiStandard(scanResult: ScanResult): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+ reports the standard directly. Unknown values fall back to the generic name.
            when (scanResult.wifiStandard) {
                ScanResult.WIFI_STANDARD_11AX -> "IEEE 802.11ax"

                ScanResult.WIFI_STANDARD_11AC -> "IEEE 802.11ac"

                ScanResult.WIFI_STANDARD_11N -> "IEEE 802.11n"

                ScanResult.WIFI_STANDARD_LEGACY -> "IEEE 802.11a/b/g"

                ScanResult.WIFI_STANDARD_11AD -> "IEEE 802.11ad"

                else -> "IEEE 802.11"
            }
        } else {
            // Before API 30 the standard is inferred from the frequency in MHz plus capability
            // tags. For example, 5180 MHz with "[ac]" gives 802.11ac, 2412 MHz with no tag gives
            // 802.11b/g, and anything at or above 6000 MHz is treated as 802.11ax.
            val frequency = scanResult.frequency
            val capabilities = scanResult.capabilities

            when {
                frequency >= 6000 -> "IEEE 802.11ax"

                frequency >= 5000 -> {
                    when {
                        capabilities?.contains("[ax]") == true -> "IEEE 802.11ax"
                        capabilities?.contains("[ac]") == true -> "IEEE 802.11ac"
                        capabilities?.contains("[n]") == true -> "IEEE 802.11n"
                        else -> "IEEE 802.11a"
                    }
                }

                // Frequencies between 2500 and 5000 MHz, or below 2400 MHz, reach the generic
                // name.
                frequency in 2400..2500 -> {
                    when {
                        capabilities?.contains("[ax]") == true -> "IEEE 802.11ax"
                        capabilities?.contains("[n]") == true -> "IEEE 802.11n"
                        else -> "IEEE 802.11b/g"
                    }
                }

                else -> "IEEE 802.11"
            }
        }

    @SuppressLint("inlinedApi")
    override fun requiredPermissions(): List<String> =
        mutableListOf(
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

    /**
     * True only when all three listed permissions are granted. This gates starting the collector
     * and processing scan results.
     */
    override fun hasPermissions(): Boolean =
        requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Checks if all required permissions for RTT are granted
     * @return true if permissions are granted, false otherwise
     */
    private fun hasRttPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ only NEARBY_WIFI_DEVICES is checked. Older versions check fine location
            // instead.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Performs actual RTT ranging measurements to access points
     * Only attempts measurements if we have permissions and valid access points
     */
    @SuppressLint("MissingPermission")
    private suspend fun performRttMeasurements(wifiAccessPoints: List<WifiAccessPoint>) {
        // Each early return leaves the flow and the RTT map untouched for this round.
        if (!hasRttPermissions()) return

        val manager = rttManager ?: return
        // Ranging targets come from the platform's latest scan results, since the request builder
        // needs ScanResult objects. They are matched back to the passed list by BSSID.
        val scanResults = wifiManager.scanResults ?: return

        // Filter for RTT-capable access points that we can actually measure
        val rttCapableAPs =
            scanResults.filter { scanResult ->
                scanResult.is80211mcResponder &&
                    wifiAccessPoints.any { it.macAddress == scanResult.BSSID }
            }

        if (rttCapableAPs.isEmpty()) return

        // Create ranging request with limited number of peers
        val requestBuilder = RangingRequest.Builder()
        // The list is capped at the platform's peer limit. Extra responders are not ranged this
        // round.
        requestBuilder.addAccessPoints(rttCapableAPs.take(RangingRequest.getMaxPeers()))
        val rangingRequest = requestBuilder.build()

        try {
            // Use suspendCancellableCoroutine to bridge callback to coroutine
            val results =
                suspendCancellableCoroutine<List<RangingResult>> { continuation ->
                    val rangingCallback =
                        object : RangingResultCallback() {
                            override fun onRangingResults(results: MutableList<RangingResult>) {
                                // Resuming only while active means a result that arrives after
                                // cancellation, or a second callback, is ignored.
                                if (continuation.isActive) {
                                    continuation.resume(results) {}
                                }
                            }

                            override fun onRangingFailure(code: Int) {
                                if (continuation.isActive) {
                                    // A failure code resolves to an empty list, so no distances
                                    // are updated this round.
                                    continuation.resume(emptyList()) {}
                                }
                            }
                        }

                    // Callbacks are delivered on the main executor, while the coroutine resumes on
                    // the scope's dispatcher.
                    manager.startRanging(
                        rangingRequest,
                        context.mainExecutor,
                        rangingCallback,
                    )

                    // The handler does nothing, so ranging continues after cancellation and its
                    // result is dropped by the isActive checks.
                    continuation.invokeOnCancellation {
                        // RTT doesn't provide explicit cancellation
                    }
                }

            // Only STATUS_SUCCESS results are kept. Failed peers keep any earlier stored
            // measurement.
            val successfulResults = results.filter { it.status == RangingResult.STATUS_SUCCESS }

            // Update RTT measurements map
            synchronized(rttMeasurements) {
                successfulResults.forEach { result ->
                    rttMeasurements[result.macAddress.toString()] =
                        RttMeasurement(
                            distanceMm = result.distanceMm,
                        )
                }
            }

            // Update wifiData with new distance values
            synchronized(_wifiData) {
                // Every listed access point that has a stored measurement gets that distance, even
                // if it was measured in an earlier round. The others are left unchanged.
                val currentData = _wifiData.value
                val updatedData =
                    currentData.map { accessPoint ->
                        val rttMeasurement = rttMeasurements[accessPoint.macAddress]
                        if (rttMeasurement != null) {
                            accessPoint.copy(
                                distanceMm = rttMeasurement.distanceMm,
                            )
                        } else {
                            accessPoint
                        }
                    }
                _wifiData.value = updatedData
            }
        } catch (e: SecurityException) {
            // Permission issues - log and continue
            Logger.w("Security exception during RTT ranging", e)
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the RTT loop actually stops it instead
            // of being logged as an error.
            if (e is CancellationException) throw e
            // Other issues - log and continue
            Logger.w("Error during RTT ranging", e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun scanWifiAccessPoints() {
        // Returns without touching state when permissions are missing or the platform has no
        // results.
        if (!hasPermissions()) return

        val wifiScanResults = wifiManager.scanResults
        if (wifiScanResults.isNullOrEmpty()) return
        val currentTime = SystemClock.elapsedRealtime()

        // Valid BSSIDs from this scan, using the same exclusions as the loop below. Anything not
        // in this set is treated as gone.
        val wifiBssids = wifiScanResults.map { it.BSSID.takeIf { bssid -> !bssid.isNullOrEmpty() && bssid != "02:00:00:00:00:00" } }.filterNotNull().toSet()

        synchronized(_wifiData) {
            // Starts from the previous entries so that vanished access points can be detected.
            // Each access point in this scan replaces its entry completely.
            val currentWifiMap = _wifiData.value.associateBy { it.macAddress }
            val newWifiMap = currentWifiMap.toMutableMap()

            wifiScanResults.forEach { scanResult ->
                if (scanResult.BSSID.isNullOrEmpty() || scanResult.BSSID == "02:00:00:00:00:00") {
                    return@forEach
                }

                val mac = scanResult.BSSID

                // The first-seen time is set once per BSSID and survives later scans until the
                // access point disappears.
                if (!accessPointFirstSeen.containsKey(mac)) {
                    accessPointFirstSeen[mac] = currentTime
                }
                accessPointLastSeen[mac] = currentTime

                // Check if we have recent RTT measurement
                val rttMeasurement = synchronized(rttMeasurements) { rttMeasurements[mac] }
                // An RTT distance is carried over only if it is under 10000 ms old. For example,
                // one measured at 50000 is kept at 58000 but dropped at 61000.
                val recentDistance =
                    if (rttMeasurement != null && (currentTime - rttMeasurement.timestampMs) < 10000) {
                        rttMeasurement.distanceMm
                    } else {
                        null
                    }

                // The frequency is converted from MHz to GHz, so 2412 becomes 2.412. Both ages are
                // 0 here and are filled in by collect().
                newWifiMap[mac] =
                    WifiAccessPoint(
                        macAddress = mac,
                        rssi = scanResult.level.toDouble(),
                        sinceLastSeenMs = 0,
                        frequency = scanResult.frequency / 1000.0,
                        wifiStandardName = getWifiStandard(scanResult),
                        ssid =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                scanResult.wifiSsid?.toString()
                            } else {
                                @Suppress("DEPRECATION")
                                scanResult.SSID
                            },
                        sinceFirstSeenMs = 0,
                        distanceMm = recentDistance,
                    )
            }

            // The list ends up mirroring only the latest scan. Vanished entries also lose their
            // timestamps, so a returning access point starts aging from zero.
            val disappearedAps = newWifiMap.keys.filter { it !in wifiBssids }
            disappearedAps.forEach { bssid ->
                newWifiMap.remove(bssid)
                accessPointLastSeen.remove(bssid)
                accessPointFirstSeen.remove(bssid)
            }

            _wifiData.value = newWifiMap.values.toList()
        }
    }

    /**
     * Represents an RTT distance measurement
     */
    data class RttMeasurement(
        val distanceMm: Int,
        val timestampMs: Long = SystemClock.elapsedRealtime(),
    )

    /**
     * Returns early below API 28. start() also calls this only when RTT is supported.
     */
    private fun startRttMeasurementJob() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        rttMeasurementJob =
            coroutineScope.launch {
                // The loop ends when stop() clears the flag or cancels the job. It skips ranging
                // while the list is empty.
                while (isCollectorActive.get() && this.isActive) {
                    try {
                        val currentAccessPoints = wifiData.value
                        if (currentAccessPoints.isNotEmpty()) {
                            performRttMeasurements(currentAccessPoints)
                        }
                        // Ranging repeats every 3 s. After an error it waits 2 s instead.
                        delay(3.seconds)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Logger.w("Error during RTT measurement", e)
                        delay(2.seconds)
                    }
                }
            }
    }

    private fun startWifiScanJob() {
        wifiScanJob =
            coroutineScope.launch {
                while (isCollectorActive.get() && this.isActive) {
                    try {
                        val currentTime = SystemClock.elapsedRealtime()
                        // Every request is logged before startScan(). Only requests the platform
                        // accepts are logged as successes, which feeds the success rate.
                        scanRequestTimes.add(currentTime)

                        if (wifiManager.startScan()) {
                            scanSuccessTimes.add(currentTime)
                        }
                        // The throttling flag is re-evaluated after every request, failed ones
                        // included.
                        detectThrottling()

                        // For example, a rate of 0.6 gives a 30-second wait before the next
                        // request; otherwise the wait is 5 seconds.
                        val delayTime = if (isThrottlingDetected) 30.seconds else 5.seconds

                        delay(delayTime)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Logger.w("Error during WiFi scan", e)
                        // After an unexpected error the loop retries after 1 s. Cancellation is
                        // rethrown so the job can stop.
                        delay(1.seconds)
                    }
                }
            }
    }

    fun start() {
        val wasActive = isCollectorActive.getAndSet(true)

        if (!wasActive) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // The receiver is registered before the permission check, so the early-stop path below
            // has to unregister it.
            context.registerReceiver(wifiScanReceiver, intentFilter)

            // When permissions are missing, stop() clears the flag and unregisters the receiver,
            // so collect() calls start() again once they are granted.
            if (!hasPermissions()) {
                Logger.w("Cannot start WiFi data collection: missing permissions")
                stop()
                return
            }

            // The loops start only after the permission check passes.
            startWifiScanJob()

            if (isRttSupported) {
                startRttMeasurementJob()
            }
        }
    }

    fun stop() {
        // Only the call that flips the flag from true to false does the cleanup. Later calls
        // return at once.
        val wasActive = isCollectorActive.getAndSet(false)
        if (!wasActive) return

        try {
            // An IllegalArgumentException from unregistering a receiver that is not registered is
            // ignored.
            context.unregisterReceiver(wifiScanReceiver)
        } catch (e: IllegalArgumentException) {
            // ignore
        }
        // Cancelling stops both loops at their next suspension point, such as delay(). The handles
        // are then cleared for the next start().
        wifiScanJob?.cancel()
        rttMeasurementJob?.cancel()
        wifiScanJob = null
        rttMeasurementJob = null
    }

    override fun collect(): List<WifiAccessPoint>? {
        val wasActive = isCollectorActive.get()

        // Collection starts lazily here. The first call usually returns null because scan results
        // arrive asynchronously.
        if (!wasActive && hasPermissions()) {
            start()
        }

        val currentTime = SystemClock.elapsedRealtime()

        synchronized(_wifiData) {
            val currentData = wifiData.value

            // No access points yet means null rather than an empty list.
            if (currentData.isEmpty()) {
                return null
            }

            val enrichedData =
                currentData.map { accessPoint ->
                    val firstSeen = accessPointFirstSeen[accessPoint.macAddress] ?: currentTime
                    val lastSeen = accessPointLastSeen[accessPoint.macAddress] ?: currentTime

                    val sinceFirst = toPositiveIntOrNull(currentTime - firstSeen)
                    val sinceLast = toPositiveIntOrNull(currentTime - lastSeen)

                    // When an age converts to null, its timestamp entry is removed, so the next
                    // call measures from the current time.
                    if (sinceFirst == null) accessPointFirstSeen.remove(accessPoint.macAddress)
                    if (sinceLast == null) accessPointLastSeen.remove(accessPoint.macAddress)

                    accessPoint.copy(
                        sinceFirstSeenMs = sinceFirst,
                        sinceLastSeenMs = sinceLast,
                    )
                }

            // The flow is not changed. The ages exist only in the returned copies.
            return enrichedData
        }
    }
}
