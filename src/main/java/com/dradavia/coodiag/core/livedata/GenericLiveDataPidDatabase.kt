/*
 * Builds the fixed table of standard OBD PIDs that live data can request and decode. Every entry
 * goes through obd, which fixes the mode to "01". Each entry carries an English and a German name,
 * a unit, the least number of data bytes a reply must hold, and the LiveDataDecoder whose formula
 * GenericLiveDataManager applies. The object holds plain data only; lookups and filtering happen
 * in the code that reads pids.
 */
package com.dradavia.coodiag.core.livedata

/**
 * The SAE J1979 mode 01 PIDs that GenericLiveDataManager can decode. The same entries serve the
 * mode 02 freeze-frame reads, which look PIDs up here by their two-digit key.
 */
object GenericLiveDataPidDatabase {
    /**
     * Every entry built here gets mode "01", so a request is "01" followed by the key, for example
     * "010C" for engine speed. bytesRequired is the least number of data bytes that reply must
     * carry: 2 for "0C" and 1 for "0D".
     */
    private fun obd(
        pid: String,
        nameEn: String,
        nameDe: String,
        unit: String,
        bytesRequired: Int,
        decoder: LiveDataDecoder
    ) = LiveDataPid(pid, "01", nameEn, nameDe, unit, bytesRequired, decoder)

