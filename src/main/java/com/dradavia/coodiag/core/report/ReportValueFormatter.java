/*
 * Cleans diagnostic report text and picks display values for a report summary out of a list of ECU
 * special values. The summary getters pass keys in priority order to firstNonBlankSpecialValue,
 * which asks findSpecialValue for each key. findSpecialValue keeps the first entry with that key
 * whose value passes isUsefulSummaryValue, then cleans it with cleanDisplayText. cleanDisplayText
 * splits text into lines and runs each through cleanSingleLine, which in turn uses
 * normalizeJoinedReportWords. The hex helpers turn byte dumps into compact hex or printable ASCII
 * for the software, boot and calibration fields. No mutable state is kept, and the rule lists are
 * rebuilt on every call.
 */
package com.dradavia.coodiag.core.report;

import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue;
import com.dradavia.coodiag.core.obd.ObdMonitorStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import unnamed.ReplacementRule;

/**
 * Shared value cleaner for RAW responses and report fields.
 */
public final class ReportValueFormatter {
    /**
     * Single shared instance; every method is static and reads no instance fields, so this object
     * only gives callers a reference to the class.
     */
    public static final ReportValueFormatter INSTANCE = new ReportValueFormatter();

    /**
     * Private so that INSTANCE is the only object ever created.
     */
    private ReportValueFormatter() {
    }

    /**
     * Returns the text with each RAW: payload on its own line, every line cleaned by
     * cleanSingleLine, blank lines dropped and the whole result trimmed.
     */
    public static String cleanDisplayText(String text) {
        // Blank input is returned as given, so whitespace-only text keeps its whitespace.
        if (StringsKt.isBlank(text)) return text;
        // Carriage returns are removed first, so CRLF input splits into the same lines as LF
        // input.
        String normalized = StringsKt.replace(text, "\r", "", false);
        // Moves any RAW: that follows other text on the same line onto a new line,
        // case-insensitively; "Service 03 / RAW: 43 00" becomes "Service 03 /" then a newline and
        // "RAW: 43 00".
        normalized = normalized.replaceAll("(?i)([^\\n])\\s*RAW\\s*:", "$1\nRAW:");
        // Without MULTILINE, ^ matches only the start of the whole text, so only a RAW: at the
        // very beginning has its spacing and case normalized here.
        normalized = normalized.replaceAll("(?i)^\\s*RAW\\s*:", "RAW:");
        // Drops the slash left behind by the step above; continuing the example, "Service 03 /"
        // plus a newline and "RAW:" becomes "Service 03" plus a newline and "RAW:".
        normalized = normalized.replaceAll("(?i)(service\\s+[0-9A-F]{2})\\s*/?\\s*\\nRAW:", "$1\nRAW:");
        normalized = normalized.replaceAll("(?i)(No\\s*DTC\\s+returned)\\s*/?\\s*\\nRAW:", "$1\nRAW:");
        normalized = normalized.replaceAll("(?i)(NO DATA>?)\\s*/?\\s*\\nRAW:", "$1\nRAW:");

        // Each line is cleaned on its own, so the word rules and whitespace collapsing never join
        // two lines.
        List<String> out = new ArrayList<>();
        for (String line : StringsKt.split(normalized, new char[]{'\n'}, false, 0)) {
            out.add(cleanSingleLine(line));
        }
        List<String> filtered = new ArrayList<>();
        for (String line : out) {
            if (!StringsKt.isBlank(line)) filtered.add(line);
        }
        // A limit of -1 means joinToString never truncates, so the "..." marker is never added.
        return StringsKt.trim(CollectionsKt.joinToString(filtered, "\n", "", "", -1, "...", null)).toString();
    }

    /**
     * Cleans the text like cleanDisplayText, then shortens the Mode 09 raw-data heading to a
     * compact label.
     */
    public static String cleanLabel(String text) {
        String out = cleanDisplayText(text);
        // The replacement is case-sensitive, so two spellings are handled; any other
        // capitalization is left unchanged.
        out = StringsKt.replace(out, "MODE 09 RAW DATA", "RAW DATA (M-09)", false);
        out = StringsKt.replace(out, "Mode 09 RAW DATA", "RAW DATA (M-09)", false);
        return StringsKt.trim(out).toString();
    }

