/*
 * Tests Service functions two ways. isServiceFunctionAllowedForMatch is called directly with
 * hand-built EcuProfileMatchResult values. The UI flow goes through openService, which connects a
 * BleElm327Adapter, runs a diagnosis so the ECU profile gets matched, and opens Service.
 * openService sets the vehicle field, which the tests then read to see which actuators the app
 * switched, or change to alter the race mode byte the ECU reports.
 */
package com.dradavia.coodiag.ui.screens.service

import android.Manifest
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRegistry
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.settings.MotorcycleOptions
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.settings.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.BleElm327Adapter
import stubs.vehicle.SimulatedVehicle

/** The Service tile as the user meets it: connect, diagnose (the ECU profile), Service, run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ServiceFunctionsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost
    /**
     * Set in openService; tests read its services to see what reached the vehicle.
     */
    private lateinit var vehicle: SimulatedVehicle

    @After
    fun end() {
        if (::host.isInitialized) host.end()
    }

    private fun text(id: Int) = host.activity.getString(id)

    @Test
    fun gearSensorAdaptationIsReleasedOnlyForSagVariantsAndNothingWithoutAConfirmedMatch() {
        // single fails unless the M4C profile lists exactly one function with this id; !! fails if
        // no M4C profile is registered.
        val gear = EcuProfileRegistry.findProfile(EcuFamilyId.M4C)!!.serviceFunctions.single { it.id == "m4c_gear_position_sensor_adaption" }
        // matched defaults to true; confidence is fixed at 90 in every case.
        fun match(variant: EcuVariantId, matched: Boolean = true) = EcuProfileMatchResult(EcuFamilyId.M4C, variant, matched = matched, confidence = 90)
        assertTrue(isServiceFunctionAllowedForMatch(gear, match(EcuVariantId.M4C_SAG_4S_MX_V1)))
        assertFalse(isServiceFunctionAllowedForMatch(gear, match(EcuVariantId.M4C_VITESCO_V2)))
        // A matching variant alone is not enough: matched = false must refuse.
        assertFalse(isServiceFunctionAllowedForMatch(gear, match(EcuVariantId.M4C_SAG_4S_MX_V1, matched = false)))
    }

    /** Connects to the BLE adapter in front of [identity], runs the diagnosis that matches the ECU, opens Service. */
    private fun openService(identity: String) {
        vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue(identity))
        val adapter = BleElm327Adapter(vehicle).attach(context)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        host = AppHost.start()
        host.connectTo(adapter.name)
        host.step(text(R.string.menu_diagnosis))
        host.settleUntil(text(R.string.diagnosis_done))
        host.step(text(R.string.back))
        host.step(text(R.string.menu_service))
    }

    /** The KTM's M4C is matched through the SX 2T TBI mode that Settings selects. */
    private fun openM4cService() {
        // Saved before the app starts so the diagnosis runs in this mode and matches M4C.
        SettingsStore.save(context, SettingsData(myMotorcycle = MotorcycleOptions.KTM_SX_2T_TBI))
        openService("ktm")
        // Proves the profile match is shown before any function runs.
        assertTrue(host.shows("Vitesco M4C / KTM SX 2T TBI (M4C)"))
    }

    @Test
    fun m4cFunctionRunsAfterConfirmingAndOneTheSessionDoesNotAllowIsRefused() {
        openM4cService()
        host.step("Kraftstoffpumpe")
        host.settleUntil(text(R.string.service_confirm_title))
        // Nothing is switched before the user confirms.
        assertTrue(vehicle.services.activeActuators.isEmpty())
        host.step(text(R.string.service_confirm_run))
        host.settleUntil(text(R.string.service_result_ok))
        val answer = host.texts().first { it.first.startsWith("Kraftstoffpumpe\n") }.first
        // The result text must carry both the start and the stop request.
        assertTrue(answer, "START RAW: 6FFF010301" in answer && "STOP RAW: 6FFF010300" in answer)
        // false, not absent: the actuator was switched and then stopped; a missing key gives null
        // and fails.
        assertEquals(false, vehicle.services.activeActuators["FF01"])

        // The SX 2T TBI session leaves the canister purge locked: a tap sends nothing.
        host.step("Tankentlüftungsventil")
        host.settleUntil(text(R.string.service_result_error))
        assertTrue(host.texts().any { it.first.startsWith("Service blockiert\n") })
        // No entry at all: the refused function never reached the vehicle.
        assertFalse("FF02" in vehicle.services.activeActuators)
    }

    @Test
    fun tpsBasicSettingOpensTheModelChoiceAndTheGuideWalksIdleThenColdStart() {
        openM4cService()
        host.step("Drosselklappe Grundeinstellung")
        host.step(text(R.string.service_confirm_run))
        host.settleUntil("TPS-Anleitung: Modell")
        // Chooses the model in the guide by the same option label used in Settings.
        host.step(MotorcycleOptions.KTM_SX_2T_TBI)
        // The ECU's windows: 0515/0516 at idle, 0517/0518 at cold start; 010A is the throttle now.
        host.settleUntil("256 – 320")
        host.settleUntil("010A = 288")
        host.step("WEITER")
        host.settleUntil("384 – 448")
        host.step("FERTIG")
        // FERTIG closes the guide and leaves the OK result.
        assertFalse(host.shows("FERTIG"))
        assertTrue(host.shows(text(R.string.service_result_ok)))
    }

    @Test
    fun miu4RaceModeReadsRoadThenRaceAfterReadAgain() {
        openService("vespa")
        host.step("ROAD / RACE MODE")
        host.settleUntil("ROAD MODE confirmed")
        assertTrue(host.shows("C4145B = F2"))
        assertTrue(host.shows("VESPA MIU4  •  READ ONLY"))
        // Changes the byte the simulated ECU reports, so the next read must show the other mode.
        vehicle.services.raceModeByte = 0x8E
        host.step("READ AGAIN")
        host.settleUntil("RACE MODE confirmed")
        assertTrue(host.shows("C4145B = 8E"))
    }
}
