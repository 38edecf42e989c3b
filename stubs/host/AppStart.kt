/*
 * The host's part of starting the app: Robolectric stands in for the Android phone. It starts the
 * NT-01 board stand-in, launches MainActivity as the launcher would, waits for the MQTT
 * connection, prints what the home screen shows and writes a PNG of it to target/home.png.
 * Not a test: run it with ./run.sh start.
 */
package com.example.intenyte.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.example.intenyte.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val board = Nt01BoardStub().apply { start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        try {
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Connected").fetchSemanticsNodes().isNotEmpty() }
        } catch (_: Throwable) {
            println("(no MQTT connection within 15 s)")
        }
        rule.waitForIdle()
        println("NT-01 home screen:")
        printNode(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "  ")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        board.stop()
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        listOfNotNull(text, description?.let { "[$it]" }).forEach { println(indent + it) }
        node.children.forEach { printNode(it, indent) }
    }
}
