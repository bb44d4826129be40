/*
 * One day's puff count with its display label, produced by NeonStorage.getLast7Days.
 */
package com.selvavo.iqosneon.data

data class DayPuffPoint(
    val dateKey: String,
    val label: String,
    val count: Int,
    val isToday: Boolean
)
