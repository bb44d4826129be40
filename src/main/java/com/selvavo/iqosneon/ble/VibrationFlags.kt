package com.selvavo.iqosneon.ble

/** The vibration mask as read from the device, with one flag per trigger. */
data class VibrationFlags(
    val mask: Int,
    val heatStart: Boolean,
    val useStart: Boolean,
    val manualEnd: Boolean,
    val puffEnd: Boolean,
) {
    /** The read mask with each trigger's bit set or cleared by its flag; other bits are kept. */
    fun toMask(): Int {
        var m = mask
        for ((trigger, on) in listOf(
            VibrationTrigger.HEAT_START to heatStart,
            VibrationTrigger.USE_START to useStart,
            VibrationTrigger.MANUAL_END to manualEnd,
            VibrationTrigger.PUFF_END to puffEnd,
        )) {
            m = if (on) m or trigger.bitMask else m and trigger.bitMask.inv()
        }
        return m
    }
}
