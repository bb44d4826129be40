package com.selvavo.iqosneon.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Private helpers that read the animated gauge values and draw the arc gauge on a canvas.

private fun arcValue(animVal: State<Int>): Int = animVal.value
private fun arcSweep(animSweep: State<Float>): Float = animSweep.value

private fun DrawScope.drawArcGauge(
    color: Color,
    animSweep: State<Float>,
) {
    val sw     = 3.dp.toPx()
    val half   = sw / 2f
    // Inset by the stroke width because strokes straddle their path, so the ring stays inside the
    // canvas. With a 100px canvas and sw = 6px, r = 47 and the outer edge lands at 50.
    val r      = (size.minDimension - sw) / 2f
    val cx     = size.width  / 2f
    val cy     = size.height / 2f
    // Half-stroke inset on each side keeps the arc's centreline on radius r when the canvas is
    // square.
    val arcSz  = Size(size.width - sw, size.height - sw)

    // Always: dim background ring
    drawCircle(
        color  = Color(0x16FFFFFF),
        radius = r, center = Offset(cx, cy),
        style  = Stroke(width = sw),
    )

    when {
        // Near-full sweeps draw a whole circle so the rounded caps don't overlap at the top.
        animSweep.value >= 359f -> {
            // 100% — full glowing ring (no arc tip)
            drawCircle(
                color  = color.copy(alpha = 0.28f),
                radius = r, center = Offset(cx, cy),
                style  = Stroke(width = sw * 2.2f),
            )
            drawCircle(
                color  = color,
                radius = r, center = Offset(cx, cy),
                style  = Stroke(width = sw),
            )
        }
        // Sweeps of 0.5° or less draw nothing, so round caps leave no dot at zero.
        animSweep.value > 0.5f -> {
            // 1–99% — arc with rounded tip
            drawArc(
                color      = color.copy(alpha = 0.28f),
                startAngle = -90f, sweepAngle = animSweep.value,
                useCenter  = false,
                topLeft    = Offset(half, half), size = arcSz,
                style      = Stroke(width = sw * 2.2f, cap = androidx.compose.ui.graphics.StrokeCap.Round),
            )
            // The wide faint glow is drawn first so the solid arc stays on top.
            drawArc(
                color      = color,
                startAngle = -90f, sweepAngle = animSweep.value,
                useCenter  = false,
                topLeft    = Offset(half, half), size = arcSz,
                style      = Stroke(width = sw, cap = androidx.compose.ui.graphics.StrokeCap.Round),
            )
        }
        // 0% — background ring only, nothing else
    }
}
