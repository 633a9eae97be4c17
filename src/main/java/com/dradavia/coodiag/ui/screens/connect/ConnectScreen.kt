/*
 * Shows a screen that scans for diagnostic adapters over BLE, Bluetooth classic and USB, lists
 * them, and connects to one the user taps or one the BLE adapter store recognises after a scan.
 * All state lives in remembered Compose state inside ConnectScreen, and its local functions
 * startScan and connectAdapter share the scanning and connecting flags, each refusing to start
 * while the other is busy. Permission state gates everything: a LaunchedEffect either starts a
 * scan or requests permissions, and the permission callback scans once access is granted. After a
 * successful connection test the outcome is logged, a short pause follows, and onAdapterSelected
 * receives the adapter class.
 */
package com.dradavia.coodiag.ui.screens.connect

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.adapter.AdapterCandidate
import com.dradavia.coodiag.core.adapter.AdapterScanManager
import com.dradavia.coodiag.core.adapter.CoodiagAdapterClass
import com.dradavia.coodiag.core.adapter.CoodiagTransportType
import com.dradavia.coodiag.core.permissions.BluetoothPermissionHelper
import com.dradavia.coodiag.core.session.ObdConnectionMonitor
import com.dradavia.coodiag.core.state.ConnectionState
import com.dradavia.coodiag.platform.ble.CoodiagBleAdapterStore
import com.dradavia.coodiag.platform.ble.CoodiagBleConnectionManager
import com.dradavia.coodiag.platform.bluetooth.CoodiagBtConnectionManager
import com.dradavia.coodiag.platform.usb.CoodiagUsbConnectionManager
import com.dradavia.coodiag.ui.theme.LineGrey
import com.dradavia.coodiag.ui.theme.SuccessGreen
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import com.dradavia.coodiag.ui.theme.VespaBlue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every Text in this file uses this font.
 */
private val AppFont = FontFamily.SansSerif

/**
 * Pause after a successful test before onAdapterSelected is called, so the success line is drawn
 * for at least 300 ms.
 */
private const val CONNECT_SUCCESS_UI_DELAY_MS = 300L

/**
 * The state parameter is read only for its connected flag, and onBack is wired straight to the
 * Back button.
 */
