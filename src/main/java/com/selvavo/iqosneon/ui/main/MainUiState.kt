package com.selvavo.iqosneon.ui.main

import com.selvavo.iqosneon.ble.IqosCommand
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ble.ProtocolLogEntry
import com.selvavo.iqosneon.ble.ScannedDevice
import com.selvavo.iqosneon.data.DayPuffPoint
import com.selvavo.iqosneon.ui.theme.DeviceEdition
import com.selvavo.iqosneon.ui.theme.NeonThemePreset

/** 主界面 UI 状态。 */
data class MainUiState(
    val device: IqosDeviceState = IqosDeviceState(),
    val scannedDevices: List<ScannedDevice> = emptyList(),
    val isScanning: Boolean = false,
    val scanNotice: String? = null,
    val protocolLogs: List<ProtocolLogEntry> = emptyList(),
    val themePreset: NeonThemePreset = NeonThemePreset.NEON_CAT,
    val deviceEdition: DeviceEdition = DeviceEdition.MIDNIGHT_BLACK,
    val selectedTab: Int = 0,
    val gyroEnabled: Boolean = true,
    val autoConnectEnabled: Boolean = true,
    val antiLostEnabled: Boolean = false,
    val lastLostTimeMs: Long = 0L,
    val cooldownRemainingSec: Long = 0L,
    val showScannerSheet: Boolean = false,
    val showThemeSheet: Boolean = false,
    /** 打开 Studio 时默认显示的子页签索引。 */
    val studioInitialTabIndex: Int = 0,
    val lastSavedDeviceName: String? = null,
    val lastSavedDeviceAddress: String? = null,
    val dayPuffs: List<DayPuffPoint> = emptyList(),
    val todayPuffs: Int = 0,
    val monthPuffs: Int = 0,
    val dailyLimit: Int = 15,
    val packPrice: Int = 35,
    val useDocRawCrc: Boolean = false,
    val verifiedCommands: Set<IqosCommand> = emptySet(),
    val customHex: String = "00 C0 00 03",
    val toastMessage: String? = null,
    /** 扫描扫动动画的序号。 */
    val sweepSequence: Int = 0,
    val sweepDirection: ScanSweepDirection = ScanSweepDirection.NONE,
)
