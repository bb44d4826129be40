/*
 * Renders the device stage card: an animated background, a status pill with gyro and refresh
 * buttons, the holder and charger images that tilt, float and shake, an edition chip, and three
 * arc gauges. HardwareStage derives the locked, undocked, holder-charging, eco and low-brightness
 * flags from IqosDeviceState once and passes them to the drawing helpers, so every layer agrees on
 * which state wins. A single infinite transition drives all looping motion. Drag offsets and
 * sensor tilt feed two spring-animated rotation angles, applied to the device row through a
 * graphics layer. A sweep animation runs each time sweepSeq changes to a positive value, and the
 * tilt sensor listener is registered and released by a DisposableEffect keyed on the context and
 * the gyro toggle.
 */
package com.selvavo.iqosneon.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvavo.iqosneon.ble.BrightnessMode
import com.selvavo.iqosneon.ble.FlexBatteryMode
import com.selvavo.iqosneon.ble.HolderDockState
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ui.main.ScanSweepDirection
import com.selvavo.iqosneon.ui.theme.DeviceEdition
import com.selvavo.iqosneon.ui.theme.LocalNeonPalette
import com.selvavo.iqosneon.ui.theme.NeonPalette
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Everything shown comes from device and the counters passed in; the only local state is drag
 * tilt, sensor tilt and the sweep animation. Callbacks run only from clicks, never during
 * composition.
 */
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
    // locked is nullable, so an unknown lock state counts as unlocked.
    val isLocked = device.locked == true
    // Undocked only counts while connected, so a dock state that remains after a disconnect has no
    // effect.
    val isUndocked = device.connected && device.holderDockState == HolderDockState.UNDOCKED
    // Holder charging is suppressed while locked or disconnected, so the lock styling takes
    // priority.
    val isHolderCharging =
        device.holderDockState == HolderDockState.CHARGING && device.connected && !isLocked
    // Eco is also masked by lock and undock, so those states keep their own accent colours.
    val isEco = device.flexBattery == FlexBatteryMode.ECO && !isLocked && !isUndocked
    val isLowBright = device.brightness == BrightnessMode.LOW

    // Accent precedence is locked, then undocked, then holder charging or eco, then the default
    // primary. This colour also tints the ribbons, the status dot, the LEDs and the overlay, so
    // changing the order changes all of them together.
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
    // The border has its own precedence with finding first, so the find animation is highlighted
    // even while locked. The connected case reads activeColor, which is itself animating, so the
    // border follows the accent smoothly.
    val borderColor by
        animateColorAsState(
            targetValue = when {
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

    // One transition hosts all looping values, so they share a single frame clock.
    val infinite = rememberInfiniteTransition(label = "stageMotion")
    // Runs from 0 to 2π linearly and restarts; the ribbon formulas take sin and cos of this phase,
    // so the jump from 2π back to 0 is invisible.
    val phase by
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 2f * PI.toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(6400, easing = LinearEasing)
            ),
            label = "auroraPhase"
        )
    // A normalised 0..1 cycle that drawBeam turns into one pulse every 1.5 s via
    // sin(2π·fastPhase).
    val fastPhase by
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = LinearEasing)
            ),
            label = "fastPhase"
        )
    // Floating offset in dp units (multiplied by density in the graphics layer), swinging back and
    // forth between -5 and 5.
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
    // Starts at the opposite end of its range and uses a different period from the holder, so the
    // two pieces drift out of step.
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
    // An 85 ms back-and-forth swing between -1 and 1, scaled into shake angles and offsets only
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
    // LED breathing between 55% and full opacity, multiplied into several alphas below.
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
    // Keyed on sweepSeq, so each new value restarts the sweep and cancels one still in flight.
    // sweepDirection is read but is not a key, so a direction change alone starts no sweep.
    LaunchedEffect(sweepSeq) {
        // A sweepSeq of 0 must not sweep on first composition, and NONE also suppresses the sweep.
        if (sweepSeq > 0 && sweepDirection != ScanSweepDirection.NONE) {
            // Snapping to 0 first makes a restarted sweep begin from the start rather than
            // mid-way.
            beamProgress.snapTo(0f)
            beamProgress.animateTo(1f, tween(860, easing = FastOutSlowInEasing))
            // Returns to the resting value the Animatable was created with, which lies outside the
            // 0..1 range the sweep animates through.
            beamProgress.snapTo(-0.1f)
        }
    }

    // Drag tilt in degrees: X comes from vertical drag and Y from horizontal drag, and both reset
    // to 0 when the gesture ends or is cancelled.
    var rawDragX by remember { mutableFloatStateOf(0f) }
    var rawDragY by remember { mutableFloatStateOf(0f) }
    // The sensor tilt is held as MutableFloatState objects because gyroTiltEffect hands them to
    // its listener, which writes them outside composition.
    val gyroTiltXState = remember { mutableFloatStateOf(0f) }
    val gyroTiltX by gyroTiltXState
    val gyroTiltYState = remember { mutableFloatStateOf(0f) }
    val gyroTiltY by gyroTiltYState

    // 陀螺仪倾斜仅作用于展示层（视觉微移）
    val ctx = LocalContext.current
    // Keyed on gyroEnabled, so toggling disposes the previous registration before the new branch
    // runs.
    DisposableEffect(ctx, gyroEnabled) {
        gyroTiltEffect(gyroEnabled, ctx, gyroTiltXState, gyroTiltYState, this)
    }

    // Drag and sensor tilt are added before clamping, so the combined X tilt never exceeds ±12°; a
    // drag of 8° plus a sensor tilt of 6° is clamped to 12°. The spring animates toward the
    // clamped target, so the reset on release eases back instead of jumping.
    val rotX by
        animateFloatAsState(
            targetValue = (rawDragX + gyroTiltX).coerceIn(-12f, 12f),
            animationSpec = spring(stiffness = 200f),
            label = "rotX"
        )
    // Works like rotX, with a wider ±15° limit for the horizontal axis.
    val rotY by
        animateFloatAsState(
            targetValue = (rawDragY + gyroTiltY).coerceIn(-15f, 15f),
            animationSpec = spring(stiffness = 200f),
            label = "rotY"
        )

    // The drag handler covers the whole card, so dragging anywhere, including over the gauges,
    // tilts the device row.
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
                // Horizontal movement maps to Y rotation at 0.08° per pixel, clamped to ±12, and
                // vertical movement maps to X rotation at 0.06° per pixel with the sign inverted,
                // clamped to ±8. Dragging 100 px right adds 8°; dragging 50 px up adds 3° to X.
                // Consuming the change stops parent scrollers from also reacting.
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
        // The canvas fills the card behind the content, so the ribbons and the sweep sit under
        // everything else.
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

        // Content stack: the header row, the device stage with its edition chip, a divider and the
        // gauge row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (compact) 14.dp else 18.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Status pill on the left, gyro and refresh buttons on the right.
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
                    // The status dot breathes in the accent colour only while connected; otherwise
                    // it is a static muted dot.
                    Box(
                        modifier = Modifier
                            .size(6.5.dp)
                            .clip(CircleShape)
                            .background(
                                if (device.connected) activeColor.copy(alpha = breatheAlpha) else palette.textMuted
                            )
                    )
                    // Branch order sets priority: connecting first, then disconnected, syncing and
                    // finding, and only then the hardware states. Every connected hardware branch
                    // appends the RSSI in dBm when it is known, and a missing holder battery shows
                    // as 0 in the charging text.
                    val status = when {
                        device.connecting -> "正在建立蓝牙握手…"
                        !device.connected -> "等待连接 · 开盖唤醒设备"
                        device.syncing -> "正在读取硬件状态…"
                        device.finding -> "声波寻机震动中"
                        isLocked -> "硬件已锁定${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        isUndocked -> "烟杆已取出 · 使用中${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        isHolderCharging -> "烟杆在仓回充中 · ${device.holderBattery ?: 0}%${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        device.holderDockState == HolderDockState.READY -> "BLE 在线 · 在仓满电${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                        else -> "BLE 在线${if (device.rssi != null) " · ${device.rssi}dBm" else ""}"
                    }
                    Text(status, color = palette.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // While enabled, the gyro button shows the active tint and a primary-coloured
                    // icon.
                    StageCircleButton(active = gyroEnabled, activeColor = palette.primary, onClick = onToggleGyro) {
                        GyroVectorIcon(if (gyroEnabled) palette.primary else palette.textSecondary, 15.dp)
                    }
                    // Refresh is a one-shot action, so it never shows the active style.
                    StageCircleButton(active = false, activeColor = palette.primary, onClick = onRefresh) {
                        RefreshVectorIcon(palette.textSecondary, 14.dp)
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (compact) 12.dp else 18.dp))

            // Heights are fixed per layout mode; widths come from each edition's aspect ratio.
            val holderHeight = if (compact) 198.dp else 264.dp
            val chargerHeight = if (compact) 210.dp else 280.dp
            // Remembered once: it scales red and green by 0.62 and blue by 0.66 while keeping
            // alpha, and is used to darken both images when locked.
            val filter = remember {
                ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(0.62f, 0.62f, 0.66f, 1f) })
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The stage box is 14 dp taller than the charger image. The Row is bottom-aligned,
                // so the shorter holder sits on the same baseline.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(chargerHeight + 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Both devices share one 3D tilt layer, so they rotate together as one group.
                    Row(
                        modifier = Modifier.graphicsLayer {
                            rotationX = rotX
                            rotationY = rotY
                            // cameraDistance is in pixels, so it is scaled by density to keep the
                            // perspective strength the same on every screen.
                            cameraDistance = 14f * density
                        },
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // An undocked holder fades to 34% to show it is out of the charger;
                        // disconnected uses 88%, matching the charger image.
                        val holderAlpha by
                            animateFloatAsState(
                                targetValue = if (isUndocked) 0.34f else if (device.connected) 1f else 0.88f,
                                animationSpec = tween(360),
                                label = "holderAlpha"
                            )
                        // Shake values are zero outside finding, so the graphics layer leaves the
                        // holder upright.
                        val holderRot = if (device.finding) shakeVal * 3.5f else 0f
                        val holderOffX = if (device.finding) shakeVal * 1.6f else 0f

                        // BoxWithConstraints exposes the measured size, so holderContent can place
                        // the touch screen overlay as fractions of it.
                        BoxWithConstraints(
                            modifier = Modifier
                                .height(holderHeight)
                                .aspectRatio(edition.holderAspect)
                                .graphicsLayer { holderGraphicsLayer(device, holderRot, holderOffX, levitateHolder, this) }
                        ) { holderContent(edition, isUndocked, device, isLowBright, isLocked, isHolderCharging, filter, holderAlpha, activeColor, breatheAlpha, this) }

                        // These are negated and smaller than the holder's values, so the charger
                        // shakes the opposite way with less travel.
                        val chargerRot = if (device.finding) -shakeVal * 2.2f else 0f
                        val chargerOffX = if (device.finding) -shakeVal * 0.7f else 0f
                        // Tapping the charger image opens the edition picker without a ripple.
                        BoxWithConstraints(
                            modifier = Modifier
                                .height(chargerHeight)
                                .aspectRatio(edition.chargerAspect)
                                .graphicsLayer { chargerGraphicsLayer(device, chargerRot, chargerOffX, levitateCharger, this) }
                                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onOpenEditionPicker)
                        ) { chargerContent(edition, device, isLowBright, isLocked, filter, breatheAlpha, activeColor, this) }
                    }
                }

                // Edition chip: swatch, name, optional badge and a change prompt; tapping anywhere
                // on the chip opens the picker.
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
                    // The badge is shown only for editions that define a label.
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
            // A 1 dp divider between the stage and the gauges.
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
                // A null charger battery shows as -- with an empty arc, since progress falls back
                // to 0.
                ArcGaugeItem(
                    label = "充电盒",
                    value = device.chargerBattery,
                    unit = "%",
                    progress = (device.chargerBattery ?: 0) / 100f,
                    color = palette.primary,
                    modifier = Modifier.weight(1f),
                    icon = { BoltVectorIcon(palette.textSecondary, 13.dp) }
                )
                // When undocked, the battery value is dropped, the unit is removed and the
                // override text is shown over an empty arc.
                ArcGaugeItem(
                    label = if (isHolderCharging) "烟杆 · 回充" else "烟杆",
                    value = if (isUndocked) null else device.holderBattery,
                    unit = if (isUndocked) "" else "%",
                    overrideText = if (isUndocked) "已取出" else null,
                    progress = if (isUndocked) 0f else (device.holderBattery ?: 0) / 100f,
                    color = palette.mint,
                    modifier = Modifier.weight(1f),
                    icon = { StickVectorIcon(palette.textSecondary, 16.dp) }
                )
                // The number is the total count, but the arc shows today's share of the daily
                // limit, clamped to 0.14..1 so a known count always draws a visible arc. 5 of 20
                // gives 0.25 (90°), 0 of 20 gives 0.14 (about 50°), and 30 of 20 fills the ring. A
                // limit of 0 is treated as 1, so there is no division by zero.
                ArcGaugeItem(
                    label = "累计根数",
                    value = device.totalPuffs,
                    unit = "根",
                    progress = if (device.totalPuffs != null) (todayPuffs.toFloat() / dailyLimit.coerceAtLeast(1)).coerceIn(0.14f, 1f) else 0f,
                    color = palette.secondary,
                    modifier = Modifier.weight(1f),
                    icon = { PulseWaveVectorIcon(palette.textSecondary, 13.dp) }
                )
            }
        }
    }
}

