package com.selvavo.iqosneon.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import com.selvavo.iqosneon.ble.FlexBatteryMode
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ui.theme.DeviceEdition
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 烟杆层:按版本用 Crossfade 切换烟杆图片,并在按比例定位的触控屏区域上叠加状态覆盖层。
 */
@Composable
private fun BoxWithConstraintsScope.holderLayer(
    edition: DeviceEdition, isUndocked: Boolean, device: IqosDeviceState, isLowBright: Boolean,
    isLocked: Boolean, isHolderCharging: Boolean, lockedFilter: ColorFilter?,
    holderAlphaState: State<Float>, activeColorState: State<Color>, breatheAlphaState: State<Float>,
) {
    // ===== 烟杆本体:Crossfade 切换 =====
    Crossfade(targetState = edition, animationSpec = tween(260), label = "holderCrossfade") { ed ->
        Image(
            painter = painterResource(ed.holderRes), contentDescription = "IQOS ILUMA i PRIME ${ed.displayName} 烟杆",
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            alpha = holderAlphaState.value,
            colorFilter = if (isLocked) lockedFilter else null,
        )
    }
    // ===== 触控屏区域:按版本比例定位 =====
    val tmsLeft = maxWidth * edition.tsLeft; val tmsTop = maxHeight * edition.tsTop
    val tmsW = maxWidth * edition.tsWidth; val tmsH = maxHeight * edition.tsHeight
    // Order matters: undocked is checked first, so it gives 0.14 even when the device is
    // disconnected.
    val ledAlpha = when {
        isUndocked -> 0.14f; !device.connected -> 0.28f
        isLowBright -> 0.34f; else -> 0.95f
    }
    val ringColor = activeColorState.value
    val isEco = device.flexBattery == FlexBatteryMode.ECO
    HolderTouchScreenOverlay(
        ringColor, isLocked, isUndocked, isHolderCharging, isEco, ledAlpha, breatheAlphaState.value,
        modifier = Modifier.offset { IntOffset(tmsLeft.roundToPx(), tmsTop.roundToPx()) }.width(tmsW).height(tmsH),
    )
}

/** 充电盒层的漂浮偏移与找设备时的晃动(水平位移 + 旋转);找设备期间不漂浮。 */
private fun chargerGraphicsLayer(
    device: IqosDeviceState, chargerShakeX: Float, chargerShakeRot: Float,
    levitateCharger: State<Float>, graphicsLayer: GraphicsLayerScope,
) {
    // The offsets are multiplied by density to turn dp into pixels. During finding, float stops
    // but the shake still applies.
    graphicsLayer.translationY =
        if (device.finding) 0f else levitateCharger.value * graphicsLayer.density
    graphicsLayer.translationX = chargerShakeX * graphicsLayer.density
    graphicsLayer.rotationZ = chargerShakeRot
}

@Composable
private fun BoxWithConstraintsScope.chargerLed(
    edition: DeviceEdition, device: IqosDeviceState, isLowBright: Boolean, isLocked: Boolean,
    lockedFilter: ColorFilter?, breatheAlphaState: State<Float>, activeColorState: State<Color>,
) {
    // Uses the same 260 ms tween as the holder Crossfade, so both images switch editions together.
    Crossfade(targetState = edition, animationSpec = tween(260), label = "chargerCrossfade") { ed ->
        Image(
            painter = painterResource(ed.chargerRes), contentDescription = "IQOS ILUMA i PRIME ${ed.displayName} 充电盒",
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            alpha = if (device.connected) 1f else 0.88f, colorFilter = if (isLocked) lockedFilter else null,
        )
    }

    // 充电盒 LED 微条:用当前模式颜色着色,连接时随呼吸透明度变化。
    val ledLeft = maxWidth * 0.023f; val ledTop = maxHeight * 0.074f
    // The LED's position and size are fixed fractions of the box for every edition.
    val ledW = maxWidth * 0.035f; val ledH = maxHeight * 0.072f
    // The LED breathes only when connected and not dimmed; the other two states use a fixed alpha.
    val ledAlpha = when { !device.connected -> 0.16f; isLowBright -> 0.28f; else -> 0.85f * breatheAlphaState.value }
    Box(
        modifier = Modifier.offset { IntOffset(ledLeft.roundToPx(), ledTop.roundToPx()) }
            .width(ledW).height(ledH).clip(CircleShape).background(activeColorState.value.copy(alpha = ledAlpha)),
    )
}

/** 沿宽度方向绘制的单条极光丝带(主弦 + 余弦谐波叠加)。 */
private fun DrawScope.drawAuroraRibbon(
    w: Float, baseY: Float, amp: Float, freq: Float, phase: Float, color: Color, alpha: Float
) {
    // Assumes w > 0. Points are 10 px apart, so the last point lands on w only when w is a
    // multiple of 10.
    val path = Path(); var x = 0f; val step = 10f
    while (x <= w) {
        val nx = x / w
        val env = sin(PI * nx).toFloat()                                   // 两端收敛成尖
        // Both terms are scaled by env, which is 0 at both ends, so every ribbon starts and ends
        // at baseY. At nx = 0.5, env = 1 and y can move at most 1.45 × amp from baseY.
        val y = baseY + amp * sin(freq * nx + phase) * env + 0.45f * amp * cos(0.6f * freq * nx - 0.7f * phase) * env
        if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y); x += step
    }
    // Both ends fade to transparent, and the middle is 1.5× brighter, capped at 1. For example,
    // alpha 0.4 gives 0.6 at the centre.
    val b = Brush.horizontalGradient(0f to Color.Transparent, 0.25f to color.copy(alpha = alpha), 0.5f to color.copy(alpha = (alpha * 1.5f).coerceAtMost(1f)), 0.75f to color.copy(alpha = alpha), 1f to Color.Transparent)
    // The wide stroke is drawn first and the thin 2.4 px stroke over it, using the same path and
    // brush.
    drawPath(path, b, style = Stroke(width = 10f, cap = StrokeCap.Round))
    drawPath(path, b, style = Stroke(width = 2.4f, cap = StrokeCap.Round))
}
