package com.example.intenyte.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.BleDiscoveredDevice
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class BleScanScreenBeginDeviceSetupRef(
    private val viewModel: SmartHomeViewModel,
    private val selectedState: MutableState<BleDiscoveredDevice?>,
    private val wifiSsidState: MutableState<String?>,
    private val wifiPasswordState: MutableState<String>,
    private val context: Context,
    private val currentWifiSsidState: MutableState<String?>,
    private val stepState: MutableState<ProvisionStep>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "beginDeviceSetup", "BleScanScreen\$beginDeviceSetup(Lcom/example/intenyte/SmartHomeViewModel;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/content/Context;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/example/intenyte/device/BleDiscoveredDevice;)V", 0), Function1<BleDiscoveredDevice, Unit> {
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
