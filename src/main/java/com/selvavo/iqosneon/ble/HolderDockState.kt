package com.selvavo.iqosneon.ble

/** Where the holder is, from the battery characteristic: out, charging in the charger, or full. */
enum class HolderDockState { UNKNOWN, UNDOCKED, CHARGING, READY }
