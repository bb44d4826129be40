/*
 * Wraps content in a Material 3 dark theme whose colors ease toward the chosen preset, and exposes
 * the same colors as a NeonPalette through a composition local. Four preset colors animate over
 * 480 ms, and their current values build both the palette and the color scheme, so the two stay in
 * step during a transition.
 */
package com.selvavo.iqosneon.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Callers outside IQOSNEONTheme get a default NeonPalette(); because the local is static, each new
 * palette invalidates all content under the provider, which happens every frame of a preset
 * change.
 */
val LocalNeonPalette = staticCompositionLocalOf { NeonPalette() }

@Composable
fun IQOSNEONTheme(
    preset: NeonThemePreset = NeonThemePreset.NEON_CAT,
    content: @Composable () -> Unit,
) {
    // Switching preset mid-transition retargets the animation from the color currently shown
    // rather than restarting from the old preset.
    val animPrimary by animateColorAsState(preset.primary, animationSpec = tween(480), label = "themePrimary")
    val animSecondary by animateColorAsState(preset.secondary, animationSpec = tween(480), label = "themeSecondary")
    val animWarm by animateColorAsState(preset.warm, animationSpec = tween(480), label = "themeWarm")
    val animMint by animateColorAsState(preset.mint, animationSpec = tween(480), label = "themeMint")
    val palette = NeonPalette(
        primary = animPrimary,
        secondary = animSecondary,
        warm = animWarm,
        mint = animMint,
    )

    // Background, surface, text and error colors come from the palette's own fields, not from the
    // preset.
    val colorScheme = darkColorScheme(
        primary = animPrimary,
        secondary = animSecondary,
        background = palette.bg,
        onBackground = palette.textPrimary,
        surface = palette.surface,
        onSurface = palette.textPrimary,
        surfaceVariant = palette.surfaceElev,
        error = palette.danger,
    )

    CompositionLocalProvider(LocalNeonPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content,
        )
    }
}
