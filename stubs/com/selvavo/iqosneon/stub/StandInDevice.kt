package com.selvavo.iqosneon.stub

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import com.selvavo.iqosneon.ble.IqosCrc8
import com.selvavo.iqosneon.ble.IqosUuids
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN DEVICE, not the real one: a plain peripheral (charger + holder) that lives in
 * Robolectric's Bluetooth shadows, so the app's unchanged Bluetooth code can scan for it, connect,
 * read and write it. It advertises its name and the core service, serves the core service (SCP,
 * battery, live and the other AUX characteristics) and Device Information, and answers every frame
 * written to SCP with a notification in the layout the app's parser reads, computed from its own
 * state below (a set changes that state, a read reports it), with a valid CRC.
 */
class StandInDevice(
    val address: String = "C0:FF:EE:12:34:56",
    val name: String = "IQOS ILUMA i PRIME",
) {
    @Volatile var chargerBattery = 76
    @Volatile var holderBattery = 100
    @Volatile var holderDocked = true
    @Volatile var temperatureC = 27
    @Volatile var batteryRaw = 60_000
    @Volatile var locked = false
    @Volatile var brightnessHigh = true
    @Volatile var flexPuff = false
    @Volatile var eco = false
    @Volatile var pauseMode = false
    @Volatile var autoStart = true
    @Volatile var smartGesture = false
    @Volatile var vibrationMask = 0x000F
    @Volatile var chargeVibration = true
    @Volatile var finding = false
    @Volatile var totalPuffs = 1200
    @Volatile var sessionCounter = 42
    @Volatile var rssi = -58
    var serial = "SN7Q2K4M9X"
    var chargerFw = intArrayOf(3, 1, 2, 18)
    var stickFw = intArrayOf(2, 4, 0, 7)

    /** False makes it a wrong device: connectable, but without the core service. */
    var servesCore = true

    /** Every frame the app wrote to SCP, oldest first. */
    val written = CopyOnWriteArrayList<ByteArray>()

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var app: BluetoothGattCallback? = null
    private var core: BluetoothGattService? = null

    // Connection changes reach the app on another thread, as a phone's Bluetooth stack delivers them.
    private val binder = Executors.newSingleThreadExecutor { Thread(it, "stand-in-binder").apply { isDaemon = true } }

    /** Turns the phone's Bluetooth on and puts the device in range: in the scan, ready to connect. */
    fun install(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult(device))
    }

    /** The link drops as when the device goes out of range; a later connect is accepted again. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    fun setBatteries(charger: Int, holder: Int) {
        chargerBattery = charger
        holderBattery = holder
        notifyBattery()
    }

    fun undockHolder() {
        holderDocked = false
        notifyBattery()
    }

    fun dockHolder(percent: Int) {
        holderDocked = true
        holderBattery = percent
        notifyBattery()
    }

    /** One use of the holder: the total goes up and the counter characteristic notifies it. */
    fun puff() {
        totalPuffs++
        notify(IqosUuids.CHR_COUNTER, counterBytes())
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val callback = shadow.gattCallback
        app = callback
        shadow.setGattCallback(Relay(callback))
        shadow.addDiscoverableService(disService())
        if (servesCore) {
            val svc = coreService()
            core = svc
            shadow.addDiscoverableService(svc)
            svc.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.setRssi(rssi)
        gatt = g
        shadow.notifyConnection(address)
    }

    private fun coreService(): BluetoothGattService {
        val svc = BluetoothGattService(IqosUuids.SVC_CORE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notifyRead = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        svc.addCharacteristic(chr(IqosUuids.CHR_SCP, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, null))
        for (uuid in listOf(IqosUuids.CHR_BATTERY, IqosUuids.CHR_LIVE, IqosUuids.CHR_COUNTER, IqosUuids.CHR_STATUS)) {
            svc.addCharacteristic(chr(uuid, notifyRead, current(uuid)))
        }
        for (uuid in listOf(IqosUuids.CHR_SETTINGS, IqosUuids.CHR_FLAGS)) {
            svc.addCharacteristic(chr(uuid, BluetoothGattCharacteristic.PROPERTY_READ, current(uuid)))
        }
        return svc
    }

    private fun disService(): BluetoothGattService {
        val svc = BluetoothGattService(IqosUuids.SVC_DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(chr(IqosUuids.CHR_MODEL, BluetoothGattCharacteristic.PROPERTY_READ, "M0021-S".toByteArray()))
        svc.addCharacteristic(chr(IqosUuids.CHR_SW_REV, BluetoothGattCharacteristic.PROPERTY_READ, "2.4.0".toByteArray()))
        svc.addCharacteristic(chr(IqosUuids.CHR_MANUFACTURER, BluetoothGattCharacteristic.PROPERTY_READ, "Stand-in".toByteArray()))
        return svc
    }

    private fun chr(uuid: UUID, properties: Int, value: ByteArray?): BluetoothGattCharacteristic {
        val c = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            c.addDescriptor(BluetoothGattDescriptor(IqosUuids.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        @Suppress("DEPRECATION")
        c.value = value
        return c
    }

    // Battery characteristic: flags (temperature, voltage, holder present), charging bit, charger %,
    // temperature, voltage low/high, holder %.
    private fun batteryBytes(): ByteArray {
        val flags = 0x02 or 0x04 or (if (holderDocked) 0x08 else 0)
        val chargingHolder = holderDocked && holderBattery < 100
        return byteArrayOf(
            flags.toByte(), (if (chargingHolder) 1 else 0).toByte(), chargerBattery.toByte(), temperatureC.toByte(),
            (batteryRaw and 0xFF).toByte(), (batteryRaw shr 8 and 0xFF).toByte(),
            (if (holderDocked) holderBattery else 0xFF).toByte(),
        )
    }

    private fun counterBytes() = byteArrayOf((totalPuffs and 0xFF).toByte(), (totalPuffs shr 8 and 0xFF).toByte())

    /** The value a read of a core characteristic gets now. */
    private fun current(uuid: UUID): ByteArray? = when (uuid) {
        IqosUuids.CHR_BATTERY -> batteryBytes()
        IqosUuids.CHR_LIVE -> byteArrayOf(if (finding) 1 else 0, 0)
        IqosUuids.CHR_COUNTER -> counterBytes()
        IqosUuids.CHR_STATUS -> byteArrayOf(if (holderDocked) 1 else 0, if (locked) 1 else 0)
        IqosUuids.CHR_SETTINGS -> byteArrayOf(if (autoStart) 1 else 0, if (pauseMode) 1 else 0, if (smartGesture) 1 else 0)
        IqosUuids.CHR_FLAGS -> byteArrayOf(if (locked) 1 else 0)
        else -> null
    }

    private fun notifyBattery() = notify(IqosUuids.CHR_BATTERY, batteryBytes())

    private fun notify(uuid: UUID, value: ByteArray) {
        val c = core?.getCharacteristic(uuid) ?: return
        @Suppress("DEPRECATION")
        c.value = value
        val g = gatt ?: return
        // Sends the notification whenever the link is connected, without checking whether the app
        // has enabled it in the CCCD descriptor. Under the Bluetooth GATT rules, a peripheral
        // notifies only a client that has written that descriptor.
        if (shadowOf(g).isConnected) app?.onCharacteristicChanged(g, c, value)
    }

    /** Builds `00 <bytes…> CRC`. */
    private fun frame(vararg v: Int): ByteArray =
        IqosCrc8.appendFrameCrc(ByteArray(v.size + 1) { if (it == 0) 0 else v[it - 1].toByte() })

    private fun answer(f: ByteArray): ByteArray {
        val u = { i: Int -> if (i < f.size) f[i].toInt() and 0xFF else 0 }
        val target = u(1); val op = u(2); val reg = u(3); val p4 = u(4); val p5 = u(5)
        return when {
            op == 0x00 && reg == 0x00 -> (if (target == 0xC0) chargerFw else stickFw).let { fw ->
                frame(target, 0x88, 0x00, 0, 0, fw[0], fw[1], fw[2], fw[3])
            }
            op == 0x00 && reg == 0x03 -> frame(0xC0, 0x88, 0x03, *serial.map { it.code }.toIntArray())
            op == 0x00 && reg == 0x21 -> frame(0xC0, 0x88, 0x21, batteryRaw and 0xFF, batteryRaw shr 8 and 0xFF, 0, 0, chargerBattery)
            // Usage telemetry: 8-byte fields from [6], value little-endian at +4, field id at +7.
            op == 0x10 && reg == 0x02 && p5 == 0x01 -> frame(
                target, 0x90, 0x22, 0, 0,
                0, 0, 0, 0, totalPuffs and 0xFF, totalPuffs shr 8 and 0xFF, 0, 0x8E,
                0, 0, 0, 0, sessionCounter and 0xFF, sessionCounter shr 8 and 0xFF, 0, 0x17,
            )
            op == 0x02 && reg == 0x23 -> frame(0xC0, 0x86, 0x23, if (brightnessHigh) 0x64 else 0x1E)
            op == 0x46 && reg == 0x23 -> { brightnessHigh = p4 >= 64; ack(target, op, reg) }
            op == 0x05 && reg == 0x22 && p4 == 0x03 -> frame(target, 0x85, 0x22, 0x03, if (flexPuff) 1 else 0)
            op == 0x45 && reg == 0x22 && p4 == 0x03 -> { flexPuff = p5 == 1; ack(target, op, reg) }
            op == 0x45 && reg == 0x22 -> { finding = p4 == 1; ack(target, op, reg) }
            op == 0x00 && reg == 0x25 -> frame(0xC9, 0x84, 0x25, if (eco) 1 else 0)
            op == 0x44 && reg == 0x25 -> { eco = p4 == 1; ack(target, op, reg) }
            op == 0x07 && reg == 0x24 -> frame(0xC9, 0x87, 0x24, p4, if (setting(p4)) 1 else 0)
            op == 0x47 && reg == 0x24 -> {
                when (p4) { 0x01 -> autoStart = p5 == 1; 0x02 -> pauseMode = p5 == 1; 0x04 -> smartGesture = p5 == 1 }
                frame(0xC9, 0x87, 0x24, p4, if (setting(p4)) 1 else 0)
            }
            op == 0x00 && reg == 0x04 -> frame(0xC9, 0x84, 0x04, if (locked) 0x02 else 0x00, 0x00)
            op == 0x00 && reg == 0x23 -> frame(0xC9, 0x84, 0x23, 0x10, 0x00, vibrationMask shr 8 and 0xFF, vibrationMask and 0xFF)
            op == 0x44 && reg == 0x23 -> { vibrationMask = (u(6) shl 8) or u(7); ack(target, op, reg) }
            op == 0x07 && reg == 0x04 && p4 == 0x04 -> frame(0xC9, 0x8B, 0x04, 0x04, 0, 0, 0, 0, if (chargeVibration) 0x00 else 0x01)
            else -> ack(target, op, reg)
        }
    }

    private fun setting(id: Int) = when (id) { 0x01 -> autoStart; 0x02 -> pauseMode; 0x04 -> smartGesture; else -> false }

    private fun ack(target: Int, op: Int, reg: Int) = frame(target, op or 0x80, reg)

    private fun scanResult(device: BluetoothDevice): ScanResult {
        val uuidLe = ByteBuffer.allocate(16)
            .putLong(IqosUuids.SVC_CORE.mostSignificantBits)
            .putLong(IqosUuids.SVC_CORE.leastSignificantBits)
            .array().reversedArray()
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidLe + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, adv) as ScanRecord
        return ScanResult(
            device, 0x01, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT,
            ScanResult.TX_POWER_NOT_PRESENT, rssi, 0, record, SystemClock.elapsedRealtimeNanos(),
        )
    }

    /** Hands every callback on to the app; after a write to SCP it notifies the device's answer. */
    private inner class Relay(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            binder.execute { to.onConnectionStateChange(g, status, newState) }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = to.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = to.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = to.onDescriptorWrite(g, d, status)
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = to.onReadRemoteRssi(g, rssi, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            to.onCharacteristicRead(g, c, current(c.uuid) ?: value, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            to.onCharacteristicChanged(g, c, value)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            to.onCharacteristicWrite(g, c, status)
            if (c.uuid != IqosUuids.CHR_SCP) return
            @Suppress("DEPRECATION")
            val f = c.value.copyOf()
            written.add(f)
            notify(IqosUuids.CHR_SCP, answer(f))
        }
    }
}
