package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.*
import androidx.compose.ui.text.*
import androidx.compose.ui.unit.*
import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.karaoke.*
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine
import com.valnomex.accompanist.lyrics.ui.utils.isRtl
import kotlin.math.roundToInt

data class KaraokeBreathingDotsDefaults(val color: Color = Color.White)

data class SyllableLayout(val syllable: KaraokeSyllable, val layout: TextLayoutResult, val position: Offset)

/** The positional call of [KaraokeLineItemContent]: null, 0f, 0f and false stand for the defaults. */
@Composable
internal fun LyricsLineItem(
    isFocused: Boolean, isRightAligned: Boolean, onLineClicked: () -> Unit, onLinePressed: () -> Unit, blurRadius: () -> Float,
    modifier: Nothing?, activeAlpha: Float, inactiveAlpha: Float, blendMode: BlendMode, isInteractive: Boolean,
    content: @Composable () -> Unit,
) = LyricsLineItem(isFocused, isRightAligned, onLineClicked, onLinePressed, blurRadius, blendMode = blendMode, content = content)

/** Three dots lighting up from the end of [previousLine] (0 for the intro) to the next line's start. */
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

/** Karaoke line: the sung part of each syllable in [textColor], the rest faded; no phonetics or debug frames. */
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

/** Plain synced line with its translation below. */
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
