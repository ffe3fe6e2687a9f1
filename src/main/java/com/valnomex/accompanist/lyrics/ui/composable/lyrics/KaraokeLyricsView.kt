package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import com.valnomex.accompanist.lyrics.core.model.*
import com.valnomex.accompanist.lyrics.core.model.karaoke.*
import com.valnomex.accompanist.lyrics.core.model.karaoke.mapper.contentToString
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine
import com.valnomex.accompanist.lyrics.ui.utils.isRtl
import kotlinx.coroutines.delay
import kotlin.math.sin

/** Rows sung now, the row under interlude dots, the intro, the row the list follows. */
data class FocusState(val allIndices: List<Int>, val activeInterludeIndex: Int?, val activeIntro: Boolean, val anchorIndex: Int)

data class KaraokeBreathingDotsDefaults(val dotSize: Dp = 10.dp, val spacing: Dp = 8.dp, val color: Color = Color.White, val dim: Float = .3f)

data class SyllableLayout(val syllable: KaraokeSyllable, val layout: TextLayoutResult, val position: Offset)

internal fun SyncedLyrics.focusAt(time: Int): FocusState {
    val active = lines.indices.filter { lines[it].start <= time && time < lines[it].end }
    val next = lines.indexOfFirst { it.start > time }
    val interlude = next.takeIf { it > 0 && active.isEmpty() && lines[it].start - lines[it - 1].end > 4000 }
    return FocusState(active, interlude, next == 0, active.firstOrNull() ?: next.takeIf { it >= 0 } ?: lines.lastIndex)
}

@Composable
fun KaraokeLyricsView(
    listState: LazyListState,
    lyrics: SyncedLyrics,
    currentPosition: () -> Long,
    onLineClicked: (ISyncedLine) -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color = Color.White,
    showTranslation: Boolean = true,
) {
    val tick = remember { mutableLongStateOf(0L) }
    LaunchedEffect(currentPosition) {
        // Ticks every frame while the position moves, polls while it stands still.
        var last = currentPosition()
        while (true) {
            withInfiniteAnimationFrameMillis {}
            val now = currentPosition()
            if (now == last) delay(200) else tick.longValue++
            last = now
        }
    }
    val time = remember(currentPosition) { { tick.longValue.let { currentPosition() } } }
    val focus = remember(lyrics, time) { derivedStateOf(structuralEqualityPolicy()) { lyrics.focusAt(time().toInt()) } }
    val scrollInCode = remember { mutableStateOf(false) }
    val manual = remember(listState) { derivedStateOf { listState.isScrollInProgress && !scrollInCode.value } }
    val anchor = focus.value.anchorIndex
    LaunchedEffect(anchor) {
        if (anchor >= 0 && !manual.value) try {
            scrollInCode.value = true
            listState.animateScrollToItem(anchor)
        } finally {
            scrollInCode.value = false
        }
    }
    val styles = remember { listOf(26.sp, 16.sp).map { TextStyle(fontSize = it, fontWeight = FontWeight.Bold, lineHeight = it * 1.3f) } }
    val dots = remember(textColor) { KaraokeBreathingDotsDefaults(color = textColor) }
    val cache = remember(lyrics) { mutableStateMapOf<AnnotatedString, TextLayoutResult>() }
    BoxWithConstraints(modifier) {
        val padding = PaddingValues(24.dp, maxHeight / 3, 24.dp, maxHeight * 2 / 3)
        LookaheadScope {
            val item = KaraokeLineItemContent(
                lyrics.lines, true, this, focus, manual, lyrics, listState, scrollInCode, 1f, onLineClicked, {},
                BlendMode.SrcOver, lyrics.lines.firstOrNull(), time, dots, styles[0], styles[1], styles[1], textColor,
                false, showTranslation, false, cache,
            )
            LazyColumn(Modifier.fillMaxSize(), listState, padding) { items(lyrics.lines.size) { item(this, it) } }
        }
    }
}

/** KaraokeLineItemContent's positional call: null, 0f, 0f and false stand for defaults. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LyricsLineItem(
    isFocused: Boolean, isRightAligned: Boolean, onLineClicked: () -> Unit, onLinePressed: () -> Unit,
    blurRadius: () -> Float, modifier: Nothing?, activeAlpha: Float, inactiveAlpha: Float, blendMode: BlendMode,
    isInteractive: Boolean, content: @Composable () -> Unit,
) = LyricsLineItem(isFocused, isRightAligned, onLineClicked, onLinePressed, blurRadius, blendMode = blendMode, content = content)

/** Breathing dots filling up from the previous line's end (or 0) to the next start. */
@Composable
fun introContent(
    previousLine: ISyncedLine?, firstLine: ISyncedLine?, isIntro: Boolean, line: ISyncedLine,
    timeProvider: () -> Long, defaults: KaraokeBreathingDotsDefaults,
) {
    val from = if (isIntro) 0 else previousLine?.end ?: 0
    val to = (if (isIntro) firstLine ?: line else line).start
    Canvas(Modifier.padding(vertical = 12.dp).size(defaults.dotSize * 3 + defaults.spacing * 2, defaults.dotSize)) {
        val time = timeProvider()
        val r = size.height / 2
        repeat(3) {
            val lit = ((time - from) * 3f / (to - from).coerceAtLeast(1) - it).coerceIn(0f, 1f)
            drawCircle(
                defaults.color, r * (.85f + .15f * sin(time / 250.0).toFloat()),
                Offset(r + it * (2 * r + defaults.spacing.toPx()), r), defaults.dim + (1 - defaults.dim) * lit,
            )
        }
    }
}

