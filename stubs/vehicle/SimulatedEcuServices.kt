// Stand-in (not app code): the ECU side of USB flashing, service functions and the MIU4 road/race
// byte, behind the simulated vehicle. The flash of the vehicle's ECU family is plain memory: reads
// return it, erase and download change it. Actuators (2F) and routines (31) keep an on/off state,
// the race byte (ROAD, F2, unless a test sets it) is read with 23. Requests and replies are UDS messages.
package stubs.vehicle

class SimulatedEcuServices(val family: String) {

    private class Region(val address: Int, val bytes: ByteArray)

    /** The CAN id the family's ECU listens on (it answers on rxId). */
    val txId: Int = when (family) { "MSE8" -> 0x7F0; "MSE6" -> 0x6B0; else -> 0x7E0 }
    val rxId: Int = when (family) { "MSE8" -> 0x7F1; "MSE6" -> 0x6B1; else -> 0x7E8 }

    private val regions: List<Region> = when (family) {
        "M3C" -> listOf(Region(0x780000, image(0x20000, 1)), Region(0x7E0000, image(0x20000, 2)))
        "M4C" -> listOf(Region(0, image(0x184000, 3)))
        "MSE8" -> listOf(Region(0x09000000, image(0x180000, 4)))
        "MSE6" -> listOf(Region(0x00140000, image(0x20000, 5)))
        else -> emptyList()
    }
    private val checkedReads = family == "MSE8" || family == "MSE6"
    private val seed = byteArrayOf(0x12, 0x34, 0x56, 0x78)
    private var unlocked = false
    private var downloadAddress = -1
    private var downloadEnd = -1

    /** Actuator (2F) and routine (31) states by DID or routine id, "FF01" -> true while running. */
    val activeActuators = mutableMapOf<String, Boolean>()
    var raceModeByte: Int = 0xF2
    val didValues = mutableMapOf("0515" to 0x0100, "0516" to 0x0140, "0517" to 0x0180, "0518" to 0x01C0, "010A" to 0x0120)

    /** The family's whole flash, as the ECU holds it now. */
    fun flash(): ByteArray = regions.fold(ByteArray(0)) { all, region -> all + region.bytes }

    /**
     * A request too short for its service throws an index exception here, while an ISO 14229
     * server answers with negative response code 0x13.
     */
    fun answer(request: ByteArray): ByteArray {
        val sid = request[0].toInt() and 0xFF
        val positive = (sid + 0x40).toByte()
        return when (sid) {
            0x10 -> byteArrayOf(positive, request[1], 0x00, 0x32, 0x01, 0xF4.toByte())
            0x11 -> { unlocked = false; byteArrayOf(positive, request[1]) }
            0x14 -> byteArrayOf(positive)
            // Unlike ISO 14229, a key is accepted without a seed having been asked for first, and
            // the nonzero seed is sent even when already unlocked, where the standard sends a zero
            // seed.
            0x27 -> if ((request[1].toInt() and 1) == 1) {
                byteArrayOf(positive, request[1]) + seed
            } else {
                val key = request.copyOfRange(2, request.size)
                if (key.size == seed.size && key.indices.all { key[it] == seed[it].toInt().inv().toByte() }) {
                    unlocked = true
                    byteArrayOf(positive, request[1])
                } else {
                    negative(sid, 0x35)
                }
            }
            0x22 -> {
                val did = hex(request.copyOfRange(1, 3))
                val value = didValues[did] ?: return negative(sid, 0x31)
                byteArrayOf(positive) + request.copyOfRange(1, 3) + byteArrayOf((value shr 8).toByte(), value.toByte())
            }
            0x23 -> readMemory(request)
            0x2F -> {
                activeActuators[hex(request.copyOfRange(1, 3))] = request[3].toInt() == 0x03 && (request.size == 4 || request.drop(4).any { it.toInt() != 0 })
                byteArrayOf(positive) + request.copyOfRange(1, request.size)
            }
            0x31 -> routine(request)
            0x34 -> {
                if (!unlocked) return negative(sid, 0x33)
                // Address and size are read from fixed 4-byte fields at bytes 3 and 7, whatever
                // the addressAndLengthFormatIdentifier in byte 2 says, though in ISO 14229 that
                // byte sets their lengths.
                downloadAddress = int32(request, 3)
                downloadEnd = downloadAddress + int32(request, 7)
                byteArrayOf(positive, 0x20, 0x04, 0x02)
            }
            0x36 -> {
                // The block sequence counter in byte 1 is echoed but never checked, while an ISO
                // 14229 server answers a wrong counter with 0x73.
                val data = request.copyOfRange(2, request.size)
                if (downloadAddress < 0 || downloadAddress + data.size > downloadEnd) return negative(sid, 0x24)
                write(downloadAddress, data)
                downloadAddress += data.size
                byteArrayOf(positive, request[1])
            }
            0x37 -> { downloadAddress = -1; byteArrayOf(positive) }
            else -> negative(sid, 0x11)
        }
    }