@Composable
fun ConnectScreen(
    state: ConnectionState,
    onAdapterSelected: (CoodiagAdapterClass) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These are resolved here because stringResource is composable and cannot be called from the
    // coroutines below.
    val connectStartingText = stringResource(R.string.connect_starting)
    val connectSuccessText = stringResource(R.string.connect_success)
    val connectFailedText = stringResource(R.string.connect_failed)

    // Plain remember keeps these values across recompositions but not when the screen leaves
    // composition or the activity is recreated.
    var adapters by remember { mutableStateOf<List<AdapterCandidate>>(emptyList()) }
    var scanning by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(false) }
    var connectionLog by remember { mutableStateOf<List<String>>(emptyList()) }
    // Checked once, at first composition; true only if every required permission is granted, and
    // later updates come from the permission launcher callback.
    var permissionsGranted by remember {
        mutableStateOf(
            BluetoothPermissionHelper.requiredPermissions().all { permission ->
                ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            }
        )
    }

    // The guard stops a second tap or the auto-connect from starting an overlapping attempt; each
    // new attempt replaces the log with the single starting line.
    fun connectAdapter(adapter: AdapterCandidate) {
        if (connecting || scanning) return
        connecting = true
        connectionLog = listOf(connectStartingText)

        when (adapter.transportType) {
            CoodiagTransportType.BLE -> {
                scope.launch {
                    // Each transport path stops ObdConnectionMonitor before opening the new link.
                    ObdConnectionMonitor.stop()
                    // Unlike the classic and USB paths, this call is not moved to Dispatchers.IO,
                    // so it runs on the composition scope's dispatcher.
                    val result = CoodiagBleConnectionManager(context).connectAndTest(adapter)
                    // The outcome line goes after the transport's own log; the last 8 lines are
                    // drawn, so it stays in view.
                    connectionLog = if (result.success) {
                        result.log + connectSuccessText
                    } else {
                        result.log + connectFailedText
                    }
                    // connecting is cleared before the delay, so rows re-enable during the 300 ms
                    // pause; on failure nothing else happens and the log ends with the failed
                    // line.
                    connecting = false
                    if (result.success) {
                        delay(CONNECT_SUCCESS_UI_DELAY_MS)
                        onAdapterSelected(adapter.adapterClass)
                    }
                }
            }

            CoodiagTransportType.BLUETOOTH_CLASSIC -> {
                scope.launch {
                    ObdConnectionMonitor.stop()
                    // withContext returns the result to the scope's dispatcher, so the state
                    // writes below happen there, not on an IO thread.
                    val result = withContext(Dispatchers.IO) {
                        CoodiagBtConnectionManager().connectAndTest(adapter)
                    }
                    connectionLog = if (result.success) {
                        result.log + connectSuccessText
                    } else {
                        result.log + connectFailedText
                    }
                    connecting = false
                    if (result.success) {
                        delay(CONNECT_SUCCESS_UI_DELAY_MS)
                        onAdapterSelected(adapter.adapterClass)
                    }
                }
            }

            CoodiagTransportType.USB -> {
                scope.launch {
                    ObdConnectionMonitor.stop()
                    val result = withContext(Dispatchers.IO) {
                        CoodiagUsbConnectionManager(context).connectAndTest(adapter)
                    }
                    connectionLog = if (result.success) {
                        result.log + connectSuccessText
                    } else {
                        result.log + connectFailedText
                    }
                    connecting = false
                    if (result.success) {
                        delay(CONNECT_SUCCESS_UI_DELAY_MS)
                        onAdapterSelected(adapter.adapterClass)
                    }
                }
            }

            else -> {
                // Any other transport type skips the connection test entirely: the log keeps only
                // the starting line and the adapter is handed on at once.
                connecting = false
                ObdConnectionMonitor.stop()
                onAdapterSelected(adapter.adapterClass)
            }
        }
    }

    // Does nothing without permissions or while a scan or connection is running, which also covers
    // taps on Scan again.
    fun startScan() {
        if (!permissionsGranted || scanning || connecting) return

        scope.launch {
            ObdConnectionMonitor.stop()
            scanning = true
            // Clearing both lists removes stale adapters and the previous connection log while the
            // new scan runs.
            adapters = emptyList()
            connectionLog = emptyList()

            val found = withContext(Dispatchers.IO) {
                AdapterScanManager().scan(context)
            }

            adapters = found
            scanning = false

            // No auto-connect when the screen already reports a connection.
            if (state.connected || connecting) return@launch

            // Connect automatically to an adapter known to the BLE adapter store
            val storedAdapter = found.firstOrNull { CoodiagBleAdapterStore.matches(context, it) }
            if (storedAdapter != null) {
                // scanning was set to false above, so connectAdapter's guard lets this call
                // through.
                connectAdapter(storedAdapter)
            }
        }
    }

    // Counts as granted only if every entry in the result is true; permissions are then re-checked
    // by starting a scan right away.
    val requestPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        permissionsGranted = result.values.all { it }
        if (permissionsGranted) {
            startScan()
        }
    }

    // Keyed on permissionsGranted, so it runs at first composition and again each time the flag
    // changes, either scanning or requesting the permissions.
    LaunchedEffect(permissionsGranted) {
        if (permissionsGranted) {
            startScan()
        } else {
            requestPermissions.launch(BluetoothPermissionHelper.requiredPermissions())
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Decorative 48 dp bands at top and bottom; the 78 dp and 72 dp spacers in the column keep
        // content clear of them.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(VespaBlue)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(VespaBlue)
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
        ) {
            Spacer(modifier = Modifier.height(78.dp))

            Text(
                text = stringResource(R.string.connect_title),
                color = TextBlack,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFont
            )

            Spacer(modifier = Modifier.height(24.dp))

            // The checks run in priority order: missing permissions, then connecting, then
            // connected, then scan progress. For example, a connected adapter during a new scan
            // shows the connected text, not the scanning text.
            Text(
                text = when {
                    !permissionsGranted ->
                        stringResource(R.string.connect_permission_required)

                    connecting ->
                        stringResource(R.string.connect_checking)

                    state.connected ->
                        stringResource(R.string.status_connected)

                    else -> when {
                        scanning -> stringResource(R.string.connect_scanning)
                        adapters.isEmpty() -> stringResource(R.string.connect_bt_not_found)
                        else -> stringResource(R.string.connect_found_count, adapters.size)
                    }
                },
                color = if (state.connected) SuccessGreen else TextGrey,
                fontSize = 13.sp,
                fontFamily = AppFont
            )

            Spacer(modifier = Modifier.height(20.dp))

            // weight(1f) gives this list all remaining height, keeping the Scan again and Back
            // buttons fixed at the bottom while the list scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // The pairing help appears only after a scan finished empty; tapping it opens the
                // system Bluetooth settings.
                if (adapters.isEmpty() && !scanning) {
                    DividerLine()
                    PairingHelpRow(
                        onClick = {
                            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }
                    )
                    DividerLine()
                } else {
                    DividerLine()
                }

                adapters.forEach { adapter ->
                    val subtitle = when (adapter.adapterClass) {
                        CoodiagAdapterClass.COODIAG_BLE -> {
                            if (adapter.rssi != null) "BLE  RSSI ${adapter.rssi}" else "BLE"
                        }
                        CoodiagAdapterClass.COODIAG_BT -> "Bluetooth"
                        CoodiagAdapterClass.COODIAG_USB -> "USB"
                        CoodiagAdapterClass.UNKNOWN -> "Adapter"
                    }

                    AdapterRow(
                        title = adapter.displayName,
                        subtitle = subtitle,
                        enabled = !connecting && !scanning,
                        onClick = { connectAdapter(adapter) }
                    )

                    DividerLine()
                }

                if (connectionLog.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(18.dp))
                    connectionLog.takeLast(8).forEach { line ->
                        Text(
                            text = line,
                            color = TextGrey,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = AppFont
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }

            DividerLine()

            // The button stays clickable while busy; the grey colour is only a hint and
            // startScan's guard ignores the tap.
            TextActionButton(
                text = stringResource(R.string.connect_scan_again),
                color = if (scanning || connecting) TextGrey else TextBlack,
                onClick = { startScan() }
            )

            DividerLine()

            TextActionButton(
                text = stringResource(R.string.back),
                color = TextBlack,
                onClick = onBack
            )

            DividerLine()

            Spacer(modifier = Modifier.height(72.dp))
        }
    }
}

