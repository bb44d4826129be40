package com.selvavo.iqosneon.ble

/** The kind of device on the link: this app's device, or another BLE device. */
enum class DeviceType { IQOS, OTHER }
