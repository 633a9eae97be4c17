/*
 * Holds the fixed data for one ECU family profile as static constants behind a single instance.
 * The data covers marker strings for recognising the ECU, UDS identifier lists for identification,
 * current data and DTC reads, two fast-wakeup profiles, live-data value definitions and the
 * catalogue of service functions with their request strings. Every list is built once during class
 * initialisation, and the getters hand out those same objects to every caller. Three methods pick
 * data per EcuVariantId and two look up fixed run times by function id. The only computed lists
 * are the per-variant current-data subsets, which the private filter helper derives from the full
 * list.
 */
package com.dradavia.coodiag.core.ecuprofile.profiles.m4c;

import com.dradavia.coodiag.core.ecuprofile.EcuVariantId;
import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition;
import com.dradavia.coodiag.core.kwp.KtmKwpFastWakeupProfiles;
import com.dradavia.coodiag.core.kwp.KwpFastWakeupProfile;
import com.dradavia.coodiag.core.livedata.LiveDataDecoder;
import com.dradavia.coodiag.core.livedata.LiveDataPid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Static constants plus a private constructor; INSTANCE is the only object, and its instance
 * methods read only static state.
 */
public final class M4cDefinitions {
    /**
     * Must stay the first static field. The initialisers of sag2sMxCurrentDataDids and
     * sag4sCurrentDataDids call INSTANCE.filter, and static fields initialise in textual order, so
     * moving this line below them would leave INSTANCE null at that point and class initialisation
     * would fail with a NullPointerException.
     */
    public static final M4cDefinitions INSTANCE = new M4cDefinitions();

    /**
     * profileId and familyName are public compile-time constants read without getters, so other
     * classes may have their values embedded at compile time and need recompiling if these change.
     */
    public static final String profileId = "KTM_HQV_TBI_SERIES_M4C";
    public static final String familyName = "Vitesco M4C";

    /**
     * Seven ECU-type markers; they also form the first seven entries of strongMarkers, so a value
     * added here becomes a strong marker too.
     */
    private static final List<String> confirmedEcuTypeMarkers = CollectionsKt.listOf(
        "EMS_VITESCO_M4C_V1",
        "EMS_VITESCO_M4C_V2",
        "EMS_SAG_M4C_2EN_V1",
        "EMS_SAG_M4C_2MX_V1",
        "EMS_SAG_M4C_4EN_V1",
        "EMS_SAG_M4C_4MX_V1",
        "EMS_SAG_M4C_HW6_V1"
    );

    /**
     * Five application markers, appended to strongMarkers right after the ECU-type markers. Three
     * of them begin with a listed application prefix (KA420SX2462034 with KA420, both KA450
     * entries with KA450), while the two entries beginning KA40 match none of the prefixes.
     */
    private static final List<String> confirmedApplicationMarkers = CollectionsKt.listOf(
        "KA40EU2461001",
        "KA40SX2461001",
        "KA420SX2462034",
        "KA450EU2461001",
        "KA450SX2461001"
    );

    /**
     * Three prefixes kept apart from the full markers; KA440 is the only one that no listed
     * application marker starts with.
     */
    private static final List<String> confirmedApplicationPrefixes = CollectionsKt.listOf(
        "KA420",
        "KA440",
        "KA450"
    );

    /**
     * Two markers listed on their own and absent from strongMarkers; this class only exposes them
     * through getRejectedAutoDetectionMarkers.
     */
    private static final List<String> rejectedAutoDetectionMarkers = CollectionsKt.listOf(
        "CB151000KTCB1510",
        "CB151010CB1510"
    );

    /**
     * Concatenates, in order, the seven ECU-type markers, the five application markers and twelve
     * further literals, giving 24 entries. The two source lists are read here, so they must be
     * declared above this field, and each plus call builds a new list rather than a view. Some
     * literals are substrings of others, so a text containing 431T481SMR260507 also contains
     * T481SMR.
     */
    private static final List<String> strongMarkers = CollectionsKt.plus(
        CollectionsKt.plus(confirmedEcuTypeMarkers, confirmedApplicationMarkers),
        CollectionsKt.listOf(
        "431T481SMR260507",
        "431T481SMR",
        "T481SMR260507",
        "T481SMR",
        "BFBEB113",
        "8001A000",
        "CB431000KTCB4310",
        "CB431010CB4310",
        "KT CB4403100",
        "DF9E9AD1",
        "T4T2033B.A2L",
        "T2T9033B.A2L"
        )
    );

