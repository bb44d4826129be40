/*
 * Names the BLE UUIDs used to talk to the device: eight vendor UUIDs (one service and seven
 * characteristics) that share everything after the first group, the standard Device Information
 * service with three of its characteristics, and the standard descriptor for enabling
 * notifications.
 */
package com.selvavo.iqosneon.ble

import java.util.UUID

/**
 * IQOS BLE 服务与特征 UUID。
 */
object IqosUuids {

    // === 核心通道 ===
    val SVC_CORE: UUID = UUID.fromString("daebb240-b041-11e4-9e45-0002a5d5c51b")
    val CHR_FLAGS: UUID = UUID.fromString("9d41a3b0-b041-11e4-9e45-0002a5d5c51b")
    val CHR_SETTINGS: UUID = UUID.fromString("5b2c7e10-b041-11e4-9e45-0002a5d5c51b")
    val CHR_STATUS: UUID = UUID.fromString("15c32c40-b041-11e4-9e45-0002a5d5c51b")
    val CHR_LIVE: UUID = UUID.fromString("77f38a30-b041-11e4-9e45-0002a5d5c51b")

    val CHR_SCP: UUID = UUID.fromString("e16c6e20-b041-11e4-9e45-0002a5d5c51b")
    val CHR_COUNTER: UUID = UUID.fromString("ecdfa4c0-b041-11e4-9e45-0002a5d5c51b")
    val CHR_BATTERY: UUID = UUID.fromString("f8a54120-b041-11e4-9e45-0002a5d5c51b")

    // === 标准 DIS（Device Information Service）===
    val SVC_DIS: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    /** 型号字符串 */
    val CHR_MODEL: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
    /** 软件版本 */
    val CHR_SW_REV: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
    /** 制造商名称 */
    val CHR_MANUFACTURER: UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")

    /**
     * This is the standard Client Characteristic Configuration descriptor; writing it on a
     * characteristic turns notifications or indications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Each key is its UUID's first group, which is enough to tell the UUIDs apart because the rest
     * is shared; CHR_SCP has no entry.
     */
    val AUX_KEYS: List<Pair<String, UUID>> = listOf(
        "f8a54120" to CHR_BATTERY,
        "77f38a30" to CHR_LIVE,
        "ecdfa4c0" to CHR_COUNTER,
        "15c32c40" to CHR_STATUS,
        "5b2c7e10" to CHR_SETTINGS,
        "9d41a3b0" to CHR_FLAGS
    )
}