/**
 * 烟杆层:按版本用 Crossfade 切换烟杆图片,并在按比例定位的触控屏区域上叠加状态覆盖层。
 */
@Composable
private fun holderContent(
    edition: DeviceEdition, isUndocked: Boolean, device: IqosDeviceState, isLowBright: Boolean,
    isLocked: Boolean, isHolderCharging: Boolean, lockedFilter: ColorFilter?,
    holderAlpha: Float, activeColor: Color, breatheAlpha: Float, scope: BoxWithConstraintsScope,
) {
    // ===== 烟杆本体:Crossfade 切换 =====
    Crossfade(targetState = edition, animationSpec = tween(260), label = "holderCrossfade") { ed ->
        Image(
            painter = painterResource(ed.holderRes), contentDescription = "IQOS ILUMA i PRIME ${ed.displayName} 烟杆",
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            alpha = holderAlpha,
            colorFilter = if (isLocked) lockedFilter else null,
        )
    }
    // ===== 触控屏区域:按版本比例定位 =====
    val tmsLeft = scope.maxWidth * edition.tsLeft; val tmsTop = scope.maxHeight * edition.tsTop
    // Width and height are fractions of the holder box too, so the overlay scales with the image
    // at any height; a tsWidth of 0.5 on an 80 dp wide box gives 40 dp.
    val tmsW = scope.maxWidth * edition.tsWidth; val tmsH = scope.maxHeight * edition.tsHeight
    // Overlay brightness: undocked is dimmest, then disconnected, then low brightness, and near
    // full for normal operation.
    val ledAlpha = when {
        isUndocked -> 0.14f; !device.connected -> 0.28f
        isLowBright -> 0.34f; else -> 0.95f
    }
    // Lock and undock do not mask eco here; the overlay returns early for those states, so eco is
    // not drawn then.
    val isEco = device.flexBattery == FlexBatteryMode.ECO
    // The lambda form of offset applies the position at placement, rounded to whole pixels.
    HolderTouchScreenOverlay(
        activeColor, isLocked, isUndocked, isHolderCharging, isEco, ledAlpha, breatheAlpha,
        modifier = Modifier.offset { IntOffset(tmsLeft.roundToPx(), tmsTop.roundToPx()) }.width(tmsW).height(tmsH),
    )
}

