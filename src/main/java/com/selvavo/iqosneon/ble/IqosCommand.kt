/*
 * Catalogues each command as ready-made byte frames, written as unsigned values and packed by b
 * into signed bytes with the CRC byte already at the end. Read entries carry one frame each; set
 * entries carry one frame or none, and may name a read entry as readback and carry an alternate
 * list in docRawFrames. Enum entries are built in declaration order, so every readback target sits
 * in the read block above the set entries that name it.
 */
package com.selvavo.iqosneon.ble

/**
 * IQOS 命令字典。
 *
 * ⚠️ SET 类命令会向电器写数据。READ 类只读。
 */
enum class IqosCommand(
    val label: String,
    val verified: Boolean,
    val frames: List<ByteArray>,
    val readback: IqosCommand? = null,
    /** 可选的备用原始帧。 */
    val docRawFrames: List<ByteArray>? = null
) {
    /**
     * Every frame in this enum starts with byte 0 = 0, the only case where verifyFrameCrc compares
     * the CRC instead of returning null.
     */
    READ_CHARGER_FW(
        "", true,
        listOf(b(0, 0xC0, 0, 0, 0, 0, 0))
    ),
    READ_STICK_FW(
        "", true,
        listOf(b(0, 0xC9, 0, 0, 0, 0, 0))
    ),
    /**
     * Worked check: the CRC covers index 2 up to just before the last byte, here 00 03, and the
     * table gives 0x00 and then TABLE[0x03] = 0x09, the final byte.
     */
    READ_SN(
        "", true,
        listOf(b(0, 0xC0, 0, 3, 0x09))
    ),
    READ_BATTERY(
        "", true,
        listOf(b(0, 0xC0, 0, 0x21, 0xE7))
    ),
    READ_TELEMETRY(
        "", true,
        listOf(b(0, 0xC9, 0x10, 2, 1, 1, 0x75, 0xD6))
    ),
    READ_TIMESTAMP(
        "", true,
        listOf(b(0, 0xC0, 0x10, 2, 0, 4, 0x38, 0xEF))
    ),

    READ_BRIGHTNESS(
        "", true,
        listOf(b(0, 0xC0, 2, 0x23, 0xC3))
    ),

    READ_FLEX_PUFF(
        "读 FlexPuff", true,
        listOf(b(0, 0xD2, 5, 0x22, 0x03, 0, 0, 0, 0x17))
    ),
    READ_FLEX_BATTERY(
        "读 FlexBattery", true,
        listOf(b(0, 0xC9, 0, 0x25, 0xFB))
    ),
    READ_PAUSE_MODE(
        "读 PauseMode", true,
        listOf(b(0, 0xC9, 7, 0x24, 2, 0, 0, 0, 0x18))
    ),
    READ_AUTO_START(
        "读 AutoStart", true,
        listOf(b(0, 0xC9, 7, 0x24, 1, 0, 0, 0, 0x22))
    ),
    READ_LOCK(
        "", true,
        listOf(b(0, 0xC9, 0, 4, 0x1C))
    ),
    READ_VIBRATION(
        "", true,
        listOf(b(0, 0xC9, 0, 0x23, 0xE9))
    ),
    READ_CHARGE_VIB(
        "", true,
        listOf(b(0, 0xC9, 7, 4, 4, 0, 0, 0, 8))
    ),

    // ── SET ──
    BRIGHTNESS_HIGH(
        "", true,
        listOf(b(0, 0xC0, 0x46, 0x23, 0x64, 0, 0, 0, 0x4F)),
        readback = READ_BRIGHTNESS
    ),
    /**
     * Differs from BRIGHTNESS_HIGH only in byte 4 (0x1E against 0x64) and the last byte, which
     * changes because byte 4 lies inside the CRC range.
     */
    BRIGHTNESS_LOW(
        "", true,
        listOf(b(0, 0xC0, 0x46, 0x23, 0x1E, 0, 0, 0, 0xE1)),
        readback = READ_BRIGHTNESS
    ),
    FIND_START(
        "", false,
        listOf(b(0, 0xC0, 0x45, 0x22, 0x01, 0x1E, 0, 0, 0xC3))
    ),
    /**
     * Same as FIND_START except byte 4 (00 instead of 01) and the CRC byte that follows from it.
     */
    FIND_STOP(
        "", false,
        listOf(b(0, 0xC0, 0x45, 0x22, 0x00, 0x1E, 0, 0, 0xD5))
    ),
    /**
     * LOCK, UNLOCK and both CHARGE_VIB entries have empty frame lists, so they give a caller no
     * bytes to write.
     */
    LOCK(
        "", true,
        listOf()
    ),
    UNLOCK(
        "", true,
        listOf()
    ),

    // 开关型：写帧后用 readback 回读同一属性。
    FLEX_PUFF_ON(
        "FlexPuff 开", false,
        listOf(b(0, 0xD2, 0x45, 0x22, 0x03, 0x01, 0, 0, 0x0A)),
        readback = READ_FLEX_PUFF
    ),
    /**
     * frames and docRawFrames here differ only in the final CRC byte, 0x61 against 0x0A.
     */
    FLEX_PUFF_OFF(
        "FlexPuff 关", false,
        listOf(b(0, 0xD2, 0x45, 0x22, 0x03, 0x00, 0, 0, 0x61)),
        readback = READ_FLEX_PUFF,
        docRawFrames = listOf(b(0, 0xD2, 0x45, 0x22, 0x03, 0x00, 0, 0, 0x0A))
    ),
    FLEX_BATTERY_PERF(
        "FlexBattery 性能", false,
        listOf(b(0, 0xC9, 0x44, 0x25, 0x00, 0, 0, 0, 0x5B)),
        readback = READ_FLEX_BATTERY
    ),
    FLEX_BATTERY_ECO(
        "FlexBattery ECO", false,
        listOf(b(0, 0xC9, 0x44, 0x25, 0x01, 0, 0, 0, 0x4D)),
        readback = READ_FLEX_BATTERY
    ),
    // 开送 byte5=01；关送 00。
    PAUSE_MODE_ON(
        "PauseMode 开", false,
        listOf(b(0, 0xC9, 0x47, 0x24, 0x02, 0x01, 0, 0, 0x05)),
        readback = READ_PAUSE_MODE
    ),
    /**
     * Besides byte 5, the last byte also differs from PAUSE_MODE_ON (0x6E against 0x05), since
     * byte 5 is covered by the CRC.
     */
    PAUSE_MODE_OFF(
        "PauseMode 关", false,
        listOf(b(0, 0xC9, 0x47, 0x24, 0x02, 0x00, 0, 0, 0x6E)),
        readback = READ_PAUSE_MODE
    ),
    // 开送 byte5=01；关送 00。
    AUTO_START_ON(
        "AutoStart 开", false,
        listOf(b(0, 0xC9, 0x47, 0x24, 0x01, 0x01, 0, 0, 0x3F)),
        readback = READ_AUTO_START
    ),
    AUTO_START_OFF(
        "AutoStart 关", false,
        listOf(b(0, 0xC9, 0x47, 0x24, 0x01, 0x00, 0, 0, 0x54)),
        readback = READ_AUTO_START
    ),
    // SmartGesture（智能手势）：无回读属性。
    SMART_GESTURE_ON(
        "SmartGesture 开", false,
        listOf(b(0, 0xC9, 0x47, 0x24, 0x04, 0x01, 0, 0, 0x71)),
        readback = null,
        docRawFrames = listOf(b(0, 0xC9, 0x47, 0x24, 0x04, 0x01, 0, 0, 0x3C))
    ),
    /**
     * As with SMART_GESTURE_ON, docRawFrames matches frames in every byte but the last (0x57
     * against 0x1A).
     */
    SMART_GESTURE_OFF(
        "SmartGesture 关", false,
        listOf(b(0, 0xC9, 0x47, 0x24, 0x04, 0x00, 0, 0, 0x1A)),
        readback = null,
        docRawFrames = listOf(b(0, 0xC9, 0x47, 0x24, 0x04, 0x00, 0, 0, 0x57))
    ),
    CHARGE_VIB_ON(
        "", false,
        listOf()
    ),
    CHARGE_VIB_OFF(
        "", false,
        listOf()
    ),
    RESET_DEVICE(
        "", true,
        listOf(b(0, 0xC0, 0x46, 0, 0, 0, 0, 0, 0x80))
    );
}

/** A frame from its byte values, the CRC byte included. */
private fun b(vararg v: Int): ByteArray = ByteArray(v.size) { v[it].toByte() }
