/*
 * Reacts to each device state emission by comparing it with the previous connected and locked
 * values kept on the view model. On transitions it triggers sweeps and haptics. It also keeps the
 * anti-lost service in step and syncs the widget. The previous values are written last, so every
 * check sees the prior emission.
 */
package com.selvavo.iqosneon.ui.main

import com.selvavo.iqosneon.ble.AntiLostGuardService
import com.selvavo.iqosneon.ble.IqosDeviceState
import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenStateCollector(
    private val model: MainScreenViewModel,
) : FlowCollector<IqosDeviceState> {
    override suspend fun emit(dev: IqosDeviceState) {
        // Only the false-to-true connection edge wakes the UI, not every connected emission.
        if (dev.connected && !model.prevConnected) {
            model.triggerSweep(ScanSweepDirection.UP_WAKE)
            model.hapticPulse(longArrayOf(0, 16, 36, 22))
        }
        val locked = dev.locked
        // Both the old and new lock states must be known; a null on either side triggers no sweep.
        if (locked != null && model.prevLocked != null && locked != model.prevLocked) {
            model.triggerSweep(if (locked) ScanSweepDirection.DOWN_LOCK else ScanSweepDirection.UP_WAKE)
        }
        if (!dev.finding) {
            model.findHapticJob?.cancel()
        }
        val antiLostEnabled = model._local.value.antiLostEnabled
        // When enabled and connected, the service text is refreshed. Disconnecting stops the
        // service whatever the setting is. A connected device with the setting off leaves the
        // service untouched.
        if (antiLostEnabled && dev.connected) {
            // A missing battery level shows as --, and a missing RSSI adds nothing to the text.
            val chgTxt = dev.chargerBattery?.let { "$it%" } ?: "--"
            val holdTxt = dev.holderBattery?.let { "$it%" } ?: "--"
            val rssiTxt = dev.rssi?.let { " · ${it}dBm" } ?: ""
            AntiLostGuardService.startOrUpdate(model.app, "盒 $chgTxt · 杆 $holdTxt$rssiTxt")
        } else if (!dev.connected) {
            AntiLostGuardService.stop(model.app)
        }
        model.syncWidget(dev)
        model.prevConnected = dev.connected
        model.prevLocked = locked
    }
}
