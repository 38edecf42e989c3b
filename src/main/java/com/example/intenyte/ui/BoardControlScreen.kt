/*
 * Renders the control screen for one board, picked out of the view model's device list by boardId.
 * The screen gathers connection, light switch, fan, schedule, alarm and status values from the
 * view model's state flows through collectAsState, so any emission recomposes it. Every tap is
 * sent back to a view model method, such as setSwitch, setFan, the fan speed callbacks, reconnect,
 * or the schedule and alarm add, update and remove calls. Which dialog is open is kept in local
 * remembered state, and the dialogs are emitted after GlassBackground rather than inside its
 * scrolling column.
 */
package com.example.intenyte.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.Nt01Device
import com.example.intenyte.mqtt.MqttRepository
import com.example.intenyte.schedule.ScheduleItem
import com.example.intenyte.ui.feedback.rememberGlassTapAction
import com.example.intenyte.ui.theme.lightBulbOn
import com.example.intenyte.ui.theme.statusConnected
import com.example.intenyte.ui.theme.statusConnecting
import com.example.intenyte.ui.theme.statusDisconnected

/**
 * Only the device lookup uses boardId; the switch, fan, schedule, alarm and status flows are read
 * from the view model without it, so they show whatever those flows hold at the moment.
 */
@Composable
fun BoardControlScreen(
    viewModel: SmartHomeViewModel,
    boardId: String,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val devices by viewModel.devices.collectAsState()
    // Is null when no device has a matching deviceId; the header title and ConnectionPill both
    // handle that case.
    val device = devices.firstOrNull { it.deviceId == boardId }
    val connectionState by viewModel.connectionState.collectAsState()
    // These are snapshots taken at composition, and each toggle below sends their inverse, so a
    // tap asks for the opposite of the last value drawn on screen.
    val switch1 by viewModel.switch1State.collectAsState()
    val switch2 by viewModel.switch2State.collectAsState()
    val switch3 by viewModel.switch3State.collectAsState()
    val fanState by viewModel.fanState.collectAsState()
    val fanSpeedSlider by viewModel.fanSpeedSlider.collectAsState()
    val schedules by viewModel.schedules.collectAsState()
    val alarms by viewModel.alarms.collectAsState()
    val status by viewModel.statusMessage.collectAsState()

    // Plain remember keeps these flags across recompositions but not across a configuration
    // change, so an open dialog closes when the activity is recreated.
    var showScheduleDialog by remember { mutableStateOf(false) }
    // A non-null value opens the edit dialog for that item; it is separate from
    // showScheduleDialog, which opens the empty add dialog.
    var editingSchedule by remember { mutableStateOf<ScheduleItem?>(null) }
    var showAlarmDialog by remember { mutableStateOf(false) }
    // Called before each light and fan toggle view model call; the Reconnect button and the list
    // actions do not call it.
    val glassTap = rememberGlassTapAction()

    GlassBackground(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                // weight(1f) gives this column all the width between the two icon buttons, which
                // keeps the title centred between them.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "INTENYTE",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    )
                    // Falls back to the raw boardId while no matching device is in the list.
                    Text(
                        device?.title ?: boardId,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(Icons.Outlined.Settings, contentDescription = "Settings")
                }
            }

            // The scroll modifier comes before the padding, so the 20dp sides and 32dp bottom sit
            // inside the scrolling content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 32.dp),
            ) {
                // Receives the device as well as the connection state so it can show "No board"
                // when the lookup above failed.
                ConnectionPill(connectionState = connectionState, device = device)

                Spacer(Modifier.height(20.dp))

                GlassSurface(Modifier.fillMaxWidth(), 28.dp) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                    ) {
                        Text(
                            "Lights",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // If switch1 is false, the tap calls setSwitch(1, true); each bulb
                            // sends its own index, 1 to 3, with the inverse of its own state.
                            LightControl("1", switch1, { glassTap(); viewModel.setSwitch(1, !switch1) })
                            LightControl("2", switch2, { glassTap(); viewModel.setSwitch(2, !switch2) })
                            LightControl("3", switch3, { glassTap(); viewModel.setSwitch(3, !switch3) })
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                GlassSurface(Modifier.fillMaxWidth(), 28.dp) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Fan",
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // isActive follows the fan state, and the tap sends the opposite
                            // value, so a fan that is on gets setFan(false).
                            GlassCircleButton(
                                modifier = Modifier.size(48.dp),
                                isActive = fanState,
                                onClick = { glassTap(); viewModel.setFan(!fanState) },
                            ) {
                                Icon(
                                    Icons.Outlined.Power,
                                    contentDescription = "Toggle fan",
                                    modifier = Modifier.size(22.dp),
                                    tint = if (fanState) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // Live changes update the slider; the final value is committed when dragging ends.
                        CircularFanRegulator(
                            fanSpeed = fanSpeedSlider,
                            fanEnabled = fanState,
                            onSpeedChange = viewModel::onFanSpeedChange,
                            onSpeedChangeFinished = { viewModel.onFanSpeedChangeComplete(fanSpeedSlider) },
                        )
                    }
                }

                // Only Disconnected shows the button; Connecting, Connected and any other state
                // hide it.
                if (connectionState is MqttRepository.ConnectionState.Disconnected) {
                    Spacer(Modifier.height(12.dp))
                    TextButton(
                        onClick = { viewModel.reconnect() },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("Reconnect") }
                }

                // A null status shows no line; when a message is present, isError picks the error
                // colour over the muted one.
                status?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        message.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (message.isError) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }

                Spacer(Modifier.height(18.dp))

                // onEdit opens the edit dialog by setting editingSchedule, while onRemove calls
                // the view model directly with no confirmation step.
                ScheduleSection(
                    schedules = schedules,
                    onAdd = { showScheduleDialog = true },
                    onEdit = { editingSchedule = it },
                    onRemove = { viewModel.removeSchedule(it) },
                )

                Spacer(Modifier.height(14.dp))

                // Alarms offer add and remove only; no edit path is passed here.
                AlarmSection(
                    alarms = alarms,
                    onAdd = { showAlarmDialog = true },
                    onRemove = { viewModel.removeAlarm(it) },
                )
            }
        }
    }

    // showScheduleDialog is only reset in onDismiss; onConfirm here does nothing but pass the new
    // item to addSchedule.
    if (showScheduleDialog) {
        ScheduleDialog(
            title = "Add Schedule",
            confirmText = "Add",
            onDismiss = { showScheduleDialog = false },
            onConfirm = { viewModel.addSchedule(it) },
        )
    }
    // Passing the item as initial fills the dialog with its values, and Save goes to
    // updateSchedule instead of addSchedule; clearing editingSchedule closes the dialog.
    editingSchedule?.let { item ->
        ScheduleDialog(
            title = "Edit Schedule",
            confirmText = "Save",
            initial = item,
            onDismiss = { editingSchedule = null },
            onConfirm = { viewModel.updateSchedule(it) },
        )
    }
    // Like the schedule dialog, the flag is only cleared by onDismiss, and confirm just forwards
    // the alarm to addAlarm.
    if (showAlarmDialog) {
        AddAlarmDialog(
            onDismiss = { showAlarmDialog = false },
            onConfirm = { viewModel.addAlarm(it) },
        )
    }
}

