package com.example.intenyte.ui.theme

import androidx.compose.ui.graphics.Color

// Night-sky backdrop, top to bottom, used by GlassBackground's vertical gradient.
val spaceSkyTop = Color(0xFF070B1E)
val spaceSkyMid = Color(0xFF121A3D)
val spaceSkyBottom = Color(0xFF231B4A)

// Glass layers: a white sheen, a faint blue glow inside the card and the outline tint.
val glassHighlight = Color.White.copy(alpha = 0.14f)
val glassInnerGlow = Color(0xFF8FB8FF).copy(alpha = 0.07f)
val glassStroke = Color.White.copy(alpha = 0.28f)

// Status dots: green, amber and red tell the connection states apart; grey is a board in standby.
val statusConnected = Color(0xFF34C759)
val statusConnecting = Color(0xFFFFB340)
val statusDisconnected = Color(0xFFFF5A52)
val statusOff = Color(0xFF8E93A8)

// A lit bulb glows warm yellow, a running fan cool cyan.
val lightBulbOn = Color(0xFFFFD54F)
val fanAccent = Color(0xFF5AD8FF)

// Dark scheme
internal val nightPrimary = Color(0xFF9DB8FF)
internal val nightOnPrimary = Color(0xFF0A1433)
internal val nightSecondary = Color(0xFFB9A6FF)
internal val nightBackground = Color(0xFF070B1E)
internal val nightSurface = Color(0xFF141B3A)
internal val nightSurfaceVariant = Color(0xFF232B50)
internal val nightOnSurface = Color(0xFFEEF1FF)
internal val nightOnSurfaceVariant = Color(0xFFB3BAD8)
internal val nightError = Color(0xFFFF8A80)

// Light scheme
internal val dayPrimary = Color(0xFF3A5BC7)
internal val dayBackground = Color(0xFFF4F6FF)
