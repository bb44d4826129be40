package com.selvavo.iqosneon.ble

/** One entry of the scan list; sourceTag names where it was found (null for plain LE results). */
data class ScannedDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val isIqosHint: Boolean,
    val isUnnamed: Boolean,
    val sourceTag: String?,
)
