package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.text.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.*
import androidx.compose.ui.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import com.valnomex.accompanist.lyrics.core.model.*
import com.valnomex.accompanist.lyrics.core.model.karaoke.*
import com.valnomex.accompanist.lyrics.core.model.synced.*
import com.valnomex.accompanist.lyrics.ui.utils.*
import kotlin.math.*

data class FocusState(val allIndices: List<Int>, val activeInterludeIndex: Int?, val activeIntro: Boolean, val anchorIndex: Int)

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
    val frame = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) { while (true) withInfiniteAnimationFrameMillis { frame.longValue = it } }
    val time = remember(currentPosition) { { frame.longValue.let { currentPosition() } } }
    val focus = remember(lyrics, time) { derivedStateOf(structuralEqualityPolicy()) { lyrics.focusAt(time().toInt()) } }
    val scrollInCode = remember { mutableStateOf(false) }
    val manualScrolling = remember(listState) { derivedStateOf { listState.isScrollInProgress && !scrollInCode.value } }
    val anchor = focus.value.anchorIndex
    LaunchedEffect(anchor) {
        if (manualScrolling.value) return@LaunchedEffect
        scrollInCode.value = true
        listState.animateScrollToItem(anchor)
        scrollInCode.value = false
    }
    val style = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold)
    val layoutCache = remember { mutableStateMapOf<AnnotatedString, TextLayoutResult>() }
    LookaheadScope {
        val item = KaraokeLineItemContent(
            lyrics.lines, true, this, focus, manualScrolling, lyrics, listState, scrollInCode, 1f, onLineClicked, {},
            BlendMode.SrcOver, lyrics.lines.firstOrNull(), time, KaraokeBreathingDotsDefaults(textColor),
            style, style.copy(fontSize = 16.sp), style.copy(fontSize = 12.sp), textColor, false, showTranslation, true, layoutCache,
        )
        LazyColumn(modifier, listState, PaddingValues(24.dp, 120.dp)) { items(lyrics.lines.size) { item(this, it) } }
    }
}

data class KaraokeBreathingDotsDefaults(val color: Color = Color.White)

data class SyllableLayout(val syllable: KaraokeSyllable, val layout: TextLayoutResult, val position: Offset)

@Composable
fun introContent(
    previousLine: ISyncedLine?, firstLine: ISyncedLine?, isIntro: Boolean, line: ISyncedLine,
    timeProvider: () -> Long, defaults: KaraokeBreathingDotsDefaults,
) = Canvas(Modifier.padding(vertical = 12.dp).size(50.dp, 10.dp)) {
    val from = if (isIntro) 0 else previousLine?.end ?: 0
    val to = (if (isIntro) firstLine ?: line else line).start
    val progress = (timeProvider() - from).toFloat() / (to - from).coerceAtLeast(1)
    repeat(3) { drawCircle(defaults.color, 5.dp.toPx(), Offset((5 + 20 * it).dp.toPx(), 5.dp.toPx()), (progress * 3 - it).coerceIn(.3f, 1f)) }
}

fun lineContent(
    line: KaraokeLine, timeProvider: () -> Long,
    normalTextStyle: TextStyle, accompanimentTextStyle: TextStyle, phoneticTextStyle: TextStyle, textColor: Color,
    blendMode: BlendMode, showDebugRectangles: Boolean, showTranslation: Boolean, showPhonetic: Boolean,
    layoutCache: SnapshotStateMap<AnnotatedString, TextLayoutResult>, index: Int,
): @Composable () -> Unit = {
    val alignEnd = (line.alignment == KaraokeAlignment.End) != line.syllables.any { isRtl(it.content) }
    LineColumn(alignEnd, line.translation.takeIf { showTranslation }, accompanimentTextStyle, textColor) {
        val time = timeProvider().toInt()
        val text = buildAnnotatedString {
            for (syllable in line.syllables) {
                val sung = (syllable.content.length * syllable.progress(time)).roundToInt()
                withStyle(SpanStyle(textColor)) { append(syllable.content.take(sung)) }
                withStyle(SpanStyle(textColor.copy(alpha = .35f))) { append(syllable.content.drop(sung)) }
            }
        }
        BasicText(text, style = normalTextStyle)
    }
}

fun syncedLineContent(line: SyncedLine, isRtl: Boolean, normalTextStyle: TextStyle, textColor: Color, showTranslation: Boolean) =
    @Composable {
        val translationStyle = normalTextStyle.copy(fontSize = normalTextStyle.fontSize * 0.6f)
        LineColumn(isRtl, line.translation.takeIf { showTranslation }, translationStyle, textColor) {
            BasicText(line.content, style = normalTextStyle.copy(textColor))
        }
    }

@Composable
private fun LineColumn(alignEnd: Boolean, translation: String?, translationStyle: TextStyle, textColor: Color, content: @Composable () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
        content()
        if (translation != null) BasicText(translation, style = translationStyle.copy(textColor.copy(alpha = .6f)))
    }
