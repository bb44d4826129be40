/*
 * Draws an animated stage for one IqosDeviceState. It is a rounded gradient box tilted slightly by
 * the phone's gravity sensor, holding a canvas of halo, ribbons and status effects, the holder
 * image that takes taps and drags, and battery and status text at the bottom. One
 * InfiniteTransition supplies the looping values, and the device flags pick which canvas layers
 * draw and which accent colour applies. The combinedClickable gestures on the holder image are the
 * only calls to onCommand. Drag offsets, gyro tilt and the sweep beam stay in local state.
 */
package com.selvavo.iqosneon.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvavo.iqosneon.R
import com.selvavo.iqosneon.ble.DeviceType
import com.selvavo.iqosneon.ble.FlexBatteryMode
import com.selvavo.iqosneon.ble.HolderDockState
import com.selvavo.iqosneon.ble.IqosCommand
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ble.PuffVector
import com.selvavo.iqosneon.ui.main.ScanSweepDirection
import com.selvavo.iqosneon.ui.theme.LocalNeonPalette
import com.selvavo.iqosneon.ui.theme.NeonPalette
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The layers follow the Box child order. The gesture handlers report through onCommand, and every
 * command is sent with a default PuffVector().
 */
@Composable
fun HardwareStage(
    modifier: Modifier = Modifier,
    device: IqosDeviceState,
    dragEnabled: Boolean,
    isLowBright: Boolean,
    onCommand: (IqosCommand, PuffVector) -> Unit,
) {
    // All looping values below share this one transition, so they keep running for as long as the
    // stage is composed.
    val infinite = rememberInfiniteTransition(label = "hardware")
    val palette = LocalNeonPalette.current
    // Accent changes fade over 850 ms rather than switching at once. deviceActiveColor decides the
    // target.
    val activeColor by animateColorAsState(deviceActiveColor(device), animationSpec = tween(850), label = "deviceColor")
    val borderColor by animateColorAsState(deviceBorderColor(device), animationSpec = tween(850), label = "borderColor")
    // Drives the aurora ribbons. Each leg takes 980 ms while connected and 2200 ms otherwise, and
    // Reverse makes it run 0→1→0.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = InfiniteRepeatableSpec(tween(if (device.connected) 980 else 2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "phase",
    )
    // Charging is checked first, so a charging device that is also finding uses 520 ms, not 680
    // ms. The connecting arc, the bridge orbs and the finding rings all read this value.
    val fastPhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = InfiniteRepeatableSpec(tween(if (device.isCharging) 520 else if (device.finding || device.connecting) 680 else 1400), RepeatMode.Reverse),
        label = "fastPhase",
    )
    // A negative target means the holder bobs upward by up to 9 dp (converted at 396) and settles
    // back, over 3.6 s each way.
    val levitateHolder by infinite.animateFloat(
        initialValue = 0f,
        targetValue = -9f,
        animationSpec = InfiniteRepeatableSpec(tween(3600, easing = LinearEasing), RepeatMode.Reverse),
        label = "holderLevitate",
    )
    val levitateCharger by infinite.animateFloat(
        initialValue = 0f,
        targetValue = -5f,
        animationSpec = InfiniteRepeatableSpec(tween(4400, easing = LinearEasing), RepeatMode.Reverse),
        label = "chargerLevitate",
    )
    // A fast -1..1 oscillation, 150 ms per leg. It is scaled into a sideways shake and a rotation
    // only while finding (189–190).
    val shakeVal by infinite.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = InfiniteRepeatableSpec(tween(150, easing = LinearEasing), RepeatMode.Reverse),
        label = "shake",
    )
    // Both ends depend on connection. A connected device breathes between 0.12 and 0.28, a
    // disconnected one between 0.06 and 0.11. It becomes the holder's opacity while finding.
    val breatheAlpha by infinite.animateFloat(
        initialValue = if (device.connected) 0.12f else 0.06f,
        targetValue = if (device.connected) 0.28f else 0.11f,
        animationSpec = InfiniteRepeatableSpec(tween(2200, easing = LinearOutSlowInEasing), RepeatMode.Reverse),
        label = "breatheAlpha",
    )

    // A charging device of type OTHER counts as plain charging. It gets the bar at 495 rather than
    // the bridge, badge and chip.
    val isHolderCharging = device.isCharging && device.deviceType != DeviceType.OTHER

    // The beam starts at -1, outside the 0..1 window that drawSweepBeam draws, so nothing shows
    // until a sweep runs. Each run goes from -1 to 2, so part of its time on both sides is
    // invisible.
    val beamProgress = remember { Animatable(-1f) }
    var sweepDirection by remember { mutableStateOf(ScanSweepDirection.UP_WAKE) }
    // Holds the last down counter already handled. Without it, a restart caused by the other two
    // keys would replay the down sweep.
    var lastSweepDownEvent by remember { mutableIntStateOf(0) }
    // Any change to the three event counters restarts this effect and cancels a sweep still in
    // flight. The down sweep runs when scanSweepDownEvent has changed, else the up sweep.
    LaunchedEffect(device.scanEvent, device.scanSweepUpEvent, device.scanSweepDownEvent) {
        if (device.scanSweepDownEvent != lastSweepDownEvent) {
            lastSweepDownEvent = device.scanSweepDownEvent
            sweepDirection = ScanSweepDirection.DOWN_LOCK
            // Snapping to -1 first makes an interrupted sweep restart from its hidden start, not
            // carry on from where it stopped.
            beamProgress.snapTo(-1f)
            beamProgress.animateTo(2f, tween(1700, easing = FastOutSlowInEasing))
        } else if (device.scanEvent > 0 || device.scanSweepUpEvent > 0) {
            // The up sweep runs at about a third of the down sweep's duration, 520 ms against 1700
            // ms.
            sweepDirection = ScanSweepDirection.UP_WAKE
            beamProgress.snapTo(-1f)
            beamProgress.animateTo(2f, tween(520, easing = FastOutSlowInEasing))
        }
    }

    // These are raw finger offsets in pixels. They reset to 0 on drag start, end and cancel.
    var rawDragX by remember { mutableFloatStateOf(0f) }
    var rawDragY by remember { mutableFloatStateOf(0f) }

    // A low-bouncy spring chases the raw offset, so on release the holder trail springs back to 0
    // with a slight overshoot.
    val animatedDragX by animateFloatAsState(
        targetValue = rawDragX,
        animationSpec = spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow),
        label = "animatedDragX"
    )
    val animatedDragY by animateFloatAsState(
        targetValue = rawDragY,
        animationSpec = spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow),
        label = "animatedDragY"
    )

    val holderShakeX = if (device.finding) shakeVal * 8f else 0f
    val holderShakeRot = if (device.finding) shakeVal * 5f else 0f
    // The first matching case wins, so a charging holder stays fully opaque even while finding.
    // While finding, the default spring chases breatheAlpha, which itself keeps moving, so the
    // opacity pulses with a slight lag.
    val holderAlpha by animateFloatAsState(
        targetValue = when {
            isHolderCharging -> 1f
            device.finding -> breatheAlpha
            device.connected -> if (isLowBright) 0.82f else 1f
            else -> 0.42f
        },
    )

    var gyroTiltX by remember { mutableFloatStateOf(0f) }
    var gyroTiltY by remember { mutableFloatStateOf(0f) }
    // Tilt is off during drag mode and while finding, so it never adds to the drag or the shake
    // motion.
    val gyroEnabled = device.connected && !dragEnabled && !device.finding
    val ctx = LocalContext.current
    // Keyed on gyroEnabled, so the listener comes and goes with that flag. The off branch zeroes
    // the tilt, so every new registration starts from a level stage.
    DisposableEffect(gyroEnabled) {
        if (!gyroEnabled) {
            gyroTiltX = 0f
            gyroTiltY = 0f
            return@DisposableEffect onDispose { }
        }
        // Gravity is tried first and the raw accelerometer is the fallback. If the service or both
        // sensors are missing, no listener is registered and the tilt stays at zero.
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // These baselines are local to one run of the effect. Each time tilt is re-enabled, the
        // first new reading becomes the neutral pose.
        var baseX = 0f
        var baseY = 0f
        var ready = false
        val listener = object : SensorEventListener {
            // Tilt is measured against the first reading and smoothed
            override fun onSensorChanged(event: SensorEvent) {
                // Each axis is turned into an angle against the z component with atan2. For
                // example, ax 0 and az 9.8 give 0 rad.
                val ax = event.values[0]; val ay = event.values[1]; val az = event.values[2]
                val rawX = atan2(ax, az)
                val rawY = atan2(ay, az)
                // The very first reading sets the base, so its dx and dy are both 0.
                if (!ready) { baseX = rawX; baseY = rawY; ready = true }
                val dx = (rawX - baseX).coerceIn(-0.35f, 0.35f)
                val dy = (rawY - baseY).coerceIn(-0.35f, 0.35f)
                // An exponential average with weight 0.2 for each new reading. If dx holds at
                // 0.35, the tilt goes 0 → 0.07 → 0.126 and only approaches 0.35 over many events.
                gyroTiltX = (gyroTiltX * 0.80f + dx * 0.20f)
                gyroTiltY = (gyroTiltY * 0.80f + dy * 0.20f)
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (sm != null && sensor != null) sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        // Runs when gyroEnabled flips or the stage leaves composition. A stale listener never
        // keeps writing tilt.
        onDispose { sm?.unregisterListener(listener) }
    }

    // Tilt Y feeds rotationX and tilt X feeds rotationY. The value swings between 0 and the scaled
    // tilt rather than holding it. With tilt kept within ±0.35 rad, the result is at most
    // ±0.035 rad, about ±2°, turned into the degrees that graphicsLayer takes.
    val stageRotX by infinite.animateFloat(
        initialValue = 0f,
        targetValue = if (gyroEnabled) (gyroTiltY * 0.1f).coerceIn(-0.045f, 0.045f) * (180f / PI.toFloat()) else 0f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
        label = "stageRotX",
    )
    // The period differs from stageRotX (1400 against 1200 ms), so the two axes drift out of step.
    val stageRotY by infinite.animateFloat(
        initialValue = 0f,
        targetValue = if (gyroEnabled) (gyroTiltX * 0.1f).coerceIn(-0.045f, 0.045f) * (180f / PI.toFloat()) else 0f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),
        label = "stageRotY",
    )

    // The clip keeps the particles, the beam and the tilted content inside the rounded 8 dp
    // corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .graphicsLayer {
                rotationX = stageRotX
                rotationY = stageRotY
                // cameraDistance is measured in pixels, so scaling it by density keeps the 3D
                // perspective of the tilt the same across screen densities.
                cameraDistance = 12f * density
            }
            .background(
                Brush.linearGradient(
                    listOf(
                        activeColor.copy(alpha = 0.18f),
                        Color(0x7315174E),
                        Color(0x77040915),
                    ),
                ),
            )
            .border(1.2.dp, borderColor.copy(alpha = 0.36f), RoundedCornerShape(8.dp)),
    ) {
        // Passing active = true means the dot field is always drawn, under everything else in the
        // box.
        NeonParticleField(active = true, light = false)
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w * 0.5f
            val cy = h * 0.45f
            // Being disconnected takes precedence over low brightness. The halo reaches 0.17 only
            // when connected at normal brightness.
            val haloAlpha = if (!device.connected) 0.08f else if (isLowBright) 0.09f else 0.17f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(activeColor.copy(alpha = haloAlpha), Color.Transparent),
                    center = Offset(cx, cy),
                    radius = max(w, h) * 0.48f,
                ),
                radius = max(w, h) * 0.48f,
                center = Offset(cx, cy),
            )
            // The same dimming order is used for the ribbons. For example, low brightness gives
            // 0.45 × 0.34 ≈ 0.15 alpha for the first ribbon.
            val ribbonDim = when {
                !device.connected -> 0.35f
                isLowBright -> 0.45f
                else -> 1f
            }
            // The two ribbons sit 4% of the height apart. The second runs its phase backwards at
            // 0.85 speed, so the waves slide past each other.
            drawAuroraRibbon(w, h * 0.48f, 16f, 4.2f, phase, activeColor, ribbonDim * 0.34f)
            drawAuroraRibbon(w, h * 0.52f, 13f, 3.1f, -phase * 0.85f, palette.secondary, ribbonDim * 0.22f)
            // A floor glow under the holder. The oval spans 68% of the width and 9% of the height,
            // starting at 68% of the height.
            drawOval(
                brush = Brush.radialGradient(
                    listOf(activeColor.copy(alpha = if (device.connected) 0.36f else 0.15f), Color.Transparent),
                    center = Offset(cx, h * 0.72f),
                    radius = w * 0.36f,
                ),
                topLeft = Offset(cx - w * 0.34f, h * 0.68f),
                size = Size(w * 0.68f, h * 0.09f),
            )
            // Draws two faint rings and a 78° arc around the stage centre while a connection is
            // being made.
            if (device.connecting) {
                val rad = min(w, h) * 0.32f
                drawCircle(
                    color = palette.primary.copy(alpha = 0.14f),
                    radius = rad,
                    center = Offset(cx, cy),
                    style = Stroke(1.5f),
                )
                drawCircle(
                    color = palette.primary.copy(alpha = 0.09f),
                    radius = rad * 0.68f,
                    center = Offset(cx, cy),
                    style = Stroke(1.2f),
                )
                // fastPhase reverses, so the arc swings from 0° to 360° and back rather than
                // spinning in one direction.
                rotate(degrees = fastPhase * 360f, pivot = Offset(cx, cy)) {
                    drawArc(
                        color = palette.primary.copy(alpha = 0.78f),
                        startAngle = 0f,
                        sweepAngle = 78f,
                        useCenter = false,
                        topLeft = Offset(cx - rad, cy - rad),
                        size = Size(rad * 2f, 2f * rad),
                        style = Stroke(3.2f, cap = StrokeCap.Round),
                    )
                }
            }
            if (isHolderCharging) {
                // The bridge runs from right of centre (+14% of width) to left of centre (-16%),
                // just below the holder centre.
                val startX = cx + w * 0.14f
                val endX = cx - w * 0.16f
                val bridgeY = cy + h * 0.04f
                drawLine(
                    brush = Brush.horizontalGradient(
                        listOf(
                            palette.mint.copy(alpha = 0.08f),
                            palette.mint.copy(alpha = 0.45f),
                            palette.primary.copy(alpha = 0.12f),
                        ),
                        startX = endX,
                        endX = startX,
                    ),
                    start = Offset(startX, bridgeY),
                    end = Offset(endX, bridgeY),
                    strokeWidth = 3f,
                    cap = StrokeCap.Round,
                )
                // Energy orbs hopping along the bridge
                for (i in 0 until 4) {
                    // The four orbs are spaced a quarter phase apart. For example, with fastPhase
                    // 0.5 the orb i = 1 has p = 0.75: it sits 75% of the way from startX, about
                    // 12.7 px above the bridge (sin 0.75π × 18), at 0.71 of full brightness.
                    val p = (fastPhase + i * 0.25f) % 1f
                    val orbX = startX + (endX - startX) * p
                    // sin over 0..π lifts each orb into an arc that is highest mid-bridge and flat
                    // at both ends.
                    val orbY = bridgeY - sin(p * PI).toFloat() * 18f
                    val orbA = sin(p * PI).toFloat().coerceIn(0f, 1f)
                    drawCircle(
                        color = palette.mint.copy(alpha = orbA * 0.35f),
                        radius = 12f,
                        center = Offset(orbX, orbY),
                    )
                    drawCircle(
                        color = Color.White.copy(alpha = orbA * 0.92f),
                        radius = 3.5f,
                        center = Offset(orbX, orbY),
                    )
                }
            }
            if (device.finding) {
                for (i in 0 until 3) {
                    // The three rings are spread a third of a phase apart, so one is always near
                    // the centre while another is near the edge.
                    val p = (fastPhase + i / 3f) % 1f
                    // For example, with a 1000 px stage and p = 0.5 the ring radius is 304 px and
                    // its alpha is 0.36. The +24 keeps even the smallest ring clear of the centre.
                    val radius = max(w, h) * p * 0.56f + 24f
                    val alpha = (1f - p).coerceIn(0f, 1f) * 0.72f
                    drawCircle(
                        color = palette.primary.copy(alpha = alpha),
                        radius = radius,
                        center = Offset(cx, cy),
                        style = Stroke(2.6f),
                    )
                }
            }
            // Drawn last in the canvas, so the beam passes over the halo and rings but stays under
            // the holder image and labels.
            drawSweepBeam(beamProgress.value, sweepDirection, palette)
        }
        // Bezier stick trail — behind holder
        if ((dragEnabled || abs(animatedDragX) > 2f) && !device.finding) {
            // The trail also shows while the sprung X offset is still above 2 px after drag mode
            // ends, so it follows the holder back to rest. Only the X offset is tested.
            BezierStickTrail(
                color = activeColor,
                holderDragX = animatedDragX,
                holderDragY = animatedDragY,
                modifier = Modifier.matchParentSize(),
            )
        }
        // The Modulate tint multiplies the image by activeColor, so the holder takes the current
        // accent.
        Image(
            painter = painterResource(R.drawable.iqos_holder),
            contentDescription = device.deviceName,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(activeColor, BlendMode.Modulate),
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The offsets are in dp and multiplied by density into pixels. Bobbing is
                    // dropped while finding, so only the shake moves the holder then.
                    translationY = if (device.finding) 0f else levitateHolder * density
                    translationX = density * holderShakeX
                    rotationZ = holderShakeRot
                }
                .alpha(holderAlpha)
                .combinedClickable(
                    enabled = true,
                    onClick = {
                        onCommand(IqosCommand.READ_TELEMETRY, PuffVector())
                    },
                    onDoubleClick = {
                        onCommand(IqosCommand.FIND_START, PuffVector())
                    },
                    onLongClick = {
                        onCommand(IqosCommand.SMART_GESTURE_ON, PuffVector())
                    },
                )
                .pointerInput(dragEnabled) {
                    // Keyed on dragEnabled, so the detector restarts whenever that flag changes;
                    // while it is off no detector runs and the gesture stays with the parent.
                    if (!dragEnabled) return@pointerInput
                    // The deltas are scaled down and clamped. For example, a 100 px move right
                    // adds 30, and the offset stops at ±60 horizontally and ±80 vertically.
                    detectDragGestures(
                        onDragStart = {
                            rawDragX = 0f
                            rawDragY = 0f
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            rawDragX = (rawDragX + drag.x * 0.30f).coerceIn(-60f, 60f)
                            rawDragY = (rawDragY + drag.y * 0.34f).coerceIn(-80f, 80f)
                        },
                        onDragEnd = {
                            rawDragX = 0f
                            rawDragY = 0f
                        },
                        onDragCancel = {
                            rawDragX = 0f
                            rawDragY = 0f
                        },
                    )
                },
        )
        // With no ICCID the placeholder string shows. Otherwise the value is formatted into
        // char_iccid.
        Text(
            text = device.iccid?.let { stringResource(R.string.char_iccid, it) } ?: stringResource(R.string.iccid_placeholder),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 18.dp, start = 18.dp, end = 18.dp),
        )
        // Fades the red beep badge in at the top-right corner only while finding.
        AnimatedVisibility(
            visible = device.finding,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.TopEnd).padding(end = 18.dp, top = 18.dp),
        ) {
            Surface(color = Color.Red.copy(alpha = 0.15f), shape = RoundedCornerShape(8.dp)) {
                Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    RedFlashingDot(modifier = Modifier.padding(horizontal = 4.dp))
                    Text(
                        text = stringResource(R.string.find_beep),
                        color = Color.Red,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
        // Shows the battery, campus and run state text stacked above the battery bar, all
        // upper-cased.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = batteryText(device).uppercase(),
                color = activeColor,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = (device.campusName ?: stringResource(R.string.campus_unknown)).uppercase(),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                text = runLabel(device).uppercase(),
                color = MaterialTheme.colorScheme.tertiary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // isHolderCharging implies isCharging, so the second branch is reached only by a
            // charging device of type OTHER. The last branch shows the battery ratio in the accent
            // colour.
            when {
                isHolderCharging -> NeonChargingBadge(deviceBatteryPercent(device), modifier = Modifier.width(170.dp))
                device.isCharging -> NeonChargingBar(deviceBatteryPercent(device), modifier = Modifier.width(170.dp))
                device.deviceType == DeviceType.OTHER -> NeonOtherDeviceBar(deviceActiveColor(device), modifier = Modifier.width(170.dp))
                else -> NeonLiquidBar(
                    progress = deviceBatteryRatio(device),
                    color = deviceActiveColor(device),
                    modifier = Modifier.width(170.dp),
                    height = 10.dp,
                )
            }
        }
        // The chip at the bottom right follows the same holder-charging condition as the bridge
        // and the badge.
        if (isHolderCharging) {
            GlowingChip(
                text = stringResource(R.string.charging_now).uppercase(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(18.dp),
                textBrush = SolidColor(Color.White.copy(alpha = 0.98f)),
                containerBrush = Brush.horizontalGradient(
                    listOf(palette.mint.copy(alpha = 0.22f), palette.primary.copy(alpha = 0.14f)),
                ),
                borderBrush = SolidColor(palette.mint.copy(alpha = 0.92f)),
                height = 26.dp,
                neonCapsule = true,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The OTHER label shares the top-right corner with the finding badge.
        if (device.deviceType == DeviceType.OTHER) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(18.dp),
                color = activeColor.copy(alpha = 0.10f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, activeColor),
            ) {
                Text(
                    text = stringResource(R.string.device_type_other),
                    color = activeColor,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * Draws one sine wave across the width as a thick, rounded stroke. freq is the number of whole
 * cycles across w, and phase shifts the wave in radians.
 */
private fun DrawScope.drawAuroraRibbon(w: Float, baseY: Float, amp: Float, freq: Float, phase: Float, color: Color, alpha: Float) {
    val wave = Path()
    var x = 0f
    // Samples every 16 px up to w + 8. For example, w = 400 gives x = 0, 16 … 400, which is 26
    // points.
    while (x <= w + 8f) {
        val y = baseY + amp * sin(2f * PI.toFloat() * (x / w) * freq + phase)
        // x starts at exactly 0f, so the first sample opens the path and every later one extends
        // it.
        if (x == 0f) wave.moveTo(x, y) else wave.lineTo(x, y)
        x += 16f
    }
    drawPath(wave, color.copy(alpha = alpha), style = Stroke(width = 10f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

// Plain values for what the stage above reads and the state does not hold.
private val IqosDeviceState.iccid: String? get() = null
private val IqosDeviceState.campusName: String? get() = null
private val IqosDeviceState.scanEvent: Int get() = 0
private val IqosDeviceState.scanSweepUpEvent: Int get() = 0
private val IqosDeviceState.scanSweepDownEvent: Int get() = 0
private val IqosDeviceState.deviceType: DeviceType get() = DeviceType.IQOS

/** The accent in the main stage's order: locked, then undocked, then charging or eco, then primary. */
@Composable
private fun deviceActiveColor(device: IqosDeviceState): Color {
    val palette = LocalNeonPalette.current
    return when {
        // Comparing with true means any lock value other than true falls through to the later
        // checks.
        device.locked == true -> palette.secondary
        // Being undocked counts only when connected. A stale dock state on a disconnected device
        // keeps the default colours.
        device.connected && device.holderDockState == HolderDockState.UNDOCKED -> palette.warm
        device.isCharging || device.flexBattery == FlexBatteryMode.ECO -> palette.mint
        else -> palette.primary
    }
}

/**
 * Disconnected stages fall back to the palette's line colour, whatever the device flags say.
 */
@Composable
private fun deviceBorderColor(device: IqosDeviceState): Color =
    if (device.connected) deviceActiveColor(device) else LocalNeonPalette.current.line

/** A fixed scatter of faint dots; nothing when inactive. */
@Composable
private fun NeonParticleField(active: Boolean, light: Boolean) {
    if (!active) return
    val color = if (light) Color.Black else LocalNeonPalette.current.primary
    Canvas(Modifier.fillMaxSize()) {
        // 7 and 11 share no factor with 24, so each dot gets its own column and its own row. For
        // example, i = 5 lands at 11.5/24 of the width and 7.5/24 of the height.
        for (i in 0 until 24) {
            drawCircle(color.copy(alpha = 0.14f), 1.6f, Offset(size.width * (i * 7 % 24 + 0.5f) / 24f, size.height * (i * 11 % 24 + 0.5f) / 24f))
        }
    }
}

/** A curve from the bottom centre to the stage centre moved by the drag. */
@Composable
private fun BezierStickTrail(color: Color, holderDragX: Float, holderDragY: Float, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height * 0.45f
        val path = Path().apply {
            // Starts at 80% of the height, bends through the stage centre, and ends at the centre
            // shifted by the drag. With no drag it is a straight vertical line.
            moveTo(cx, size.height * 0.8f)
            quadraticTo(cx, cy, cx + holderDragX, cy + holderDragY)
        }
        drawPath(path, color.copy(alpha = 0.5f), style = Stroke(width = 4f, cap = StrokeCap.Round))
    }
}

@Composable
private fun RedFlashingDot(modifier: Modifier = Modifier) {
    // Blinks between 0.25 and full opacity, 500 ms each way.
    val alpha by rememberInfiniteTransition(label = "redDot").animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "redDotAlpha",
    )
    Box(modifier.size(6.dp).clip(CircleShape).background(Color.Red.copy(alpha = alpha)))
}

/**
 * The stage reads the charger battery, not a holder value.
 */
private fun deviceBatteryPercent(device: IqosDeviceState): Int? = device.chargerBattery

/**
 * null counts as empty. For example, 73 gives 0.73 and null gives 0.
 */
private fun deviceBatteryRatio(device: IqosDeviceState): Float = (deviceBatteryPercent(device) ?: 0) / 100f

/**
 * For example, 73 gives "73%", and a missing reading gives "--%".
 */
private fun batteryText(device: IqosDeviceState): String = deviceBatteryPercent(device)?.let { "$it%" } ?: "--%"

/**
 * The connecting check comes first, so a device flagged both connecting and connected reads
 * "connecting".
 */
private fun runLabel(device: IqosDeviceState): String = when {
    device.connecting -> "connecting"
    device.connected -> "online"
    else -> "offline"
}

@Composable
private fun NeonLiquidBar(progress: Float, color: Color, modifier: Modifier = Modifier, height: Dp = 10.dp) {
    // The track is the colour at 16% alpha. The fill width is the clamped fraction, so 1.2 draws a
    // full bar and -0.1 draws none.
    Box(modifier.height(height).clip(CircleShape).background(color.copy(alpha = 0.16f))) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(color))
    }
}

@Composable
private fun NeonChargingBar(percent: Int?, modifier: Modifier = Modifier) {
    // null becomes an empty mint bar.
    NeonLiquidBar(progress = (percent ?: 0) / 100f, color = LocalNeonPalette.current.mint, modifier = modifier)
}

@Composable
private fun NeonChargingBadge(percent: Int?, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // A missing percent shows as "--%".
        Text("${percent ?: "--"}%", color = LocalNeonPalette.current.mint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        // The weight gives the bar whatever width the text and spacer leave, out of the 170 dp the
        // caller passes.
        NeonChargingBar(percent, Modifier.weight(1f))
    }
}

/** Another device has no battery reading: a full, faint bar. */
@Composable
private fun NeonOtherDeviceBar(color: Color, modifier: Modifier = Modifier) {
    // The reduced alpha here stacks with the 16% track alpha inside NeonLiquidBar.
    NeonLiquidBar(progress = 1f, color = color.copy(alpha = 0.4f), modifier = modifier)
}

@Composable
private fun GlowingChip(
    text: String, modifier: Modifier, textBrush: Brush, containerBrush: Brush, borderBrush: Brush,
    height: Dp, neonCapsule: Boolean, fontSize: TextUnit, fontWeight: FontWeight,
) {
    // A capsule uses CircleShape, which rounds the ends fully at any height.
    val shape = if (neonCapsule) CircleShape else RoundedCornerShape(8.dp)
    // Clip, background and border share one shape. The padding comes last, so it pads the text
    // inside the border.
    Box(
        modifier.height(height).clip(shape).background(containerBrush).border(1.dp, borderBrush, shape).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = TextStyle(brush = textBrush, fontSize = fontSize, fontWeight = fontWeight))
    }
}

/**
 * bp is the sweep's progress. Values outside 0..1 draw nothing, which hides the ends of the -1 → 2
 * run.
 */
internal fun DrawScope.drawSweepBeam(bp: Float, sweepDirection: ScanSweepDirection, palette: NeonPalette) {
    val w = size.width
    val h = size.height
    // The scan beam is only visible while its progress is within 0..1
    if (bp in 0f..1f) {
        val isLockDown = sweepDirection == ScanSweepDirection.DOWN_LOCK
        // Down sweeps move from 4% to 96% of the height, and up sweeps the other way. For example,
        // with h = 1000 and bp = 0.25, a down beam sits at 270 px and an up beam at 730 px.
        val y = if (isLockDown) (0.92f * bp + 0.04f) * h else h * (0.96f - 0.92f * bp)
        val beamCol = if (isLockDown) palette.secondary else palette.primary
        // The beam fades in and out at the ends of its pass. bp = 0.5 gives full strength, and bp
        // 0 or 1 gives none.
        val fade = sin(bp * PI).toFloat().coerceIn(0f, 1f)
        // A soft 56 px band centred on the beam line, peaking at 36% of the fade.
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color.Transparent, beamCol.copy(alpha = fade * 0.36f), Color.Transparent),
                startY = y - 28f,
                endY = y + 28f,
            ),
            topLeft = Offset(0f, y - 28f),
            size = Size(w, 56f),
        )
        // The 3 px line is brightest at its white middle and fades to nothing at both side edges.
        drawLine(
            brush = Brush.horizontalGradient(
                listOf(
                    Color.Transparent,
                    beamCol.copy(alpha = fade),
                    Color.White.copy(alpha = fade),
                    beamCol.copy(alpha = fade),
                    Color.Transparent,
                ),
            ),
            start = Offset(0f, y),
            end = Offset(w, y),
            strokeWidth = 3f,
        )
    }
}