    /**
     * Decodes a hex dump into printable ASCII; for example "31 32 FF" gives the bytes 0x31, 0x32
     * and 0xFF, the 0xFF is dropped, and the result is "12".
     */
    public static String asciiFromHex(String hexText) {
        List<Integer> bytes = hexBytes(hexText);
        // An empty string means no hex byte was found; callers treat blank as "use the original
        // text".
        if (bytes.isEmpty()) return "";
        List<Integer> acceptable = new ArrayList<>();
        for (int value : bytes) {
            // 0x00 and 0xFF are removed before the printable check, so padding bytes never take
            // part in the decode.
            if (value != 0x00 && value != 0xFF) acceptable.add(value);
        }
        List<Character> chars = new ArrayList<>();
        for (int value : acceptable) {
            Character c = null;
            // Only printable ASCII from 32 to 126 survives; other bytes are skipped rather than
            // replaced.
            if (32 <= value && value < 127) c = (char) value;
            if (c != null) chars.add(c);
        }
        String text = StringsKt.trim(CollectionsKt.joinToString(chars, "", "", "", -1, "...", null)).toString();
        // Text made only of spaces and punctuation counts as failed; for example "20 2D 20"
        // becomes " - ", trims to "-" and returns "".
        boolean hasLetterOrDigit = false;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                hasLetterOrDigit = true;
                break;
            }
        }
        return hasLetterOrDigit ? text : "";
    }

    /**
     * Returns the first byteCount bytes as uppercase hex without separators; "0a 1b 2c 3d" with
     * byteCount 3 gives "0A1B2C".
     */
    public static String compactHexDigits(String source, int byteCount) {
        List<Integer> bytes = hexBytes(source);
        // Fewer bytes than requested gives "", so summarySoftwareId and summaryCalibrationBlock
        // fall back to the uncompacted value.
        if (bytes.size() < byteCount) return "";
        // First byteCount bytes as two-digit uppercase hex, without separators.
        return CollectionsKt.joinToString(
                CollectionsKt.take(bytes, byteCount),
                "",
                "",
                "",
                -1,
                "...",
                value -> hexDigits(value)
        );
    }

    /**
     * Prefers the M4C software ID. If it is blank, it uses the KWP filename or software number,
     * shortened to its first three hex bytes when at least three can be read; "12 34 56 78"
     * becomes "123456".
     */
    public static String summarySoftwareId(List<EcuSpecialValue> values) {
        String m4cSoftwareId = firstNonBlankSpecialValue(values, "m4c_did_f181", "m4c_usb_did_f181");
        if (!StringsKt.isBlank(m4cSoftwareId)) return m4cSoftwareId;
        String filename = firstNonBlankSpecialValue(values, "kwp_1a_program_filename_05", "kwp_1a_software_number");
        // hexBytes keeps every character from 0-9 and A-F, so letters inside a filename also count
        // toward the three bytes.
        String compact = compactHexDigits(filename, 3);
        return StringsKt.isBlank(compact) ? filename : compact;
    }

    /**
     * The next few getters differ only in their key lists; within each list, the first key that
     * yields a useful value wins.
     */
    public static String summaryCalibrationChecksum(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "m4c_did_f202", "m4c_usb_did_f202");
    }

    public static String summaryApplicationChecksum(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "m4c_did_f201", "m4c_usb_did_f201");
    }

    public static String summaryBootloaderChecksum(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "m4c_did_f203", "m4c_usb_did_f203");
    }

    public static String summaryApplicationId(List<EcuSpecialValue> values) {
        // KWP keys come first here, so a useful KWP application ID beats the M4C value.
        return firstNonBlankSpecialValue(values, "kwp_1a_application_id", "m4c_did_f111", "m4c_usb_did_f111");
    }

    public static String summaryBootId(List<EcuSpecialValue> values) {
        // The boot ID is shown as ASCII when its bytes decode to printable text with at least one
        // letter or digit; otherwise the cleaned value is shown as it is.
        String bootId = firstNonBlankSpecialValue(values, "kwp_1a_boot_id", "m4c_did_f180", "m4c_usb_did_f180");
        String ascii = asciiFromHex(bootId);
        return StringsKt.isBlank(ascii) ? bootId : ascii;
    }

    public static String summaryEcuPartNumber(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "kwp_1a_part_number", "m4c_did_f187", "m4c_usb_did_f187");
    }

    public static String summaryHardwareNumber(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "kwp_1a_hardware_number", "m4c_did_f192", "m4c_usb_did_f192");
    }

    public static String summaryProgrammingDate(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "kwp_1a_programming_date", "kwp_1a_programming_date_23", "m4c_did_f199", "m4c_usb_did_f199");
    }

    public static String summaryWorkshopCode(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "m4c_did_f198", "m4c_usb_did_f198");
    }

    /**
     * Returns "" when monitor status is not available; otherwise the MIL state in English, or in
     * German when english is false.
     */
    public static String summaryMilStatus(ObdMonitorStatus status, boolean english) {
        if (!status.getAvailable()) return "";
        if (status.getMilOn()) {
            return english ? "ON" : "AN";
        }
        return english ? "OFF" : "AUS";
    }

    /**
     * Joins the temporary and final KWP21 transport bits with " / ", for example "1 / 0". Either
     * one alone is shown without the separator. Only when both are blank does it fall back to the
     * M4C current-data values.
     */
    public static String summaryTransportBits(List<EcuSpecialValue> values) {
        List<String> candidates = Arrays.asList(
                findSpecialValue(values, "kwp21_transport_bit_temporary"),
                findSpecialValue(values, "kwp21_transport_bit_final")
        );
        List<String> nonBlank = new ArrayList<>();
        for (String value : candidates) {
            if (!StringsKt.isBlank(value)) nonBlank.add(value);
        }
        String kwpTransport = CollectionsKt.joinToString(nonBlank, " / ", "", "", -1, "...", null);
        if (!StringsKt.isBlank(kwpTransport)) return kwpTransport;
        return firstNonBlankSpecialValue(values, "m4c_current_data_0310", "m4c_usb_current_data_0310");
    }

    /**
     * A value made only of 00 bytes is already rejected by findSpecialValue and gives "". The
     * default label is returned only when four zero bytes or "RAW 0" begin a longer value.
     */
    public static String summaryVariantCoding(List<EcuSpecialValue> values, boolean english) {
        String value = findSpecialValue(values, "kwp21_variant_coding");
        if (StringsKt.isBlank(value)) return "";
        // The check is done on an uppercased copy with the ROOT locale, so a lowercase "raw 0"
        // also matches and the result does not depend on the device locale.
        String upper = value.toUpperCase(java.util.Locale.ROOT);
        if (StringsKt.startsWith(upper, "00 00 00 00", false) || StringsKt.startsWith(upper, "RAW 0", false)) {
            return english ? "default / no variant bits set" : "Standard / keine Variantenbits gesetzt";
        }
        // The value is already cleaned by findSpecialValue; it is passed through cleanDisplayText
        // once more before it is returned.
        return cleanDisplayText(value);
    }

    /**
     * The ELM adapter reading takes priority. The suffix is removed case-insensitively and then
     * appended again, so it appears exactly once; "12.6 V / ELM ATRV" stays "12.6 V / ELM ATRV".
     */
    public static String summaryBatteryVoltage(List<EcuSpecialValue> values) {
        String elm = findSpecialValue(values, "m3c_elm_atrv_voltage");
        if (!StringsKt.isBlank(elm)) {
            String cleaned = StringsKt.replace(elm, " / ELM ATRV", "", true);
            return cleaned + " / ELM ATRV";
        }
        return firstNonBlankSpecialValue(values, "kwp21_battery_voltage", "m4c_current_data_0106", "m4c_usb_current_data_0106");
    }

    public static String summaryCoolantTemperature(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "kwp21_coolant_temperature", "m4c_current_data_0401", "m4c_usb_current_data_0401");
    }

    public static String summaryTps(List<EcuSpecialValue> values) {
        return firstNonBlankSpecialValue(values, "kwp21_tps", "m4c_current_data_010a", "m4c_usb_current_data_010a");
    }

    /**
     * Shows the first four bytes of the software set as compact hex, or the cleaned raw text when
     * fewer than four hex bytes can be read.
     */
    public static String summaryCalibrationBlock(List<EcuSpecialValue> values) {
        String raw = findSpecialValue(values, "kwp_1a_sw_set");
        String compact = compactHexDigits(raw, 4);
        return StringsKt.isBlank(compact) ? raw : compact;
    }

    /**
     * Unlike most getters, this one returns a localized "not available" text instead of "" when no
     * key yields a value.
     */
    public static String summaryOperatingHours(List<EcuSpecialValue> values, boolean english) {
        String fallback = english ? "not available" : "nicht verfügbar";
        // The keys are checked in this order, so a generic operating-hours entry wins over the
        // KWP21 minutes counter and the M4C current-data entries.
        String result = firstNonBlankSpecialValue(
                values,
                "operating_hours",
                "m4c_operating_hours",
                "m4c_usb_operating_hours",
                "kwp21_operating_minutes",
                "m4c_usb_current_data_0120",
                "m4c_current_data_0120"
        );
        return StringsKt.isBlank(result) ? fallback : result;
    }

    /**
     * Decides whether a value is worth showing. Blank text, text made only of FF and 00 bytes, and
     * the listed failure or status prefixes are rejected; "FF FF" and "00" give false, "0F" gives
     * true.
     */
    public static boolean isUsefulSummaryValue(String value) {
        // Trimming and uppercasing with the ROOT locale make the byte pattern and prefix checks
        // case-insensitive.
        String text = StringsKt.trim(value).toString().toUpperCase(java.util.Locale.ROOT);
        if (StringsKt.isBlank(text)) return false;
        // Matches one or more FF or 00 tokens separated by whitespace; a single mixed token such
        // as "F0" does not match.
        Pattern allFfOrAllZero = Pattern.compile("^(FF|00)(\\s+(FF|00))*$");
        if (allFfOrAllZero.matcher(text).matches()) return false;
        // The "NRC " prefix includes its space, so a value such as "NRCX" is still accepted.
        return !StringsKt.startsWith(text, "NEGATIVE RESPONSE", false)
                && !StringsKt.startsWith(text, "NRC ", false)
                && !StringsKt.startsWith(text, "NO DATA", false)
                && !StringsKt.startsWith(text, "NO USABLE DATA", false)
                && !StringsKt.startsWith(text, "NOT SUPPORTED", false)
                && !StringsKt.startsWith(text, "UNABLE", false)
                && !StringsKt.startsWith(text, "BUFFER FULL", false);
    }

    /**
     * Builds a detail text with the trimmed raw response and a localized DECODED line. For display
     * "12.6 V" and raw "61 01 7E" the result is "RAW: 61 01 7E", a newline, and "DECODED: 12.6 V".
     */
    public static String specialValueDetail(EcuSpecialValue value, boolean english) {
        // A blank display value becomes "-", and cleaning leaves "-" unchanged, so the check below
        // can recognize it.
        String display = cleanDisplayText(StringsKt.isBlank(value.getDisplayValue()) ? "-" : value.getDisplayValue());
        String raw = StringsKt.trim(value.getRawResponse()).toString();
        // Without a raw response, only the cleaned display value is returned, with no RAW or
        // DECODED labels.
        if (StringsKt.isBlank(raw)) return display;
        String decodedLabel = english ? "DECODED" : "DEKODIERT";
        // The Kotlin list builder is filled and then frozen by build before it is joined.
        List<String> lines = CollectionsKt.createListBuilder();
        lines.add("RAW: " + raw);
        // The decoded line is left out when there is no real display value, so the detail can be a
        // single RAW line.
        if (!StringsKt.isBlank(display) && !display.equals("-")) {
            lines.add(decodedLabel + ": " + display);
        }
        return CollectionsKt.joinToString(CollectionsKt.build(lines), "\n", "", "", -1, "...", null);
    }

    /**
     * Scans the entries lazily in list order and stops at the first entry with a matching key and
     * a useful display value. When several entries share a key, a rejected earlier entry lets a
     * later one win. The result is cleaned with cleanDisplayText, or "" when no entry qualifies.
     */
    public static String findSpecialValue(List<EcuSpecialValue> values, String key) {
        Iterator<EcuSpecialValue> iterator = SequencesKt.filter(
                CollectionsKt.asSequence(values),
                value -> keyMatches(key, value)
        ).iterator();
        String found = null;
        while (iterator.hasNext()) {
            String candidate = displayValueOf(iterator.next());
            if (isUsefulSummaryValue(candidate)) {
                found = candidate;
                break;
            }
        }
        // found stays null when no candidate passes, and that null becomes "" so callers can test
        // with isBlank alone.
        String cleaned = found != null ? cleanDisplayText(found) : null;
        return cleaned == null ? "" : cleaned;
    }

    /**
     * Tries the keys in the given order and returns the first non-blank result; with no keys, or
     * no match for any key, it returns "".
     */
    public static String firstNonBlankSpecialValue(List<EcuSpecialValue> values, String... keys) {
        for (String key : keys) {
            String value = findSpecialValue(values, key);
            if (!StringsKt.isBlank(value)) return value;
        }
        return "";
    }

    // ----- private helpers -----

    private static boolean keyMatches(String key, EcuSpecialValue value) {
        // Uses Intrinsics.areEqual, which compares safely when the stored key is null, and the
        // match is case-sensitive.
        return Intrinsics.areEqual(value.getKey(), key);
    }

    private static String displayValueOf(EcuSpecialValue value) {
        return value.getDisplayValue();
    }

    /**
     * Parses text into byte values. The two-character hex pairs are read after a RAW: tail is cut
     * off and all non-hex characters are removed.
     */
    private static List<Integer> hexBytes(String text) {
        // Without DOTALL the dot stops at a newline, so only the text from RAW: to the end of that
        // line is removed; "12 34 RAW: 56" keeps "12 34 ".
        String withoutRaw = text.replaceAll("(?i)RAW:.*", "");
        String hex = withoutRaw.replaceAll("[^0-9A-Fa-f]", "");
        // Fewer than two hex digits gives an empty list, so callers return "" or fall back.
        if (hex.length() < 2) return CollectionsKt.emptyList();
        List<String> pairs = StringsKt.chunked(hex, 2);
        List<Integer> out = new ArrayList<>();
        for (String pair : pairs) {
            Integer value = null;
            // chunked can leave a one-character last chunk; it fails the length check and is
            // dropped, so "123" gives only 0x12.
            if (pair.length() == 2) value = StringsKt.toIntOrNull(pair, 16);
            if (value != null) out.add(value);
        }
        return out;
    }

    /**
     * Formats one byte as two uppercase hex digits: 10 becomes "a", is padded to "0a", and is
     * uppercased to "0A".
     */
    private static CharSequence hexDigits(int value) {
        CharsKt.checkRadix(16);
        String raw = Integer.toString(value, 16);
        return StringsKt.padStart(raw, 2, '0').toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Cleans one line in this order: word normalization, the ordered rule list, normalization
     * again, unit and slash spacing, whitespace collapsing, and a final normalization.
     */
    private static String cleanSingleLine(String line) {
        if (StringsKt.isBlank(line)) return line;
        String out1 = normalizeJoinedReportWords(StringsKt.trim(line).toString());

        // Split words that are run together in report text.
        java.util.List<ReplacementRule> replacements = Arrays.asList(
                new ReplacementRule("MSE6-UDSDTC", "MSE6 - UDS DTC"),
                new ReplacementRule("MSE6 - UDSDTC", "MSE6 - UDS DTC"),
                new ReplacementRule("MSE6 UDS DTC", "MSE6 - UDS DTC"),

                new ReplacementRule("ExtendedUDS", "Extended-UDS"),
                new ReplacementRule("Extended UDS", "Extended-UDS"),
                new ReplacementRule("extendedUDS", "Extended-UDS"),

                new ReplacementRule("OBDDTC", "OBD-DTC"),
                new ReplacementRule("OBD DTC", "OBD-DTC"),
                new ReplacementRule("OBDfaults", "OBD faults"),

                new ReplacementRule("Noactive", "No active"),
                new ReplacementRule("09-08raw", "09-08 raw"),
                new ReplacementRule("0908data", "0908 data"),
                new ReplacementRule("Bank 1)", "Bank 1)"),
                new ReplacementRule("M3C HealthSummary", "M3C Health Summary"),
                new ReplacementRule("M3CHealthSummary", "M3C Health Summary"),
                new ReplacementRule("HealthSummary", "Health Summary"),
                new ReplacementRule("Healthsummary", "Health Summary"),

                new ReplacementRule("KWP 1AIdentification", "KWP 1A Identification"),
                new ReplacementRule("1AIdentification", "1A Identification"),
                new ReplacementRule("1Aidentification", "1A Identification"),
                new ReplacementRule("1ADeep", "1A Deep"),

                new ReplacementRule("Mode 09Exhaustive", "Mode 09 Exhaustive"),
                new ReplacementRule("Mode 09exhaustive", "Mode 09 Exhaustive"),
                new ReplacementRule("Mode 01Exhaustive", "Mode 01 Exhaustive"),

                new ReplacementRule("M3C OBDMode", "M3C OBD Mode"),
                new ReplacementRule("M3C OBD- Mode", "M3C OBD Mode"),
                new ReplacementRule("M3C OBD- Freeze", "M3C OBD Freeze"),
                new ReplacementRule("M3C OBD-DTC", "M3C OBD DTC"),
                new ReplacementRule("M3C OBDFreeze", "M3C OBD Freeze"),
                new ReplacementRule("M3C OBDDTC", "M3C OBD DTC"),
                new ReplacementRule("OBDFreeze", "OBD Freeze"),
                new ReplacementRule("OBDfreeze", "OBD Freeze"),
                new ReplacementRule("OBDDTC", "OBD DTC"),
                new ReplacementRule("OBDstandard", "OBD standard"),
                new ReplacementRule("OBD standardraw", "OBD standard raw"),
                new ReplacementRule("OBDengine speed", "OBD RPM"),
                new ReplacementRule("OBDengine", "OBD engine"),
                new ReplacementRule("OBDRPM", "OBD RPM"),

                new ReplacementRule("KWP21 engine speedcandidate", "KWP21 RPM candidate"),
                new ReplacementRule("KWP21 speedcandidate", "KWP21 speed candidate"),
                new ReplacementRule("KWP21RPM", "KWP21 RPM"),
                new ReplacementRule("speedcandidate", "speed candidate"),

                new ReplacementRule("Injectiontime active", "Injection time"),
                new ReplacementRule("Injectiontime", "Injection time"),
                new ReplacementRule("Injectionactive", "Injection active"),
                new ReplacementRule("openloop", "open loop"),

                new ReplacementRule("Compare withOBDRPM", "Compare with OBD RPM"),
                new ReplacementRule("Compare withOBD", "Compare with OBD"),

                new ReplacementRule("unsupportedby", "unsupported by"),
                new ReplacementRule("onthis", "on this"),
                new ReplacementRule("invalidsentinel", "invalid sentinel"),
                new ReplacementRule("standardmap", "standard map"),
                new ReplacementRule("standardor", "standard or"),
                new ReplacementRule("disabledor", "disabled or"),
                new ReplacementRule("stoppedor", "stopped or"),
                new ReplacementRule("not supportedor nousable data", "not supported or no usable data"),
                new ReplacementRule("not supportedor no usable data", "not supported or no usable data"),
                new ReplacementRule("not supportedor", "not supported or"),
                new ReplacementRule("nousable", "no usable"),
                new ReplacementRule("no usabledata", "no usable data"),

                new ReplacementRule("NoDTC returned", "No DTC returned"),
                new ReplacementRule("NoDTC", "No DTC"),
                new ReplacementRule("No DTCreturned", "No DTC returned"),
                new ReplacementRule("SupportedPID", "Supported PID"),
                new ReplacementRule("SupportedMode", "Supported Mode"),
                new ReplacementRule("Statusmask", "Status mask"),
                new ReplacementRule("Nodecodable", "No decodable"),
                new ReplacementRule("minraw", "min raw"),
                new ReplacementRule("not evaluatedas", "not evaluated as"),
                new ReplacementRule("not evaluatedduring", "not evaluated during"),
                new ReplacementRule("evaluatedduring", "evaluated during"),
                new ReplacementRule("not fittedcandidate", "not fitted candidate"),
                new ReplacementRule("fittedcandidate", "fitted candidate"),
                new ReplacementRule("adaptationcounter", "adaptation counter"),
                new ReplacementRule("sensor not evaluated(raw", "sensor not evaluated (raw"),
                new ReplacementRule("not active /invalid", "not active / invalid"),
                new ReplacementRule("fitted/", "fitted /"),
                new ReplacementRule("1ARAW", "1A RAW"),
                new ReplacementRule("0ARAW", "0A RAW")
        );
        String out = out1;
        for (ReplacementRule rule : replacements) {
            // The replacement ignores case, so a rule also rewrites all-caps or lowercase forms of
            // the phrase into the rule's own capitalization.
            out = StringsKt.replace(out, (String) rule.from, (String) rule.to, true);
        }
        // A second normalization pass catches joins that the rule list has just produced or
        // exposed.
        out = normalizeJoinedReportWords(out);

        // Puts spaces around the hour and minute parts; "2h15min" becomes "2 h 15 min". The
        // whitespace is optional, so unspaced input matches too.
        out = out.replaceAll("(?i)(\\d+)\\s*h\\s*(\\d+)\\s*min", "$1 h $2 min");
        out = out.replaceAll("(?i)(\\d+)h(\\d+)min", "$1 h $2 min");
        // Separates a number from a following unit; "850rpm" becomes "850 rpm" and "12.6V" becomes
        // "12.6 V". The word boundary after the unit leaves longer words untouched.
        out = out.replaceAll("(?i)(\\d)(rpm|ms|V|°C|mbar|kPa|lambda)\\b", "$1 $2");
        out = out.replaceAll("(?i)(\\d)(mg/tdc|g/s|km/h)\\b", "$1 $2");
        // Every slash gets exactly one space on each side, which is what the restore steps below
        // and the " / " separators elsewhere rely on.
        out = out.replaceAll("\\s*/\\s*", " / ");
        // Runs of whitespace become one space; the text is already a single line, so no line break
        // is lost.
        out = out.replaceAll("\\s+", " ");
        // Restores unit slashes that the spacing step split apart, e.g. "bit / s" back to "bit/s";
        // the unit must end a word, so "running / status" stays apart.
        out = out.replaceAll("bit / s\\b", "bit/s");
        out = out.replaceAll("km / h\\b", "km/h");
        out = out.replaceAll("mg / tdc\\b", "mg/tdc");
        out = out.replaceAll("g / s\\b", "g/s");
        out = out.replaceAll("s / min\\b", "s/min");
        // Joins a degree-Celsius unit with a following A, which the unit spacing above can split
        // apart.
        out = StringsKt.replace(out, "°C A", "°CA", false);
        out = StringsKt.replace(out, "running / synchronized", "running / synchronized", true);
        // Adds the space after the comma that the rule lists leave out.
        out = StringsKt.replace(out, "running,synchronized", "running, synchronized", true);
        // Brings every RAW label to the same "RAW:" form with no space before the colon, whatever
        // its case.
        out = out.replaceAll("(?i)RAW\\s*:", "RAW:");
        // The last pass runs on trimmed, space-collapsed text, so its regexes see single spaces.
        return normalizeJoinedReportWords(StringsKt.trim(out).toString());
    }

    /**
     * Splits run-together words and unifies the spelling of known phrases. It first applies a
     * literal rule list, ignoring case and in order, and then a set of regexes that accept any
     * amount of whitespace, including none, between the words.
     */
    private static String normalizeJoinedReportWords(String text) {
        String out = text;

        // The rules run in list order on the running result, so the first rule that rewrites a
        // phrase decides what the later rules can still match.
        java.util.List<ReplacementRule> replacements = Arrays.asList(
                new ReplacementRule("MSE6-UDSDTC", "MSE6 - UDS DTC"),
                new ReplacementRule("MSE6 - UDSDTC", "MSE6 - UDS DTC"),
                new ReplacementRule("MSE6 UDS DTC", "MSE6 - UDS DTC"),

                new ReplacementRule("ExtendedUDS", "Extended-UDS"),
                new ReplacementRule("Extended UDS", "Extended-UDS"),
                new ReplacementRule("extendedUDS", "Extended-UDS"),

                new ReplacementRule("OBDDTC", "OBD-DTC"),
                new ReplacementRule("OBD DTC", "OBD-DTC"),
                new ReplacementRule("OBDfaults", "OBD faults"),

                new ReplacementRule("Noactive", "No active"),
                new ReplacementRule("09-08raw", "09-08 raw"),
                new ReplacementRule("0908data", "0908 data"),
                new ReplacementRule("Bank 1)", "Bank 1)"),
                new ReplacementRule("M3C HealthSummary", "M3C Health Summary"),
                new ReplacementRule("M3CHealthSummary", "M3C Health Summary"),

                new ReplacementRule("MSE6UDSDTC", "MSE6 UDS DTC"),
                new ReplacementRule("MSE6 UDSDTC", "MSE6 UDS DTC"),
                new ReplacementRule("extendedUDS", "extended UDS"),
                new ReplacementRule("shownas", "shown as"),
                new ReplacementRule("shown asactive", "shown as active"),
                new ReplacementRule("OBDemission", "OBD emission"),
                new ReplacementRule("OBD03", "OBD 03"),
                new ReplacementRule("0Aare", "0A are"),
                new ReplacementRule("thresholdBank", "threshold Bank"),
                new ReplacementRule("HighInput", "High Input"),
                new ReplacementRule("sensorrange", "sensor range"),

                new ReplacementRule("ExtendedUDS", "Extended UDS"),
                new ReplacementRule("extendeddiagnostic", "extended diagnostic"),
                new ReplacementRule("extended UDSmonitor", "extended UDS monitor"),
                new ReplacementRule("reportedas", "reported as"),
                new ReplacementRule("failedby", "failed by"),
                new ReplacementRule("asfailed", "as failed"),
                new ReplacementRule("andare", "and are"),
                new ReplacementRule("storedas", "stored as"),
                new ReplacementRule("0Astay", "0A stay"),
                new ReplacementRule("emissionDTC", "emission DTC"),

                new ReplacementRule("MSE6UDSDTC", "MSE6 UDS DTC"),
                new ReplacementRule("MSE6 UDSDTC", "MSE6 UDS DTC"),
                new ReplacementRule("extendedUDS", "extended UDS"),
                new ReplacementRule("shownas", "shown as"),
                new ReplacementRule("shown asactive", "shown as active"),
                new ReplacementRule("OBDemission", "OBD emission"),
                new ReplacementRule("OBD03", "OBD 03"),
                new ReplacementRule("0Aare", "0A are"),
                new ReplacementRule("thresholdBank", "threshold Bank"),
                new ReplacementRule("HighInput", "High Input"),
                new ReplacementRule("sensorrange", "sensor range"),
                new ReplacementRule("ExtendedUDS", "Extended UDS"),
                new ReplacementRule("extendeddiagnostic", "extended diagnostic"),
                new ReplacementRule("extended UDSmonitor", "extended UDS monitor"),
                new ReplacementRule("reportedas", "reported as"),
                new ReplacementRule("failedby", "failed by"),
                new ReplacementRule("asfailed", "as failed"),
                new ReplacementRule("andare", "and are"),
                new ReplacementRule("storedas", "stored as"),
                new ReplacementRule("0Astay", "0A stay"),
                new ReplacementRule("emissionDTC", "emission DTC"),
                new ReplacementRule("HealthSummary", "Health Summary"),

                new ReplacementRule("KWP 1AIdentification", "KWP 1A Identification"),
                new ReplacementRule("1AIdentification", "1A Identification"),

                new ReplacementRule("Mode 09Exhaustive", "Mode 09 Exhaustive"),
                new ReplacementRule("Mode 01Exhaustive", "Mode 01 Exhaustive"),

                new ReplacementRule("M3C OBD- Mode", "M3C OBD Mode"),
                new ReplacementRule("M3C OBD- Freeze", "M3C OBD Freeze"),
                new ReplacementRule("M3C OBD-DTC", "M3C OBD DTC"),
                new ReplacementRule("M3C OBDFreeze", "M3C OBD Freeze"),
                new ReplacementRule("M3C OBDDTC", "M3C OBD DTC"),
                new ReplacementRule("OBDFreeze", "OBD Freeze"),
                new ReplacementRule("OBDDTC", "OBD DTC"),
                new ReplacementRule("OBDstandardraw", "OBD standard raw"),
                new ReplacementRule("OBDstandard", "OBD standard"),
                new ReplacementRule("OBDengine speed", "OBD RPM"),
                new ReplacementRule("OBDRPM", "OBD RPM"),

                new ReplacementRule("KWP21 engine speedcandidate", "KWP21 RPM candidate"),
                new ReplacementRule("KWP21 speedcandidate", "KWP21 speed candidate"),
                new ReplacementRule("speedcandidate", "speed candidate"),

                new ReplacementRule("Injectiontime active", "Injection time"),
                new ReplacementRule("Injectiontime", "Injection time"),
                new ReplacementRule("Injectionactive", "Injection active"),
                new ReplacementRule("openloop", "open loop"),

                new ReplacementRule("Compare withOBDRPM", "Compare with OBD RPM"),
                new ReplacementRule("Compare withOBD RPM", "Compare with OBD RPM"),
                new ReplacementRule("Compare withOBD", "Compare with OBD"),

                new ReplacementRule("unsupportedby", "unsupported by"),
                new ReplacementRule("onthis", "on this"),
                new ReplacementRule("invalidsentinel", "invalid sentinel"),
                new ReplacementRule("standardmap", "standard map"),
                new ReplacementRule("standardor", "standard or"),
                new ReplacementRule("disabledor", "disabled or"),
                new ReplacementRule("stoppedor", "stopped or"),
                new ReplacementRule("Running/synchronized", "running / synchronized"),
                new ReplacementRule("running/synchronized", "running / synchronized"),
                new ReplacementRule("not supportedor nousable data", "not supported or no usable data"),
                new ReplacementRule("not supportedor no usable data", "not supported or no usable data"),
                new ReplacementRule("not supportedor", "not supported or"),
                new ReplacementRule("nousable", "no usable"),
                new ReplacementRule("no usabledata", "no usable data"),

                new ReplacementRule("NoDTC returned", "No DTC returned"),
                new ReplacementRule("NoDTC", "No DTC"),
                new ReplacementRule("No DTCreturned", "No DTC returned"),
                new ReplacementRule("SupportedPID", "Supported PID"),
                new ReplacementRule("SupportedMode", "Supported Mode"),
                new ReplacementRule("Statusmask", "Status mask"),
                new ReplacementRule("Nodecodable", "No decodable"),
                new ReplacementRule("minraw", "min raw"),
                new ReplacementRule("not evaluatedas", "not evaluated as"),
                new ReplacementRule("not evaluatedduring", "not evaluated during"),
                new ReplacementRule("evaluatedduring", "evaluated during"),
                new ReplacementRule("not fittedcandidate", "not fitted candidate"),
                new ReplacementRule("fittedcandidate", "fitted candidate"),

                new ReplacementRule("Adaptationcounter", "Adaptation counter"),
                new ReplacementRule("adaptationcounter", "adaptation counter"),
                new ReplacementRule("sensor not evaluated(raw", "sensor not evaluated (raw"),
                new ReplacementRule("not active /invalid", "not active / invalid"),
                new ReplacementRule("fitted/", "fitted /"),
                new ReplacementRule("1ARAW", "1A RAW"),
                new ReplacementRule("0ARAW", "0A RAW")
        );

        // Like the loop in cleanSingleLine, each replacement ignores case and rewrites every
        // occurrence in the text.
        for (ReplacementRule rule : replacements) {
            out = StringsKt.replace(out, (String) rule.from, (String) rule.to, true);
        }

        // Handles any spacing or case between M3C and the joined HealthSummary form left after the
        // literal rules.
        out = out.replaceAll("(?i)M3C\\s*HealthSummary", "M3C Health Summary");

        // Normalize the spacing inside known phrases regardless of case.
        out = out.replaceAll("(?i)OBD\\s*RPM", "OBD RPM");
        out = out.replaceAll("(?i)KWP21\\s*RPM\\s*candidate", "KWP21 RPM candidate");
        out = out.replaceAll("(?i)Injection\\s*time", "Injection time");
        out = out.replaceAll("(?i)open\\s*loop", "open loop");
        out = out.replaceAll("(?i)unsupported\\s*by", "unsupported by");
        out = out.replaceAll("(?i)on\\s*this", "on this");
        out = out.replaceAll("(?i)invalid\\s*sentinel", "invalid sentinel");
        out = out.replaceAll("(?i)not\\s*supported\\s*or\\s*no\\s*usable\\s*data", "not supported or no usable data");
        out = out.replaceAll("(?i)No\\s*DTC\\s*returned", "No DTC returned");
        out = out.replaceAll("(?i)Supported\\s*PID", "Supported PID");
        out = out.replaceAll("(?i)Supported\\s*Mode", "Supported Mode");
        out = out.replaceAll("(?i)Status\\s*mask", "Status mask");
        out = out.replaceAll("(?i)No\\s*decodable", "No decodable");
        // The hyphen is optional, so "MSE6UDSDTC", "MSE6 UDS DTC" and "mse6-uds dtc" all end as
        // "MSE6 - UDS DTC".
        out = out.replaceAll("(?i)MSE6\\s*-?\\s*UDS\\s*DTC", "MSE6 - UDS DTC");
        out = out.replaceAll("(?i)MSE6\\s*raw", "MSE6 raw");
        out = out.replaceAll("(?i)Supported\\s*raw", "Supported raw");
        out = out.replaceAll("(?i)Advertised\\s*counter", "Advertised counter");
        out = out.replaceAll("(?i)Ignition\\s*cycle", "Ignition cycle");
        out = out.replaceAll("(?i)completion\\s*count", "completion count");
        out = out.replaceAll("(?i)condition\\s*count", "condition count");
        out = out.replaceAll("(?i)EVAP\\s*monitor", "EVAP monitor");
        out = out.replaceAll("(?i)Mode\\s*09\\s*PID", "Mode 09 PID");
        out = out.replaceAll("(?i)threshold\\s*\\(", "threshold (");
        out = out.replaceAll("(?i)sensor\\s*range", "sensor range");
        // Turns an equals sign after "status" into a colon and a space; "status=ok" becomes
        // "status: ok".
        out = out.replaceAll("(?i)status\\s*=", "status: ");
        out = out.replaceAll("(?i)SAE\\s*hint\\s*=", "SAE hint: ");
        // These regexes run after the literal rules, so they decide the final form; "Extended UDS"
        // and "ExtendedUDS" both end as "Extended-UDS".
        out = out.replaceAll("(?i)Extended\\s*-?\\s*UDS", "Extended-UDS");
        // "OBD DTC" and "OBDDTC" in any case become "OBD-DTC", including inside "M3C OBD DTC".
        out = out.replaceAll("(?i)OBD\\s*-?\\s*DTC", "OBD-DTC");
        out = out.replaceAll("(?i)No\\s*active", "No active");
        out = out.replaceAll("(?i)OBD\\s*faults", "OBD faults");
        out = out.replaceAll("(?i)09-08\\s*raw", "09-08 raw");
        return out;
    }
}
