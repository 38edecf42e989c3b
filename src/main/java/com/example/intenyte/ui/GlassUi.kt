/*
 * Builds the app's frosted-glass look from three Compose pieces: a full-screen container painted
 * with a vertical sky gradient, a rounded panel that is clickable only when given a callback, and
 * a circular button whose fill and border change with an active flag. Both clickable pieces handle
 * taps the same way: a remembered wrapper plays AppleTapSound with the current context and host
 * view, then calls the caller's onClick, and no ripple indication is drawn. Accent tints come from
 * MaterialTheme's primary color, so they follow the active color scheme.
 */
package com.example.intenyte.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.intenyte.ui.feedback.AppleTapSound
import com.example.intenyte.ui.theme.glassHighlight
import com.example.intenyte.ui.theme.glassInnerGlow
import com.example.intenyte.ui.theme.glassStroke
import com.example.intenyte.ui.theme.spaceSkyBottom
import com.example.intenyte.ui.theme.spaceSkyMid
import com.example.intenyte.ui.theme.spaceSkyTop

@Composable
fun GlassBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller's modifier is applied first and fillMaxSize after it, so any size limit in that
    // modifier still holds; content runs in BoxScope so children can align themselves inside the
    // sky.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(spaceSkyTop, spaceSkyMid, spaceSkyBottom),
                ),
            ),
        content = content,
    )
}

@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // One shape object feeds both clip and border, so the outline always follows the same corners
    // as the clipped fill.
    val shape = RoundedCornerShape(cornerRadius)
    val accent = MaterialTheme.colorScheme.primary
    val context = LocalContext.current
    val hostView = LocalView.current
    // Modifier order matters here: clip comes before clickable and background, so both the touch
    // area and the gradient stay inside the rounded shape, and the border is drawn last, above the
    // fill.
    Box(
        modifier = modifier
            .clip(shape)
            .then(
                if (onClick != null) {
                    // These remember calls sit inside the if branch, so switching onClick between
                    // null and non-null changes their place in composition and they are created
                    // afresh.
                    val interactionSource = remember { MutableInteractionSource() }
                    // Keyed on onClick, the wrapper is rebuilt whenever the caller passes a new
                    // lambda instance, so it never calls a stale callback.
                    val onClickPlayingSound = remember(context, hostView, onClick) {
                        {
                            AppleTapSound.play(context, hostView)
                            onClick()
                        }
                    }
                    // With indication set to null, no ripple is drawn on press.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClickPlayingSound,
                    )
                } else {
                    // A bare Modifier adds no click handling, so without onClick the panel takes
                    // no clicks and plays no sound.
                    Modifier
                },
            )
            .background(
                Brush.linearGradient(
                    listOf(
                        glassHighlight,
                        Color.White.copy(alpha = 0.03f),
                        glassInnerGlow,
                        accent.copy(alpha = 0.04f),
                    ),
                ),
            )
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.22f),
                        glassStroke,
                        accent.copy(alpha = 0.15f),
                        Color.White.copy(alpha = 0.06f),
                    ),
                ),
                shape = shape,
            ),
        content = content,
    )
}

/**
 * Unlike GlassSurface, this button always takes clicks; isActive only switches its look between an
 * accent glow and faint white.
 */
@Composable
fun GlassCircleButton(
    modifier: Modifier = Modifier,
    isActive: Boolean,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val context = LocalContext.current
    val hostView = LocalView.current
    val interactionSource = remember { MutableInteractionSource() }
    val onClickPlayingSound = remember(context, hostView, onClick) {
        {
            AppleTapSound.play(context, hostView)
            onClick()
        }
    }
    // Clipping to CircleShape before clickable limits the hit area to the circle, not its square
    // bounds.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClickPlayingSound,
            )
            .background(
                if (isActive) {
                    // The active fill runs from the accent color at 0.42 alpha in the center,
                    // through 0.18 alpha, to nearly clear white at the edge.
                    Brush.radialGradient(
                        listOf(
                            accent.copy(alpha = 0.42f),
                            accent.copy(alpha = 0.18f),
                            Color.White.copy(alpha = 0.04f),
                        ),
                    )
                } else {
                    // The inactive fill fades from 0.10 white to fully transparent, so only a
                    // faint center glow shows.
                    Brush.radialGradient(
                        listOf(
                            Color.White.copy(alpha = 0.10f),
                            Color.White.copy(alpha = 0.03f),
                            Color.Transparent,
                        ),
                    )
                },
            )
            .border(
                width = 1.dp,
                brush = if (isActive) {
                    // The active border is a stronger accent, 0.7 down to 0.35 alpha, so the
                    // outline stands out against the brighter fill.
                    Brush.linearGradient(
                        listOf(
                            accent.copy(alpha = 0.7f),
                            accent.copy(alpha = 0.35f),
                        ),
                    )
                } else {
                    Brush.linearGradient(
                        listOf(
                            glassStroke.copy(alpha = 0.4f),
                            Color.White.copy(alpha = 0.08f),
                        ),
                    )
                },
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
