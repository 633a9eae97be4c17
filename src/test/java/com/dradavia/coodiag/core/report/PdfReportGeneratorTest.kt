/*
 * Generates a PDF report from special values and reads back the texts collected in lastTexts,
 * checking that group headings follow the screen's group order rather than list order. It also
 * checks that the DTC extractor keeps a profile code only when it is active and not already among
 * the generic codes.
 */
package com.dradavia.coodiag.core.report

import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.stubs.PdfDocumentStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfReportGeneratorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun specialValueGroupsFollowTheGroupOrderAsOnScreen() {
        // The values are listed as DTC, Session, Identification, the reverse of the expected
        // heading order, so simply following list order would fail.
        val values = listOf(
            EcuSpecialValue("miu4_uds_dtc_status", "DTC status", "DTC-Status", "NO DTC", group = "MIU4 UDS DTC"),
            EcuSpecialValue("miu4_session", "Session", "Sitzung", "extended", group = "MIU4 UDS Session"),
            EcuSpecialValue("miu4_f187", "Part number", "Teilenummer", "5835MBAQ", group = "MIU4 UDS Identification")
        )
        val report = DiagnosticReportData(GenericObdDiagnosticResult(true, ecuSpecialValues = values), emptyList(), emptyList())

        PdfReportGenerator.generate(context, report)

        val groups = PdfDocumentStandIn.lastTexts.filter { it.startsWith("MIU4 UDS") }
        assertEquals(listOf("MIU4 UDS Identification", "MIU4 UDS Session", "MIU4 UDS DTC"), groups)
    }

    @Test
    fun profileDtcsSkipInactiveValuesAndCodesTheGenericListsHold() {
        val values = listOf(
            EcuSpecialValue("miu4_uds_dtc_1", "DTC 1", "DTC 1", "P0130 00 status 2F", group = "MIU4 UDS DTC"),
            EcuSpecialValue("miu4_uds_dtc_2", "DTC 2", "DTC 2", "P2300 16 status 09", group = "MIU4 UDS DTC"),
            EcuSpecialValue("miu4_uds_dtc_3", "DTC 3", "DTC 3", "NO ACTIVE DTC P0505", group = "MIU4 UDS DTC"),
            EcuSpecialValue("miu4_f187", "Part number", "Teilenummer", "P1234", group = "MIU4 UDS Identification")
        )

        val found = ProfileDtcSummaryExtractor.activeProfileDtcs(values, setOf("P0130"))

        // Of the four values, P0130 is already among the generic codes, the third is marked not
        // active and the part-number value is left out, which leaves only P2300.
        assertEquals(listOf(ProfileDtcSummary("MIU4 UDS DTC", "P2300", "P2300 16 status 09")), found)
    }
}
