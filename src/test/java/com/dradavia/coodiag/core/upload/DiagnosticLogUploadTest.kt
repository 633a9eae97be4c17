/*
 * Checks diagnostic log uploads. finishedDiagnosis logs two events through DiagnosticRawLogger and
 * asks CoodiagDiagnosticLogUploader to send the current log, and a LogUploadServerStandIn attached
 * to the context records what arrives. The single test runs in a fixed order: it uploads after the
 * first server is already closed, then starts AppHost under a second server so the upload is sent
 * again, uploads once more, and finally turns sharing off and re-initializes the logger.
 */
package com.dradavia.coodiag.core.upload

import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.stubs.LogUploadServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DiagnosticLogUploadTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost

    @After
    fun end() {
        // The test may fail before AppHost.start, so end() checks the lateinit first instead of
        // throwing from the @After.
        if (::host.isInitialized) host.end()
    }

    private fun finishedDiagnosis(runId: String) {
        DiagnosticRawLogger.logEvent("QUICK_DIAGNOSIS_STARTED", "run $runId")
        DiagnosticRawLogger.logEvent("QUICK_DIAGNOSIS_FINISHED", "run $runId")
        CoodiagDiagnosticLogUploader.uploadCurrentLog(context, "QUICK_DIAGNOSIS", runId)
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s; the final assert turns a timeout into a test failure
        // rather than a silent return.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun sharedLogsAreUploadedAndRetriedAndNothingIsRecordedWithSharingOff() {
        DiagnosticRawLogger.initialize(context, SettingsStore.load(context).shareDiagnosticLogsWithCoodiag)
        // use closes the server right after attaching it, so run-1's upload has nowhere to go.
        LogUploadServerStandIn(folder.newFolder("gone")).use { it.attach(context) }
        finishedDiagnosis("run-1")

        LogUploadServerStandIn(folder.newFolder("server")).use { server ->
            server.attach(context)
            // The next start of the app retries the failed upload.
            host = AppHost.start()
            waitFor { server.receivedLogs().size == 1 }
            assertTrue(server.receivedLogs()[0].readText().contains("run run-1"))

            finishedDiagnosis("run-2")
            waitFor { server.receivedLogs().size == 2 }
            assertTrue(server.receivedLogs()[1].readText().contains("run run-2"))

            SettingsStore.save(context, SettingsData(shareDiagnosticLogsWithCoodiag = false))
            // Re-initializing with the saved flag makes run-3's events fall under sharing off.
            DiagnosticRawLogger.initialize(context, SettingsStore.load(context).shareDiagnosticLogsWithCoodiag)
            finishedDiagnosis("run-3")
            CoodiagDiagnosticLogUploader.retryPendingUploads(context)
            Thread.sleep(500)
            assertEquals(2, server.receivedLogs().size)
            // isNullOrEmpty also passes when the folder does not exist, since listFiles then
            // returns null.
            assertTrue(File(context.cacheDir, "diagnostic_remote_logs").listFiles().isNullOrEmpty())
        }
    }
}
