package com.selvavo.iqosneon.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.selvavo.iqosneon.ui.theme.LocalNeonPalette

// This file holds part of the hardware stage functions: an overlay drawn over the
// holder's touch screen, and a circular stage button with its content slot.

@Composable
private fun HolderTouchScreenOverlay(
    activeColor: Color,
    locked: Boolean,
    undocked: Boolean,
    charging: Boolean,
    ecoMode: Boolean,
    ledAlpha: Float,
    breatheAlpha: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke scales with width; a 100px wide canvas gives a 7.5px ring.
        val ledStroke = w * 0.075f
        // A radius of half the width gives fully rounded ends.
        val cornerRadius = CornerRadius(w * 0.5f, w * 0.5f)

        // The glow extends 10% of the width past each side and 6% of the height past top and
        // bottom, so it spills outside the canvas. It is drawn first so the dark body covers its
        // centre. At full ledAlpha and breatheAlpha its alpha is 0.24.
        drawRoundRect(
            color = activeColor.copy(alpha = ledAlpha * 0.24f * breatheAlpha),
            topLeft = Offset(-w * 0.10f, -h * 0.06f),
            size = Size(w * 1.20f, h * 1.12f),
            cornerRadius = CornerRadius(w * 0.6f, w * 0.6f),
        )

        drawRoundRect(
            color = Color(0xE602050B),
            topLeft = Offset(0f, 0f),
            size = size,
            cornerRadius = cornerRadius,
        )

        // Undocked uses short dashes with wide gaps (0.05w on, 0.12w off). Docked uses equal
        // 0.065w dashes and gaps.
        val innerPath = if (undocked) {
            PathEffect.dashPathEffect(floatArrayOf(w * 0.05f, w * 0.12f), 0f)
        } else {
            PathEffect.dashPathEffect(floatArrayOf(w * 0.065f, w * 0.065f), 0f)
        }
        drawRoundRect(
            color = if (undocked) Color(0xFF6B768C).copy(alpha = ledAlpha * breatheAlpha) else activeColor.copy(alpha = ledAlpha * breatheAlpha),
            topLeft = Offset(w * 0.08f, h * 0.05f),
            size = Size(w * 0.84f, h * 0.90f),
            cornerRadius = CornerRadius(w * 0.42f, w * 0.42f),
            style = Stroke(width = ledStroke, pathEffect = innerPath, cap = StrokeCap.Round),
        )

        if (locked) {
            val lockStroke = Stroke(width = w * 0.065f, cap = StrokeCap.Round)
            drawRoundRect(
                color = Color(0xFFEAE0FF).copy(alpha = ledAlpha),
                topLeft = Offset(w * 0.31f, h * 0.48f),
                size = Size(w * 0.38f, h * 0.19f),
                cornerRadius = CornerRadius(w * 0.07f, w * 0.07f),
                style = lockStroke,
            )
            // Starting at 180° and sweeping 180° draws the upper half of the oval as the lock
            // shackle above the body.
            drawArc(
                color = Color(0xFFEAE0FF).copy(alpha = ledAlpha),
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(w * 0.38f, h * 0.36f),
                size = Size(w * 0.24f, h * 0.22f),
                style = lockStroke,
            )
            // Each state returns early, so the checks set priority: locked, then undocked, then
            // charging, then eco mode, then the default segments. Reordering them changes which
            // icon wins when several flags are true.
            return@Canvas
        }

        if (undocked) {
            return@Canvas
        }

        if (charging) {
            val path = Path().apply {
                moveTo(w * 0.56f, h * 0.28f)
                lineTo(w * 0.34f, h * 0.52f)
                lineTo(w * 0.50f, h * 0.52f)
                lineTo(w * 0.44f, h * 0.72f)
                lineTo(w * 0.66f, h * 0.48f)
                lineTo(w * 0.50f, h * 0.48f)
                close()
            }
            drawPath(path = path, color = activeColor.copy(alpha = ledAlpha * breatheAlpha))
            return@Canvas
        }

        if (ecoMode) {
            // With a width of 0.13w starting at 0.435w, the bar is centred at 0.5w.
            val height = h * 0.38f
            val barWidth = w * 0.13f
            drawRoundRect(
                color = activeColor.copy(alpha = ledAlpha),
                topLeft = Offset(w * 0.435f, h * 0.31f),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth, barWidth),
            )
            return@Canvas
        }

        // This draws two columns of two segments each: white on the left at 0.30w and the active
        // colour on the right at 0.58w.
        val segmentWidth = w * 0.12f
        val segmentHeight = h * 0.16f
        val white = Color.White.copy(alpha = ledAlpha)
        val color = activeColor.copy(alpha = ledAlpha)
        drawRoundRect(white, Offset(w * 0.30f, h * 0.31f), Size(segmentWidth, segmentHeight), CornerRadius(segmentWidth, segmentWidth))
        drawRoundRect(white, Offset(w * 0.30f, h * 0.53f), Size(segmentWidth, segmentHeight), CornerRadius(segmentWidth, segmentWidth))
        drawRoundRect(color, Offset(w * 0.58f, h * 0.31f), Size(segmentWidth, segmentHeight), CornerRadius(segmentWidth, segmentWidth))
        drawRoundRect(color, Offset(w * 0.58f, h * 0.53f), Size(segmentWidth, segmentHeight), CornerRadius(segmentWidth, segmentWidth))
    }
}

@Composable
private fun StageCircleButton(
    active: Boolean,
    activeColor: Color,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val palette = LocalNeonPalette.current
    // The clip comes before clickable, so the touch indication stays inside the circle.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(if (active) activeColor.copy(alpha = 0.14f) else Color(0xA605080E))
            .border(
                width = 1.dp,
                color = if (active) activeColor.copy(alpha = 0.55f) else palette.line,
                shape = CircleShape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
