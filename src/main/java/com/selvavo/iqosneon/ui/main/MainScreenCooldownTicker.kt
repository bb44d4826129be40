/*
 * Counts down once per second to endMs and publishes the remaining whole seconds into local UI
 * state. On expiry it clears the stored end time, notifies, vibrates and unlocks a connected
 * locked device.
 */
package com.selvavo.iqosneon.ui.main

import com.selvavo.iqosneon.ble.IqosCommand
import com.selvavo.iqosneon.ble.NeonNotifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun MainScreenViewModel.runCooldownTicker(endMs: Long) {
    while (true) {
        val now = System.currentTimeMillis()
        // Integer division truncates, so 1500 ms left shows 1 and 999 ms left ends the countdown.
        val rem = ((endMs - now) / 1000L)
        if (rem <= 0L) {
            storage.cooldownEndMs = 0L
            _local.update { it.copy(cooldownRemainingSec = 0L) }
            NeonNotifier.notifyCooldownFinished(app)
            hapticPulse(longArrayOf(0, 40, 60, 40))
            // The check for locked == true excludes an unknown (null) lock state.
            if (ble.state.value.connected && ble.state.value.locked == true) {
                ble.sendCommand(IqosCommand.UNLOCK)
                showToast("冷静倒计时结束，已自动解锁设备")
            } else {
                showToast("冷静倒计时结束，可随时解锁")
            }
            break
        }
        _local.update { it.copy(cooldownRemainingSec = rem) }
        delay(1000)
    }
}
