/*
 * Scans Bluetooth Low Energy advertisements and returns adapter candidates whose trimmed names
 * equal V011 or LONAUTO, ignoring case, or whose address and stored name match a remembered
 * adapter. scanInternal checks permissions and adapter state, starts a low-latency scan and feeds
 * every callback result through processScanResult. processScanResult keeps per-address
 * observations and skips re-inspecting results whose discovery signature has not changed.
 * Supported hits are stored in a shared address-keyed map, and the first one schedules an early
 * finish after a short grace delay; otherwise a main-looper timeout ends the scan. finish stops
 * scanning, sorts the candidates and resumes the coroutine only once.
 */
package com.dradavia.coodiag.platform.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.util.SparseArray
import androidx.core.content.ContextCompat
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.adapter.AdapterScanner
import com.dradavia.coodiag.core.adapter.CoodiagAdapterClass
import com.dradavia.coodiag.core.adapter.CoodiagTransportType
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/**
 * Real Android BLE scanner.
 * No mock devices. Returns only real scan hits.
 *
 * Supported adapter names are copied as-is, for example:
 * - V011
 * - LONAUTO
 */

class BleScanner : AdapterScanner {
    companion object {
        private const val TAG = "COODIAG_BLE_SCAN"
        /**
         * Handler timeout for a full scan; scanInternal caps the whole coroutine at this value
         * plus 1000 ms.
         */
        private const val SCAN_TIMEOUT_MS = 8000L
        /**
         * Shorter timeout used when scanning with a filter on one stored address.
         */
        private const val REMEMBERED_SCAN_TIMEOUT_MS = 1200L
        /**
         * Delay between the first supported hit and finish, so callbacks arriving in that window
         * can still update the results.
         */
        private const val SUPPORTED_DEVICE_GRACE_MS = 120L
        /**
         * Compared against trimmed names ignoring case, so "v011" and " V011 " both match.
         */
        private const val SUPPORTED_V011_DEVICE_NAME = "V011"
        private const val SUPPORTED_LONAUTO_DEVICE_NAME = "LONAUTO"
    }

    /**
     * Mutable per-address state for one scan. inspectionCount counts results passed to
     * addResultIfSupportedBleAdapter, suppressedCount counts results skipped as duplicates, and
     * supported stays true once any inspection matched.
     */
    data class BleScanObservation(
        var callbackCount: Int = 0,
        var inspectionCount: Int = 0,
        var suppressedCount: Int = 0,
        var lastDiscoverySignature: String = "",
        var supported: Boolean = false,
        var displayName: String = "Unknown BLE",
        var strongestRssi: Int? = null
    )

