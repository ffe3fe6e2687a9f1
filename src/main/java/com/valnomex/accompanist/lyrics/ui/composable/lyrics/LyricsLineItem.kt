/*
 * Renders one lyric line as a full-width box whose scale and opacity animate with the focus flag.
 * Those values and the optional blur and blend mode are applied in a single offscreen graphics
 * layer. When the line is interactive, taps and long presses go to the given callbacks through a
 * rounded clip.
 */
package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.valnomex.gaze.capsule.ContinuousRoundedRectangle

/**
 * 歌词行容器：负责结构、布局和交互。
 */
@Composable
fun LyricsLineItem(
    isFocused: Boolean,
    isRightAligned: Boolean,
    onLineClicked: () -> Unit,
    onLinePressed: () -> Unit,
    blurRadius: () -> Float,
    modifier: Modifier = Modifier,
    activeAlpha: Float = 1f,
    inactiveAlpha: Float = .4f,
    blendMode: BlendMode = BlendMode.SrcOver,
    isInteractive: Boolean = true,
    content: @Composable () -> Unit
) {
    // A focused line grows to 1.0 over 600 ms, slowing as it arrives; an unfocused line shrinks to
    // 0.98 over 300 ms with ease-in-out.
    val scale by animateFloatAsState(
        if (isFocused) 1f else 0.98f,
        if (isFocused) tween(600, easing = LinearOutSlowInEasing) else tween(300, easing = EaseInOut),
        label = "scale"
    )
    // This uses the default spring animation, moving opacity between activeAlpha and
    // inactiveAlpha.
    val alpha by animateFloatAsState(if (isFocused) activeAlpha else inactiveAlpha, label = "alpha")

    // 将变换逻辑隔离在 Modifier 内部
    val layerModifier = Modifier.graphicsLayer {
        scaleX = scale
        scaleY = scale
        this.alpha = alpha
        // The pivot is the bottom corner on the aligned side, so a right-aligned line shrinks
        // toward its right edge and the bottom stays fixed.
        transformOrigin =
            TransformOrigin(if (isRightAligned) 1f else 0f, 1f)
        this.blendMode = blendMode
        // Offscreen compositing makes alpha and the blend mode apply to the whole flattened line,
        // not to each draw call separately.
        compositingStrategy = CompositingStrategy.Offscreen
        // The radius is read inside the layer block, so a change updates the layer without
        // recomposing.
        val blur = blurRadius()
        if (blur > 0) {
            renderEffect = BlurEffect(blur, blur, TileMode.Clamp)
        }
    }

    val interactionModifier = if (isInteractive) {
        // The clip comes before the clickable modifier, so the press indication stays inside the 8
        // dp rounded shape.
        Modifier
            .clip(ContinuousRoundedRectangle(8.dp))
            .combinedClickable(
                onClick = onLineClicked,
                onLongClick = onLinePressed
            )
    } else {
        Modifier
    }

    // The layer modifier is applied before the interaction modifier, so the clickable area scales
    // and fades with the content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(layerModifier)
            .then(interactionModifier),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
