/*
 * Turns the first two sensor values into two smoothed tilt values written into Compose float
 * states. A slowly drifting baseline tracks the readings, so a steadily held reading decays back
 * toward zero tilt.
 */
package com.selvavo.iqosneon.ui.components

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableFloatState

internal class HardwareStageGyroListener(
    private val gyroTiltYState: MutableFloatState,
    private val gyroTiltXState: MutableFloatState,
) : SensorEventListener {
    private var initialized = false
    private var baseX = 0f
    private var baseY = 0f

    override fun onSensorChanged(event: SensorEvent) {
        val gx = event.values[0]
        val gy = event.values[1]
        // The first event sets the baseline to the reading itself, so the first raw tilt is zero.
        if (!initialized) {
            baseX = gx
            baseY = gy
            initialized = true
        } else {
            // The baseline moves 1.5% toward each reading, so a held offset fades over many
            // events.
            baseX += (gx - baseX) * 0.015f
            baseY += (gy - baseY) * 0.015f
        }
        // Example: gx 1 above the baseline gives -3.4, inside the ±11 clamp.
        val rawTiltY = ((gx - baseX) * -3.4f).coerceIn(-11f, 11f)
        val rawTiltX = ((gy - baseY) * 2.6f).coerceIn(-8f, 8f)
        // Each state moves 16% of the way toward its raw tilt per event, which damps jitter.
        gyroTiltYState.floatValue += (rawTiltY - gyroTiltYState.floatValue) * 0.16f
        gyroTiltXState.floatValue += (rawTiltX - gyroTiltXState.floatValue) * 0.16f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
