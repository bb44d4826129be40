package com.selvavo.iqosneon.ble

enum class FlexBatteryMode { PERFORMANCE, ECO }