    /**
     * Keys are two uppercase hex digits listed in ascending order, with gaps for PIDs not covered
     * here (no 1D, 1E or 20, for example). Several decoders serve more than one PID:
     * TEMPERATURE_MINUS_40 for 05, 0F and 46, PERCENT_A for 04, 11, 2E, 2F, 45, 49 and 4C, and
     * FUEL_TRIM for 06 to 09. The unit text is set per entry, not by the decoder, so
     * RUN_TIME_SECONDS shows "s" for 1F but "min" for 4D and 4E. The oxygen sensor voltages 14 to
     * 1B carry no unit at all.
     */
    val pids: List<LiveDataPid> = listOf(
        obd("01", "Monitor status since DTCs cleared", "Monitorstatus seit Fehlerlöschung", "", 4, LiveDataDecoder.MONITOR_STATUS_0101),
        obd("02", "DTC that caused freeze frame", "Fehlercode des Freeze Frames", "", 2, LiveDataDecoder.RAW),
        obd("03", "Fuel system status", "Kraftstoffsystemstatus", "", 2, LiveDataDecoder.FUEL_SYSTEM_STATUS_0103),
        obd("04", "Calculated engine load", "Berechnete Motorlast", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("05", "Coolant temperature", "Kühlmitteltemperatur", "°C", 1, LiveDataDecoder.TEMPERATURE_MINUS_40),
        obd("06", "Short term fuel trim bank 1", "Kurzzeit-Gemischkorrektur Bank 1", "%", 1, LiveDataDecoder.FUEL_TRIM),
        obd("07", "Long term fuel trim bank 1", "Langzeit-Gemischkorrektur Bank 1", "%", 1, LiveDataDecoder.FUEL_TRIM),
        obd("08", "Short term fuel trim bank 2", "Kurzzeit-Gemischkorrektur Bank 2", "%", 1, LiveDataDecoder.FUEL_TRIM),
        obd("09", "Long term fuel trim bank 2", "Langzeit-Gemischkorrektur Bank 2", "%", 1, LiveDataDecoder.FUEL_TRIM),
        obd("0A", "Fuel pressure", "Kraftstoffdruck", "kPa", 1, LiveDataDecoder.FUEL_PRESSURE),
        obd("0B", "Intake manifold pressure", "Saugrohrdruck", "kPa", 1, LiveDataDecoder.PRESSURE_KPA),
        obd("0C", "Engine speed", "Motordrehzahl", "rpm", 2, LiveDataDecoder.RPM),
        obd("0D", "Vehicle speed", "Geschwindigkeit", "km/h", 1, LiveDataDecoder.SPEED),
        obd("0E", "Timing advance", "Zündzeitpunkt", "°", 1, LiveDataDecoder.TIMING_ADVANCE),
        obd("0F", "Intake air temperature", "Ansauglufttemperatur", "°C", 1, LiveDataDecoder.TEMPERATURE_MINUS_40),
        obd("10", "Mass air flow", "Luftmassenstrom", "g/s", 2, LiveDataDecoder.MAF),
        obd("11", "Throttle position", "Drosselklappenstellung", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("12", "Secondary air status", "Sekundärluftstatus", "", 1, LiveDataDecoder.SECONDARY_AIR_STATUS),
        obd("13", "O2 sensors present", "Vorhandene Lambdasonden", "", 1, LiveDataDecoder.O2_SENSORS_PRESENT_2BANKS),
        obd("14", "O2 sensor 1 Voltage", "Lambdasonde 1 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("15", "O2 sensor 2 Voltage", "Lambdasonde 2 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("16", "O2 sensor 3 Voltage", "Lambdasonde 3 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("17", "O2 sensor 4 Voltage", "Lambdasonde 4 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("18", "O2 sensor 5 Voltage", "Lambdasonde 5 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("19", "O2 sensor 6 Voltage", "Lambdasonde 6 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("1A", "O2 sensor 7 Voltage", "Lambdasonde 7 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("1B", "O2 sensor 8 Voltage", "Lambdasonde 8 Spannung", "", 2, LiveDataDecoder.O2_VOLTAGE_TRIM),
        obd("1C", "OBD standard", "OBD-Standard", "", 1, LiveDataDecoder.OBD_STANDARD),
        obd("1F", "Run time since engine start", "Laufzeit seit Motorstart", "s", 2, LiveDataDecoder.RUN_TIME_SECONDS),
        obd("21", "Distance with MIL on", "Fahrstrecke mit MIL an", "km", 2, LiveDataDecoder.DISTANCE_KM),
        obd("24", "O2 sensor 1 equivalence ratio", "Lambdasonde 1 Lambda", "λ", 2, LiveDataDecoder.COMMANDED_AFR),
        obd("28", "O2 sensor 5 equivalence ratio", "Lambdasonde 5 Lambda", "λ", 2, LiveDataDecoder.COMMANDED_AFR),
        obd("2C", "Commanded EGR", "EGR-Sollwert", "%", 1, LiveDataDecoder.COMMANDED_EGR),
        obd("2E", "Commanded evaporative purge", "Tankentlüftung Sollwert", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("2F", "Fuel level", "Tankfüllstand", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("30", "Warm-ups since DTCs cleared", "Warmlaufzyklen seit Fehlerlöschung", "", 1, LiveDataDecoder.RAW_DECIMAL),
        obd("31", "Distance since DTCs cleared", "Fahrstrecke seit Fehlerlöschung", "km", 2, LiveDataDecoder.DISTANCE_KM),
        obd("33", "Barometric pressure", "Luftdruck", "kPa", 1, LiveDataDecoder.PRESSURE_KPA),
        obd("3C", "Catalyst temperature bank 1 sensor 1", "Katalysatortemperatur Bank 1 Sensor 1", "°C", 2, LiveDataDecoder.CATALYST_TEMP),
        obd("3D", "Catalyst temperature bank 2 sensor 1", "Katalysatortemperatur Bank 2 Sensor 1", "°C", 2, LiveDataDecoder.CATALYST_TEMP),
        obd("42", "Control module voltage", "Steuergerätespannung", "V", 2, LiveDataDecoder.VOLTAGE_0142),
        obd("43", "Absolute load", "Absolute Last", "%", 2, LiveDataDecoder.ABSOLUTE_LOAD),
        obd("44", "Commanded equivalence ratio", "Lambda-Sollwert", "λ", 2, LiveDataDecoder.EQUIVALENCE_RATIO_0144),
        obd("45", "Relative throttle position", "Relative Drosselklappenstellung", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("46", "Ambient air temperature", "Umgebungstemperatur", "°C", 1, LiveDataDecoder.TEMPERATURE_MINUS_40),
        obd("49", "Accelerator pedal position D", "Fahrpedalstellung D", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("4C", "Commanded throttle actuator", "Drosselklappensteller Sollwert", "%", 1, LiveDataDecoder.PERCENT_A),
        obd("4D", "Time run with MIL on", "Laufzeit mit MIL an", "min", 2, LiveDataDecoder.RUN_TIME_SECONDS),
        obd("4E", "Time since DTCs cleared", "Zeit seit Fehlerlöschung", "min", 2, LiveDataDecoder.RUN_TIME_SECONDS),
        obd("51", "Fuel type", "Kraftstoffart", "", 1, LiveDataDecoder.FUEL_TYPE),
        obd("52", "Ethanol fuel", "Ethanolanteil", "%", 1, LiveDataDecoder.ETHANOL_PERCENT),
        obd("54", "Evap system vapor pressure", "Tankentlüftungsdruck", "Pa", 2, LiveDataDecoder.EVAP_PRESSURE),
        obd("5A", "Relative accelerator pedal position", "Relative Fahrpedalstellung", "%", 1, LiveDataDecoder.RELATIVE_ACCELERATOR),
        obd("5C", "Engine oil temperature", "Motoröltemperatur", "°C", 1, LiveDataDecoder.OIL_TEMP)
    )
}
