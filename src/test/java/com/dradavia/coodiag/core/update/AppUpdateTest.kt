package com.dradavia.coodiag.core.update

import android.content.Intent
import android.os.Environment
import androidx.compose.runtime.mutableStateOf
import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager.CheckResult
import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager.DownloadResult
import com.dradavia.coodiag.stubs.UpdateServerStandIn
import com.dradavia.coodiag.ui.screens.settings.downloadedUpdate
import com.dradavia.coodiag.ui.screens.settings.runUpdateCheck
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    private fun check(): CheckResult? = runBlocking {
        val result = mutableStateOf<CheckResult?>(null)
        val checking = mutableStateOf(true)
        runUpdateCheck(context, result, checking)
        assertFalse(checking.value)
        result.value
    }

    @Test
    fun checkSaysCurrentOrAvailableOrErrorAndInstallsTheDownloadedUpdate() {
        val release = folder.newFolder("release")
        File("stubs/update-server").listFiles()!!.forEach { it.copyTo(File(release, it.name)) }
        UpdateServerStandIn(release).use { server ->
            server.attach(context)
            val available = check() as CheckResult.UpdateAvailable
            assertEquals(100L, available.newVersionCode)

            val downloaded = runBlocking { downloadedUpdate(context, available) } as DownloadResult.Downloaded
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            assertTrue(File(downloads, "${context.packageName}-100.apk").isFile)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            assertEquals(null, CoodiagAppUpdateManager.installDownloadedUpdate(context, downloaded.apkFile))
            val installer = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)

            val installedCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            File(release, "update.json").writeText("""{"versionCode": $installedCode, "apkUrl": "coodiag-update.apk"}""")
            assertTrue(check() is CheckResult.UpToDate)

            File(release, "update.json").delete()
            assertTrue((check() as CheckResult.Error).message.endsWith("(HTTP 404)"))
        }
    }
}