/** 烟杆层的漂浮偏移与找设备时的晃动:与充电盒同一做法。 */
private fun holderGraphicsLayer(
    device: IqosDeviceState, holderShakeRot: Float, holderShakeX: Float,
    levitateHolder: Float, graphicsLayer: GraphicsLayerScope,
) = chargerGraphicsLayer(device, holderShakeRot, holderShakeX, levitateHolder, graphicsLayer)

/** 充电盒层的漂浮偏移与找设备时的晃动(水平位移 + 旋转);找设备期间不漂浮。 */
private fun chargerGraphicsLayer(
    device: IqosDeviceState, chargerShakeRot: Float, chargerShakeX: Float,
    levitateCharger: Float, graphicsLayer: GraphicsLayerScope,
) {
    // There is no floating while finding, so the shake plays against a still position; levitate
    // and shake values are dp units converted with density.
    graphicsLayer.translationY =
        if (device.finding) 0f else levitateCharger * graphicsLayer.density
    graphicsLayer.translationX = chargerShakeX * graphicsLayer.density
    // Rotation is in degrees around the layer centre.
    graphicsLayer.rotationZ = chargerShakeRot
}

/**
 * Charger layer: crossfades the image when the edition changes and draws a small LED strip at
 * fixed fractions of the box.
 */
