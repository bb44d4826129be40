/*
 * Defines selectable accent themes, each as an id, names and four accent colors. A stored id is
 * resolved back to a preset with a fallback.
 */
package com.selvavo.iqosneon.ui.theme

import androidx.compose.ui.graphics.Color

/** 五套可选的强调色主题；未知 id 回落到 NEON_CAT。 */
enum class NeonThemePreset(
    val id: String, val displayName: String, val subtitle: String,
    val primary: Color, val secondary: Color, val warm: Color, val mint: Color,
) {
    /**
     * These four colors equal the NeonPalette defaults for primary, secondary, warm and mint.
     */
    NEON_CAT("NEON_CAT", "氖猫电光", "电光青 × 霓虹紫", Color(0xFF00E8FF), Color(0xFFB17CFF), Color(0xFFFFA040), Color(0xFF2EF0A5)),
    AURORA_MINT("AURORA_MINT", "极光薄荷", "冰川薄荷 × 苍穹蓝", Color(0xFF2EF0A5), Color(0xFF3BA4FF), Color(0xFFFFB84D), Color(0xFF2EF0A5)),
    SOLAR_AMBER("SOLAR_AMBER", "熔金琥珀", "暖金琥珀 × 炽焰红", Color(0xFFFFA040), Color(0xFFFF5A73), Color(0xFFFFC15E), Color(0xFF2EF0A5)),
    CYBER_ROSE("CYBER_ROSE", "星云品红", "霓虹品红 × 冰川青", Color(0xFFFF52D9), Color(0xFF00E5FF), Color(0xFFFFD166), Color(0xFF2EF0A5)),
    MONO_ICE("MONO_ICE", "极简月白", "纯净月白 × 钛银灰", Color(0xFFE8F0FF), Color(0xFF8393AE), Color(0xFFFFB464), Color(0xFF7BE8BE));

    companion object {
        /**
         * Each id equals its enum name. Unlike `valueOf`, an unknown or differently cased id
         * returns NEON_CAT rather than throwing.
         */
        fun fromId(id: String) = entries.firstOrNull { it.id == id } ?: NEON_CAT
    }
}
