package com.selvavo.iqosneon.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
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
    private val onUnexpectedDisconnectAlert: (deviceName: String, lastRssi: Int?) -> Unit
) {

    private var gatt: BluetoothGatt? = null
    private var chrScp: BluetoothGattCharacteristic? = null

    private val _state = MutableStateFlow(IqosDeviceState())
    val state: StateFlow<IqosDeviceState> = _state.asStateFlow()

    @Volatile private var userDisconnected = false
    @Volatile private var useDocRawForUnverified = false
    private var reconnectJob: Job? = null
    private var activeDeviceAddress: String? = null

    /**
     * Name, RSSI and connected flag are read before the state reset below clears them; the alert
     * fires only for a link that was up and not dropped by the user.
     */
    private fun handleUnexpectedDisconnect(status: Int) {
        rssiJob?.cancel(); dockSyncJob?.cancel()
        val name = _state.value.deviceName
        val lastRssi = _state.value.rssi
        val wasConnected = _state.value.connected
        closeGattInternal()
        _state.update { it.copy(connected = false, scpSubscribed = false, busy = false, dockState = null, finding = false) }
        appendLog("SYS", "", "设备已断开 (status=$status)")
        if (wasConnected && !userDisconnected)
            onUnexpectedDisconnectAlert(name, lastRssi)
        val address = activeDeviceAddress
        if (!userDisconnected && address != null) {
            // Cancelling first keeps at most one pending reconnect attempt.
            reconnectJob?.cancel()
            // Give the link a moment to settle before trying to reconnect
            reconnectJob = scope.launch { delay(3200)
                // Rechecked after the delay because disconnect() or another connection may have
                // happened meanwhile.
                if (!userDisconnected && !_state.value.connected) { appendLog("SYS", "", "尝试自动重连 $address…")
                    connectToAddress(address, _state.value.deviceName) } } } }

    private var rssiJob: Job? = null
    private var dockSyncJob: Job? = null
    private fun closeGattInternal() { rssiJob?.cancel(); dockSyncJob?.cancel()
        // Separate try blocks so close() still runs when disconnect() throws.
        try { gatt?.disconnect() } catch (e: Exception) {}; try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chrScp = null }
    /**
     * The flag is set before closing so disconnect handling in progress does not alert or
     * reconnect.
     */
    fun disconnect() { userDisconnected = true; reconnectJob?.cancel(); stopScan(); closeGattInternal()
        _state.value = IqosDeviceState(); appendLog("SYS", "", "已手动断开连接") }

    fun sendCommand(cmd: IqosCommand, skipReadback: Boolean = false) {
        scope.launch { sendCommandInternal(cmd, skipReadback) } }

    fun setVibrationFlags(flags: VibrationFlags) { scope.launch { updateVibrationFlags(flags, this@IqosBleManager) } }
    private suspend fun sendCommandInternal(cmd: IqosCommand, skipReadback: Boolean = false) {
        // Use the documented raw frames instead of the built ones when enabled and available
        val rawFrames = cmd.docRawFrames
        val frames = if (useDocRawForUnverified && rawFrames != null) rawFrames else cmd.frames
        // Multi-frame commands get a position suffix in the label, e.g. the second of three frames
        // logs as "label 2/3".
        frames.forEachIndexed { i, f -> sendRawFrameInternal(f, "${cmd.label}${if (frames.size > 1) " ${i + 1}/${frames.size}" else ""}") }
        // State is updated once all frames are sent, without waiting for a device reply.
        when (cmd) {
            IqosCommand.LOCK -> _state.update { it.copy(stealthMode = true, finding = false) }
            IqosCommand.UNLOCK -> _state.update { it.copy(stealthMode = false) }
            IqosCommand.FIND_START -> _state.update { it.copy(finding = true) }
            IqosCommand.FIND_STOP -> _state.update { it.copy(finding = false) }
            IqosCommand.SMART_GESTURE_ON -> _state.update { it.copy(smartGesture = true) }
            IqosCommand.SMART_GESTURE_OFF -> _state.update { it.copy(smartGesture = false) }; else -> {} }
        // The readback is sent with skipReadback set, so it never chains a further readback.
        if (cmd.readback != null && !skipReadback) sendCommandInternal(cmd.readback, skipReadback = true) }

}
