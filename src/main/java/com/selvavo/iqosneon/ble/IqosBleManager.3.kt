package com.selvavo.iqosneon.ble

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class IqosBleManager(private val context: Context) {

    @Volatile private var userDisconnected: Boolean = false
    private var activeDeviceAddress: String? = null

    private var reconnectJob: Job? = null

    private lateinit var _state: MutableStateFlow<IqosDeviceState>
    private lateinit var state: StateFlow<IqosDeviceState>
    private lateinit var scope: CoroutineScope

    // Starts a connection to the given address: checks the Bluetooth adapter, publishes the
    // connecting state and hands the device over to the GATT establishment routine.
    fun connectToAddress(address: String, displayName: String? = null) {
        stopScan()
        // Cancelled first so a pending reconnect loop cannot race this new connection.
        reconnectJob?.cancel()
        userDisconnected = false
        // Set before the coroutine runs, so the address stays recorded even if the adapter check
        // below fails.
        activeDeviceAddress = address
        scope.launch {
            val bt = getAdapter()
            if (bt == null || !bt.isEnabled) {
                _state.update { it.copy(false, false, connectionError = "蓝牙未开启") }
                return@launch
            }
            // getRemoteDevice throws on a malformed address. The error is published as state so
            // the coroutine does not fail.
            val device = try {
                bt.getRemoteDevice(address)
            } catch (e: Exception) {
                _state.update { it.copy(false, false, connectionError = "无效设备地址: $address") }
                return@launch
            }
            // Replaces the whole state, so any earlier connectionError is cleared. The name falls
            // back from displayName to the device name, which may be null, then to a fixed label.
            _state.value = IqosDeviceState(
                false,
                true,
                false,
                false,
                null,
                displayName ?: device.name ?: "IQOS Device",
                address
            )
            establishGattWithRetry(device)
        }
    }

}
