/*
 * Turns drags on a circular dial into values from 0 to 100. Each drag event measures the touch
 * angle around the centre from startAngle, maps it onto the sweep arc and reports it.
 * onValueChangeFinished fires when the drag ends or is cancelled. When the handler is disabled, no
 * gesture is handled.
 */
package com.example.intenyte.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.atan2

internal class CircularFanRegulatorPointerHandler(
    private val enabled: Boolean,
    private val onValueChangeFinished: () -> Unit,
    private val startAngle: Float,
    private val sweep: Float,
    private val onValueChange: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (enabled) {
            // On screen, angles grow clockwise, with 0° to the right. For example, with startAngle
            // 135 and sweep 270, a touch at 0° gives raw 225 and value 83. Raw 300 snaps to 100,
            // and raw 330 snaps to 0.
            detectDragGestures(
                onDragEnd = { onValueChangeFinished() },
                onDragCancel = { onValueChangeFinished() },
                onDrag = { change, _ ->
                    change.consume()
                    val center = Offset(x = size.width / 2f, y = size.height / 2f)
                    val angle = Math.toDegrees(
                        atan2(
                            (change.position.y - center.y).toDouble(),
                            (change.position.x - center.x).toDouble()
                        )
                    ).toFloat()

                    // In the gap below the dial the nearer end wins, so overshooting the start stays at 0.
                    val raw = (angle - startAngle + 360f) % 360f
                    val normalized = if (raw <= sweep) raw else if (raw > (360f + sweep) / 2f) 0f else sweep
                    val next = ((normalized / sweep) * 100f).toInt().coerceIn(0, 100)
                    onValueChange(next)
                }
            )
        }
    }

}
