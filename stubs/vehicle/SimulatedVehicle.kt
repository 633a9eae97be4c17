// Stand-in (not app code): one small simulated vehicle behind the stand-in adapters. It answers
// OBD modes 01/02/03/04/07/09/0A, DTC and identification UDS requests from its own state and hands
// the other UDS services (security access, memory, routines, flashing) to SimulatedEcuServices of
// its ECU family. Which vehicle it is comes from the system property "vehicle" (vespa = a Vespa with
// a MIU4 ECU, the default; ktm = a KTM with an M4C ECU; m3c = a Piaggio with
// an M3C ECU; mse8 = an MSE8 ECU in a non-Piaggio vehicle; piaggio-mse8, piaggio-m4c = a Piaggio with an MSE8 or M4C ECU); "ecu" picks another ECU family for the
// flash stand-in (M3C, M4C, MSE6, MSE8). To answer another request, add a branch to answer().
package stubs.vehicle

import kotlin.math.sin

class SimulatedVehicle(val identity: Identity) {

    data class Identity(
        val vin: String,
        val calibrationId: String,
        val ecuName: String,
        val cvn: ByteArray,
        val storedDtcs: List<Int>,
        val pendingDtcs: List<Int>,
        val permanentDtcs: List<Int>,
        val ecuFamily: String,
        /** UDS ReadDataByIdentifier values beyond the ones derived from the fields above. */
        val dids: Map<Int, ByteArray> = emptyMap()
    )

    companion object {
        val IDENTITIES = mapOf(
            "vespa" to Identity(
                vin = "ZAPMD3100N1000123",
                calibrationId = "CM341002",
                ecuName = "MIU4 32M4G1HW519",
                cvn = byteArrayOf(0x58, 0x35, 0x4D, 0x42),
                storedDtcs = listOf(0x0130, 0x0505),
                pendingDtcs = listOf(0x0130),
                permanentDtcs = emptyList(),
                ecuFamily = "MIU4",
                dids = mapOf(
                    0xF187 to "5835MBAQ".toByteArray(Charsets.US_ASCII),
                    0xF195 to "ITV0016082".toByteArray(Charsets.US_ASCII)
                )
            ),
            "ktm" to Identity(
                vin = "VBKEXJ408PM123456",
                calibrationId = "KA450SX2461001",
                ecuName = "EMS_VITESCO_M4C_V2",
                cvn = byteArrayOf(0x12, 0x34, 0x56, 0x78),
                storedDtcs = listOf(0x0120),
                pendingDtcs = emptyList(),
                permanentDtcs = listOf(0x0120),
                ecuFamily = "M4C",
                dids = mapOf(0x0106 to byteArrayOf(0x5A))
            ),
            "m3c" to Identity(
                vin = "ZAPM4590000012345",
                calibrationId = "M3C10B2",
                ecuName = "BOSCH M3C",
                cvn = byteArrayOf(0x0A, 0x0B, 0x0C, 0x0D),
                storedDtcs = emptyList(),
                pendingDtcs = emptyList(),
                permanentDtcs = emptyList(),
                ecuFamily = "M3C"
            ),
            "mse8" to Identity(
                vin = "LCELDTZ20N6000123",
                calibrationId = "MSE8C0A1",
                ecuName = "UAES MSE8.0",
                cvn = byteArrayOf(0x01, 0x02, 0x03, 0x04),
                storedDtcs = emptyList(),
                pendingDtcs = emptyList(),
                permanentDtcs = emptyList(),
                ecuFamily = "MSE8"
            ),
            "piaggio-mse8" to Identity(
                vin = "ZAPCA0100N6000123",
                calibrationId = "MSE8C0A1",
                ecuName = "UAES MSE8.0",
                cvn = byteArrayOf(0x01, 0x02, 0x03, 0x04),
                storedDtcs = emptyList(),
                pendingDtcs = emptyList(),
                permanentDtcs = emptyList(),
                ecuFamily = "MSE8"
            ),
            "piaggio-m4c" to Identity(
                vin = "ZAPMC1100N1000456",
                calibrationId = "KA450SX2461001",
                ecuName = "EMS_VITESCO_M4C_V2",
                cvn = byteArrayOf(0x12, 0x34, 0x56, 0x78),
                storedDtcs = emptyList(),
                pendingDtcs = emptyList(),
                permanentDtcs = emptyList(),
                ecuFamily = "M4C"
            )
        )

        fun fromSettings(): SimulatedVehicle {
            val key = System.getProperty("vehicle", "vespa")
            return SimulatedVehicle(IDENTITIES[key] ?: error("Unknown vehicle '$key', known: ${IDENTITIES.keys}"))
        }
    }

