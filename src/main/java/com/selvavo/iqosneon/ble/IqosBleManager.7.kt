package com.selvavo.iqosneon.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class IqosBleManager(
    private val scope: CoroutineScope,
    private val onPuffsReported: (Int) -> Unit = {},
    private val onHolderDocked: (percent: Int, charging: Boolean) -> Unit = { _, _ -> },
    private val onHolderChargeComplete: () -> Unit = {},
    private val onHolderRemoved: () -> Unit = {},
) {
    private val _state = MutableStateFlow(IqosDeviceState())
    val state: StateFlow<IqosDeviceState> = _state.asStateFlow()

    private var gatt: BluetoothGatt? = null
    private var dockSyncJob: Job? = null

    /** 同帧 notify 可能重复投递，短时间去重避免 RX 成对。 */
    private var lastRxHex: String? = null
    private var lastRxMs: Long = 0L

    /** 记录特征原始字节及变动下标；f8a54120 额外解析电量并跟踪烟杆在仓状态。 */
    private fun updateRawChar(key: String, bytes: ByteArray, isNotify: Boolean) {
        val next = bytes.map { it.toInt() and 0xff }
        val prev = _state.value.rawChars[key] ?: emptyList()
        // The previous docked and dock states are read before the update, so the transition checks
        // below compare against the old values.
        val prevDocked = _state.value.holderDocked
        val prevDockState = _state.value.holderDockState
        val changed = buildSet {
            for (i in next.indices) {
                // Indices past the old length count as changed. A shorter frame marks nothing for
                // the bytes it dropped.
                if (i >= prev.size || prev[i] != next[i]) add(i)
            }
        }
        // These are set inside the update lambda, which may run more than once under contention,
        // so they hold the result of the run that was committed.
        var parsedBatt: IqosParser.BatteryCharParsed? = null
        var nextDockState: HolderDockState? = null
        _state.update { st ->
            var s = st.copy(
                rawChars = st.rawChars + (key to next),
                lastChangedCharKey = if (changed.isNotEmpty()) key else st.lastChangedCharKey,
                lastChangedByteIndices = if (changed.isNotEmpty()) changed else st.lastChangedByteIndices,
            )
            if (key == "f8a54120") {
                val parsed = IqosParser.parseBatteryChar(bytes)
                if (parsed != null) {
                    parsedBatt = parsed
                    val dock = when {
                        !parsed.holderDocked -> HolderDockState.UNDOCKED
                        (parsed.holderPct ?: 100) < 100 -> HolderDockState.CHARGING
                        else -> HolderDockState.READY
                    }
                    nextDockState = dock
                    s = s.copy(
                        chargerBattery = parsed.chargerPct ?: s.chargerBattery,
                        holderBattery = parsed.holderPct,
                        holderDocked = parsed.holderDocked,
                        chargerTempC = parsed.chargerTempC ?: s.chargerTempC,
                        charging = parsed.chargingHint,
                        holderDockState = dock,
                    )
                }
            }
            s
        }
        // Only notifications that change bytes are logged, not reads.
        if (isNotify && changed.isNotEmpty()) {
            appendLog("GATT", IqosCrc8.bytesToHex(bytes), "$key 变动 ${changed.joinToString(",")}")
        }
        val pb = parsedBatt
        val ds = nextDockState
        if (isNotify && key == "f8a54120" && pb != null && ds != null) {
            // When prevDocked is null, as on the first read, no removal or dock transition fires.
            if (prevDocked == true && !pb.holderDocked) {
                dockSyncJob?.cancel()
                appendLog("SYS", "", "检测到烟杆已取出 (f8a54120 6B / 无烟杆电量位)")
                onHolderRemoved()
            } else if (prevDocked == false && pb.holderDocked) {
                val pct = pb.holderPct ?: 100
                appendLog("SYS", "", "检测到烟杆归仓 ($pct%) → 2.2 秒后自动同步根数与电量")
                onHolderDocked(pct, ds == HolderDockState.CHARGING)
                dockSyncJob?.cancel()
                // 归仓后稍等再读电量特征并刷新遥测与电量
                dockSyncJob = scope.launch {
                    delay(2200L)
                    // Checked again after the delay, because the link may have dropped or the
                    // holder may have been removed in the meantime.
                    if (!_state.value.connected || _state.value.holderDocked != true) return@launch
                    val g = gatt
                    val battChr = g?.getService(IqosUuids.SVC_CORE)?.getCharacteristic(IqosUuids.CHR_BATTERY)
                    if (g != null && battChr != null) {
                        val bs = readCharBytes(g, battChr)
                        // Passing isNotify as false stores the fresh bytes without logging them or
                        // firing the dock transitions again.
                        if (bs != null) updateRawChar("f8a54120", bs, false)
                    }
                    sendCommandInternal(IqosCommand.READ_TELEMETRY, true)
                    sendCommandInternal(IqosCommand.READ_BATTERY, true)
                }
            } else if (prevDockState == HolderDockState.CHARGING && ds == HolderDockState.READY) {
                appendLog("SYS", "", "烟杆在仓已充满就绪 (100%)")
                onHolderChargeComplete()
                scope.launch {
                    delay(400L)
                    if (_state.value.connected) {
                        sendCommandInternal(IqosCommand.READ_TELEMETRY, true)
                    }
                }
            }
        }
    }

    private fun handleScpNotify(bytes: ByteArray) {
        val hex = IqosCrc8.bytesToHex(bytes)
        val now = System.currentTimeMillis()
        // An identical frame within 250 ms is dropped. The same bytes arriving later are processed
        // again.
        if (hex == lastRxHex && now - lastRxMs < 250L) return
        lastRxHex = hex
        lastRxMs = now
        val crcOk = IqosCrc8.verifyFrameCrc(bytes)
        val parsed = IqosParser.parseScpResponse(bytes)
        appendLog("RX", hex, parsed.decoded, crcOk)
        val applyPatch = parsed.applyPatch
        if (applyPatch != null) {
            _state.update { applyPatch(it).copy(lastUpdatedMs = System.currentTimeMillis()) }
        }
        parsed.totalPuffs?.let { onPuffsReported(it) }
    }
}
