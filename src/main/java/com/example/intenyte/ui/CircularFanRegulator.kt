package com.example.intenyte.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.intenyte.ui.theme.fanAccent

private const val REGULATOR_START_ANGLE = 135f
private const val REGULATOR_SWEEP = 270f

/**
 * A 270° dial for the fan speed. Dragging around it reports each new speed through onSpeedChange,
 * and lifting the finger calls onSpeedChangeFinished. While the fan is off the arc is dimmed and
 * the dial takes no drags.
 */
@Composable
fun CircularFanRegulator(
    fanSpeed: Int,
    fanEnabled: Boolean,
    onSpeedChange: (Int) -> Unit,
    onSpeedChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Values outside 0..100 are clamped, so the arc never sweeps past the track.
    val speed = fanSpeed.coerceIn(0, 100)
    val arcColor = if (fanEnabled) fanAccent else dim.copy(alpha = 0.35f)
    // The gesture keeps running across recompositions, so it calls the latest callbacks through
    // these rather than the ones it started with; only a change of fanEnabled restarts it.
    val currentOnSpeedChange by rememberUpdatedState(onSpeedChange)
    val currentOnSpeedChangeFinished by rememberUpdatedState(onSpeedChangeFinished)
    val pointerHandler = remember(fanEnabled) {
        CircularFanRegulatorPointerHandler(
            enabled = fanEnabled,
            onValueChangeFinished = { currentOnSpeedChangeFinished() },
            startAngle = REGULATOR_START_ANGLE,
            sweep = REGULATOR_SWEEP,
            onValueChange = { currentOnSpeedChange(it) },
        )
    }

    Box(
        modifier = modifier
            .size(200.dp)
            .semantics { contentDescription = "Fan speed" }
            .pointerInput(fanEnabled, pointerHandler),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            val stroke = 14.dp.toPx()
            val radius = (size.minDimension - stroke) / 2f
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2, radius * 2)
            // Track: the full 270° from lower left round to lower right, leaving a gap at the
            // bottom.
            drawArc(
                Color.White.copy(alpha = 0.08f), REGULATOR_START_ANGLE, REGULATOR_SWEEP, false,
                topLeft = topLeft, size = arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
            // Active arc: speed/100 of the sweep, so 50 ends at the top.
            drawArc(
                arcColor, REGULATOR_START_ANGLE, speed / 100f * REGULATOR_SWEEP, false,
                topLeft = topLeft, size = arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
            // Hub
            drawCircle(
                if (fanEnabled) fanAccent.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.05f),
                radius * 0.62f, center,
            )
            drawCircle(
                Color.White.copy(alpha = if (fanEnabled) 0.35f else 0.12f),
                radius * 0.62f, center, style = Stroke(1.5f),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "$speed%",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (fanEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                if (fanEnabled) "Speed" else "Fan off",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
