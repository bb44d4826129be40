/*
 * Persists settings, the last connected device, per-day puff counts and a widget snapshot in one
 * private SharedPreferences file. Daily counts are derived from a cumulative puff total:
 * recordTotalPuffs remembers the previous total and adds positive differences under a "day_" key
 * built from the ISO date. getTodayCount, getLast7Days and getCurrentMonthPuffs read those same
 * keys back. The widget snapshot is flattened into "w_" keys by saveWidgetSnapshot and rebuilt by
 * loadWidgetSnapshot. Every write uses apply(), which updates in-memory values at once and writes
 * to disk in the background.
 */
package com.selvavo.iqosneon.data

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 主题、烟弹价格、每日吸口统计、断连提醒冷却；微件快照（桌面读取）。
 */
class NeonStorage(context: Context) {

    private val prefs = context.getSharedPreferences("iqos_neon_prefs", Context.MODE_PRIVATE)
    /**
     * Every day_ key is built with this format, so writes and reads produce identical yyyy-MM-dd
     * strings.
     */
    private val fmt = DateTimeFormatter.ISO_LOCAL_DATE

    var themeId: String
        get() = prefs.getString("theme_id", "NEON_CAT") ?: "NEON_CAT"
        set(value) = prefs.edit().putString("theme_id", value).apply()

    var editionId: String
        get() = prefs.getString("edition_id", "midnight_black") ?: "midnight_black"
        set(value) = prefs.edit().putString("edition_id", value).apply()

    val lastDeviceAddress: String? get() = prefs.getString("last_mac", null)
    val lastDeviceName: String? get() = prefs.getString("last_name", null)

    fun saveLastDevice(name: String, address: String) {
        prefs.edit()
            .putString("last_name", name)
            .putString("last_mac", address)
            .apply()
    }

    var isGyroEnabled: Boolean
        get() = prefs.getBoolean("gyro_enabled", true)
        set(value) = prefs.edit().putBoolean("gyro_enabled", value).apply()

    var isAutoConnectEnabled: Boolean
        get() = prefs.getBoolean("auto_connect", true)
        set(value) = prefs.edit().putBoolean("auto_connect", value).apply()

    var isAntiLostEnabled: Boolean
        get() = prefs.getBoolean("anti_lost", false)
        set(value) = prefs.edit().putBoolean("anti_lost", value).apply()

    var lastLostTimeMs: Long
        get() = prefs.getLong("last_lost_ms", 0L)
        set(value) = prefs.edit().putLong("last_lost_ms", value).apply()

    var cooldownEndMs: Long
        get() = prefs.getLong("cooldown_end_ms", 0L)
        set(value) = prefs.edit().putLong("cooldown_end_ms", value).apply()

    /**
     * Clamped on both read and write, so even a stored value outside 5..999 comes back in range;
     * default 35.
     */
    var packPrice: Int
        get() = prefs.getInt("pack_price", 35).coerceIn(5, 999)
        set(value) = prefs.edit().putInt("pack_price", value.coerceIn(5, 999)).apply()

    /**
     * Same clamping as packPrice, here to 1..100 with default 15.
     */
    var dailyLimit: Int
        get() = prefs.getInt("daily_limit", 15).coerceIn(1, 100)
        set(value) = prefs.edit().putInt("daily_limit", value.coerceIn(1, 100)).apply()

    fun recordTotalPuffs(totalPuffs: Int) {
        val todayKey = LocalDate.now().format(fmt)
        // -1 means no total has been recorded yet, so there is no baseline to subtract from.
        val prevTotal = prefs.getInt("last_total_puffs", -1)
        val editor = prefs.edit()
        if (prevTotal >= 0) {
            // Example: previous 120 and new 125 adds 5; a drop to 3 gives a negative delta clamped
            // to 0, adding nothing; a jump of 800 adds only 500.
            val delta = (totalPuffs - prevTotal).coerceIn(0, 500)
            if (delta > 0) {
                val current = prefs.getInt("day_$todayKey", 0)
                editor.putInt("day_$todayKey", current + delta)
            }
        } else if (!prefs.contains("day_$todayKey")) {
            editor.putInt("day_$todayKey", 0)
        }
        // The baseline is replaced on every call, even when the delta was clamped, so the next
        // delta is measured from this reading.
        editor.putInt("last_total_puffs", totalPuffs).apply()
    }

    fun getTodayCount(): Int {
        val todayKey = LocalDate.now().format(fmt)
        return prefs.getInt("day_$todayKey", 0)
    }

    fun getLast7Days(): List<DayPuffPoint> {
        val today = LocalDate.now()
        val weekNames = arrayOf("一", "二", "三", "四", "五", "六", "日")
        // Counting down from 6 puts the oldest day first and today last; days never recorded read
        // as 0.
        return (6 downTo 0).map { i ->
            val date = today.minusDays(i.toLong())
            val key = date.format(fmt)
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes
            // weekNames.
            val label = if (i == 0) "今日" else "周${weekNames[date.dayOfWeek.value - 1]}"
            DayPuffPoint(key, label, prefs.getInt("day_$key", 0), i == 0)
        }
    }

    fun getCurrentMonthPuffs(): Int {
        val today = LocalDate.now()
        var sum = 0
        // Sums every day from the 1st through today; days without an entry add 0.
        for (day in 1..today.dayOfMonth) {
            val key = today.withDayOfMonth(day).format(fmt)
            sum += prefs.getInt("day_$key", 0)
        }
        return sum
    }

    // --- Widget snapshot ---

    fun saveWidgetSnapshot(snap: WidgetSnapshot) {
        prefs.edit()
            .putBoolean("w_conn", snap.connected)
            .putInt("w_chg", snap.chargerBattery ?: -1)
            .putInt("w_hld", snap.holderBattery ?: -1)
            .putInt("w_puffs", snap.totalPuffs ?: -1)
            .putInt("w_today", snap.todayPuffs)
            .putInt("w_lock", when (snap.locked) {
                true -> 1
                false -> 0
                null -> -1
            })
            .putBoolean("w_hchg", snap.holderCharging)
            .putInt("w_accent", snap.accentColorArgb)
            .putLong("w_ts", snap.updatedAtMs)
            .apply()
    }

    fun loadWidgetSnapshot(): WidgetSnapshot {
        val chg = prefs.getInt("w_chg", -1)
        val hld = prefs.getInt("w_hld", -1)
        val puffs = prefs.getInt("w_puffs", -1)
        // Negative values, including the -1 default for keys never written, map back to null.
        val lk = prefs.getInt("w_lock", -1)
        return WidgetSnapshot(
            connected = prefs.getBoolean("w_conn", false),
            chargerBattery = if (chg >= 0) chg else null,
            holderBattery = if (hld >= 0) hld else null,
            totalPuffs = if (puffs >= 0) puffs else null,
            todayPuffs = prefs.getInt("w_today", getTodayCount()),
            locked = when (lk) {
                1 -> true
                0 -> false
                else -> null
            },
            holderCharging = prefs.getBoolean("w_hchg", false),
            accentColorArgb = prefs.getInt("w_accent", 0xFF00E8FF.toInt()),
            updatedAtMs = prefs.getLong("w_ts", 0L)
        )
    }
}
