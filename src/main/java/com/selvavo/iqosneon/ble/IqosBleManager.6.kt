package com.selvavo.iqosneon.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class IqosBleManager {

    private var gatt: BluetoothGatt? = null

    private var chrScp: BluetoothGattCharacteristic? = null
    private var pendingCharWrite: CompletableDeferred<Int>? = null
    /**
     * Held for the whole attempt, so only one write is outstanding and pendingCharWrite is never
     * overwritten.
     */
    private val gattOpMutex = Mutex()

    private suspend fun writeScpBytes(bytes: ByteArray): Boolean {
        gattOpMutex.withLock {
            val g = gatt ?: return false
            val chr = chrScp ?: return false

            // Try DEFAULT first, then NO_RESPONSE.
            val writeTypes = listOf(
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            )

            for (wt in writeTypes) {
                val d = CompletableDeferred<Int>()
                // Set before the write starts, so even an immediate completion finds it.
                pendingCharWrite = d
                // API 33+ returns a status code; older APIs read type and value from the
                // characteristic.
                val ok = if (Build.VERSION.SDK_INT >= 33) {
                    g.writeCharacteristic(chr, bytes, wt) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        chr.writeType = wt
                        chr.value = bytes
                        g.writeCharacteristic(chr)
                    }
                }
                if (!ok) {
                    pendingCharWrite = null
                    continue
                }
                // Waits up to 3000 ms; a timeout or non-success status falls through to the next
                // write type, so false means both types failed.
                val status = withTimeoutOrNull(3000) { d.await() } ?: continue
                if (status == BluetoothGatt.GATT_SUCCESS) return true
            }
            return false
        }
    }

    private fun handleIncomingCharacteristic(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            IqosUuids.CHR_SCP -> handleScpNotify(bytes)
            else -> {
                // UUIDs absent from AUX_KEYS are ignored.
                IqosUuids.AUX_KEYS.firstOrNull { it.second == uuid }?.first?.let { key ->
                    updateRawChar(key, bytes, isNotify = true)
                }
            }
        }
    }
}