    /**
     * Thirteen UDS data identifiers in hex, without the 22 service byte; this full list is what
     * identificationDidsForVariant returns for null and every non-boot variant.
     */
    private static final List<String> canUdsIdentificationDids = CollectionsKt.listOf(
        "F110",
        "F111",
        "F180",
        "F181",
        "F187",
        "F18C",
        "F190",
        "F192",
        "F198",
        "F199",
        "F201",
        "F202",
        "F203"
    );

    /**
     * The first two DIDs of the full identification list; canUdsProbeSequence reads the same two,
     * as 22F110 and 22F111, after its session and F190 steps.
     */
    private static final List<String> oemVariantProbeIdentificationDids = CollectionsKt.listOf(
        "F110",
        "F111"
    );

    /**
     * Eight-DID subset returned for the seven boot variants; it drops F181, F187, F190, F201 and
     * F202 from the full list and keeps the rest in the same order.
     */
    private static final List<String> oemBootIdentificationDids = CollectionsKt.listOf(
        "F110",
        "F111",
        "F180",
        "F18C",
        "F192",
        "F198",
        "F199",
        "F203"
    );

    /**
     * The full current-data list of 38 DIDs, holding the same DIDs in the same order as
     * liveDataDefinitions; keep the two aligned when adding or removing an entry.
     */
    private static final List<String> currentDataDids = CollectionsKt.listOf(
        "0101",
        "0103",
        "0104",
        "0106",
        "010A",
        "0111",
        "0114",
        "0116",
        "0120",
        "0310",
        "0401",
        "0402",
        "0403",
        "0404",
        "0405",
        "0406",
        "0407",
        "0408",
        "0409",
        "040A",
        "040B",
        "040C",
        "040D",
        "040E",
        "0410",
        "0411",
        "0412",
        "0500",
        "0501",
        "0502",
        "0503",
        "0504",
        "0505",
        "0506",
        "0515",
        "0516",
        "0517",
        "0518"
    );

    /**
     * Hand-written 26-entry subset of currentDataDids rather than one derived through filter. It
     * drops 0111, 0408 to 040A, 0503 to 0506 and 0515 to 0518, twelve DIDs in all, so a DID added
     * to the full list does not reach this one unless it is added here as well.
     */
    private static final List<String> vitescoV1V2CurrentDataDids = CollectionsKt.listOf(
        "0101",
        "0103",
        "0104",
        "0106",
        "010A",
        "0114",
        "0116",
        "0120",
        "0310",
        "0401",
        "0402",
        "0403",
        "0404",
        "0405",
        "0406",
        "0407",
        "040B",
        "040C",
        "040D",
        "040E",
        "0410",
        "0411",
        "0412",
        "0500",
        "0501",
        "0502"
    );

    /**
     * An alias, not a copy: the same list object as currentDataDids, so SAG 2S EN and the null and
     * default cases return identical content. It must stay below currentDataDids, because Java
     * rejects reading a static field by simple name before its declaration.
     */
    private static final List<String> sag2sEnCurrentDataDids = currentDataDids;

    /**
     * Derived at class initialisation by dropping only 0412 from the 2S EN list and keeping the
     * order, so 38 entries give 37. Because it reads sag2sEnCurrentDataDids, it must come after
     * that field.
     */
    private static final List<String> sag2sMxCurrentDataDids = INSTANCE.filter(
        sag2sEnCurrentDataDids,
        (String value) -> !Intrinsics.areEqual(value, "0412")
    );

    /**
     * Drops 0410, 0411 and 0412 from the full list, so 38 entries give 35 in the same order. The
     * lambda builds the three-element set again on each of its 38 calls, which happens once,
     * during initialisation.
     */
    private static final List<String> sag4sCurrentDataDids = INSTANCE.filter(
        currentDataDids,
        (String value) -> !SetsKt.setOf("0410", "0411", "0412").contains(value)
    );

    /**
     * Three ReadDTCInformation requests (service 19, sub-function 02, report by status mask),
     * differing only in the final status-mask byte. Java joins the two literals in the middle
     * entry into the single constant 19020C, so it behaves like the other two.
     */
    private static final List<String> udsDtcReadRequests = CollectionsKt.listOf(
        "190209",
        "1902" + "0C",
        "19027B"
    );

    /**
     * Plain text exposed through getSnapshotServiceNote; no 19 04 request appears in
     * udsDtcReadRequests or elsewhere in this class.
     */
    private static final String snapshotServiceNote = "19 04 snapshot by DTC number is prepared but only used later when a concrete DTC is present.";

