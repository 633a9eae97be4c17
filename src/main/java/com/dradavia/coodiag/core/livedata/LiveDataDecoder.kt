package com.dradavia.coodiag.core.livedata

/**
 * How the data bytes of a reply are turned into text; GenericLiveDataManager.decodeValue holds the
 * formula of each.
 */
enum class LiveDataDecoder {
    OIL_TEMP,
    RPM,
    SPEED,
    TEMPERATURE_MINUS_40,
    OBD_STANDARD,
    O2_SENSORS_PRESENT_2BANKS,
    RAW,
    FUEL_TRIM,
    FUEL_PRESSURE,
    PRESSURE_KPA,
    TIMING_ADVANCE,
    MAF,
    PERCENT_A,
    VOLTAGE_0142,
    RELATIVE_ACCELERATOR,
    FUEL_TYPE,
    EQUIVALENCE_RATIO_0144,
    MONITOR_STATUS_0101,
    FUEL_SYSTEM_STATUS_0103,
    SECONDARY_AIR_STATUS,
    RAW_DECIMAL,
    ETHANOL_PERCENT,
    CATALYST_TEMP,
    O2_VOLTAGE_TRIM,
    ABSOLUTE_LOAD,
    COMMANDED_AFR,
    COMMANDED_EGR,
    EVAP_PRESSURE,
    RUN_TIME_SECONDS,
    DISTANCE_KM
}