    /**
     * Logs every result, and for a supported adapter writes or overwrites the candidate keyed by
     * address in target and returns true; otherwise it returns false and leaves target unchanged.
     */
    @SuppressLint("MissingPermission")
    private fun addResultIfSupportedBleAdapter(
        result: ScanResult,
        target: MutableMap<String, AdapterCandidate>,
        rememberedAdapter: CoodiagBleAdapterStore.RememberedAdapter?
    ): Boolean {
        val device = result.device

        val advertisedName = result.scanRecord?.deviceName.orEmpty()
        /**
         * Reading the system device name can throw SecurityException when the connect permission
         * is missing, so that case becomes an empty string.
         */
        val deviceName = try {
            device.name ?: ""
        } catch (_: SecurityException) {
            ""
        }

        /**
         * Prefers the advertised name, then the system name, then the literal fallback.
         */
        val displayName = advertisedName.ifBlank { deviceName }.ifBlank { "Unknown BLE" }

        /**
         * If the address is null or unreadable, the display name becomes the map key and the
         * candidate address.
         */
        val address = try {
            device.address ?: displayName
        } catch (_: SecurityException) {
            displayName
        }

        val serviceUuids = result.scanRecord?.serviceUuids
            ?.joinToString(", ") { uuidToText(it) }
            .orEmpty()

        val manufacturerData = result.scanRecord?.manufacturerSpecificData
            ?.let { data ->
                (0 until data.size()).joinToString(", ") { index ->
                    formatManufacturerEntry(data, index)
                }
            }
            .orEmpty()

        val serviceData = result.scanRecord
            ?.serviceData
            ?.entries
            ?.joinToString(", ") { entry ->
                formatServiceDataEntry(entry)
            }
            .orEmpty()

        /**
         * Trimmed, non-blank names from all sources; displayName duplicates one of the others or
         * is the fallback literal.
         */
        val nameCandidates = sequenceOf(displayName, advertisedName, deviceName)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()

        /**
         * The first matching candidate keeps its own casing: an advertised " v011 " trims to
         * "v011", matches, and "v011" becomes the stored name.
         */
        val exactV011Name = nameCandidates.firstOrNull {
            it.equals(SUPPORTED_V011_DEVICE_NAME, ignoreCase = true)
        }

        val exactLonautoName = nameCandidates.firstOrNull {
            it.equals(SUPPORTED_LONAUTO_DEVICE_NAME, ignoreCase = true)
        }

        /**
         * A remembered match needs the same address ignoring case, so an adapter advertising no
         * name can still be accepted by address plus the stored original name.
         */
        val rememberedMatchesAddress = rememberedAdapter
            ?.address
            ?.equals(address, ignoreCase = true) == true

        val rememberedOriginalName = rememberedAdapter?.originalName.orEmpty()

        val rememberedExactV011 = rememberedMatchesAddress &&
            rememberedOriginalName.equals(SUPPORTED_V011_DEVICE_NAME, ignoreCase = true)

        val rememberedExactLonauto = rememberedMatchesAddress &&
            rememberedOriginalName.equals(SUPPORTED_LONAUTO_DEVICE_NAME, ignoreCase = true)

        val isV011 = exactV011Name != null || rememberedExactV011

        val isLonauto = exactLonautoName != null || rememberedExactLonauto

        val supportedAdapter = isV011 || isLonauto

        val scanSummary = buildString {
            append("BLE name=$displayName")
            append(", advertisedName=$advertisedName")
            append(", deviceName=$deviceName")
            append(", address=$address")
            append(", rssi=${result.rssi}")

            if (serviceUuids.isNotBlank()) {
                append(", services=$serviceUuids")
            }

            if (manufacturerData.isNotBlank()) {
                append(", manufacturer=$manufacturerData")
            }

            if (serviceData.isNotBlank()) {
                append(", serviceData=$serviceData")
            }
        }

        Log.d(
            TAG,
            "BLE scan device: $scanSummary, isV011=$isV011, isLonauto=$isLonauto, supported=$supportedAdapter"
        )

        /**
         * Unsupported devices are only logged and never reach target.
         */
        if (!supportedAdapter) {
            Log.d(TAG, "BLE device ignored: $displayName / $address")
            return false
        }

        /**
         * V011 is checked first, so a device whose advertised name is V011 and system name is
         * LONAUTO is stored as V011.
         */
        val originalName = when {
            isV011 -> {
                exactV011Name
                    ?: rememberedOriginalName.ifBlank { SUPPORTED_V011_DEVICE_NAME }
            }

            isLonauto -> {
                exactLonautoName
                    ?: rememberedOriginalName.ifBlank { SUPPORTED_LONAUTO_DEVICE_NAME }
            }

            else -> displayName
        }

        /**
         * Keyed by address, so a later inspection of the same device replaces the earlier
         * candidate with fresh RSSI and summary.
         */
        target[address] = AdapterCandidate(
            adapterClass = CoodiagAdapterClass.COODIAG_BLE,
            transportType = CoodiagTransportType.BLE,
            vendor = "COODIAG BLE",

            // If the device is exactly V011 or LONAUTO, keep that exact BLE name.
            displayName = originalName,

            address = address,
            rssi = result.rssi,
            isPreferred = true,

            scanSummary = scanSummary,
            originalName = originalName,
            bluetoothDevice = device
        )

        return true
    }

    /**
     * Builds NAME|services|manufacturerIds|serviceDataKeys with each list sorted, so ordering
     * changes do not alter it. Payload bytes and RSSI are left out, so a result differing only in
     * those counts as a duplicate. Example: name "v011", one service UUID, no other data gives
     * "V011|<uuid>||".
     */
    private fun buildDiscoverySignature(
        result: ScanResult,
        displayName: String
    ): String {
        val serviceUuids = result.scanRecord
            ?.serviceUuids
            ?.map { it.uuid.toString() }
            ?.sorted()
            .orEmpty()

        val manufacturerIds = result.scanRecord
            ?.manufacturerSpecificData
            ?.let { data -> (0 until data.size()).map(data::keyAt).sorted() }
            .orEmpty()

        val serviceDataKeys = result.scanRecord
            ?.serviceData
            ?.keys
            ?.map { it.uuid.toString() }
            ?.sorted()
            .orEmpty()

        return buildString {
            append(displayName.uppercase(Locale.ROOT))
            append('|')
            append(serviceUuids.joinToString(","))
            append('|')
            append(manufacturerIds.joinToString(","))
            append('|')
            append(serviceDataKeys.joinToString(","))
        }
    }