    /**
     * Both profiles are fetched from the fast-wakeup holder's INSTANCE while this class
     * initialises, so that holder class is initialised first.
     */
    private static final List<KwpFastWakeupProfile> fastWakeupKlineProfiles = CollectionsKt.listOf(
        KtmKwpFastWakeupProfiles.INSTANCE.getSxF2023PlusM4c(),
        KtmKwpFastWakeupProfiles.INSTANCE.getExcF2024PlusM4c()
    );

    /**
     * Full request strings with the service byte included, unlike the bare DID lists above. 10 01
     * asks for the default diagnostic session, and three ReadDataByIdentifier requests follow for
     * F190, F110 and F111, so the listed order puts the session request before the reads.
     */
    private static final List<String> canUdsProbeSequence = CollectionsKt.listOf(
        "1001",
        "22F190",
        "22F110",
        "22F111"
    );

    /**
     * Upper-case text markers. Both INSTRUMENT and COMBINATION INSTRUMENT are listed, so any text
     * containing the longer one also contains the shorter.
     */
    private static final List<String> ccuNotEngineMarkers = CollectionsKt.listOf(
        "CCU",
        "BLUETOOTH",
        "Q5PQP5",
        "CONNECTIVITY",
        "COMBINATION INSTRUMENT",
        "INSTRUMENT"
    );

