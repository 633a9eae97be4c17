package com.dradavia.coodiag.core.obd

import org.junit.Assert.assertEquals
import org.junit.Test

class DtcParserTest {
    @Test
    fun readsCanSingleAndMultiFrameKLineAndNoDataReplies() {
        // CAN single frame: SID, count, pairs.
        assertEquals(listOf("P0130", "P0505"), DtcParser.parse("43 02 01 30 05 05\r\r>", DtcMode.STORED))
        // CAN ISO-TP as the ELM327 prints it: length line, numbered frames, padding cut by length.
        assertEquals(
            listOf("P0130", "C0300", "B1234", "U0100"),
            DtcParser.parse("00A\r0: 43 04 01 30 43 00\r1: 92 34 C1 00 00 00 00\r\r>", DtcMode.STORED)
        )
        // K-line: three pairs per line, 0000 fillers, one line per ECU.
        assertEquals(listOf("P0171", "P0300"), DtcParser.parse("47 01 71 03 00 00 00\r", DtcMode.PENDING))
        assertEquals(emptyList<String>(), DtcParser.parse("NO DATA\r\r>", DtcMode.PERMANENT))
        assertEquals(emptyList<String>(), DtcParser.parse("4A 00\r>", DtcMode.PERMANENT))
    }
}
