/*
 * Checks that, with dragEnabled false, a vertical swipe on the holder stage is not kept by the
 * stage and instead scrolls an enclosing verticalScroll Column. The stage is found by its content
 * description, which is the deviceName of a default IqosDeviceState. The host activity rule from
 * withHostActivity has to run before the compose rule.
 */
package com.selvavo.iqosneon.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvavo.iqosneon.ble.IqosDeviceState
import com.selvavo.iqosneon.ui.theme.IQOSNEONTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The holder stage's drag, in HardwareStage.kt. */
@RunWith(AndroidJUnit4::class)
class HardwareStageDragTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = withHostActivity(rule)

    @Test
    fun swipeOnTheHolderScrollsTheParentWhileDragIsOff() {
        val scroll = ScrollState(0)
        rule.setContent {
            IQOSNEONTheme {
                Column(Modifier.verticalScroll(scroll)) {
                    HardwareStage(Modifier.height(300.dp), IqosDeviceState(), dragEnabled = false, isLowBright = false, onCommand = { _, _ -> })
                    // The tall spacer gives the column room to scroll; without it scroll.value
                    // could not rise above 0.
                    Spacer(Modifier.height(2000.dp))
                }
            }
        }
        rule.onNodeWithContentDescription(IqosDeviceState().deviceName).performTouchInput { swipeUp() }
        // runOnIdle waits until the gesture and any fling have settled. Any positive offset means
        // the parent received the swipe.
        rule.runOnIdle { assertTrue(scroll.value > 0) }
    }
}