    private val supportedPids = listOf(0x01, 0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11, 0x1C, 0x20)

    val services = SimulatedEcuServices(System.getProperty("ecu", identity.ecuFamily))
    private val started = System.currentTimeMillis()
    private var mapMode = 1
    private var tractionControl = false
    private var quickShifter = false
    private val stored = identity.storedDtcs.toMutableList()
    private val pending = identity.pendingDtcs.toMutableList()
    private var freezeFrame: Map<Int, ByteArray>? = if (stored.isNotEmpty()) snapshot() else null

    /** Seconds since the engine started: drives the values that change. */
    private fun runSeconds(): Double = (System.currentTimeMillis() - started) / 1000.0

    private fun rpm(): Int = (1600 + 300 * sin(runSeconds())).toInt()

    private fun pidValue(pid: Int): ByteArray? {
        val t = runSeconds()
        return when (pid) {
            0x04 -> byteArrayOf((60 + 20 * sin(t)).toInt().toByte())
            0x05 -> byteArrayOf((40 + 20 + minOf(t, 50.0)).toInt().toByte())
            0x0C -> (rpm() * 4).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
            0x0D -> byteArrayOf((20 + 10 * sin(t / 3)).toInt().toByte())
            0x0F -> byteArrayOf((40 + 25).toByte())
            0x11 -> byteArrayOf((40 + 30 * sin(t)).toInt().toByte())
            0x1C -> byteArrayOf(0x1D)
            else -> null
        }
    }

    private fun bitmap(base: Int, pids: List<Int>): ByteArray {
        var bits = 0L
        pids.filter { it in base + 1..base + 32 }.forEach { bits = bits or (1L shl (32 - (it - base))) }
        return byteArrayOf((bits shr 24).toByte(), (bits shr 16).toByte(), (bits shr 8).toByte(), bits.toByte())
    }

    private fun snapshot(): Map<Int, ByteArray> =
        supportedPids.mapNotNull { pid -> pidValue(pid)?.let { pid to it } }.toMap()

    private fun monitorStatus(): ByteArray {
        val mil = if (stored.isNotEmpty()) 0x80 else 0
        return byteArrayOf((mil or stored.size).toByte(), 0x07, 0x65, 0x04)
    }

    private fun dtcList(service: Int, codes: List<Int>): ByteArray =
        byteArrayOf((service + 0x40).toByte(), codes.size.toByte()) +
            codes.flatMap { listOf((it shr 8).toByte(), it.toByte()) }

    private fun ascii(text: String, length: Int): ByteArray =
        text.padEnd(length, '\u0000').toByteArray(Charsets.US_ASCII)

