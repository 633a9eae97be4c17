// Stand-in (not app code): the ELM327 command interpreter shared by the BLE and the Bluetooth
// classic stand-in adapters. It takes the bytes the app writes, answers AT commands from its own
// settings (echo, linefeeds, spaces, headers, CAN formatting, header address) and passes OBD/UDS
// requests as CAN ISO-TP messages to the simulated vehicle (raw frames when CAN formatting is off);
// every reply ends with the '>' prompt. ATMA prints the frames the vehicle sends by itself until the
// app sends any byte.
package stubs.adapters

import stubs.vehicle.SimulatedVehicle

class Elm327Emulator(private val vehicle: SimulatedVehicle) {
    private val line = StringBuilder()
    private var lastCommand = ""
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var autoFormatting = true
    private var requestId = 0x7DF
    private var monitoring = false

    /** Bytes from the app; returns the adapter's reply bytes (empty while a line is incomplete). */
    @Synchronized
    fun receive(bytes: ByteArray): ByteArray {
        val out = StringBuilder()
        for (b in bytes) {
            if (monitoring) {
                monitoring = false
                out.append(eol() + ">")
                continue
            }
            when (val c = b.toInt().toChar()) {
                '\r' -> {
                    val command = line.toString()
                    line.setLength(0)
                    out.append(execute(command))
                }
                '\n' -> Unit
                else -> line.append(c)
            }
        }
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    private fun eol() = if (linefeeds) "\r\n" else "\r"

    private fun execute(raw: String): String {
        val typed = raw.replace(" ", "").uppercase()
        val command = typed.ifEmpty { lastCommand }
        lastCommand = command
        if (command == "ATMA") {
            monitoring = true
            return (if (echo) raw + eol() else "") + vehicle.busFrames().joinToString("") { frame(it) + eol() }
        }
        val body = if (command.startsWith("AT")) atCommand(command.substring(2)) else request(command)
        return (if (echo) raw + eol() else "") + body + eol() + eol() + ">"
    }

    private fun atCommand(at: String): String {
        fun flag(name: String): Boolean? = when (at) { "${name}0" -> false; "${name}1" -> true; else -> null }
        flag("E")?.let { echo = it; return "OK" }
        flag("L")?.let { linefeeds = it; return "OK" }
        flag("S")?.let { spaces = it; return "OK" }
        flag("H")?.let { headers = it; return "OK" }
        flag("CAF")?.let { autoFormatting = it; return "OK" }
        return when {
            at == "Z" || at == "WS" || at == "D" -> {
                echo = true; linefeeds = false; spaces = true; headers = false; autoFormatting = true; requestId = 0x7DF
                if (at == "D") "OK" else eol() + "ELM327 v1.5"
            }
            at == "" -> "OK"
            at == "I" -> "ELM327 v1.5"
            at == "@1" -> "OBDII to RS232 Interpreter"
            at == "RV" -> "12.6V"
            at == "DP" -> "ISO 15765-4 (CAN 11/500)"
            at == "DPN" -> "6"
            at.startsWith("SP") || at.startsWith("TP") || at.startsWith("ST") || at.startsWith("AT") -> "OK"
            at.startsWith("SH") && at.length in 5..8 && at.substring(2).all { it.isHexDigitChar() } -> {
                requestId = at.substring(2).toInt(16)
                "OK"
            }
            else -> "?"
        }
    }

    private fun Char.isHexDigitChar() = this in '0'..'9' || this in 'A'..'F'

    private fun request(hex: String): String {
        if (hex.length % 2 != 0 || !hex.all { it.isHexDigitChar() }) return "?"
        val message = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        if (!autoFormatting) return vehicle.answerFrame(requestId, message)?.let { frame(it) } ?: "NO DATA"
        return vehicle.answer(message, requestId)?.let { format(it, vehicle.replyId(requestId)) } ?: "NO DATA"
    }

    private fun bytes(data: List<Byte>): String =
        data.joinToString(if (spaces) " " else "") { String.format("%02X", it.toInt() and 0xFF) }

    private fun frame(frame: Pair<Int, ByteArray>): String =
        (if (headers) String.format("%03X", frame.first) + (if (spaces) " " else "") else "") + bytes(frame.second.toList())

    /** One ISO-TP message from replyId as the ELM327 prints it. */
    private fun format(reply: ByteArray, replyId: Int): String {
        val data = reply.toList()
        val sep = if (spaces) " " else ""
        val id = String.format("%03X", replyId)
        if (data.size <= 7) {
            return if (headers) "$id$sep" + bytes(listOf(data.size.toByte()) + data) else bytes(data)
        }
        val frames = mutableListOf(data.take(6))
        data.drop(6).chunked(7).forEach { frames += it }
        if (headers) {
            return frames.mapIndexed { index, part ->
                val pci = if (index == 0) listOf((0x10 or (data.size shr 8)).toByte(), data.size.toByte())
                else listOf((0x20 or (index and 0x0F)).toByte())
                "$id$sep" + bytes(pci + part)
            }.joinToString(eol())
        }
        return String.format("%03X", data.size) + eol() +
            frames.mapIndexed { index, part -> "${Integer.toHexString(index and 0x0F).uppercase()}:$sep" + bytes(part) }
                .joinToString(eol())
    }
}
