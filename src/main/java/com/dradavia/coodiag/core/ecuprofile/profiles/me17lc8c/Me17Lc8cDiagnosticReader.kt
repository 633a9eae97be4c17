package com.dradavia.coodiag.core.ecuprofile.profiles.me17lc8c

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only ME17 LC8c data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Me17Lc8cDiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("me17lc8c", "ME17 LC8c", info)

    suspend fun readSafeMe17Lc8cData(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("me17lc8c", "ME17 LC8c", log)
        if (!reader.available) return emptyList()
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }
}
