/*
 * Turns raw BLE notification bytes into readable labels and state transforms, and builds the
 * outgoing vibration-settings frame. parseScpResponse tests the status byte and bytes [1..3]
 * against a fixed series of frame shapes and returns at the first match, so the order of the if
 * blocks decides which shape wins. A frame that no shape claims still gets a generic label, but no
 * state change. Each result carries an apply function that returns a copied IqosDeviceState
 * instead of changing it, and the caller folds that into its own state. parseBatteryChar decodes
 * the battery characteristic separately into nullable fields, where null means absent or out of
 * range.
 */
package com.selvavo.iqosneon.ble

object IqosParser {

    /**
     * 构建震动设置帧（`00 C9 44 23 10 00 [mask hi] [mask lo]`）。
     * 返回的是已经附加 CRC 尾部的完整 BLE payload。
     */
    fun buildVibrationFrame(flags: VibrationFlags): ByteArray {
        // The 16-bit mask is sent big-endian in bytes [6] and [7]; for example, mask 0x0105 gives
        // [6]=0x01 and [7]=0x05, the same order the vibration response branch reads back.
        val mask = flags.toMask()
        val frame = byteArrayOf(
            0x00,
            0xC9.toByte(), 0x44, 0x23,          // [1..3]
            0x10,                                 // [4]
            0x00,                                 // [5]
            ((mask ushr 8) and 0xFF).toByte(),   // [6] mask high
            (mask and 0xFF).toByte()             // [7] mask low
        )
        return IqosCrc8.appendFrameCrc(frame)
    }

