// Stand-in for Android's native PDF engine behind android.graphics.pdf.PdfDocument, which Robolectric
// does not ship (its native document handle stays 0, so startPage throws "document is closed!"). A
// Robolectric shadow: each page gets a canvas that records the text and lines drawn on it, and
// writeTo writes them as a plain PDF 1.4 file (Helvetica, WinAnsi) that pdftotext and pdftoppm read.
package stubs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject
    private lateinit var document: PdfDocument
    private val pages = mutableListOf<RecordedPage>()

    private class RecordedPage(val width: Int, val height: Int) {
        val content = StringBuilder()

        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // Helvetica is about half an em wide per character on average.
                val width = text.length * paint.textSize * 0.5f
                val left = when (paint.textAlign) {
                    Paint.Align.RIGHT -> x - width
                    Paint.Align.CENTER -> x - width / 2f
                    else -> x
                }
                val font = if (paint.typeface?.isBold == true) "F2" else "F1"
                content.append("BT /$font ${num(paint.textSize)} Tf ${rgb(paint.color)} rg ")
                    .append("${num(left)} ${num(height - y)} Td (${escape(text)}) Tj ET\n")
            }

            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                content.append("${rgb(paint.color)} RG ${num(paint.strokeWidth.coerceAtLeast(0.5f))} w ")
                    .append("${num(startX)} ${num(height - startY)} m ${num(stopX)} ${num(height - stopY)} l S\n")
            }
        }
    }

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) = Unit

    @Implementation
    protected fun nativeClose(nativeDocument: Long) = Unit

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val page = RecordedPage(pageInfo.pageWidth, pageInfo.pageHeight)
        pages += page
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        val created = constructor.newInstance(page.canvas, pageInfo)
        PdfDocument::class.java.getDeclaredField("mCurrentPage").apply { isAccessible = true }.set(document, created)
        return created
    }

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>".toByteArray(),
            ByteArray(0),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray(),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".toByteArray()
        )
        val kids = mutableListOf<Int>()
        pages.forEach { page ->
            val stream = page.content.toString().toByteArray(Charsets.ISO_8859_1)
            objects += ("<< /Length ${stream.size} >>\nstream\n").toByteArray() + stream + "endstream".toByteArray()
            val contentId = objects.size
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents $contentId 0 R >>").toByteArray()
            kids += objects.size
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>".toByteArray()

        val file = ByteArrayOutputStream()
        file.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body ->
            val offset = file.size()
            file.write("${index + 1} 0 obj\n".toByteArray())
            file.write(body)
            file.write("\nendobj\n".toByteArray())
            offset
        }
        val xref = file.size()
        file.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { file.write(String.format(Locale.ROOT, "%010d 00000 n \n", it).toByteArray()) }
        file.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(file.toByteArray())
    }

    private companion object {
        val winAnsi: Charset = Charset.forName("windows-1252")

        fun num(value: Float) = String.format(Locale.ROOT, "%.2f", value)

        fun rgb(color: Int) = listOf(Color.red(color), Color.green(color), Color.blue(color))
            .joinToString(" ") { num(it / 255f) }

        // Text as WinAnsi bytes in a PDF literal string; bytes outside printable ASCII go as octal.
        fun escape(text: String): String = buildString {
            text.toByteArray(winAnsi).forEach { byte ->
                val code = byte.toInt() and 0xFF
                when {
                    code == '('.code || code == ')'.code || code == '\\'.code -> append('\\').append(code.toChar())
                    code in 32..126 -> append(code.toChar())
                    else -> append('\\').append(Integer.toOctalString(code).padStart(3, '0'))
                }
            }
        }
    }
}
