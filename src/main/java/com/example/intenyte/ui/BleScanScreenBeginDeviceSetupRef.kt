/*
 * Wraps beginDeviceSetup as a function object that takes the chosen BLE device. Each call passes
 * the captured view model, context, Wi-Fi and step state holders, and that device. This lets it be
 * used wherever a (BleDiscoveredDevice) -> Unit handler is expected.
 */
package com.example.intenyte.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.BleDiscoveredDevice

internal class BleScanScreenBeginDeviceSetupRef(
    private val viewModel: SmartHomeViewModel,
    private val selectedState: MutableState<BleDiscoveredDevice?>,
    private val wifiSsidState: MutableState<String?>,
    private val wifiPasswordState: MutableState<String>,
    private val context: Context,
    private val currentWifiSsidState: MutableState<String?>,
    private val stepState: MutableState<ProvisionStep>,
) : Function1<BleDiscoveredDevice, Unit> {
    override fun invoke(device: BleDiscoveredDevice) {
        beginDeviceSetup(
            viewModel,
            selectedState,
            wifiSsidState,
            wifiPasswordState,
            context,
            currentWifiSsidState,
            stepState,
            device
        )
    }

}
