/*
 * Packs the scan device list, scanning flag and notice into a triple that buildMainUiState
 * destructures in the same order.
 */
package com.selvavo.iqosneon.ui.main

import com.selvavo.iqosneon.ble.ScannedDevice

internal fun combineScanState(
    devices: List<ScannedDevice>,
    scanning: Boolean,
    notice: String?,
): Triple<List<ScannedDevice>, Boolean, String?> = Triple(devices, scanning, notice)