    /**
     * On Android 12 and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required and location
     * is ignored; below that, only fine location is checked.
     */
    private fun hasBleScanPermission(context: Context): Boolean {
        val hasLocation =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasScan =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED

            val hasConnect =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED

            Log.d(TAG, "permissions Android12+= scan=$hasScan connect=$hasConnect")
            return hasScan && hasConnect
        }

        Log.d(TAG, "permissions legacy location=$hasLocation")
        return hasLocation
    }

    private fun logScanSummary(
        observations: Map<String, BleScanObservation>,
        detected: List<AdapterCandidate>
    ) {
        // Totals across all observed addresses, including ones that were never supported.
        val callbackCount = observations.values.sumOf { it.callbackCount }
        val inspectionCount = observations.values.sumOf { it.inspectionCount }
        val suppressedCount = observations.values.sumOf { it.suppressedCount }
        val detectedAddresses = detected.mapNotNull(AdapterCandidate::address).toSet()
        Log.d(
            TAG,
            "BLE scan finished: addresses=${observations.size}, callbacks=$callbackCount, inspections=$inspectionCount, duplicateCallbacksSuppressed=$suppressedCount, supported=${detected.size}"
        )
        // Per-device detail is logged only for addresses that ended up in the returned list.
        observations.filterKeys { it in detectedAddresses }.forEach { (address, observation) ->
            Log.d(
                TAG,
                "BLE supported summary: name=${observation.displayName} address=$address callbacks=${observation.callbackCount} inspections=${observation.inspectionCount} suppressed=${observation.suppressedCount} strongestRssi=${observation.strongestRssi}"
            )
        }
    }

    /**
     * Updates the observation for this address, then either refreshes RSSI on an existing
     * candidate or runs the full support check. Observations are keyed by safeDeviceAddress, and
     * detected is keyed by the address computed in addResultIfSupportedBleAdapter; both are the
     * device address when it can be read.
     */
    private fun processScanResult(
        result: ScanResult,
        detected: MutableMap<String, AdapterCandidate>,
        observations: MutableMap<String, BleScanObservation>,
        rememberedAdapter: CoodiagBleAdapterStore.RememberedAdapter?
    ) {
        val address = safeDeviceAddress(result)
        val displayName = safeDeviceName(result)
        val signature = buildDiscoverySignature(result, displayName)
        val observation = observations.getOrPut(address) { BleScanObservation() }
        observation.callbackCount += 1
        observation.displayName = displayName
        // Keeps the maximum RSSI seen: stored -70 and a new -60 give -60; the first callback
        // simply stores its own value.
        observation.strongestRssi = observation.strongestRssi?.let { maxOf(it, result.rssi) } ?: result.rssi

        // A result is a duplicate only after at least one inspection and when its signature equals
        // the last inspected one.
        val duplicate = observation.inspectionCount != 0 && observation.lastDiscoverySignature == signature
        if (duplicate) {
            observation.suppressedCount += 1
            // For a supported device, the stored candidate's RSSI is raised to the strongest value
            // seen without rebuilding the candidate.
            if (observation.supported) {
                detected[address]?.let { candidate ->
                    detected[address] = candidate.copy(
                        rssi = observation.strongestRssi ?: result.rssi
                    )
                }
            }
            return
        }

        observation.inspectionCount += 1
        observation.lastDiscoverySignature = signature
        val supported = addResultIfSupportedBleAdapter(result, detected, rememberedAdapter)
        // Once supported, the flag stays true even if a later signature fails to match.
        observation.supported = observation.supported || supported
    }

    /**
     * Any exception while reading the address yields the fixed placeholder instead of aborting the
     * callback.
     */
    private fun safeDeviceAddress(result: ScanResult): String = try {
        result.device.address ?: "Unknown address"
    } catch (_: Exception) { "Unknown address" }

    /**
     * Prefers the advertised name over the system name, and falls back to a literal if both are
     * null or reading throws.
     */
    private fun safeDeviceName(result: ScanResult): String = try {
        result.scanRecord?.deviceName ?: result.device.name ?: "Unknown BLE"
    } catch (_: Exception) { "Unknown BLE" }

    /**
     * Every missing precondition (permission, manager, adapter, enabled state, LE scanner) logs
     * and returns an empty list without starting a scan.
     */
    private suspend fun scanInternal(
        context: Context,
        scanFilters: List<ScanFilter>?,
        timeoutMs: Long,
        rememberedAdapter: CoodiagBleAdapterStore.RememberedAdapter?,
        scanMode: String
    ): List<AdapterCandidate> {
        if (!hasBleScanPermission(context)) {
            Log.e(TAG, "BLE scan blocked: missing required permissions")
            return emptyList()
        }

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (bluetoothManager == null) {
            Log.e(TAG, "BluetoothManager not available")
            return emptyList()
        }

        val adapter = bluetoothManager.adapter
        if (adapter == null) {
            Log.e(TAG, "BluetoothAdapter not available")
            return emptyList()
        }

        if (!adapter.isEnabled) {
            Log.e(TAG, "BluetoothAdapter is disabled")
            return emptyList()
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            Log.e(TAG, "BluetoothLeScanner not available")
            return emptyList()
        }

        // Insertion-ordered maps shared by the callback, the early-finish logic and finish for the
        // lifetime of one scan.
        val detected = linkedMapOf<String, AdapterCandidate>()
        val observations = linkedMapOf<String, BleScanObservation>()

        // Report delay 0 asks for results one at a time through onScanResult instead of batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L)
            .build()

        Log.d(TAG, "Starting BLE scan mode=$scanMode timeoutMs=$timeoutMs")

        // The outer cap is 1000 ms longer than the handler timeout, for example 8000 becomes 9000,
        // so finish normally resumes first. If the cap expires, the coroutine is cancelled, the
        // cancellation handler stops the scan, and the caller gets an empty list.
        return withTimeoutOrNull(timeoutMs + 1000L) {
            suspendCancellableCoroutine { cont ->
                val handler = Handler(Looper.getMainLooper())
                var supportedFinishScheduled = false
                lateinit var callback: ScanCallback
                lateinit var timeoutRunnable: Runnable

                // The isActive guard makes finish idempotent when timeout, grace delay and scan
                // failure race; only the first caller stops the scan and resumes.
                fun finish(reason: String) {
                    if (!cont.isActive) return

                    // Only the timeout runnable is removed here; a pending grace runnable later
                    // hits the isActive guard and returns.
                    handler.removeCallbacks(timeoutRunnable)

                    try {
                        scanner.stopScan(callback)
                        Log.d(
                            TAG,
                            "BLE scan stopped mode=$scanMode reason=$reason"
                        )
                    } catch (e: Exception) {
                        Log.w(
                            TAG,
                            "BLE stopScan failed mode=$scanMode reason=$reason: ${e.message}"
                        )
                    }

                    // The result is built from whatever detected holds at this moment, sorted by
                    // sortResults.
                    val result = sortResults(detected)
                    logScanSummary(observations, result)
                    cont.resume(result)
                }

                // Schedules at most one early finish per scan, and only after some supported
                // candidate exists.
                fun finishEarlyForSupportedDeviceIfNeeded() {
                    if (detected.isEmpty() || supportedFinishScheduled || !cont.isActive) return
                    supportedFinishScheduled = true
                    Log.d(TAG, "Supported COODIAG BLE found; finishing scan in ${SUPPORTED_DEVICE_GRACE_MS}ms")
                    handler.postDelayed(
                        { finish("supported-device") },
                        SUPPORTED_DEVICE_GRACE_MS
                    )
                }

                callback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        processScanResult(result, detected, observations, rememberedAdapter)
                        finishEarlyForSupportedDeviceIfNeeded()
                    }

                    override fun onBatchScanResults(results: MutableList<ScanResult>) {
                        Log.d(TAG, "onBatchScanResults count=${results.size}")
                        results.forEach { result ->
                            processScanResult(result, detected, observations, rememberedAdapter)
                        }
                        // Batch results are all processed before the early-finish check runs.
                        finishEarlyForSupportedDeviceIfNeeded()
                    }

                    override fun onScanFailed(errorCode: Int) {
                        Log.e(
                            TAG,
                            "BLE scan failed mode=$scanMode errorCode=$errorCode"
                        )
                        // A scan failure ends the scan immediately with whatever has been detected
                        // so far.
                        finish(reason = "scan-failed-$errorCode")
                    }
                }

                timeoutRunnable = Runnable {
                    finish(reason = "timeout")
                }

                // If startScan throws, the coroutine resumes with an empty list before the
                // cancellation handler or timeout are registered.
                try {
                    scanner.startScan(scanFilters, settings, callback)
                    Log.d(TAG, "BLE scan started successfully mode=$scanMode")
                } catch (e: Exception) {
                    Log.e(TAG, "BLE scan start failed mode=$scanMode: ${e.message}", e)
                    if (cont.isActive) cont.resume(emptyList())
                    return@suspendCancellableCoroutine
                }

                // Cancellation stops the scan and drops the pending timeout but does not resume;
                // the caller sees the cancellation or the null from the outer timeout.
                cont.invokeOnCancellation {
                    handler.removeCallbacks(timeoutRunnable)

                    try {
                        scanner.stopScan(callback)
                        Log.d(TAG, "BLE scan stopped by cancellation mode=$scanMode")
                    } catch (e: Exception) {
                        Log.w(
                            TAG,
                            "BLE stopScan on cancellation failed mode=$scanMode: ${e.message}"
                        )
                    }
                }

                // The timeout is posted only after the scan has started successfully.
                handler.postDelayed(timeoutRunnable, timeoutMs)
            }
        } ?: emptyList()
    }

    /**
     * Orders preferred candidates first, then stronger RSSI, with null treated as -999, then name.
     * For example, -55 comes before -70, and ties are broken alphabetically by originalName or
     * displayName.
     */
    private fun sortResults(
        detected: Map<String, AdapterCandidate>
    ): List<AdapterCandidate> =
        detected.values.sortedWith(
            compareByDescending<AdapterCandidate> { it.isPreferred }
                .thenByDescending { it.rssi ?: -999 }
                .thenBy { it.originalName ?: it.displayName }
        )

    /**
     * Unfiltered full scan that still loads the remembered adapter, so a stored address can be
     * accepted even if it advertises no matching name.
     */
    @SuppressLint("MissingPermission")
    override suspend fun scan(context: Context): List<AdapterCandidate> =
        scanInternal(
            context = context,
            scanFilters = null,
            timeoutMs = SCAN_TIMEOUT_MS,
            rememberedAdapter = CoodiagBleAdapterStore.load(context),
            scanMode = "full"
        )

    @SuppressLint("MissingPermission")
    suspend fun scanRemembered(context: Context): List<AdapterCandidate> {
        // With nothing stored there is nothing to filter on, so it returns an empty list without
        // scanning.
        val rememberedAdapter =
            CoodiagBleAdapterStore.load(context)
                ?: return emptyList()

        // ScanFilter.Builder.setDeviceAddress throws IllegalArgumentException for an address that
        // is not a valid Bluetooth address; that case ends the call with an empty list.
        val filter = runCatching {
            ScanFilter.Builder()
                .setDeviceAddress(rememberedAdapter.address)
                .build()
        }.getOrElse { error ->
            Log.w(TAG, "Remembered BLE address is not usable: ${rememberedAdapter.address}: ${error.message}")
            return emptyList()
        }

        Log.d(TAG, "Fast scan for remembered BLE address=${rememberedAdapter.address}")
        return scanInternal(
            context = context,
            scanFilters = listOf(filter),
            timeoutMs = REMEMBERED_SCAN_TIMEOUT_MS,
            rememberedAdapter = rememberedAdapter,
            scanMode = "remembered"
        )
    }

}

/**
 * Standard textual UUID form of the wrapped UUID.
 */
private fun uuidToText(uuid: ParcelUuid): String = uuid.uuid.toString()

/**
 * Formats one manufacturer entry as decimal company ID and uppercase two-digit hex bytes, for
 * example key 1 with bytes 0x0A,0xFF gives "1=0AFF".
 */
private fun formatManufacturerEntry(data: SparseArray<ByteArray>, index: Int): String {
    val key = data.keyAt(index)
    val bytes = data.valueAt(index)
        .joinToString("") { byte -> "%02X".format(byte) }
    return "$key=$bytes"
}

/**
 * Formats one service-data entry as "uuid=HEX", using the same per-byte uppercase two-digit hex as
 * the manufacturer entries.
 */
private fun formatServiceDataEntry(entry: Map.Entry<ParcelUuid, ByteArray>): String {
    val uuid = entry.key.uuid.toString()
    val bytes = entry.value.joinToString("") { byte -> "%02X".format(byte) }
    return "$uuid=$bytes"
}
