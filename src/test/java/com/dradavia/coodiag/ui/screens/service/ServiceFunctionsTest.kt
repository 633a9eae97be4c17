package com.dradavia.coodiag.ui.screens.service

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.dradavia.coodiag.core.adapter.AdapterScanManager
import com.dradavia.coodiag.core.adapter.CoodiagTransportType
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRegistry
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.ecuprofile.profiles.miu4.Miu4RaceModeManager
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.usb.CoodiagUsbConnectionManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.adapters.UsbJ2534Adapter
import stubs.vehicle.SimulatedVehicle

@RunWith(RobolectricTestRunner::class)
class ServiceFunctionsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @After
    fun disconnect() {
        ObdRuntimeSession.disconnect()
    }

    /** Runs a step off the main thread while the main looper turns, as it does in the app. */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    private fun connect(vehicle: SimulatedVehicle) {
        UsbJ2534Adapter(vehicle).attach(context)
        val candidate = withMainLooper { AdapterScanManager().scan(context) }.single { it.transportType == CoodiagTransportType.USB }
        assertTrue(withMainLooper { CoodiagUsbConnectionManager(context).connectAndTest(candidate) }.success)
    }

    @Test
    fun m4cActuatorTestRunsStartThenStopAndAFunctionTheVariantLacksIsBlocked() {
        val vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("ktm"))
        connect(vehicle)
        val match = EcuProfileMatchResult(EcuFamilyId.M4C, EcuVariantId.M4C_VITESCO_V2, matched = true, confidence = 90)
        DiagnosticSessionStore.saveFirstDiagnosis(GenericObdDiagnosticResult(true, ecuProfileMatch = match))
        val functions = EcuProfileRegistry.findProfile(EcuFamilyId.M4C)!!.serviceFunctions
        val message = mutableStateOf("")
        val isError = mutableStateOf(true)
        fun run(id: String) = withMainLooper {
            runServiceFunction(match, functions.single { it.id == id }, true, "service-test", context, "m4c",
                mutableStateOf<String?>(id), isError, message, mutableStateOf(false))
        }

        run("m4c_fuel_pump")
        assertFalse(message.value, isError.value)
        assertTrue(message.value, message.value.contains("START RAW: 6FFF010301") && message.value.contains("STOP RAW: 6FFF010300"))
        assertEquals(false, vehicle.services.activeActuators["FF01"])

        run("m4c_gear_position_sensor_adaption")
        assertTrue(isError.value)
        assertTrue(message.value, message.value.startsWith("Service blocked"))
    }

    @Test
    fun miu4RaceModeReadsTheModeByte() {
        connect(SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("vespa")))
        val probe = withMainLooper { Miu4RaceModeManager.readCurrentValue() }.getOrThrow()
        assertEquals(Miu4RaceModeManager.ByteState.STOCK, probe.state)
        assertEquals("F2", Miu4RaceModeManager.hexByte(probe.value))
    }
}
