/*
 * Tests NeonStorage's rules directly against a new Application: the running-total count, the week
 * and month sums, the widget snapshot and the clamped ranges. Where a case needs seeded data, it
 * writes raw keys into the preferences file. One more case runs MainScreenViewModel's cooldown
 * ticker against an end time that has already passed.
 */
package com.selvavo.iqosneon.ui.main

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvavo.iqosneon.data.NeonStorage
import com.selvavo.iqosneon.data.WidgetSnapshot
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the screen relies on in NeonStorage, and the cooldown's end. */
@RunWith(AndroidJUnit4::class)
class NeonStorageRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val storage = NeonStorage(app)
    /**
     * Opened directly to seed raw values that storage must then read, such as "day_<date>" counts
     * and out-of-range prices.
     */
    private val prefs = app.getSharedPreferences("iqos_neon_prefs", Context.MODE_PRIVATE)

    @Test
    fun perDayCountFromRunningTotal() {
        // Trace: 1200 sets the baseline; 1207 adds 7; the drop to 10 adds nothing; 12 adds 2,
        // making 9; 5000 would add 4988 but is capped at 500, making 509.
        storage.recordTotalPuffs(1200)
        assertEquals(0, storage.getTodayCount()) // first reading: baseline only
        storage.recordTotalPuffs(1207)
        assertEquals(7, storage.getTodayCount())
        storage.recordTotalPuffs(10) // a drop adds nothing, but is the new baseline
        assertEquals(7, storage.getTodayCount())
        storage.recordTotalPuffs(12)
        assertEquals(9, storage.getTodayCount())
        storage.recordTotalPuffs(5000) // a jump adds at most 500
        assertEquals(509, storage.getTodayCount())
    }

    @Test
    fun weekAndMonthSums() {
        val today = LocalDate.now()
        // Each pair is days back and a count. Only days 0, 1 and 6 fall within the last seven
        // days, giving 3+4+5 = 12. Day 7 is just outside, day 40 is in an earlier month, and -1 is
        // tomorrow.
        val seeded = listOf(0L to 3, 1L to 4, 6L to 5, 7L to 100, 40L to 50, -1L to 70)
            .map { (back, n) -> today.minusDays(back) to n }
        val editor = prefs.edit()
        // groupBy sums counts that share a date so each key is written once; no date repeats in
        // this data.
        seeded.groupBy({ it.first }, { it.second }).forEach { (d, ns) -> editor.putInt("day_$d", ns.sum()) }
        editor.apply()

        val week = storage.getLast7Days()
        // The week runs from six days ago to today, oldest first, keyed by ISO dates.
        assertEquals((6L downTo 0L).map { today.minusDays(it).toString() }, week.map { it.dateKey })
        assertEquals("今日", week.last().label)
        assertEquals(listOf(false, false, false, false, false, false, true), week.map { it.isToday })
        assertEquals(12, week.sumOf { it.count })
        // The month sum is computed rather than fixed because it depends on today's date. Day 0
        // always counts, days 1, 6 and 7 count only late enough in the month, and isAfter excludes
        // tomorrow.
        val month = seeded.filter { (d, _) -> d.year == today.year && d.month == today.month && !d.isAfter(today) }
        assertEquals(month.sumOf { it.second }, storage.getCurrentMonthPuffs())
    }

    @Test
    fun widgetSnapshotRoundTrip() {
        // Nulls, zeros and a zero timestamp must survive the round trip, as well as a fully filled
        // snapshot.
        val empty = WidgetSnapshot(false, null, null, null, 0, null, false, 0xFF00E8FF.toInt(), 0L)
        storage.saveWidgetSnapshot(empty)
        assertEquals(empty, storage.loadWidgetSnapshot())
        val full = WidgetSnapshot(true, 76, 0, 1200, 3, true, true, 0xFF2EF0A5.toInt(), 1_700_000_000_000L)
        storage.saveWidgetSnapshot(full)
        assertEquals(full, storage.loadWidgetSnapshot())
        // Saving over an existing snapshot replaces the flag, including a change from true to
        // false.
        storage.saveWidgetSnapshot(full.copy(locked = false))
        assertEquals(false, storage.loadWidgetSnapshot().locked)
    }

    @Test
    fun cooldownEndClearsAndToasts() {
        val vm = MainScreenViewModel(app)
        // With an end time 1 s in the past, the ticker's work completes inside runBlocking.
        storage.cooldownEndMs = System.currentTimeMillis() - 1_000
        runBlocking { vm.runCooldownTicker(storage.cooldownEndMs) }
        assertEquals(0L, storage.cooldownEndMs)
        // Idling the main looper lets any work the ticker posted run before uiState is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, vm.uiState.value.cooldownRemainingSec)
        assertEquals("冷静倒计时结束，可随时解锁", vm.uiState.value.toastMessage)
    }

    @Test
    fun storedRanges() {
        // Setters clamp the values: pack price to 5..999 and daily limit to 1..100. For example, 1
        // reads back as 5 and 5000 as 999.
        storage.packPrice = 1
        assertEquals(5, storage.packPrice)
        storage.packPrice = 5000
        assertEquals(999, storage.packPrice)
        storage.dailyLimit = 0
        assertEquals(1, storage.dailyLimit)
        storage.dailyLimit = 101
        assertEquals(100, storage.dailyLimit)
        // Values stored out of range still read within it.
        prefs.edit().putInt("pack_price", 2).putInt("daily_limit", 500).apply()
        assertEquals(5, storage.packPrice)
        assertEquals(100, storage.dailyLimit)
    }
}
