package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeAlignment
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeSyllable
import com.valnomex.accompanist.lyrics.core.model.karaoke.mapper.contentToString
import com.valnomex.accompanist.lyrics.core.model.karaoke.mapper.phoneticToString
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine
import com.valnomex.accompanist.lyrics.ui.utils.isRtl
import kotlin.math.sin

data class KaraokeBreathingDotsDefaults(
    val dotSize: Dp = 10.dp,
    val spacing: Dp = 8.dp,
    val color: Color = Color.White,
    val inactiveAlpha: Float = 0.3f,
)

/** One syllable measured alone, at [position] inside its line. */
data class SyllableLayout(val syllable: KaraokeSyllable, val layout: TextLayoutResult, val position: Offset)

/**
 * The positional call of [KaraokeLineItemContent]: null, 0f, 0f and false stand for the defaults
 * of modifier, alphas and isInteractive, as in a default-argument call.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LyricsLineItem(
    isFocused: Boolean,
    isRightAligned: Boolean,
    onLineClicked: () -> Unit,
    onLinePressed: () -> Unit,
    blurRadius: () -> Float,
    modifier: Nothing?,
    activeAlpha: Float,
    inactiveAlpha: Float,
    blendMode: BlendMode,
    isInteractive: Boolean,
    content: @Composable () -> Unit,
) = LyricsLineItem(isFocused, isRightAligned, onLineClicked, onLinePressed, blurRadius, blendMode = blendMode, content = content)

/** Breathing dots filling up from the end of [previousLine] (or 0 for the intro) to [line]'s start. */
@Composable
fun introContent(
    previousLine: ISyncedLine?,
    firstLine: ISyncedLine?,
    isIntro: Boolean,
    line: ISyncedLine,
    timeProvider: () -> Long,
    defaults: KaraokeBreathingDotsDefaults,
) {
    val from = if (isIntro) 0 else previousLine?.end ?: 0
    val to = (if (isIntro) firstLine ?: line else line).start
    Canvas(Modifier.padding(vertical = 12.dp).size(defaults.dotSize * 3 + defaults.spacing * 2, defaults.dotSize)) {
        val time = timeProvider()
        val progress = (time - from).toFloat() / (to - from).coerceAtLeast(1)
        val radius = size.height / 2 * (0.85f + 0.15f * sin(time / 250.0).toFloat())
        repeat(3) {
            val lit = (progress * 3 - it).coerceIn(0f, 1f)
            drawCircle(
                defaults.color,
                radius,
                Offset(size.height / 2 + it * (size.height + defaults.spacing.toPx()), size.height / 2),
                defaults.inactiveAlpha + (1 - defaults.inactiveAlpha) * lit,
            )
        }
    }
}

/** Karaoke line: rows of syllables, the sung part in [textColor], the rest faded. */
@Suppress("UNUSED_PARAMETER")
fun lineContent(
    line: KaraokeLine,
    timeProvider: () -> Long,
    normalTextStyle: TextStyle,
    accompanimentTextStyle: TextStyle,
    phoneticTextStyle: TextStyle,
    textColor: Color,
    blendMode: BlendMode,
    showDebugRectangles: Boolean,
    showTranslation: Boolean,
    showPhonetic: Boolean,
    layoutCache: SnapshotStateMap<AnnotatedString, TextLayoutResult>,
    index: Int,
): @Composable () -> Unit = {
    val rtl = remember(line) { line.syllables.any { isRtl(it.content) } }
    val alignEnd = (line.alignment == KaraokeAlignment.End) != rtl
    val measurer = rememberTextMeasurer()
    LineColumn(alignEnd, line.translation.takeIf { showTranslation }, accompanimentTextStyle, textColor) {
        if (showPhonetic && line.syllables.any { it.phonetic != null }) {
            BasicText(line.syllables.phoneticToString(), style = phoneticTextStyle.copy(color = textColor.copy(alpha = .6f)))
        }
        BoxWithConstraints {
            val maxWidth = constraints.maxWidth.toFloat()
            val rows = remember(line, maxWidth, normalTextStyle) {
                layoutRows(line.syllables, maxWidth) {
                    layoutCache.getOrPut(AnnotatedString(it)) { measurer.measure(it, normalTextStyle) }
                }
            }
            val width = rows.maxOfOrNull { it.totalWidth } ?: 0f
            val height = rows.lastOrNull()?.layerBounds?.bottom ?: 0f
            val canvasSize = with(LocalDensity.current) { Modifier.size(width.toDp(), height.toDp()) }
            Canvas(canvasSize.semantics { text = AnnotatedString(line.syllables.contentToString()) }) {
                val time = timeProvider().toInt()
                for (row in rows) {
                    val dx = if (alignEnd) width - row.totalWidth else 0f
                    for (s in row.rowLayouts) {
                        val w = s.layout.size.width
                        val topLeft = Offset(dx + if (rtl) row.totalMaxX - s.position.x - w else s.position.x, s.position.y)
                        val sung = w * s.syllable.progress(time)
                        drawText(s.layout, textColor.copy(alpha = .35f), topLeft, blendMode = blendMode)
                        val left = if (rtl) topLeft.x + w - sung else topLeft.x
                        clipRect(left, topLeft.y, left + sung, topLeft.y + s.layout.size.height) {
                            drawText(s.layout, textColor, topLeft, blendMode = blendMode)
                        }
                    }
                    if (showDebugRectangles) {
                        drawRect(Color.Red, row.layerBounds.topLeft + Offset(dx, 0f), row.layerBounds.size, style = Stroke(1f))
                    }
                }
            }
        }
    }
}

/** Plain synced line with its translation below. */
fun syncedLineContent(
    line: SyncedLine,
    isRtl: Boolean,
    normalTextStyle: TextStyle,
    textColor: Color,
    showTranslation: Boolean,
): @Composable () -> Unit = {
    val translationStyle = normalTextStyle.copy(fontSize = normalTextStyle.fontSize * 0.6f)
    LineColumn(isRtl, line.translation.takeIf { showTranslation }, translationStyle, textColor) {
        BasicText(line.content, style = normalTextStyle.copy(color = textColor))
    }
}

@Composable
private fun LineColumn(
    alignEnd: Boolean,
    translation: String?,
    translationStyle: TextStyle,
    textColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    Modifier.fillMaxWidth().padding(vertical = 8.dp),
    horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
) {
    content()
    if (translation != null) BasicText(translation, style = translationStyle.copy(color = textColor.copy(alpha = .6f)))
}

/** Wraps syllables into rows no wider than [maxWidth]. */
private fun layoutRows(
    syllables: List<KaraokeSyllable>,
    maxWidth: Float,
    measure: (String) -> TextLayoutResult,
): List<RowRenderData> {
    val rows = mutableListOf(mutableListOf<SyllableLayout>())
    var x = 0f
    var y = 0f
    for (syllable in syllables) {
        val layout = measure(syllable.content)
        if (x + layout.size.width > maxWidth && rows.last().isNotEmpty()) {
            y += rows.last().maxOf { it.layout.size.height }
            rows += mutableListOf<SyllableLayout>()
            x = 0f
        }
        rows.last() += SyllableLayout(syllable, layout, Offset(x, y))
        x += layout.size.width
    }
    return rows.filter { it.isNotEmpty() }.map { row ->
        val top = row.first().position.y
        val maxX = row.last().position.x + row.last().layout.size.width
        RowRenderData(
            row, 0f, maxX, maxX, row.first().syllable.start, row.last().syllable.end,
            Rect(0f, top, maxX, top + row.maxOf { it.layout.size.height }),
        )
    }
}
