package com.dradavia.coodiag.readwrite

import android.app.Application
import android.os.Looper
import com.dradavia.coodiag.core.adapter.AdapterScanManager
import com.dradavia.coodiag.core.adapter.CoodiagTransportType
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cUsbReadWriteManager
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.platform.usb.CoodiagUsbConnectionManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
class EcuReadWriteTest {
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

    @Test
    fun writeOfAChangedImageIsVerifiedBackedUpAndReadBack() {
        val vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("m3c"))
        UsbJ2534Adapter(vehicle).attach(context)
        val candidate = withMainLooper { AdapterScanManager().scan(context) }.single { it.transportType == CoodiagTransportType.USB }
        assertTrue(withMainLooper { CoodiagUsbConnectionManager(context).connectAndTest(candidate) }.success)

        val first = withMainLooper { M3cUsbReadWriteManager.readEcu(context) {} }
        assertArrayEquals(vehicle.services.flash(), first.image)

        val changed = first.image.copyOf().also { it[0x21000] = (it[0x21000] + 1).toByte() }
        val write = withMainLooper { M3cUsbReadWriteManager.writeEcu(context, changed) {} }
        assertEquals(write.targetMd5, write.verifiedMd5)
        assertArrayEquals(first.image, File(write.backupLocation).readBytes())
        assertArrayEquals(changed, withMainLooper { M3cUsbReadWriteManager.readEcu(context) {} }.image)

        assertFalse(M3cUsbReadWriteManager.inspectImage(ByteArray(0x180000) { 1 }).valid)
    }
}
