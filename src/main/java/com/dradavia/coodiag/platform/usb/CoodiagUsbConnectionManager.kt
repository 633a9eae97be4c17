/*
 * Opens the USB adapter of a chosen candidate and, once it answers, publishes it in
 * ObdRuntimeSession. connectAndTest drops any current session, gets USB access (asking the user
 * when needed), opens an OpenPortJ2534Transport and logs its identification and supply voltage.
 * Only then are the session fields filled, the connection marked established and the adapter
 * remembered. Every failure returns a result carrying the log gathered so far.
 */
package com.dradavia.coodiag.platform.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.session.LastAdapterStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

data class CoodiagUsbConnectionResult(
    val success: Boolean,
    val log: List<String>
)

/**
 * Opens the USB J2534 adapter and publishes it as the session's diagnostic transport. Blocking;
 * the caller runs it on the IO dispatcher.
 */
class CoodiagUsbConnectionManager(private val context: Context) {

    /**
     * Uses the first configured locale; any language but English gets German.
     */
    private fun localize(english: String, german: String): String =
        if (context.resources.configuration.locales[0].language == "en") english else german

    fun connectAndTest(candidate: AdapterCandidate): CoodiagUsbConnectionResult {
        // The current session is closed even if this attempt then fails.
        ObdRuntimeSession.disconnect()
        val log = mutableListOf<String>()
        val device = candidate.usbDevice ?: return CoodiagUsbConnectionResult(
            false, listOf(localize("USB device not available.", "USB-Gerät nicht verfügbar."))
        )
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        log += localize("Opening USB adapter...", "USB-Adapter wird geöffnet...")
        log += "Adapter: ${candidate.displayName}"
        // Vendor and product id as four uppercase hex digits each, formatted with Locale.US.
        log += String.format(Locale.US, "USB: %04X:%04X", device.vendorId, device.productId)
        // An existing grant skips the dialog; a denial, a dismissal or 60 s without an answer end
        // the attempt.
        if (!usbManager.hasPermission(device) && !askForPermission(usbManager, device)) {
            log += localize("No permission for the USB device.", "Keine Berechtigung für das USB-Gerät.")
            return CoodiagUsbConnectionResult(false, log)
        }

        val transport = OpenPortJ2534Transport(usbManager, device)
        // open() closes the transport itself when it fails, so only the log is updated here.
        val identification = transport.open().getOrElse {
            log += localize("USB adapter did not answer: ${it.message}", "USB-Adapter antwortet nicht: ${it.message}")
            return CoodiagUsbConnectionResult(false, log)
        }
        log += "ATI -> $identification"
        // An unreadable voltage shows "-" and does not fail the connection.
        log += localize("Supply voltage: ", "Versorgungsspannung: ") + (transport.readAdapterSupplyVoltageText() ?: "-")

        // Nothing is published before open() has succeeded, so a failed attempt leaves no
        // transport in the session.
        ObdRuntimeSession.diagnosticTransport = transport
        ObdRuntimeSession.usbConnected = true
        ObdRuntimeSession.usbDeviceName = device.deviceName
        ObdRuntimeSession.usbVendorId = device.vendorId
        ObdRuntimeSession.usbProductId = device.productId
        // A blank identification leaves just "J2534".
        ObdRuntimeSession.usbInternalProfile = "J2534 $identification".trim()
        ObdRuntimeSession.adapterName = candidate.displayName
        ObdRuntimeSession.adapterAddress = device.deviceName
        // Called after every session field is set; the candidate is saved only then.
        ObdRuntimeSession.markConnectionEstablished()
        LastAdapterStore.save(candidate)

        log += localize("USB J2534 connection successful.", "USB J2534 Verbindung erfolgreich.")
        return CoodiagUsbConnectionResult(true, log)
    }

    /** Asks the user for access to the device (the system's dialog) and waits for the answer. */
    private fun askForPermission(usbManager: UsbManager, device: UsbDevice): Boolean {
        // Package-scoped action, used both for the receiver filter and for the reply intent.
        val action = context.packageName + ".USB_PERMISSION"
        val answer = CompletableFuture<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answer.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        // Registered before requestPermission so the answer cannot arrive before the receiver
        // listens.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            val reply = Intent(action).setPackage(context.packageName)
            // The PendingIntent is mutable so the system can add EXTRA_PERMISSION_GRANTED to the
            // explicit reply intent.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, reply, PendingIntent.FLAG_MUTABLE))
            // Blocks the calling thread for up to 60 s; a timeout, interruption or other failure
            // counts as denied. The receiver runs on the main thread, so this wait only completes
            // when called off it.
            return runCatching { answer.get(60, TimeUnit.SECONDS) }.getOrDefault(false)
        } finally {
            // Unregistered on every exit, including a timeout.
            context.unregisterReceiver(receiver)
        }
    }
}
