// Stand-in for the PDF back end of android.graphics.pdf.PdfDocument, which the Robolectric host lacks
// (its native document is never created, so every call fails with "document is closed"). Each page
// is drawn on a bitmap canvas; writeTo writes a plain PDF with one image per page. Registered in
// src/test/resources/robolectric.properties; lastPages holds the pages of the last document written,
// lastTexts the texts drawn on them, in drawing order.
package com.dradavia.coodiag.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Bitmap>()
    private val infos = mutableListOf<PdfDocument.PageInfo>()
    private val texts = mutableListOf<String>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        pages += bitmap
        infos += pageInfo
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        val canvas = object : Canvas(bitmap) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
                super.drawText(text, x, y, paint)
            }
        }
        return constructor.newInstance(canvas, pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = infos.toList()

    @Implementation
    fun close() = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        lastPages = pages.toList()
        lastTexts = texts.toList()
        val objects = mutableListOf<ByteArray>()
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        objects += "<< /Type /Catalog /Pages 2 0 R >>".toByteArray()
        objects += "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray()
        pages.forEachIndexed { index, bitmap ->
            val w = bitmap.width
            val h = bitmap.height
            val page = 3 + index * 3
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${page + 2} 0 R >> >> " +
                "/Contents ${page + 1} 0 R >>").toByteArray()
            objects += stream("", "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray())
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { deflater ->
                for (y in 0 until h) for (x in 0 until w) {
                    val pixel = bitmap.getPixel(x, y)
                    deflater.write(Color.red(pixel)); deflater.write(Color.green(pixel)); deflater.write(Color.blue(pixel))
                }
            }
            objects += stream("/Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb.toByteArray())
        }
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body ->
            pdf.size().also { pdf.write("${index + 1} 0 obj\n".toByteArray()); pdf.write(body); pdf.write("\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write(String.format("%010d 00000 n \n", it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    private fun stream(dictionary: String, data: ByteArray): ByteArray =
        "<< $dictionary/Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream".toByteArray()

    companion object {
        @JvmStatic
        var lastPages: List<Bitmap> = emptyList()

        @JvmStatic
        var lastTexts: List<String> = emptyList()
    }
}
