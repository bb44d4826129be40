package com.selvavo.iqosneon.stub

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selvavo.iqosneon.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for a person: MainActivity under Robolectric (the app's host here), with the
 * stand-in device in range. It scans, connects to the stand-in as a user would, and writes a
 * screenshot of the screen to the file named by -Dscreenshot (default target/screenshot.png).
 * The screen is a common phone's (412 × 915 dp), not Robolectric's default 320 dp width.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w412dp-h915dp-xxhdpi")
class AppSession {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val device = StandInDevice().apply { install(app) }
        rule.onNode(hasText("扫描")).performClick()
        rule.onNode(hasText("开始扫描")).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(device.address, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(device.address, substring = true)).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("BLE 在线", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val out = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Connected to the stand-in ${device.name} (${device.address}); screenshot: $out")
    }
}