    // Entries without a unit pass an empty unit.
    private static final List<LiveDataPid> liveDataDefinitions = CollectionsKt.listOf(
        new LiveDataPid("0101", "22", "Engine speed", "Motordrehzahl", "rpm", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0103", "22", "Intake air temperature", "Ansauglufttemperatur", "°C", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0104", "22", "Mass air flow", "Luftmasse", "mg/stroke", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0106", "22", "Battery voltage", "Batteriespannung", "V", 1, LiveDataDecoder.RAW),
        new LiveDataPid("010A", "22", "Throttle position", "Drosselklappenposition", "°", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0111", "22", "Engaged gear", "Eingelegter Gang", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0114", "22", "Throttle sensor voltage", "Drosselklappensensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0116", "22", "MIL status", "MIL-Status", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0120", "22", "Engine hours", "Betriebsstunden", "min", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0310", "22", "Transport bit", "Transportmodus-Bit", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0401", "22", "Coolant temperature", "Kühlmitteltemperatur", "°C", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0402", "22", "Coolant temperature sensor voltage", "Kühlmitteltemperatursensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0403", "22", "Intake air temperature sensor voltage", "Ansauglufttemperatursensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0404", "22", "Ambient pressure", "Umgebungsdruck", "mbar", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0405", "22", "Ambient pressure sensor voltage", "Umgebungsdrucksensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0406", "22", "Crankcase pressure", "Kurbelgehäusedruck", "mbar", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0407", "22", "Crankcase pressure sensor voltage at stopped engine", "Kurbelgehäusedrucksensor-Spannung bei Motorstillstand", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0408", "22", "Neutral gear", "Neutralgang", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0409", "22", "Gear sensor voltage", "Gangsensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("040A", "22", "Gear sensor adaption done", "Gangsensor-Adaption abgeschlossen", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("040B", "22", "Adapted fully closed throttle position", "Adaptierte vollständig geschlossene Drosselklappenposition", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("040C", "22", "Adapted idle throttle position", "Adaptierte Leerlauf-Drosselklappenposition", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("040D", "22", "Rollover sensor status", "Überschlagsensor-Status", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("040E", "22", "Rollover sensor voltage", "Überschlagsensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0410", "22", "Exhaust valve setpoint", "Auspuffklappen-Sollwert", "%", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0411", "22", "Exhaust valve current position", "Auspuffklappen-Istposition", "%", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0412", "22", "Oil level sensor voltage", "Ölstandsensor-Spannung", "V", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0500", "22", "User setting tool for modification", "Benutzerwerkzeug für Modifikation", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0501", "22", "User setting tool for expert mode modification", "Benutzerwerkzeug für Expertenmodus-Modifikation", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0502", "22", "Engine hours matrix", "Betriebsstundenmatrix", "", 96, LiveDataDecoder.RAW),
        new LiveDataPid("0503", "22", "User setting tool expert mode modification history", "Änderungshistorie Expertenmodus", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0504", "22", "Riding mode", "Fahrmodus", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0505", "22", "Traction control switch", "Traktionskontrollschalter", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0506", "22", "Quickshift switch", "Quickshift-Schalter", "", 1, LiveDataDecoder.RAW),
        new LiveDataPid("0515", "22", "Throttle screw adjustment idle throttle position sensor min", "Drosselklappenschrauben-Einstellung Leerlauf TPS Minimum", "°", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0516", "22", "Throttle screw adjustment idle throttle position sensor max", "Drosselklappenschrauben-Einstellung Leerlauf TPS Maximum", "°", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0517", "22", "Throttle screw adjustment cold start throttle position sensor min", "Drosselklappenschrauben-Einstellung Kaltstart TPS Minimum", "°", 2, LiveDataDecoder.RAW),
        new LiveDataPid("0518", "22", "Throttle screw adjustment cold start throttle position sensor max", "Drosselklappenschrauben-Einstellung Kaltstart TPS Maximum", "°", 2, LiveDataDecoder.RAW)
    );

    /**
     * Eleven service-function ids, each matching an id in the 22-entry serviceFunctions list.
     * Membership is by exact string, so renaming a function means changing it in both places.
     */
    private static final Set<String> sx2tTbiServiceFunctionIds = SetsKt.setOf(
        "m4c_deep_identification",
        "m4c_clear_dtc",
        "m4c_fuel_pump",
        "m4c_injector_1",
        "m4c_injector_2",
        "m4c_ignition_test",
        "m4c_oil_pump_start",
        "m4c_oil_pump_stop",
        "m4c_erase_adaptive_values",
        "m4c_tps_bottom_limit_adaption",
        "m4c_tps_basic_setting"
    );

    /**
     * Run times in milliseconds for five functions: 3000 for the fuel pump, both injectors and the
     * ignition test, and 5000 for the cooling-fan auto test. An id absent here, such as
     * m4c_cooling_fan_start, counts as not fixed-duration even though its start request equals the
     * auto test's.
     */
    private static final Map<String, Long> fixedDurationServiceMs = MapsKt.mapOf(
        new Pair<>("m4c_fuel_pump", 3_000L),
        new Pair<>("m4c_injector_1", 3_000L),
        new Pair<>("m4c_injector_2", 3_000L),
        new Pair<>("m4c_ignition_test", 3_000L),
        new Pair<>("m4c_cooling_fan_5s_autotest", 5_000L)
    );

    /**
     * Catalogue of 22 service functions, each given an id, English and German names, a start
     * request, a stop request (empty where there is none), three flags and English and German
     * descriptions. Requests are either UDS hex strings (2F InputOutputControlByIdentifier; 31 01,
     * 31 02 and 31 03 RoutineControl start, stop and results; 14FFFFFF clear all DTCs) or text
     * beginning with CAN for raw frames. The first flag is false only for deep identification and
     * map/TC/QS status, and in every entry the second flag is false and the third true.
     */
    private static final List<EcuServiceFunctionDefinition> serviceFunctions = CollectionsKt.listOf(
        new EcuServiceFunctionDefinition(
            "m4c_deep_identification",
            "M4C deep identification",
            "M4C Tiefenidentifikation",
            "",
            "",
            false,
            false,
            true,
            "Read-only COODIAG BT/BLE/USB service: reads Vitesco M4C UDS identification DIDs F110/F111/F180/F181/F187/F18C/F190/F192/F198/F199/F201/F202/F203.",
            "Nur-Lesen COODIAG BT/BLE/USB Service: liest Vitesco M4C UDS Identifikations-DIDs F110/F111/F180/F181/F187/F18C/F190/F192/F198/F199/F201/F202/F203."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_map_tc_qs_status",
            "Map / TC / QS status",
            "Map / TC / QS Status",
            "CAN 0x4C0 STATUS",
            "",
            false,
            false,
            true,
            "Reads the current M4C map, traction-control and quickshifter state from live CAN frame 0x4C0. Byte0 bit 0x04 = TC ON, bit 0x08 = QS ON; byte1 = map 1/2/3. Available over COODIAG BT/BLE and USB when raw CAN monitoring is supported.",
            "Liest den aktuellen M4C-Map-, Traktionskontroll- und Quickshifter-Status aus Live-CAN-Frame 0x4C0. Byte0 Bit 0x04 = TC EIN, Bit 0x08 = QS EIN; Byte1 = Map 1/2/3. Verfügbar über COODIAG BT/BLE und USB, wenn Raw-CAN-Monitoring unterstützt wird."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_map_switch",
            "Map switch",
            "Map umschalten",
            "CAN 0x4C1 01 00 00 00 00 00 00 00",
            "",
            true,
            false,
            true,
            "Sends the captured M4C momentary map-switch request on CAN ID 0x4C1, byte0 = 0x01, as a short burst and verifies the result by reading CAN ID 0x4C0. The map should cycle 1/2/3.",
            "Sendet den aufgezeichneten M4C-Momentary-Map-Umschaltbefehl auf CAN-ID 0x4C1, Byte0 = 0x01, als kurzen Burst und prüft das Ergebnis über CAN-ID 0x4C0. Die Map sollte 1/2/3 zyklisch wechseln."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_tc_toggle",
            "TC toggle",
            "TC umschalten",
            "CAN 0x4C1 02 00 00 00 00 00 00 00",
            "",
            true,
            false,
            true,
            "Sends the captured M4C traction-control toggle request on CAN ID 0x4C1, byte0 = 0x02, as a short burst and verifies the TC status change on CAN ID 0x4C0.",
            "Sendet den aufgezeichneten M4C-Traktionskontroll-Umschaltbefehl auf CAN-ID 0x4C1, Byte0 = 0x02, als kurzen Burst und prüft die TC-Statusänderung über CAN-ID 0x4C0."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_qs_toggle",
            "QS toggle",
            "QS umschalten",
            "CAN 0x4C1 10 00 00 00 00 00 00 00",
            "",
            true,
            false,
            true,
            "Sends the captured M4C quickshifter toggle request on CAN ID 0x4C1, byte0 = 0x10, as a short burst and verifies the QS status change on CAN ID 0x4C0.",
            "Sendet den aufgezeichneten M4C-Quickshifter-Umschaltbefehl auf CAN-ID 0x4C1, Byte0 = 0x10, als kurzen Burst und prüft die QS-Statusänderung über CAN-ID 0x4C0."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_clear_dtc",
            "Clear all DTCs",
            "Alle Fehlercodes löschen",
            "14FFFFFF",
            "",
            true,
            false,
            true,
            "Clears all M4C UDS DTCs after explicit confirmation. Available over COODIAG BT, BLE and USB.",
            "Löscht nach ausdrücklicher Bestätigung alle M4C UDS-Fehlercodes. Verfügbar über COODIAG BT, BLE und USB."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_fuel_pump",
            "Fuel pump",
            "Kraftstoffpumpe",
            "2FFF010301",
            "2FFF010300",
            true,
            false,
            true,
            "Confirmed Vitesco M4C fuel-pump sequence: 10 03, SecurityAccess 27 03/27 04, 2F FF01 03 01 ON for 3 seconds, then 2F FF01 03 00 OFF. Available over COODIAG BT/BLE and USB.",
            "Bestätigte Vitesco-M4C-Kraftstoffpumpen-Sequenz: 10 03, SecurityAccess 27 03/27 04, 2F FF01 03 01 EIN für 3 Sekunden, danach 2F FF01 03 00 AUS. Verfügbar über COODIAG BT/BLE und USB."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_canister_purge",
            "Canister purge",
            "Tankentlüftungsventil",
            "2FFF0203",
            "2FFF0200",
            true,
            false,
            true,
            "Vitesco M4C canister purge actuator control, guarded short activation only.",
            "Vitesco M4C Tankentlüftungsventil-Aktuatortest, nur kurz und geschützt aktiv."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_exhaust_valve",
            "Exhaust valve",
            "Auspuffklappe",
            "2FFF0B03",
            "2FFF0B00",
            true,
            false,
            true,
            "Vitesco M4C exhaust valve actuator control.",
            "Vitesco M4C Auspuffklappen-Aktuatortest."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_injector_1",
            "Injector 1 test",
            "Injektor 1 Test",
            "2FFF200301",
            "2FFF200300",
            true,
            false,
            true,
            "Confirmed Vitesco M4C injector 1 sequence: 2F FF20 03 01 for about 3 seconds, then 2F FF20 03 00 OFF. Use only with engine stopped and suitable vehicle condition.",
            "Bestätigte Vitesco-M4C-Injektor-1-Sequenz: 2F FF20 03 01 für etwa 3 Sekunden, danach 2F FF20 03 00 AUS. Nur bei abgestelltem Motor und geeignetem Fahrzeugzustand verwenden."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_injector_2",
            "Injector 2 test",
            "Injektor 2 Test",
            "2FFF200302",
            "2FFF200300",
            true,
            false,
            true,
            "Confirmed Vitesco M4C injector 2 sequence: 2F FF20 03 02 for about 3 seconds, then 2F FF20 03 00 OFF. Use only with engine stopped and suitable vehicle condition.",
            "Bestätigte Vitesco-M4C-Injektor-2-Sequenz: 2F FF20 03 02 für etwa 3 Sekunden, danach 2F FF20 03 00 AUS. Nur bei abgestelltem Motor und geeignetem Fahrzeugzustand verwenden."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_ignition_test",
            "Ignition test",
            "Zündungstest",
            "2FFF210301",
            "2FFF210300",
            true,
            false,
            true,
            "Confirmed Vitesco M4C ignition test: 2F FF21 03 01 starts a fixed 3-second test. QDT lets the timed test finish and then sends 2F FF21 03 00 automatically; on the confirmed SX ECU a post-test NRC 0x7F is accepted as the ECU having already ended the timed test.",
            "Bestätigter Vitesco-M4C-Zündungstest: 2F FF21 03 01 startet einen festen 3-Sekunden-Test. QDT lässt den Test vollständig ablaufen und sendet danach 2F FF21 03 00 automatisch; bei der bestätigten SX-ECU wird ein anschließender NRC 0x7F als bereits ECU-seitig beendeter Zeittest gewertet."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_cooling_fan_5s_autotest",
            "Cooling fan 5s auto test",
            "Kühlerlüfter 5s Autotest",
            "2FFF220301",
            "2FFF220300",
            true,
            false,
            true,
            "Confirmed Vitesco M4C cooling-fan sequence from original diagnosis: 2F FF22 03 01 ON for 5 seconds, then 2F FF22 03 00 OFF. Keep hands and tools clear of the fan.",
            "Bestätigte Vitesco-M4C-Kühlerlüfter-Sequenz aus Originaldiagnose: 2F FF22 03 01 EIN für 5 Sekunden, danach 2F FF22 03 00 AUS. Hände und Werkzeug vom Lüfter fernhalten."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_cooling_fan_start",
            "Cooling fan START",
            "Kühlerlüfter START",
            "2FFF220301",
            "",
            true,
            false,
            true,
            "Starts the M4C cooling fan with the original diagnosis command 2F FF22 03 01. Use the separate Cooling fan STOP function to switch it off.",
            "Startet den M4C-Kühlerlüfter mit dem Originaldiagnose-Befehl 2F FF22 03 01. Zum Ausschalten die separate Funktion Kühlerlüfter STOP verwenden."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_cooling_fan_stop",
            "Cooling fan STOP",
            "Kühlerlüfter STOP",
            "2FFF220300",
            "",
            true,
            false,
            true,
            "Stops the M4C cooling fan with the original diagnosis command 2F FF22 03 00.",
            "Stoppt den M4C-Kühlerlüfter mit dem Originaldiagnose-Befehl 2F FF22 03 00."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_oil_pump_start",
            "Oil pump START",
            "Ölpumpe START",
            "31010020194B06FFFF",
            "",
            true,
            false,
            true,
            "Confirmed Vitesco M4C oil-pump START routine: 31 01 00 20 19 4B 06 FF FF. The pump remains under ECU routine control until the separate Oil pump STOP function is executed.",
            "Bestätigte Vitesco-M4C-Ölpumpen-START-Routine: 31 01 00 20 19 4B 06 FF FF. Die Pumpe bleibt unter ECU-Routinensteuerung, bis die separate Funktion Ölpumpe STOP ausgeführt wird."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_oil_pump_stop",
            "Oil pump STOP",
            "Ölpumpe STOP",
            "31020020",
            "",
            true,
            false,
            true,
            "Confirmed Vitesco M4C oil-pump STOP routine: 31 02 00 20. Use this function after Oil pump START.",
            "Bestätigte Vitesco-M4C-Ölpumpen-STOP-Routine: 31 02 00 20. Diese Funktion nach Ölpumpe START verwenden."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_erase_adaptive_values",
            "Erase adaptive values",
            "Adaptionswerte löschen",
            "31010022",
            "",
            true,
            false,
            true,
            "Vitesco M4C RoutineControl 0022. Requires explicit confirmation.",
            "Vitesco M4C RoutineControl 0022. Benötigt ausdrückliche Bestätigung."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_tps_bottom_limit_adaption",
            "TPS bottom limit adaption",
            "TPS Untergrenzen-Adaption",
            "31012012",
            "31032012",
            true,
            false,
            true,
            "Vitesco M4C RoutineControl 2012 from original diagnosis notes.",
            "Vitesco M4C RoutineControl 2012 aus Originaldiagnose-Notizen."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_gear_position_sensor_adaption",
            "Gear position sensor adaptation",
            "Gangsensor-Adaption",
            "31012015",
            "31032015",
            true,
            false,
            true,
            "OEM M4C gear-position-sensor adaptation. QDT checks the 11.0 V OEM supply threshold when adapter voltage is available, enters adjustment session / SecurityAccess Level 2, starts RoutineControl 2015 and polls the OEM routine result up to five times at 500 ms intervals. Released only for the four normal SAG 2S/4S EN/MX M4C variants in which the original diagnosis exposes this service.",
            "OEM-M4C-Gangsensor-Adaption. QDT prüft die OEM-Mindestversorgung von 11,0 V, sofern die Adapterspannung verfügbar ist, baut Adjustment Session / SecurityAccess Level 2 auf, startet RoutineControl 2015 und fragt das OEM-Routinenergebnis bis zu fünfmal im 500-ms-Abstand ab. Nur für die vier normalen SAG-M4C-Varianten 2S/4S EN/MX freigegeben, in denen die Originaldiagnose diesen Service anbietet."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_tps_basic_setting",
            "Basic adjustment throttle body",
            "Drosselklappe Grundeinstellung",
            "3101002208000000",
            "31032012",
            true,
            false,
            true,
            "Full OEM M4C throttle-body basic setting. Sequence: 11.0 V precheck when available, Adjustment Session / SecurityAccess Level 2, erase only adaptive group 'Throttle Position Sensor Bottom Limit 1' (31 01 00 22 08 00 00 00), Key-Off/On Reset 11 02, session/security re-entry, 040B and 0114 validation at 0.32-0.42 V, RoutineControl 2012 with OEM result polling, then guided model-specific idle and cold-start throttle-position adjustment using DID 010A.",
            "Vollständige OEM-M4C-Drosselklappen-Grundeinstellung. Ablauf: 11,0-V-Vorprüfung sofern verfügbar, Adjustment Session / SecurityAccess Level 2, ausschließlich Adaptionsgruppe 'Throttle Position Sensor Bottom Limit 1' löschen (31 01 00 22 08 00 00 00), Key-Off/On Reset 11 02, Session/Security erneut aufbauen, 040B und 0114 auf 0,32-0,42 V prüfen, RoutineControl 2012 mit OEM-Ergebnispolling und anschließend geführte modellspezifische Leerlauf-/Kaltstart-Drosselklappenposition über DID 010A."
        ),
        new EcuServiceFunctionDefinition(
            "m4c_exhaust_valve_adaption",
            "Exhaust valve adaption",
            "Auspuffklappen-Adaption",
            "31012014",
            "31032014",
            true,
            false,
            true,
            "Vitesco M4C RoutineControl 2014 from original diagnosis notes.",
            "Vitesco M4C RoutineControl 2014 aus Originaldiagnose-Notizen."
        )
    );

    /**
     * Private so that INSTANCE remains the only instance.
     */
    private M4cDefinitions() {
    }

    /**
     * Like every getter here, this returns the stored list itself rather than a copy, so all
     * callers share one object.
     */
    public List<String> getConfirmedEcuTypeMarkers() {
        return confirmedEcuTypeMarkers;
    }

    public List<String> getConfirmedApplicationMarkers() {
        return confirmedApplicationMarkers;
    }

    public List<String> getConfirmedApplicationPrefixes() {
        return confirmedApplicationPrefixes;
    }

    public List<String> getRejectedAutoDetectionMarkers() {
        return rejectedAutoDetectionMarkers;
    }

    /**
     * Returns the combined 24-entry list built at class initialisation.
     */
    public List<String> getStrongMarkers() {
        return strongMarkers;
    }

    public List<String> getCanUdsIdentificationDids() {
        return canUdsIdentificationDids;
    }

    /**
     * Picks between two lists. For example, M4C_SAG_2S_EN_V1 falls to the default and gets all 13
     * DIDs, while M4C_SAG_2S_EN_V1_BOOT matches a boot case and gets the 8-DID boot list.
     */
    public List<String> identificationDidsForVariant(@Nullable EcuVariantId variant) {
        // The null check has to come first, because a switch on a null enum value throws
        // NullPointerException; null gets the full list instead.
        if (variant == null) {
            return canUdsIdentificationDids;
        }
        switch (variant) {
            case M4C_VITESCO_V1_BOOT:
            case M4C_VITESCO_V2_BOOT:
            case M4C_SAG_2S_EN_V1_BOOT:
            case M4C_SAG_2S_MX_V1_BOOT:
            case M4C_SAG_4S_EN_V1_BOOT:
            case M4C_SAG_4S_MX_V1_BOOT:
            case M4C_SAG_HW6_V1_BOOT:
                return oemBootIdentificationDids;
            // Non-boot variants and every other EcuVariantId constant end up here.
            default:
                return canUdsIdentificationDids;
        }
    }

    public List<String> getOemVariantProbeIdentificationDids() {
        return oemVariantProbeIdentificationDids;
    }

    /**
     * Returns the full 38-entry list, the same object that the SAG 2S EN variant receives.
     */
    public List<String> getCurrentDataDids() {
        return currentDataDids;
    }

    /**
     * Picks the current-data DID list for a variant. Non-boot variants get 38 DIDs for SAG 2S EN,
     * 37 for SAG 2S MX, 35 for SAG 4S EN and MX, and 26 for Vitesco V1 and V2. Boot variants get
     * an empty list, while null and unlisted variants get the full list.
     */
    public List<String> currentDataDidsForVariant(@Nullable EcuVariantId variant) {
        // Same null guard as in identificationDidsForVariant, since the switch below would throw
        // on null.
        if (variant == null) {
            return currentDataDids;
        }
        // Grouped cases share a single list object; for example, both 4S variants receive the very
        // same filtered list.
        switch (variant) {
            case M4C_SAG_2S_EN_V1:
                return sag2sEnCurrentDataDids;
            case M4C_SAG_2S_MX_V1:
                return sag2sMxCurrentDataDids;
            case M4C_SAG_4S_EN_V1:
            case M4C_SAG_4S_MX_V1:
                return sag4sCurrentDataDids;
            case M4C_VITESCO_V1:
            case M4C_VITESCO_V2:
                return vitescoV1V2CurrentDataDids;
            case M4C_SAG_HW6_V1_BOOT:
            case M4C_SAG_2S_MX_V1_BOOT:
            case M4C_SAG_4S_MX_V1_BOOT:
            case M4C_SAG_2S_EN_V1_BOOT:
            case M4C_SAG_4S_EN_V1_BOOT:
            case M4C_VITESCO_V2_BOOT:
            case M4C_VITESCO_V1_BOOT:
                // Every boot variant gets an empty list rather than one of the
                // current-data lists defined in this class.
                return CollectionsKt.emptyList();
            // Every constant not named above gets the full 38-DID list.
            default:
                return currentDataDids;
        }
    }

    /**
     * Returns the three 19 02 requests in their fixed listed order.
     */
    public List<String> getUdsDtcReadRequests() {
        return udsDtcReadRequests;
    }

    public String getSnapshotServiceNote() {
        return snapshotServiceNote;
    }

    public List<KwpFastWakeupProfile> getFastWakeupKlineProfiles() {
        return fastWakeupKlineProfiles;
    }

    public List<String> getCanUdsProbeSequence() {
        return canUdsProbeSequence;
    }

    public List<String> getCcuNotEngineMarkers() {
        return ccuNotEngineMarkers;
    }

    /**
     * All 38 entries use service 22 and the RAW decoder, and each passes an empty string where it
     * has no unit. Value lengths are 1 or 2 bytes, except the 96-byte engine-hours matrix 0502.
     */
    public List<LiveDataPid> getLiveDataDefinitions() {
        return liveDataDefinitions;
    }

    /**
     * Returns the 11-id set; membership is decided by exact string equality.
     */
    public Set<String> getSx2tTbiServiceFunctionIds() {
        return sx2tTbiServiceFunctionIds;
    }

    /**
     * True only for the five keys of fixedDurationServiceMs; any other id gives false.
     */
    public boolean isFixedDurationServiceFunction(String functionId) {
        return fixedDurationServiceMs.containsKey(functionId);
    }

    /**
     * Returns the run time in milliseconds, or null when the id has no fixed duration:
     * m4c_ignition_test gives 3000 and m4c_oil_pump_start gives null. Every stored value is
     * non-null, so a null result here means the same as isFixedDurationServiceFunction returning
     * false.
     */
    @Nullable
    public Long fixedDurationServiceDurationMs(String functionId) {
        return fixedDurationServiceMs.get(functionId);
    }

    /**
     * Returns the 22 definitions in declaration order, the same list object on every call.
     */
    public List<EcuServiceFunctionDefinition> getServiceFunctions() {
        return serviceFunctions;
    }

    /**
     * Builds a new ArrayList of the DIDs for which the predicate holds, keeping input order, and
     * an empty input gives an empty list. It is called only from static initialisers through
     * INSTANCE and reads no fields, so it works before the remaining statics are set.
     */
    private List<String> filter(List<String> dids, Function1<? super String, Boolean> predicate) {
        ArrayList<String> result = new ArrayList<>();
        for (String did : dids) {
            // The predicate returns a boxed Boolean that is unboxed here, so a null result would
            // throw NullPointerException; both predicates in this class return true or false.
            if (predicate.invoke(did)) {
                result.add(did);
            }
        }
        return result;
    }
}
