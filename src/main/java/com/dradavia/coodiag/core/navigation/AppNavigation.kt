/*
 * Keeps the current screen and the connection state in composition state and switches whole
 * screens on it; each screen gets callbacks that only change that state. The connect screen is
 * where the state becomes connected and where the link monitor starts, and home reads that state
 * to show it. Only the service to read/write pair and the diagnosis to report jump bypass home.
 */
@file:JvmName("AppNavigationKt")

package com.dradavia.coodiag.core.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dradavia.coodiag.core.session.ObdConnectionMonitor
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.state.ConnectionState
import com.dradavia.coodiag.ui.screens.connect.ConnectScreen
import com.dradavia.coodiag.ui.screens.diagnosis.DiagnosisScreen
import com.dradavia.coodiag.ui.screens.home.HomeScreenKt
import com.dradavia.coodiag.ui.screens.livedata.LiveDataScreen
import com.dradavia.coodiag.ui.screens.readwrite.ReadWriteScreen
import com.dradavia.coodiag.ui.screens.report.ReportScreen
import com.dradavia.coodiag.ui.screens.service.ServiceScreen
import com.dradavia.coodiag.ui.screens.settings.SettingsScreen
import unnamed.Action
import unnamed.UiComposerImpl

private enum class Screen { HOME, CONNECT, DIAGNOSIS, LIVE_DATA, SETTINGS, SERVICE, REPORT, READ_WRITE }

/** The app's screen switch: home with its tiles, each tile's screen, and back home from there. */
@Composable
fun AppNavigation() {
    // Kept with remember, not rememberSaveable, so recreating the activity brings the app back to
    // HOME.
    var screen by remember { mutableStateOf(Screen.HOME) }
    var connectionState by remember { mutableStateOf(ConnectionState()) }
    // The monitor below runs in this scope, so it lives only as long as AppNavigation stays in
    // composition.
    val scope = rememberCoroutineScope()
    // Builds a fresh Action per call that switches to the given screen.
    val open = { target: Screen -> Action { screen = target } }
    val home = { screen = Screen.HOME }
    when (screen) {
        // The tile callbacks are positional: connect, diagnosis, report, live data, service,
        // settings. The connected flag follows the true argument.
        Screen.HOME -> HomeScreenKt.HomeScreen(
            connectionState, open(Screen.CONNECT), open(Screen.DIAGNOSIS), open(Screen.REPORT), open(Screen.LIVE_DATA), open(Screen.SERVICE), open(Screen.SETTINGS), true, connectionState.connected,
            UiComposerImpl.of(currentComposer), 0, 0
        )
        Screen.CONNECT -> ConnectScreen(
            connectionState,
            onAdapterSelected = {
                connectionState = ConnectionState(connected = true, connectedAdapterName = ObdRuntimeSession.adapterName)
                // Watches the link from now on: a lost one turns home back to "not connected".
                ObdConnectionMonitor.start(
                    scope,
                    onReconnected = { connectionState = ConnectionState(true, ObdRuntimeSession.adapterName) },
                    onDisconnected = { connectionState = ConnectionState() }
                )
                home()
            },
            onBack = home
        )
        Screen.DIAGNOSIS -> DiagnosisScreen(onBack = home, onOpenReport = { screen = Screen.REPORT })
        Screen.LIVE_DATA -> LiveDataScreen(onBack = home)
        Screen.SETTINGS -> SettingsScreen(onBack = home)
        // Read/write is reached from service, and its back action returns to SERVICE, not HOME.
        Screen.SERVICE -> ServiceScreen(onBack = home, onReadWrite = { screen = Screen.READ_WRITE })
        Screen.REPORT -> ReportScreen(onBack = home)
        Screen.READ_WRITE -> ReadWriteScreen({ screen = Screen.SERVICE }, currentComposer, 0)
    }
}
