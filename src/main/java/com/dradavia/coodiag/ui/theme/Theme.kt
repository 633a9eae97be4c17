/*
 * Wraps the given content in MaterialTheme with a light colour scheme that uses three of the app's
 * colour constants and white for background and surface; every other slot keeps lightColorScheme's
 * default.
 */
package com.dradavia.coodiag.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun VespaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = VespaBlue, onSurface = TextBlack, error = ErrorRed, background = Color.White, surface = Color.White),
        content = content
    )
}