    fun parseScpResponse(bytes: ByteArray): ParsedScp {
        // A frame shorter than the status byte plus three header bytes cannot be classified, so it
        // gets a label and no state change.
        if (bytes.size < 4) {
            return ParsedScp("短帧 (<4B)")
        }
        val status = bytes[0].toInt() and 0xFF
        val b1 = bytes[1].toInt() and 0xFF
        val b2 = bytes[2].toInt() and 0xFF
        val b3 = bytes[3].toInt() and 0xFF

        // FW response: 00 <b1> 88 00 .. .. <[6]> <[7]> <[8]> <build>
        // 烟杆 b1=08/C9, 充电器 b1=C0; 其他 b1 继续往下匹配.
        if (status == 0x00 && b2 == 0x88 && b3 == 0x00 && bytes.size >= 10) {
            // Bytes [6..8] and [9] form the version text; for example, 01 02 03 0A becomes "1.2.3
            // build 10".
            val v6 = bytes[6].toInt() and 0xFF
            val v7 = bytes[7].toInt() and 0xFF
            val v8 = bytes[8].toInt() and 0xFF
            val build = bytes[9].toInt() and 0xFF
            val ver = "$v6.$v7.$v8 build $build"
            // A FW-shaped frame whose b1 is none of these three values matches no branch here and
            // goes on to the later checks.
            when (b1) {
                0xC0 -> return ParsedScp("Charger FW $ver",
                    apply = { it.copy(chargerFw = ver) })
                0x08, 0xC9 -> return ParsedScp("Stick FW $ver",
                    apply = { it.copy(stickFw = ver) })
            }
        }

        // Charger serial: 00 C0 88 03 ... <1B tail>
        // 取 [4..N-2] 中的可打印 ASCII.
        if (status == 0x00 && b1 == 0xC0 && b2 == 0x88 && b3 == 0x03 && bytes.size >= 10) {
            val sb = StringBuilder()
            // The last byte is left out, and any byte outside printable ASCII 0x20..0x7E is
            // skipped, so a garbled serial comes out shorter instead of failing.
            for (i in 4 until bytes.size - 1) {
                val ch = bytes[i].toInt() and 0xFF
                if (ch in 0x20..0x7E) sb.append(ch.toChar())
            }
            val sn = sb.toString()
            return ParsedScp("SN $sn",
                apply = { it.copy(serialNumber = sn) })
        }

        // Charger battery voltage: 00 C0 88 21 <lo> <hi> .. .. <aux> → raw = hi*256+lo, raw/16005.0 = V
        if (status == 0x00 && b1 == 0xC0 && b2 == 0x88 && b3 == 0x21 && bytes.size >= 9) {
            val lo = bytes[4].toInt() and 0xFF
            val hi = bytes[5].toInt() and 0xFF
            // Little-endian: lo=0x40 and hi=0xFA give raw 0xFA40 = 64064, which divides to about
            // 4.00 V.
            val raw = (hi shl 8) or lo
            val batV = raw / 16005.0f
            val aux = bytes[8].toInt() and 0xFF
            return ParsedScp(String.format("电池 0x%04X (%.2fV)", raw, batV),
                apply = { it.copy(batteryRaw = raw, batteryVoltage = batV, batteryAux = aux) })
        }

        // 遥测帧: 00 .. 90 22 ...
        // 从 [6] 起每 8 字节一个字段: [i+4..i+5] 为小端 16-bit 值, [i+7] 为字段 ID.
        if (status == 0x00 && b2 == 0x90 && b3 == 0x22 && bytes.size >= 14) {
            var puffs: Int? = null
            var counter: Int? = null
            val parts = mutableListOf<String>()
            var i = 6
            // The loop never reads the final byte; with 14 bytes, i=6 fails 13 < 13 and no field
            // is read, while 15 bytes yield one field from [10], [11] and [13].
            while (i + 7 < bytes.size - 1) {
                val valWord = (bytes[i + 4].toInt() and 0xFF) or ((bytes[i + 5].toInt() and 0xFF) shl 8)
                val fieldId = bytes[i + 7].toInt() and 0xFF
                // Unknown field IDs are skipped; a repeated ID overwrites the earlier value but
                // adds a second label part.
                when (fieldId) {
                    0x8E -> { puffs = valWord; parts += "总根数=$valWord" }
                    0x17 -> { counter = valWord; parts += "计数=$valWord" }
                    else -> {}
                }
                i += 8
            }
            val label = if (parts.isNotEmpty()) parts.joinToString(" · ") else "遥测帧"
            // With no recognised field the frame carries no transform; a field that was not seen
            // keeps its previous state value through the elvis fallbacks.
            val useApply = (puffs != null || counter != null)
            return ParsedScp(label,
                apply = if (useApply) { { s: IqosDeviceState ->
                    s.copy(totalPuffs = puffs ?: s.totalPuffs, secondCounter = counter ?: s.secondCounter)
                } } else null,
                totalPuffs = puffs)
        }

        // 亮度读取响应（00 C0 86 23 LL）
        if (status == 0x00 && b1 == 0xC0 && b2 == 0x86 && b3 == 0x23 && bytes.size >= 5) {
            // Any level byte of 64 or more counts as high, and everything below counts as low.
            val isHigh = (bytes[4].toInt() and 0xFF) >= 64
            val label = "亮度=${if (isHigh) "高" else "低"}"
            return ParsedScp(label,
                apply = { it.copy(brightness = if (isHigh) BrightnessMode.HIGH else BrightnessMode.LOW) })
        }

        // 开关/配置读取：00 .. 85 22 03 <0/1> (FlexPuff on/off)
        if (status == 0x00 && b2 == 0x85 && b3 == 0x22 && bytes.size >= 6) {
            val v = bytes[4].toInt() and 0xFF
            // When [4] is not 0x03 this branch returns nothing and the frame falls through; no
            // later header check accepts b3 0x22, so it ends with the generic label.
            if (v == 0x03) {
                val enabled = (bytes[5].toInt() and 0xFF) == 1
                return ParsedScp("FlexPuff=${if (enabled) "开" else "关"}",
                    apply = { it.copy(flexPuff = enabled) })
            }
        }

        // Eco Mode（FlexBattery）读取：00 .. 84 25 <payload>
        if (status == 0x00 && b2 == 0x84 && b3 == 0x25 && bytes.size >= 5) {
            val v = bytes[4].toInt() and 0xFF
            // Only 0x01 means ECO; every other byte, including 0x00, is treated as performance
            // mode.
            val ecoMode = if (v == 0x01) FlexBatteryMode.ECO else FlexBatteryMode.PERFORMANCE
            return ParsedScp("FlexBattery=${if (ecoMode == FlexBatteryMode.ECO) "ECO" else "性能"}",
                apply = { it.copy(flexBattery = ecoMode) })
        }

        // 蓝牙配置项读取：00 .. 87 24 <id> <0/1>
        if (status == 0x00 && b2 == 0x87 && b3 == 0x24 && bytes.size >= 6) {
            val itemId = bytes[4].toInt() and 0xFF
            val enabled = (bytes[5].toInt() and 0xFF) == 0x01
            // Item IDs other than 0x01, 0x02 and 0x04 still get a label but change no state.
            return when (itemId) {
                0x01 -> {
                    val label = "AutoStart=${if (enabled) "开" else "关"}"
                    ParsedScp(label,
                        apply = { it.copy(autoStart = enabled) })
                }
                0x02 -> {
                    val label = "PauseMode=${if (enabled) "开" else "关"}"
                    ParsedScp(label,
                        apply = { it.copy(pauseMode = enabled) })
                }
                0x04 -> {
                    val label = "SmartGesture=${if (enabled) "开" else "关"}"
                    ParsedScp(label,
                        apply = { it.copy(smartGesture = enabled) })
                }
                else -> ParsedScp(String.format("设置 0x%02X=%d", itemId, if (enabled) 1 else 0))
            }
        }

        // Vibration setting response: 00 <08|C9> 84 23 .. .. [mask hi] [mask lo]
        if (status == 0x00 && (b1 == 0x08 || b1 == 0xC9) && b2 == 0x84 && b3 == 0x23 && bytes.size >= 8) {
            // Unlike the little-endian telemetry values, the mask is read big-endian, matching
            // buildVibrationFrame, and each trigger flag is tested against its own bit.
            val mask = ((bytes[6].toInt() and 0xFF) shl 8) or (bytes[7].toInt() and 0xFF)
            val flags = VibrationFlags(
                mask,
                (mask and VibrationTrigger.HEAT_START.bitMask) != 0,
                (mask and VibrationTrigger.USE_START.bitMask) != 0,
                (mask and VibrationTrigger.MANUAL_END.bitMask) != 0,
                (mask and VibrationTrigger.PUFF_END.bitMask) != 0
            )
            return ParsedScp(String.format("震动 0x%04X", mask),
                apply = { it.copy(vibration = flags) })
        }

        // Charging vibration: 00 .. 8B 04 04 ... [9]=00 表示开
        if (status == 0x00 && b2 == 0x8B && b3 == 0x04 && bytes.size >= 10 && (bytes[4].toInt() and 0xFF) == 0x04) {
            // A zero byte at [9] means enabled, so any non-zero value reads as disabled.
            val enabled = (bytes[9].toInt() and 0xFF) == 0x00
            return ParsedScp("充电震动=${if (enabled) "开" else "关"}",
                apply = { it.copy(chargeVibration = enabled) })
        }

        // Device lock: 00 <08|C9> <b2 & 0x80, 非 8B> 04 [m] [v] ...
        if (status == 0x00 && (b1 == 0x08 || b1 == 0xC9) && b3 == 0x04 && b2 != 0x8B && (b2 and 0x80) != 0 && bytes.size >= 6) {
            // The 0x8B exclusion in the test above keeps charge-vibration-shaped frames that
            // failed that branch's [4] or length checks from being read as a lock state.
            val m = bytes[4].toInt() and 0xFF
            val v = bytes[5].toInt() and 0xFF
            // The device reads as locked when the mode is 0x02, the value is 0xFF, or the mode is
            // anything but 0x00 or 0x04: m=00 v=00 is unlocked, m=04 v=FF is locked, and m=01 v=00
            // is locked.
            val locked = m == 0x02 || v == 0xFF || (m != 0x00 && m != 0x04)
            return ParsedScp(String.format("设备锁=${if (locked) "已上锁" else "未锁定"} [%02X %02X]", m, v),
                apply = { it.copy(locked = locked) })
        }

        // This fallback catches each frame no branch claimed, including short or mismatched
        // variants of the shapes above, and has no transform.
        return ParsedScp(String.format("SCP %02X/%02X/%02X", b1, b2, b3))
    }

