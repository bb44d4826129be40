/*
 * Drives IqosBleManager under Robolectric against a StandInDevice installed into the application.
 * Each test builds a fresh manager whose callbacks append to puffs and events. It then exercises
 * scanning, connecting, commands, notifications or the log, and checks the state, the frames the
 * device received and the log entries. The manager works off the test thread, so tests poll with
 * waitFor until the expected state appears or a timeout throws. connect() is the shared
 * precondition for most tests. tearDown destroys the manager so no link or retry outlives a test.
 */
package com.selvavo.iqosneon.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvavo.iqosneon.stub.StandInDevice
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the Bluetooth link, run through the manager as the app creates it, against the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class IqosBleManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val btManager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = btManager.adapter
    private val device = StandInDevice()
    /**
     * Thread-safe lists, so callbacks delivered on other threads can append while the test thread
     * reads.
     */
    private val puffs = CopyOnWriteArrayList<Int>()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var ble: IqosBleManager

    /**
     * A getter, so every read sees the latest value of the state flow.
     */
    private val state get() = ble.state.value

    @Before
    fun setUp() {
        // Fine location is granted before each test. The location-notice test revokes it itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        device.install(app)
        ble = IqosBleManager(
            app,
            onPuffsReported = { puffs += it },
            onLastDeviceConnected = { name, address -> events += "last $name $address" },
            onHolderRemoved = { events += "removed" },
            onHolderDocked = { pct, charging -> events += "docked $pct $charging" },
            onHolderChargeComplete = { events += "full" },
            onUnexpectedDisconnectAlert = { name, rssi -> events += "lost $name $rssi" },
        )
    }

    @After
    fun tearDown() = ble.destroy()

    /**
     * Polls every 20 ms. On timeout the check message includes the current state to show how far
     * the manager got.
     */
    private fun waitFor(ms: Long = 10_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; state=$state" }
            Thread.sleep(20)
        }
    }

    /** Connects and waits until the handshake, the full sync and the AUX reads are done. */
    private fun connect() {
        ble.connectToAddress(device.address)
        // synced alone is not enough. Every entry in rawChars must also hold bytes, which shows
        // the characteristic reads have finished too.
        waitFor(20_000) { state.synced && state.rawChars.values.all { it.isNotEmpty() } }
    }

    /**
     * The last GATT client Robolectric recorded for the device is the one opened by the current
     * connection.
     */
    private fun gatt(): BluetoothGatt = shadowOf(adapter.getRemoteDevice(device.address)).bluetoothGatts.last()

    /**
     * single() fails the test if a command ever carries more than one frame.
     */
    private fun frameOf(cmd: IqosCommand) = cmd.frames.single()

    /**
     * The exact write order of a full sync, kept as hex strings so a mismatch prints readable
     * bytes.
     */
    private val syncFrames = listOf(
        IqosCommand.READ_LOCK, IqosCommand.READ_BRIGHTNESS, IqosCommand.READ_FLEX_BATTERY, IqosCommand.READ_FLEX_PUFF,
        IqosCommand.READ_PAUSE_MODE, IqosCommand.READ_AUTO_START, IqosCommand.READ_BATTERY, IqosCommand.READ_TELEMETRY,
        IqosCommand.READ_VIBRATION, IqosCommand.READ_CHARGE_VIB, IqosCommand.READ_SN, IqosCommand.READ_CHARGER_FW,
        IqosCommand.READ_STICK_FW,
    ).map { IqosCrc8.bytesToHex(frameOf(it)) }

    @Test
    fun scanListsSystemBondedAdvertisedAndDiscoveredDevicesSorted() {
        val watch = adapter.getRemoteDevice("22:33:44:55:66:77").also { shadowOf(it).setName("Watch") }
        val headset = adapter.getRemoteDevice("11:22:33:44:55:66").also { shadowOf(it).setName("Headset") }
        // One device is connected through the system GATT profile and another is bonded, so the
        // scan also gets entries from those two sources.
        shadowOf(btManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, watch)
        shadowOf(adapter).setBondedDevices(setOf(headset))

        ble.startScan()
        assertTrue(ble.isScanning.value)
        assertNull(ble.scanNotice.value)
        // Classic discovery merges through the same upsert.
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("33:44:55:66:77:88"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (-20).toShort()),
        )
        // Draining the main looper delivers the broadcast before the list is read.
        shadowOf(Looper.getMainLooper()).idle()

        val list = ble.scannedDevices.value
        // The system-connected entry is listed at -40 and the bonded one at -85. The unnamed
        // device comes last even with the strongest signal, -20.
        assertEquals(listOf(device.address, watch.address, headset.address, "33:44:55:66:77:88"), list.map { it.address })
        assertEquals(ScannedDevice(device.name, device.address, -58, true, false, "IQOS 服务"), list[0])
        assertEquals(ScannedDevice("Watch", watch.address, -40, false, false, "系统已连"), list[1])
        assertEquals(ScannedDevice("Headset", headset.address, -85, false, false, "已配对"), list[2])
        // A device with no name gets a label built from the last three octets of its address.
        assertEquals(ScannedDevice("未命名 BLE (66:77:88)", "33:44:55:66:77:88", -20, false, true, "主动发现"), list[3])

        ble.stopScan()
        assertFalse(ble.isScanning.value)
        // Stopping must remove the LE scan from the adapter's scanner.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun scanMergeRules() {
        // The helper is called directly with a local map, yet the sorted result is read from
        // ble.scannedDevices. This shows each upsert also publishes the list.
        val seen = linkedMapOf<String, ScannedDevice>()
        fun up(addr: String, name: String, rssi: Int, svc: Boolean, tag: String?) =
            IqosBleManager.upsertScannedDevice(seen, ble, addr, name, rssi, svc, tag)
        // AA first has the service flag and no name, then returns without the flag at a stronger
        // -60. BB is first bonded and then named. CC has only a name.
        up("AA", "", -70, true, null)
        up("AA", "", -60, false, "经典蓝牙")
        up("BB", "", -30, false, "已配对")
        up("BB", "Phone", -35, false, null)
        up("CC", "M0012", -90, false, null)
        // The core-service hint and its name stay; a later tag replaces the old one, no tag keeps it.
        assertEquals(ScannedDevice("IQOS ILUMA (AA)", "AA", -60, true, false, "经典蓝牙"), seen["AA"])
        assertEquals(ScannedDevice("Phone", "BB", -35, false, false, "已配对"), seen["BB"])
        // CC is marked as a hint even though it was never seen with the service flag.
        assertTrue(seen["CC"]!!.isIqosHint)
        // Hint first whatever the signal, then named, then by RSSI.
        assertEquals(listOf("AA", "CC", "BB"), ble.scannedDevices.value.map { it.address })
    }

    @Test
    fun scanNoticesForBluetoothOffAndLocation() {
        // With the adapter off, startScan fails at once. The notice doubles as the state error,
        // and no LE scan is started.
        shadowOf(adapter).setEnabled(false)
        ble.startScan()
        assertEquals("手机蓝牙未开启，请先打开蓝牙", ble.scanNotice.value)
        assertEquals("手机蓝牙未开启，请先打开蓝牙", state.lastError)
        assertFalse(ble.isScanning.value)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())

        shadowOf(adapter).setEnabled(true)
        // A missing location permission and disabled location services only produce a warning
        // notice, and the scan still runs.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        ble.startScan()
        val notice = ble.scanNotice.value!!
        assertTrue(notice, notice.contains("精确位置") && notice.contains("位置信息"))
        assertTrue(ble.isScanning.value)
    }

    @Test
    fun connectHandshakesSyncsAndReadsDeviceInformation() {
        connect()
        val s = state
        assertTrue(s.connected)
        assertEquals(device.name, s.deviceName)
        // The last-device callback fires with the name and address of the device just connected.
        assertTrue(events.contains("last ${device.name} ${device.address}"))
        assertEquals("M0021-S", s.model)
        assertEquals("2.4.0", s.swDis)
        assertEquals("Stand-in", s.manufacturer)
        assertEquals("3.1.2 build 18", s.chargerFw)
        assertEquals("2.4.0 build 7", s.stickFw)
        assertEquals(device.serial, s.serialNumber)
        assertEquals(76, s.chargerBattery)
        assertEquals(HolderDockState.READY, s.holderDockState)
        assertEquals(1200, s.totalPuffs)
        // The first telemetry read reports the total exactly once through onPuffsReported.
        assertEquals(listOf(1200), puffs)
        assertEquals(BrightnessMode.HIGH, s.brightness)
        assertEquals(false, s.locked)
        assertEquals(VibrationFlags(0x000F, true, true, true, true), s.vibration)
        assertEquals(-58, s.rssi)
        // A connection writes exactly the sync list, in order, and no other frames.
        assertEquals(syncFrames, device.written.map { IqosCrc8.bytesToHex(it) })
    }

    @Test
    fun connectErrors() {
        shadowOf(adapter).setEnabled(false)
        // Each failing connect is awaited on its own error text before the next one starts.
        ble.connectToAddress(device.address)
        waitFor { state.lastError == "蓝牙未开启" }

        shadowOf(adapter).setEnabled(true)
        ble.connectToAddress("not-an-address")
        waitFor { state.lastError == "无效设备地址: not-an-address" }

        val refusing = adapter.getRemoteDevice("44:55:66:77:88:99")
        var tries = 0
        // Every GATT connect is answered with status 133 and a disconnect. The three counted tries
        // are the first attempt plus two retries, after which the manager is neither connected nor
        // connecting.
        shadowOf(refusing).setGattConnectionInterceptor { g ->
            tries++
            shadowOf(g).gattCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
        ble.connectToAddress(refusing.address)
        waitFor { state.lastError?.startsWith("连接失败 (GATT status=133)") == true }
        assertEquals(3, tries)
        assertFalse(state.connected || state.connecting)

        // servesCore = false leaves out the core service, so service discovery fails with the
        // wrong-device error and the link is not kept.
        val wrong = StandInDevice(address = "55:66:77:88:99:AA").apply { servesCore = false; install(app) }
        ble.connectToAddress(wrong.address)
        waitFor { state.lastError == "未发现 IQOS 主服务 daebb240，请确认是否选错设备" }
        assertFalse(state.connected)
    }

    @Test
    fun disconnectByHandResetsWithoutAlertOrReconnect() {
        connect()
        ble.disconnect()
        // A manual disconnect resets the state to defaults at once. After the 3.6 s sleep the
        // state is still the default, no lost alert was raised and the disconnect is logged.
        assertEquals(IqosDeviceState(), state)
        Thread.sleep(3_600)
        assertEquals(IqosDeviceState(), state)
        assertTrue(events.none { it.startsWith("lost") })
        assertTrue(ble.logs.value.any { it.decoded == "已手动断开连接" })
    }

    @Test
    fun unexpectedDropAlertsAndReconnects() {
        connect()
        // dropLink ends the link from the device side. That counts as unexpected, so the lost
        // callback receives the RSSI of -58 read at connect, and a reconnect follows within 20 s.
        device.dropLink()
        waitFor { events.contains("lost ${device.name} -58") }
        assertFalse(state.connected)
        waitFor(20_000) { state.connected }
        assertTrue(ble.logs.value.any { it.decoded == "尝试自动重连 ${device.address}…" })
    }

    @Test
    fun commandsWriteFramesSetStateAndReadBack() {
        connect()
        // Clearing after connect leaves only the frames written by the command under test.
        device.written.clear()
        ble.sendCommand(IqosCommand.BRIGHTNESS_LOW)
        waitFor { state.brightness == BrightnessMode.LOW }
        // A setting command writes its own frame and then the matching read.
        assertEquals(
            listOf(IqosCommand.BRIGHTNESS_LOW, IqosCommand.READ_BRIGHTNESS).map { IqosCrc8.bytesToHex(frameOf(it)) },
            device.written.map { IqosCrc8.bytesToHex(it) },
        )
        val tx = ble.logs.value.filter { it.dir == "TX" }.takeLast(2)
        assertEquals(IqosCrc8.bytesToHex(frameOf(IqosCommand.BRIGHTNESS_LOW)), tx[0].hex)
        assertEquals(true, tx[0].crcOk)
        // The two writes are logged at least 300 ms apart.
        assertTrue(tx[1].timeMs - tx[0].timeMs >= 300)

        // LOCK has no frames: the state flag is set, nothing is written.
        ble.sendCommand(IqosCommand.LOCK)
        waitFor { state.locked == true }
        ble.sendCommand(IqosCommand.FIND_START)
        waitFor { state.finding }
        assertTrue(device.finding)
        // Three writes in all: BRIGHTNESS_LOW, READ_BRIGHTNESS and the single FIND_START frame,
        // since LOCK wrote nothing.
        assertEquals(3, device.written.size)

        // With this flag set, the command's docRawFrames bytes are written exactly as stored, and
        // the log marks their CRC as failing.
        ble.useDocRawForUnverified = true
        ble.sendCommand(IqosCommand.SMART_GESTURE_ON)
        waitFor { state.smartGesture == true }
        assertArrayEquals(IqosCommand.SMART_GESTURE_ON.docRawFrames!!.single(), device.written.last())
        assertEquals(false, ble.logs.value.last { it.dir == "TX" }.crcOk)
    }

    @Test
    fun vibrationFlagsWrittenThenReadBack() {
        connect()
        device.written.clear()
        // Clearing heatStart on the flags already read turns the device mask from 0x000F into
        // 0x000E. This takes one write of the built frame, followed by READ_VIBRATION.
        val flags = state.vibration!!.copy(heatStart = false)
        ble.setVibrationFlags(flags)
        waitFor { state.vibration?.heatStart == false }
        assertEquals(0x000E, device.vibrationMask)
        assertArrayEquals(IqosParser.buildVibrationFrame(flags), device.written[0])
        assertArrayEquals(frameOf(IqosCommand.READ_VIBRATION), device.written[1])
    }

    @Test
    fun syncAllReadsBatteryThenTheList() {
        connect()
        device.written.clear()
        // Changing the device values after connect shows that syncAll really re-reads them. The
        // new total of 1210 is reported again through onPuffsReported.
        device.chargerBattery = 50
        device.totalPuffs = 1210
        ble.syncAll()
        // Waits for every sync write and for syncing to end, not just for synced, which connect
        // already left true.
        waitFor { device.written.size == syncFrames.size && state.synced && !state.syncing }
        assertEquals(50, state.chargerBattery)
        assertEquals(1210, state.totalPuffs)
        assertEquals(listOf(1200, 1210), puffs)
        assertEquals(syncFrames, device.written.map { IqosCrc8.bytesToHex(it) })
    }

    @Test
    fun incomingNotificationsDockTransitionsAndAux() {
        connect()
        val g = gatt()
        // Notifications are injected straight into the manager's GATT callback on the core SCP
        // characteristic.
        val scp = g.getService(IqosUuids.SVC_CORE).getCharacteristic(IqosUuids.CHR_SCP)
        val lockFrame = IqosCrc8.appendFrameCrc(byteArrayOf(0, 0xC9.toByte(), 0x84.toByte(), 0x04, 0x02, 0x00))
        val rxBefore = ble.logs.value.count { it.dir == "RX" }
        // The same frame delivered twice adds one RX log entry, so the repeated notification is
        // folded.
        repeat(2) { shadowOf(g).gattCallback.onCharacteristicChanged(g, scp, lockFrame) }
        assertEquals(rxBefore + 1, ble.logs.value.count { it.dir == "RX" })
        assertEquals(true, ble.logs.value.last { it.dir == "RX" }.crcOk)
        assertEquals(true, state.locked)

        device.written.clear()
        device.undockHolder()
        // Undocking raises only the removed event, apart from the last-device event from connect.
        assertEquals(listOf("removed"), events.filter { it != "last ${device.name} ${device.address}" })
        assertEquals(HolderDockState.UNDOCKED, state.holderDockState)
        device.dockHolder(80)
        assertTrue(events.contains("docked 80 true"))
        assertEquals(HolderDockState.CHARGING, state.holderDockState)
        assertEquals(80, state.holderBattery)
        // The re-sync 2.2 s after docking.
        waitFor { device.written.size >= 2 }
        // The re-sync after docking reads telemetry before battery.
        assertEquals(listOf(IqosCommand.READ_TELEMETRY, IqosCommand.READ_BATTERY).map { IqosCrc8.bytesToHex(frameOf(it)) },
            device.written.take(2).map { IqosCrc8.bytesToHex(it) })
        // With charger 76 and holder 100 while docked, the full event fires and the dock state
        // moves to READY.
        device.setBatteries(76, 100)
        assertTrue(events.contains("full"))
        assertEquals(HolderDockState.READY, state.holderDockState)

        device.puff()
        // A puff changes byte 0 of ecdfa4c0, and both the state and the GATT log report that index
        // as changed.
        assertEquals(listOf(0xB1, 0x04), state.rawChars["ecdfa4c0"])
        assertEquals("ecdfa4c0", state.lastChangedCharKey)
        assertEquals(setOf(0), state.lastChangedByteIndices)
        assertEquals("ecdfa4c0 变动 0", ble.logs.value.last { it.dir == "GATT" }.decoded)
    }

    @Test
    fun protocolLogKeepsNewest180ClearsAndSendsTypedFrames() {
        connect()
        val g = gatt()
        val scp = g.getService(IqosUuids.SVC_CORE).getCharacteristic(IqosUuids.CHR_SCP)
        // 200 notifications overflow the 180-entry log, so the oldest 20 are dropped. The last
        // entry is the final frame, with i = 199 = 0xC7.
        repeat(200) { i -> shadowOf(g).gattCallback.onCharacteristicChanged(g, scp, byteArrayOf(0, 0x01, 0x02, 0x03, i.toByte())) }
        assertEquals(180, ble.logs.value.size)
        assertEquals("00 01 02 03 C7", ble.logs.value.last().hex)
        ble.clearLogs()
        assertTrue(ble.logs.value.isEmpty())

        // After clearing the log, the labelled TX entry comes first, and the device's
        // serial-number answer is the next entry.
        ble.sendRawFrame(IqosCrc8.hexToBytes("00 C0 00 03 09"), "自定义帧")
        waitFor { ble.logs.value.any { it.dir == "RX" } }
        assertEquals("自定义帧", ble.logs.value[0].decoded)
        assertEquals("SN ${device.serial}", ble.logs.value[1].decoded)
    }
}
