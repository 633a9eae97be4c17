/*
 * Renders a diagnostic session into a paginated, single-column PDF and returns the file written to
 * the app cache directory. `generate` keeps one mutable drawing state: the open page, its canvas,
 * the page counter and a vertical cursor `y`. All of its local drawing helpers read and advance
 * that state, and each calls `ensureSpace` before drawing so content rolls onto a fresh page near
 * the bottom margin. Text passes through `pdfClean`, which repairs run-together report wording
 * before it is truncated or wrapped. Sections are drawn in a fixed order, from owner and vehicle
 * identity through faults and ECU values to logs, and the document is finished, written and closed
 * at the end.
 */
package com.dradavia.coodiag.core.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.dradavia.coodiag.core.dtc.DtcResolver
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cReportMapper
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.report.ReportValueFormatter.findSpecialValue
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.vehicle.VehicleDisplayNameResolver
import com.dradavia.coodiag.core.vehicle.VehicleIdentityGuard
import com.dradavia.coodiag.core.vehicle.VehicleIdentityStatus
import com.dradavia.coodiag.core.vehicle.VinDecoder
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PdfReportGenerator {

    // Repairs glued or inconsistently spaced wording before text is drawn into the PDF.
    private fun pdfClean(text: String): String {
        // `cleanDisplayText` runs here and again on the final result, so its normalization applies
        // both before the pair replacements and after the regex pass.
        var cleaned = ReportValueFormatter.cleanDisplayText(text)

        // Pairs are applied in list order, case-insensitively, each to the output of the previous
        // ones, so an earlier pair can produce text that a later pair then matches. The regex pass
        // below settles the final spelling of the UDS DTC, Extended-UDS and OBD-DTC phrases
        // whatever this list produced. For example, "M3C OBDDTC" ends up as "M3C OBD-DTC".
        listOf(
            "MSE6-UDSDTC" to "MSE6 - UDS DTC",
            "MSE6 - UDSDTC" to "MSE6 - UDS DTC",
            "MSE6 UDS DTC" to "MSE6 - UDS DTC",
            "ExtendedUDS" to "Extended-UDS",
            "Extended UDS" to "Extended-UDS",
            "extendedUDS" to "Extended-UDS",
            "OBDDTC" to "OBD-DTC",
            "OBD DTC" to "OBD-DTC",
            "OBDfaults" to "OBD faults",
            "Noactive" to "No active",
            "09-08raw" to "09-08 raw",
            "0908data" to "0908 data",
            "low -Bank" to "low, Bank",
            "M3C HealthSummary" to "M3C Health Summary",
            "MSE6UDSDTC" to "MSE6 UDS DTC",
            "MSE6 UDSDTC" to "MSE6 UDS DTC",
            "extendedUDS" to "extended UDS",
            "shownas" to "shown as",
            "OBDemission" to "OBD emission",
            "thresholdBank" to "threshold Bank",
            "HighInput" to "High Input",
            "sensorrange" to "sensor range",
            "ExtendedUDS" to "Extended UDS",
            "extendeddiagnostic" to "extended diagnostic",
            "extended UDSmonitor" to "extended UDS monitor",
            "reportedas" to "reported as",
            "failedby" to "failed by",
            "asfailed" to "as failed",
            "andare" to "and are",
            "storedas" to "stored as",
            "OBD03" to "OBD 03",
            "0Astay" to "0A stay",
            "HealthSummary" to "Health Summary",
            "KWP 1AIdentification" to "KWP 1A Identification",
            "1AIdentification" to "1A Identification",
            "Mode 09Exhaustive" to "Mode 09 Exhaustive",
            "M3C OBD- Mode" to "M3C OBD Mode",
            "M3C OBD- Freeze" to "M3C OBD Freeze",
            "M3C OBD-DTC" to "M3C OBD DTC",
            "M3C OBDFreeze" to "M3C OBD Freeze",
            "M3C OBDDTC" to "M3C OBD DTC",
            "OBDFreeze" to "OBD Freeze",
            "OBDDTC" to "OBD DTC",
            "OBDstandardraw" to "OBD standard raw",
            "OBDstandard" to "OBD standard",
            "OBDRPM" to "OBD RPM",
            "OBDengine speed" to "OBD RPM",
            "KWP21 engine speedcandidate" to "KWP21 RPM candidate",
            "KWP21 speedcandidate" to "KWP21 speed candidate",
            "speedcandidate" to "speed candidate",
            "Injectiontime" to "Injection time",
            "Injectionactive" to "Injection active",
            "openloop" to "open loop",
            "Compare withOBDRPM" to "Compare with OBD RPM",
            "Compare withOBD" to "Compare with OBD",
            "unsupportedby" to "unsupported by",
            "onthis" to "on this",
            "invalidsentinel" to "invalid sentinel",
            "standardmap" to "standard map",
            "standardor" to "standard or",
            "disabledor" to "disabled or",
            "stoppedor" to "stopped or",
            "not supportedor nousable data" to "not supported or no usable data",
            "not supportedor no usable data" to "not supported or no usable data",
            "not supportedor" to "not supported or",
            "nousable" to "no usable",
            "no usabledata" to "no usable data",
            "NoDTC returned" to "No DTC returned",
            "NoDTC" to "No DTC",
            "No DTCreturned" to "No DTC returned",
            "SupportedPID" to "Supported PID",
            "SupportedMode" to "Supported Mode",
            "Statusmask" to "Status mask",
            "Nodecodable" to "No decodable",
            "not evaluatedas" to "not evaluated as",
            "not evaluatedduring" to "not evaluated during",
            "evaluatedduring" to "evaluated during",
            "not fittedcandidate" to "not fitted candidate",
            "fittedcandidate" to "fitted candidate",
            "Adaptationcounter" to "Adaptation counter",
            "adaptationcounter" to "adaptation counter",
            "sensor not evaluated(raw" to "sensor not evaluated (raw",
            "not active /invalid" to "not active / invalid"
        ).forEach { (source, target) ->
            cleaned = cleaned.replace(source, target, ignoreCase = true)
        }

        // Worked examples: "2h30min" and "2 h30 min" both become "2 h 30 min". "1500rpm" becomes
        // "1500 rpm" and "14.2V" becomes "14.2 V", because the unit match ignores case. The `\b`
        // requires the unit to end at a word boundary. The literal replacements then collapse
        // spaced slashes such as "km / h" back into "km/h".
        cleaned = cleaned
            .replace(Regex("(?i)(\\d+)h(\\d+)min"), "$1 h $2 min")
            .replace(Regex("(?i)(\\d+)\\s*h\\s*(\\d+)\\s*min"), "$1 h $2 min")
            .replace(Regex("(?i)(\\d)(rpm|ms|V|°C|mbar|kPa|lambda)\\b"), "$1 $2")
            .replace(Regex("(?i)(\\d)(mg/tdc|g/s|km/h)\\b"), "$1 $2")
            .replace("bit / s", "bit/s", ignoreCase = false)
            .replace("km / h", "km/h", ignoreCase = false)
            .replace("mg / tdc", "mg/tdc", ignoreCase = false)
            .replace("g / s", "g/s", ignoreCase = false)
            .replace("s / min", "s/min", ignoreCase = false)
            .replace("Running / synchronized", "running / synchronized", ignoreCase = true)
            .replace(Regex("(?i)MSE6\\s*-?\\s*UDS\\s*DTC"), "MSE6 - UDS DTC")
            .replace(Regex("(?i)Extended\\s*-?\\s*UDS"), "Extended-UDS")
            .replace(Regex("(?i)OBD\\s*-?\\s*DTC"), "OBD-DTC")
            .replace(Regex("(?i)No\\s*active"), "No active")
            .replace(Regex("(?i)OBD\\s*faults"), "OBD faults")
            .replace(Regex("(?i)09-08\\s*raw"), "09-08 raw")

        // Trimming before the second clean removes edge whitespace that the replacements may have
        // left.
        return ReportValueFormatter.cleanDisplayText(cleaned.trim())
    }

    /**
     * Builds the whole report in one pass and returns the cache file. If writing fails, the
     * exception propagates after the document is closed.
     */
    fun generate(context: Context, data: DiagnosticReportData): File {
        // The settings supply the owner's name and phone, the fallback display name and the switch
        // that adds raw-log content.
        val settings = SettingsStore.load(context)
        // Only the first configured locale counts. Any language other than English gets the German
        // texts through `tr`.
        val isEnglish = context.resources.configuration.locales[0].language == "en"
        val document = PdfDocument()

        // Page size is A4 in PDF points (595 x 842). Text runs between x = 40 and x = 555, and the
        // footer baseline sits at y = 810.
        val pageWidth = 595
        val pageHeight = 842
        val left = 40f
        val right = pageWidth - 40f
        val bottom = pageHeight - 32f

        // Red marks primary DTC codes, an illuminated MIL and monitors that are not ready. Green
        // marks an MIL that is off and monitors that are ready.
        val red = Color.rgb(201, 0, 18)
        val green = Color.rgb(24, 138, 46)
        // Paints are created once per report and shared by every page. Only `coloredRow` derives a
        // per-call copy.
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val sectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 10f
            // Right alignment makes values drawn at `right` end flush with the right margin,
            // opposite the left-aligned labels.
            textAlign = Paint.Align.RIGHT
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 9.5f
            textAlign = Paint.Align.LEFT
        }
        val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = red
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        val mutedCodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 13f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        val descPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 10f
            textAlign = Paint.Align.RIGHT
        }
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 8f
            textAlign = Paint.Align.CENTER
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY
            strokeWidth = 1f
        }

        // Picks the English text when `isEnglish` is set and the German text otherwise. Many
        // labels are identical in both languages.
        fun tr(de: String, en: String): String {
            return if (isEnglish) en else de
        }

        fun finishPage(page: PdfDocument.Page) {
            document.finishPage(page)
        }

        // This mutable state is shared by all local helpers below. `y` is the baseline of the next
        // line to draw and only ever grows within a page.
        var pageNumber = 0
        // These stay uninitialized until the first `startNewPage()`, so no helper may draw before
        // that call.
        lateinit var currentPage: PdfDocument.Page
        lateinit var canvas: Canvas
        var y = 0f

        // Page numbers start at 1. Each new page repeats the title at baseline 52 and the centered
        // footer, then resets the cursor to 92.
        fun startNewPage() {
            pageNumber += 1
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            currentPage = document.startPage(pageInfo)
            canvas = currentPage.canvas
            canvas.drawText(if (isEnglish) "DIAGNOSIS REPORT" else "DIAGNOSE REPORT", left, 52f, titlePaint)
            canvas.drawText("www.diagnostic-report.example", pageWidth / 2f, bottom, footerPaint)
            y = 92f
        }

        // The usable limit is `bottom - 24` = 786. For example, at y = 770 a 34-point row gives
        // 804 > 786, so the page is finished and drawing continues at y = 92 on a new page.
        fun ensureSpace(heightNeeded: Float) {
            if (y + heightNeeded > bottom - 24f) {
                finishPage(currentPage)
                startNewPage()
            }
        }

        // A blank value drops the whole row, label included, so missing data simply does not
        // appear. Label and value are each cut to 58 characters after cleaning. A row consumes 24
        // points: 14 down to the divider line and 10 below it.
        fun row(label: String, value: String) {
            if (value.isBlank()) return
            ensureSpace(34f)
            canvas.drawText(pdfClean(label).take(58), left, y, labelPaint)
            canvas.drawText(pdfClean(value).take(58), right, y, valuePaint)
            y += 14f
            canvas.drawLine(left, y, right, y, linePaint)
            y += 10f
        }


        // Splits text into lines of at most `maxChars` characters. Paragraph breaks are kept, and
        // a paragraph that already fits is kept as one line.
        fun splitTextForPdf(value: String, maxChars: Int = 86): List<String> {
            val cleaned = value.replace("\r", "")
            // Blank input yields no lines at all. `wrappedRow` avoids this case by substituting
            // "-" first.
            if (cleaned.isBlank()) return emptyList()

            val output = mutableListOf<String>()
            // A blank paragraph between others trims to "" and is emitted as an empty line, which
            // keeps vertical spacing.
            cleaned.split("\n").forEach { paragraph ->
                val trimmed = paragraph.trim()
                if (trimmed.length <= maxChars) {
                    output += trimmed
                } else {
                    var current = StringBuilder()
                    // Greedy word wrap: words are appended with single spaces while the line stays
                    // within `maxChars`. Otherwise the line is emitted and the word starts a new
                    // one.
                    trimmed.split(Regex("\\s+"))
                        .filter { it.isNotBlank() }
                        .forEach { word ->
                            if (word.length > maxChars) {
                                // An oversized token flushes the pending line first, so text order
                                // is preserved.
                                if (current.isNotEmpty()) {
                                    output += current.toString()
                                    current = StringBuilder()
                                }
                                // A token with no spaces is hard-split. With the default of 86, a
                                // 200-character token becomes lines of 86, 86 and 28 characters.
                                output += word.chunked(maxChars)
                            } else if (current.isEmpty()) {
                                current.append(word)
                            } else if (current.length + 1 + word.length <= maxChars) {
                                current.append(' ').append(word)
                            } else {
                                output += current.toString()
                                current = StringBuilder(word)
                            }
                        }
                    // Emits the last partial line of the paragraph.
                    if (current.isNotEmpty()) output += current.toString()
                }
            }
            return output
        }

        // Draws the label on its own line and the value below it as indented wrapped lines, which
        // suits long free text and raw data.
        fun wrappedRow(label: String, value: String) {
            // A blank value with a non-blank label still prints, showing "-" as its value.
            if (label.isBlank() && value.isBlank()) return
            val lines = splitTextForPdf(pdfClean(value.ifBlank { "-" }))
            // The space check reserves room for the whole block. For example, 3 lines need 30 + 39
            // = 69 points.
            val neededHeight = 30f + lines.size * 13f
            ensureSpace(neededHeight)
            canvas.drawText(pdfClean(label).take(90), left, y, labelPaint)
            y += 13f
            lines.forEach { line ->
                ensureSpace(18f)
                // The line is cleaned again because cleaning can insert spaces and lengthen it.
                // `take(100)` caps the result.
                canvas.drawText(pdfClean(line).take(100), left + 10f, y, bodyPaint)
                y += 12f
            }
            canvas.drawLine(left, y, right, y, linePaint)
            y += 10f
        }

        // Same layout and blank-value rule as `row`, but the value is drawn bold in `valueColor`.
        fun coloredRow(label: String, value: String, valueColor: Int) {
            if (value.isBlank()) return
            ensureSpace(34f)
            // Copying `valuePaint` keeps its size and right alignment while leaving the shared
            // paint unchanged for later rows.
            val colored = Paint(valuePaint).apply {
                color = valueColor
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            canvas.drawText(pdfClean(label).take(58), left, y, labelPaint)
            canvas.drawText(pdfClean(value).take(58), right, y, colored)
            y += 14f
            canvas.drawLine(left, y, right, y, linePaint)
            y += 10f
        }
        // Reserves 40 points and advances 36 (16 above the baseline, 20 below). Only the heading
        // itself is guaranteed room; the row that follows may start on the next page.
        fun section(title: String) {
            ensureSpace(40f)
            y += 16f
            canvas.drawText(pdfClean(title), left, y, sectionPaint)
            y += 20f
        }

        // The three-line DTC block needs 46 points. The status label is on top, the larger code is
        // 15 points lower, and the right-aligned description sits between them. Status and code
        // are drawn uncleaned.
        fun dtcRow(status: String, code: String, description: String, codeIsPrimary: Boolean = true) {
            ensureSpace(46f)
            canvas.drawText(status, left, y, statusPaint)
            // `codeIsPrimary = false` switches to the smaller gray paint, which the "not
            // supported" placeholder uses instead of a real code.
            canvas.drawText(code, left, y + 15f, if (codeIsPrimary) codePaint else mutedCodePaint)
            // Descriptions are cut to 62 characters so they stay on one line.
            canvas.drawText(pdfClean(description).take(62), right, y + 12f, descPaint)
            y += 28f
            canvas.drawLine(left, y, right, y, linePaint)
            y += 10f
        }
        // Draws MIL state, stored-DTC count and readiness monitors. When status is not available,
        // it prints a single row instead.
        fun monitorStatusSection(status: ObdMonitorStatus) {
            section(tr("OBD STATUS", "OBD STATUS"))

            if (!status.available) {
                row(tr("MONITOR STATUS", "MONITOR STATUS"), tr("Nicht verfügbar", "Not available"))
                return
            }

            // MIL on is red "ON"/"AN", and MIL off is green "OFF"/"AUS".
            coloredRow(
                tr("MIL STATUS", "MIL STATUS"),
                if (status.milOn) tr("AN", "ON") else tr("AUS", "OFF"),
                if (status.milOn) red else green
            )
            row(tr("GESPEICHERTE DTC", "STORED DTC"), status.dtcCount.toString())

            // Unsupported monitors are left out. Each supported one shows green READY when
            // complete and red NOT READY otherwise.
            status.monitors
                .filter { it.supported }
                .forEach { monitor ->
                    coloredRow(
                        monitor.name.uppercase(Locale.ROOT),
                        if (monitor.complete) tr("BEREIT", "READY") else tr("NICHT BEREIT", "NOT READY"),
                        if (monitor.complete) green else red
                    )
                }
        }

        // Every diagnosis-derived value is nullable here. Rows fed from null data receive "" and
        // are dropped by `row`.
        val values = data.diagnosis?.vehicleInfo
        val profileDetection = data.diagnosis?.ecuProfileMatch
        // Manufacturer data is only trusted when it belongs to the VIN read from the vehicle.
        val rawManufacturerData = data.manufacturerVehicleData?.takeIf { details ->
            details.reportable && details.vin.equals(values?.vin ?: "", ignoreCase = true)
        }
        // The identity assessment combines the read vehicle info, the detected ECU profile and the
        // VIN-matched manufacturer data. Its status picks the ECU name and the note texts below.
        val identityAssessment = VehicleIdentityGuard.assess(
            vehicle = values,
            detectedMatch = profileDetection,
            manufacturerData = rawManufacturerData
        )
        // The catalog prediction is shown only when `available`, in the vehicle block.
        val automotiveProfilePrediction = data.ecuProfilePrediction
        // Resolves the vehicle name from the manufacturer data and the profile family, falling
        // back to the name stored in settings.
        val displayName = VehicleDisplayNameResolver.resolve(
            manufacturerData = rawManufacturerData,
            profileFamily = profileDetection?.familyId,
            fallbackName = settings.motorcycleDisplayName()
        )
        // When the assessment allows it, the raw ECU name is shown. Otherwise a CONFLICT or
        // UNVERIFIED placeholder is used, and CONSISTENT gives "", so the ECU NAME row is omitted.
        val summaryRawEcuName = if (identityAssessment.showRawEcuNameInSummary) {
            identityAssessment.rawEcuName
        } else when (identityAssessment.status) {
            VehicleIdentityStatus.CONFLICT -> {
                tr(
                    "Nicht verifiziert - Identitätskonflikt",
                    "Unverified - identity conflict"
                )
            }
            VehicleIdentityStatus.UNVERIFIED -> {
                tr(
                    "Nicht verifizierter Mode-09-Wert",
                    "Unverified Mode 09 value"
                )
            }
            VehicleIdentityStatus.CONSISTENT -> ""
        }
        // The enum constant name is printed as is, for example "CONFLICT".
        val identityStatusText = identityAssessment.status.name
        val identityNoteText = when (identityAssessment.status) {
            VehicleIdentityStatus.CONSISTENT -> ""
            // The model year is appended only when present, truncated to an integer. A year of
            // 2021 adds " MY2021" after the model name.
            VehicleIdentityStatus.CONFLICT -> tr(
                "Die KTM-Herstellerabfrage identifiziert ${identityAssessment.manufacturerModelName}${identityAssessment.manufacturerModelYear?.let { " MY${it.toInt()}" } ?: ""}; der widersprüchliche rohe Mode-09-ECU-Name wird nicht als ECU-Familienidentität verwendet.",
                "KTM manufacturer data identifies ${identityAssessment.manufacturerModelName}${identityAssessment.manufacturerModelYear?.let { " MY${it.toInt()}" } ?: ""}; the raw Mode 09 ECU-name value is contradictory and is not used as an ECU-family identity."
            )
            VehicleIdentityStatus.UNVERIFIED -> tr(
                "Der rohe Mode-09-ECU-Name wird weder durch das verifizierte ECU-Profil noch durch eine bestätigte Softwareidentität gestützt.",
                "The raw Mode 09 ECU-name value is not supported by the verified ECU profile or confirmed software identity."
            )
        }
        // The VIN is decoded only when it is non-blank. Otherwise `wmiInfo` stays null and the
        // WMI-derived rows drop out.
        val wmiInfo = values?.vin
            ?.takeIf { it.isNotBlank() }
            ?.let { VinDecoder.decode(context, it) }

        // Must run before the first drawing helper, because it initializes `currentPage` and
        // `canvas`.
        startNewPage()

        // The owner rows come from settings and disappear when left blank.
        section(tr("MEINE DATEN", "MY DATA"))
        row(tr("NAME", "NAME"), settings.myName)
        row(tr("TELEFON", "PHONE"), settings.myPhone)

        // The label says VEHICLE MODEL only when manufacturer data passed the VIN check. Otherwise
        // the name came from the profile or settings and is labeled as the selected profile.
        row(
            if (rawManufacturerData != null) {
                tr("FAHRZEUGMODELL", "VEHICLE MODEL")
            } else {
                tr("AUSGEWÄHLTES PROFIL", "SELECTED PROFILE")
            },
            displayName
        )

        section(tr("FAHRZEUG / ECU", "VEHICLE / ECU"))

        row("VIN", values?.vin.orEmpty())

        // Operating hours come from the ECU special values, formatted for the report language.
        row(
            tr("BETRIEBSSTUNDEN", "ENGINE OPERATING HOURS"),
            ReportValueFormatter.summaryOperatingHours(data.diagnosis?.ecuSpecialValues.orEmpty(), isEnglish)
        )
        row("WMI", wmiInfo?.wmi.orEmpty())
        // `distinct()` keeps a brand hint that equals the manufacturer from printing twice. If
        // both are absent, the row is blank and skipped.
        row(
            tr("MARKE / GRUPPE / HERSTELLER", "BRAND / GROUP / MANUFACTURER"),
            listOfNotNull(
                wmiInfo?.brandHint?.takeIf { it.isNotBlank() },
                wmiInfo?.manufacturer?.takeIf { it.isNotBlank() }
            ).distinct().joinToString(" / ")
        )

        // This row appears only when the VIN was decoded, so a missing VIN does not print "NO".
        wmiInfo?.let { decoded ->
            row(
                tr("MOTORRAD ERKANNT", "MOTORCYCLE DETECTED"),
                if (decoded.possibleMotorcycle) tr("JA", "YES") else tr("NEIN", "NO")
            )
        }

        row(
            tr("ECU FAMILIE", "ECU FAMILY"),
            profileDetection?.profileDisplayName.orEmpty()
        )
        row(
            tr("ECU VARIANTE", "ECU VARIANT"),
            profileDetection?.variantDisplayName.orEmpty()
        )
        // The confidence is printed with a percent sign, for example 87 becomes "87%". Without a
        // profile detection, the row is skipped.
        row(
            tr("PROFIL MATCH", "PROFILE MATCH"),
            profileDetection?.let { "${it.confidence}%" }.orEmpty()
        )
        // The prediction rows appear only when a catalog prediction is available. An empty list of
        // expected families prints "No implemented profile".
        if (automotiveProfilePrediction.available) {
            row(
                tr("ERWARTETE ECU", "EXPECTED ECU"),
                automotiveProfilePrediction.expectedCatalogEcuTypes.joinToString(" / ")
            )
            row(
                tr("ERWARTETE PROFILFAMILIE", "EXPECTED PROFILE FAMILY"),
                automotiveProfilePrediction.expectedFamilyIds
                    .joinToString(" / ") { familyId -> familyId.displayName }
                    .ifBlank { tr("Kein implementiertes Profil", "No implemented profile") }
            )
            row(
                tr("PROGNOSEQUELLE", "PREDICTION SOURCE"),
                "${automotiveProfilePrediction.source.name} · ${automotiveProfilePrediction.confidence}%"
            )
            // A live match whose family the catalog expects is confirmed. A live match of another
            // family is confirmed with a deviation. No live match is reported as not confirmed
            // with functions disabled.
            row(
                tr("PROFILVERIFIZIERUNG", "PROFILE VERIFICATION"),
                when {
                    profileDetection?.matched == true &&
                        automotiveProfilePrediction.expects(profileDetection.familyId) ->
                        tr("LIVE BESTÄTIGT", "LIVE CONFIRMED")
                    profileDetection?.matched == true ->
                        tr("LIVE BESTÄTIGT MIT KATALOGABWEICHUNG", "LIVE CONFIRMED WITH CATALOG DEVIATION")
                    else ->
                        tr("NICHT LIVE BESTÄTIGT – FUNKTIONEN GESPERRT", "NOT LIVE CONFIRMED - FUNCTIONS DISABLED")
                }
            )
        }
        row(tr("ECU NAME", "ECU NAME"), summaryRawEcuName)
        // Status and explanation are printed only for CONFLICT and UNVERIFIED, matching the
        // placeholder shown under ECU NAME.
        if (identityAssessment.status != VehicleIdentityStatus.CONSISTENT) {
            row(tr("FAHRZEUGIDENTITÄT", "VEHICLE IDENTITY"), identityStatusText)
            row(tr("IDENTITÄTSHINWEIS", "IDENTITY NOTE"), identityNoteText)
        }

        // Calibration IDs and CVNs from the vehicle info are comma-joined on one row and cut to 58
        // characters by `row`.
        row(
            "CALIBRATION",
            values?.calibrationIds?.joinToString(", ").orEmpty()
        )
        row(
            "CVN",
            values?.cvns?.joinToString(", ").orEmpty()
        )

        // Each identification value is pulled from the ECU special values by a formatter or by
        // key. Missing values format as blank and their rows vanish.
        row(tr("ECU TEILENUMMER", "ECU PART NUMBER"), ReportValueFormatter.summaryEcuPartNumber(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("SOFTWARE-ID", "SOFTWARE ID"), ReportValueFormatter.summarySoftwareId(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("SOFTWARE-FAMILIE", "SOFTWARE FAMILY"), findSpecialValue(data.diagnosis?.ecuSpecialValues.orEmpty(), "kwp_1a_sw_family"))
        row(tr("KALIBRIERBLOCK", "CALIBRATION BLOCK"), ReportValueFormatter.summaryCalibrationBlock(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("HARDWARE-NUMMER", "HARDWARE NUMBER"), ReportValueFormatter.summaryHardwareNumber(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("LIEFERANT", "SUPPLIER"), findSpecialValue(data.diagnosis?.ecuSpecialValues.orEmpty(), "kwp_1a_supplier"))
        row(tr("BOOT-ID", "BOOT ID"), ReportValueFormatter.summaryBootId(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("APPLICATION-ID", "APPLICATION ID"), ReportValueFormatter.summaryApplicationId(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("PROGRAMMIERDATUM", "PROGRAMMING DATE"), ReportValueFormatter.summaryProgrammingDate(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("WERKSTATTCODE", "WORKSHOP CODE"), ReportValueFormatter.summaryWorkshopCode(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("APPLICATION-PRÜFSUMME", "APPLICATION CHECKSUM"), ReportValueFormatter.summaryApplicationChecksum(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("KALIBRIERUNGS-PRÜFSUMME / CVN", "CALIBRATION CHECKSUM / CVN"), ReportValueFormatter.summaryCalibrationChecksum(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("BOOTLOADER-PRÜFSUMME", "BOOTLOADER CHECKSUM"), ReportValueFormatter.summaryBootloaderChecksum(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("DATASET-DATUM", "DATASET DATE"), findSpecialValue(data.diagnosis?.ecuSpecialValues.orEmpty(), "kwp_1a_dataset_date"))
        row(tr("VARIANTENCODIERUNG", "VARIANT CODING"), ReportValueFormatter.summaryVariantCoding(data.diagnosis?.ecuSpecialValues.orEmpty(), isEnglish))
        row(tr("BATTERIESPANNUNG", "BATTERY VOLTAGE"), ReportValueFormatter.summaryBatteryVoltage(data.diagnosis?.ecuSpecialValues.orEmpty()))

        // A missing diagnosis falls back to a default `ObdMonitorStatus`, so the formatter always
        // receives a status object.
        row(tr("MIL STATUS", "MIL STATUS"), ReportValueFormatter.summaryMilStatus(data.diagnosis?.monitorStatus ?: ObdMonitorStatus(), isEnglish))
        row(tr("KÜHLMITTELTEMPERATUR", "COOLANT TEMPERATURE"), ReportValueFormatter.summaryCoolantTemperature(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row("TPS", ReportValueFormatter.summaryTps(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row(tr("TRANSPORT-BITS", "TRANSPORT BITS"), ReportValueFormatter.summaryTransportBits(data.diagnosis?.ecuSpecialValues.orEmpty()))
        row("MODE 09 SUPPORT", values?.supportedInfoTypes?.joinToString(", ").orEmpty())

        // This section exists only when the manufacturer data passed the reportable and VIN-match
        // check above.
        rawManufacturerData?.let { mercedes ->
            val provider = mercedes.provider.trim().uppercase(Locale.US).ifBlank { "OEM" }
            // The provider name is trimmed and uppercased for the heading. A blank provider is
            // shown as "OEM".
            section(
                if (isEnglish) "$provider MANUFACTURER VEHICLE DATA" else "$provider HERSTELLER-FAHRZEUGDATEN"
            )
            row(tr("QUELLE", "SOURCE"), mercedes.provider)
            row("VIN", mercedes.vin)
            row(
                tr("FAHRZEUG", "VEHICLE"),
                VehicleDisplayNameResolver.manufacturerVehicleName(mercedes)
            )
            row(tr("MODELLJAHR", "MODEL YEAR"), mercedes.modelYear?.toString().orEmpty())
            // An unknown recall state (null) yields "", so the row is omitted rather than printed
            // as NO.
            row(
                tr("OFFENER RÜCKRUF / SICHERHEITSWARNUNG", "OPEN RECALL / SAFETY WARNING"),
                when (mercedes.recallActive) {
                    true -> tr("JA", "YES")
                    false -> tr("NEIN", "NO")
                    null -> ""
                }
            )
            // Messages are joined with " | " into one wrapped block. With no messages it still
            // prints "-".
            wrappedRow(
                tr("HERSTELLERMELDUNG", "MANUFACTURER MESSAGE"),
                mercedes.messages.joinToString(" | ")
            )
            // A timestamp of zero or below counts as absent, and the row is skipped. Otherwise it
            // is formatted in the device's default locale and time zone.
            val checkedAt = mercedes.completedAtEpochMs
                .takeIf { it > 0L }
                ?.let {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(Date(it))
                }
            row(tr("ABFRAGEZEIT", "LOOKUP TIME"), checkedAt.orEmpty())
            if (mercedes.services.isNotEmpty()) {
                wrappedRow(
                    tr("SERVICEHISTORIE", "SERVICE HISTORY"),
                    tr("${mercedes.services.size} Einträge", "${mercedes.services.size} entries")
                )
                // Services are numbered from 1. Blank fields of an entry are dropped before
                // joining with " | ".
                mercedes.services.forEachIndexed { index, entry ->
                    wrappedRow(
                        "SERVICE ${index + 1}",
                        listOf(entry.date, entry.action, entry.mileage, entry.dealer)
                            .filter { it.isNotBlank() }
                            .joinToString(" | ")
                    )
                }
            }
        }

        // The DTC heading is always drawn. It is followed either by a no-fault status row or by
        // one block per code.
        section("DTC")
        val storedDtcs = data.diagnosis?.storedDtcs.orEmpty()
        val pendingDtcs = data.diagnosis?.pendingDtcs.orEmpty()
        val permanentDtcs = data.diagnosis?.permanentDtcs.orEmpty()
        // Profile-specific DTC summaries come from the special values. They are given the union of
        // stored, pending and permanent codes as a set.
        val profileDtcSummaries = ProfileDtcSummaryExtractor.activeProfileDtcs(
            specialValues = data.diagnosis?.ecuSpecialValues.orEmpty(),
            identifiableDtcs = (storedDtcs + pendingDtcs + permanentDtcs).toSet()
        )
        // The unsupported-permanent-DTC flag is derived from the raw log. It only adds a note, in
        // both branches below.
        val permanentUnsupported = hasUnsupportedPermanentDtcResponse(data.diagnosis?.rawLog.orEmpty())

        // The no-fault row is drawn only when all three OBD lists and the profile summaries are
        // empty.
        if (storedDtcs.isEmpty() && pendingDtcs.isEmpty() && permanentDtcs.isEmpty() && profileDtcSummaries.isEmpty()) {
            row(tr("STATUS", "STATUS"), tr("Keine Fehlercodes vorhanden", "No fault codes found"))
            if (permanentUnsupported) {
                row("PERMANENT", tr("nicht unterstützt / keine Antwort", "not supported / no response"))
            }
        } else {
            storedDtcs.forEach { code ->
                val dtc = DtcResolver.resolve(context = context, code = code)
                // Uses the name in the report language and falls back to the other language when
                // it is blank.
                val desc = if (isEnglish) dtc.nameEn.ifBlank { dtc.nameDe } else dtc.nameDe.ifBlank { dtc.nameEn }
                dtcRow("STORED", dtc.code, desc)
            }

            pendingDtcs.forEach { code ->
                val dtc = DtcResolver.resolve(context = context, code = code)
                val desc = if (isEnglish) dtc.nameEn.ifBlank { dtc.nameDe } else dtc.nameDe.ifBlank { dtc.nameEn }
                dtcRow("PENDING", dtc.code, desc)
            }

            permanentDtcs.forEach { code ->
                val dtc = DtcResolver.resolve(context = context, code = code)
                val desc = if (isEnglish) dtc.nameEn.ifBlank { dtc.nameDe } else dtc.nameDe.ifBlank { dtc.nameEn }
                dtcRow("PERMANENT", dtc.code, desc)
            }
            // The placeholder appears only when no permanent codes exist but the permanent query
            // went unanswered.
            if (permanentDtcs.isEmpty() && permanentUnsupported) {
                dtcRow(
                    "PERMANENT",
                    if (isEnglish) "not supported" else "nicht unterstützt",
                    tr("keine Antwort / NO DATA", "no response / NO DATA"),
                    codeIsPrimary = false
                )
            }

            // Profile summaries carry their own status text and are drawn with the primary red
            // code paint.
            profileDtcSummaries.forEach { dtc ->
                dtcRow(
                    status = dtc.status,
                    code = dtc.code,
                    description = dtc.description
                )
            }
        }

        // Each reason becomes its own numbered wrapped row. The section is skipped when there are
        // none.
        val profileMatchReasons = profileDetection?.reasons.orEmpty()
        if (profileMatchReasons.isNotEmpty()) {
            section(tr("ECU PROFIL ERKENNUNG", "ECU PROFILE MATCH"))
            profileMatchReasons.forEachIndexed { index, reason ->
                wrappedRow(
                    tr(
                        "MATCH GRUND ${index + 1}",
                        "MATCH REASON ${index + 1}"
                    ),
                    reason
                )
            }
        }

        // The section title depends on the detected family and variant. It is drawn whenever any
        // special values exist, even if the filters below leave nothing to list.
        if (data.diagnosis?.ecuSpecialValues.orEmpty().isNotEmpty()) {
            section(
                ecuSpecialReportTitle(
                    profileDetection?.familyId,
                    profileDetection?.variantDisplayName,
                    isEnglish
                )
            )

            // Only values flagged `report` are listed. Values with a blank group are gathered
            // under "M3C", and the groups are sorted before drawing, each with a GROUP row
            // followed by its items.
            data.diagnosis?.ecuSpecialValues
                ?.filter { it.report }
                // Technical definition groups are only reported together with the raw log.
                ?.filter { settings.includeRawLogInReport || !M3cReportMapper.isTechnicalDefinitionGroup(it.group) }
                ?.groupBy { it.group.ifBlank { "M3C" } }
                ?.toList()
                ?.sortedWith(`PdfReportGenerator$generate$$inlined$sortedBy$1`<Any>())
                ?.forEach { (group, items) ->
                    wrappedRow(
                        tr("GRUPPE", "GROUP"),
                        displaySpecialGroupName(group)
                    )

                    // The display name falls back from the report language, to the other language,
                    // to the raw key.
                    items.forEach { item ->
                        val name = if (isEnglish) item.nameEn.ifBlank {
                            item.nameDe.ifBlank { item.key }
                        } else item.nameDe.ifBlank {
                            item.nameEn.ifBlank { item.key }
                        }

                        // The detail text is cleaned here, and `wrappedRow` cleans it again before
                        // wrapping and once more per line.
                        wrappedRow(
                            name,
                            pdfClean(ReportValueFormatter.specialValueDetail(item, isEnglish))
                        )
                    }
                }
        }

        // Raw Mode 09 responses are listed in order and numbered from 1.
        val rawMode09 = data.diagnosis?.vehicleInfo?.rawResponses.orEmpty()
        if (rawMode09.isNotEmpty()) {
            section("RAW DATA (M-09)")
            rawMode09.forEachIndexed { index, value ->
                wrappedRow("M-09 RAW ${index + 1}", value)
            }
        }

        // The monitor section is always drawn, with a default status when the diagnosis is
        // missing.
        monitorStatusSection(data.diagnosis?.monitorStatus ?: ObdMonitorStatus())

        section("FREEZE FRAME")

        val freezeFrame = data.diagnosis?.freezeFrame

        // Freeze frame values print only when the frame is marked available and has values.
        // Otherwise one status row is printed.
        if (freezeFrame?.available == true && freezeFrame.values.isNotEmpty()) {
            freezeFrame.values.forEach { item ->
                val name = if (isEnglish) item.nameEn.ifBlank { item.nameDe } else item.nameDe.ifBlank { item.nameEn }
                // Trimming drops the trailing space when the unit is empty.
                row(name, "${item.value} ${item.unit}".trim())
            }
        } else {
            row(tr("STATUS", "STATUS"), tr("Kein Freeze Frame vorhanden", "No Freeze Frame available"))
        }

        // The raw log is printed one line per row only when enabled in settings. Blank lines are
        // skipped by `row`.
        if (settings.includeRawLogInReport) {
            section(tr("ERSTDIAGNOSE RAW LOG", "INITIAL DIAGNOSIS RAW LOG"))

            data.diagnosis?.rawLog.orEmpty().forEach { line ->
                row("RAW", line)
            }
        }

        // The heading is drawn even when the session log is empty.
        section("SESSION LOG")

        data.sessionLog.forEach { line ->
            row("LOG", line)
        }

        // The page started last is still open and must be finished before the document is written.
        finishPage(currentPage)

        // The file name comes from `ReportFileManager`. The report is written into the app cache
        // directory, and an existing file with that name is overwritten.
        val file = File(context.cacheDir, ReportFileManager.buildReportFileName())
        try {
            FileOutputStream(file).use { output ->
                document.writeTo(output)
            }
        } finally {
            // Closing in `finally` releases the document even when writing throws. The exception
            // still reaches the caller.
            document.close()
        }

        return file
    }
}
