/*
 * Starts the app and checks that every home string, plus the version text, is on screen. It then
 * opens each tile except Service in turn and returns with Back.
 */
package com.dradavia.coodiag

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @Test
    fun startShowsHomeAndTilesOpenTheirScreens() {
        val host = AppHost.start()
        // texts() yields pairs whose first element is the shown string, and only that element is
        // compared.
        val home = host.texts().map { it.first }
        val expected = listOf(
            R.string.home_title, R.string.home_subtitle, R.string.status, R.string.status_not_connected,
            R.string.menu_connect, R.string.menu_diagnosis, R.string.menu_report, R.string.menu_live_data,
            R.string.menu_service, R.string.menu_settings, R.string.footer_dradavia, R.string.footer_dradavia_usa
        ).map(host.activity::getString) + "V1.0"
        expected.forEach { assertTrue("$it not in $home", it in home) }

        // Service opens only when connected (its own test goes there).
        for (tile in listOf(R.string.menu_connect, R.string.menu_diagnosis, R.string.menu_report, R.string.menu_live_data, R.string.menu_settings)) {
            host.step(host.activity.getString(tile))
            val screen = host.texts().map { it.first }
            // Leaving home is judged by the home title disappearing, and the return by its showing
            // again, so each tile starts from home.
            assertFalse(screen.toString(), host.activity.getString(R.string.home_title) in screen)
            host.step(host.activity.getString(R.string.back))
            assertTrue(host.activity.getString(R.string.home_title) in host.texts().map { it.first })
        }
        host.close()
    }
}
