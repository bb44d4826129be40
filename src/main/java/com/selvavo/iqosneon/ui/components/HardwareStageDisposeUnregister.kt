/*
 * Compose effect cleanup that unregisters the gyro listener when the effect leaves; a null manager
 * makes dispose do nothing.
 */
package com.selvavo.iqosneon.ui.components

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class HardwareStageDisposeUnregister(
    private val sm: SensorManager?,
    private val listener: HardwareStageGyroListener,
) : DisposableEffectResult {
    override fun dispose() {
        sm?.unregisterListener(listener)
    }
}
