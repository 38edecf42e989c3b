/*
 * Stops the view model's BLE scan when Compose disposes this effect result.
 */
package com.example.intenyte.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.intenyte.SmartHomeViewModel

class BleScanScreenDisposableEffect(
    private val viewModel: SmartHomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopBleScan()
    }
}
