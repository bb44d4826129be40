/*
 * Checks, with Robolectric's sensor shadow, which sensor gyroTiltEffect listens to and that the
 * result of its dispose call removes the listener. Each test first adds sensors to the shadow
 * SensorManager. It then calls the effect directly with new float states and a bare
 * DisposableEffectScope, and inspects the shadow's listener list.
 */
package com.selvavo.iqosneon.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class GyroTiltEffectTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val sensors = shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /**
     * Calls the effect function outside any composition. Both states start at 0 and are never read
     * back, so only registration is checked.
     */
    private fun effect(enabled: Boolean) =
        gyroTiltEffect(enabled, ctx, mutableFloatStateOf(0f), mutableFloatStateOf(0f), DisposableEffectScope())

    private fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    @Test
    fun registersOnGravityAndUnregistersOnDispose() {
        val gravity = addSensor(Sensor.TYPE_GRAVITY)
        // An accelerometer is also present, so a single listener on gravity shows that gravity is
        // chosen over it.
        addSensor(Sensor.TYPE_ACCELEROMETER)
        val result = effect(true)
        assertEquals(1, sensors.listeners.size)
        assertTrue(sensors.hasListener(sensors.listeners.single(), gravity))
        result.dispose()
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun fallsBackToAccelerometer() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val result = effect(true)
        assertTrue(sensors.hasListener(sensors.listeners.single(), accelerometer))
        result.dispose()
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun disabledRegistersNothing() {
        addSensor(Sensor.TYPE_GRAVITY)
        // Dispose is called even though nothing registered, and the test passes only if it returns
        // normally and the list stays empty.
        effect(false).dispose()
        assertTrue(sensors.listeners.isEmpty())
    }
}
