package com.example.intenyte.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkColorScheme = darkColorScheme(
    primary = nightPrimary,
    onPrimary = nightOnPrimary,
    secondary = nightSecondary,
    background = nightBackground,
    onBackground = nightOnSurface,
    surface = nightSurface,
    onSurface = nightOnSurface,
    surfaceVariant = nightSurfaceVariant,
    onSurfaceVariant = nightOnSurfaceVariant,
    // Menus and dialogs sit on these containers.
    surfaceContainer = nightSurface,
    surfaceContainerHigh = nightSurfaceVariant,
    error = nightError,
)

private val LightColorScheme = lightColorScheme(
    primary = dayPrimary,
    background = dayBackground,
)

@Composable
fun IntenyteTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content,
    )
}
