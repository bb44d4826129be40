package com.selvavo.iqosneon.ui.main

/** 扫描扫光的方向：无 / 向上（唤醒）/ 向下（锁定）。 */
enum class ScanSweepDirection { NONE, UP_WAKE, DOWN_LOCK }
