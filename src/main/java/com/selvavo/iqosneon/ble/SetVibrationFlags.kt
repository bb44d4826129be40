/*
 * Sends a frame built from the vibration flags, then sends the read-vibration command with
 * skipReadback set.
 */
package com.selvavo.iqosneon.ble

/**
 * 写入震动标志 & 回读校验
 */
internal suspend fun IqosBleManager.updateVibrationFlags(flags: VibrationFlags) {
    val frame = IqosParser.buildVibrationFrame(flags)
    sendRawFrameInternal(frame, String.format("写入震动 0x%04X", flags.toMask()))
    sendCommandInternal(IqosCommand.READ_VIBRATION, skipReadback = true)
}
