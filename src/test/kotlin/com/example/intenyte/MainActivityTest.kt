package com.example.intenyte

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheHomeScreenAndConnects() {
        rule.onNodeWithText("My Home").assertIsDisplayed()
        rule.onNodeWithText("No boards yet").assertIsDisplayed()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Connected").fetchSemanticsNodes().isNotEmpty() }
    }
}
