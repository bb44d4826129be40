/*
 * Defines each device color edition as one enum entry that bundles Chinese and English names, a
 * limited flag with an optional badge label, a two-stop swatch gradient, holder and charger
 * drawable ids, two aspect values and four ts values, all between 0 and 1 here. The companion
 * splits the entries into classic and limited lists and maps a stored id string back to an entry.
 */
package com.selvavo.iqosneon.ui.theme

import androidx.compose.ui.graphics.Color
import com.selvavo.iqosneon.R

/** 设备配色版本：名称、色板渐变、图片资源与比例参数；未知 id 回落到 MIDNIGHT_BLACK。 */
enum class DeviceEdition(
    val id: String, val displayName: String, val enName: String,
    val isLimited: Boolean, val badgeLabel: String?,
    val swatchStart: Color, val swatchEnd: Color,
    val holderRes: Int, val chargerRes: Int,
    val holderAspect: Float, val chargerAspect: Float,
    val tsLeft: Float, val tsTop: Float, val tsWidth: Float, val tsHeight: Float,
) {
    /**
     * Declared first, so it heads `classics`; it is also what `fromId` returns when no id matches.
     */
    MIDNIGHT_BLACK("midnight_black", "午夜黑", "Midnight Black", false, null,
        Color(0xFF2D3545), Color(0xFF0E1118),
        R.drawable.iqos_ed_midnight_black_holder, R.drawable.iqos_ed_midnight_black_charger,
        0.15326087f, 0.3423913f, 0.227f, 0.290f, 0.546f, 0.134f),
    BREEZE_BLUE("breeze_blue", "清风蓝", "Breeze Blue", false, null,
        Color(0xFFA4E5DF), Color(0xFF4B9EA0),
        R.drawable.iqos_ed_breeze_blue_holder, R.drawable.iqos_ed_breeze_blue_charger,
        0.14782609f, 0.34565216f, 0.242f, 0.294f, 0.550f, 0.132f),
    GARNET_RED("garnet_red", "石榴红", "Garnet Red", false, null,
        Color(0xFFB56082), Color(0xFF5A2742),
        R.drawable.iqos_ed_garnet_red_holder, R.drawable.iqos_ed_garnet_red_charger,
        0.14782609f, 0.34021738f, 0.242f, 0.296f, 0.550f, 0.132f),
    ASPEN_GREEN("aspen_green", "白杨绿", "Aspen Green", false, null,
        Color(0xFF56A891), Color(0xFF1C5B4D),
        R.drawable.iqos_ed_aspen_green_holder, R.drawable.iqos_ed_aspen_green_charger,
        0.14891304f, 0.34347826f, 0.241f, 0.292f, 0.562f, 0.130f),
    /**
     * Limited entries start here. In this enum every limited entry has a non-null badge label and
     * every classic entry has null.
     */
    ELECTRIC_PURPLE("electric_purple", "电光紫", "Electric Purple", true, "限量",
        Color(0xFF7A4BFF), Color(0xFF36259B),
        R.drawable.iqos_ed_electric_purple_holder, R.drawable.iqos_ed_electric_purple_charger,
        0.14713897f, 0.35438144f, 0.241f, 0.296f, 0.565f, 0.131f),
    MINERA("minera", "Minera 矿物金", "Minera Limited", true, "限量",
        Color(0xFFE2B89B), Color(0xFF9A8C7D),
        R.drawable.iqos_ed_minera_holder, R.drawable.iqos_ed_minera_charger,
        0.16413043f, 0.3619565f, 0.263f, 0.330f, 0.500f, 0.130f),
    /**
     * This is the only entry whose badge reads "联名"; the other limited entries use "限量".
     */
    SELETTI("seletti", "SELETTI 黑金", "x SELETTI", true, "联名",
        Color(0xFFF0CB63), Color(0xFF1A1A1A),
        R.drawable.iqos_ed_seletti_holder, R.drawable.iqos_ed_seletti_charger,
        0.15038419f, 0.35217392f, 0.219f, 0.298f, 0.569f, 0.126f),
    REMIX("remix", "REMIX 幻彩", "REMIX Limited", true, "限量",
        Color(0xFF00B8B0), Color(0xFFC7D4E6),
        R.drawable.iqos_ed_remix_holder, R.drawable.iqos_ed_remix_charger,
        0.15543479f, 0.34673914f, 0.255f, 0.340f, 0.530f, 0.128f);

    companion object {
        /**
         * Both lists are built once, when the companion is initialized, and keep declaration
         * order. Classics holds MIDNIGHT_BLACK, BREEZE_BLUE, GARNET_RED and ASPEN_GREEN; limiteds
         * holds the remaining four.
         */
        val classics = entries.filter { !it.isLimited }
        val limiteds = entries.filter { it.isLimited }
        /**
         * The match on `id` is exact and case-sensitive and returns the first hit. For example,
         * "remix" gives REMIX, while "Remix" falls back to MIDNIGHT_BLACK instead of throwing.
         */
        fun fromId(id: String) = entries.firstOrNull { it.id == id } ?: MIDNIGHT_BLACK
    }
}