@Composable
private fun chargerContent(
    edition: DeviceEdition, device: IqosDeviceState, isLowBright: Boolean, isLocked: Boolean,
    lockedFilter: ColorFilter?, breatheAlpha: Float, activeColor: Color, scope: BoxWithConstraintsScope,
) {
    // Crossfade keeps the old edition's image visible while the new one fades in over 260 ms.
    Crossfade(targetState = edition, animationSpec = tween(260), label = "chargerCrossfade") { ed ->
        Image(
            painter = painterResource(ed.chargerRes), contentDescription = "IQOS ILUMA i PRIME ${ed.displayName} 充电盒",
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            alpha = if (device.connected) 1f else 0.88f, colorFilter = if (isLocked) lockedFilter else null,
        )
    }

    // 充电盒 LED 微条:用当前模式颜色着色,连接时随呼吸透明度变化。
    val ledLeft = scope.maxWidth * 0.023f; val ledTop = scope.maxHeight * 0.074f
    // The LED sits 2.3% from the left and 7.4% from the top, sized 3.5% by 7.2% of the box, the
    // same for every edition.
    val ledW = scope.maxWidth * 0.035f; val ledH = scope.maxHeight * 0.072f
    // Only the connected, normal-brightness case breathes: 0.85 × breatheAlpha ranges from about
    // 0.47 to 0.85.
    val ledAlpha = when { !device.connected -> 0.16f; isLowBright -> 0.28f; else -> 0.85f * breatheAlpha }
    // Clipping a tall, narrow box to CircleShape gives a pill-shaped strip.
    Box(
        modifier = Modifier.offset { IntOffset(ledLeft.roundToPx(), ledTop.roundToPx()) }
            .width(ledW).height(ledH).clip(CircleShape).background(activeColor.copy(alpha = ledAlpha)),
    )
}

