/*
 * Renders one item of a lazy lyrics list by index. It reads the shared focus state to decide
 * whether the line is active and how far it sits from focus. That distance weight drives both the
 * spring placement stiffness and an animated blur. When the focus state marks this index as an
 * intro or interlude, extra intro content is shown above the line. Karaoke main lines and plain
 * synced lines are then drawn through LyricsLineItem, with click and press callbacks bound to that
 * line. Reading the focus and manual-scroll State objects during composition makes the item
 * recompose whenever they change.
 */
package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.SyncedLyrics
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeAlignment
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.utils.distanceWeightFunction
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.utils.dynamicStiffnessFunction
import com.valnomex.accompanist.lyrics.ui.utils.isRtl
import com.valnomex.accompanist.lyrics.ui.utils.modifier.springPlacement

/**
 * Implements the composable item-content function type, so an instance can be handed directly to a
 * lazy list as per-index content, with every dependency captured once through the constructor.
 */
internal class KaraokeLineItemContent(
    private val items: List<ISyncedLine>,
    private val useBlurEffect: Boolean,
    private val lookaheadScope: LookaheadScope,
    private val lyricsFocusState: State<FocusState>,
    private val isManualScrollingState: State<Boolean>,
    private val lyrics: SyncedLyrics,
    private val listState: LazyListState,
    private val scrollInCode: MutableState<Boolean>,
    private val blurDelta: Float,
    private val onLineClicked: (ISyncedLine) -> Unit,
    private val onLinePressed: (ISyncedLine) -> Unit,
    private val stableBlendMode: BlendMode,
    private val firstLine: ISyncedLine?,
    private val timeProvider: () -> Long,
    private val breathingDotsDefaults: KaraokeBreathingDotsDefaults,
    private val stableNormalTextStyle: TextStyle,
    private val stableAccompanimentTextStyle: TextStyle,
    private val stablePhoneticTextStyle: TextStyle,
    private val textColor: Color,
    private val showDebugRectangles: Boolean,
    private val showTranslation: Boolean,
    private val showPhonetic: Boolean,
    private val layoutCache: SnapshotStateMap<AnnotatedString, TextLayoutResult>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val line = items[i]

        val currentFocusState = lyricsFocusState.value
        // The line counts as active when its index appears in the focus state's allIndices, so
        // several lines can be active at once.
        val isFirstActive = i in currentFocusState.allIndices

        val isLineRtl =
            if (line is KaraokeLine) {
                val syllables = line.syllables
                // Keyed on the syllable list, so the scan over every syllable reruns only when
                // that list changes. The line is treated as RTL if any single syllable is.
                remember(syllables) {
                    syllables.any {
                        isRtl(it.content)
                    }
                }
            } else {
                false
            }

        val isEndAligned =
            if (line is KaraokeLine) {
                // With no keys, this is evaluated on the first composition at this slot and the
                // stored result is reused afterwards.
                remember {
                    line.alignment == KaraokeAlignment.End
                }
            } else {
                false
            }

        // End-aligned lines flip the alignment implied by the text direction
        val isRightAligned =
            remember(isEndAligned, isLineRtl) {
                // For example, an RTL line with End alignment gives !true = false, so it is drawn
                // from the start side. An LTR line with End alignment gives true, so it is
                // right-aligned.
                if (isEndAligned) !isLineRtl else isLineRtl
            }

        // derivedStateOf is given the calculation returned by distanceWeightFunction for this
        // index. That state object is rebuilt when the blur flag or the focus state changes.
        val distanceWeight = remember(useBlurEffect, currentFocusState) {
            derivedStateOf(
                distanceWeightFunction(
                    i,
                    lyricsFocusState
                )
            )
        }

        // Keyed on the current weight value, so a new stiffness derivation is created every time
        // the distance weight changes.
        val dynamicStiffness = remember(distanceWeight.value) {
            derivedStateOf(
                dynamicStiffnessFunction(
                    distanceWeight
                )
            )
        }

        // The placement key combines start time, end time and index, so two lines with identical
        // timing at different positions still get distinct keys.
        val lineModifier = Modifier.fillMaxWidth()
            .springPlacement(
                lookaheadScope,
                "${line.start}-${line.end}-$i",
                isManualScrollingState.value,
                dynamicStiffness.value
            )

        Column(
            modifier = lineModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isRightAligned) Alignment.End else Alignment.Start
        ) {
            // Uses getOrNull, so the first item (i = 0) gets null instead of an out-of-range
            // failure.
            val previousLine = lyrics.lines.getOrNull(i - 1)
            val interludeIndex = currentFocusState.activeInterludeIndex
            // The intro flag applies only to the item at index 0. Interlude content is shown on
            // whichever index the focus state names.
            val isIntro = currentFocusState.activeIntro && i == 0
            val isIntroVisible = interludeIndex == i || isIntro

            AnimatedVisibility(
                visible = isIntroVisible
            ) {
                introContent(
                    previousLine,
                    firstLine,
                    isIntro,
                    line,
                    timeProvider,
                    breathingDotsDefaults
                )
            }

            // The blur target is 0 when blur is off, when the weight is zero or negative, or when
            // the user is scrolling the list (scrolling is in progress and scrollInCode is false).
            // Otherwise it is weight × blurDelta; for example, a weight of 2 with a blurDelta of
            // 1.5 animates toward 3f over 300 ms.
            val blurAmount = animateFloatAsState(
                targetValue = if (!useBlurEffect || distanceWeight.value <= 0 || (listState.isScrollInProgress && !scrollInCode.value)) 0f else distanceWeight.value.toFloat() * blurDelta,
                animationSpec = tween(300)
            )

            if (line is KaraokeLine) {
                // Only MainKaraokeLine is drawn; any other KaraokeLine subtype produces no content
                // in this column.
                when (line) {
                    is KaraokeLine.MainKaraokeLine -> {
                        // The remembered lambdas keep the same identity across recompositions
                        // until the callback or the line changes, so LyricsLineItem is not handed
                        // a new function on every pass.
                        val onLineClickedLyrics = remember(onLineClicked, line) {
                            {
                                onLineClicked(line)
                            }
                        }
                        val onLinePressedLyrics = remember(onLinePressed, line) {
                            {
                                onLinePressed(line)
                            }
                        }
                        // Wrapping the read in a lambda defers reading blurAmount.value to
                        // wherever LyricsLineItem invokes it, instead of reading it during this
                        // composition.
                        val onBlurMap = remember(blurAmount) {
                            { blurAmount.value }
                        }

                        LyricsLineItem(
                            isFirstActive,
                            isRightAligned,
                            onLineClickedLyrics,
                            onLinePressedLyrics,
                            onBlurMap,
                            Modifier,
                            1f,
                            .4f,
                            stableBlendMode,
                            false,
                            lineContent(
                                line,
                                timeProvider,
                                stableNormalTextStyle,
                                stableAccompanimentTextStyle,
                                stablePhoneticTextStyle,
                                textColor,
                                stableBlendMode,
                                showDebugRectangles,
                                showTranslation,
                                showPhonetic,
                                layoutCache,
                                i
                            )
                        )
                    }

                    else -> {}
                }
            } else if (line is SyncedLine)
            {
                // For plain synced lines, text direction alone decides the alignment passed on.
                // Unlike the karaoke path, no End-alignment flip is applied.
                val isNonKaraokeLineRtl =
                    remember(line.content) { isRtl(line.content) }

                val onLineClickedLyrics = remember(onLineClicked, line) {
                    {
                        onLineClicked(line)
                    }
                }
                val onLinePressedLyrics = remember(onLinePressed, line) {
                    {
                        onLinePressed(line)
                    }
                }
                val onBlurMap = remember(blurAmount) {
                    { blurAmount.value }
                }

                // Uses the same positional arguments as the karaoke branch, but the content comes
                // from syncedLineContent, which gets only the normal text style and the
                // translation flag.
                LyricsLineItem(
                    isFirstActive,
                    isNonKaraokeLineRtl,
                    onLineClickedLyrics,
                    onLinePressedLyrics,
                    onBlurMap,
                    Modifier, 1f, .4f,
                    stableBlendMode,
                    false,
                    syncedLineContent(
                        line = line,
                        isRtl = isNonKaraokeLineRtl,
                        normalTextStyle = stableNormalTextStyle,
                        textColor = textColor,
                        showTranslation = showTranslation
                    )
                )
            }
        }
    }
}