/** Syllables wrapped into rows, the sung part in [textColor], the rest faded. */
@Suppress("UNUSED_PARAMETER")
fun lineContent(
    line: KaraokeLine, timeProvider: () -> Long, normalTextStyle: TextStyle, accompanimentTextStyle: TextStyle,
    phoneticTextStyle: TextStyle, textColor: Color, blendMode: BlendMode, showDebugRectangles: Boolean,
    showTranslation: Boolean, showPhonetic: Boolean, layoutCache: SnapshotStateMap<AnnotatedString, TextLayoutResult>, index: Int,
): @Composable () -> Unit = {
    val syllables = line.syllables
    val rtl = remember(line) { syllables.any { isRtl(it.content) } }
    val alignEnd = (line.alignment == KaraokeAlignment.End) != rtl
    val measurer = rememberTextMeasurer()
    LineColumn(alignEnd, line.translation.takeIf { showTranslation }, accompanimentTextStyle, textColor) {
        BoxWithConstraints {
            val rows = remember(line, constraints.maxWidth) {
                layoutRows(syllables, constraints.maxWidth) {
                    layoutCache.getOrPut(AnnotatedString(it)) { measurer.measure(it, normalTextStyle) }
                }
            }
            val width = rows.maxOfOrNull { it.totalWidth } ?: 0f
            val size = with(LocalDensity.current) { Modifier.size(width.toDp(), (rows.lastOrNull()?.layerBounds?.bottom ?: 0f).toDp()) }
            Canvas(size.semantics { text = AnnotatedString(syllables.contentToString()) }) {
                val time = timeProvider().toInt()
                for (row in rows) for (s in row.rowLayouts) {
                    val w = s.layout.size.width
                    val x = (if (alignEnd) width - row.totalWidth else 0f) + if (rtl) row.totalMaxX - s.position.x - w else s.position.x
                    val topLeft = Offset(x, s.position.y)
                    val sung = w * s.syllable.progress(time)
                    val left = if (rtl) x + w - sung else x
                    drawText(s.layout, textColor.copy(alpha = .35f), topLeft, blendMode = blendMode)
                    clipRect(left, topLeft.y, left + sung, topLeft.y + s.layout.size.height) {
                        drawText(s.layout, textColor, topLeft, blendMode = blendMode)
                    }
                }
            }
        }
    }
}

fun syncedLineContent(
    line: SyncedLine, isRtl: Boolean, normalTextStyle: TextStyle, textColor: Color, showTranslation: Boolean,
): @Composable () -> Unit = {
    val translationStyle = normalTextStyle.copy(fontSize = normalTextStyle.fontSize * .6f)
    LineColumn(isRtl, line.translation.takeIf { showTranslation }, translationStyle, textColor) {
        BasicText(line.content, style = normalTextStyle.copy(textColor))
    }
}

@Composable
private fun LineColumn(alignEnd: Boolean, translation: String?, translationStyle: TextStyle, color: Color, content: @Composable () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
        content()
        if (translation != null) BasicText(translation, style = translationStyle.copy(color.copy(alpha = .6f)))
    }

private fun layoutRows(syllables: List<KaraokeSyllable>, maxWidth: Int, measure: (String) -> TextLayoutResult): List<RowRenderData> {
    val rows = mutableListOf<MutableList<SyllableLayout>>()
    var x = 0
    var y = 0f
    for (syllable in syllables) {
        val layout = measure(syllable.content)
        if (rows.isEmpty() || x > 0 && x + layout.size.width > maxWidth) {
            y += rows.lastOrNull()?.maxOf { it.layout.size.height } ?: 0
            rows += mutableListOf<SyllableLayout>()
            x = 0
        }
        rows.last() += SyllableLayout(syllable, layout, Offset(x.toFloat(), y))
        x += layout.size.width
    }
    return rows.map { row ->
        val top = row[0].position.y
        val right = row.last().let { it.position.x + it.layout.size.width }
        val bounds = Rect(0f, top, right, top + row.maxOf { it.layout.size.height })
        RowRenderData(row, 0f, right, right, row[0].syllable.start, row.last().syllable.end, bounds)
    }
}
