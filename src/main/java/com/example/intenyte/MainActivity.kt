/*
 * Runs the app's whole UI as one Compose tree. It switches between home, board control, BLE scan
 * and settings screens by keeping the current screen in remembered state and branching on it. One
 * SmartHomeViewModel, built by SmartHomeViewModelFactory from this activity, is passed to every
 * screen so they share its state. Each screen's callbacks assign a new screen value, which
 * triggers recomposition of the branch. Settings records which screen opened it so that leaving it
 * goes back there.
 */
package com.example.intenyte

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.intenyte.ui.BleScanScreen
import com.example.intenyte.ui.BoardControlScreen
import com.example.intenyte.ui.HomeScreen
import com.example.intenyte.ui.SettingsScreen
import com.example.intenyte.ui.theme.IntenyteTheme

class MainActivity : ComponentActivity() {

    /**
     * Each possible screen as a value; Control carries the board id the control screen shows, and
     * data types give value equality between screens.
     */
    private sealed interface AppScreen {
        data object Home : AppScreen
        data object Settings : AppScreen
        data class Control(
            val boardId: String,
        ) : AppScreen
        data object BleScan : AppScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            IntenyteTheme(darkTheme = true) {
                val viewModel: SmartHomeViewModel = viewModel(
                    factory = SmartHomeViewModelFactory(this@MainActivity),
                )

                // Plain remember survives recomposition but not activity recreation, so a
                // configuration change starts again at Home.
                var screen by remember { mutableStateOf<AppScreen>(AppScreen.Home) }
                // This must be set before switching to Settings; for example, opening Settings
                // from Control("b1") makes back return to Control("b1").
                var settingsReturnTo by remember { mutableStateOf<AppScreen>(AppScreen.Home) }
                // Collected as state so Settings recomposes whenever the view model's active
                // device changes.
                val activeBoard by viewModel.activeDevice.collectAsState()

                // Binding current allows the smart cast to Control for boardId and fixes the exact
                // screen value that the Settings lambda captures.
                when (val current = screen) {
                    is AppScreen.Home -> HomeScreen(
                        viewModel = viewModel,
                        onOpenBoard = { boardId ->
                            viewModel.openBoard(boardId)
                            screen = AppScreen.Control(boardId)
                        },
                        onAddNew = {
                            screen = AppScreen.BleScan
                        },
                        onOpenSettings = {
                            settingsReturnTo = AppScreen.Home
                            screen = AppScreen.Settings
                        },
                    )

                    is AppScreen.Control -> {
                        BoardControlScreen(
                            viewModel = viewModel,
                            boardId = current.boardId,
                            onBack = { screen = AppScreen.Home },
                            onOpenSettings = {
                                settingsReturnTo = current
                                screen = AppScreen.Settings
                            },
                        )
                    }

                    is AppScreen.BleScan -> {
                        BleScanScreen(
                            viewModel = viewModel,
                            onCancel = { screen = AppScreen.Home },
                            onProvisioned = { device ->
                                screen = AppScreen.Control(device.deviceId)
                            },
                        )
                    }

                    is AppScreen.Settings -> {
                        // Settings receives the view model's active device rather than a board id,
                        // so it shows whatever activeDevice holds at that moment.
                        SettingsScreen(
                            device = activeBoard,
                            viewModel = viewModel,
                            onBack = { screen = settingsReturnTo },
                        )
                    }
                }
            }
        }
    }
}
