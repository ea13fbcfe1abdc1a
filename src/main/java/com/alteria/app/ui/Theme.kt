/*
 * Holds fixed dark and light Material 3 colour schemes, each paired with an Extra colour set.
 * LocalTheme turns a ThemeMode into one dark flag that picks both. It publishes the Extra set
 * through LocalExtra and the scheme through MaterialTheme. isDark later recovers the choice by
 * matching the current background against the dark scheme's.
 */
package com.alteria.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.alteria.app.data.ThemeMode

/**
 * Slots not listed here keep the darkColorScheme defaults, and this background is the marker that
 * isDark compares against.
 */
private val DarkColors = darkColorScheme(
  primary = Color(0xFF2CC6D8),
  onPrimary = Color(0xFF00222A),
  primaryContainer = Color(0xFF0F3A45),
  onPrimaryContainer = Color(0xFFB8EEF6),
  secondary = Color(0xFF4FA3C7),
  onSecondary = Color(0xFF00202D),
  secondaryContainer = Color(0xFF16384A),
  onSecondaryContainer = Color(0xFFC2E6F7),
  tertiary = Color(0xFF7FDDE8),
  background = Color(0xFF111619),
  onBackground = Color(0xFFE1E8EA),
  surface = Color(0xFF171E22),
  onSurface = Color(0xFFE1E8EA),
  surfaceVariant = Color(0xFF242D32),
  onSurfaceVariant = Color(0xFF9AA8AE),
  surfaceContainerLowest = Color(0xFF0C1013),
  surfaceContainerLow = Color(0xFF171E22),
  surfaceContainer = Color(0xFF1B2328),
  surfaceContainerHigh = Color(0xFF222B30),
  surfaceContainerHighest = Color(0xFF2B353B),
  outline = Color(0xFF3A464C),
  outlineVariant = Color(0xFF2B353A),
  error = Color(0xFFFF8A80),
)

/**
 * This background must stay different from the one in DarkColors, or isDark would report true
 * under this scheme.
 */
private val LightColors = lightColorScheme(
  primary = Color(0xFFB8126F),
  onPrimary = Color(0xFFFFF6FA),
  primaryContainer = Color(0xFFFAD3E4),
  onPrimaryContainer = Color(0xFF4C0329),
  secondary = Color(0xFFD94F95),
  onSecondary = Color(0xFFFFFFFF),
  secondaryContainer = Color(0xFFFCE1EC),
  onSecondaryContainer = Color(0xFF4A0A2C),
  tertiary = Color(0xFF9C2A78),
  background = Color(0xFFFFF7EC),
  onBackground = Color(0xFF2B1A23),
  surface = Color(0xFFFFFAF3),
  onSurface = Color(0xFF2B1A23),
  surfaceVariant = Color(0xFFF7E3E6),
  onSurfaceVariant = Color(0xFF6E5560),
  surfaceContainerLowest = Color(0xFFFFFDF8),
  surfaceContainerLow = Color(0xFFFFF4EC),
  surfaceContainer = Color(0xFFFCEDE8),
  surfaceContainerHigh = Color(0xFFF9E5E4),
  surfaceContainerHighest = Color(0xFFF4DCDF),
  outline = Color(0xFFD9B8C2),
  outlineVariant = Color(0xFFEBD3D9),
  error = Color(0xFFB3261E),
)

// Falls back to the dark palette when no theme provides a value
val LocalExtra = staticCompositionLocalOf {
  // This lambda runs only when LocalExtra is read with no provider, and by then DarkExtra,
  // declared below, is already initialised.
  DarkExtra
}

/**
 * The six colours are passed by position, so their order must follow Extra's constructor and match
 * LightExtra.
 */
private val DarkExtra = Extra(Color(0xFF3DDC97), Color(0xFFF2C14E), Color(0xFFFF6B6B), Color(0xFF0B0F12), Color(0xFF123A44), Color(0xFFDDF4F8))

private val LightExtra = Extra(Color(0xFF2E8B57), Color(0xFFB7791F), Color(0xFFC0392B), Color(0xFFF6E6E4), Color(0xFFF9D3E3), Color(0xFF3D0A2A))

@Composable
fun LocalTheme(mode: ThemeMode, content: @Composable () -> Unit) {
  // SYSTEM reads the device setting during composition, while LIGHT and DARK ignore it.
  val dark = when (mode) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
  }
  // The Extra set and the colour scheme both depend on the same flag, so the two cannot end up
  // mismatched.
  CompositionLocalProvider(
    value = LocalExtra.provides(if (dark) DarkExtra else LightExtra),
    content = { MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content) },
  )
}

/**
 * Only the background is compared, so a MaterialTheme not set up by LocalTheme reads as light
 * unless its background equals the dark one.
 */
@Composable
fun isDark(): Boolean = MaterialTheme.colorScheme.background == DarkColors.background
