package com.dradavia.coodiag.core.session

import com.dradavia.coodiag.core.obd.ObdVehicleInfo

/**
 * An identification read earlier on the same connection may stand in for a new read only when it
 * names this vehicle: a full VIN, a calibration id or an ECU name.
 */
object VehicleIdentificationReusePolicy {

    fun hasReusableIdentity(info: ObdVehicleInfo): Boolean =
        info.vin.trim().length == 17 ||
            info.calibrationIds.any { it.isNotBlank() } ||
            info.ecuName.isNotBlank()
}
