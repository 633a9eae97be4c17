package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/**
 * Read-only Vitesco M4C data: the UDS session, the identification DIDs of M4cDefinitions (keys
 * m4c_did_f190 ...), the current-data DIDs the report summarises (keys m4c_current_data_0106 ...)
 * and the DTCs.
 */
object M4cDiagnosticReader {
    private val summaryCurrentDataDids = listOf("0106", "010A", "0120", "0310", "0401")

    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("m4c", "M4C", info)

    suspend fun readSafeM4cData(context: Context?, logLines: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("m4c", "M4C", logLines)
        if (!reader.available) return emptyList()
        return reader.physical {
            listOf(session()) +
                identification(M4cDefinitions.INSTANCE.canUdsIdentificationDids) +
                summaryCurrentDataDids.map { did ->
                    val raw = request("22$did")
                    val payload = positivePayload(raw, "22$did")
                    value(
                        "current_data_${did.lowercase()}", "Current data $did", "Aktuelle Daten $did",
                        payload?.let { M4cValueDecoder.decodeCurrentData(did, it.map(Int::toByte).toByteArray()) } ?: "not available",
                        raw, "Current Data"
                    )
                } +
                dtcs()
        }
    }
}
