/*
 * Fills the report for the keihin family by giving SafeUdsReader the key and label, once for the
 * Mode 09 values and once for the physical UDS read.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.keihin690

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only Keihin data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Keihin690701DiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("keihin", "Keihin", info)

    suspend fun readSafeKeihinData(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("keihin", "Keihin", log)
        if (!reader.available) return emptyList()
        // Session first, then standard identification DIDs, then DTCs, in that order.
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }
}
