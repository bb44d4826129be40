/*
 * Merges the device state, scan results, protocol logs and local UI state into one MainUiState. It
 * is a pure mapping with no side effects, so it can be rerun on every upstream change.
 */
package com.selvavo.iqosneon.ui.main

import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ble.ProtocolLogEntry
import com.selvavo.iqosneon.ble.ScannedDevice

internal fun buildMainUiState(
        dev: IqosDeviceState,
        scanTriple: Triple<List<ScannedDevice>, Boolean, String?>,
        logs: List<ProtocolLogEntry>,
        loc: MainScreenViewModel.LocalUi
): MainUiState {
        // Destructures in the order combineScanState builds the triple: device list, scanning
        // flag, notice.
        val (scannedDevices, isScanning, scanNotice) = scanTriple
        return MainUiState(
                device = dev,
                scannedDevices = scannedDevices,
                isScanning = isScanning,
                scanNotice = scanNotice,
                protocolLogs = logs,
                themePreset = loc.themePreset,
                deviceEdition = loc.deviceEdition,
                selectedTab = loc.selectedTab,
                gyroEnabled = loc.gyroEnabled,
                autoConnectEnabled = loc.autoConnectEnabled,
                antiLostEnabled = loc.antiLostEnabled,
                lastLostTimeMs = loc.lastLostTimeMs,
                cooldownRemainingSec = loc.cooldownRemainingSec,
                showScannerSheet = loc.showScannerSheet,
                showThemeSheet = loc.showThemeSheet,
                studioInitialTabIndex = loc.studioInitialTab,
                lastSavedDeviceName = loc.lastSavedName,
                lastSavedDeviceAddress = loc.lastSavedAddress,
                dayPuffs = loc.dayPuffs,
                todayPuffs = loc.todayPuffs,
                monthPuffs = loc.monthPuffs,
                dailyLimit = loc.dailyLimit,
                packPrice = loc.packPrice,
                useDocRawCrc = loc.useDocRawCrc,
                verifiedCommands = loc.verifiedCommands,
                customHex = loc.customHex,
                toastMessage = loc.toastMessage,
                sweepSequence = loc.sweepSeq,
                sweepDirection = loc.sweepDirection
        )
}
