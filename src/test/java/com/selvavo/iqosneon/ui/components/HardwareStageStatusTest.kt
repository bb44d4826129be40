/*
 * Renders HardwareStage once in setUp from a mutable device state. Each test then moves that state
 * through the cases that change the status line and the three gauges, and checks the displayed
 * text. withHostActivity is defined here and also used by the drag test. It chains a rule that
 * registers ComponentActivity with the shadow package manager, and that rule runs before the
 * compose rule, which needs an activity to launch. Every case goes through showsStatus, which
 * assigns the state and asserts that the expected status text exists.
 */
package com.selvavo.iqosneon.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvavo.iqosneon.ble.HolderDockState
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ui.main.ScanSweepDirection
import com.selvavo.iqosneon.ui.theme.DeviceEdition
import com.selvavo.iqosneon.ui.theme.IQOSNEONTheme
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The manifest has no host activity for a compose rule, so one is registered before the rule. */
internal fun withHostActivity(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(rule)

/** The stage's status line and gauges for the device states that change them. */
@RunWith(AndroidJUnit4::class)
class HardwareStageStatusTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = withHostActivity(rule)

    // The state is held in mutableStateOf, so assigning device.value recomposes the stage that
    // setUp composed only once.
    private val device = mutableStateOf(IqosDeviceState())
    // A connected base state; each case copies it and changes only the fields under test.
    private val online = IqosDeviceState(connected = true)

    @Before
    fun setUp() {
        rule.setContent {
            IQOSNEONTheme {
                HardwareStage(
                    device = device.value, edition = DeviceEdition.MIDNIGHT_BLACK, gyroEnabled = false,
                    todayPuffs = 3, dailyLimit = 15, sweepSeq = 0, sweepDirection = ScanSweepDirection.NONE,
                    compact = false, onToggleGyro = {}, onOpenEditionPicker = {}, onRefresh = {},
                )
            }
        }
    }

    private fun showsStatus(state: IqosDeviceState, status: String) {
        device.value = state
        rule.onNodeWithText(status).assertExists()
    }

    @Test
    fun statusLineFollowsItsPrecedence() {
        // Some cases combine flags to show which text wins. Syncing and finding are each set
        // together with locked, and the test expects their own text, not the locked text.
        showsStatus(IqosDeviceState(connecting = true), "正在建立蓝牙握手…")
        showsStatus(IqosDeviceState(), "等待连接 · 开盖唤醒设备")
        // Disconnected, exactly three nodes show the placeholder "--" in place of numbers.
        rule.onAllNodesWithText("--").assertCountEquals(3)
        showsStatus(online.copy(syncing = true, locked = true), "正在读取硬件状态…")
        showsStatus(online.copy(finding = true, locked = true), "声波寻机震动中")
        showsStatus(online.copy(locked = true, rssi = -61), "硬件已锁定 · -61dBm")
        showsStatus(online.copy(holderDockState = HolderDockState.READY, rssi = -50), "BLE 在线 · 在仓满电 · -50dBm")
        showsStatus(online, "BLE 在线")
    }

    @Test
    fun gaugesShowBatteriesAndCount() {
        val readings = online.copy(chargerBattery = 80, holderBattery = 55, totalPuffs = 120)
        showsStatus(readings, "BLE 在线")
        rule.onNodeWithText("80").assertExists()
        rule.onNodeWithText("55").assertExists()
        rule.onNodeWithText("120").assertExists()
        rule.onNodeWithText("已取出").assertDoesNotExist()

        // With UNDOCKED, the holder's 55 is replaced by "已取出", while the charger gauge keeps
        // showing 80.
        showsStatus(readings.copy(holderDockState = HolderDockState.UNDOCKED), "烟杆已取出 · 使用中")
        rule.onNodeWithText("已取出").assertExists()
        rule.onNodeWithText("55").assertDoesNotExist()
        rule.onNodeWithText("80").assertExists()

        // With CHARGING, the holder battery of 40 appears both in the status line and in the
        // gauge, and the gauge's label changes to "烟杆 · 回充".
        showsStatus(readings.copy(holderDockState = HolderDockState.CHARGING, holderBattery = 40, rssi = -70), "烟杆在仓回充中 · 40% · -70dBm")
        rule.onNodeWithText("烟杆 · 回充").assertExists()
        rule.onNodeWithText("40").assertExists()
        rule.onNodeWithText("已取出").assertDoesNotExist()
    }
}