/**
 * Fixed 148 dp height holds the heading plus the four pairing steps; the whole row is one click
 * target.
 */
@Composable
private fun PairingHelpRow(
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(148.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.connect_bt_not_found),
            color = TextBlack,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFont
        )

        Spacer(modifier = Modifier.height(8.dp))

        PairingHelpText(stringResource(R.string.connect_bt_pair_step_1))
        PairingHelpText(stringResource(R.string.connect_bt_pair_step_2))
        PairingHelpText(stringResource(R.string.connect_bt_pair_step_3))
        PairingHelpText(stringResource(R.string.connect_bt_pair_step_4))
    }
}

@Composable
private fun PairingHelpText(text: String) {
    Text(
        text = text,
        color = TextGrey,
        fontSize = 13.sp,
        fontFamily = AppFont
    )
}

/**
 * A disabled row greys its title and ignores clicks; a blank subtitle is left out together with
 * its spacer.
 */
@Composable
private fun AdapterRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .clickable(enabled = enabled) { onClick() },
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = title,
            color = if (enabled) TextBlack else TextGrey,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFont
        )

        if (subtitle.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = TextGrey,
                fontSize = 14.sp,
                fontFamily = AppFont
            )
        }
    }
}

/**
 * wrapContentHeight centres the text vertically inside the 64 dp clickable area, which spans the
 * full width.
 */
@Composable
private fun TextActionButton(
    text: String,
    color: Color,
    onClick: () -> Unit
) {
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable { onClick() }
            .wrapContentHeight(Alignment.CenterVertically),
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        text = text,
        fontFamily = AppFont,
        textAlign = TextAlign.Center
    )
}

/**
 * A 1 dp full-width line used between list rows and around the action buttons.
 */
@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LineGrey)
    )
}
