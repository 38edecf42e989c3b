/*
 * Compose UI for a board's alarms. AlarmSection is stateless: it draws the list from the given
 * items and hands add and remove requests to the caller, passing the alarm id for a removal.
 * AddAlarmDialog keeps its own form state, checks the typed time and builds an AlarmItem when
 * confirmed.
 */
package com.example.intenyte.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.intenyte.schedule.AlarmItem
import java.util.Calendar
import java.util.UUID

/**
 * The board's alarms in a glass card: each row shows its time, target and flicker count, with a
 * remove button that passes on the alarm's id.
 */
@Composable
fun AlarmSection(
    alarms: List<AlarmItem>,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
) {
    // A 28 dp corner radius and 20 dp padding, the same values used by the board's other cards.
    GlassSurface(Modifier.fillMaxWidth(), 28.dp) {
        Column(modifier = Modifier.padding(20.dp)) {
            SectionHeader("Alarms", "Add alarm", onAdd)
            // The header with its add button always shows; the hint only replaces an empty list.
            if (alarms.isEmpty()) {
                EmptySectionText("No alarms yet. Tap + to flicker a light or the fan at a set time.")
            }
            // One row per alarm in list order. The row's text uses the same target label as the
            // dialog's chips.
            alarms.forEach { alarm ->
                val time = alarm.timeString()
                TimedItemRow(time, "${alarmTargetLabel(alarm.deviceId)} · flickers ${alarm.flickerCount}×") {
                    // The time is part of the content description, so screen readers can tell the
                    // delete buttons apart.
                    RowIconButton(Icons.Outlined.Delete, "Remove alarm $time") { onRemove(alarm.id) }
                }
            }
        }
    }
}

/**
 * Asks for a new alarm: a light (deviceId 1–3) or the fan (0), a time and how many times it
 * flickers (1–5). Confirm hands on an item with a fresh id and then closes through onDismiss.
 */
@Composable
fun AddAlarmDialog(
    onDismiss: () -> Unit,
    onConfirm: (AlarmItem) -> Unit,
) {
    // Remembered once, so the prefilled time stays fixed across recompositions. At 9:05 the fields
    // start as "09" and "05".
    val now = remember { Calendar.getInstance() }
    var deviceId by remember { mutableStateOf(1) }
    var hourText by remember { mutableStateOf("%02d".format(now.get(Calendar.HOUR_OF_DAY))) }
    var minuteText by remember { mutableStateOf("%02d".format(now.get(Calendar.MINUTE))) }
    var flickerCount by remember { mutableStateOf(1) }

    // Out-of-range or non-numeric text becomes null. For example, "24" and "ab" give null and "7"
    // gives 7. A null disables Add and marks that field as an error.
    val hour = hourText.toIntOrNull()?.takeIf { it in 0..23 }
    val minute = minuteText.toIntOrNull()?.takeIf { it in 0..59 }

    // Confirm calls onConfirm first and onDismiss second, so the caller has the new item before
    // the dialog closes. The !! are safe only because the button is disabled while either value is
    // null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = hour != null && minute != null,
                onClick = {
                    onConfirm(
                        AlarmItem(
                            id = UUID.randomUUID().toString(),
                            deviceId = deviceId,
                            hour = hour!!,
                            minute = minute!!,
                            flickerCount = flickerCount,
                        ),
                    )
                    onDismiss()
                },
            ) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Add Alarm") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                FieldLabel("Device")
                // Lights 1–3 come first and the fan (0) last. The dialog starts with Light 1
                // selected.
                ChoiceChips(
                    options = listOf(1, 2, 3, 0).map { it to alarmTargetLabel(it) },
                    selected = deviceId,
                    onSelect = { deviceId = it },
                )
                FieldLabel("Time")
                // Each field gets its own error flag, so only the invalid one is highlighted.
                TimeFields(hourText, { hourText = it }, hour == null, minuteText, { minuteText = it }, minute == null)
                FieldLabel("Flickers")
                // Limits the flicker count to 1–5; it starts at 1.
                ChoiceChips(
                    options = (1..5).map { it to "$it" },
                    selected = flickerCount,
                    onSelect = { flickerCount = it },
                )
            }
        },
    )
}

/**
 * deviceId 1 to 3 is a light and anything else the fan, as in the alarm's MQTT payload.
 */
private fun alarmTargetLabel(deviceId: Int): String = if (deviceId in 1..3) "Light $deviceId" else "Fan"
