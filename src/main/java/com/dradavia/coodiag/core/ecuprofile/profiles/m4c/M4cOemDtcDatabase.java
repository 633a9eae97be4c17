/*
 * Holds fixed tables of M4C OEM fault codes, one for the four SAG variants and one for the two
 * Vitesco variants, and resolves a variant plus a code to a table entry. Both lookups start from
 * entriesForVariant, which picks the table for a variant or an empty list. findByObdCode matches a
 * trimmed, uppercased OBD code and wraps the entry's text in a DtcDefinition with English and
 * German source notes. findRawUds reduces free-form input to at most its last six hex characters
 * and returns the first entry with that UDS code. The tables are built once in static initializers
 * and only read afterwards, so calls can come in any order.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.m4c;

import com.dradavia.coodiag.core.dtc.DtcDefinition;
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Known M4C DTC entries for SAG and Vitesco variants.
 */
public final class M4cOemDtcDatabase {
    /**
     * The only instance, since the constructor is private; every lookup is an instance method, so
     * callers reach them through this field.
     */
    public static final M4cOemDtcDatabase INSTANCE = new M4cOemDtcDatabase();

    /**
     * In this table each entry's second argument is "P" followed by its first argument, and every
     * first argument ends in "00". findRawUds compares against the first argument and
     * findByObdCode against the second. Each OBD code appears once here, so findByObdCode sees at
     * most one match per lookup.
     */
    private static final List<M4cOemDtcEntry> sag2s4sEntries = CollectionsKt.listOf(new M4cOemDtcEntry("003100", "P003100", "O2 sensor heater circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("003200", "P003200", "O2 Sensor heater circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("010100", "P010100", "MAF plausibility", 1),
            new M4cOemDtcEntry("010700", "P010700", "Crankcase pressure sensor circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("010800", "P010800", "Crankcase pressure sensor circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("011200", "P011200", "Intake air temperature sensor 1 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("011300", "P011300", "Intake air temperature sensor 1 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("011700", "P011700", "Engine coolant temperature sensor 1 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("011800", "P011800", "Engine coolant temperature sensor 1 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("012200", "P012200", "Throttle position sensor/switch 'A' circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("012300", "P012300", "Throttle position sensor/switch 'A' circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("013100", "P013100", "O2 sensor circuit low voltage", 1),
            new M4cOemDtcEntry("013200", "P013200", "O2 Sensor circuit high voltage", 1),
            new M4cOemDtcEntry("023100", "P023100", "Electric fuel pump circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("023200", "P023200", "Electric fuel pump circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("026100", "P026100", "Injector 1 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("026200", "P026200", "Injector 1 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("026400", "P026400", "Injector 2 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("026500", "P026500", "Injector 2 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("032500", "P032500", "Knock sensor circuit malfunction", 1),
            new M4cOemDtcEntry("035100", "P035100", "Ignition coil 'A' primary/secondary circuit", 1),
            new M4cOemDtcEntry("037000", "P037000", "Crankshaft position sensor 'A' circuit lost synchronization", 1),
            new M4cOemDtcEntry("037100", "P037100", "Crankshaft position sensor 'A' circuit too many pulses", 1),
            new M4cOemDtcEntry("044400", "P044400", "EVAP system purge control valve 'A' circuit open - circuit open", 1),
            new M4cOemDtcEntry("045800", "P045800", "EVAP system purge control valve 'A' circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("045900", "P045900", "EVAP system purge control valve 'A' circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("052200", "P052200", "Oil pump circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("052300", "P052300", "Oil Pump circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("056200", "P056200", "Battery voltage diagnosis system voltage low", 1),
            new M4cOemDtcEntry("056300", "P056300", "Battery voltage diagnosis system voltage high", 1),
            new M4cOemDtcEntry("064200", "P064200", "Sensor voltage 1 circuit low", 1),
            new M4cOemDtcEntry("064300", "P064300", "Sensor voltage 1 circuit high", 1),
            new M4cOemDtcEntry("065200", "P065200", "Sensor voltage 2 circuit low", 1),
            new M4cOemDtcEntry("065300", "P065300", "Sensor voltage 2 circuit high", 1),
            new M4cOemDtcEntry("091600", "P091600", "Gear position sensor lower threshold", 1),
            new M4cOemDtcEntry("091700", "P091700", "Gear position sensor higher threshold", 1),
            new M4cOemDtcEntry("110700", "P110700", "Ambient air pressure sensor circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("110800", "P110800", "Ambient air pressure sensor circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("140200", "P140200", "Exhaust Valve Circuit Low - circuit short to ground", 1),
            new M4cOemDtcEntry("140300", "P140300", "Exhaust Valve Circuit High - circuit short to battery", 1),
            new M4cOemDtcEntry("140400", "P140400", "Exhaust Valve Mechanical Error Lower Position - commanded position not reachable", 1),
            new M4cOemDtcEntry("140500", "P140500", "Exhaust Valve Mechanical Error Upper Position - commanded position not reachable", 1),
            new M4cOemDtcEntry("140600", "P140600", "Exhaust Valve Mechanical Error - commanded position not reachable", 1),
            new M4cOemDtcEntry("140700", "P140700", "Exhaust control actuator feedback missing", 1),
            new M4cOemDtcEntry("140800", "P140800", "Exhaust control actuator overtemperature", 1),
            new M4cOemDtcEntry("140900", "P140900", "Exhaust control actuator end positions not learned", 1),
            new M4cOemDtcEntry("140A00", "P140A00", "Exhaust control actuator invalid PWM_IN signal", 1),
            new M4cOemDtcEntry("163100", "P163100", "Tilt switch circuit low", 1),
            new M4cOemDtcEntry("163200", "P163200", "Tilt switch diagnosis", 1),
            new M4cOemDtcEntry("250C00", "P250C00", "Engine Oil Level Sensor Circuit Low - circuit short to ground", 1),
            new M4cOemDtcEntry("250D00", "P250D00", "Engine Oil Level Sensor Circuit High - circuit short to battery", 1),
            new M4cOemDtcEntry("260C00", "P260C00", "Oillamp - circuit open", 1),
            new M4cOemDtcEntry("260D00", "P260D00", "Oillamp - circuit short to ground", 1),
            new M4cOemDtcEntry("260E00", "P260E00", "Oillamp - circuit short to battery", 1));

    /**
     * Unlike the SAG table, the last two characters of the UDS codes vary here, for example "11",
     * "12", "13", "4B" or "77". Some codes such as "010100" also appear in the SAG table with the
     * same text. Each code still appears only once within this table.
     */
    private static final List<M4cOemDtcEntry> vitescoV1V2Entries = CollectionsKt.listOf(new M4cOemDtcEntry("003111", "P003111", "O2 sensor heater circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("003212", "P003212", "O2 Sensor heater circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("010100", "P010100", "MAF plausibility", 1),
            new M4cOemDtcEntry("010500", "P010500", "Crankcase pressure sensor circuit", 1),
            new M4cOemDtcEntry("010600", "P010600", "Crankcase pressure sensor circuit range/performance", 1),
            new M4cOemDtcEntry("010711", "P010711", "Crankcase pressure sensor circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("010812", "P010812", "Crankcase pressure sensor circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("011000", "P011000", "Intake air temperature sensor 1 circuit", 1),
            new M4cOemDtcEntry("011211", "P011211", "Intake air temperature sensor 1 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("011312", "P011312", "Intake air temperature sensor 1 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("011413", "P011413", "Intake air temperature sensor 1 circuit open - circuit open", 1),
            new M4cOemDtcEntry("011500", "P011500", "Engine coolant temperature sensor 1 circuit", 1),
            new M4cOemDtcEntry("011711", "P011711", "Engine coolant temperature sensor 1 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("011812", "P011812", "Engine coolant temperature sensor 1 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("011913", "P011913", "Engine coolant temperature sensor 1 circuit open - circuit open", 1),
            new M4cOemDtcEntry("012000", "P012000", "Throttle position sensor/switch 'A' circuit", 1),
            new M4cOemDtcEntry("012100", "P012100", "Throttle position sensor/switch 'A' circuit adaption failure", 1),
            new M4cOemDtcEntry("012211", "P012211", "Throttle position sensor/switch 'A' circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("012312", "P012312", "Throttle position sensor/switch 'A' circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("013000", "P013000", "O2 sensor circuit", 1),
            new M4cOemDtcEntry("013100", "P013100", "O2 sensor circuit low voltage", 1),
            new M4cOemDtcEntry("013200", "P013200", "O2 Sensor circuit high voltage", 1),
            new M4cOemDtcEntry("017100", "P017100", "Lambda control diagnosis system too lean", 1),
            new M4cOemDtcEntry("017200", "P017200", "Lambda control diagnosis system too rich", 1),
            new M4cOemDtcEntry("020100", "P020100", "Injector 1 circuit", 1),
            new M4cOemDtcEntry("020200", "P020200", "Injector 2 circuit", 1),
            new M4cOemDtcEntry("023000", "P023000", "Electric fuel pump circuit", 1),
            new M4cOemDtcEntry("023111", "P023111", "Electric fuel pump circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("023212", "P023212", "Electric fuel pump circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("026111", "P026111", "Injector 1 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("026212", "P026212", "Injector 1 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("026411", "P026411", "Injector 2 circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("026512", "P026512", "Injector 2 circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("035100", "P035100", "Ignition coil 'A' primary/secondary circuit", 1),
            new M4cOemDtcEntry("037000", "P037000", "Crankshaft position sensor 'A' circuit lost synchronization", 1),
            new M4cOemDtcEntry("037100", "P037100", "Crankshaft position sensor 'A' circuit too many pulses", 1),
            new M4cOemDtcEntry("037300", "P037300", "Crankshaft position sensor 'A' circuit range/performance", 1),
            new M4cOemDtcEntry("037400", "P037400", "Crankshaft position sensor 'A' circuit no signal", 1),
            new M4cOemDtcEntry("044413", "P044413", "EVAP system purge control valve 'A' circuit open - circuit open", 1),
            new M4cOemDtcEntry("045811", "P045811", "EVAP system purge control valve 'A' circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("045912", "P045912", "EVAP system purge control valve 'A' circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("047531", "P047531", "Exhaust pressure control valve malfunction - no signal", 1),
            new M4cOemDtcEntry("04754B", "P04754B", "Exhaust pressure control valve malfunction - over temperature", 1),
            new M4cOemDtcEntry("047578", "P047578", "Exhaust pressure control valve malfunction - alignment or adjustment incorrect", 1),
            new M4cOemDtcEntry("047900", "P047900", "Exhaust control actuator invalid PWM_IN signal", 1),
            new M4cOemDtcEntry("052000", "P052000", "Oil pump circuit", 1),
            new M4cOemDtcEntry("052211", "P052211", "Oil pump circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("052312", "P052312", "Oil Pump circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("056000", "P056000", "Battery voltage diagnosis system voltage circuit", 1),
            new M4cOemDtcEntry("056200", "P056200", "Battery voltage diagnosis system voltage low", 1),
            new M4cOemDtcEntry("056300", "P056300", "Battery voltage diagnosis system voltage high", 1),
            new M4cOemDtcEntry("060800", "P060800", "Reference voltage diagnosis control module VSS output 'A'", 1),
            new M4cOemDtcEntry("064200", "P064200", "Sensor voltage 1 circuit low", 1),
            new M4cOemDtcEntry("064300", "P064300", "Sensor voltage 1 circuit high", 1),
            new M4cOemDtcEntry("065200", "P065200", "Sensor voltage 2 circuit low", 1),
            new M4cOemDtcEntry("065300", "P065300", "Sensor voltage 2 circuit high", 1),
            new M4cOemDtcEntry("091400", "P091400", "Gear position sensor lower threshold", 1),
            new M4cOemDtcEntry("091700", "P091700", "Gear position sensor higher threshold", 1),
            new M4cOemDtcEntry("091900", "P091900", "Gear position sensor plausibility, range check", 1),
            new M4cOemDtcEntry("110711", "P110711", "Ambient air pressure sensor circuit low - circuit short to ground", 1),
            new M4cOemDtcEntry("110812", "P110812", "Ambient air pressure sensor circuit high - circuit short to battery", 1),
            new M4cOemDtcEntry("130000", "P130000", "Main relay diagnosis", 1),
            new M4cOemDtcEntry("140100", "P140100", "Exhaust Valve Circuit", 1),
            new M4cOemDtcEntry("140211", "P140211", "Exhaust Valve Circuit Low - circuit short to ground", 1),
            new M4cOemDtcEntry("140312", "P140312", "Exhaust Valve Circuit High - circuit short to battery", 1),
            new M4cOemDtcEntry("140477", "P140477", "Exhaust Valve Mechanical Error Lower Position - commanded position not reachable", 1),
            new M4cOemDtcEntry("140577", "P140577", "Exhaust Valve Mechanical Error Upper Position - commanded position not reachable", 1),
            new M4cOemDtcEntry("140677", "P140677", "Exhaust Valve Mechanical Error - commanded position not reachable", 1),
            new M4cOemDtcEntry("163000", "P163000", "Tilt switch circuit", 1),
            new M4cOemDtcEntry("163100", "P163100", "Tilt switch circuit low", 1),
            new M4cOemDtcEntry("163200", "P163200", "Tilt switch diagnosis", 1),
            new M4cOemDtcEntry("250A01", "P250A01", "Engine Oil Level Sensor Circuit - General Electric Failure", 1),
            new M4cOemDtcEntry("250C11", "P250C11", "Engine Oil Level Sensor Circuit Low - circuit short to ground", 1),
            new M4cOemDtcEntry("250D12", "P250D12", "Engine Oil Level Sensor Circuit High - circuit short to battery", 1),
            new M4cOemDtcEntry("260C13", "P260C13", "Oillamp - circuit open", 1),
            new M4cOemDtcEntry("260D11", "P260D11", "Oillamp - circuit short to ground", 1),
            new M4cOemDtcEntry("260E12", "P260E12", "Oillamp - circuit short to battery", 1));

    /**
     * The four SAG ids share one list instance and the two Vitesco ids share the other, so a
     * change to either table affects all variants mapped to it. Any EcuVariantId not listed here
     * gets an empty list from entriesForVariant, and both lookups then return null.
     */
    private static final Map<EcuVariantId, List<M4cOemDtcEntry>> tablesByVariant = MapsKt.mapOf(new Pair<>(EcuVariantId.M4C_SAG_2S_EN_V1, sag2s4sEntries),
            new Pair<>(EcuVariantId.M4C_SAG_2S_MX_V1, sag2s4sEntries),
            new Pair<>(EcuVariantId.M4C_SAG_4S_EN_V1, sag2s4sEntries),
            new Pair<>(EcuVariantId.M4C_SAG_4S_MX_V1, sag2s4sEntries),
            new Pair<>(EcuVariantId.M4C_VITESCO_V1, vitescoV1V2Entries),
            new Pair<>(EcuVariantId.M4C_VITESCO_V2, vitescoV1V2Entries));

    public static final int $stable = 8;

    private M4cOemDtcDatabase() {
    }

    /**
     * Returns the mapped table, or an empty list when id is null or the variant has no mapping. Since both
     * mapped lists are non-null, callers never get null from here.
     */
    public final List<M4cOemDtcEntry> entriesForVariant(EcuVariantId id) {
        // A null id skips the map and goes straight to the empty-list fallback on the next line.
        List<M4cOemDtcEntry> list = id != null ? tablesByVariant.get(id) : null;
        return list == null ? CollectionsKt.emptyList() : list;
    }

    /**
     * Returns a definition only when at least one entry in the variant's table has exactly the
     * normalized OBD code and all such entries share one text; otherwise it returns null. Only the
     * ends of the input are trimmed, so inner spaces stay and make the match fail. For example, "
     * p010100 " becomes "P010100" and matches, but "P01 0100" does not. A null id or an unmapped
     * variant gives an empty table and therefore null.
     */
    public final DtcDefinition findByObdCode(EcuVariantId id, String obdCode) {
        // Fails with a NullPointerException on a null obdCode before any work is done.
        obdCode.getClass();
        // Using Locale.US keeps the uppercasing independent of the device locale, so a lowercase
        // "p" or hex letter always maps to the ASCII capital that the tables use.
        String upperCode = StringsKt.trim(obdCode).toString().toUpperCase(Locale.US);
        List indexedEntries = entriesForVariant(id);
        // Collects every matching entry in table order instead of stopping at the first one, so
        // the text-agreement check below can see all of them.
        ArrayList matchedGroupList = new ArrayList();
        for (Object element : indexedEntries) {
            if (Intrinsics.areEqual(((M4cOemDtcEntry) element).getObdCode(), upperCode)) {
                matchedGroupList.add(element);
            }
        }
        // No match, including the empty-table case for unknown or null ids, ends the lookup here.
        if (matchedGroupList.isEmpty()) {
            return null;
        }
        // For a collection this gives its size, so the list is presized to one slot per match; 10
        // is only the fallback for non-collection input.
        int descLimit = CollectionsKt.collectionSizeOrDefault(matchedGroupList, 10);
        ArrayList descriptions = new ArrayList(descLimit);
        Iterator iterator = matchedGroupList.iterator();
        while (iterator.hasNext()) {
            descriptions.add(((M4cOemDtcEntry) iterator.next()).getText());
        }
        // distinct keeps the first occurrence of each text in order. If two matches had different
        // texts the size would exceed one, and the check below rejects the lookup rather than
        // choosing one.
        List extractedDescriptions = CollectionsKt.distinct(descriptions);
        List descslist = CollectionsKt.toList(extractedDescriptions);
        // Only answer when all matching entries agree on one text
        if (descslist.size() != 1) {
            return null;
        }
        // Because all matches passed the one-text check, taking the first entry gives the same
        // text that any other match would.
        M4cOemDtcEntry matchedEntry = (M4cOemDtcEntry) CollectionsKt.first(matchedGroupList);
        String descriptionSummary = matchedEntry.getText();
        String erorrType = matchedEntry.getText();
        String displayName = "M4C";
        String stringBuilder;
        // The assignment inside the condition loads the variant's display name. It falls back to
        // "M4C" when there is no id or the display name is null, so the note always names
        // something.
        if (id == null || (stringBuilder = id.getDisplayName()) == null) {
            stringBuilder = "M4C";
        }
        // For a variant whose display name is "X", this produces "Original M4C diagnosis DTC
        // definition for X.".
        String repairGuide = "Original M4C diagnosis DTC definition for " + stringBuilder + ".";
        // Computes the same name a second time for the German note, with the same "M4C" fallback
        // already stored in displayName.
        if (id != null) {
            String modelName = id.getDisplayName();
            if (modelName != null) {
                displayName = modelName;
            }
        }
        // German counterpart of the English note above, built from the same name.
        String modelNameText = "Originale M4C-Diagnose-DTC-Definition f\u00fcr " + displayName + ".";
        // The code passed in is the normalized input, which equals the matched entry's OBD code.
        // The entry text fills the second and third positions, the English note the seventh, the
        // German note the eighth, and all other positions are null.
        return new DtcDefinition(upperCode, descriptionSummary, erorrType, null, null, null, repairGuide, modelNameText, null, null, null, null, null, null, null, null);
    }

    /**
     * Finds the entry whose UDS code matches a raw code in free-form input. rawUds must be
     * non-null. The text is uppercased, a leading "DTC" is removed, and only hex characters are
     * kept, so separators such as spaces or colons drop out.
     */
    public final M4cOemDtcEntry findRawUds(EcuVariantId id, String rawUds) {
        // Holds the candidate currently being compared in the search loop and, when the loop ends
        // on a match, the entry that is returned.
        Object uds;
        try {
            // Rejects a null rawUds with a NullPointerException before any normalization.
            rawUds.getClass();
            String normalizedRaw = StringsKt.trim(rawUds).toString().toUpperCase(Locale.US);
            // Only a "DTC" at the very start of the trimmed, uppercased text is removed; anywhere
            // else its letters D and C count as hex digits and are kept by the filter below.
            String normalizedWithoutDtc = StringsKt.removePrefix(normalizedRaw, "DTC");
            StringBuilder uppercase = new StringBuilder();
            // Keep only hex digits
            for (int charIndex = 0; charIndex < normalizedWithoutDtc.length(); charIndex++) {
                char char1 = normalizedWithoutDtc.charAt(charIndex);
                // The uppercasing above means only 'A' to 'F' need checking for letters.
                // Character.isDigit also accepts non-ASCII digits, and these are kept but can
                // never equal a table code.
                if (Character.isDigit(char1) || ('A' <= char1 && char1 < 'G')) {
                    uppercase.append(char1);
                }
            }
            // Keeps the last six characters so prefixes such as "0x" stop counting. For example,
            // "0x01 01 00" filters to "0010100" and becomes "010100". Shorter results are kept
            // whole, and since every table code has six characters, a result like "0101" matches
            // nothing.
            String udsCode = StringsKt.takeLast(uppercase.toString(), 6);
            // Linear scan in table order; the first entry whose UDS code equals udsCode wins, and
            // running out of entries returns null.
            Iterator entries = entriesForVariant(id).iterator();
            do {
                if (!entries.hasNext()) {
                    return null;
                }
                uds = entries.next();
            } while (!Intrinsics.areEqual(((M4cOemDtcEntry) uds).getUdsDtc(), udsCode));
            return (M4cOemDtcEntry) uds;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked, so the original throwable is thrown as is, even a checked one,
     * without a throws clause at the call site. The method never returns normally; the
     * RuntimeException return type only lets callers write the call as a throw statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
