/*
 * Builds report values for the cfmoto800nk ME17.8.10 ECU by handing its family key and label to
 * SafeUdsReader, both for the Mode 09 values and for the live UDS read.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.cfmoto800nk

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.profiles.SafeUdsReader
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/** Read-only ME17.8.10 data for the report: the Mode 09 identity and the UDS session, identification and DTCs. */
object Cfmoto800NkDiagnosticReader {
    fun buildMode09ReportValues(info: ObdVehicleInfo): List<EcuSpecialValue> =
        SafeUdsReader.mode09Values("cfmoto800nk", "ME17.8.10", info)

    suspend fun readSafeCfmoto800NkData(context: Context?, log: MutableList<String>): List<EcuSpecialValue> {
        val reader = SafeUdsReader("cfmoto800nk", "ME17.8.10", log)
        // With no usable reader, nothing is requested and the list is empty.
        if (!reader.available) return emptyList()
        // Values come in order: session, standard identification DIDs, then DTCs.
        return reader.physical { listOf(session()) + identification(SafeUdsReader.standardDids) + dtcs() }
    }
}
