package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.SyncedLyrics

/**
 * Rows sung at the current time, the row an interlude's dots sit above, whether the intro plays,
 * and the row the list follows.
 */
data class FocusState(
    val allIndices: List<Int>,
    val activeInterludeIndex: Int?,
    val activeIntro: Boolean,
    val anchorIndex: Int,
)

private const val INTERLUDE_GAP = 4000

internal fun SyncedLyrics.focusAt(time: Int): FocusState {
    val active = lines.indices.filter { lines[it].start <= time && time < lines[it].end }
    val next = lines.indexOfFirst { it.start > time }
    val interlude = next.takeIf {
        it > 0 && active.isEmpty() && lines[it].start - lines[it - 1].end > INTERLUDE_GAP
    }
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
    // Reading the frame makes readers redraw every frame, whether or not currentPosition reads state.
    val time = remember(currentPosition) { { frame.longValue.let { currentPosition() } } }
    val focus = remember(lyrics, time) { derivedStateOf(structuralEqualityPolicy()) { lyrics.focusAt(time().toInt()) } }
    val scrollInCode = remember { mutableStateOf(false) }
    val manualScrolling = remember(listState) { derivedStateOf { listState.isScrollInProgress && !scrollInCode.value } }
    val anchor = focus.value.anchorIndex
    LaunchedEffect(anchor) {
        if (anchor < 0 || manualScrolling.value) return@LaunchedEffect
        scrollInCode.value = true
        try {
            listState.animateScrollToItem(anchor)
        } finally {
            scrollInCode.value = false
        }
    }
    val styles = remember {
        listOf(26.sp, 16.sp, 12.sp).map { TextStyle(fontSize = it, fontWeight = FontWeight.Bold, lineHeight = it * 1.3f) }
    }
    val dots = remember(textColor) { KaraokeBreathingDotsDefaults(color = textColor) }
    val layoutCache = remember(lyrics) { mutableStateMapOf<AnnotatedString, TextLayoutResult>() }
    BoxWithConstraints(modifier) {
        val padding = PaddingValues(start = 24.dp, top = maxHeight / 3, end = 24.dp, bottom = maxHeight / 2)
        LookaheadScope {
            val item = KaraokeLineItemContent(
                lyrics.lines, true, this, focus, manualScrolling, lyrics, listState, scrollInCode, 1f,
                onLineClicked, {}, BlendMode.SrcOver, lyrics.lines.firstOrNull(), time, dots,
                styles[0], styles[1], styles[2], textColor, false, showTranslation, true, layoutCache,
            )
            LazyColumn(Modifier.fillMaxSize(), listState, padding) {
                items(lyrics.lines.size) { item(this, it) }
            }
        }
    }
}