    /**
     * 充电器电池特征值通知.
     *
     *   [0]: flags (bit1 = 温度有效, bit2 = 电压有效, bit3 = 烟杆在位)
     *   [1]: bit0 = 充电提示
     *   [2]: 充电器电量 (≤100 有效)
     *   [3]: 温度
     *   [4..5]: 小端电压原始值
     *   [6]: 烟杆电量 (≤100 有效)
     */
    fun parseBatteryChar(bytes: ByteArray): BatteryCharParsed? {
        // With fewer than three bytes there is no charger percentage, so the whole notification is
        // rejected.
        if (bytes.size < 3) return null
        val flags = bytes[0].toInt() and 0xFF
        val priPct = bytes[2].toInt() and 0xFF
        val holderInPlace = (flags and 0x08) != 0
        // A short notification uses 255 as the holder level, which fails the 100 limit below, so
        // the holder reads as absent.
        val heaterPct = if (bytes.size >= 7) bytes[6].toInt() and 0xFF else 255
        // The holder counts as docked only when bit3 is set and its level is valid, so holderPct
        // is non-null exactly when holderDocked is true.
        val heaterPresent = bytes.size >= 7 && holderInPlace && heaterPct <= 100
        // bit1: 温度字节 [3], ≤0x55(85°C) 有效.
        val chargerTemp = if (bytes.size >= 4 && (flags and 0x02) != 0) bytes[3].toInt() and 0xFF else null
        // A temperature above 0x55 is dropped, so a flagged but out-of-range reading still comes
        // back null.
        val chargerTempC = chargerTemp?.takeIf { it <= 0x55 }
        // bit2: 电压 [4..5] 小端.
        val chargerMv = if (bytes.size >= 6 && (flags and 0x04) != 0)
            ((bytes[4].toInt() and 0xFF) or ((bytes[5].toInt() and 0xFF) shl 8)) else null
        // chargingHint reads bit0 of [1], which the size check guarantees is present, and the
        // charger level becomes null above 100.
        return BatteryCharParsed(
            chargerPct = if (priPct <= 100) priPct else null,
            holderPct = if (heaterPresent) heaterPct else null,
            holderDocked = heaterPresent,
            chargingHint = (bytes[1].toInt() and 0xFF and 0x01) != 0,
            chargerTempC = chargerTempC,
            chargerMv = chargerMv,
        )
    }

    /** One decoded SCP frame: its log label, the state change it carries and a reported puff total. */
    data class ParsedScp(
        val decoded: String,
        val apply: ((IqosDeviceState) -> IqosDeviceState)? = null,
        val totalPuffs: Int? = null,
    )

    /**
     * A nullable field here is null when its byte is missing, its flag bit is clear or its value
     * is out of range, whichever applies to that field.
     */
    data class BatteryCharParsed(
        val chargerPct: Int?,
        val holderPct: Int?,
        val holderDocked: Boolean,
        val chargingHint: Boolean,
        val chargerTempC: Int? = null,
        val chargerMv: Int? = null,
    )
}
