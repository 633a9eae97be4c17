/*
 * Colour constants for the app's theme and screens; the Material theme function takes three of
 * them as primary, onSurface and error.
 */
package com.dradavia.coodiag.ui.theme

import androidx.compose.ui.graphics.Color

val VespaBlue = Color(0xFF0B5ED7)
val TextBlack = Color(0xFF050505)
val TextGrey = Color(0xFF6F6F6F)
val LineGrey = Color(0xFFD8D8D8)
val SuccessGreen = Color(0xFF188A2E)
val ErrorRed = Color(0xFFC90012)
val CardGrey = Color(0xFFF3F3F3)
val LockedGrey = Color(0xFFE8E8E8)
val ModalScrim = Color(0x99000000)
