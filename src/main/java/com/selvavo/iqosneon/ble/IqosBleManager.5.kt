package com.selvavo.iqosneon.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class IqosBleManager {

    private val _state = MutableStateFlow(IqosDeviceState())

    private var rssiJob: Job? = null

    // Polls the signal strength while the device stays connected.
    private fun startRssiLoop() {
        // Cancels any earlier loop so only one poller runs.
        rssiJob?.cancel()
        rssiJob = scope.launch {
            // Rechecked every 4 s, so polling stops within one interval of disconnecting.
            while (_state.value.connected) {
                try {
                    gatt?.readRemoteRssi()
                } catch (e: Exception) {
                }
                delay(4_000)
            }
        }
    }

    private var gatt: BluetoothGatt? = null
    private var pendingCharRead: CompletableDeferred<ByteArray?>? = null
    private var pendingDescriptorWrite: CompletableDeferred<Int>? = null

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Serializes GATT operations; the stack handles only one at a time.
    private val gattOpMutex = Mutex()

    private suspend fun enableNotifications(g: BluetoothGatt, chr: BluetoothGattCharacteristic): Boolean =
        gattOpMutex.withLock {
            if (!g.setCharacteristicNotification(chr, true)) return@withLock false
            // Without a CCCD there is nothing to write; notifications count as enabled.
            val descriptor = chr.getDescriptor(IqosUuids.CCCD) ?: return@withLock true
            val deferred = CompletableDeferred<Int>()
            // Set before the write is issued, so an immediate completion still finds a deferred.
            pendingDescriptorWrite = deferred
            val written = if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 writeDescriptor returns a status code, 0 meaning success; older
                // releases return a Boolean.
                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(descriptor)
            }
            if (!written) {
                pendingDescriptorWrite = null
                return@withLock false
            }
            // No callback within 3.5 s yields null, so a timeout returns false just like a
            // non-zero status.
            val status = withTimeoutOrNull(3_500) { deferred.await() }
            status == 0
        }

    private suspend fun readCharBytes(g: BluetoothGatt, chr: BluetoothGattCharacteristic?): ByteArray? =
        gattOpMutex.withLock {
            if (chr == null) return@withLock null
            val deferred = CompletableDeferred<ByteArray?>()
            pendingCharRead = deferred
            if (!g.readCharacteristic(chr)) {
                pendingCharRead = null
                return@withLock null
            }
            // Null means a missing characteristic, a rejected read or no result within 3 s.
            withTimeoutOrNull(3_000) { deferred.await() }
        }
}
