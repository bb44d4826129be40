/*
 * Compose effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.selvavo.iqosneon.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class HardwareStageDisposeNoop : DisposableEffectResult {
    override fun dispose() {}
}
