package com.selvavo.iqosneon.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class IqosBleManager(private val context: Context) {

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val btManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private val _state = MutableStateFlow(IqosDeviceState())
    val state: StateFlow<IqosDeviceState> = _state

    private val _scannedDevices = MutableStateFlow<List<ScannedDevice>>(emptyList())

    private val _isScanning = MutableStateFlow(false)

    /** UI 可展示的扫描状态/错误信息（如 BLE 初始化失败、定位未开启等） */
    private val _scanNotice = MutableStateFlow<String?>(null)

    private var scanCallback: ScanCallback? = null
    private var discoveryReceiver: BroadcastReceiver? = null
    private var scanJob: Job? = null

    /** IQOS 核心服务 UUID 的小端字节序，用于在原始广播数据中查找 */
    private val iqosSvcUuidLe: ByteArray = ByteBuffer.allocate(16)
        .putLong(IqosUuids.SVC_CORE.mostSignificantBits)
        .putLong(IqosUuids.SVC_CORE.leastSignificantBits)
        .array()
        .reversedArray()

    @SuppressLint("MissingPermission")
    fun startScan() {
        val adapter = getAdapter()
        if (adapter == null || !adapter.isEnabled) {
            val msg = "手机蓝牙未开启，请先打开蓝牙"
            _scanNotice.value = msg
            _state.update { it.copy(statusText = msg) }
            appendLog("SYS", "", msg)
            return
        }
        // Clears any earlier scan first, so a repeated call neither leaves a receiver registered
        // nor lets the old 15-second timer stop this scan.
        stopScan()

        // 检查精确位置权限与系统位置信息开关，缺一则提示
        val notices = mutableListOf<String>()
        if (!hasFineLocation()) notices.add("未授予「精确位置」权限（若刚才选了“大致位置”，请去应用权限改为“精确位置”）")
        if (!isLocationEnabled()) notices.add("系统「位置信息」总开关未打开，安卓可能拦截 BLE 广播")
        _scanNotice.value = if (notices.isEmpty()) null else notices.joinToString("；")

        // Keyed by address, so a device reported by several sources collapses into one entry whose
        // fields are merged by upsertDevice.
        val seen = linkedMapOf<String, ScannedDevice>()

        // IQOS hint outranks signal. An IQOS entry at -90 sorts above a named non-IQOS entry at
        // -40. Named entries sort before unnamed ones because false < true.
        fun publishSorted() {
            // IQOS 相关优先，再有名优先，再按信号强度
            _scannedDevices.value = seen.values.sortedWith(
                compareByDescending<ScannedDevice> { it.isIqosHint }
                    .thenBy { it.isUnnamed }
                    .thenByDescending { it.rssi },
            )
        }

        fun upsertDevice(
            addr: String,
            rawName: String,
            rssi: Int,
            isIqosByServiceUuid: Boolean,
            sourceTag: String?,
        ) {
            // The hint is sticky. Once any source flags an address as IQOS, later results without
            // the hint keep it.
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
            // The entry stays unnamed only while every source so far has given no name and no core
            // service.
            val isUnnamed = rawName.isBlank() &&
                !isIqosByServiceUuid &&
                (old == null || old.isUnnamed)
            seen[addr] = ScannedDevice(
                name = finalName,
                address = addr,
                rssi = rssi,
                isIqosHint = iqosName || (old?.isIqosHint == true),
                // 仅当新旧都无名且无 IQOS 服务时才标记无名
                isUnnamed = isUnnamed,
                // 来源标签：IQOS 服务最优先；无新标签时沿用旧标签
                sourceTag = when {
                    // Scan results pass a null tag, so an address first seen as bonded or
                    // connected keeps that tag unless the core service shows up.
                    isIqosByServiceUuid -> "IQOS 服务"
                    sourceTag == null -> old?.sourceTag
                    else -> sourceTag
                },
            )
            publishSorted()
        }

        /** 把一条 ScanResult 合入已扫描清单 */
        fun ingestResult(result: ScanResult) {
            // Results without a device or address cannot be keyed and are dropped.
            val dev = result.device ?: return
            val addr = dev.address ?: return
            val rec = result.scanRecord
            val recName = rec?.deviceName?.trim() ?: ""
            var devName = ""
            // Reading a device name can throw, for example a SecurityException without the connect
            // permission. The name then stays empty.
            try {
                dev.name?.trim()?.let { devName = it }
            } catch (_: Exception) {}
            val rawName = if (recName.isBlank()) devName else recName
            // 服务 UUID 列表或原始广播字节中带 IQOS 核心服务即视为 IQOS
            val hasCoreSvc = rec?.serviceUuids?.any { it.uuid == IqosUuids.SVC_CORE } == true ||
                containsBytes(rec?.bytes, iqosSvcUuidLe)
            upsertDevice(addr, rawName, result.rssi, hasCoreSvc, null)
        }

        // === 兜底 0：系统已连接的 GATT 设备 ===
        try {
            for (d in btManager.getConnectedDevices(BluetoothProfile.GATT)) {
                val addr = d.address ?: continue
                val name = try { d.name ?: "" } catch (_: Exception) { "" }
                // A fixed -40 stands in for the missing RSSI, which ranks connected devices high
                // within their group.
                upsertDevice(addr, name, -40, false, "系统已连")
            }
        } catch (_: Exception) {}

        // === 兜底 0b：已配对（Bonded）设备清单 ===
        // 仅收录有名称的已配对设备
        try {
            for (d in (adapter.bondedDevices ?: emptySet<BluetoothDevice>())) {
                val addr = d.address ?: continue
                // Skips addresses already added as connected, keeping their -40 and "系统已连" tag.
                if (seen.containsKey(addr)) continue
                val name = try { d.name ?: "" } catch (_: Exception) { "" }
                if (name.isNotBlank()) {
                    val isIqos = name.contains("IQOS", true) || name.contains("ILUMA", true)
                    // Bonded IQOS names get a strong placeholder signal (-45) and other bonded
                    // devices a weak one (-85), so stale pairings sink.
                    upsertDevice(addr, name, if (isIqos) -45 else -85, false, "已配对")
                }
            }
        } catch (_: Exception) {}

        // Publishes before scanning starts, so connected and bonded entries show at once and
        // results from an earlier scan are replaced.
        publishSorted()
        _isScanning.value = true
        appendLog("SYS", "", "开始 BLE 5.0 全制式 + 主动发现扫描（请取出烟杆或按充电盒侧键）…")

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                ingestResult(result)
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { ingestResult(it) }
            }
            override fun onScanFailed(errorCode: Int) {
                appendLog("SYS", "", "BLE 扫描异常 (code=$errorCode)")
                _scanNotice.value = "BLE 扫描返回错误 code=$errorCode"
            }
        }
        // Stored before startScan so stopScan can stop it even if startup later fails.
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
            adapter.bluetoothLeScanner?.startScan(null, settingsBuilder.build(), callback)
        } catch (e: Exception) {
            // Retries with default settings when the extended settings are rejected.
            appendLog("SYS", "", "BLE 扫描启动失败，回退基础模式: ${e.message}")
            try {
                adapter.bluetoothLeScanner?.startScan(callback)
            } catch (e2: Exception) {
                _scanNotice.value = "扫描启动失败: ${e2.message}"
            }
        }


        // === 兜底 2：经典蓝牙发现 ===
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (BluetoothDevice.ACTION_FOUND != intent.action) return
                @Suppress("DEPRECATION")
                val d: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                val addr = d?.address ?: return
                var name = ""
                try { name = d.name ?: "" } catch (_: Exception) {}
                // Short.MIN_VALUE marks a missing RSSI and is replaced by -40 below.
                val rssi = intent.getShortExtra(
                    BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE,
                ).toInt()
                upsertDevice(addr, name, if (rssi == Short.MIN_VALUE.toInt()) -40 else rssi, false, "经典蓝牙")
            }
        }
        discoveryReceiver = receiver
        try {
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
            // Cancels a running inquiry so startDiscovery begins a fresh one.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (_: Exception) {}

        // 15 秒后自动停止
        scanJob = scope.launch {
            delay(15_000)
            // Cancelling this running job inside stopScan has no effect here, because nothing
            // suspends after it.
            stopScan()
        }
    }

    /** 停止扫描 + 注销经典蓝牙发现广播 */
    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Each step tolerates an already stopped state, so calling this with nothing running only
        // resets the flags.
        scanJob?.cancel()
        scanJob = null
        scanCallback?.let {
            try {
                getAdapter()?.bluetoothLeScanner?.stopScan(it)
            } catch (_: Exception) {}
        }
        scanCallback = null
        discoveryReceiver?.let {
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
        }
        discoveryReceiver = null
        try {
            if (getAdapter()?.isDiscovering == true) {
                getAdapter()?.cancelDiscovery()
            }
        } catch (_: Exception) {}
        _isScanning.value = false
    }

}
