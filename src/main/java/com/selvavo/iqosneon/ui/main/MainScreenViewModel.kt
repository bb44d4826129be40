/*
 * Builds the main screen's state and carries out its actions. An IqosBleManager is created with
 * callbacks that record puff totals, save the last device, raise toasts and post lost-device
 * notifications. LocalUi in _local holds the stored settings, the puff stats and transient UI
 * flags. uiState joins the manager's device state, scan data and logs with _local through
 * buildMainUiState. The settings setters write NeonStorage first and then copy the value into
 * _local, so a new view model reads back what the screen last showed. The init block starts state
 * collection, the find-device haptic loop, a pending cooldown and an optional auto-connect to the
 * last saved address.
 */
package com.selvavo.iqosneon.ui.main

import android.app.Application
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvavo.iqosneon.ble.HolderDockState
import com.selvavo.iqosneon.ble.IqosBleManager
import com.selvavo.iqosneon.ble.IqosCommand
import com.selvavo.iqosneon.ble.IqosCrc8
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ble.NeonNotifier
import com.selvavo.iqosneon.ble.VibrationFlags
import com.selvavo.iqosneon.data.DayPuffPoint
import com.selvavo.iqosneon.data.NeonStorage
import com.selvavo.iqosneon.data.WidgetSnapshot
import com.selvavo.iqosneon.ui.theme.DeviceEdition
import com.selvavo.iqosneon.ui.theme.NeonThemePreset
import com.selvavo.iqosneon.widget.IqosNeonWidgetProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 主界面状态：把蓝牙连接、本地设置与统计合成 MainUiState，并处理界面的每个操作。 */
class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    internal val app: Application = application
    /**
     * Declared before ble and _local because both of their initializers read it. Kotlin runs
     * property initializers in textual order, so storage placed below them would still be null
     * when they run.
     */
    internal val storage = NeonStorage(application)

    /**
     * onPuffsReported stores the reported lifetime total and then re-reads the day, month and
     * 7-day figures, so the counters on screen follow every telemetry read.
     */
    internal val ble = IqosBleManager(
        application,
        onPuffsReported = { total ->
            storage.recordTotalPuffs(total)
            refreshStats()
        },
        onLastDeviceConnected = { name, address ->
            if (name != null && address != null) {
                // A connection that reports a null name or a null address leaves the previously
                // saved device unchanged, both in storage and on screen.
                storage.saveLastDevice(name, address)
                _local.update { it.copy(lastSavedName = name, lastSavedAddress = address) }
            }
        },
        onHolderRemoved = { showToast("烟杆已取出") },
        onHolderDocked = { pct, charging -> showToast(if (charging) "烟杆已归仓 · $pct% 回充中" else "烟杆已归仓 · $pct%") },
        onHolderChargeComplete = { showToast("烟杆已充满") },
        onUnexpectedDisconnectAlert = { name, lastRssi ->
            if (storage.isAntiLostEnabled) {
                // When anti-lost is off the alert is dropped entirely. Otherwise one timestamp
                // goes to both storage and _local, so the last-lost time shown survives a restart.
                val now = System.currentTimeMillis()
                storage.lastLostTimeMs = now
                _local.update { it.copy(lastLostTimeMs = now) }
                NeonNotifier.notifyDeviceLost(app, name, lastRssi)
            }
        },
    )

    /** What the screen shows besides the device: stored settings, stats and transient UI. */
    data class LocalUi(
        val themePreset: NeonThemePreset,
        val deviceEdition: DeviceEdition,
        val selectedTab: Int = 0,
        val gyroEnabled: Boolean,
        val autoConnectEnabled: Boolean,
        val antiLostEnabled: Boolean,
        val lastLostTimeMs: Long,
        val cooldownRemainingSec: Long = 0L,
        val showScannerSheet: Boolean = false,
        val showThemeSheet: Boolean = false,
        val studioInitialTab: Int = 0,
        val lastSavedName: String?,
        val lastSavedAddress: String?,
        val dayPuffs: List<DayPuffPoint>,
        val todayPuffs: Int,
        val monthPuffs: Int,
        val dailyLimit: Int,
        val packPrice: Int,
        val useDocRawCrc: Boolean = false,
        val verifiedCommands: Set<IqosCommand> = IqosCommand.entries.filter { it.verified }.toSet(),
        val customHex: String = "00 C0 00 03",
        val toastMessage: String? = null,
        val sweepSeq: Int = 0,
        val sweepDirection: ScanSweepDirection = ScanSweepDirection.NONE,
    )

    /**
     * Seeded once from storage. Afterwards storage is re-read only by refreshStats, so a stored
     * setting changed without a matching _local update would not show.
     */
    internal val _local = MutableStateFlow(
        LocalUi(
            themePreset = NeonThemePreset.fromId(storage.themeId),
            deviceEdition = DeviceEdition.fromId(storage.editionId),
            gyroEnabled = storage.isGyroEnabled,
            autoConnectEnabled = storage.isAutoConnectEnabled,
            antiLostEnabled = storage.isAntiLostEnabled,
            lastLostTimeMs = storage.lastLostTimeMs,
            lastSavedName = storage.lastDeviceName,
            lastSavedAddress = storage.lastDeviceAddress,
            dayPuffs = storage.getLast7Days(),
            todayPuffs = storage.getTodayCount(),
            monthPuffs = storage.getCurrentMonthPuffs(),
            dailyLimit = storage.dailyLimit,
            packPrice = storage.packPrice,
        )
    )

    /**
     * Scan list, scanning flag and notice are pre-combined by combineScanState because the typed
     * combine overloads accept at most five flows. Eagerly starts collecting in viewModelScope at
     * once, so the value is current before the UI subscribes, with MainUiState() as its first
     * value.
     */
    val uiState: StateFlow<MainUiState> = combine(
        ble.state,
        combine(ble.scannedDevices, ble.isScanning, ble.scanNotice, ::combineScanState),
        ble.logs,
        _local,
        ::buildMainUiState,
    ).stateIn(viewModelScope, SharingStarted.Eagerly, MainUiState())

    internal var prevConnected = false
    internal var prevLocked: Boolean? = null
    internal var findHapticJob: Job? = null
    /**
     * Only one countdown runs at a time, because startCooldownTicker cancels this job before
     * launching the next.
     */
    private var cooldownJob: Job? = null

    init {
        // Every state emission is handed to a MainScreenStateCollector that holds this view model.
        viewModelScope.launch { ble.state.collect(MainScreenStateCollector(this@MainScreenViewModel)) }
        // The collector cancels the pulse once the device stops finding.
        viewModelScope.launch {
            // distinctUntilChanged turns the finding flag into edges. The loop therefore starts
            // once per false-to-true change, not on every state emission while finding.
            ble.state.map { it.finding }.distinctUntilChanged().collect { finding ->
                if (finding) {
                    findHapticJob?.cancel()
                    // This launch uses the collector's scope, a child of viewModelScope, so the
                    // loop also ends when the view model is cleared. Each round is a 120 ms buzz,
                    // an 80 ms gap and another 120 ms buzz. vibrate returns without waiting for
                    // the pattern, so a round starts every 1200 ms.
                    findHapticJob = launch {
                        while (isActive) {
                            hapticPulse(longArrayOf(0, 120, 80, 120))
                            delay(1200)
                        }
                    }
                }
            }
        }
        // A saved cooldown resumes only if its end time is still in the future. An expired one
        // starts no ticker.
        if (storage.cooldownEndMs > System.currentTimeMillis()) startCooldownTicker(storage.cooldownEndMs)
        val last = storage.lastDeviceAddress
        // Auto-connect needs both the setting and a saved address. The saved name may be null and
        // is passed as is.
        if (storage.isAutoConnectEnabled && last != null) ble.connectToAddress(last, storage.lastDeviceName)
    }

    internal fun hapticPulse(pattern: LongArray) {
        // A repeat index of -1 plays the waveform once. If the Vibrator service is null, the pulse
        // is skipped without error.
        app.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    internal fun showToast(message: String) {
        // Only one message is held, so a second toast sent before toastShown replaces the first.
        _local.update { it.copy(toastMessage = message) }
    }

    fun toastShown() {
        _local.update { it.copy(toastMessage = null) }
    }

    internal fun triggerSweep(direction: ScanSweepDirection) {
        // sweepSeq grows on every call. Two sweeps in the same direction therefore give unequal
        // states, and the StateFlow still emits the second one.
        _local.update { it.copy(sweepSeq = it.sweepSeq + 1, sweepDirection = direction) }
    }

    internal fun syncWidget(state: IqosDeviceState) {
        // todayPuffs comes from storage, not from the device state. The accent is the preset's
        // primary colour packed as ARGB. The snapshot is saved before the widgets are asked to
        // update.
        storage.saveWidgetSnapshot(
            WidgetSnapshot(
                connected = state.connected,
                chargerBattery = state.chargerBattery,
                holderBattery = state.holderBattery,
                totalPuffs = state.totalPuffs,
                todayPuffs = storage.getTodayCount(),
                locked = state.locked,
                holderCharging = state.holderDockState == HolderDockState.CHARGING,
                accentColorArgb = _local.value.themePreset.primary.toArgb(),
                updatedAtMs = System.currentTimeMillis(),
            )
        )
        IqosNeonWidgetProvider.updateAll(app)
    }

    /**
     * Re-reads every stat from storage inside one update, so new totals and limit or price changes
     * arrive in a single emission.
     */
    private fun refreshStats() {
        _local.update {
            it.copy(
                dayPuffs = storage.getLast7Days(),
                todayPuffs = storage.getTodayCount(),
                monthPuffs = storage.getCurrentMonthPuffs(),
                dailyLimit = storage.dailyLimit,
                packPrice = storage.packPrice,
            )
        }
    }

    // ── 界面操作 ──

    fun selectTab(index: Int) = _local.update { it.copy(selectedTab = index) }
    fun showScanner(show: Boolean) = _local.update { it.copy(showScannerSheet = show) }
    fun showThemeSheet(show: Boolean) = _local.update { it.copy(showThemeSheet = show) }
    fun selectStudioTab(index: Int) = _local.update { it.copy(studioInitialTab = index) }

    fun startScan() = ble.startScan()
    fun stopScan() = ble.stopScan()

    fun connect(address: String, name: String) {
        // The scanner sheet closes before the connection attempt, whatever its outcome.
        _local.update { it.copy(showScannerSheet = false) }
        ble.connectToAddress(address, name)
    }

    fun disconnect() = ble.disconnect()
    fun refresh() = ble.syncAll()
    fun send(cmd: IqosCommand) = ble.sendCommand(cmd)
    fun setVibration(flags: VibrationFlags) = ble.setVibrationFlags(flags)

    fun clearLogs() = ble.clearLogs()
    fun clearError() = ble.clearError()
    fun setCustomHex(hex: String) = _local.update { it.copy(customHex = hex) }

    /** Sends the typed frame; a malformed one is reported and nothing is sent. */
    fun sendCustomHex() {
        // hexToBytes throws IllegalArgumentException on empty, odd-length or non-hex input. The
        // return inside catch leaves the method, so no frame is sent.
        val bytes = try {
            IqosCrc8.hexToBytes(_local.value.customHex)
        } catch (e: IllegalArgumentException) {
            showToast("帧格式错误：需为偶数个十六进制字符")
            return
        }
        ble.sendRawFrame(bytes, "自定义帧")
    }

    fun setUseDocRaw(on: Boolean) {
        // The manager flag and the shown switch are set together. The flag is not written to
        // storage, and LocalUi starts it at false.
        ble.useDocRawForUnverified = on
        _local.update { it.copy(useDocRawCrc = on) }
    }

    fun setGyro(on: Boolean) {
        storage.isGyroEnabled = on
        _local.update { it.copy(gyroEnabled = on) }
    }

    fun setAutoConnect(on: Boolean) {
        storage.isAutoConnectEnabled = on
        _local.update { it.copy(autoConnectEnabled = on) }
    }

    fun setAntiLost(on: Boolean) {
        storage.isAntiLostEnabled = on
        _local.update { it.copy(antiLostEnabled = on) }
    }

    fun setDailyLimit(value: Int) {
        // dailyLimit is held among the stats fields, so refreshStats is what pushes the new value
        // to the screen.
        storage.dailyLimit = value
        refreshStats()
    }

    fun setPackPrice(value: Int) {
        storage.packPrice = value
        refreshStats()
    }

    fun setThemePreset(preset: NeonThemePreset) {
        storage.themeId = preset.id
        _local.update { it.copy(themePreset = preset) }
    }

    fun setEdition(edition: DeviceEdition) {
        storage.editionId = edition.id
        _local.update { it.copy(deviceEdition = edition) }
    }

    /** Locks the connected device and counts down to the end of the cooldown. */
    fun startCooldown(minutes: Int) {
        // Multiplying by 60_000L makes the arithmetic Long. For example, 30 minutes ends 1,800,000
        // ms from now. The end time is stored so that a new view model can resume the countdown.
        val end = System.currentTimeMillis() + minutes * 60_000L
        storage.cooldownEndMs = end
        // LOCK is sent only while connected. The countdown starts either way.
        if (ble.state.value.connected) ble.sendCommand(IqosCommand.LOCK)
        startCooldownTicker(end)
    }

    private fun startCooldownTicker(endMs: Long) {
        // Cancelling first keeps a single ticker alive when a new cooldown replaces a running one.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch { runCooldownTicker(endMs) }
    }

    override fun onCleared() {
        // Releases the manager's resources. Coroutines launched in viewModelScope are cancelled by
        // the framework when the view model is cleared.
        ble.destroy()
    }
}
