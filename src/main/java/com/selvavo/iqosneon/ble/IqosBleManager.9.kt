package com.selvavo.iqosneon.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the IqosBleManager class: the command sending, the
// full sync and the teardown. Members used here that the other parts declare:
//   private fun appendLog(dir: String, hex: String, decoded: String, crcOk: Boolean? = null)
//   fun stopScan()
//   private suspend fun readCharBytes(g: BluetoothGatt, chr: BluetoothGattCharacteristic): ByteArray?
//   private suspend fun writeScpBytes(bytes: ByteArray): Boolean
//   private fun updateRawChar(key: String, bytes: ByteArray, isNotify: Boolean)
//   private fun closeGattInternal()
//   suspend fun sendCommandInternal(cmd: IqosCommand, skipReadback: Boolean)
class IqosBleManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ── 核心状态 ──────────────────────────────────────────────────────────────
    private val _state = MutableStateFlow(IqosDeviceState())
    val state: StateFlow<IqosDeviceState> = _state

    private val cmdMutex = Mutex()
    private var lastCmdSentMs = 0L

    private var gatt: BluetoothGatt? = null
    @Volatile
    private var userDisconnected = false
    private var reconnectJob: Job? = null


    /**
     * 将一帧已经构造好的完整 BLE 字节（头+负载+CRC+尾）写入设备与日志面板。
     *
     * 内部会：
     * - 记录一条 TX 日志（label 用于描述命令意图）；
     * - 在设备未连接时跳过发送并记录一条 SYS 日志。
     */
    fun sendRawFrame(bytes: ByteArray, label: String) {
        // This returns at once, and the frame is sent later in scope, one at a time behind
        // cmdMutex.
        scope.launch { sendRawFrameInternal(bytes, label) }
    }

    suspend fun sendRawFrameInternal(bytes: ByteArray, label: String) {
        cmdMutex.withLock {
            // Keep at least 320 ms between two frames
            val elapsed = System.currentTimeMillis() - lastCmdSentMs
            // The wait is measured while cmdMutex is held, so concurrent senders queue up. A frame
            // 100 ms after the last one waits 220 ms. A frame 320 ms or more later waits nothing,
            // and so does the first frame, while lastCmdSentMs is 0.
            val delayMs = (320 - elapsed).coerceAtLeast(0)
            if (delayMs > 0) delay(delayMs)
            lastCmdSentMs = System.currentTimeMillis()

            // The CRC result only goes into the log; a frame with a bad CRC is still written.
            val crcOk = IqosCrc8.verifyFrameCrc(bytes)
            appendLog("TX", IqosCrc8.bytesToHex(bytes), label, crcOk)

            if (_state.value.connected) {
                val ok = writeScpBytes(bytes)
                if (!ok) {
                    appendLog("SYS", "", "写入特征失败: $label")
                }
            } else {
                appendLog("SYS", "", "设备未连接，跳过发送")
            }
        }
    }
    fun syncAll() {
        scope.launch {
            _state.update { it.copy(syncing = true) }
            // Read battery via BLE
            val g = gatt
            val battChr = g?.getService(IqosUuids.SVC_CORE)?.getCharacteristic(IqosUuids.CHR_BATTERY)
            if (g != null && battChr != null) {
                val bs = readCharBytes(g, battChr)
                if (bs != null) updateRawChar("f8a54120", bs, false)
            }
            syncAllInternal()
        }
    }

    private suspend fun syncAllInternal() {
        _state.update { it.copy(syncing = true) }
        val cmds = listOf(
            IqosCommand.READ_LOCK,
            IqosCommand.READ_BRIGHTNESS,
            IqosCommand.READ_FLEX_BATTERY,
            IqosCommand.READ_FLEX_PUFF,
            IqosCommand.READ_PAUSE_MODE,
            IqosCommand.READ_AUTO_START,
            IqosCommand.READ_BATTERY,
            IqosCommand.READ_TELEMETRY,
            IqosCommand.READ_VIBRATION,
            IqosCommand.READ_CHARGE_VIB,
            IqosCommand.READ_SN,
            IqosCommand.READ_CHARGER_FW,
            IqosCommand.READ_STICK_FW,
        )
        for (c in cmds) {
            // A disconnect mid-sync skips the remaining reads.
            if (!_state.value.connected) break
            sendCommandInternal(c, skipReadback = true)
        }
        // synced is set only if the link stayed up through the whole list; syncing is cleared
        // either way.
        _state.update {
            if (it.connected) it.copy(syncing = false, synced = true, lastSeenMs = System.currentTimeMillis())
            else it.copy(syncing = false)
        }
    }

    fun destroy() {
        // This is set before the cancel and close so that anything checking it during teardown
        // already sees a user disconnect.
        userDisconnected = true
        reconnectJob?.cancel()
        stopScan()
        closeGattInternal()
    }
}
