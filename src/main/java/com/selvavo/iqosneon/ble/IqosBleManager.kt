package com.selvavo.iqosneon.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the Bluetooth LE link to the device: scanning, connecting, GATT callbacks
 * and the observable state and protocol log that the rest of the app reads.
 */
@SuppressLint("MissingPermission")
class IqosBleManager(
    private val context: Context,
    private val onPuffsReported: (Int) -> Unit,
    private val onLastDeviceConnected: (String?, String?) -> Unit,
    private val onHolderRemoved: () -> Unit = {},
    private val onHolderDocked: (Int, Boolean) -> Unit = { _, _ -> },
    private val onHolderChargeComplete: () -> Unit = {},
    private val onUnexpectedDisconnectAlert: (String, Int?) -> Unit = { _, _ -> }
) {
    // SupervisorJob keeps a failing scan, RSSI or reconnect job from cancelling the others. IO
    // keeps blocking waits off the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // Read on every access; null when the device has no Bluetooth adapter.
    private val adapter: BluetoothAdapter? get() = btManager.adapter

    private val _state = MutableStateFlow(IqosDeviceState())
    val state: StateFlow<IqosDeviceState> = _state.asStateFlow()

    private val _scannedDevices = MutableStateFlow<List<ScannedDevice>>(emptyList())
    val scannedDevices: StateFlow<List<ScannedDevice>> = _scannedDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _scanNotice = MutableStateFlow<String?>(null)
    val scanNotice: StateFlow<String?> = _scanNotice.asStateFlow()

    private val _logs = MutableStateFlow<List<ProtocolLogEntry>>(emptyList())
    val logs: StateFlow<List<ProtocolLogEntry>> = _logs.asStateFlow()

    private var gatt: BluetoothGatt? = null
    private val gattOpMutex = Mutex()
    private val cmdMutex = Mutex()
    private var chrScp: BluetoothGattCharacteristic? = null

    private var lastRxHex = ""

    /** IQOS service UUID in little-endian byte order. */
    private val iqosSvcUuidLe = byteArrayOf(27, -59, -43, -91, 2, 0, 69, -98, -28, 17, 65, -80, 64, -78, -21, -38)

    private var pendingConnect: CompletableDeferred<Int>? = null
    private var pendingServices: CompletableDeferred<Int>? = null
    private var pendingDescriptorWrite: CompletableDeferred<Int>? = null
    private var pendingCharRead: CompletableDeferred<ByteArray?>? = null
    private var pendingCharWrite: CompletableDeferred<Int>? = null
    private var pendingMtu: CompletableDeferred<Int>? = null

    private var lastCmdSentMs = 0L
    private var lastRxMs = 0L

    private var scanCallback: ScanCallback? = null
    private var scanJob: Job? = null
    private var reconnectJob: Job? = null
    private var rssiJob: Job? = null
    private var dockSyncJob: Job? = null
    private var discoveryReceiver: BroadcastReceiver? = null

    private var activeDeviceAddress: String? = null

    // Read and written from different threads, including GATT callbacks.
    @Volatile
    var useDocRawForUnverified = false

    @Volatile
    private var userDisconnected = false

    // A missing adapter counts as disabled.
    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    private fun appendLog(dir: String, hex: String, decoded: String, crcOk: Boolean? = null) {
        val entry = ProtocolLogEntry(System.currentTimeMillis(), dir, hex, decoded, crcOk)
        // Keeps only the newest 180 entries: with 180 stored, appending one drops the oldest. The
        // update call retries on contention, so concurrent appends are not lost.
        _logs.update { old -> (old + entry).takeLast(180) }
    }

    fun clearLogs() { _logs.value = emptyList() }
    fun clearError() { _state.update { it.copy(errorMessage = null) } }

    /** True if [needle] occurs as a contiguous run of bytes inside [haystack]. */
    private fun containsBytes(haystack: ByteArray?, needle: ByteArray): Boolean {
        if (haystack == null || haystack.size < needle.size) return false
        // With a haystack of 5 bytes and a needle of 3, i runs 0..2. An empty needle matches any
        // non-null haystack at i = 0.
        outer@ for (i in 0..haystack.size - needle.size) {
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) continue@outer
            }
            return true
        }
        return false
    }

    private fun isLocationEnabled(): Boolean {
        // Without a location service there is nothing to check, so scanning is not blocked.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        // Before API 28 there is no single switch, so either the GPS or the network provider being
        // on counts as enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                pendingConnect?.complete(0)
                pendingConnect = null
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A connect still waiting for its result fails here instead of being treated as a dropped link.
                pendingConnect?.let { cd ->
                    if (!cd.isCompleted) {
                        // A disconnect reported with GATT_SUCCESS still means the connect failed,
                        // so -1 is used to keep it apart from 0, which means connected.
                        cd.complete(if (status == BluetoothGatt.GATT_SUCCESS) -1 else status)
                        pendingConnect = null
                        // The connect caller handles this failure itself, so it skips the
                        // unexpected-disconnect path.
                        return
                    }
                }
                handleUnexpectedDisconnect(status)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            pendingMtu?.complete(mtu); pendingMtu = null
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed RSSI read leaves the last known value in place.
                _state.update { it.copy(rssiDbm = rssi) }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Each pending deferred is one-shot and cleared after completion, so a callback with
            // nothing pending is ignored.
            pendingServices?.complete(status); pendingServices = null
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            pendingDescriptorWrite?.complete(status); pendingDescriptorWrite = null
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            pendingCharWrite?.complete(status); pendingCharWrite = null
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // A failed read completes with null rather than a partial value, and a success gets
            // its own copy of the bytes.
            pendingCharRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) value.copyOf() else null)
            pendingCharRead = null
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // On Android 13 and later the overload that receives the value handles reads, so
            // returning here keeps each read from completing twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            pendingCharRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) c.value?.copyOf() else null)
            pendingCharRead = null
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // The copy gives the handler its own array, independent of the callback's buffer.
            handleIncomingCharacteristic(c.uuid, value.copyOf())
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On Android 13 and later the overload that receives the value handles notifications,
            // so each notification is processed only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            val v = c.value ?: return
            handleIncomingCharacteristic(c.uuid, v.copyOf())
        }
    }

}
