package com.selvavo.iqosneon.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvavo.iqosneon.ble.BrightnessMode
import com.selvavo.iqosneon.ble.FlexBatteryMode
import com.selvavo.iqosneon.ble.HolderDockState
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ui.main.ScanSweepDirection
import com.selvavo.iqosneon.ui.theme.DeviceEdition
import com.selvavo.iqosneon.ui.theme.LocalNeonPalette
import kotlin.math.PI

@Composable
fun HardwareStage(
    device: IqosDeviceState,
    edition: DeviceEdition,
    gyroEnabled: Boolean,
    todayPuffs: Int,
    dailyLimit: Int,
    sweepSeq: Int,
    sweepDirection: ScanSweepDirection,
    compact: Boolean,
    onToggleGyro: () -> Unit,
    onOpenEditionPicker: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalNeonPalette.current
    // An unknown lock state (null) counts as unlocked.
    val isLocked = device.locked == true
    // Undocked only counts while connected, so a stale dock state from a dropped link does not
    // ghost the holder.
    val isUndocked = device.connected && device.holderDockState == HolderDockState.UNDOCKED
    val isHolderCharging =
        device.holderDockState == HolderDockState.CHARGING && device.connected && !isLocked
    // The eco tint is suppressed while locked or undocked, so those states keep their own accent.
    val isEco = device.flexBattery == FlexBatteryMode.ECO && !isLocked && !isUndocked
    val isLowBright = device.brightness == BrightnessMode.LOW

    // The order sets priority: locked, then undocked, then charging or eco, then the default
    // primary.
    val activeColor by
        animateColorAsState(
            targetValue = when {
                isLocked -> palette.secondary
                isUndocked -> palette.warm
                isHolderCharging || isEco -> palette.mint
                else -> palette.primary
            },
            animationSpec = tween(420),
            label = "stageAccent"
        )
    val borderColor by
        animateColorAsState(
            targetValue = when {
                // Finding overrides every other border state. When simply connected, the border
                // follows the already animating activeColor at low alpha.
                device.finding -> palette.primary.copy(alpha = 0.72f)
                isLocked -> palette.secondary.copy(alpha = 0.48f)
                isUndocked -> palette.warm.copy(alpha = 0.44f)
                isHolderCharging -> palette.mint.copy(alpha = 0.55f)
                device.connected -> activeColor.copy(alpha = 0.24f)
                else -> palette.line
            },
            animationSpec = tween(420),
            label = "stageBorder"
        )

    val infinite = rememberInfiniteTransition(label = "stageMotion")
    // One linear loop covers a full turn of 0..2π radians, so the wrap from end back to start is
    // seamless.
    val phase by
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 2f * PI.toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(6400, easing = LinearEasing)
            ),
            label = "auroraPhase"
        )
    val fastPhase by
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = LinearEasing)
            ),
            label = "fastPhase"
        )
    // The holder and charger bob in opposite directions with different periods (2700 ms vs 3100
    // ms), so they drift in and out of step instead of moving together.
    val levitateHolder by
        infinite.animateFloat(
            initialValue = -5f,
            targetValue = 5f,
            animationSpec = infiniteRepeatable(
                animation = tween(2700, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "levitateHolder"
        )
    val levitateCharger by
        infinite.animateFloat(
            initialValue = 3.5f,
            targetValue = -3.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(3100, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "levitateCharger"
        )
    // A reversing 85 ms tween gives a full back-and-forth shake every 170 ms. It is only applied
    // while finding.
    val shakeVal by
        infinite.animateFloat(
            initialValue = -1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(85, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "findShake"
        )
    val breatheAlpha by
        infinite.animateFloat(
            initialValue = 0.55f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1450, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "ledBreathe"
        )

    // 扫描指示由光带在设备间掠过完成
    val beamProgress = remember { Animatable(-0.1f) }
    // This restarts on every new sweepSeq and cancels any sweep still running, which is why it
    // snaps to 0 before animating. A seq of 0 or a NONE direction leaves the beam parked at -0.1.
    // The direction is read once at launch, so changing it alone does not start a sweep.
    LaunchedEffect(sweepSeq) {
        if (sweepSeq > 0 && sweepDirection != ScanSweepDirection.NONE) {
            beamProgress.snapTo(0f)
            beamProgress.animateTo(1f, tween(860, easing = FastOutSlowInEasing))
            beamProgress.snapTo(-0.1f)
        }
    }

    var rawDragX by remember { mutableFloatStateOf(0f) }
    var rawDragY by remember { mutableFloatStateOf(0f) }
    // These are kept as state objects rather than delegates so the gyro effect can write into
    // them.
    val gyroTiltXState = remember { mutableFloatStateOf(0f) }
    val gyroTiltX by gyroTiltXState
    val gyroTiltYState = remember { mutableFloatStateOf(0f) }
    val gyroTiltY by gyroTiltYState

    // 陀螺仪倾斜仅作用于展示层（视觉微移）
    val ctx = LocalContext.current
    // This restarts whenever gyro is toggled or the context changes, and disposes the previous
    // registration.
    DisposableEffect(ctx, gyroEnabled) {
        gyroTiltEffect(gyroEnabled, ctx, gyroTiltXState, gyroTiltYState, this)
    }

    // Drag alone is capped at ±8°. The clamp applies after the gyro tilt is added, so the combined
    // tilt never exceeds ±12°.
    val rotX by
        animateFloatAsState(
            targetValue = (rawDragX + gyroTiltX).coerceIn(-12f, 12f),
            animationSpec = spring(stiffness = 200f),
            label = "rotX"
        )
    // Drag alone is capped at ±12°. The combined drag and gyro tilt is capped at ±15°.
    val rotY by
        animateFloatAsState(
            targetValue = (rawDragY + gyroTiltY).coerceIn(-15f, 15f),
            animationSpec = spring(stiffness = 200f),
            label = "rotY"
        )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0A0D15), Color(0xFF05070B))
                )
            )
            .border(1.dp, borderColor, RoundedCornerShape(26.dp))
            .pointerInput(Unit) {
                // Horizontal drag tilts around Y at 0.08° per pixel, and vertical drag tilts
                // around X at -0.06° per pixel. Dragging 100px right gives rotY +8°, and dragging
                // 100px up gives rotX +6°. Both offsets snap back to 0 on end or cancel, and the
                // spring on rotX/rotY eases the return.
                detectDragGestures(
                    onDrag = { change, dragAmount ->
                        change.consume()
                        rawDragY = (rawDragY + dragAmount.x * 0.08f).coerceIn(-12f, 12f)
                        rawDragX = (rawDragX - dragAmount.y * 0.06f).coerceIn(-8f, 8f)
                    },
                    onDragEnd = {
                        rawDragX = 0f
                        rawDragY = 0f
                    },
                    onDragCancel = {
                        rawDragX = 0f
                        rawDragY = 0f
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Declared before the Column, so the beam draws behind all stage content.
        Canvas(Modifier.matchParentSize()) {
            drawBeam(
                device,
                isLowBright,
                palette,
                isHolderCharging,
                beamProgress,
                sweepDirection,
                activeColor,
                phase,
                fastPhase,
                this
            )

        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (compact) 14.dp else 18.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xA605080E))
                        .border(1.dp, palette.line, CircleShape)
                        .padding(horizontal = 11.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.5.dp)
                            .clip(CircleShape)
                            .background(
                                if (device.connected) activeColor.copy(alpha = breatheAlpha) else palette.textMuted
                            )
                    )
                    // Branch order is the precedence: connecting, disconnected, syncing, finding,
                    // locked, undocked, charging, docked full, then plain online. RSSI is appended
                    // only when it is known.
                    val status = when {
                        device.connecting -> "正在建立蓝牙握手…"
                        !device.connected -> "等待连接 · 开盖唤醒设备"
                        device.syncing -> "正在读取硬件状态…"
                        device.finding -> "声波寻机震动中"
                        isLocked -> "硬件已锁定${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        isUndocked -> "烟杆已取出 · 使用中${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        // An unknown holder battery reads as 0%.
                        isHolderCharging -> "烟杆在仓回充中 · ${device.holderBattery ?: 0}%${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        device.holderDockState == HolderDockState.READY -> "BLE 在线 · 在仓满电${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        else -> "BLE 在线${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                    }
                    Text(status, color = palette.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    StageCircleButton(active = gyroEnabled, accentColor = palette.primary, onClick = onToggleGyro) {
                        GyroVectorIcon(if (gyroEnabled) palette.primary else palette.textSecondary, 15.dp)
                    }
                    StageCircleButton(active = false, accentColor = palette.primary, onClick = onRefresh) {
                        RefreshVectorIcon(palette.textSecondary, 14.dp)
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (compact) 12.dp else 18.dp))

            val holderHeight = if (compact) 198.dp else 264.dp
            val chargerHeight = if (compact) 210.dp else 280.dp
            // This scales RGB down (blue slightly less) and leaves alpha intact. It is created
            // once and shared by the holder and charger.
            val filter = remember {
                ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(0.62f, 0.62f, 0.66f, 1f) })
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This leaves 14dp of slack over the tallest piece, the charger.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(chargerHeight + 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.graphicsLayer {
                            rotationX = rotX
                            rotationY = rotY
                            // The camera distance scales with density, so the tilt perspective
                            // looks the same on every screen density.
                            cameraDistance = 14f * density
                        },
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The holder fades to a ghost when undocked and is slightly dimmed when
                        // disconnected.
                        val holderAlpha by
                            animateFloatAsState(
                                targetValue = if (isUndocked) 0.34f else if (device.connected) 1f else 0.88f,
                                animationSpec = tween(360),
                                label = "holderAlpha"
                            )
                        // The holder shakes up to ±3.5° and ±1.6 px.
                        val holderRot = if (device.finding) shakeVal * 3.5f else 0f
                        val holderOffX = if (device.finding) shakeVal * 1.6f else 0f

                        BoxWithConstraints(
                            modifier = Modifier
                                .height(holderHeight)
                                .aspectRatio(edition.holderAspect)
                                .graphicsLayer { holderGraphicsLayer(device, holderRot, holderOffX, levitateHolder, this) }
                        ) { holderContent(edition, isUndocked, device, isLowBright, isLocked, isHolderCharging, filter, holderAlpha, activeColor, breatheAlpha, this) }

                        // The charger shakes opposite to the holder with a smaller swing, ∓2.2°
                        // and ∓0.7 px.
                        val chargerRot = if (device.finding) -shakeVal * 2.2f else 0f
                        val chargerOffX = if (device.finding) -shakeVal * 0.7f else 0f
                        BoxWithConstraints(
                            modifier = Modifier
                                .height(chargerHeight)
                                .aspectRatio(edition.chargerAspect)
                                .graphicsLayer { chargerGraphicsLayer(device, chargerRot, chargerOffX, levitateCharger, this) }
                                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onOpenEditionPicker)
                        ) { chargerContent(edition, device, isLowBright, isLocked, filter, breatheAlpha, activeColor, this) }
                    }
                }

                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xB8080B12))
                        .border(1.dp, palette.line, CircleShape)
                        .clickable(onClick = onOpenEditionPicker)
                        .padding(horizontal = 11.dp, vertical = 4.5.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(edition.swatchStart, edition.swatchEnd)))
                            .border(0.8.dp, Color(0x59FFFFFF), CircleShape)
                    )
                    Text(edition.displayName, color = palette.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    edition.badgeLabel?.let { badge ->
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color(0x38FFC65C))
                                .border(0.7.dp, Color(0x73FFC864), CircleShape)
                                .padding(horizontal = 6.dp, vertical = 1.dp)
                        ) { Text(badge, color = Color(0xFFFFE4A3), fontSize = 9.5.sp, fontWeight = FontWeight.Bold) }
                    }
                    Text("换色 ›", color = palette.primary.copy(alpha = 0.85f), fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(modifier = Modifier.height(if (compact) 12.dp else 16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(palette.line)
            )
            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ArcGaugeItem(
                    label = "充电盒",
                    value = device.chargerBattery,
                    suffix = "%",
                    fraction = (device.chargerBattery ?: 0) / 100f,
                    color = palette.primary,
                    modifier = Modifier.weight(1f),
                    icon = { BoltVectorIcon(palette.textSecondary, 13.dp) }
                )
                // While undocked, the value and unit are hidden, a status text is shown instead,
                // and the arc is emptied.
                ArcGaugeItem(
                    label = if (isHolderCharging) "烟杆 · 回充" else "烟杆",
                    value = if (isUndocked) null else device.holderBattery,
                    suffix = if (isUndocked) "" else "%",
                    statusOverride = if (isUndocked) "已取出" else null,
                    fraction = if (isUndocked) 0f else (device.holderBattery ?: 0) / 100f,
                    color = palette.mint,
                    modifier = Modifier.weight(1f),
                    icon = { StickVectorIcon(palette.textSecondary, 16.dp) }
                )
                ArcGaugeItem(
                    label = "累计根数",
                    value = device.totalPuffs,
                    suffix = "根",
                    fraction = if (device.totalPuffs != null) (todayPuffs.toFloat() / dailyLimit.coerceAtLeast(1)).coerceIn(0.14f, 1f) else 0f,
                    color = palette.secondary,
                    modifier = Modifier.weight(1f),
                    icon = { PulseWaveVectorIcon(palette.textSecondary, 13.dp) }
                )
            }
        }
    }
}
