/*
 * Holds a view model, a callback and two state holders. Each time it is invoked as a no-argument
 * function, it passes them to confirmBoardName, so it can serve as a () -> Unit handler.
 */
package com.example.intenyte.ui

import androidx.compose.runtime.MutableState
import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.Nt01Device

internal class BleScanScreenConfirmBoardNameRef(
    private val viewModel: SmartHomeViewModel,
    private val onProvisioned: (Nt01Device) -> Unit,
    private val pendingBoardState: MutableState<Nt01Device?>,
    private val boardNameState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        confirmBoardName(viewModel, onProvisioned, pendingBoardState, boardNameState)
    }

}