    /**
     * One request message (service id and data) to the ECU; the reply message, or null when the
     * ECU stays silent.
     */
    fun answer(request: ByteArray, txId: Int = 0x7DF): ByteArray? {
        if (request.isEmpty()) return null
        if (txId != 0x7DF && txId != 0x7E0) return if (txId == services.txId) services.answer(request) else null
        val service = request[0].toInt() and 0xFF
        val data = request.drop(1).map { it.toInt() and 0xFF }
        synchronized(this) {
            return when (service) {
                0x01 -> mode01(data)
                0x02 -> data.firstOrNull()?.let { pid ->
                    val frame = freezeFrame ?: return null
                    val value = if (pid == 0x02) byteArrayOf((stored.first() shr 8).toByte(), stored.first().toByte()) else frame[pid]
                    value?.let { byteArrayOf(0x42, pid.toByte(), 0x00) + it }
                }
                0x03 -> dtcList(service, stored)
                0x04 -> {
                    stored.clear()
                    pending.clear()
                    freezeFrame = null
                    byteArrayOf(0x44)
                }
                0x07 -> dtcList(service, pending)
                0x0A -> dtcList(service, identity.permanentDtcs)
                0x09 -> mode09(data.firstOrNull() ?: return null)
                0x14 -> { stored.clear(); pending.clear(); freezeFrame = null; byteArrayOf(0x54) }
                0x19 -> byteArrayOf(0x59, 0x02, 0xFF.toByte()) +
                    stored.flatMap { listOf((it shr 8).toByte(), it.toByte(), 0x00, 0x09) }
                0x22 -> if (data.size >= 2) did((data[0] shl 8) or data[1]) ?: services.answer(request) else negative(service, 0x13)
                0x3E -> byteArrayOf(0x7E, 0x00)
                else -> services.answer(request)
            }
        }
    }

    private fun negative(service: Int, code: Int) = byteArrayOf(0x7F, service.toByte(), code.toByte())

    private fun mode01(pids: List<Int>): ByteArray? {
        val parts = pids.mapNotNull { pid ->
            val value = when (pid) {
                0x00, 0x20, 0x40, 0x60 -> if (pid == 0 || supportedPids.contains(pid)) bitmap(pid, supportedPids) else null
                0x01 -> monitorStatus()
                else -> pidValue(pid)
            }
            value?.let { byteArrayOf(pid.toByte()) + it }
        }
        if (parts.isEmpty()) return null
        return parts.fold(byteArrayOf(0x41)) { acc, part -> acc + part }
    }

    private fun mode09(infoType: Int): ByteArray? {
        val payload = when (infoType) {
            0x00 -> bitmap(0, listOf(0x02, 0x04, 0x06, 0x0A)).let { return byteArrayOf(0x49, 0x00) + it }
            0x02 -> ascii(identity.vin, 17)
            0x04 -> ascii(identity.calibrationId.take(16), 16)
            0x06 -> identity.cvn
            0x0A -> ascii(identity.ecuName.take(20), 20)
            else -> return null
        }
        return byteArrayOf(0x49, infoType.toByte(), 0x01) + payload
    }

    /** The CAN id the ECU answers a request on txId from. */
    fun replyId(txId: Int): Int = if (txId == services.txId) services.rxId else 0x7E8

    /** A raw CAN frame on the bus (no ISO-TP); the frame it triggers, if any. */
    fun answerFrame(id: Int, data: ByteArray): Pair<Int, ByteArray>? {
        if (id != 0x4C1 || data.isEmpty() || identity.ecuFamily != "M4C") return null
        synchronized(this) {
            when (data[0].toInt()) {
                0x01 -> mapMode = mapMode % 3 + 1
                0x02 -> tractionControl = !tractionControl
                0x10 -> quickShifter = !quickShifter
            }
        }
        return busFrames().first()
    }

    /** The frames the ECU sends by itself, as a bus monitor sees them. */
    fun busFrames(): List<Pair<Int, ByteArray>> =
        if (identity.ecuFamily != "M4C") emptyList()
        else listOf(0x4C0 to byteArrayOf(((if (tractionControl) 0x04 else 0) or (if (quickShifter) 0x08 else 0)).toByte(), mapMode.toByte()))

    private fun did(id: Int): ByteArray? {
        val value = when (id) {
            0xF190 -> identity.vin.toByteArray(Charsets.US_ASCII)
            0xF110, 0xF197 -> identity.ecuName.toByteArray(Charsets.US_ASCII)
            0xF111, 0xF181 -> identity.calibrationId.toByteArray(Charsets.US_ASCII)
            // The M4C current-data engine speed (rpm, unscaled), from the same running engine as PID 0C.
            0x0101 -> if (identity.ecuFamily == "M4C") rpm().let { byteArrayOf((it shr 8).toByte(), it.toByte()) } else return null
            else -> identity.dids[id] ?: return null
        }
        return byteArrayOf(0x62, (id shr 8).toByte(), id.toByte()) + value
    }
}
