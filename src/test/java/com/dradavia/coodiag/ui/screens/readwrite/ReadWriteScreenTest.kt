/*
 * Runs READ and WRITE through AppHost over a UsbJ2534Adapter, or over a BleElm327Adapter in the
 * refusal test, each in front of a SimulatedVehicle whose services.flash() the tests compare with
 * files. openReadWrite must come first: it connects, runs a diagnosis and opens Read/Write. read
 * and write answer the file picker with a path in the TemporaryFolder. They return the file's
 * bytes or the result card text, which resultCard finds by its MD5 or gesperrt wording.
 */
package com.dradavia.coodiag.ui.screens.readwrite

import android.Manifest
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.adapters.BleElm327Adapter
import stubs.adapters.UsbJ2534Adapter
import stubs.vehicle.SimulatedVehicle

/** READ and WRITE as the user runs them: USB connect, diagnosis, Service, Read/Write, the file pickers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ReadWriteScreenTest {
    @get:Rule
    val files = TemporaryFolder()

    private lateinit var host: AppHost

    @After
    fun end() {
        host.end()
    }

    private fun text(id: Int) = host.activity.getString(id)

    /** Starts the app with the stand-in USB adapter on [vehicle], connects, diagnoses and opens Read/Write. */
    private fun openReadWrite(vehicle: SimulatedVehicle) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        UsbJ2534Adapter(vehicle).attach(context)
        host = AppHost.start()
        host.step(text(R.string.menu_connect))
        // Waits for the USB adapter to be listed before tapping it.
        host.settleUntil("COODIAG USB J2534")
        host.step("COODIAG USB J2534")
        host.settleUntil(text(R.string.menu_diagnosis))
        host.step(text(R.string.menu_diagnosis))
        host.settleUntil("Diagnose abgeschlossen")
        // Read/Write is reached through Service from home, so the diagnosis screen is left first.
        host.step(text(R.string.back))
        host.step(text(R.string.menu_service))
        host.settleUntil(text(R.string.menu_read_write))
        host.step(text(R.string.menu_read_write))
        host.settleUntil(text(R.string.read_write_function_status))
    }

    /** READ into a new file; returns its bytes once the result card shows. */
    private fun read(name: String): ByteArray {
        val file = File(files.root, name)
        host.step(text(R.string.read_write_read_button))
        // The picker is answered by stepping the text file= followed by the path.
        host.step("file=$file")
        // Back appearing marks that the operation finished and the result card is shown.
        host.settleUntil(text(R.string.back))
        assertTrue(resultCard().contains("READ abgeschlossen"))
        return file.readBytes()
    }

    /** Picks [image] for WRITE and confirms the dialog; returns the result card. */
    private fun write(image: ByteArray, title: Int): String {
        // Every write reuses changed.bin, overwriting the previous image.
        val file = File(files.root, "changed.bin").apply { writeBytes(image) }
        host.step(text(R.string.read_write_write_button))
        host.step("file=$file")
        // A title of 0 selects the MSE8.0 prompt, matched here by its literal text.
        host.settleUntil(if (title == 0) "MSE8.0 WRITE starten?" else text(title))
        host.step(text(R.string.read_write_confirm_write))
        host.settleUntil(text(R.string.back))
        return resultCard()
    }

    /**
     * Errors with all shown texts when no card carries MD5 or gesperrt.
     */
    private fun resultCard() = host.texts().map { it.first }.firstOrNull { "MD5" in it || "gesperrt" in it } ?: error("no result: ${host.texts().map { it.first }}")

    /**
     * Lowercase hex, two digits per byte; %02x on a Byte treats it as unsigned, so -1 becomes ff.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun m3cReadWriteWithBackupAndReadBack() {
        val vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("m3c"))
        openReadWrite(vehicle)
        val first = read("m3c_1.bin")
        // The first read must equal the simulated flash byte for byte.
        assertArrayEquals(vehicle.services.flash(), first)

        // Byte plus Int gives Int, so 127 + 1 = 128 wraps to -128 in toByte().
        val changed = first.copyOf().also { it[0x21000] = (it[0x21000] + 1).toByte() }
        val result = write(changed, R.string.read_write_confirm_title)
        assertTrue(result, result.contains("Verify-MD5: ${md5(changed)}"))
        // The backup path is the text after "Automatisches Backup: " up to the line end.
        val backup = File(result.substringAfter("Automatisches Backup: ").substringBefore('\n'))
        assertArrayEquals(first, backup.readBytes())

        // Reading again returns the written image.
        assertArrayEquals(changed, read("m3c_2.bin"))
    }

    @Test
    fun mse8ReadThenWriteOfTheProgramPartitionsAfterABackup() {
        val vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("piaggio-mse8"))
        openReadWrite(vehicle)
        val first = read("mse8_1.bin")
        assertArrayEquals(vehicle.services.flash(), first)

        val changed = first.copyOf().also { it[0x150000] = (it[0x150000] + 1).toByte() }
        val result = write(changed, 0)
        // Backup-MD5 must match the image read before writing.
        assertTrue(result, result.contains("Backup-MD5: ${md5(first)}"))
        assertArrayEquals(changed, vehicle.services.flash())
    }

    @Test
    fun m4cOffersWriteOnlyRefusesAnImageOfAnotherSizeAndWritesAFullImage() {
        val vehicle = SimulatedVehicle(SimulatedVehicle.IDENTITIES.getValue("piaggio-m4c"))
        openReadWrite(vehicle)
        // This variant shows only the write path: the select-file prompt without a READ button.
        assertTrue(host.shows(text(R.string.read_write_select_file_to_write)) && !host.shows(text(R.string.read_write_read_button)))

        host.step(text(R.string.read_write_write_button))
        // An image of the wrong size must be refused before any dialog, with both sizes named in
        // hex.
        host.step("file=" + File(files.root, "m3c.bin").apply { writeBytes(ByteArray(0x40000) { 1 }) })
        host.settleUntil("WRITE gesperrt: M4C image must be 0x184000 bytes, file has 0x40000")

        val changed = vehicle.services.flash().also { it[0x170000] = (it[0x170000] + 1).toByte() }
        val result = write(changed, R.string.read_write_confirm_m4c_title)
        // Ziel-MD5 must match the written image, and the flash must now hold it.
        assertTrue(result, result.contains("Ziel-MD5: ${md5(changed)}"))
        assertArrayEquals(changed, vehicle.services.flash())
    }

    @Test
    fun overBluetoothTheScreenSaysThatUsbIsRequired() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The m3c identity again, now behind BLE.
        val adapter = BleElm327Adapter(SimulatedVehicle.IDENTITIES.getValue("m3c").let(::SimulatedVehicle)).attach(context)
        host = AppHost.start()
        host.step(text(R.string.menu_connect))
        host.settleUntil(adapter.name)
        host.step(adapter.name)
        host.settleUntil(text(R.string.menu_service))
        host.step(text(R.string.menu_service))
        host.settleUntil(text(R.string.menu_read_write))
        host.step(text(R.string.menu_read_write))
        host.settleUntil(text(R.string.read_write_usb_required_title))
        // The locked text is shown and there is no WRITE button.
        assertTrue(host.shows(text(R.string.read_write_locked)) && !host.shows(text(R.string.read_write_write_button)))
    }
}
