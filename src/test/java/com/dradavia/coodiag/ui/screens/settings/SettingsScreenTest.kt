package com.dradavia.coodiag.ui.screens.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.language.AppLanguageManager
import com.dradavia.coodiag.core.settings.AppLanguage
import com.dradavia.coodiag.core.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private fun openSettings(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SettingsScreen(onBack = {}) }
        settle()
        return activity
    }

    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun composeRoot(view: View): ViewRootForTest =
        (view as? ViewRootForTest)
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { runCatching { composeRoot(group.getChildAt(it)) }.getOrNull() } }
            ?: error("no Compose root under $view")

    /** text (shown or typed) -> the semantics node that carries it */
    private fun nodes(activity: ComponentActivity): Map<String, SemanticsNode> {
        val out = LinkedHashMap<String, SemanticsNode>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out[it.text] = node }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out[it.text] = node }
            node.children.forEach(::walk)
        }
        walk(composeRoot(activity.window.decorView).semanticsOwner.rootSemanticsNode)
        return out
    }

    @Test
    fun editsSurviveARestart() {
        val first = openSettings()
        val nameField = nodes(first).getValue(first.getString(R.string.settings_my_name))
        nameField.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Anna Rossi"))
        settle()
        first.finish()

        val second = openSettings()
        assertTrue(nodes(second).keys.toString(), "Anna Rossi" in nodes(second))
    }

    @Test
    fun choosingEnglishStoresItAndShowsTheAppInEnglish() {
        val activity = openSettings()
        nodes(activity).getValue("English").config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        val language = SettingsStore.load(activity).language
        assertEquals(AppLanguage.EN, language)
        assertEquals("SETTINGS", AppLanguageManager.wrapContext(activity, language).getString(R.string.settings_title))
    }
}
