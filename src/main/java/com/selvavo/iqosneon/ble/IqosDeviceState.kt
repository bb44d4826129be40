/*
 * Holds one immutable snapshot of a Bluetooth LE device's state: connection and sync flags,
 * identity and firmware text, battery and dock readings, user settings, and raw bytes from
 * auxiliary characteristics.
 */
package com.selvavo.iqosneon.ble

/**
 * Being a data class, it gets equals and copy, so one snapshot can be compared with another and a
 * changed state can be built from an old one. Nullable readings and settings start as null, so
 * readers must handle a missing value. The rawChars default is rebuilt on every construction,
 * keyed by the first element of each IqosUuids.AUX_KEYS pair.
 */
data class IqosDeviceState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val syncing: Boolean = false,
    val synced: Boolean = false,
    val lastError: String? = null,

    val deviceName: String = "ILUMA i PRIME",
    val deviceAddress: String? = null,
    val model: String = "M0021",
    val manufacturer: String = "Philip Morris Products S.A.",
    val swDis: String = "--",
    val serialNumber: String = "未连接",
    val chargerFw: String = "--",
    val stickFw: String = "--",
    val chargerBattery: Int? = null,
    val holderBattery: Int? = null,
    val holderDocked: Boolean? = null,
    val chargerTempC: Int? = null,
    val batteryRaw: Int = 0,
    val batteryVoltage: Float? = null,
    val batteryAux: Int = 0,
    val isCharging: Boolean = false,
    val holderDockState: HolderDockState = HolderDockState.UNKNOWN,
    val rssi: Int? = null,

    val totalPuffs: Int? = null,
    val secondCounter: Int? = null,
    val locked: Boolean? = null,
    val finding: Boolean = false,
    val brightness: BrightnessMode? = null,
    val flexPuff: Boolean? = null,
    val flexBattery: FlexBatteryMode? = null,
    val pauseMode: Boolean? = null,
    val autoStart: Boolean? = null,
    val smartGesture: Boolean? = null,
    val chargeVibration: Boolean? = null,
    val vibration: VibrationFlags? = null,

    // One empty byte list per auxiliary characteristic key
    val rawChars: Map<String, List<Int>> = IqosUuids.AUX_KEYS.associate { it.first to emptyList<Int>() },
    val lastChangedCharKey: String? = null,
    val lastChangedByteIndices: Set<Int> = emptySet(),
    val lastSyncAtMs: Long? = null
)
