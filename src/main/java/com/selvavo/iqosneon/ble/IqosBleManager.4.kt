package com.selvavo.iqosneon.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

@SuppressLint("MissingPermission")
class IqosBleManager(
  private val context: Context,
  private val onLastDeviceConnected: (name: String, address: String) -> Unit,
  private val _state: MutableStateFlow<IqosDeviceState>,
  private val state: StateFlow<IqosDeviceState>,
) {

  // ── 私有字段 ──────────────────────────────────────────────────────────────
  private var gatt: BluetoothGatt? = null
  private var chrScp: BluetoothGattCharacteristic? = null
  // ── 异步回调 deferred ─────────────────────────────────────────────────────
  private var pendingConnect: CompletableDeferred<Int>? = null
  private var pendingMtu: CompletableDeferred<Int>? = null
  private var pendingServices: CompletableDeferred<Int>? = null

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
      // autoConnect is false, so this is a direct connect bounded by the 9 s wait below, and
      // TRANSPORT_LE keeps dual-mode devices on LE.
      val g = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
      gatt = g
      // A timeout becomes -2 so it can be told apart from any status the stack reports; only
      // GATT_SUCCESS ends the retry loop.
      val connStatus = withTimeoutOrNull(9_000) { connDef.await() } ?: -2
      if (connStatus != BluetoothGatt.GATT_SUCCESS) {
        lastStatus = connStatus
        appendLog("SYS", "", "第 $attempt 次握手失败 (status=$connStatus)")
        continue@outer
      }
      connectedGatt = g
      break@outer
    }

    // This is null only when all three attempts failed, and lastStatus then holds the last
    // attempt's status.
    val g = connectedGatt ?: run {
      // 3 次均失败，彻底清理并向用户报错
      closeGattInternal()
      val msg = "连接失败 (GATT status=$lastStatus)。请确认：" +
          "① 已彻底关闭官方 IQOS App；② 按一下充电盒侧键唤醒指示灯；③ 无需系统蓝牙配对，若曾配对请先取消配对。"
      _state.update { it.copy(false, false, statusMessage = msg) }
      appendLog("SYS", "", msg)
      return
    }

    // ② 请求 MTU 517；请求未被接受时不记录日志
    delay(200)
    val mtuDef = CompletableDeferred<Int>().also { pendingMtu = it }
    // A false return means no request went out, so there is no wait or log. A timeout logs "默认"
    // and continues with the current MTU.
    if (g.requestMtu(517)) {
      val mtu = withTimeoutOrNull(2_500) { mtuDef.await() }
      appendLog("SYS", "", "MTU 协商完成: ${mtu ?: "默认"}")
    }

    // ③ 发现服务：发起失败记为 -1，超时记为 -2
    delay(150)
    val svcDef = CompletableDeferred<Int>().also { pendingServices = it }
    val svcStatus = if (g.discoverServices()) {
      withTimeoutOrNull(8_000) { svcDef.await() } ?: -2
    } else -1
    if (svcStatus != BluetoothGatt.GATT_SUCCESS) {
      closeGattInternal()
      val msg = "服务发现失败 (status=$svcStatus)"
      _state.update { it.copy(false, false, statusMessage = msg) }
      appendLog("SYS", "", msg)
      return
    }

    // ④ 订阅 SCP 通知
    val svc = g.getService(IqosUuids.SVC_CORE)
    val scp = svc?.getCharacteristic(IqosUuids.CHR_SCP)
    if (svc == null || scp == null) {
      closeGattInternal()
      val msg = "未发现 IQOS 主服务 daebb240，请确认是否选错设备"
      _state.update { it.copy(false, false, statusMessage = msg) }
      appendLog("SYS", "", msg)
      return
    }
    chrScp = scp
    if (!enableNotifications(g, scp)) {
      closeGattInternal()
      val msg = "订阅 SCP 通知失败 (e16c6e20)"
      _state.update { it.copy(false, false, statusMessage = msg) }
      appendLog("SYS", "", msg)
      return
    }
    appendLog("SYS", "", "SCP 通道 (e16c6e20) 订阅成功")

    // ── 全部成功，以新的状态对象替换旧状态 ────────────────────────────────
    val deviceName = device.name ?: _state.value.deviceName
    onLastDeviceConnected(deviceName, device.address)
    // This replaces the whole state, so earlier model, firmware and manufacturer values are
    // cleared until the DIS reads below refill them.
    _state.value = IqosDeviceState(
      true, false, true, false, null,
      deviceName,
      device.address,
      connectedAt = System.currentTimeMillis(),
    )

    // ── 读取电池与 live 特征并订阅通知 ──────────────────────────────────────
    svc.getCharacteristic(IqosUuids.CHR_BATTERY)?.let { bc ->
      val vb = readCharBytes(g, bc)
      // The current value is stored before subscribing, so the UI has data before the first
      // notification.
      if (vb != null) updateRawChar("f8a54120", vb, false)
      enableNotifications(g, bc)
    }
    svc.getCharacteristic(IqosUuids.CHR_LIVE)?.let { lc ->
      val lv = readCharBytes(g, lc)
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
        // Empty or whitespace-only values keep the previous field.
        if (v.isNotEmpty()) _state.update { it.copy(model = v) }
      }
      readCharBytes(g, disSvc.getCharacteristic(IqosUuids.CHR_SW_REV))?.let { b ->
        val v = b.toString(Charsets.UTF_8).trim()
        if (v.isNotEmpty()) _state.update { it.copy(firmwareVersion = v) }
      }
      readCharBytes(g, disSvc.getCharacteristic(IqosUuids.CHR_MANUFACTURER))?.let { b ->
        val v = b.toString(Charsets.UTF_8).trim()
        if (v.isNotEmpty()) _state.update { it.copy(manufacturer = v) }
      }
    }

    // ── 读取主服务中其余可用的特征，每项之间间隔 80ms；断开时跳过 ──────────
    val notifyKeys = setOf("ecdfa4c0", "15c32c40")
    for ((key, uuid) in IqosUuids.AUX_KEYS) {
      // Battery and live were already read and subscribed above.
      if (key == "f8a54120" || key == "77f38a30") continue
      // After a disconnect the remaining keys are skipped without reading.
      if (!_state.value.connected) continue
      val chr = svc.getCharacteristic(uuid) ?: continue
      val b = readCharBytes(g, chr)
      if (b != null) updateRawChar(key, b, false)
      if (key in notifyKeys) enableNotifications(g, chr)
      // This spaces the reads 80 ms apart.
      delay(80)
    }
  }

}
