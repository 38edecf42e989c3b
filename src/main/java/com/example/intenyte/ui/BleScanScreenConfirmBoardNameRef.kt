package com.example.intenyte.ui

import androidx.compose.runtime.MutableState
import com.example.intenyte.SmartHomeViewModel
import com.example.intenyte.device.Nt01Device
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class BleScanScreenConfirmBoardNameRef(
    private val viewModel: SmartHomeViewModel,
    private val onProvisioned: (Nt01Device) -> Unit,
    private val pendingBoardState: MutableState<Nt01Device?>,
    private val boardNameState: MutableState<String>,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "confirmBoardName", "BleScanScreen\$confirmBoardName(Lcom/example/intenyte/SmartHomeViewModel;Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    override fun invoke() {
        confirmBoardName(viewModel, onProvisioned, pendingBoardState, boardNameState)
    }

}
