package com.selvavo.iqosneon.ble

import java.util.UUID

/**
 * IQOS BLE 服务与特征 UUID。
 */
object IqosUuids {

    // === 核心通道 ===
    val SVC_CORE: UUID = UUID.fromString("")
    val CHR_FLAGS: UUID = UUID.fromString("")
    val CHR_SETTINGS: UUID = UUID.fromString("")
    val CHR_STATUS: UUID = UUID.fromString("")
    val CHR_LIVE: UUID = UUID.fromString("")

    val CHR_SCP: UUID = UUID.fromString("")
    val CHR_COUNTER: UUID = UUID.fromString("")
    val CHR_BATTERY: UUID = UUID.fromString("")

    // === 标准 DIS（Device Information Service）===
    val SVC_DIS: UUID = UUID.fromString("")
    /** 型号字符串 */
    val CHR_MODEL: UUID = UUID.fromString("")
    /** 软件版本 */
    val CHR_SW_REV: UUID = UUID.fromString("")
    /** 制造商名称 */
    val CHR_MANUFACTURER: UUID = UUID.fromString("")

    val CCCD: UUID = UUID.fromString("")

    val AUX_KEYS: List<Pair<String, UUID>> = listOf(
        "" to CHR_BATTERY,
        "" to CHR_LIVE,
        "" to CHR_COUNTER,
        "" to CHR_STATUS,
        "" to CHR_SETTINGS,
        "" to CHR_FLAGS
    )
}
