package com.selvavo.iqosneon.ui.components

import com.selvavo.iqosneon.ble.ScannedDevice

/** Обработчик нажатия на найденное устройство: передаёт его адрес и имя в `onConnect`. */
internal class DeviceConnectAction(
    private val onConnect: (String, String) -> Unit,
    private val dev: ScannedDevice,
) : () -> Unit {
    /**
     * Address is passed first and name second, so onConnect must take its parameters in that
     * order.
     */
    override fun invoke() = onConnect(dev.address, dev.name)
}
