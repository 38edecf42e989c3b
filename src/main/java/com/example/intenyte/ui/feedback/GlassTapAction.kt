package com.example.intenyte.ui.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * The tap feedback for controls that run a command themselves: the returned action plays the same
 * feedback as a tap on a glass surface.
 */
@Composable
fun rememberGlassTapAction(): () -> Unit {
    val context = LocalContext.current
    val view = LocalView.current
    return remember(context, view) { { AppleTapSound.play(context, view) } }
}
