/*
 * Widget state that NeonStorage saves as flat preferences; nullable fields round-trip through -1.
 */
package com.selvavo.iqosneon.data

data class WidgetSnapshot(
    val connected: Boolean,
    val chargerBattery: Int?,
    val holderBattery: Int?,
    val totalPuffs: Int?,
    val todayPuffs: Int,
    val locked: Boolean?,
    val holderCharging: Boolean,
    val accentColorArgb: Int,
    val updatedAtMs: Long
)
