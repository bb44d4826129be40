package com.selvavo.iqosneon.ui.components

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Ref

internal class HardwareStageGyroListener(
    private val initialized: Ref.BooleanRef,
    private val baseX: Ref.FloatRef,
    private val baseY: Ref.FloatRef,
    private val gyroTiltYDelegate: MutableFloatState,
    private val gyroTiltXDelegate: MutableFloatState,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val gx = event.values[0]
        val gy = event.values[1]
        // The first reading becomes the baseline, so the tilt starts at zero whatever angle the
        // phone is held at.
        if (!initialized.element) {
            baseX.element = gx
            baseY.element = gy
            initialized.element = true
        } else {
            // The baseline moves 1.5% of the way toward each reading, so a tilt held steady slowly
            // drifts back to zero.
            baseX.element += (gx - baseX.element) * 0.015f
            baseY.element += (gy - baseY.element) * 0.015f
        }
        // Example: gx 2 above the baseline gives -6.8. The result is clamped to ±11.
        val rawTiltY = ((gx - baseX.element) * -3.4f).coerceIn(-11f, 11f)
        val rawTiltX = ((gy - baseY.element) * 2.6f).coerceIn(-8f, 8f)
        // Each event moves the shown tilt 16% closer to the raw value, which smooths out jitter.
        gyroTiltYDelegate.floatValue += (rawTiltY - gyroTiltYDelegate.floatValue) * 0.16f
        gyroTiltXDelegate.floatValue += (rawTiltX - gyroTiltXDelegate.floatValue) * 0.16f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
