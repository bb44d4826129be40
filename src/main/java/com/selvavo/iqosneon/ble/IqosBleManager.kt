package com.selvavo.iqosneon.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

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
    // With a SupervisorJob, one failing child (scan timer, RSSI loop, dock sync, command send)
    // does not cancel the others. Dispatchers.IO keeps the long awaits of the handshake off the
    // main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // Read through on every access rather than cached, so a null adapter on hardware without
    // Bluetooth is seen at each check.
    private val adapter: BluetoothAdapter? get() = btManager.adapter

    // Replaced wholesale on connect, on handshake success and on manual disconnect; every other
    // change patches it with update.
    private val _state = MutableStateFlow(IqosDeviceState())
    val state: StateFlow<IqosDeviceState> = _state.asStateFlow()

    // Written only by publishSorted, which replaces the list with a freshly sorted copy of the
    // scan map.
    private val _scannedDevices = MutableStateFlow<List<ScannedDevice>>(emptyList())
    val scannedDevices: StateFlow<List<ScannedDevice>> = _scannedDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /** UI 可展示的扫描状态/错误信息（如 BLE 初始化失败、定位未开启等） */
    private val _scanNotice = MutableStateFlow<String?>(null)
    val scanNotice: StateFlow<String?> = _scanNotice.asStateFlow()

    // appendLog caps this at 180 entries.
    private val _logs = MutableStateFlow<List<ProtocolLogEntry>>(emptyList())
    val logs: StateFlow<List<ProtocolLogEntry>> = _logs.asStateFlow()

    // Set in establishGattWithRetry and nulled by closeGattInternal from other threads, so
    // coroutines copy it into a local before use.
    private var gatt: BluetoothGatt? = null
    // Serializes GATT operations; the stack handles only one at a time.
    private val gattOpMutex = Mutex()
    // Held for a whole frame send, including the spacing wait. sendRawFrameInternal takes cmdMutex
    // first and then gattOpMutex through writeScpBytes, and no code takes them in the reverse
    // order.
    private val cmdMutex = Mutex()
    // Written by writeScpBytes. It stays null until the handshake finds the characteristic and
    // becomes null again in closeGattInternal, and writes return false while it is null.
    private var chrScp: BluetoothGattCharacteristic? = null

    /** 同帧 notify 可能重复投递，短时间去重避免 RX 成对。 */
    private var lastRxHex = ""

    /** IQOS service UUID in little-endian byte order. */
    private val iqosSvcUuidLe = byteArrayOf(27, -59, -43, -91, 2, 0, 69, -98, -28, 17, 65, -80, 64, -78, -21, -38)

    // There is one slot per operation type. The caller stores a fresh deferred, issues the GATT
    // call and awaits with a timeout; the matching callback completes the deferred and clears the
    // slot. A second operation of the same type started before the callback would replace the
    // slot, which is why reads, writes and descriptor writes run under gattOpMutex.
    private var pendingConnect: CompletableDeferred<Int>? = null
    private var pendingServices: CompletableDeferred<Int>? = null
    private var pendingDescriptorWrite: CompletableDeferred<Int>? = null
    // Completed with a copy of the value, or with null when the read status is not GATT_SUCCESS.
    private var pendingCharRead: CompletableDeferred<ByteArray?>? = null
    private var pendingCharWrite: CompletableDeferred<Int>? = null
    private var pendingMtu: CompletableDeferred<Int>? = null

    // Time of the last frame handed to the writer; sendRawFrameInternal uses it to keep the 320 ms
    // gap.
    private var lastCmdSentMs = 0L
    // Used with lastRxHex to drop a notification that repeats the previous accepted frame within
    // 250 ms.
    private var lastRxMs = 0L

    private var scanCallback: ScanCallback? = null
    private var scanJob: Job? = null
    // Delayed auto-reconnect set up by handleUnexpectedDisconnect; connectToAddress, disconnect
    // and destroy cancel it.
    private var reconnectJob: Job? = null
    private var rssiJob: Job? = null
    // Delayed re-read after the holder is docked. It is cancelled on removal, on a new dock event
    // and in closeGattInternal.
    private var dockSyncJob: Job? = null
    private var discoveryReceiver: BroadcastReceiver? = null

    // Last address passed to connectToAddress and the target of auto-reconnect. disconnect does
    // not clear it; only userDisconnected stops reconnects.
    private var activeDeviceAddress: String? = null

    // When true and a command has docRawFrames, sendCommandInternal sends those frames instead of
    // cmd.frames. The field is volatile because it is set from outside and read on IO threads.
    @Volatile
    var useDocRawForUnverified = false

    // Set by disconnect and destroy, cleared by connectToAddress. While set, a dropped link raises
    // no alert and schedules no reconnect.
    @Volatile
    private var userDisconnected = false

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    // takeLast(180) drops the oldest entry once the 181st arrives. update retries on contention,
    // so entries from callback threads and coroutines are not lost.
    private fun appendLog(dir: String, hex: String, decoded: String, crcOk: Boolean? = null) {
        val entry = ProtocolLogEntry(System.currentTimeMillis(), dir, hex, decoded, crcOk)
        _logs.update { old -> (old + entry).takeLast(180) }
    }

    fun clearLogs() { _logs.value = emptyList() }
    fun clearError() { _state.update { it.copy(lastError = null) } }

    /** True if [needle] occurs as a contiguous run of bytes inside [haystack]. */
    private fun containsBytes(haystack: ByteArray?, needle: ByteArray): Boolean {
        // A null haystack (no scan record) or one shorter than the needle cannot contain it.
        if (haystack == null || haystack.size < needle.size) return false
        // Tries each start offset and moves to the next one on the first mismatch. Example:
        // haystack [1,2,3,4] with needle [3,4] fails at i=0 and i=1 and matches at i=2.
        outer@ for (i in 0..haystack.size - needle.size) {
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) continue@outer
            }
            return true
        }
        return false
    }

    // startScan uses this only to build a notice; scanning goes ahead whether it returns true or
    // false.
    private fun isLocationEnabled(): Boolean {
        // Without a location service there is nothing to check, so scanning is not blocked.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        // LocationManager.isLocationEnabled exists from API 28. Older versions count location as
        // on when either the GPS or the network provider is enabled.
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
            // This completes the connect await in establishGattWithRetry.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                pendingConnect?.complete(BluetoothGatt.GATT_SUCCESS)
                pendingConnect = null
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A connect still waiting for its result fails here instead of being treated as a dropped link.
                pendingConnect?.let { cd ->
                    if (!cd.isCompleted) {
                        // GATT_SUCCESS is 0, so a disconnect reported with success is mapped to -1
                        // and the retry loop cannot treat it as connected. Returning here skips
                        // handleUnexpectedDisconnect, so a failed attempt does not schedule an
                        // auto-reconnect on top of the loop's own retry.
                        cd.complete(if (status == BluetoothGatt.GATT_SUCCESS) -1 else status)
                        pendingConnect = null
                        return
                    }
                }
                // Reached when an established link drops, and also for any disconnect while no
                // connect is pending.
                handleUnexpectedDisconnect(status)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The status is ignored; the value is only logged by the handshake.
            pendingMtu?.complete(mtu); pendingMtu = null
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed RSSI read leaves the previous value in state.
                _state.update { it.copy(rssi = rssi) }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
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
            // The copy gives the waiting reader its own array, independent of the buffer the stack
            // passed in.
            pendingCharRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) value.copyOf() else null)
            pendingCharRead = null
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // From API 33 the value-carrying overload handles reads, so this one returns early and
            // the read deferred is completed only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            pendingCharRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) c.value?.copyOf() else null)
            pendingCharRead = null
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            handleIncomingCharacteristic(c.uuid, value.copyOf())
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Same guard for notifications. On older versions c.value is the characteristic's
            // shared buffer, so it is copied before being handed on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            val v = c.value ?: return
            handleIncomingCharacteristic(c.uuid, v.copyOf())
        }
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        // A local copy lets the null and enabled checks smart-cast, because the property re-reads
        // btManager.adapter on each access.
        val adapter = this.adapter
        if (adapter == null || !adapter.isEnabled) {
            val msg = "手机蓝牙未开启，请先打开蓝牙"
            _scanNotice.value = msg
            _state.update { it.copy(lastError = msg) }
            appendLog("SYS", "", msg)
            return
        }
        // Stopping first removes any previous callback, receiver and 15 s timer, so calling
        // startScan twice leaves only one scan running.
        stopScan()

        // 检查精确位置权限与系统位置信息开关，缺一则提示
        val notices = mutableListOf<String>()
        if (!hasFineLocation()) notices.add("未授予「精确位置」权限（若刚才选了“大致位置”，请去应用权限改为“精确位置”）")
        if (!isLocationEnabled()) notices.add("系统「位置信息」总开关未打开，安卓可能拦截 BLE 广播")
        // A missing permission or a disabled location switch only produces a notice; scanning
        // continues either way.
        _scanNotice.value = if (notices.isEmpty()) null else notices.joinToString("；")

        // Address-keyed map shared by the fallback sources below, the LE callback and
        // DiscoveryReceiver. publishSorted reorders it for display, so its insertion order is not
        // what the UI shows.
        val seen = linkedMapOf<String, ScannedDevice>()

        fun upsertDevice(
            addr: String,
            rawName: String,
            rssi: Int,
            isIqosByServiceUuid: Boolean,
            sourceTag: String?,
        ) = upsertScannedDevice(seen, this, addr, rawName, rssi, isIqosByServiceUuid, sourceTag)

        /** 把一条 ScanResult 合入已扫描清单 */
        fun ingestResult(result: ScanResult) {
            // The map is keyed by address, so a result without a device or an address is dropped.
            val dev = result.device ?: return
            val addr = dev.address ?: return
            val rec = result.scanRecord
            val recName = rec?.deviceName?.trim() ?: ""
            var devName = ""
            // Reading the device name can throw SecurityException on newer Android versions when
            // the connect permission is missing, so it is guarded and falls back to empty.
            try {
                dev.name?.trim()?.let { devName = it }
            } catch (_: Exception) {}
            // The advertised name wins over the cached device name. Both may be blank, and then
            // upsertScannedDevice chooses the label.
            val rawName = if (recName.isBlank()) devName else recName
            // 服务 UUID 列表或原始广播字节中带 IQOS 核心服务即视为 IQOS
            val hasCoreSvc = rec?.serviceUuids?.any { it.uuid == IqosUuids.SVC_CORE } == true ||
                containsBytes(rec?.bytes, iqosSvcUuidLe)
            // A result counts as a service match when serviceUuids contains IqosUuids.SVC_CORE or
            // when the raw advertisement bytes contain iqosSvcUuidLe, so a match in the raw bytes
            // counts even when the parsed list lacks the UUID.
            upsertDevice(addr, rawName, result.rssi, hasCoreSvc, null)
        }

        // === 兜底 0：系统已连接的 GATT 设备 ===
        try {
            // Devices the system already holds a GATT link to may not advertise, so they are added
            // up front. The fixed rssi of -40 is not a measurement, and it places them high in the
            // rssi order.
            for (d in btManager.getConnectedDevices(BluetoothProfile.GATT)) {
                val addr = d.address ?: continue
                val name = try { d.name ?: "" } catch (_: Exception) { "" }
                upsertDevice(addr, name, -40, false, "系统已连")
            }
        } catch (_: Exception) {}

        // === 兜底 0b：已配对（Bonded）设备清单 ===
        // 仅收录有名称的已配对设备
        try {
            // Bonded devices already in the map, and bonded devices without a name, are skipped.
            // Name matches get a fixed -45 and all others -85, so the sort ranks them that way
            // until a real scan report replaces the value.
            for (d in (adapter.bondedDevices ?: emptySet<BluetoothDevice>())) {
                val addr = d.address ?: continue
                if (seen.containsKey(addr)) continue
                val name = try { d.name ?: "" } catch (_: Exception) { "" }
                if (name.isNotBlank()) {
                    val isIqos = name.contains("IQOS", true) || name.contains("ILUMA", true)
                    upsertDevice(addr, name, if (isIqos) -45 else -85, false, "已配对")
                }
            }
        } catch (_: Exception) {}

        // Publishes the fallback entries before the first scan result arrives.
        publishSorted(seen)
        _isScanning.value = true
        appendLog("SYS", "", "开始 BLE 5.0 全制式 + 主动发现扫描（请取出烟杆或按充电盒侧键）…")

        // The callback can fire many times for the same device, and each call re-merges it and
        // republishes the whole sorted list.
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                ingestResult(result)
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { ingestResult(it) }
            }
            // A scan failure only sets a notice and a log entry; _isScanning stays true until
            // stopScan or the 15 s timer runs.
            override fun onScanFailed(errorCode: Int) {
                appendLog("SYS", "", "BLE 扫描异常 (code=$errorCode)")
                _scanNotice.value = "BLE 扫描返回错误 code=$errorCode"
            }
        }
        scanCallback = callback

        // ==== BLE 扫描：SCAN_MODE_LOW_LATENCY + ALL_MATCHES + 非 legacy + 最多匹配 + 全 PHY ====
        val settingsBuilder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setReportDelay(0L)

        // BLE 5.0 全制式开关
        settingsBuilder.setLegacy(false)  // 关闭 legacy，用扩展广播格式（BLE 5.0 必需）
        settingsBuilder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)  // 1M + 2M + Coded 全启用

        // 不设 ScanFilter，全量扫描后由应用层按名称与服务 UUID 识别
        try {
            // With no ScanFilter, every advertisement reaches ingestResult. If the extended
            // settings throw, a plain startScan(callback) with default settings is tried, and a
            // null bluetoothLeScanner skips both without an error.
            adapter.bluetoothLeScanner?.startScan(null, settingsBuilder.build(), callback)
        } catch (e: Exception) {
            appendLog("SYS", "", "BLE 扫描启动失败，回退基础模式: ${e.message}")
            try {
                adapter.bluetoothLeScanner?.startScan(callback)
            } catch (e2: Exception) {
                _scanNotice.value = "扫描启动失败: ${e2.message}"
            }
        }

        // === 兜底 2：经典蓝牙发现 ===
        val receiver = DiscoveryReceiver(seen, this)
        // Kept so that stopScan can unregister the receiver.
        discoveryReceiver = receiver
        try {
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
            // Any running discovery is cancelled so that startDiscovery begins a fresh one; its
            // ACTION_FOUND broadcasts go to the receiver built with the same seen map.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (_: Exception) {}

        // 15 秒后自动停止
        scanJob = scope.launch {
            // stopScan also cancels this job, which is harmless here because the coroutine has no
            // work left after the call.
            delay(15_000)
            stopScan()
        }
    }

    // The sort puts name or service matches first, then named before unnamed, then the stronger
    // signal first. Example: A (match, named, -70), B (no match, named, -50) and C (match,
    // unnamed, -40) are listed as A, C, B.
    private fun publishSorted(seen: Map<String, ScannedDevice>) {
        // IQOS 相关优先，再有名优先，再按信号强度
        _scannedDevices.value = seen.values.sortedWith(
            compareByDescending<ScannedDevice> { it.isIqosHint }
                .thenBy { it.isUnnamed }
                .thenByDescending { it.rssi },
        )
    }

    /** 停止扫描 + 注销经典蓝牙发现广播 */
    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Each step tolerates fields that are already null and swallows exceptions, so startScan,
        // connectToAddress, the timer, disconnect and destroy can all call this repeatedly.
        scanJob?.cancel()
        scanJob = null
        scanCallback?.let {
            try {
                adapter?.bluetoothLeScanner?.stopScan(it)
            } catch (_: Exception) {}
        }
        scanCallback = null
        discoveryReceiver?.let {
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
        }
        discoveryReceiver = null
        try {
            if (adapter?.isDiscovering == true) {
                adapter?.cancelDiscovery()
            }
        } catch (_: Exception) {}
        _isScanning.value = false
    }

    // Starts a connection to the given address: checks the Bluetooth adapter, publishes the
    // connecting state and hands the device over to the GATT establishment routine.
    fun connectToAddress(address: String, displayName: String? = null) {
        // A pending auto-reconnect is cancelled so it cannot start a second handshake alongside
        // this one.
        stopScan()
        reconnectJob?.cancel()
        // Clearing the manual-disconnect flag makes later drops of this link alert and reconnect
        // again.
        userDisconnected = false
        activeDeviceAddress = address
        // The auto-reconnect job also calls this; the handshake runs in its own coroutine, so
        // connectToAddress returns before it finishes.
        scope.launch {
            val bt = adapter
            if (bt == null || !bt.isEnabled) {
                _state.update { it.copy(connected = false, connecting = false, lastError = "蓝牙未开启") }
                return@launch
            }
            val device = try {
                bt.getRemoteDevice(address)
            } catch (e: Exception) {
                _state.update { it.copy(connected = false, connecting = false, lastError = "无效设备地址: $address") }
                return@launch
            }
            // Replaces the whole state, so any earlier lastError is cleared. The name falls
            // back from displayName to the device name, which may be null, then to a fixed label.
            _state.value = IqosDeviceState(
                connected = false,
                connecting = true,
                syncing = false,
                synced = false,
                lastError = null,
                deviceName = displayName ?: device.name ?: "IQOS Device",
                deviceAddress = address
            )
            // Runs the whole handshake inside this coroutine.
            establishGattWithRetry(device)
        }
    }

    // ── 内部实现 ──────────────────────────────────────────────────────────────

    /**
      * 带自动重试的 GATT 握手。
      *
      * 本方法最多尝试 3 次连接：每次尝试前关闭旧 GATT，重试前等待 650ms，再发起新连接。
      *
      * 只有连接阶段失败会触发重试；MTU、发现服务、订阅 SCP 失败时直接报错返回。
      * 后续的应用层读写（固件号/型号读取）不影响连接状态，不参与重试。
      */
    private suspend fun establishGattWithRetry(device: BluetoothDevice) {
        // Keeps the status of the latest failed attempt for the final message; -2 means the 9 s
        // wait timed out. Example: attempts ending with 133, 133 and a timeout leave -2.
        var lastStatus = -1
        var connectedGatt: BluetoothGatt? = null

        outer@ for (attempt in 1..3) {
            appendLog("SYS", "", "GATT 握手 ($attempt/3): ${device.name ?: device.address}…")

            // 每次尝试前关闭旧 GATT
            closeGattInternal()

            // 首次尝试立即进行；重试前等待 650ms
            if (attempt > 1) delay(650)

            // ① 建立 GATT 连接
            val connDef = CompletableDeferred<Int>().also { pendingConnect = it }
            // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE
            // forces LE. gatt is set before the await so that the next attempt's closeGattInternal
            // closes this handle.
            val g = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            gatt = g
            // A timeout becomes -2 and is treated like any other failed status.
            val connStatus = withTimeoutOrNull(9_000) { connDef.await() } ?: -2
            if (connStatus != BluetoothGatt.GATT_SUCCESS) {
                lastStatus = connStatus
                appendLog("SYS", "", "第 $attempt 次握手失败 (status=$connStatus)")
                continue@outer
            }
            connectedGatt = g
            break@outer
        }

        // After three failed attempts, any half-open handle is closed and the error is published
        // with the last status.
        val g = connectedGatt ?: run {
            // 3 次均失败，彻底清理并向用户报错
            closeGattInternal()
            val msg = "连接失败 (GATT status=$lastStatus)。请确认：" +
                    "① 已彻底关闭官方 IQOS App；② 按一下充电盒侧键唤醒指示灯；③ 无需系统蓝牙配对，若曾配对请先取消配对。"
            _state.update { it.copy(connected = false, connecting = false, lastError = msg) }
            appendLog("SYS", "", msg)
            return
        }

        // ② 请求 MTU 517；请求未被接受时不记录日志
        delay(200)
        // The deferred is stored before requestMtu so that a fast callback finds it. When
        // requestMtu returns false, the MTU step is skipped and nothing is logged.
        val mtuDef = CompletableDeferred<Int>().also { pendingMtu = it }
        if (g.requestMtu(517)) {
            // On timeout the log shows the default label instead of a number; the handshake
            // continues either way.
            val mtu = withTimeoutOrNull(2_500) { mtuDef.await() }
            appendLog("SYS", "", "MTU 协商完成: ${mtu ?: "默认"}")
        }

        // ③ 发现服务：发起失败记为 -1，超时记为 -2
        delay(150)
        val svcDef = CompletableDeferred<Int>().also { pendingServices = it }
        // A refused discoverServices call gives -1 and a timeout gives -2. Any non-success status
        // ends the handshake without a retry, unlike the connect step.
        val svcStatus = if (g.discoverServices()) {
            withTimeoutOrNull(8_000) { svcDef.await() } ?: -2
        } else -1
        if (svcStatus != BluetoothGatt.GATT_SUCCESS) {
            closeGattInternal()
            val msg = "服务发现失败 (status=$svcStatus)"
            _state.update { it.copy(connected = false, connecting = false, lastError = msg) }
            appendLog("SYS", "", msg)
            return
        }

        // ④ 订阅 SCP 通知
        val svc = g.getService(IqosUuids.SVC_CORE)
        // A missing core service or SCP characteristic means the connected device does not match,
        // so the link is closed.
        val scp = svc?.getCharacteristic(IqosUuids.CHR_SCP)
        if (svc == null || scp == null) {
            closeGattInternal()
            val msg = "未发现 IQOS 主服务 daebb240，请确认是否选错设备"
            _state.update { it.copy(connected = false, connecting = false, lastError = msg) }
            appendLog("SYS", "", msg)
            return
        }
        // Stored before the subscription so that writeScpBytes can use it as soon as connected is
        // published.
        chrScp = scp
        // Without SCP notifications no command replies would arrive, so a failed subscription ends
        // the handshake.
        if (!enableNotifications(g, scp)) {
            closeGattInternal()
            val msg = "订阅 SCP 通知失败 (e16c6e20)"
            _state.update { it.copy(connected = false, connecting = false, lastError = msg) }
            appendLog("SYS", "", msg)
            return
        }
        appendLog("SYS", "", "SCP 通道 (e16c6e20) 订阅成功")

        // ── 全部成功，以新的状态对象替换旧状态 ────────────────────────────────
        val deviceName = device.name ?: _state.value.deviceName
        // The connected name is the device's own name, or the name already shown in state when
        // that is null.
        onLastDeviceConnected(deviceName, device.address)
        // The whole state object is replaced, which clears values left from earlier sessions.
        // connected must be true before the RSSI loop and syncAllInternal start, because both stop
        // once it is false.
        _state.value = IqosDeviceState(
            connected = true, connecting = false, syncing = true, synced = false, lastError = null,
            deviceName = deviceName,
            deviceAddress = device.address,
        )

        // ── 读取电池与 live 特征并订阅通知 ──────────────────────────────────────
        svc.getCharacteristic(IqosUuids.CHR_BATTERY)?.let { bc ->
            val vb = readCharBytes(g, bc)
            // The first battery value goes through updateRawChar with isNotify false, so it sets
            // the dock baseline without firing dock or removal callbacks; only later notifications
            // raise those events.
            if (vb != null) updateRawChar("f8a54120", vb, false)
            enableNotifications(g, bc)
        }
        svc.getCharacteristic(IqosUuids.CHR_LIVE)?.let { lc ->
            val lv = readCharBytes(g, lc)
            // The live characteristic is read and subscribed the same way; its value is stored
            // only as raw bytes.
            if (lv != null) updateRawChar("77f38a30", lv, false)
            enableNotifications(g, lc)
        }

        // 持续 RSSI
        startRssiLoop()

        // 全量状态同步
        syncAllInternal()

        // ── 读取 DIS 设备信息（型号、固件版本、厂商，只做一次）──────────────────
        g.getService(IqosUuids.SVC_DIS)?.let { disSvc ->
            readCharBytes(g, disSvc.getCharacteristic(IqosUuids.CHR_MODEL))?.let { b ->
                val v = b.toString(Charsets.UTF_8).trim()
                // Each device-information string is stored only when it is non-blank after
                // trimming; a failed read returns null and leaves the field unchanged.
                if (v.isNotEmpty()) _state.update { it.copy(model = v) }
            }
            readCharBytes(g, disSvc.getCharacteristic(IqosUuids.CHR_SW_REV))?.let { b ->
                val v = b.toString(Charsets.UTF_8).trim()
                if (v.isNotEmpty()) _state.update { it.copy(swDis = v) }
            }
            readCharBytes(g, disSvc.getCharacteristic(IqosUuids.CHR_MANUFACTURER))?.let { b ->
                val v = b.toString(Charsets.UTF_8).trim()
                if (v.isNotEmpty()) _state.update { it.copy(manufacturer = v) }
            }
        }

        // ── 读取主服务中其余可用的特征，每项之间间隔 80ms；断开时跳过 ──────────
        val notifyKeys = setOf("ecdfa4c0", "15c32c40")
        // AUX_KEYS pairs a key with a UUID. The two keys already handled are skipped. After a
        // disconnect, continue rather than break lets the loop pass the remaining keys without
        // GATT calls.
        for ((key, uuid) in IqosUuids.AUX_KEYS) {
            if (key == "f8a54120" || key == "77f38a30") continue
            if (!_state.value.connected) continue
            val chr = svc.getCharacteristic(uuid) ?: continue
            val b = readCharBytes(g, chr)
            if (b != null) updateRawChar(key, b, false)
            if (key in notifyKeys) enableNotifications(g, chr)
            // The 80 ms gap separates consecutive reads and subscriptions on the same link.
            delay(80)
        }
    }

    // Polls the signal strength while the device stays connected.
    private fun startRssiLoop() {
        // Any previous loop is cancelled so that only one loop polls.
        rssiJob?.cancel()
        rssiJob = scope.launch {
            // The loop ends by itself once connected goes false. Each read's result arrives
            // through onReadRemoteRssi, and reads repeat every 4 s.
            while (_state.value.connected) {
                try {
                    gatt?.readRemoteRssi()
                } catch (e: Exception) {
                }
                delay(4_000)
            }
        }
    }

    // The notification is first enabled locally, then by a CCCD write. The result is false when
    // the local enable fails, the write is refused, the status is not success or no status arrives
    // within 3.5 s.
    private suspend fun enableNotifications(g: BluetoothGatt, chr: BluetoothGattCharacteristic): Boolean =
        gattOpMutex.withLock {
            if (!g.setCharacteristicNotification(chr, true)) return@withLock false
            // Without a CCCD there is nothing to write; notifications count as enabled.
            val descriptor = chr.getDescriptor(IqosUuids.CCCD) ?: return@withLock true
            val deferred = CompletableDeferred<Int>()
            pendingDescriptorWrite = deferred
            val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 writeDescriptor takes the value and returns a status code; older
                // versions set descriptor.value first and return a boolean.
                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(descriptor)
            }
            if (!written) {
                // A refused write produces no callback, so the slot is cleared here.
                pendingDescriptorWrite = null
                return@withLock false
            }
            val status = withTimeoutOrNull(3_500) { deferred.await() }
            status == BluetoothGatt.GATT_SUCCESS
        }

    // A null characteristic returns null without touching GATT, so callers can pass
    // getCharacteristic results straight in. A 3 s timeout also yields null, the same as a failed
    // read.
    private suspend fun readCharBytes(g: BluetoothGatt, chr: BluetoothGattCharacteristic?): ByteArray? =
        gattOpMutex.withLock {
            if (chr == null) return@withLock null
            val deferred = CompletableDeferred<ByteArray?>()
            pendingCharRead = deferred
            if (!g.readCharacteristic(chr)) {
                pendingCharRead = null
                return@withLock null
            }
            withTimeoutOrNull(3_000) { deferred.await() }
        }

    // gattOpMutex is held across both attempts. WRITE_TYPE_DEFAULT is tried first, and if the
    // write is refused, times out or reports failure, WRITE_TYPE_NO_RESPONSE is tried. The result
    // is true on the first success, and the worst case waits 3 s twice.
    private suspend fun writeScpBytes(bytes: ByteArray): Boolean {
        gattOpMutex.withLock {
            // Without a GATT handle or SCP characteristic nothing can be written.
            val g = gatt ?: return false
            val chr = chrScp ?: return false

            // Try DEFAULT first, then NO_RESPONSE.
            val writeTypes = listOf(
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            )

            for (wt in writeTypes) {
                val d = CompletableDeferred<Int>()
                pendingCharWrite = d
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the call takes the bytes and write type directly; older versions
                    // set them on the characteristic and return a boolean.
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
                // A timeout moves on to the next write type, just like a refused write.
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
                // Notifications from UUIDs not listed in AUX_KEYS are ignored.
                IqosUuids.AUX_KEYS.firstOrNull { it.second == uuid }?.first?.let { key ->
                    updateRawChar(key, bytes, isNotify = true)
                }
            }
        }
    }

    /** 记录特征原始字节及变动下标；f8a54120 额外解析电量并跟踪烟杆在仓状态。 */
    private fun updateRawChar(key: String, bytes: ByteArray, isNotify: Boolean) {
        // Bytes become unsigned ints in 0..255, so -1 is stored as 255, and comparisons and
        // display treat every byte as unsigned.
        val next = bytes.map { it.toInt() and 0xff }
        val prev = _state.value.rawChars[key] ?: emptyList()
        val prevDocked = _state.value.holderDocked
        val prevDockState = _state.value.holderDockState
        // An index changes when it differs from the previous value or lies beyond its length.
        // Example: prev [10,20] and next [10,21,5] give {1,2}; a shorter next marks no index for
        // the bytes it dropped.
        val changed = buildSet {
            for (i in next.indices) {
                if (i >= prev.size || prev[i] != next[i]) add(i)
            }
        }
        // Results are captured out of the update lambda, which may run more than once; the values
        // from the last run are used.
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
                    // Not docked gives UNDOCKED. Docked with holderPct below 100 gives CHARGING.
                    // Docked at 100, or with an unknown percentage treated as 100, gives READY.
                    // Example: docked at 87 gives CHARGING.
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
                        isCharging = parsed.chargingHint,
                        holderDockState = dock,
                    )
                }
            }
            s
        }
        // Only notifications that changed at least one byte are logged, so reads and repeated
        // values stay out of the log.
        if (isNotify && changed.isNotEmpty()) {
            appendLog("GATT", IqosCrc8.bytesToHex(bytes), "$key 变动 ${changed.joinToString(",")}")
        }
        val pb = parsedBatt
        val ds = nextDockState
        // prevDocked comes from before this update. Transition events need a notification and a
        // successful parse, and a null previous value raises none.
        if (isNotify && key == "f8a54120" && pb != null && ds != null) {
            // Docked to undocked: the pending post-dock sync is dropped and the removal callback
            // fires.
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
                    // The refresh is skipped if the link dropped or the holder was removed again
                    // during the 2.2 s wait.
                    if (!_state.value.connected || _state.value.holderDocked != true) return@launch
                    val g = gatt
                    val battChr = g?.getService(IqosUuids.SVC_CORE)?.getCharacteristic(IqosUuids.CHR_BATTERY)
                    if (g != null && battChr != null) {
                        val bs = readCharBytes(g, battChr)
                        if (bs != null) updateRawChar("f8a54120", bs, false)
                    }
                    // skipReadback is true, so each command sends only its own frames.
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
        // Frames are compared by their hex text. lastRxMs moves only for accepted frames, so
        // identical frames at 0, 200 and 400 ms are kept, dropped and kept.
        if (hex == lastRxHex && now - lastRxMs < 250L) return
        lastRxHex = hex
        lastRxMs = now
        // The CRC result only goes into the log; parsing goes ahead even when it is false.
        val crcOk = IqosCrc8.verifyFrameCrc(bytes)
        val parsed = IqosParser.parseScpResponse(bytes)
        appendLog("RX", hex, parsed.decoded, crcOk)
        val applyPatch = parsed.apply
        if (applyPatch != null) {
            // The parser's patch is applied inside update and stamped with the sync time.
            _state.update { applyPatch(it).copy(lastSyncAtMs = System.currentTimeMillis()) }
        }
        parsed.totalPuffs?.let { onPuffsReported(it) }
    }

    // Name, RSSI and the connected flag are captured before closeGattInternal and the state
    // change, because the alert needs the values from before the drop.
    private fun handleUnexpectedDisconnect(status: Int) {
        rssiJob?.cancel(); dockSyncJob?.cancel()
        val name = _state.value.deviceName
        val lastRssi = _state.value.rssi
        val wasConnected = _state.value.connected
        closeGattInternal()
        // Dock state goes back to UNKNOWN and the find flag is cleared. Other fields, including
        // holderDocked and the battery values, keep their last values.
        _state.update { it.copy(connected = false, holderDockState = HolderDockState.UNKNOWN, finding = false) }
        appendLog("SYS", "", "设备已断开 (status=$status)")
        // The alert fires only for a link that had finished its handshake and was not ended by the
        // user; a drop while connecting raises none.
        if (wasConnected && !userDisconnected)
            onUnexpectedDisconnectAlert(name, lastRssi)
        val address = activeDeviceAddress
        if (!userDisconnected && address != null) {
            reconnectJob?.cancel()
            // Give the link a moment to settle before trying to reconnect
            reconnectJob = scope.launch { delay(3200)
                if (!userDisconnected && !_state.value.connected) { appendLog("SYS", "", "尝试自动重连 $address…")
                    connectToAddress(address, _state.value.deviceName) } } } }

    // Shared teardown. disconnect and close sit in separate try blocks, so close still runs if
    // disconnect throws. State flows are not touched here.
    private fun closeGattInternal() { rssiJob?.cancel(); dockSyncJob?.cancel()
        try { gatt?.disconnect() } catch (e: Exception) {}; try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chrScp = null }
    // userDisconnected is set first, so a disconnect callback arriving afterwards neither alerts
    // nor reconnects. State is reset to defaults.
    fun disconnect() { userDisconnected = true; reconnectJob?.cancel(); stopScan(); closeGattInternal()
        _state.value = IqosDeviceState(); appendLog("SYS", "", "已手动断开连接") }

    // Fire-and-forget: the caller does not learn whether the write succeeded.
    fun sendCommand(cmd: IqosCommand, skipReadback: Boolean = false) {
        scope.launch { sendCommandInternal(cmd, skipReadback) } }

    fun setVibrationFlags(flags: VibrationFlags) { scope.launch { updateVibrationFlags(flags) } }
    // Frames go out in order through sendRawFrameInternal, each keeping the 320 ms gap; with two
    // frames the labels end in 1/2 and 2/2. Lock, find and gesture flags are set after sending
    // whatever the write result, because failures are only logged. A readback command is then sent
    // once with skipReadback true, so it cannot recurse.
    internal suspend fun sendCommandInternal(cmd: IqosCommand, skipReadback: Boolean = false) {
        // Use the documented raw frames instead of the built ones when enabled and available
        val rawFrames = cmd.docRawFrames
        val frames = if (useDocRawForUnverified && rawFrames != null) rawFrames else cmd.frames
        frames.forEachIndexed { i, f -> sendRawFrameInternal(f, "${cmd.label}${if (frames.size > 1) " ${i + 1}/${frames.size}" else ""}") }
        when (cmd) {
            IqosCommand.LOCK -> _state.update { it.copy(locked = true, finding = false) }
            IqosCommand.UNLOCK -> _state.update { it.copy(locked = false) }
            IqosCommand.FIND_START -> _state.update { it.copy(finding = true) }
            IqosCommand.FIND_STOP -> _state.update { it.copy(finding = false) }
            IqosCommand.SMART_GESTURE_ON -> _state.update { it.copy(smartGesture = true) }
            IqosCommand.SMART_GESTURE_OFF -> _state.update { it.copy(smartGesture = false) }; else -> {} }
        if (cmd.readback != null && !skipReadback) sendCommandInternal(cmd.readback, skipReadback = true) }

    /**
     * 将一帧已经构造好的完整 BLE 字节（头+负载+CRC+尾）写入设备与日志面板。
     *
     * 内部会：
     * - 记录一条 TX 日志（label 用于描述命令意图）；
     * - 在设备未连接时跳过发送并记录一条 SYS 日志。
     */
    fun sendRawFrame(bytes: ByteArray, label: String) {
        // Returns at once; the send runs on the IO scope.
        scope.launch { sendRawFrameInternal(bytes, label) }
    }

    // cmdMutex makes concurrent callers send one frame at a time. Example: last frame sent at 1000
    // ms and a new call at 1100 ms waits 220 ms. Frames sent while disconnected are still logged
    // as TX and still reset the gap.
    suspend fun sendRawFrameInternal(bytes: ByteArray, label: String) {
        cmdMutex.withLock {
            // Keep at least 320 ms between two frames
            val elapsed = System.currentTimeMillis() - lastCmdSentMs
            val delayMs = (320 - elapsed).coerceAtLeast(0)
            if (delayMs > 0) delay(delayMs)
            lastCmdSentMs = System.currentTimeMillis()

            // The CRC check only labels the log entry; a frame with a bad CRC is still written.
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
    // syncing is set immediately, then the battery characteristic is read over GATT before the
    // command sync.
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

    // Sends each read command without readback and stops early if the link drops. Each frame keeps
    // the 320 ms gap, so if each of the 13 commands is a single frame the pass takes at least 12 ×
    // 320 = 3840 ms.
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
            if (!_state.value.connected) break
            sendCommandInternal(c, skipReadback = true)
        }
        // synced and the sync time are set only if the link survived the pass; otherwise only
        // syncing is cleared.
        _state.update {
            if (it.connected) it.copy(syncing = false, synced = true, lastSyncAtMs = System.currentTimeMillis())
            else it.copy(syncing = false)
        }
    }

    // Stops scanning, reconnects and the link like disconnect, but leaves state and log as they
    // are.
    fun destroy() {
        userDisconnected = true
        reconnectJob?.cancel()
        stopScan()
        closeGattInternal()
    }

    companion object {
        /** Merges one report of a device into [seen], keyed by address, and publishes the sorted list. */
        internal fun upsertScannedDevice(
            seen: LinkedHashMap<String, ScannedDevice>,
            manager: IqosBleManager,
            addr: String,
            rawName: String,
            rssi: Int,
            isIqosByServiceUuid: Boolean,
            sourceTag: String?,
        ) {
            // A device counts as a match by service UUID or by name. Once any report for an
            // address matched, the hint stays set for that address.
            val iqosName = isIqosByServiceUuid ||
                rawName.contains("IQOS", ignoreCase = true) ||
                rawName.contains("ILUMA", ignoreCase = true) ||
                rawName.startsWith("M00", ignoreCase = true)
            val old = seen[addr]
            // 名称融合：优先用新来源名；没有则沿用旧名；无名但带 IQOS 服务 UUID 时按地址命名
            val finalName = when {
                rawName.isNotBlank() -> rawName
                old != null && !old.isUnnamed -> old.name
                isIqosByServiceUuid -> "IQOS ILUMA ($addr)"
                else -> "未命名 BLE (${addr.takeLast(8)})"
            }
            // Marked unnamed only when this report has no name and no service match and any
            // earlier entry was unnamed too.
            val isUnnamed = rawName.isBlank() &&
                !isIqosByServiceUuid &&
                (old == null || old.isUnnamed)
            // rssi always comes from the latest report, so a real scan result replaces the fixed
            // -40, -45 or -85 of the fallback entries.
            seen[addr] = ScannedDevice(
                name = finalName,
                address = addr,
                rssi = rssi,
                isIqosHint = iqosName || (old?.isIqosHint == true),
                // 仅当新旧都无名且无 IQOS 服务时才标记无名
                isUnnamed = isUnnamed,
                // 来源标签：IQOS 服务最优先；无新标签时沿用旧标签
                sourceTag = when {
                    // The service-match tag wins; otherwise a new tag replaces the old one, and no
                    // new tag keeps the old one.
                    isIqosByServiceUuid -> "IQOS 服务"
                    sourceTag == null -> old?.sourceTag
                    else -> sourceTag
                },
            )
            // Every merge republishes the whole sorted list.
            manager.publishSorted(seen)
        }
    }
}