    private fun readMemory(request: ByteArray): ByteArray {
        if (request[1].toInt() == 0x13) {
            // 23 13 C4 14 5B 01: the MIU4 road/race byte
            return byteArrayOf(0x63, raceModeByte.toByte())
        }
        // As with download, address and size are fixed 4-byte fields at bytes 2 and 6, and the
        // format byte only picks out the 0x13 case above.
        val data = read(int32(request, 2), int32(request, 6)) ?: return negative(0x23, 0x31)
        if (!checkedReads) return byteArrayOf(0x63) + data
        return data.toList().chunked(64).fold(byteArrayOf(0x63)) { reply, block ->
            val crc = crc16(block.toByteArray())
            reply + block.toByteArray() + byteArrayOf((crc shr 8).toByte(), crc.toByte())
        }
    }

    private fun routine(request: ByteArray): ByteArray {
        val routineId = hex(request.copyOfRange(2, 4))
        val reply = byteArrayOf(0x71, request[1], request[2], request[3])
        return when {
            routineId == "FF00" -> {
                if (!unlocked) return negative(0x31, 0x33)
                val address = int32(request, 5)
                val size = int32(request, 9)
                if (read(address, size) == null) return negative(0x31, 0x31)
                write(address, ByteArray(size) { 0xFF.toByte() })
                reply
            }
            routineId == "0202" -> {
                val data = read(int32(request, 5), int32(request, 9)) ?: return negative(0x31, 0x31)
                val crc = crc16(data)
                reply + byteArrayOf((crc shr 8).toByte(), crc.toByte())
            }
            else -> {
                activeActuators[routineId] = request[1].toInt() == 0x01
                reply
            }
        }
    }

    private fun read(address: Int, size: Int): ByteArray? {
        val region = regions.firstOrNull { address >= it.address && address + size <= it.address + it.bytes.size } ?: return null
        return region.bytes.copyOfRange(address - region.address, address - region.address + size)
    }

    private fun write(address: Int, data: ByteArray) {
        val region = regions.first { address >= it.address && address + data.size <= it.address + it.bytes.size }
        data.copyInto(region.bytes, address - region.address)
    }

    private fun negative(sid: Int, code: Int) = byteArrayOf(0x7F, sid.toByte(), code.toByte())

    private fun int32(bytes: ByteArray, at: Int): Int =
        (0 until 4).fold(0) { value, i -> (value shl 8) or (bytes[at + i].toInt() and 0xFF) }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    companion object {
        /** A flash that is neither blank nor uniform, with an identifier text at its start. */
        fun image(size: Int, seed: Int): ByteArray {
            val bytes = ByteArray(size) { ((it * 31 + seed * 7) xor (it shr 8)).toByte() }
            "COODIAG-STANDIN-ECU-$seed".toByteArray().copyInto(bytes, 16)
            return bytes
        }

        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (byte in data) {
                crc = crc xor ((byte.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return crc and 0xFFFF
        }
    }
}
