/*
 * Draws one board as a tappable card with a header, an illustration and two lines of text. The
 * header holds an active/standby badge and an overflow menu. The illustration shows the board's
 * three switches and its fan speed, and the text gives the device title plus its model and id.
 * BoardCard keeps only the menu's open flag and passes click, rename and remove up through the
 * caller's lambdas. PresenceBadge and BoardIllustration depend only on card.active and card.state,
 * so they redraw whenever a new card value arrives. A null state draws every switch off and the
 * fan gauge empty.
 */
package com.example.intenyte.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.mqtt.MqttRepository
import com.example.intenyte.ui.theme.fanAccent
import com.example.intenyte.ui.theme.lightBulbOn
import com.example.intenyte.ui.theme.statusConnected
import com.example.intenyte.ui.theme.statusOff

@Composable
fun BoardCard(
    card: SmartHomeViewModel.BoardCard,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so an open menu closes again if the
    // composition is recreated, for example on a configuration change.
    var menuOpen by remember { mutableStateOf(false) }

    // The caller's modifier goes to the outer surface, not to the inner Column, so sizing from the
    // parent applies to the whole card.
    GlassSurface(modifier, 26.dp, onClick) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // === Header row: Active badge + overflow menu ===
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                PresenceBadge(active = card.active)
                // Putting the button and the menu in one Box anchors the DropdownMenu to the
                // button's position.
                Box {
                    IconButton(
                        onClick = { menuOpen = true },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.MoreVert,
                            contentDescription = "Board options",
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    // Dismissing by tapping outside or pressing back only clears the flag and
                    // calls neither onRename nor onRemove.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each item closes the menu before it calls the caller's handler, so the
                        // menu stays hidden even if the handler removes this card or opens a
                        // dialog.
                        DropdownMenuItem(
                            text = { Text("Rename") },
                            leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(16.dp)) },
                            onClick = { menuOpen = false; onRename() },
                        )
                        DropdownMenuItem(
                            text = { Text("Remove") },
                            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(16.dp)) },
                            onClick = { menuOpen = false; onRemove() },
                        )
                    }
                }
            }

            Spacer(Modifier.height(6.dp))

            // === Illustration: 3 switches + fan ===
            BoardIllustration(state = card.state, modifier = Modifier.fillMaxWidth().height(118.dp))

            Spacer(Modifier.height(12.dp))

            // === Card name (device title) ===
            Text(
                text = card.device.title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Spacer(Modifier.height(2.dp))

            // Model name and device id share one line, joined by a middle dot, and the line is cut
            // with an ellipsis when it is too wide.
            Text(
                text = "${card.device.modelName} · ${card.device.deviceId}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun PresenceBadge(active: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The standby dot is faded to 70% alpha as well as taking the off colour.
        val dotColor = if (active) statusConnected else statusOff.copy(alpha = 0.7f)
        Box(
            Modifier.size(8.dp).clip(CircleShape).background(dotColor)
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text = if (active) "Active" else "Standby",
            style = MaterialTheme.typography.labelLarge,
            color = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Every size here is a fraction of the canvas width w or height h, so the drawing scales with the
 * card's width and the fixed 118.dp height.
 */
@Composable
private fun BoardIllustration(state: MqttRepository.BoardState?, modifier: Modifier = Modifier) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Canvas units are pixels, so this 26f corner does not scale with screen density the way
        // the card's 26.dp does.
        val r = CornerRadius(26f, 26f)

        // --- Background device plate ---
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = 0.07f),
                    Color.White.copy(alpha = 0.02f),
                    Color.White.copy(alpha = 0.05f),
                )
            ),
            topLeft = Offset.Zero, size = Size(w, h),
            cornerRadius = r,
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.12f),
            topLeft = Offset.Zero, size = Size(w, h),
            cornerRadius = r, style = Stroke(width = 1.5f),
        )

        // --- Switch panel: dots/bars in the top area ---
        val switchCount = 3
        val barWidth = w * 0.10f
        val barHeight = h * 0.3f
        val gap = w * 0.09f
        // With three bars: 3 × 0.10w + 2 × 0.09w = 0.48w, so startX = 0.26w and the row is centred
        // horizontally.
        val totalSw = switchCount * barWidth + (switchCount - 1) * gap
        val startX = (w - totalSw) / 2
        // The bars run from 0.16h down to 0.46h (0.16h plus a bar height of 0.3h), which keeps
        // them clear of the fan gauge below.
        val swY = h * 0.16f
        val swR = CornerRadius(barWidth / 2, barWidth / 2)

        // The comparison with true makes both a null state and a null switch field count as off.
        val switchStates = listOf(state?.switch1 == true, state?.switch2 == true, state?.switch3 == true)
        switchStates.forEachIndexed { i, on ->
            val sx = startX + i * (barWidth + gap)
            // Background trough
            drawRoundRect(
                Color.White.copy(alpha = 0.06f),
                Offset(sx, swY), Size(barWidth, barHeight), swR,
            )
            // An on switch fills the whole trough. An off switch gets a short stub from 0.55 to
            // 0.95 of the trough height, so it sits in the lower part of the bar.
            if (on) {
                // Glowing active bar
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(
                        lightBulbOn.copy(alpha = 0.9f),
                        lightBulbOn.copy(alpha = 0.35f),
                    )),
                    topLeft = Offset(sx, swY), size = Size(barWidth, barHeight),
                    cornerRadius = swR,
                )
            } else {
                // Inactive: dull inner stub
                drawRoundRect(
                    Color.White.copy(alpha = 0.16f),
                    Offset(sx, swY + barHeight * 0.55f), Size(barWidth, barHeight * 0.4f), swR,
                )
            }
        }

        // --- Fan gauge: bottom area ---
        val gaugeR = h * 0.20f
        // The gauge is centred at 0.70h with a radius of 0.20h, so it spans 0.50h to 0.90h, below
        // the bars that end at 0.46h.
        val gaugeC = Offset(w / 2, h * 0.70f)
        val fanOn = state?.fan == true
        // A missing speed becomes 0, and out-of-range values are clamped, so the sweep below never
        // exceeds 270°.
        val speed = (state?.fanSpeed ?: 0).coerceIn(0, 100)
        val auraColor = if (fanOn) fanAccent else dim.copy(alpha = 0.35f)

        // Track
        drawCircle(Color.White.copy(alpha = 0.05f), gaugeR, gaugeC)
        // Active arc
        val arcTopLeft = Offset(gaugeC.x - gaugeR, gaugeC.y - gaugeR)
        // Compose measures angles clockwise from three o'clock, so the arc starts at lower left
        // and sweeps clockwise. Speed 50 gives a 135° sweep and speed 0 draws nothing. Passing
        // false for useCenter draws only the stroke, not a pie slice. With the fan off but a
        // nonzero speed, the arc still shows that speed in the dimmed colour.
        drawArc(
            auraColor, 135f, speed / 100f * 270f, false,
            topLeft = arcTopLeft, size = Size(gaugeR * 2, gaugeR * 2),
            style = Stroke(7f, cap = StrokeCap.Round),
        )
        // Hub
        drawCircle(
            if (fanOn) fanAccent.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.12f),
            gaugeR * 0.38f, gaugeC,
        )
        // This ring is drawn on top of the filled hub and is brighter when the fan is on.
        drawCircle(
            Color.White.copy(alpha = if (fanOn) 0.5f else 0.15f),
            gaugeR * 0.38f, gaugeC, style = Stroke(1.5f),
        )
    }
}
