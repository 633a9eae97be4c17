/*
 * Exports four interleaved samples of two series, engine speed and coolant temperature, and checks
 * the files written under a temporary Download folder. For the CSV it checks the header and rows;
 * for the PDF it checks the signature and the colours of the drawn curves.
 */
package com.dradavia.coodiag.core.livedata

import org.robolectric.RuntimeEnvironment
import android.content.Context
import android.graphics.Color
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dradavia.coodiag.stubs.DownloadsProviderStandIn
import com.dradavia.coodiag.stubs.PdfDocumentStandIn

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class LiveDataExportManagerTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val samples = listOf(
        LiveDataChartSample(1_000L, "0C", "Motordrehzahl", "Engine speed", 900.0, "rpm"),
        LiveDataChartSample(1_200L, "05", "Kühlmitteltemperatur", "Coolant temperature", 80.0, "°C"),
        LiveDataChartSample(1_400L, "0C", "Motordrehzahl", "Engine speed", 1_726.0, "rpm"),
        LiveDataChartSample(1_600L, "05", "Kühlmitteltemperatur", "Coolant temperature", 84.0, "°C")
    )

    @Test
    fun csvExportWritesOneRowPerSampleToDownloads() {
        val root = Files.createTempDirectory("downloads").toFile()
        // Each test installs its own new temp root, so the single() lookups below see only that
        // test's file.
        DownloadsProviderStandIn.install(root)

        assertTrue(LiveDataExportManager.saveCsvToDownloads(context, samples, isEnglish = true))

        val csv = File(root, "Download").listFiles()!!.single { it.name.endsWith(".csv") }
        val lines = csv.readLines()
        assertEquals("time;id;name;value;unit", lines[0])
        // substringAfter drops the time column. Values print with three decimals, and isEnglish =
        // true gives the English names.
        assertEquals(listOf("0C;Engine speed;900.000;rpm", "05;Coolant temperature;80.000;°C", "0C;Engine speed;1726.000;rpm",
            "05;Coolant temperature;84.000;°C"),
            lines.drop(1).map { it.substringAfter(';') })
    }

    @Test
    fun chartExportWritesAPdfPageToDownloads() {
        val root = Files.createTempDirectory("downloads").toFile()
        DownloadsProviderStandIn.install(root)

        assertTrue(LiveDataExportManager.saveChartPdfToDownloads(context, samples, isEnglish = false))

        val pdf = File(root, "Download").listFiles()!!.single { it.name.endsWith(".pdf") }
        // The first eight bytes are read as ISO-8859-1 and must begin with the %PDF signature.
        assertTrue(String(pdf.readBytes().copyOf(8), Charsets.ISO_8859_1).startsWith("%PDF"))
        // One band per series: the rpm curve in blue, the coolant curve in red (the right half of
        // the page holds no labels).
        val page = PdfDocumentStandIn.lastPages.single()
        var blue = 0
        var red = 0
        // Only the right half of the page is scanned. A pixel counts as blue when blue exceeds red
        // by more than 80, and as red when red exceeds both blue and green by more than 80.
        for (y in 0 until page.height) for (x in page.width / 2 until page.width) {
            val c = page.getPixel(x, y)
            if (Color.blue(c) > Color.red(c) + 80) blue++
            if (Color.red(c) > Color.blue(c) + 80 && Color.red(c) > Color.green(c) + 80) red++
        }
        // Both counts must pass 200 pixels, so a few stray dots of either colour are not enough.
        assertTrue("curves drawn: blue $blue, red $red", blue > 200 && red > 200)
    }
}
