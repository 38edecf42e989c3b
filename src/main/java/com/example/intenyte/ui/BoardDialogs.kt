/*
 * Two confirmation dialogs for a saved board, rename and remove. Both pass the user's choice to
 * the caller and do the renaming or removing themselves. Neither closes itself on confirm, so the
 * caller must close it. RenameBoardDialog keeps only the text being edited as its own state.
 * RemoveBoardDialog has no state.
 */
package com.example.intenyte.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.intenyte.device.Nt01Device

/**
 * Edits the board's room name. The text is passed on as typed: a blank name clears the room name,
 * and the card falls back to the model name.
 */
@Composable
fun RenameBoardDialog(
    device: Nt01Device,
    onDismiss: () -> Unit,
    onConfirmRename: (String) -> Unit,
) {
    // Keyed on deviceId, so a dialog reused for another board starts from that board's room name,
    // or an empty string if it has none.
    var name by remember(device.deviceId) { mutableStateOf(device.roomName.orEmpty()) }
    // Save passes the text exactly as typed, with no trimming and no blank check.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirmRename(name) }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Rename board") },
        text = {
            Column {
                // Model and id stay visible, so the board is recognisable while its name is being
                // cleared or changed.
                Text(
                    "${device.modelName} · ${device.deviceId}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // The placeholder shows the board's current display name while the field is empty.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Room name") },
                    placeholder = { Text(device.displayName) },
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * Confirm only calls onConfirm. Removing the board and closing the dialog are both left to the
 * caller.
 */
@Composable
fun RemoveBoardDialog(
    device: Nt01Device,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The error colour marks Remove as the destructive choice.
                Text("Remove", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Remove board") },
        text = {
            Text("Remove ${device.title} from this phone? Its schedules and alarms are removed with it.")
        },
    )
}
