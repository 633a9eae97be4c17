/*
 * Opens a Bluetooth LE GATT link to a serial-style adapter and presents it as an
 * InputStream/OutputStream pair. connect() first tears down any earlier link, then starts the GATT
 * connection through BleGattConnectorCompat, discovers services, picks one write and one notify
 * characteristic, and enables notifications, all under one timeout. Once connected, notifications
 * from the chosen characteristic are appended to the input stream, and writeBytes splits outgoing
 * data into 20-byte chunks that are either acknowledged or paced. The gatt handle and the chosen
 * characteristics are shared state that disconnect() clears, so setForceWriteWithResponse only
 * lasts if it is called after connect() returns.
 */
package com.dradavia.coodiag.platform.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds at most one GATT link at a time: every connect() begins by dropping the previous one, and
 * the GATT callbacks write into this object's fields.
 */
class BleElm327Connector(
    private val context: Context
) {
    /**
     * service is the service the write characteristic came from. In the cross-service fallback,
     * the notify characteristic may belong to a different service.
     */
    data class SerialSelection(
        val service: BluetoothGattService,
        val writeCharacteristic: BluetoothGattCharacteristic,
        val notifyCharacteristic: BluetoothGattCharacteristic
    )

    companion object {
        /**
         * Shared log tag for every connection, write and receive trace, so a whole session can be
         * filtered from the log.
         */
        private const val TAG = "COODIAG_BLE_CONNECT"

        // Maximale Dauer für den Verbindungsaufbau inkl. Service-Suche
        private const val CONNECT_TIMEOUT_MS = 8000L

        // Wartezeit auf die Schreibbestätigung bei WITH_RESPONSE
        private const val WRITE_ACK_TIMEOUT_MS = 1800L

        /**
         * Client Characteristic Configuration descriptor, written in Bluetooth base-UUID form.
         * Writing it is what switches notifications or indications on at the peripheral.
         */
        private val CCCD_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Matched by the helper functions as a 16-bit id directly after a leading "0000", or as
         * the last four characters of the UUID string. A match only raises a service's rank; the
         * order inside this list does not matter.
         */
        private val PREFERRED_SERIAL_SERVICE_SUFFIXES = listOf(
            "ffe0",
            "fff0",
            "ffe5",
            "fff1"
        )

        /**
         * Earlier entries score higher, because writePriority returns 100 minus the index: "ffe2"
         * scores 100, "ffe9" scores 96, and unlisted UUIDs score 0. "ffe1" and "fff1" also appear
         * in the notify list, so a single characteristic can win both roles.
         */
        private val PREFERRED_WRITE_SUFFIXES = listOf(
            "ffe2",
            "fff2",
            "ffe1",
            "fff1",
            "ffe9"
        )

        /**
         * Scored the same way by notifyPriority: "ffe1" scores 100, "fff1" 99, "ffe4" 98 and
         * "fff4" 97.
         */
        private val PREFERRED_NOTIFY_SUFFIXES = listOf(
            "ffe1",
            "fff1",
            "ffe4",
            "fff4"
        )

        /**
         * Only the "0000" plus short-id prefix is checked. Matching characteristics are removed
         * before selection, even when they support write or notify.
         */
        private val BLOCKED_CHARACTERISTIC_SUFFIXES = setOf(
            "2a00",
            "2a01",
            "2a04",
            "2a05",
            "2a19",
            "2a29",
            "2a24",
            "2a25",
            "2a26",
            "2a27",
            "2a28"
        )
    }

    /**
     * Set to true on STATE_CONNECTED, which happens before services are known. writeBytes refuses
     * to send while this is false. The field is volatile because GATT callbacks change it on a
     * different thread from the one that calls writeBytes.
     */
    @Volatile
    private var connected = false

    @Volatile
    private var forceWriteWithResponse = false

    /**
     * Assigned as soon as connectGatt returns a handle. Cleared by disconnect(), and by safeClose
     * when it closes this same instance.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set in onServicesDiscovered only after a full selection exists, and cleared by disconnect().
     * writeBytes snapshots it before each call.
     */
    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    internal var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Holds one fresh latch per acknowledged chunk. onCharacteristicWrite counts it down, and it
     * is null for unacknowledged writes.
     */
    @Volatile
    private var writeLatch: CountDownLatch? = null

    /**
     * Fed only from handleNotification. Bytes from other characteristics never reach it.
     */
    private val input = BleInputStream()
    private val output = BleOutputStream(this)

    /**
     * Holds the status from the latest onCharacteristicWrite. writeBytes sets it to Int.MIN_VALUE
     * before an acknowledged write, so a leftover success from an earlier write cannot count for
     * the current one.
     */
    private val lastWriteStatus = AtomicInteger(0)

    val inputStream: InputStream
        get() = input

    val outputStream: OutputStream
        get() = output

    val isConnected: Boolean
        get() = connected

    /**
     * disconnect() resets this flag, and connect() calls disconnect() first, so a value set before
     * connect() is lost.
     */
    fun setForceWriteWithResponse(forceWriteWithResponse: Boolean) {
        this.forceWriteWithResponse = forceWriteWithResponse
        Log.d(TAG, "forceWriteWithResponse=$forceWriteWithResponse")
    }

    /**
     * Returns exactly one BleConnectResult. The first callback that resumes the continuation
     * decides it, and every later resume is guarded by cont.isActive. Success requires a completed
     * selection and a started CCCD write; after that, the descriptor write confirmation is awaited
     * before returning. On timeout the result is a retryable failure with status 8.
     */
    @SuppressLint("MissingPermission")
    suspend fun connect(device: BluetoothDevice): BleConnectResult {
        // Clears the old handle, characteristics and forced-write flag so callbacks from the new
        // link never mix with state from the previous one.
        disconnect()

        // Name and address lookups catch any exception and return "-", so logging cannot abort
        // connect.
        val deviceName = safeDeviceName(device)
        val deviceAddress = safeDeviceAddress(device)
        val deviceBondState = device.bondState
        val deviceType = device.type

        Log.d(
            TAG,
            "connect start " +
                "name=$deviceName " +
                "address=$deviceAddress " +
                "bondState=${bondStateText(deviceBondState)} " +
                "type=${deviceTypeText(deviceType)} " +
                "timeoutMs=$CONNECT_TIMEOUT_MS " +
                "transport=LE"
        )

        // Completed by onDescriptorWrite: a command write can start only once the CCCD write has
        // finished.
        val descriptorWritten = CompletableDeferred<Unit>()

        // The 8000 ms budget covers connecting, discovery, the CCCD write start and also the
        // trailing await on descriptorWritten. That await runs only for a successful result whose
        // notify characteristic has a CCCD, because enableNotifications returns true without
        // writing when none exists. If the time runs out, the block yields null and the
        // cancellation handler disconnects.
        val result = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine<BleConnectResult> { cont ->
                val callback = object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(
                        gatt: BluetoothGatt,
                        status: Int,
                        newState: Int
                    ) {
                        Log.d(
                            TAG,
                            "onConnectionStateChange " +
                                "status=$status(${gattStatusText(status)}) " +
                                "newState=$newState(${profileStateText(newState)}) " +
                                "bondState=${bondStateText(gatt.device.bondState)}"
                        )

                        // Any non-success status, whatever newState is, closes this gatt and fails
                        // connect. The result is retryable only for the five codes in
                        // isRetryableGattStatus: for example, 133 gives retryable=true and any
                        // unlisted status gives false.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            connected = false
                            safeClose(gatt)

                            if (cont.isActive) {
                                cont.resume(
                                    BleConnectResult(
                                        success = false,
                                        message = localize(
                                            "BLE connection failed: status=$status",
                                            "BLE-Verbindung fehlgeschlagen: status=$status"
                                        ),
                                        retryable = isRetryableGattStatus(status),
                                        status = status
                                    )
                                )
                            }
                            return
                        }

                        when (newState) {
                            // connected becomes true here, before discovery, so a later
                            // STATE_DISCONNECTED can tell whether the link had come up.
                            BluetoothProfile.STATE_CONNECTED -> {
                                connected = true

                                // The priority request's result is only logged; connect continues
                                // either way.
                                val priorityOk = gatt.requestConnectionPriority(
                                    BluetoothGatt.CONNECTION_PRIORITY_HIGH
                                )
                                Log.d(TAG, "requestConnectionPriority HIGH ok=$priorityOk")

                                // Kein MTU-Request, damit keine GATT-Operation parallel zur Service-Suche läuft
                                Log.d(TAG, "MTU request skipped; start service discovery without concurrent GATT operation")

                                Log.d(TAG, "discoverServices start")
                                // Started straight from the callback. Its outcome arrives in
                                // onServicesDiscovered, which completes connect.
                                val discoveryStarted = gatt.discoverServices()
                                Log.d(TAG, "discoverServices started=$discoveryStarted")

                                // A failed start resumes connect with a retryable failure. This
                                // path leaves gatt open until the next disconnect() or connect().
                                if (!discoveryStarted && cont.isActive) {
                                    cont.resume(
                                        BleConnectResult(
                                            success = false,
                                            message = localize(
                                                "BLE service discovery could not start.",
                                                "BLE-Service-Suche konnte nicht gestartet werden."
                                            ),
                                            retryable = true
                                        )
                                    )
                                }
                            }

                            BluetoothProfile.STATE_DISCONNECTED -> {
                                val wasConnected = connected
                                connected = false
                                safeClose(gatt)

                                // Only a drop that happens before STATE_CONNECTED ends connect
                                // here. After a drop from an established link, nothing is resumed
                                // in this branch, so connect finishes through another callback or
                                // the timeout.
                                if (!wasConnected && cont.isActive) {
                                    cont.resume(
                                        BleConnectResult(
                                            success = false,
                                            message = localize(
                                                "BLE disconnected before services were discovered.",
                                                "BLE getrennt, bevor Services gelesen wurden."
                                            ),
                                            retryable = true
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // Only logs. connect never requests an MTU, and writeBytes keeps its fixed
                    // 20-byte chunks.
                    override fun onMtuChanged(
                        gatt: BluetoothGatt,
                        mtu: Int,
                        status: Int
                    ) {
                        Log.d(TAG, "onMtuChanged mtu=$mtu status=$status")
                    }

                    override fun onServicesDiscovered(
                        gatt: BluetoothGatt,
                        status: Int
                    ) {
                        Log.d(
                            TAG,
                            "onServicesDiscovered status=$status(${gattStatusText(status)}) services=${gatt.services.size}"
                        )

                        // A failed discovery gives a retryable failure that carries the GATT
                        // status.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            if (cont.isActive) {
                                cont.resume(
                                    BleConnectResult(
                                        success = false,
                                        message = localize(
                                            "BLE services could not be read.",
                                            "BLE-Services konnten nicht gelesen werden."
                                        ),
                                        retryable = true,
                                        status = status
                                    )
                                )
                            }
                            return
                        }

                        // The whole table is logged before selection, so a device whose services
                        // do not match can be diagnosed from the log.
                        dumpGatt(gatt)

                        // A null selection ends connect with a failure message and no retryable
                        // flag set here.
                        val selection = selectSerialCharacteristics(gatt)
                        if (selection == null) {
                            if (cont.isActive) {
                                cont.resume(
                                    BleConnectResult(
                                        success = false,
                                        message = localize(
                                            "No matching BLE serial write/notify characteristic found.",
                                            "Keine passende BLE Serial Write/Notify Characteristic gefunden."
                                        )
                                    )
                                )
                            }
                            return
                        }

                        // Stored before notifications are enabled so handleNotification already
                        // filters on this UUID when the first notification arrives.
                        writeCharacteristic = selection.writeCharacteristic
                        notifyCharacteristic = selection.notifyCharacteristic

                        // True means the CCCD write was started, not confirmed. connect() returns
                        // success only after onDescriptorWrite.
                        if (!enableNotifications(gatt, selection.notifyCharacteristic)) {
                            if (cont.isActive) {
                                cont.resume(
                                    BleConnectResult(
                                        success = false,
                                        message = localize(
                                            "BLE notifications could not be enabled.",
                                            "BLE-Notifications konnten nicht aktiviert werden."
                                        ),
                                        retryable = true
                                    )
                                )
                            }
                            return
                        }

                        Log.d(
                            TAG,
                            "BLE serial selected " +
                                "service=${selection.service.uuid} " +
                                "write=${selection.writeCharacteristic.uuid} " +
                                "notify=${selection.notifyCharacteristic.uuid}"
                        )

                        // Reports the UUIDs actually chosen. The service UUID is the one belonging
                        // to the write characteristic.
                        if (cont.isActive) {
                            cont.resume(
                                BleConnectResult(
                                    success = true,
                                    message = localize(
                                        "BLE connected.",
                                        "BLE verbunden."
                                    ),
                                    serviceUuid = selection.service.uuid.toString(),
                                    writeCharacteristicUuid = selection.writeCharacteristic.uuid.toString(),
                                    notifyCharacteristicUuid = selection.notifyCharacteristic.uuid.toString()
                                )
                            )
                        }
                    }

                    // The platform calls either this deprecated form, which reads
                    // characteristic.value, or the form that passes the value directly, depending
                    // on API level. Both feed handleNotification.
                    @Deprecated("Deprecated in Java")
                    @Suppress("DEPRECATION")
                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        // A notification with a null value is dropped, not appended.
                        val bytes = characteristic.value ?: return
                        handleNotification(characteristic, bytes)
                    }

                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray
                    ) {
                        handleNotification(characteristic, value)
                    }

                    override fun onCharacteristicWrite(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) {
                        // The status is stored before countDown, so writeBytes, which reads it
                        // after await returns, sees this write's status.
                        lastWriteStatus.set(status)

                        Log.d(
                            TAG,
                            "onCharacteristicWrite uuid=${characteristic.uuid} status=$status(${gattStatusText(status)})"
                        )

                        // Nur bei WITH_RESPONSE relevant
                        writeLatch?.countDown()
                    }

                    // Completes descriptorWritten whatever the status is; the status is only
                    // logged. Completions after the first are ignored by CompletableDeferred.
                    override fun onDescriptorWrite(
                        gatt: BluetoothGatt,
                        descriptor: BluetoothGattDescriptor,
                        status: Int
                    ) {
                        Log.d(
                            TAG,
                            "onDescriptorWrite uuid=${descriptor.uuid} status=$status(${gattStatusText(status)})"
                        )
                        descriptorWritten.complete(Unit)
                    }
                }

                Log.d(
                    TAG,
                    "connectGatt request " +
                        "autoConnect=false " +
                        "transport=LE " +
                        "sdk=${android.os.Build.VERSION.SDK_INT}"
                )

                // Returns the GATT handle, or null when the connection could not be started.
                // Callbacks from this point on go to the object above.
                val bluetoothGatt = BleGattConnectorCompat.connect(
                    context,
                    device,
                    callback
                )

                // No handle means nothing to close, so connect fails as retryable without
                // registering the cancellation handler.
                if (bluetoothGatt == null) {
                    Log.w(TAG, "connectGatt returned null")
                    if (cont.isActive) {
                        cont.resume(
                            BleConnectResult(
                                success = false,
                                message = localize(
                                    "BLE connectGatt failed to start.",
                                    "BLE connectGatt konnte nicht gestartet werden."
                                ),
                                retryable = true
                            )
                        )
                    }
                    return@suspendCancellableCoroutine
                }

                // Stored before the cancellation handler is registered, so disconnect() on
                // cancellation closes this handle.
                gatt = bluetoothGatt

                // Runs on timeout or caller cancellation and tears the link down so a late
                // callback cannot revive it.
                cont.invokeOnCancellation {
                    disconnect()
                }
            }.also { if (it.success && notifyCharacteristic?.getDescriptor(CCCD_UUID) != null) descriptorWritten.await() }
        }

        // null here means only the timeout expired; every callback path resumes with a non-null
        // result.
        if (result == null) {
            Log.w(
                TAG,
                "BLE connection timeout after ${CONNECT_TIMEOUT_MS}ms " +
                    "name=$deviceName " +
                    "address=$deviceAddress " +
                    "bondState=${bondStateText(device.bondState)} " +
                    "type=${deviceTypeText(device.type)}"
            )

            // Repeats the teardown already done by the cancellation handler. With gatt already
            // null, both calls inside are skipped.
            disconnect()

            // Status 8 is the code gattStatusText names GATT_CONN_TIMEOUT, and
            // isRetryableGattStatus accepts it.
            return BleConnectResult(
                success = false,
                message = localize(
                    "BLE connection timeout.",
                    "BLE-Verbindung Timeout."
                ),
                retryable = true,
                status = 8
            )
        }

        return result
    }

    /**
     * Flags are reset first so writeBytes stops sending. After that, disconnect and close each run
     * in their own try, so an exception from disconnect still lets close run. Once gatt is null,
     * repeated calls do nothing further.
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        connected = false
        forceWriteWithResponse = false
        // A writeBytes that reads this field after the reset finds null and treats the chunk as an
        // acknowledgement timeout.
        writeLatch = null

        try {
            gatt?.disconnect()
        } catch (_: Exception) {
        }

        try {
            gatt?.close()
        } catch (_: Exception) {
        }

        gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
    }

    /**
     * Blocks the calling thread: up to 1800 ms per acknowledged chunk, or 35 ms per unacknowledged
     * chunk. It stops at the first chunk that fails to start, times out or reports a non-success
     * status, leaving later chunks unsent, and returns nothing to the caller.
     */
    fun writeBytes(bytes: ByteArray) {
        // Snapshots the handle and characteristic so a concurrent disconnect() cannot null them
        // halfway through the loop.
        val currentGatt = gatt
        val characteristic = writeCharacteristic

        if (!connected || currentGatt == null || characteristic == null) {
            Log.w(TAG, "writeBytes ignored: not connected")
            return
        }

        // In Blöcke zu 20 Bytes aufteilen
        val chunks = bytes.toList().chunked(20).map { it.toByteArray() }

        // Example: 45 bytes become chunks of 20, 20 and 5, giving three writes. An empty array
        // gives no chunks, so nothing is sent.
        for (chunk in chunks) {
            // Uses an acknowledged write when it is forced or when the characteristic lacks
            // WRITE_NO_RESPONSE. For example, properties WRITE|WRITE_NO_RESPONSE without forcing
            // select NO_RESPONSE, while WRITE alone selects DEFAULT.
            val writeType = if (
                forceWriteWithResponse ||
                (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0
            ) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

            // Set on the characteristic because the pre-TIRAMISU
            // writeCharacteristic(characteristic) call takes both the write type and the value
            // from the characteristic itself.
            characteristic.writeType = writeType

            Log.d(
                TAG,
                "writeBytes chunk=${chunk.size} uuid=${characteristic.uuid} writeType=$writeType " +
                    "forceWriteWithResponse=$forceWriteWithResponse " +
                    "ascii=${toAsciiDebug(chunk)} " +
                    "hex=${toHexDebug(chunk)}"
            )

            // Für WITH_RESPONSE: Latch setzen und ACK/Error abwarten
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                // The latch is created before the write starts so the callback cannot arrive while
                // no latch exists.
                writeLatch = CountDownLatch(1)
                lastWriteStatus.set(Int.MIN_VALUE)
            } else {
                writeLatch = null
                // No callback is awaited for this type, so the status is preset to success.
                lastWriteStatus.set(BluetoothGatt.GATT_SUCCESS)
            }

            val started = try {
                // The older call reports a boolean; the newer one returns a status code, which
                // must equal GATT_SUCCESS to count as started.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    @Suppress("DEPRECATION")
                    characteristic.value = chunk
                    currentGatt.writeCharacteristic(characteristic)
                } else {
                    val status = currentGatt.writeCharacteristic(
                        characteristic,
                        chunk,
                        writeType
                    )
                    status == BluetoothGatt.GATT_SUCCESS
                }
            } catch (e: Exception) {
                Log.w(TAG, "writeCharacteristic exception: ${e.message}")
                false
            }

            if (!started) {
                Log.w(TAG, "writeCharacteristic failed to start")
                return
            }

            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                // ok is false either when 1800 ms pass without a callback or when disconnect() has
                // nulled the latch in the meantime.
                val ok = writeLatch?.await(WRITE_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: false
                val status = lastWriteStatus.get()

                if (!ok) {
                    Log.w(TAG, "write acknowledgement timeout")
                    return
                }

                // Reached only after the callback has run, so the status is the peripheral's
                // answer for this chunk.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "write failed status=$status")
                    return
                }
            } else {
                // Without a callback to wait for, a fixed 35 ms gap paces the chunks: three chunks
                // take about 105 ms.
                Thread.sleep(35)
            }
        }
    }

    /**
     * Returns true when the CCCD write was started, or when the characteristic has no CCCD and
     * there is nothing to write. Returns false when local registration or the write start fails.
     * Confirmation arrives later through onDescriptorWrite.
     */
    private fun enableNotifications(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ): Boolean {
        // Local registration lets the stack deliver onCharacteristicChanged for this
        // characteristic; it does not change the peripheral.
        val localOk = gatt.setCharacteristicNotification(characteristic, true)

        Log.d(
            TAG,
            "setCharacteristicNotification " +
                "uuid=${characteristic.uuid} " +
                "ok=$localOk"
        )

        if (!localOk) return false

        val descriptor = characteristic.getDescriptor(CCCD_UUID)
            ?: return true

        // Indication is chosen only for a characteristic that can indicate but not notify. One
        // that supports both gets notification.
        val value = if (
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 &&
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
        ) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }

        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                descriptor.value = value

                @Suppress("DEPRECATION")
                val ok = gatt.writeDescriptor(descriptor)
                Log.d(TAG, "writeDescriptor legacy ok=$ok")
                ok
            } else {
                val status = gatt.writeDescriptor(descriptor, value)
                Log.d(TAG, "writeDescriptor modern status=$status")
                status == BluetoothGatt.GATT_SUCCESS
            }
        } catch (e: Exception) {
            Log.w(TAG, "writeDescriptor failed: ${e.message}")
            false
        }
    }

    /**
     * Before a selection exists, notifyCharacteristic is null and every notification passes the
     * filter.
     */
    private fun handleNotification(
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray
    ) {
        val expectedNotifyUuid = notifyCharacteristic?.uuid
        if (expectedNotifyUuid != null && characteristic.uuid != expectedNotifyUuid) {
            Log.d(
                TAG,
                "notification ignored uuid=${characteristic.uuid} expected=$expectedNotifyUuid"
            )
            return
        }

        Log.d(
            TAG,
            "RX uuid=${characteristic.uuid} " +
                "bytes=${bytes.size} " +
                "ascii=${toAsciiDebug(bytes)} " +
                "hex=${toHexDebug(bytes)}"
        )

        // Appended in arrival order; the bytes are not buffered anywhere else.
        input.append(bytes)
    }

    /**
     * Tries one service holding both roles first, then falls back to picking the best write and
     * the best notify characteristic across all services. Returns null only when no unblocked
     * characteristic can write or none can notify.
     */
    private fun selectSerialCharacteristics(
        gatt: BluetoothGatt
    ): SerialSelection? {
        // Preferred services come first, then the rest in UUID-string order, so the choice stays
        // the same across runs.
        val services = gatt.services.sortedWith(
            compareByDescending<BluetoothGattService> { isPreferredSerialService(it.uuid) }
                .thenBy { it.uuid.toString() }
        )

        for (service in services) {
            val characteristics = service.characteristics.filter { !isBlockedCharacteristic(it.uuid) }

            val write = characteristics
                .filter { canWrite(it) }
                .sortedWith(
                    compareByDescending<BluetoothGattCharacteristic> { writePriority(it.uuid) }
                        .thenBy { it.uuid.toString() }
                )

            val notify = characteristics
                .filter { canNotifyOrIndicate(it) }
                .sortedWith(
                    compareByDescending<BluetoothGattCharacteristic> { notifyPriority(it.uuid) }
                        .thenBy { it.uuid.toString() }
                )

            // The first service, in that order, that offers both roles wins. The same
            // characteristic may fill both roles, for example "ffe1" in an "ffe0" service.
            if (write.isNotEmpty() && notify.isNotEmpty()) {
                return SerialSelection(
                    service = service,
                    writeCharacteristic = write.first(),
                    notifyCharacteristic = notify.first()
                )
            }
        }

        // Kein einzelner Service mit Write und Notify: über alle Services hinweg wählen
        val fallbackCandidates = gatt.services.flatMap { service ->
            service.characteristics
                .filter { !isBlockedCharacteristic(it.uuid) }
                .map { service to it }
        }

        // A characteristic in a preferred service gets a 100-point bonus on top of its write
        // priority before ranking.
        val fallbackWrite = fallbackCandidates
            .filter { canWrite(it.second) }
            .sortedWith(
                compareByDescending<Pair<BluetoothGattService, BluetoothGattCharacteristic>> {
                    // Example: "ffe2" in an "ffe0" service scores 100 + 100 = 200, while "ffe2" in
                    // an unlisted service scores 100, so the first one wins.
                    writePriority(it.second.uuid) + (if (isPreferredSerialService(it.first.uuid)) 100 else 0)
                }.thenBy { it.second.uuid.toString() }
            )
            .firstOrNull()

        val fallbackNotify = fallbackCandidates
            .filter { canNotifyOrIndicate(it.second) }
            .sortedWith(
                compareByDescending<Pair<BluetoothGattService, BluetoothGattCharacteristic>> {
                    notifyPriority(it.second.uuid) + (if (isPreferredSerialService(it.first.uuid)) 100 else 0)
                }.thenBy { it.second.uuid.toString() }
            )
            .firstOrNull()

        // The returned service is the write characteristic's service, even when the notify
        // characteristic comes from another one.
        if (fallbackWrite != null && fallbackNotify != null) {
            return SerialSelection(
                service = fallbackWrite.first,
                writeCharacteristic = fallbackWrite.second,
                notifyCharacteristic = fallbackNotify.second
            )
        }

        return null
    }

    /**
     * Example: "0000ffe1-0000-1000-8000-00805f9b34fb" does not match "ffe2" or "fff2", but it
     * starts with "0000ffe1", giving index 2 and a score of 98. A UUID matching none of the
     * suffixes scores 0.
     */
    private fun writePriority(uuid: UUID): Int {
        val value = uuid.toString().lowercase(Locale.ROOT)
        val index = PREFERRED_WRITE_SUFFIXES.indexOfFirst { suffix ->
            value.startsWith("0000$suffix") || value.endsWith(suffix)
        }
        return if (index >= 0) 100 - index else 0
    }

    /**
     * With the same UUID, "ffe1" is at index 0 here, so the score is 100.
     */
    private fun notifyPriority(uuid: UUID): Int {
        val value = uuid.toString().lowercase(Locale.ROOT)
        val index = PREFERRED_NOTIFY_SUFFIXES.indexOfFirst { suffix ->
            value.startsWith("0000$suffix") || value.endsWith(suffix)
        }
        return if (index >= 0) 100 - index else 0
    }

    private fun isPreferredSerialService(uuid: UUID): Boolean {
        val value = uuid.toString().lowercase(Locale.ROOT)
        return PREFERRED_SERIAL_SERVICE_SUFFIXES.any { suffix ->
            value.startsWith("0000$suffix") || value.endsWith(suffix)
        }
    }

    /**
     * Unlike the preference helpers, this one checks only the prefix and never the end of the UUID
     * string.
     */
    private fun isBlockedCharacteristic(uuid: UUID): Boolean {
        val value = uuid.toString().lowercase(Locale.ROOT)
        return BLOCKED_CHARACTERISTIC_SUFFIXES.any { short ->
            value.startsWith("0000$short")
        }
    }

    private fun canWrite(characteristic: BluetoothGattCharacteristic): Boolean {
        return (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    private fun canNotifyOrIndicate(characteristic: BluetoothGattCharacteristic): Boolean {
        return (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
    }

    /**
     * The stored handle is cleared only when it is this same instance, so closing some other
     * handle does not drop the one currently held.
     */
    private fun safeClose(gatt: BluetoothGatt) {
        try {
            gatt.close()
        } catch (_: Exception) {
        }

        if (this.gatt == gatt) {
            this.gatt = null
        }
    }

    /**
     * These are the same numeric codes that gattStatusText names; for example, 22 is shown as
     * GATT_CONN_TERMINATE_LOCAL_HOST.
     */
    private fun isRetryableGattStatus(status: Int): Boolean {
        return status == 8 ||
            status == 19 ||
            status == 22 ||
            status == 62 ||
            status == 133
    }

    @SuppressLint("MissingPermission")
    private fun safeDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "-"
        } catch (_: Exception) {
            "-"
        }
    }

    @SuppressLint("MissingPermission")
    private fun safeDeviceAddress(device: BluetoothDevice): String {
        return try {
            device.address ?: "-"
        } catch (_: Exception) {
            "-"
        }
    }

    private fun bondStateText(bondState: Int): String {
        return when (bondState) {
            BluetoothDevice.BOND_NONE -> "BOND_NONE"
            BluetoothDevice.BOND_BONDING -> "BOND_BONDING"
            BluetoothDevice.BOND_BONDED -> "BOND_BONDED"
            else -> "UNKNOWN"
        }
    }

    private fun deviceTypeText(type: Int): String {
        return when (type) {
            BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "UNKNOWN"
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
            BluetoothDevice.DEVICE_TYPE_LE -> "LE"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
            else -> "UNKNOWN"
        }
    }

    private fun profileStateText(state: Int): String {
        return when (state) {
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
            else -> "UNKNOWN"
        }
    }

    /**
     * Named constants are checked before the bare numbers; any other status is shown as UNKNOWN.
     */
    private fun gattStatusText(status: Int): String {
        return when (status) {
            BluetoothGatt.GATT_SUCCESS -> "GATT_SUCCESS"
            BluetoothGatt.GATT_FAILURE -> "GATT_FAILURE"
            BluetoothGatt.GATT_READ_NOT_PERMITTED -> "READ_NOT_PERMITTED"
            BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "WRITE_NOT_PERMITTED"
            BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "INSUFFICIENT_AUTHENTICATION"
            BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "INSUFFICIENT_ENCRYPTION"
            BluetoothGatt.GATT_INVALID_OFFSET -> "INVALID_OFFSET"
            BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "INVALID_ATTRIBUTE_LENGTH"
            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "REQUEST_NOT_SUPPORTED"
            8 -> "GATT_CONN_TIMEOUT"
            62 -> "GATT_CONN_FAIL_ESTABLISH"
            22 -> "GATT_CONN_TERMINATE_LOCAL_HOST"
            19 -> "GATT_CONN_TERMINATE_PEER_USER"
            133 -> "GATT_ERROR_133"
            else -> "UNKNOWN"
        }
    }

    private fun propertyText(properties: Int): String {
        val values = listOf(
            BluetoothGattCharacteristic.PROPERTY_BROADCAST to "BROADCAST",
            BluetoothGattCharacteristic.PROPERTY_READ to "READ",
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE to "WRITE_NO_RESPONSE",
            BluetoothGattCharacteristic.PROPERTY_WRITE to "WRITE",
            BluetoothGattCharacteristic.PROPERTY_NOTIFY to "NOTIFY",
            BluetoothGattCharacteristic.PROPERTY_INDICATE to "INDICATE",
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE to "SIGNED_WRITE",
            BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS to "EXTENDED_PROPS"
        )

        // Example: READ and NOTIFY set gives "READ|NOTIFY". Properties of 0 match no flag and give
        // "none".
        return values
            .filter { (flag, _) -> properties and flag != 0 }
            .joinToString("|") { it.second }
            .ifBlank { "none" }
    }

    private fun isEnglish(): Boolean {
        return context.resources.configuration.locales[0].language == "en"
    }

    /**
     * Chooses by the first configured locale: any language other than "en" gets the German text.
     */
    private fun localize(english: String, german: String): String {
        return if (isEnglish()) {
            english
        } else {
            german
        }
    }

    /**
     * Logs every service, then every characteristic with its flags and descriptor count, then
     * every descriptor UUID, all at debug level.
     */
    private fun dumpGatt(gatt: BluetoothGatt) {
        if (gatt.services.isEmpty()) {
            Log.d(TAG, "GATT dump: no services")
            return
        }

        for (service in gatt.services) {
            Log.d(TAG, "GATT service ${service.uuid}")
            for (characteristic in service.characteristics) {
                Log.d(
                    TAG,
                    "  characteristic ${characteristic.uuid} " +
                        "props=${characteristic.properties}(${propertyText(characteristic.properties)}) " +
                        "write=${canWrite(characteristic)} " +
                        "notify=${canNotifyOrIndicate(characteristic)} " +
                        "descriptors=${characteristic.descriptors.size}"
                )

                for (descriptor in characteristic.descriptors) {
                    Log.d(TAG, "    descriptor ${descriptor.uuid}")
                }
            }
        }
    }

    /**
     * Masking with 0xFF keeps negative bytes unsigned: for example, bytes 0x41 and 0x0D give "41
     * 0D".
     */
    private fun toHexDebug(bytes: ByteArray): String {
        return bytes.joinToString(" ") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
    }

    /**
     * Carriage return and line feed become a visible backslash followed by r or n, other printable
     * ASCII passes through, and everything else, including bytes 128 to 255, becomes ".".
     */
    private fun toAsciiDebug(bytes: ByteArray): String {
        return bytes.map { byte ->
            when (byte.toInt() and 0xFF) {
                13 -> "\\r"
                10 -> "\\n"
                in 32..126 -> Char(byte.toInt() and 0xFF).toString()
                else -> "."
            }
        }.joinToString("")
    }
}
