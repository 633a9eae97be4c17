package com.dradavia.coodiag.core.obd

/** The three DTC services of SAE J1979 and the service byte of their positive reply. */
enum class DtcMode(val responseSid: Int) {
    STORED(0x43),
    PENDING(0x47),
    PERMANENT(0x4A)
}

object DtcParser {
    private val letters = charArrayOf('P', 'C', 'B', 'U')

    /**
     * Decodes a mode 03/07/0A reply into codes such as "P0133". Every reply line is one ECU
     * message, except ISO-TP frames ("0:", "1:" ...), which are joined and cut to the length line
     * before them. A CAN message has an odd length (SID, count, pairs); a K-line/J1850 message
     * has the SID and three pairs. 0000 fillers are skipped.
     */
    fun parse(rawResponse: String, mode: DtcMode): List<String> {
        val messages = mutableListOf<MutableList<Int>>()
        var declaredLength = -1
        rawResponse.uppercase().split('\r', '\n', '>').map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val frame = Regex("^([0-9A-F]):\\s*(.*)$").find(line)
            val bytes = { text: String -> Regex("[0-9A-F]{2}").findAll(text.replace(" ", "")).map { it.value.toInt(16) }.toMutableList() }
            when {
                line.matches(Regex("[0-9A-F]{3}")) -> declaredLength = line.toInt(16)
                frame != null && frame.groupValues[1] == "0" -> messages += bytes(frame.groupValues[2])
                frame != null && messages.isNotEmpty() -> messages.last() += bytes(frame.groupValues[2])
                line.all { it.isLetterOrDigit() || it == ' ' } && !line.contains(Regex("[G-Z]")) -> messages += bytes(line)
            }
            if (declaredLength > 0 && messages.isNotEmpty() && messages.last().size > declaredLength) {
                messages[messages.size - 1] = messages.last().subList(0, declaredLength).toMutableList()
            }
        }
        val codes = mutableListOf<String>()
        messages.forEach { message ->
            val sidIndex = message.indexOf(mode.responseSid)
            if (sidIndex < 0) return@forEach
            var payload = message.drop(sidIndex + 1)
            if (payload.size % 2 == 1) payload = payload.drop(1).take(payload[0] * 2)
            payload.chunked(2).filter { it.size == 2 && (it[0] != 0 || it[1] != 0) }.forEach { (high, low) ->
                codes += "${letters[high shr 6]}${(high shr 4) and 0x03}${"%X".format(high and 0x0F)}${"%02X".format(low)}"
            }
        }
        return codes.distinct()
    }
}