/** 沿宽度方向绘制的单条极光丝带(主弦 + 余弦谐波叠加)。 */
private fun DrawScope.drawAuroraRibbon(
    w: Float, baseY: Float, amp: Float, freq: Float, phase: Float, color: Color, alpha: Float
) {
    val path = Path(); var x = 0f; val step = 10f
    while (x <= w) {
        val nx = x / w
        val env = sin(PI * nx).toFloat()                                   // 两端收敛成尖
        // A main sine at the given frequency, plus a cosine at 0.6× the frequency and 45% of the
        // amplitude moving against the phase, both scaled by the envelope. At nx = 0.5 the
        // envelope is 1, and y can reach baseY ± 1.45·amp.
        val y = baseY + amp * sin(freq * nx + phase) * env + 0.45f * amp * cos(0.6f * freq * nx - 0.7f * phase) * env
        // The first sample starts the path and every later one extends it, one point per 10 px.
        if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y); x += step
    }
    // Alpha peaks in the middle at 1.5× the requested value, capped at 1, and fades to transparent
    // at both ends; alpha 0.3 gives 0.3 at the quarter points and 0.45 at the centre.
    val b = Brush.horizontalGradient(0f to Color.Transparent, 0.25f to color.copy(alpha = alpha), 0.5f to color.copy(alpha = (alpha * 1.5f).coerceAtMost(1f)), 0.75f to color.copy(alpha = alpha), 1f to Color.Transparent)
    // The same path and brush are drawn twice: a wide 10 px stroke as glow and a thin 2.4 px
    // stroke as a brighter core.
    drawPath(path, b, style = Stroke(width = 10f, cap = StrokeCap.Round))
    drawPath(path, b, style = Stroke(width = 2.4f, cap = StrokeCap.Round))
}

