package com.selvavo.iqosneon.ble

/** The vibration triggers, each one bit of the 16-bit vibration mask. */
enum class VibrationTrigger(val bitMask: Int) {
    HEAT_START(0x0001),
    USE_START(0x0002),
    MANUAL_END(0x0004),
    PUFF_END(0x0008),
}
