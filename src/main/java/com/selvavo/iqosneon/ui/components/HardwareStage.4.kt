package com.selvavo.iqosneon.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvavo.iqosneon.ui.theme.LocalNeonPalette

// Arc gauge with an animated sweep, an icon in the middle, a label and an animated value.
@Composable
private fun ArcGaugeItem(
    label: String,
    value: Int?,
    unit: String,
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    overrideText: String? = null,
    icon: @Composable () -> Unit
) {
    val palette = LocalNeonPalette.current
    // Progress is clamped to 0..1 before scaling to degrees, so 0.25 gives a 90° sweep and 1.5 or
    // -0.2 gives 360° or 0° rather than an overfilled arc.
    val animSweep by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f) * 360f,
        animationSpec = tween(750, easing = FastOutSlowInEasing),
        label = "arcSweep"
    )
    // A null value animates toward 0, so when a real value returns the number counts up from 0;
    // the "--" text hides this while null.
    val animVal by animateIntAsState(
        targetValue = value ?: 0,
        animationSpec = tween(550),
        label = "arcVal"
    )

    Row(
        modifier            = modifier,
        verticalAlignment   = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // Arco circular decorativo con ícono superpuesto
        Box(
            modifier         = Modifier.size(40.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Starting at -90° puts the arc's origin at twelve o'clock, and a positive sweep
                // runs clockwise.
                drawArc(
                    color      = color,
                    startAngle = -90f,
                    sweepAngle = animSweep,
                    useCenter  = false,
                    style      = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            // Drawn after the Canvas so the icon sits on top of the arc.
            icon()
        }
        // Texto etiqueta + valor
        Column {
            Text(
                text       = label,
                color      = palette.textMuted,
                fontSize   = 10.5.sp
            )
            Row(
                verticalAlignment     = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                // overrideText replaces the number and unit together, and uses a smaller font so
                // longer text fits.
                Text(
                    text       = overrideText ?: if (value != null) "$animVal" else "--",
                    color      = palette.textPrimary,
                    fontSize   = if (overrideText != null) 13.5.sp else 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The unit is left out when empty or when overrideText is shown.
                if (unit.isNotEmpty() && overrideText == null) {
                    Spacer(modifier = Modifier.width(2.dp))
                    Text(
                        text     = unit,
                        color    = palette.textSecondary,
                        fontSize = 10.5.sp,
                        modifier = Modifier.padding(bottom = 1.dp)
                    )
                }
            }
        }
    }
}
