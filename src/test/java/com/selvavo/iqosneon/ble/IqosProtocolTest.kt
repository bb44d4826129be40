/*
 * Checks the frame helpers without Bluetooth: CRC8 over frame bodies, hex conversion in both
 * directions, the branches of IqosParser.parseScpResponse and parseBatteryChar. Each SCP test
 * builds a frame from ints, usually with crcd to append a valid CRC. It then reads decoded or
 * totalPuffs from the result, or runs its apply function on a base IqosDeviceState. A null apply
 * means the frame changes no state.
 */
package com.selvavo.iqosneon.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The frame rules the link rests on: CRC8, hex, the SCP parser's branches and the battery characteristic. */
class IqosProtocolTest {

    /**
     * Ints are truncated to bytes, so 0xC9 becomes a negative Byte with the same bits.
     */
    private fun f(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun crcd(vararg v: Int) = IqosCrc8.appendFrameCrc(f(*v))
    /**
     * The !! makes a frame the parser does not apply fail the test with a NullPointerException.
     */
    private fun applied(bytes: ByteArray, base: IqosDeviceState = IqosDeviceState()) =
        IqosParser.parseScpResponse(bytes).apply!!(base)

    @Test
    fun crc8ComputesOverTheFrameBodyAndVerifies() {
        // CRC-8 (poly 0x07, init 0) of "123456789" is 0xF4; the first two bytes and the CRC byte are not covered.
        assertEquals(0xF4, IqosCrc8.appendFrameCrc(f(0xAA, 0x55) + "123456789".toByteArray()).last().toInt() and 0xFF)
        // The trailing 00 sits in the CRC slot and is not covered, so 0x09 is exactly the byte
        // verifyFrameCrc accepts on the next line.
        assertEquals(0x09, IqosCrc8.calcFrameCrc(f(0x00, 0xC0, 0x00, 0x03, 0x00)))
        assertEquals(true, IqosCrc8.verifyFrameCrc(f(0x00, 0xC0, 0x00, 0x03, 0x09)))
        assertEquals(false, IqosCrc8.verifyFrameCrc(f(0x00, 0xC0, 0x00, 0x03, 0x0A)))
        // A three-byte frame verifies false, while a frame starting with 0x01 gives null rather
        // than a verdict.
        assertEquals(false, IqosCrc8.verifyFrameCrc(f(0x00, 0xC0, 0x00)))
        assertNull(IqosCrc8.verifyFrameCrc(f(0x01, 0xC0, 0x00, 0x03, 0x09)))
    }

    @Test
    fun hexBothWays() {
        assertEquals("00 C0 0A FF", IqosCrc8.bytesToHex(f(0x00, 0xC0, 0x0A, 0xFF)))
        assertEquals("00C0", IqosCrc8.bytesToHex(f(0x00, 0xC0), sep = ""))
        // Spaces, colons and lowercase digits are all accepted.
        assertArrayEquals(f(0x00, 0xC0, 0x0A), IqosCrc8.hexToBytes(" 00 c0:0A "))
        // Empty input, odd length, a split pair and non-hex characters each throw
        // IllegalArgumentException.
        for (bad in listOf("", "0", "00 C", "zz")) {
            assertTrue(bad, runCatching { IqosCrc8.hexToBytes(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun firmwareSerialAndVoltage() {
        // The same firmware layout is read as charger firmware for target C0 and as stick firmware
        // for 08 or C9.
        assertEquals("3.1.2 build 18", applied(crcd(0x00, 0xC0, 0x88, 0x00, 0, 0, 3, 1, 2, 18)).chargerFw)
        assertEquals("2.4.0 build 7", applied(crcd(0x00, 0x08, 0x88, 0x00, 0, 0, 2, 4, 0, 7)).stickFw)
        assertEquals("2.4.0 build 7", applied(crcd(0x00, 0xC9, 0x88, 0x00, 0, 0, 2, 4, 0, 7)).stickFw)
        // Another target, or one byte short, is not a firmware answer.
        assertNull(IqosParser.parseScpResponse(crcd(0x00, 0xD2, 0x88, 0x00, 0, 0, 2, 4, 0, 7)).apply)
        assertNull(IqosParser.parseScpResponse(f(0x00, 0xC0, 0x88, 0x00, 0, 0, 3, 1, 2)).apply)
        // Non-printable bytes are dropped and the last byte (the CRC) is skipped.
        assertEquals("SN123", applied(f(0x00, 0xC0, 0x88, 0x03, 'S'.code, 'N'.code, 0x01, '1'.code, '2'.code, '3'.code, 'X'.code)).serialNumber)
        // 0x60 0xEA is read little-endian as 0xEA60, which is 60000 raw. The byte 0x4B before the
        // appended CRC goes to batteryAux.
        val v = applied(crcd(0x00, 0xC0, 0x88, 0x21, 0x60, 0xEA, 0, 0, 0x4B))
        assertEquals(60000, v.batteryRaw)
        assertEquals(3.75f, v.batteryVoltage!!, 0.01f)
        assertEquals(0x4B, v.batteryAux)
        assertEquals("短帧 (<4B)", IqosParser.parseScpResponse(f(0x00, 0xC0, 0x88)).decoded)
        assertEquals("SCP C0/99/01", IqosParser.parseScpResponse(crcd(0x00, 0xC0, 0x99, 0x01)).decoded)
    }

    @Test
    fun telemetryFieldsAtTheirBoundaries() {
        // The final byte is taken as the CRC slot, and fields come in eight-byte blocks after this
        // six-byte head, so 14 bytes leave one incomplete block.
        val head = intArrayOf(0x00, 0xC9, 0x90, 0x22, 0, 0)
        // 14 bytes hold no field.
        val empty = IqosParser.parseScpResponse(f(*head, 0, 0, 0, 0, 0x10, 0x02, 0, 0x8E))
        assertEquals("遥测帧", empty.decoded)
        assertNull(empty.apply)
        assertNull(empty.totalPuffs)
        // 15 bytes hold one field: 0x0210 = 528 total puffs.
        val one = IqosParser.parseScpResponse(f(*head, 0, 0, 0, 0, 0x10, 0x02, 0, 0x8E, 0))
        assertEquals(528, one.totalPuffs)
        // apply sets only totalPuffs, so a secondCounter already in the base state survives.
        val kept = one.apply!!(IqosDeviceState(secondCounter = 9))
        assertEquals(528, kept.totalPuffs)
        assertEquals(9, kept.secondCounter)
        // Two fields, an unknown id in between.
        val two = IqosParser.parseScpResponse(
            f(*head, 0, 0, 0, 0, 5, 0, 0, 0x17, 0, 0, 0, 0, 7, 0, 0, 0x33, 0, 0, 0, 0, 0xB0, 0x04, 0, 0x8E, 0),
        )
        assertEquals("计数=5 · 总根数=1200", two.decoded)
        assertEquals(1200, two.totalPuffs)
        assertEquals(5, two.apply!!(IqosDeviceState()).secondCounter)
    }

    @Test
    fun settingsReadBacks() {
        // Brightness switches to HIGH at 64, and 63 still reads LOW.
        assertEquals(BrightnessMode.LOW, applied(crcd(0x00, 0xC0, 0x86, 0x23, 63)).brightness)
        assertEquals(BrightnessMode.HIGH, applied(crcd(0x00, 0xC0, 0x86, 0x23, 64)).brightness)
        assertEquals(true, applied(crcd(0x00, 0xD2, 0x85, 0x22, 0x03, 1)).flexPuff)
        assertEquals(false, applied(crcd(0x00, 0xD2, 0x85, 0x22, 0x03, 2)).flexPuff)
        // flexPuff is decoded only for sub-id 0x03. With 0x02 the parser falls back to the generic
        // SCP label.
        assertEquals("SCP D2/85/22", IqosParser.parseScpResponse(crcd(0x00, 0xD2, 0x85, 0x22, 0x02, 1)).decoded)
        assertEquals(FlexBatteryMode.ECO, applied(crcd(0x00, 0xC9, 0x84, 0x25, 1)).flexBattery)
        assertEquals(FlexBatteryMode.PERFORMANCE, applied(crcd(0x00, 0xC9, 0x84, 0x25, 2)).flexBattery)
        assertEquals(true, applied(crcd(0x00, 0xC9, 0x87, 0x24, 0x01, 1)).autoStart)
        assertEquals(false, applied(crcd(0x00, 0xC9, 0x87, 0x24, 0x02, 0)).pauseMode)
        assertEquals(true, applied(crcd(0x00, 0xC9, 0x87, 0x24, 0x04, 1)).smartGesture)
        // Setting ids not matched above are only decoded as text and change no state.
        val other = IqosParser.parseScpResponse(crcd(0x00, 0xC9, 0x87, 0x24, 0x03, 1))
        assertEquals("设置 0x03=1", other.decoded)
        assertNull(other.apply)
        // chargeVibration is true when the last data byte is 0x00 and false when it is 0x01.
        assertEquals(true, applied(crcd(0x00, 0xC9, 0x8B, 0x04, 0x04, 0, 0, 0, 0, 0x00)).chargeVibration)
        assertEquals(false, applied(crcd(0x00, 0xC9, 0x8B, 0x04, 0x04, 0, 0, 0, 0, 0x01)).chargeVibration)
    }

    @Test
    fun lockStates() {
        // Of the pairs shown, only (00,00) and (04,01) read unlocked. Byte 2 must be 0x84 for the
        // frame to apply.
        fun locked(b4: Int, b5: Int, b2: Int = 0x84) = applied(crcd(0x00, 0xC9, b2, 0x04, b4, b5)).locked
        assertEquals(false, locked(0x00, 0x00))
        assertEquals(false, locked(0x04, 0x01))
        assertEquals(true, locked(0x02, 0x00))
        assertEquals(true, locked(0x00, 0xFF))
        assertEquals(true, locked(0x01, 0x00))
        assertNull(IqosParser.parseScpResponse(crcd(0x00, 0xC9, 0x04, 0x04, 0x02, 0x00)).apply)
    }

    @Test
    fun vibrationFrameRoundTrip() {
        val flags = VibrationFlags(0x0100, heatStart = true, useStart = false, manualEnd = true, puffEnd = false)
        val frame = IqosParser.buildVibrationFrame(flags)
        // Only the first eight bytes are compared, because the appended CRC is checked separately
        // by verifyFrameCrc.
        assertArrayEquals(f(0x00, 0xC9, 0x44, 0x23, 0x10, 0x00, 0x01, 0x05), frame.copyOf(8))
        assertEquals(true, IqosCrc8.verifyFrameCrc(frame))
        val back = applied(crcd(0x00, 0xC9, 0x84, 0x23, 0x10, 0x00, 0x01, 0x05)).vibration!!
        // The mask read back is 0x0105, so the round trip matches the input flags only after
        // replacing the mask.
        assertEquals(flags.copy(mask = 0x0105), back)
        // The same payload from target C0 is not taken as a vibration answer.
        assertNull(IqosParser.parseScpResponse(crcd(0x00, 0xC0, 0x84, 0x23, 0x10, 0x00, 0x01, 0x05)).apply)
    }

    @Test
    fun batteryCharacteristicFlags() {
        // Two bytes are too short to parse at all.
        assertNull(IqosParser.parseBatteryChar(f(0x0E, 0)))
        val full = IqosParser.parseBatteryChar(f(0x0E, 0x01, 80, 0x55, 0x60, 0xEA, 64))!!
        assertEquals(80, full.chargerPct)
        assertEquals(64, full.holderPct)
        assertTrue(full.holderDocked)
        assertTrue(full.chargingHint)
        assertEquals(85, full.chargerTempC)
        assertEquals(60000, full.chargerMv)
        // Temperature over 85 °C, a holder % over 100 and a charger % over 100 read as absent.
        val odd = IqosParser.parseBatteryChar(f(0x0E, 0x00, 101, 0x56, 0, 0, 0xFF))!!
        assertNull(odd.chargerPct)
        assertNull(odd.chargerTempC)
        assertNull(odd.holderPct)
        assertFalse(odd.holderDocked)
        assertFalse(odd.chargingHint)
        // Without the holder bit, without the temperature and voltage bits.
        val out = IqosParser.parseBatteryChar(f(0x00, 0x00, 50, 30, 1, 2, 70))!!
        assertFalse(out.holderDocked)
        assertNull(out.chargerTempC)
        assertNull(out.chargerMv)
        // With flag byte 0x08 and only three bytes, the holder percentage comes back absent.
        assertNull(IqosParser.parseBatteryChar(f(0x08, 0x00, 50))!!.holderPct)
    }
}