/**
 * Shows a coloured dot with a state label, plus either a spinner or the device id on the right.
 */
@Composable
private fun ConnectionPill(
    connectionState: MqttRepository.ConnectionState,
    device: Nt01Device?,
) {
    // The order of the branches matters: a missing device wins over any connection state, so
    // Connected with no device still reads "No board" in the disconnected colour; the else branch
    // covers Disconnected and any other state.
    val (label, color) = when {
        device == null -> "No board" to statusDisconnected
        connectionState is MqttRepository.ConnectionState.Connected -> "Connected" to statusConnected
        connectionState is MqttRepository.ConnectionState.Connecting -> "Connecting…" to statusConnecting
        else -> "Offline" to statusDisconnected
    }
    GlassSurface(Modifier.fillMaxWidth(), 20.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(color),
                )
                Spacer(Modifier.size(10.dp))
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // The right side is chosen separately from the label: the spinner shows while
            // Connecting even when device is null, the id shows for any other state once a device
            // exists, and nothing shows otherwise.
            if (connectionState is MqttRepository.ConnectionState.Connecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary,
                )
            } else if (device != null) {
                Text(
                    device.deviceId,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Draws one light as a 72dp round button with its label underneath; the toggle logic comes from
 * the caller.
 */
@Composable
private fun LightControl(label: String, isOn: Boolean, onToggle: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        GlassCircleButton(
            modifier = Modifier.size(72.dp),
            isActive = isOn,
            onClick = onToggle,
        ) {
            // The label goes into the content description, so light "2" is read out as "Light 2".
            Icon(
                Icons.Outlined.Lightbulb,
                contentDescription = "Light $label",
                modifier = Modifier.size(28.dp),
                tint = if (isOn) lightBulbOn
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The label text dims to onSurfaceVariant when off, following the same isOn flag as the
        // bulb tint.
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = if (isOn) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
