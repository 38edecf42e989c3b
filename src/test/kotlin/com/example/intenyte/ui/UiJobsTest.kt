/*
 * Drives the app's screens with Compose test actions under Robolectric, starting each test from a
 * freshly launched MainActivity with one registered board. All tests but the rename one also run
 * an Nt01BoardStub, and their assertions poll the stub's recorded state. launch registers the
 * device under a per-instance id, starts the stub, opens the activity and pushes the matching
 * teardown onto cleanup. Every wait goes through await, which fails after 10 seconds.
 */
package com.example.intenyte.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.intenyte.MainActivity
import com.example.intenyte.Nt01Constants
import com.example.intenyte.device.DeviceRepository
import com.example.intenyte.device.Nt01Device
import com.example.intenyte.stubs.Nt01BoardStub
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens' jobs, driven from MainActivity against mosquitto and the board stand-in. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The nanoTime suffix gives each test instance a board id that no earlier test has used, so
     * labels such as "NT-01 ($id)" and the board's topics start empty.
     */
    private val id = "tui" + System.nanoTime()
    private val cleanup = mutableListOf<() -> Unit>()

    /**
     * Reversed so that the last registered action runs first: the activity scenario closes before
     * the stub disconnects. With board = false, only the scenario close is registered.
     */
    @After fun tearDown() = cleanup.reversed().forEach { it() }

    /**
     * The device is added to the repository before the activity launches, so the home screen lists
     * it. Returns null when board is false, which is why the board tests use !!.
     */
    private fun launch(board: Boolean = true): Nt01BoardStub? {
        DeviceRepository(ApplicationProvider.getApplicationContext<Application>())
            .addDevice(Nt01Device(Nt01Constants.MODEL_NAME, id))
        // The stub starts before the activity, so its retained state and info are already on the
        // broker when the app subscribes.
        val stub = if (board) Nt01BoardStub(id).also { it.start(); cleanup += it::stop } else null
        ActivityScenario.launch(MainActivity::class.java).also { cleanup += it::close }
        // The board's report marks it active: the app is connected and its commands reach it.
        if (board) shows("Active")
        return stub
    }

    /**
     * waitUntil polls the condition and throws if it is still false after 10 000 ms, so each await
     * is both a sync point and an assertion.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(10_000) { done() }
    /**
     * Fetches all matching nodes instead of asserting a single one, so text shown in more than one
     * place still counts.
     */
    private fun shows(text: String) = await { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun icon(desc: String): SemanticsNodeInteraction = rule.onNodeWithContentDescription(desc)
    private fun text(t: String): SemanticsNodeInteraction = rule.onNodeWithText(t)
    /**
     * Requiring a click action keeps a plain label with the same text from matching.
     */
    private fun chip(t: String) = rule.onNode(hasText(t) and hasClickAction())
    /**
     * Matches an editable node whose text includes the label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test fun renameAndRemoveFromTheCardMenu() {
        launch(board = false)
        icon("Board options").performClick()
        text("Rename").performClick()
        field("Room name").performTextReplacement("Kitchen")
        text("Save").performClick()
        shows("Kitchen")
        icon("Board options").performClick()
        text("Rename").performClick()
        // A blank name is not kept: the card falls back to the model-and-id label checked next.
        field("Room name").performTextReplacement(" ")
        text("Save").performClick()
        shows("NT-01 ($id)")
        icon("Board options").performClick()
        text("Remove").performClick()
        text("Remove NT-01 ($id) from this phone? Its schedules and alarms are removed with it.").assertExists()
        // This second click confirms in the dialog whose text was just checked.
        text("Remove").performClick()
        shows("No boards yet")
    }

    @Test fun lightsFanAndRegulatorReachTheBoardAndItsStateComesBack() {
        val board = launch()!!
        text("NT-01 ($id)").performClick()
        icon("Light 1").performClick()
        icon("Toggle fan").performClick()
        // Both commands are checked through the stub's recorded state, not through the UI.
        await { board.switches[0] && board.fan }
        // The regulator follows the drag: from the left (25 %) round to the top (50 %), sent on release.
        icon("Fan speed").performScrollTo().performTouchInput { down(centerLeft); moveTo(center.copy(x = 1f, y = centerY - 40f)); moveTo(topCenter) }
        // Checked before up(), so the label follows the drag itself.
        shows("50%")
        icon("Fan speed").performTouchInput { up() }
        await { board.fanSpeed == 50 }
        // Overshooting the start into the gap below the dial stays at the minimum.
        icon("Fan speed").performTouchInput { down(centerLeft); moveTo(Offset(width * 0.1f, centerY + 40f)); moveTo(Offset(width * 0.3f, bottom - 5f)) }
        shows("0%")
        icon("Fan speed").performTouchInput { up() }
        await { board.fanSpeed == 0 }
        icon("Back").performClick()
        // The home summary counts the stub as active from its reported state.
        shows("1 board · 1 active")
    }

    @Test fun addEditAndRemoveASchedule() {
        val board = launch()!!
        text("NT-01 ($id)").performClick()
        icon("Add schedule").performScrollTo().performClick()
        chip("Fan").performClick()
        field("Hour").performTextReplacement("7")
        field("Minute").performTextReplacement("5")
        text("Add").performClick()
        // Comparing whole lists of pairs also fails on an extra or duplicate schedule. The hour is
        // not checked here.
        await { board.schedules.map { it["device"].asString to it["minute"].asInt } == listOf("fan" to 5) }
        // The stub upserts by id, so keeping the id proves that the edit below replaced this
        // schedule rather than adding a second one.
        val scheduleId = board.schedules.single()["id"].asString
        // Hour 7 and minute 5 appear zero-padded as 07:05 in the row's description.
        icon("Edit schedule 07:05").performScrollTo().performClick()
        text("Edit Schedule").assertExists()
        field("Minute").performTextReplacement("30")
        text("Save").performClick()
        await { board.schedules.map { it["id"].asString to it["minute"].asInt } == listOf(scheduleId to 30) }
        icon("Remove schedule 07:30").performScrollTo().performClick()
        await { board.schedules.isEmpty() }
        icon("Remove schedule 07:30").assertDoesNotExist()
    }

    @Test fun addAndRemoveAnAlarm() {
        val board = launch()!!
        text("NT-01 ($id)").performClick()
        icon("Add alarm").performScrollTo().performClick()
        chip("Light 2").performClick()
        field("Hour").performTextReplacement("6")
        field("Minute").performTextReplacement("45")
        text("Add").performClick()
        // The "Light 2" chip reaches the board as device "switch2".
        await { board.alarms.map { it["device"].asString to it["hour"].asInt } == listOf("switch2" to 6) }
        icon("Remove alarm 06:45").performScrollTo().performClick()
        await { board.alarms.isEmpty() }
    }

    @Test fun settingsSendSetupAndCheckTheDeveloperCode() {
        val board = launch()!!
        icon("Global settings").performClick()
        text("Device ID: $id").assertExists()
        text("Setup").performClick()
        // The stub sets setupMode only when it receives "ENTER" on setup/cmd.
        await { board.setupMode }
        text("Developer Option").performClick()
        // The code field is matched only by being editable, so it must be the one such node on
        // screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        text("OK").performClick()
        text("Invalid code").assertExists()
        // After "Invalid code", the same field is still there for the right code.
        rule.onNode(hasSetTextAction()).performTextReplacement(Nt01Constants.DEVELOPER_UNLOCK_CODE)
        text("OK").performClick()
        shows("Developer Options")
        text("Developer Option (Unlocked)").assertExists()
    }
}
