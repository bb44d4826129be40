package com.selvavo.iqosneon.ui.theme

import androidx.compose.ui.graphics.Color

/** 调色板：背景 / 表面 / 线条 / 文字层与强调色。 */
data class NeonPalette(
    val bg: Color = Color(0xFF030406),
    val surface: Color = Color(0xFF090B10),
    val surfaceElev: Color = Color(0xFF10141F),
    val line: Color = Color(0x14FFFFFF),
    val lineStrong: Color = Color(0x28FFFFFF),
    val textPrimary: Color = Color(0xFFF4F7FC),
    val textSecondary: Color = Color(0xFF8C95A8),
    val textMuted: Color = Color(0xFF515A6B),
    val primary: Color = Color(0xFF00E8FF),
    val secondary: Color = Color(0xFFB17CFF),
    val warm: Color = Color(0xFFFFA040),
    val mint: Color = Color(0xFF2EF0A5),
    val danger: Color = Color(0xFFFF5572),
)