/** 舞台背景:两条极光丝带,以及 beamProgress 在 0..1 内时按方向掠过的扫描光带。 */
private fun drawBeam(
    device: IqosDeviceState, isLowBright: Boolean, palette: NeonPalette, isHolderCharging: Boolean,
    beamProgress: Animatable<Float, AnimationVector1D>, sweepDirection: ScanSweepDirection,
    activeColor: Color, phase: Float, fastPhase: Float, drawScope: DrawScope,
) = with(drawScope) {
    val w = size.width
    val h = size.height
    // The ribbons dim while disconnected or in low brightness, and pulse with fastPhase while
    // the holder charges.
    val dim = when { !device.connected -> 0.35f; isLowBright -> 0.45f; else -> 1f }
    // While the holder charges, the pulse swings between 0.5 and 1.0 once per fastPhase cycle;
    // otherwise it stays at 1.
    val pulse = if (isHolderCharging) 0.75f + 0.25f * sin(2f * PI.toFloat() * fastPhase) else 1f
    // Front ribbon at 40% height in the accent colour with a base alpha of 0.30; disconnected
    // gives 0.35 × 0.30 = 0.105.
    drawAuroraRibbon(w, h * 0.40f, h * 0.035f, 9f, phase, activeColor, dim * pulse * 0.30f)
    // The second ribbon runs the phase backwards at a lower frequency, sits slightly lower, and
    // switches to mint while the holder charges.
    drawAuroraRibbon(w, h * 0.46f, h * 0.028f, 6f, -phase, if (isHolderCharging) palette.mint else palette.secondary, dim * pulse * 0.20f)

    // Reading beamProgress.value inside the draw lambda makes the canvas redraw as the Animatable
    // advances.
    drawSweepBeam(beamProgress.value, sweepDirection, palette)
}

