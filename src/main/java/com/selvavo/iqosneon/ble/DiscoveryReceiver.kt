/*
 * Handles classic Bluetooth discovery broadcasts by taking the device, its name and its signal
 * strength from each ACTION_FOUND intent. It then merges them into the shared found map through
 * IqosBleManager.upsertScannedDevice, marked as not matched by service UUID.
 */
package com.selvavo.iqosneon.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

internal class DiscoveryReceiver(
    private val found: LinkedHashMap<String, ScannedDevice>,
    private val manager: IqosBleManager
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null || intent.action != BluetoothDevice.ACTION_FOUND) return
        // On Android 13 and later the typed getParcelableExtra overload is used, and older
        // versions fall back to the deprecated untyped call.
        val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        dev ?: return
        val addr: String = dev.address ?: return
        val advNameFromBroadcast: String = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)?.trim().orEmpty()
        // Reading the device's cached name can throw, for example a SecurityException without
        // permission, so any failure becomes an empty name.
        val cachedName: String = try {
            dev.name?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
        // The name from the broadcast wins, and the cached name is used only when that one is
        // blank.
        val displayName: String = advNameFromBroadcast.ifBlank { cachedName }
        // A missing RSSI extra defaults to -70.
        val rssi: Int = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (-70).toShort()).toInt()
        IqosBleManager.upsertScannedDevice(found, manager, addr, displayName, rssi, isIqosByServiceUuid = false, sourceTag = "主动发现")
    }
}
