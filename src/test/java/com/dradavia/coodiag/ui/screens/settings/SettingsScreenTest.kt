/*
 * Tests the Settings screen end to end through AppHost, which starts MainActivity under
 * Robolectric and drives it by the texts on screen. Every test opens Settings through
 * openSettings, which sets the shared host field, and the After hook ends whatever host is then
 * running. The update test serves a temporary copy of the release files and rewrites or deletes
 * its update.json between checks, so one server leads through the available, current and error
 * dialogs.
 */
package com.dradavia.coodiag.ui.screens.settings

import android.content.Intent
import com.dradavia.coodiag.AppHost
import com.dradavia.coodiag.R
import com.dradavia.coodiag.stubs.UpdateServerStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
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

/** Settings as the user meets them: started app, Settings tile, edits, language, app update. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost

    @After
    fun end() {
        // isInitialized skips tests that failed before openSettings assigned host.
        if (::host.isInitialized) host.end()
    }

    private fun text(id: Int) = host.activity.getString(id)

    private fun openSettings() {
        host = AppHost.start()
        host.step(text(R.string.menu_settings))
    }

    @Test
    fun editsSurviveARestart() {
        openSettings()
        // The label=value form makes AppHost set the text of the editable node with that label
        // instead of tapping it.
        host.step("${text(R.string.settings_my_name)}=Anna Rossi")
        // end() closes the app as its process would end, so the name must be found again after a
        // fresh start.
        host.end()

        openSettings()
        assertTrue(host.shows("Anna Rossi"))
    }

    @Test
    fun switchingTheLanguageRecreatesTheAppInThatLanguage() {
        openSettings()
        host.step("English")
        // The message lists every on-screen text when the assertion fails.
        assertTrue(host.texts().map { it.first }.toString(), host.shows("SETTINGS"))

        host.step("SETTINGS")
        host.step("Deutsch")
        assertTrue(host.shows("EINSTELLUNGEN"))
    }

    @Test
    fun updateCheckOffersDownloadsAndInstallsAndReportsServerErrors() {
        val release = folder.newFolder("release")
        // Works on a temporary copy so the rewrite and delete below leave the stubs folder as it
        // is.
        File("stubs/update-server").listFiles()!!.forEach { it.copyTo(File(release, it.name)) }
        UpdateServerStandIn(release).use { server ->
            server.attach(context)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            openSettings()
            host.step(text(R.string.settings_update_check))
            host.settleUntil(text(R.string.settings_update_available_title))
            host.step(text(R.string.settings_update_download))
            host.settleUntil(text(R.string.settings_update_downloaded_title))
            host.step(text(R.string.settings_update_install))
            // Takes the activity the install step started from Robolectric's queue.
            val installer = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)

            val installedCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            // A versionCode equal to the installed one leads to the current-version dialog instead
            // of an offer.
            File(release, "update.json").writeText("""{"versionCode": $installedCode, "apkUrl": "coodiag-update.apk"}""")
            host.step(text(R.string.settings_update_check))
            host.settleUntil(text(R.string.settings_update_current_title))
            host.step(text(R.string.settings_update_ok))

            // With update.json gone the server answers 404, which the error dialog shows in its
            // text.
            File(release, "update.json").delete()
            host.step(text(R.string.settings_update_check))
            host.settleUntil(text(R.string.settings_update_error_title))
            assertTrue(host.texts().any { it.first.endsWith("(HTTP 404)") })
        }
    }
}
