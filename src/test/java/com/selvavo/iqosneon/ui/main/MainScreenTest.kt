package com.selvavo.iqosneon.ui.main

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvavo.iqosneon.MainActivity
import com.selvavo.iqosneon.R
import com.selvavo.iqosneon.data.NeonStorage
import com.selvavo.iqosneon.stub.StandInDevice
import com.selvavo.iqosneon.widget.IqosNeonWidgetProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

/** Each job of the main screen, through MainActivity as it starts, against the stand-in device. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    /**
     * AndroidViewModelFactory keeps the first Application it saw in a static, and Robolectric keeps
     * statics from test to test while giving each test a new Application: clear it before launch.
     */
    @get:Rule(order = 0)
    val freshFactory = object : ExternalResource() {
        // The first argument to set is null because _instance is a static field; reflection is
        // needed because the field is private.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java
            .getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A second NeonStorage over the same Application, used to read back what the screen stored.
     */
    private val storage = NeonStorage(app)

    /** Bluetooth work runs on real threads: pump the main looper until [cond] holds. */
    private fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) =
        rule.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * True when at least one node matches. Fetching nodes instead of asserting lets this be polled
     * without throwing.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) { shows(hasText(text)) }

    /**
     * Regex.matches must cover the whole text of some entry, not just a part of it. It is used for
     * clock-like texts that change every second.
     */
    private fun textMatches(re: Regex) = SemanticsMatcher("text ~ $re") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { re.matches(it.text) } == true
    }

    /** Scan, find the stand-in in the list (name, rssi), tap it and wait for the stage to go online. */
    private fun connect(): StandInDevice {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        val dev = StandInDevice().apply { install(app) }
        rule.onNodeWithText("扫描").performClick()
        rule.onNodeWithText("开始扫描").performClick()
        val row = hasText(dev.address, substring = true) and hasText("${dev.rssi} dBm")
        waitUntil { shows(row) }
        rule.onNode(row).performClick()
        waitUntil(30_000) { shows(hasText("BLE 在线", substring = true)) }
        return dev
    }

    private fun clickCommand(name: String) = rule.onNodeWithText(name).performScrollTo().performClick()

    @Test
    fun scanListConnectAndStageOnline() {
        val dev = connect()
        rule.onNodeWithText("已连接").assertExists()
        rule.onNodeWithText("断开").assertExists()
        // Connecting saves the device's address as lastDeviceAddress, and the scanner then offers
        // it again below.
        assertEquals(dev.address, storage.lastDeviceAddress)
        // The scanner offers the saved device again.
        rule.onNodeWithText("扫描").performClick()
        rule.onNode(hasText("重连", substring = true)).assertExists()
    }

    @Test
    fun deviceControlSendsAndShowsReadBack() {
        val dev = connect()
        rule.onNodeWithText("HIGH").assertExists()
        clickCommand("BRIGHTNESS_LOW")
        waitUntil { !dev.brightnessHigh }
        waitFor("LOW")
        rule.onNodeWithText("HIGH").assertDoesNotExist()
        // Device information: the address and the telemetry counter.
        rule.onNodeWithText(dev.address).performScrollTo()
        rule.onNodeWithText("${dev.sessionCounter}").assertExists()
    }

    @Test
    fun errorLineIsDismissed() {
        // Bluetooth is off: the scan reports it, and the device tab shows it until dismissed.
        val msg = "手机蓝牙未开启，请先打开蓝牙"
        rule.onNodeWithText("扫描").performClick()
        rule.onNodeWithText("开始扫描").performClick()
        waitFor(msg)
        // Closes the sheet through its Dismiss semantics action. The scan button disappearing
        // confirms the sheet is gone before the error is looked for on the device tab.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).performSemanticsAction(SemanticsActions.Dismiss)
        waitUntil { !shows(hasText("开始扫描")) }
        rule.onNodeWithText(msg).performScrollTo()
        rule.onNodeWithText("关闭").performClick()
        waitUntil { !shows(hasText(msg)) }
    }

    @Test
    fun findKeepsHapticsWhileFinding() {
        val dev = connect()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        clickCommand("FIND_START")
        waitUntil { dev.finding && vibrator.pattern?.contains(120L) == true }
        // The shadow vibrator is reset and 1.3 s of main-looper time is run. A pattern with 120
        // must appear again, which shows the haptics repeat while finding lasts.
        ShadowVibrator.reset()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        assertTrue(vibrator.pattern?.contains(120L) == true)

        clickCommand("FIND_STOP")
        waitUntil { !dev.finding && !shows(hasText("声波寻机震动中")) }
        ShadowVibrator.reset()
        // After stopping, 2.5 s of main-looper time passes with no new pattern, so the repeating
        // haptics have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertNull(vibrator.pattern)
    }

    @Test
    fun vibrationSwitchWritesMask() {
        val dev = connect()
        rule.onNodeWithText("加热开始").performScrollTo().assertIsOn().performClick()
        // Turning off the first switch clears the lowest bit: the default mask 0x000F becomes
        // 0x000E.
        waitUntil { dev.vibrationMask == 0x000E }
        waitUntil { runCatching { rule.onNodeWithText("加热开始").assertIsOff() }.isSuccess }
        // Another switch stays on, so only one bit changed.
        rule.onNodeWithText("开始使用").assertIsOn()
    }

    @Test
    fun studioShowsLogAndRejectsMalformedHex() {
        val dev = connect()
        rule.onNodeWithText("Studio").performClick()
        // Log lines start with an hh:mm:ss.mmm timestamp. Right after connecting, at least one
        // received frame is marked ✓.
        assertTrue(shows(textMatches(Regex("""\d\d:\d\d:\d\d\.\d{3} RX ✓"""))))
        rule.onNodeWithText("清空").performClick()
        waitFor("0 条")

        // The counter characteristic's bytes (1200 = B0 04); a puff notifies 1201, its changed byte marked.
        rule.onNodeWithText("特征").performClick()
        // The first read of each characteristic marks its bytes too: wait for the last, the flags' one byte.
        waitFor("[00]")
        waitFor("B0 04")
        dev.puff()
        // 1201 is B1 04: only the low byte changed, so only that byte is bracketed.
        waitFor("[B1] 04")

        rule.onNodeWithText("指令").performClick()
        rule.onNode(hasText("READ_SN") and hasText("✓已验证")).assertExists()
        val before = dev.written.size
        // "00 C0 0" holds five hex digits, an odd count, so sending must be refused.
        rule.onNode(hasSetTextAction()).performTextReplacement("00 C0 0")
        rule.onNodeWithText("发送").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "帧格式错误：需为偶数个十六进制字符" }
        Thread.sleep(500)
        assertEquals(before, dev.written.size)

        // A command button still writes afterwards, so the rejected frame did not block sending.
        clickCommand("READ_SN")
        waitUntil { dev.written.size > before }
    }

    @Test
    fun statsShowCountsAndLimits() {
        val dev = connect()
        // The holder is used three times and put back: the charger then reads the total again.
        dev.undockHolder()
        repeat(3) { dev.puff() }
        dev.dockHolder(100)
        rule.onNodeWithText("统计").performClick()
        waitFor("今日 3 / 15")
        rule.onNodeWithText("本月 3 根").assertExists()
        rule.onNodeWithText("今日").assertExists()

        // The first "+" raises the daily limit from 15 to 16. The second raises the pack price,
        // which then reads 36.
        rule.onAllNodesWithText("+")[0].performScrollTo().performClick()
        waitFor("今日 3 / 16")
        rule.onAllNodesWithText("+")[1].performScrollTo().performClick()
        waitFor("36")
        // Both changes are stored, not only shown on screen.
        assertEquals(16, storage.dailyLimit)
        assertEquals(36, storage.packPrice)
    }

    @Test
    fun settingsTogglesAreStored() {
        val dev = connect()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("陀螺仪").performClick()
        rule.onNodeWithText("自动连接").performClick()
        rule.onNodeWithText("防丢提醒").performClick()
        // A single tap flips each switch: gyro and auto-connect end up off, and anti-lost ends up
        // on.
        assertFalse(storage.isGyroEnabled)
        assertFalse(storage.isAutoConnectEnabled)
        assertTrue(storage.isAntiLostEnabled)
        waitFor("守护中")

        // With anti-lost on, a dropped link records a loss time greater than 0 and shows it on
        // screen.
        dev.dropLink()
        waitFor("上次断连")
        assertTrue(storage.lastLostTimeMs > 0)

        rule.onNodeWithText("冷静 30 分钟").performScrollTo().performClick()
        // Right after starting, the countdown shows 30:00 or 29:50–29:59, which leaves a few
        // seconds for the wait.
        waitUntil { shows(textMatches(Regex("29:5\\d|30:00"))) }
        assertTrue(storage.cooldownEndMs > System.currentTimeMillis())
    }

    @Test
    fun themeAndEditionStoredAndShown() {
        // This test needs no connection; the theme and edition pickers work on the disconnected
        // screen.
        rule.onNodeWithText("换色 ›", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("极光薄荷").performClick()
        // The theme id is stored in upper case with underscores, while the edition id below is
        // stored in lower case.
        assertEquals("AURORA_MINT", storage.themeId)
        rule.onNode(hasText("极光薄荷") and hasText("✓")).assertExists()

        rule.onNodeWithText("电光紫").performScrollTo().performClick()
        assertEquals("electric_purple", storage.editionId)
        rule.onNode(hasText("电光紫") and hasText("限量") and hasText("✓")).assertExists()
        // The sheet's row and the stage's edition chip.
        rule.onAllNodesWithText("电光紫").assertCountEquals(2)
    }

    @Test
    fun widgetShowsSnapshotAndOpensApp() {
        connect()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(IqosNeonWidgetProvider::class.java, R.layout.widget_iqos_neon)
        val view = manager.getViewFor(id)
        fun text(viewId: Int) = view.findViewById<TextView>(viewId)!!.text.toString()
        assertEquals("76%", text(R.id.widgetCharger))
        assertEquals("100%", text(R.id.widgetHolder))
        assertEquals("0 / 1200", text(R.id.widgetPuffs))
        assertTrue(text(R.id.widgetStatus).startsWith("在线"))

        val shadowApp = shadowOf(app)
        // Drains every activity started so far, so the next one read can only come from the click.
        while (shadowApp.nextStartedActivity != null) { /* drop the activities started so far */ }
        view.findViewById<View>(R.id.widgetRoot)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity?.component?.className)
    }
}
