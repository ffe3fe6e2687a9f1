package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import com.valnomex.accompanist.lyrics.core.model.*

/** Rows sung now, the row under the interlude dots, whether the intro plays, and the row the list follows. */
data class FocusState(val allIndices: List<Int>, val activeInterludeIndex: Int?, val activeIntro: Boolean, val anchorIndex: Int)

/** A gap of more than 4 s between two lines shows the interlude dots. */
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
