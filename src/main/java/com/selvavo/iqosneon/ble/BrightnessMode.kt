package com.selvavo.iqosneon.ble

enum class BrightnessMode { HIGH, LOW }
