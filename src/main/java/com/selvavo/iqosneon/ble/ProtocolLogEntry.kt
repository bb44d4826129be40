package com.selvavo.iqosneon.ble

/** One protocol log line: dir is TX, RX, GATT or SYS; crcOk is null when the CRC was not checked. */
data class ProtocolLogEntry(
    val timeMs: Long,
    val dir: String,
    val hex: String,
    val decoded: String,
    val crcOk: Boolean?,
)
