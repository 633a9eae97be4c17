/*
 * Feeds scripted replies for six mode 01 PIDs through ObdRuntimeSession and compares the value and
 * unit that GenericLiveDataManager reports for each.
 */
package com.dradavia.coodiag.core.livedata

import com.dradavia.coodiag.core.elm327.scriptedSession
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SAE J1979 decodings of mode 01 replies, as the live-data list shows them. */
@RunWith(RobolectricTestRunner::class)
class GenericLiveDataDecodingTest {
    @After
    fun disconnect() = ObdRuntimeSession.disconnect()

    @Test
    fun percentTrimRatioStatusAndOxygenSensorRepliesAreDecodedAndAShortOneIsMarked() {
        ObdRuntimeSession.elm327Session = scriptedSession(
            mapOf(
                "0103" to "41 03 02 00\r\r>",
                "0104" to "41 04 80\r\r>",
                "0106" to "41 06 00\r\r>",
                "0114" to "41 14 B4 80\r\r>",
                "0115" to "41 15 B4\r\r>",
                "0144" to "41 44 80 00\r\r>"
            )
        )
        // PIDs are requested without the 01 prefix, and the request lines are 01 plus the PID.
        // Value and unit are joined and trimmed, so a reply with no unit leaves only the value.
        val values = runBlocking { GenericLiveDataManager().readSelectedLiveData(setOf("03", "04", "06", "14", "15", "44")) }
            .associate { it.pid to "${it.value} ${it.unit}".trim() }
        // Worked values: 0x80 = 128 of 255 gives 50.2 %. Trim 0x00 is (0 - 128) / 128 = -100.0 %.
        // 0xB4 = 180 × 0.005 = 0.90 V, with trim 0x80 giving 0.0 %. 0x8000 / 32768 = 1.000 λ. PID
        // 15 gets one byte where two are needed.
        assertEquals(
            mapOf(
                "03" to "closed loop",
                "04" to "50.2 %",
                "06" to "-100.0 %",
                "14" to "0.90 V / 0.0 %",
                "15" to "Incomplete response",
                "44" to "1.000 λ"
            ),
            values
        )
    }
}
