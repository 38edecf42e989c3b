/*
 * Shows a settings page for one Nt01Device: its identity, a button that puts the switchboard into
 * setup mode, a developer section behind a code, and a firmware upload. The developer unlock flag
 * and the OTA upload flag come from view model state flows, so the screen redraws when either
 * changes. The dialog's visibility, the typed code and the error flag are local remembered state.
 * When device is null, the identity lines fall back to Nt01Constants values and the Setup and OTA
 * buttons are disabled.
 */
package com.example.intenyte.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.intenyte.Nt01Constants
import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.Nt01Device

@Composable
fun SettingsScreen(
    device: Nt01Device?,
    viewModel: SmartHomeViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // developerUnlocked controls both the unlock button and whether the developer section is
    // drawn. otaUploading disables the OTA button and replaces its label with a spinner.
    val developerUnlocked by viewModel.developerUnlocked.collectAsState()
    val otaUploading by viewModel.otaUploading.collectAsState()
    val context = LocalContext.current
    // These three values survive recomposition through remember but are not saved across a
    // configuration change, so an open dialog and its typed code are lost on rotation.
    var showDeveloperCodeDialog by remember { mutableStateOf(false) }
    var developerCode by remember { mutableStateOf("") }
    var developerCodeError by remember { mutableStateOf(false) }
    // GetContent hands back a content Uri, or null when the user cancels the picker; a null Uri
    // does nothing.
    val firmwarePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Any exception from opening or reading the file is caught here and shown, and no
            // upload starts. A null stream from openInputStream also skips the upload.
            runCatching {
                // readBytes loads the whole file into memory before the upload is called, and use
                // closes the stream afterwards, even when reading throws.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    viewModel.uploadOtaFirmware(stream.readBytes())
                }
            }.onFailure { Toast.makeText(context, it.message ?: "Could not read the firmware file", Toast.LENGTH_LONG).show() }
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
        ) {
            Text("About", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(12.dp))
            // Name falls back to MODEL_NAME too, so with no device the Name and Model Name lines
            // show the same text.
            Text("Name: ${device?.title ?: Nt01Constants.MODEL_NAME}")
            Spacer(modifier = Modifier.height(6.dp))
            Text("Model Name: ${device?.modelName ?: Nt01Constants.MODEL_NAME}")
            Spacer(modifier = Modifier.height(6.dp))
            Text("Device ID: ${device?.deviceId ?: Nt01Constants.DEFAULT_DEVICE_ID}")
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                "Setup puts the switchboard into BLE provisioning mode so you can reconfigure Wi-Fi from Add New.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(16.dp))
            // enterSetupMode is given no device. Only the enabled flag ties it to having a device.
            Button(
                onClick = { viewModel.enterSetupMode() },
                modifier = Modifier.fillMaxWidth(),
                enabled = device != null
            ) {
                Text("Setup")
            }
            Spacer(modifier = Modifier.height(24.dp))
            // Each opening clears the previous code and error, so the dialog always starts empty.
            // The onClick check matches enabled, which already blocks clicks once unlocked.
            Button(
                onClick = {
                    if (!developerUnlocked) {
                        developerCode = ""
                        developerCodeError = false
                        showDeveloperCodeDialog = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !developerUnlocked
            ) {
                Text(if (developerUnlocked) "Developer Option (Unlocked)" else "Developer Option")
            }

            // This section appears only after unlockDeveloperOptions has succeeded and the
            // developerUnlocked flow reports true.
            if (developerUnlocked) {
                Spacer(modifier = Modifier.height(20.dp))
                Text("Developer Options", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(12.dp))
                Text("Model Name: ${device?.modelName ?: Nt01Constants.MODEL_NAME}")
                Spacer(modifier = Modifier.height(6.dp))
                Text("Device ID: ${device?.deviceId ?: Nt01Constants.DEFAULT_DEVICE_ID}")
                Spacer(modifier = Modifier.height(6.dp))
                // The same localIp decides whether the OTA button below is enabled.
                Text("ESP32 IP: ${device?.localIp ?: "Not available yet"}")
                Spacer(modifier = Modifier.height(16.dp))
                // The picker is filtered to the octet-stream MIME type, so some providers may list
                // only files that report that type.
                Button(
                    onClick = { firmwarePicker.launch("application/octet-stream") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !device?.localIp.isNullOrBlank() && !otaUploading
                ) {
                    if (otaUploading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("OTA Update Firmware")
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold and depends only on local state. Tapping outside it
    // or pressing Cancel closes it without checking the code.
    if (showDeveloperCodeDialog) {
        AlertDialog(
            onDismissRequest = { showDeveloperCodeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (viewModel.unlockDeveloperOptions(developerCode)) {
                            showDeveloperCodeDialog = false
                        } else {
                            developerCodeError = true
                        }
                    }
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeveloperCodeDialog = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Developer Option")
            },
            text = {
                Column {
                    Text("Enter developer code")
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = developerCode,
                        onValueChange = {
                            developerCode = it
                            developerCodeError = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        isError = developerCodeError,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    if (developerCodeError) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            "Invalid code",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }
}