// An overlay drawn over the holder's touch screen, and a circular stage button with its content
// slot.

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
        // Stroke width and corner radii are fractions of the overlay width, so the glyphs scale
        // with each edition's touch screen size.
        val ledStroke = w * 0.075f
        // A corner radius of half the width makes the short ends fully round.
        val cornerRadius = CornerRadius(w * 0.5f, w * 0.5f)

        // Halo that reaches 10% past each side and 6% past the top and bottom, at 24% of the LED
        // alpha, breathing.
        drawRoundRect(
            color = activeColor.copy(alpha = ledAlpha * 0.24f * breatheAlpha),
            topLeft = Offset(-w * 0.10f, -h * 0.06f),
            size = Size(w * 1.20f, h * 1.12f),
            cornerRadius = CornerRadius(w * 0.6f, w * 0.6f),
        )

        // Dark fill over the image's screen area, so the glyphs are drawn on a uniform background.
        drawRoundRect(
            color = Color(0xE602050B),
            topLeft = Offset(0f, 0f),
            size = size,
            cornerRadius = cornerRadius,
        )

        // Undocked uses sparse dashes (0.05 on, 0.12 off) for a broken ring; otherwise dashes and
        // gaps are equal.
        val innerPath = if (undocked) {
            PathEffect.dashPathEffect(floatArrayOf(w * 0.05f, w * 0.12f), 0f)
        } else {
            PathEffect.dashPathEffect(floatArrayOf(w * 0.065f, w * 0.065f), 0f)
        }
        // The ring is grey when undocked and the accent colour otherwise, and it breathes in every
        // state.
        drawRoundRect(
            color = if (undocked) Color(0xFF6B768C).copy(alpha = ledAlpha * breatheAlpha) else activeColor.copy(alpha = ledAlpha * breatheAlpha),
            topLeft = Offset(w * 0.08f, h * 0.05f),
            size = Size(w * 0.84f, h * 0.90f),
            cornerRadius = CornerRadius(w * 0.42f, w * 0.42f),
            style = Stroke(width = ledStroke, pathEffect = innerPath, cap = StrokeCap.Round),
        )

        // Only one glyph is drawn, in this order: lock; nothing for undocked; then the charging
        // bolt, the eco bar, or the default segments.
        if (locked) {
            // Lock glyph: a rounded body in the lower half and a shackle arc starting at 180° and
            // sweeping 180° over the top, without breathing.
            val lockStroke = Stroke(width = w * 0.065f, cap = StrokeCap.Round)
            drawRoundRect(
                color = Color(0xFFEAE0FF).copy(alpha = ledAlpha),
                topLeft = Offset(w * 0.31f, h * 0.48f),
                size = Size(w * 0.38f, h * 0.19f),
                cornerRadius = CornerRadius(w * 0.07f, w * 0.07f),
                style = lockStroke,
            )
            drawArc(
                color = Color(0xFFEAE0FF).copy(alpha = ledAlpha),
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(w * 0.38f, h * 0.36f),
                size = Size(w * 0.24f, h * 0.22f),
                style = lockStroke,
            )
            // Returning here skips the charging, eco and default glyphs.
            return@Canvas
        }

        // Undocked shows only the halo and the dashed ring.
        if (undocked) {
            return@Canvas
        }

        if (charging) {
            // Lightning bolt outline traced through six points around the centre.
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

        // Eco shows a single centred vertical pill.
        if (ecoMode) {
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

        // Default: a two-by-two grid of fully rounded segments, the left column white and the
        // right column in the accent colour.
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

/**
 * A 32 dp circular button; when active, the background and border are tinted with activeColor,
 * otherwise it uses the neutral pill styling.
 */
@Composable
private fun StageCircleButton(
    active: Boolean,
    activeColor: Color,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val palette = LocalNeonPalette.current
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
    // Kept as a State rather than a delegated value, so it can be passed to drawArcGauge and read
    // only while drawing. progress is clamped before scaling, so 0.5 gives 180°.
    val animSweep = animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f) * 360f,
        animationSpec = tween(750, easing = FastOutSlowInEasing),
        label = "arcSweep"
    )
    // A null value animates toward 0 but is shown as -- below.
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
                drawArcGauge(color, animSweep)
            }
            // The icon is layered on top of the arc in the same 40 dp box.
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
                // overrideText wins and is drawn smaller; otherwise the animated number is shown,
                // or -- for null.
                Text(
                    text       = overrideText ?: if (value != null) "$animVal" else "--",
                    color      = palette.textPrimary,
                    fontSize   = if (overrideText != null) 13.5.sp else 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The unit is hidden for override text and for an empty unit string.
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

// Draws the arc gauge on a canvas.

private fun DrawScope.drawArcGauge(
    color: Color,
    animSweep: State<Float>,
) {
    // A 3 dp stroke; the radius subtracts the stroke so the ring stays inside the box.
    val sw     = 3.dp.toPx()
    val half   = sw / 2f
    val r      = (size.minDimension - sw) / 2f
    val cx     = size.width  / 2f
    val cy     = size.height / 2f
    // Arc bounds are inset by half the stroke on each side, matching the circle radius on a square
    // canvas.
    val arcSz  = Size(size.width - sw, size.height - sw)

    // Always: dim background ring
    drawCircle(
        color  = Color(0x16FFFFFF),
        radius = r, center = Offset(cx, cy),
        style  = Stroke(width = sw),
    )

    // From 359° up, a closed circle is drawn instead of an arc, because a near-full arc with round
    // caps would overlap itself at the top.
    when {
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
        // Sweeps up to 0.5° fall through, so no lone round-cap dot appears at the top.
        animSweep.value > 0.5f -> {
            // 1–99% — arc with rounded tip
            drawArc(
                color      = color.copy(alpha = 0.28f),
                startAngle = -90f, sweepAngle = animSweep.value,
                useCenter  = false,
                topLeft    = Offset(half, half), size = arcSz,
                style      = Stroke(width = sw * 2.2f, cap = StrokeCap.Round),
            )
            // Both arcs start at -90° (12 o'clock) and grow clockwise; the wider translucent arc
            // forms the glow.
            drawArc(
                color      = color,
                startAngle = -90f, sweepAngle = animSweep.value,
                useCenter  = false,
                topLeft    = Offset(half, half), size = arcSz,
                style      = Stroke(width = sw, cap = StrokeCap.Round),
            )
        }
        // 0% — background ring only, nothing else
    }
}

/**
 * 陀螺仪倾斜:开启时在重力传感器(没有则用加速度计)上注册监听,释放时注销;关闭时倾斜归零,
 * 不注册任何监听。
 */
internal fun gyroTiltEffect(
    enabled: Boolean, ctx: Context, gyroTiltXState: MutableFloatState, gyroTiltYState: MutableFloatState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Disabled path: zero both tilts so rotX and rotY spring back to the drag-only values, and
    // register nothing.
    if (!enabled) {
        gyroTiltXState.floatValue = 0f
        gyroTiltYState.floatValue = 0f
        return HardwareStageDisposeNoop()
    }
    // as? yields null when the service is not a SensorManager, and then no sensor is looked up.
    val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    // The gravity sensor is preferred; the accelerometer is used only when no gravity sensor
    // exists.
    val sensor = sm?.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    // The listener takes the Y state before the X state.
    val listener = HardwareStageGyroListener(gyroTiltYState, gyroTiltXState)
    // Registers only when both the service and a sensor exist; SENSOR_DELAY_GAME delivers updates
    // at a rate suited to UI motion.
    if (sm != null && sensor != null) sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
    // The DisposableEffect calls the returned result on dispose: when the gyro is toggled, when
    // the context changes, or when the stage leaves composition.
    return HardwareStageDisposeUnregister(sm, listener)
}

// Placeholder icons: one solid shape each in the given colour.

@Composable
private fun GyroVectorIcon(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) { drawCircle(color) }
}

@Composable
private fun RefreshVectorIcon(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) { drawRect(color) }
}

@Composable
private fun BoltVectorIcon(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Triangle with its apex at the top centre.
        drawPath(Path().apply { moveTo(w / 2f, 0f); lineTo(w, h); lineTo(0f, h); close() }, color)
    }
}

@Composable
private fun StickVectorIcon(color: Color, size: Dp) {
    // Vertical bar, 30% of the width, centred horizontally.
    Canvas(Modifier.size(size)) { drawRect(color, Offset(this.size.width * 0.35f, 0f), Size(this.size.width * 0.3f, this.size.height)) }
}

@Composable
private fun PulseWaveVectorIcon(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Diamond through the midpoints of the four edges.
        drawPath(Path().apply { moveTo(w / 2f, 0f); lineTo(w, h / 2f); lineTo(w / 2f, h); lineTo(0f, h / 2f); close() }, color)
    }
}
