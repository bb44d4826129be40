package com.selvavo.iqosneon.ble

/** The gesture that accompanies a command from the hardware stage. */
class PuffVector
