/*
 * Guides the user through adding a board over BLE. The flow moves through ProvisionStep values:
 * Scan, then ChooseNetwork or ManualNetwork (with PhonePasswordOnce when no password is saved),
 * then Sending, then Name. The flow's state is held in remembered MutableState objects, which the
 * screen passes to beginDeviceSetup, sendCredentials and confirmBoardName. These functions change
 * the step themselves. The scan results, scanning flag, provisioning text and status message all
 * come from the view model's flows. The screen only reaches Name through the view model's
 * provisioning callback. confirmBoardName then saves the name and hands the new device to
 * onProvisioned.
 */
package com.example.intenyte.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.BleDiscoveredDevice
import com.example.intenyte.device.Nt01Device
import com.example.intenyte.wifi.WifiCredentialStore
import com.example.intenyte.wifi.getCurrentWifiInfo

/**
 * Adds a board over BLE: scan, pick a board, choose the Wi-Fi it should join, send the
 * credentials, then name the room.
 */
@Composable
fun BleScanScreen(
    viewModel: SmartHomeViewModel,
    onCancel: () -> Unit,
    onProvisioned: (Nt01Device) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Compose context is used to read the phone's current Wi-Fi and to build the credential
    // store.
    val context = LocalContext.current
    val devices by viewModel.discoveredBleDevices.collectAsState()
    val scanning by viewModel.bleScanning.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()
    val provisioningStatus by viewModel.bleProvisioningStatus.collectAsState()

    // Every transition happens by writing this value; the when block below draws only the current
    // step.
    val stepState = remember { mutableStateOf(ProvisionStep.Scan) }
    // The board chosen in the scan list. sendCredentials does nothing while it is null.
    val selectedState = remember { mutableStateOf<BleDiscoveredDevice?>(null) }
    // The SSID that will be sent. It is null when the phone has no Wi-Fi, and it is edited
    // directly in ManualNetwork.
    val wifiSsidState = remember { mutableStateOf<String?>(null) }
    val wifiPasswordState = remember { mutableStateOf("") }
    // The phone's Wi-Fi name at the time a board was picked. "Try again" uses it to choose between
    // ChooseNetwork and ManualNetwork.
    val currentWifiSsidState = remember { mutableStateOf<String?>(null) }
    // Filled only by the provisioning callback; naming the room does nothing until it is set.
    val pendingBoardState = remember { mutableStateOf<Nt01Device?>(null) }
    val boardNameState = remember { mutableStateOf("") }
    // Keeps a send failure visible after the status message changes, and is cleared by "Try again"
    // or by a new send.
    val sendErrorState = remember { mutableStateOf<String?>(null) }
    // Set from the last permission result and shown as a hint in the scan step.
    var permissionDenied by remember { mutableStateOf(false) }

    // Keyed on viewModel and context, so the same callback is reused across recompositions.
    val onPick = remember(viewModel, context) {
        BleScanScreenBeginDeviceSetupRef(viewModel, selectedState, wifiSsidState, wifiPasswordState, context, currentWifiSsidState, stepState)
    }
    val onConfirmName = remember(viewModel, onProvisioned) {
        BleScanScreenConfirmBoardNameRef(viewModel, onProvisioned, pendingBoardState, boardNameState)
    }
    // Keyed on viewModel only; the state objects it closes over are remembered and stay the same
    // instances.
    val onSend = remember(viewModel) {
        { ssid: String, password: String -> sendCredentials(viewModel, selectedState, stepState, sendErrorState, pendingBoardState, ssid, password) }
    }
    // The scan starts once the Bluetooth permissions are granted; an already granted set answers
    // at once without a prompt.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        permissionDenied = granted.values.any { !it }
        if (!permissionDenied) viewModel.startBleScan()
    }
    // Always asks for the full set returned by blePermissions, for whichever Android version is
    // running.
    val requestScan = remember(permissionLauncher) { { permissionLauncher.launch(blePermissions()) } }
    // Remembered per context, so a password saved in PhonePasswordOnce can be read back later in
    // the same screen.
    val store = remember(context) { WifiCredentialStore(context) }

    GlassBackground(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("INTENYTE", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), style = MaterialTheme.typography.labelLarge)
                    Text("Add a board", color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                }
                IconButton(onClick = onCancel) {
                    Icon(Icons.Rounded.Close, contentDescription = "Cancel", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 32.dp),
            ) {
                // Only the current step is composed. Effects of a step that is no longer shown are
                // disposed.
                when (stepState.value) {
                    ProvisionStep.Scan -> {
                        // Scanning runs while this step is shown and stops when it is left.
                        DisposableEffect(viewModel) {
                            // Runs each time the Scan step enters composition, so each return to
                            // it asks for permissions and scans again.
                            requestScan()
                            BleScanScreenDisposableEffect(viewModel)
                        }
                        // Tapping a listed board calls onPick, which stops the scan and moves the
                        // flow to a network step.
                        ScanStep(devices, scanning, permissionDenied, onPick)
                    }
                    ProvisionStep.ChooseNetwork -> {
                        // This step is only reached when beginDeviceSetup found a phone SSID, so
                        // the value is not blank here.
                        val ssid = currentWifiSsidState.value.orEmpty()
                        StepCard("Wi-Fi for the board", "The board joins the network you choose.") {
                            ChoiceRow(ssid, "This phone's Wi-Fi") {
                                // A saved password is sent at once; otherwise it is asked for once.
                                val saved = store.getPassword(ssid)
                                // With no saved password, the flow moves to PhonePasswordOnce.
                                // That step reads wifiSsidState, which beginDeviceSetup set to
                                // this same SSID.
                                if (saved != null) onSend(ssid, saved) else stepState.value = ProvisionStep.PhonePasswordOnce
                            }
                            Spacer(Modifier.height(10.dp))
                            ChoiceRow("Other network", "Type its name and password") {
                                // Clears the offered SSID and password, so the manual form starts
                                // empty.
                                wifiSsidState.value = ""
                                wifiPasswordState.value = ""
                                stepState.value = ProvisionStep.ManualNetwork
                            }
                        }
                    }
                    ProvisionStep.PhonePasswordOnce -> {
                        val ssid = wifiSsidState.value.orEmpty()
                        StepCard("Password for $ssid", "Entered once, then saved on this phone.") {
                            PasswordField(wifiPasswordState)
                            SendButton {
                                // The password is saved before sending, whether or not
                                // provisioning works. An empty password is saved as well.
                                store.save(ssid, wifiPasswordState.value)
                                onSend(ssid, wifiPasswordState.value)
                            }
                        }
                    }
                    ProvisionStep.ManualNetwork -> {
                        StepCard("Other network", "The board joins this network.") {
                            OutlinedTextField(
                                value = wifiSsidState.value.orEmpty(),
                                onValueChange = { wifiSsidState.value = it },
                                label = { Text("Network name (SSID)") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            PasswordField(wifiPasswordState)
                            // Sends the SSID and password as typed, with no check. A blank SSID
                            // becomes an empty string.
                            SendButton { onSend(wifiSsidState.value.orEmpty(), wifiPasswordState.value) }
                        }
                    }
                    ProvisionStep.Sending -> {
                        // A failure is only reported through the status message, so it is kept
                        // here until the user tries again.
                        LaunchedEffect(statusMessage) {
                            // Runs again whenever the status message changes. Messages that are
                            // not errors leave a stored error in place.
                            statusMessage?.takeIf { it.isError }?.let { sendErrorState.value = it.message }
                        }
                        val error = sendErrorState.value
                        // Shows the view model's progress text, or "Connecting to device..." until
                        // the first progress arrives.
                        StepCard("Sending Wi-Fi to the board", provisioningStatus ?: "Connecting to device...") {
                            if (error == null) {
                                CircularProgressIndicator(modifier = Modifier.size(28.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
                            } else {
                                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                                // Clears the error before leaving, so the next send starts with a
                                // spinner.
                                TextButton(onClick = {
                                    sendErrorState.value = null
                                    stepState.value = if (currentWifiSsidState.value != null) ProvisionStep.ChooseNetwork else ProvisionStep.ManualNetwork
                                }) { Text("Try again") }
                            }
                        }
                    }
                    ProvisionStep.Name -> {
                        StepCard("Name the room", "The board is on Wi-Fi. Where is it?") {
                            OutlinedTextField(
                                value = boardNameState.value,
                                onValueChange = { boardNameState.value = it },
                                label = { Text("Room name") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(12.dp))
                            // Confirming calls onConfirmName; the room name is passed on as typed,
                            // even when blank.
                            Button(onClick = onConfirmName, modifier = Modifier.align(Alignment.End)) { Text("Save") }
                        }
                    }
                }
                // The Sending step shows its own error above, so the shared line is left out there.
                if (stepState.value != ProvisionStep.Sending) {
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
    }
}

/**
 * Shows a spinner and "Scanning…" while the scan runs and a count such as "3 found" once it stops,
 * followed by the tappable board list.
 */
@Composable
private fun ScanStep(
    devices: List<BleDiscoveredDevice>,
    scanning: Boolean,
    permissionDenied: Boolean,
    onPick: (BleDiscoveredDevice) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        if (scanning) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(10.dp))
        }
        Text(
            if (scanning) "Scanning for NT-01 boards…" else "${devices.size} found",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
    if (permissionDenied) {
        Text("Allow Bluetooth access to scan for NT-01 boards.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The list arrives strongest signal first, one entry per address.
    devices.forEach { device ->
        ChoiceRow("${device.modelName} · ${device.deviceId}", "${device.rssi} dBm", onClick = remember(onPick, device) { { onPick(device) } })
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * A titled glass card; its content sits in a column with 8 dp spacing under the title and
 * subtitle.
 */
@Composable
private fun StepCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 28.dp) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            content()
        }
    }
}

@Composable
private fun ChoiceRow(title: String, detail: String, onClick: () -> Unit) {
    // The whole card is the click target, so the row needs no separate button.
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp, onClick = onClick) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Reads from and writes to the shared state directly, so the typed password survives moving
 * between steps.
 */
@Composable
private fun PasswordField(passwordState: MutableState<String>) {
    OutlinedTextField(
        value = passwordState.value,
        onValueChange = { passwordState.value = it },
        label = { Text("Wi-Fi password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A ColumnScope extension, because the button uses align(Alignment.End) inside the card's column.
 */
@Composable
private fun ColumnScope.SendButton(onClick: () -> Unit) {
    Spacer(Modifier.height(4.dp))
    Button(onClick = onClick, modifier = Modifier.align(Alignment.End)) { Text("Send") }
}

/**
 * Android 12 and later ask for the Bluetooth permissions; location is asked on every version, for
 * scanning before 12 and for reading the phone's Wi-Fi name.
 */
private fun blePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On Android 12 (S) and later, scanning needs BLUETOOTH_SCAN and talking to the board
        // needs BLUETOOTH_CONNECT. Location is still included for the SSID lookup.
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Picks the board and offers the phone's current Wi-Fi with its saved password; with no Wi-Fi
 * name to offer, the network is typed instead.
 */
internal fun beginDeviceSetup(
    viewModel: SmartHomeViewModel,
    selectedState: MutableState<BleDiscoveredDevice?>,
    wifiSsidState: MutableState<String?>,
    wifiPasswordState: MutableState<String>,
    context: Context,
    currentWifiSsidState: MutableState<String?>,
    stepState: MutableState<ProvisionStep>,
    device: BleDiscoveredDevice,
) {
    // Stops the scan first, so the list no longer changes once a board is picked.
    viewModel.stopBleScan()
    selectedState.value = device
    // A blank SSID counts as no Wi-Fi, which sends the user to the manual form.
    val ssid = context.getCurrentWifiInfo()?.ssid?.takeIf { it.isNotBlank() }
    currentWifiSsidState.value = ssid
    wifiSsidState.value = ssid
    // The password is prefilled from the store. An SSID with nothing saved, or no SSID at all,
    // gives an empty password.
    wifiPasswordState.value = ssid?.let { WifiCredentialStore(context).getPassword(it) }.orEmpty()
    stepState.value = if (ssid != null) ProvisionStep.ChooseNetwork else ProvisionStep.ManualNetwork
}

/**
 * Starts provisioning with the chosen SSID and password. It clears any earlier error, switches to
 * the Sending step, and goes on to Name only when the view model's callback delivers the device.
 */
private fun sendCredentials(
    viewModel: SmartHomeViewModel,
    selectedState: MutableState<BleDiscoveredDevice?>,
    stepState: MutableState<ProvisionStep>,
    sendErrorState: MutableState<String?>,
    pendingBoardState: MutableState<Nt01Device?>,
    ssid: String,
    password: String,
) {
    // Without a selected board nothing happens and the step stays where it is.
    val selected = selectedState.value ?: return
    sendErrorState.value = null
    stepState.value = ProvisionStep.Sending
    // The callback is the only path forward from Sending. A failure shows up only through the
    // status message, which the Sending step watches.
    viewModel.provisionDevice(selected, ssid, password) { device ->
        pendingBoardState.value = device
        stepState.value = ProvisionStep.Name
    }
}

/** Saves the room name, opens the board and leaves the screen. */
internal fun confirmBoardName(
    viewModel: SmartHomeViewModel,
    onProvisioned: (Nt01Device) -> Unit,
    pendingBoardState: MutableState<Nt01Device?>,
    boardNameState: MutableState<String>,
) {
    // Does nothing until provisioning has delivered a device.
    val device = pendingBoardState.value ?: return
    // Names the board before leaving, so the caller gets a device whose name is already stored.
    viewModel.nameBoard(device.deviceId, boardNameState.value)
    onProvisioned(device)
}
