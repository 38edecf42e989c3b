/*
 * Draws the home screen. It collects the view model's board cards, connection state and status
 * message as Compose state, so the screen redraws whenever any of them changes. Below a header
 * holding the settings and add buttons, it shows a connection summary, then either a two-column
 * board grid or an empty-state prompt, then an optional status line. Rename and remove requests
 * from the grid only store the chosen device in local state, which opens the matching dialog.
 * Confirming a dialog calls the view model with that device's id and then clears the state to
 * close the dialog.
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
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.Nt01Device
import com.example.intenyte.mqtt.MqttRepository
import com.example.intenyte.ui.theme.statusConnected
import com.example.intenyte.ui.theme.statusConnecting
import com.example.intenyte.ui.theme.statusDisconnected

@Composable
fun HomeScreen(
    viewModel: SmartHomeViewModel,
    onOpenBoard: (String) -> Unit,
    onAddNew: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The no-argument collectAsState reads each flow's current value, so these values are ready on
    // the first frame and update on every new emission.
    val boardCards by viewModel.boardCards.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()
    // A null value means no dialog is shown, and a non-null value opens the dialog for that
    // device. Because this uses remember and not rememberSaveable, an open dialog is lost on a
    // configuration change.
    var renameTarget by remember { mutableStateOf<Nt01Device?>(null) }
    var removeTarget by remember { mutableStateOf<Nt01Device?>(null) }

    GlassBackground(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f makes the title column take all leftover width, which pushes both icon
                // buttons to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("INTENYTE", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), style = MaterialTheme.typography.labelLarge)
                    Text("My Home", color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(Icons.Rounded.Settings, contentDescription = "Global settings", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = onAddNew) {
                    Icon(Icons.Rounded.Add, contentDescription = "Register new board", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Padding is applied after verticalScroll, so it sits inside the scrolled content. The
            // 32dp bottom gap therefore scrolls with the last card instead of staying fixed at the
            // bottom.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 32.dp),
            ) {
                // The active count only counts cards whose active flag is true. For example, three
                // cards with one active gives a boardCount of 3 and an activeCount of 1.
                HomeSummaryPill(connectionState, boardCards.size, boardCards.count { it.active })
                Spacer(Modifier.height(20.dp))
                if (boardCards.isEmpty()) {
                    EmptyBoardState(onAddNew)
                } else {
                    // The grid callbacks only set a dialog target here. The actual rename or
                    // remove happens later, when the user confirms in the dialog.
                    BoardGrid(boardCards, onOpenBoard,
                        onRename = { device -> renameTarget = device },
                        onRemove = { device -> removeTarget = device })
                }
                // The status line appears only while the view model holds a non-null message. Its
                // isError flag switches the text to the theme's error colour.
                statusMessage?.let { message ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        message.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (message.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }
        }
    }

    // The dialogs are called outside GlassBackground and are driven only by the two target states.
    // Dismissing a dialog clears its target without calling the view model, while confirming calls
    // the view model first and then clears the target.
    renameTarget?.let { device ->
        RenameBoardDialog(device = device,
            onDismiss = { renameTarget = null },
            onConfirmRename = { newName -> viewModel.renameBoard(device.deviceId, newName); renameTarget = null })
    }
    removeTarget?.let { device ->
        RemoveBoardDialog(device = device,
            onDismiss = { removeTarget = null },
            onConfirm = { viewModel.removeBoard(device.deviceId); removeTarget = null })
    }
}

@Composable
private fun BoardGrid(
    cards: List<SmartHomeViewModel.BoardCard>,
    onOpenBoard: (String) -> Unit,
    onRename: (Nt01Device) -> Unit,
    onRemove: (Nt01Device) -> Unit,
) {
    // Cards are split into rows of at most two. For example, five cards become rows of 2, 2 and 1.
    cards.chunked(2).forEach { rowItems ->
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            rowItems.forEach { card ->
                BoardCard(card = card,
                    onClick = { onOpenBoard(card.boardId) },
                    onRename = { onRename(card.device) },
                    onRemove = { onRemove(card.device) },
                    modifier = Modifier.weight(1f))
            }
            // In a row holding a single card, this weighted spacer takes the second half of the
            // width. Without it, the lone card would stretch across the whole row.
            if (rowItems.size == 1) Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun HomeSummaryPill(connectionState: MqttRepository.ConnectionState, boardCount: Int, activeCount: Int) {
    // Each connection state is turned into a label and a dot colour in one step, and the pair is
    // unpacked into the two values used below.
    val (label, dotColor) = when (connectionState) {
        is MqttRepository.ConnectionState.Connected -> "Connected" to statusConnected
        is MqttRepository.ConnectionState.Connecting -> "Connecting…" to statusConnecting
        is MqttRepository.ConnectionState.Disconnected -> "Offline" to statusDisconnected
    }
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(dotColor))
                Spacer(modifier = Modifier.size(10.dp))
                Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            }
            // With zero boards the text is "No boards yet", whatever the active count is.
            // Otherwise the word is singular only for exactly one board, and the active part is
            // added only when activeCount is above zero. For example, (1, 0) gives "1 board" and
            // (4, 2) gives "4 boards · 2 active".
            val summary = if (boardCount == 0) "No boards yet"
            else "$boardCount ${if (boardCount == 1) "board" else "boards"}${if (activeCount > 0) " · $activeCount active" else ""}"
            Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun EmptyBoardState(onAddNew: () -> Unit) {
    // The whole empty-state surface is clickable and calls the same onAddNew as the header's add
    // button.
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 28.dp, onClick = onAddNew) {
        Text(
            "Tap + to register an NT01 board. We match boards by MQTT device ID, so you can name each one separately.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }
}
