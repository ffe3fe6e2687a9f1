package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import com.valnomex.accompanist.lyrics.ui.utils.isRtl
import com.valnomex.accompanist.lyrics.ui.utils.modifier.springPlacement

/**
 * Item renderer for a lazy list, called with the row scope and row index; i must be a valid index
 * into items.
 */
internal class KaraokeLineItemContent(
    private val items: List<com.valnomex.accompanist.lyrics.core.model.ISyncedLine>,
    private val useBlurEffect: Boolean,
    private val lookaheadScope: androidx.compose.ui.layout.LookaheadScope,
    private val lyricsFocusState: androidx.compose.runtime.State<com.valnomex.accompanist.lyrics.ui.composable.lyrics.FocusState>,
    private val isManualScrollingState: androidx.compose.runtime.State<Boolean>,
    private val lyrics: com.valnomex.accompanist.lyrics.core.model.SyncedLyrics,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val scrollInCode: androidx.compose.runtime.MutableState<Boolean>,
    private val blurDelta: Float,
    private val onLineClicked: (com.valnomex.accompanist.lyrics.core.model.ISyncedLine) -> Unit,
    private val onLinePressed: (com.valnomex.accompanist.lyrics.core.model.ISyncedLine) -> Unit,
    private val stableBlendMode: androidx.compose.ui.graphics.BlendMode,
    private val firstLine: com.valnomex.accompanist.lyrics.core.model.ISyncedLine?,
    private val timeProvider: () -> Long,
    private val breathingDotsDefaults: KaraokeBreathingDotsDefaults,
    private val stableNormalTextStyle: androidx.compose.ui.text.TextStyle,
    private val stableAccompanimentTextStyle: androidx.compose.ui.text.TextStyle,
    private val stablePhoneticTextStyle: androidx.compose.ui.text.TextStyle,
    private val textColor: androidx.compose.ui.graphics.Color,
    private val showDebugRectangles: Boolean,
    private val showTranslation: Boolean,
    private val showPhonetic: Boolean,
    private val layoutCache: androidx.compose.runtime.snapshots.SnapshotStateMap<androidx.compose.ui.text.AnnotatedString, androidx.compose.ui.text.TextLayoutResult>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        val line = items[i]

        val currentFocusState = lyricsFocusState.value
        // Several rows can be active together, since allIndices may hold more than one index.
        val isFirstActive = i in currentFocusState.allIndices

        val isLineRtl =
            if (line is com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine) {
                val syllables = line.syllables
                // A karaoke line counts as RTL if any one syllable is RTL; with no syllables it is
                // LTR. Recomputed only when the syllable list changes.
                androidx.compose.runtime.remember(syllables) {
                    syllables.any {
                        com.valnomex.accompanist.lyrics.ui.utils.isRtl(it.content)
                    }
                }
            } else {
                false
            }

        val isEndAligned =
            if (line is com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine) {
                androidx.compose.runtime.remember {
                    line.alignment == com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeAlignment.End
                }
            } else {
                false
            }

        // End-aligned lines flip the alignment implied by the text direction
        val isLineRtl2 =
            androidx.compose.runtime.remember(isEndAligned, isLineRtl) {
                // For example, RTL text that is end-aligned gives false, so the column aligns to
                // Start.
                if (isEndAligned) !isLineRtl else isLineRtl
            }

        // Rebuilt whenever the focus state or the blur flag changes, so the derived weight tracks
        // the current focus.
        val distanceWeight = androidx.compose.runtime.remember(useBlurEffect, currentFocusState) {
            androidx.compose.runtime.derivedStateOf(
                com.valnomex.accompanist.lyrics.ui.composable.lyrics.utils.distanceWeightFunction(
                    i,
                    lyricsFocusState
                )
            )
        }

        // Keyed on the weight value, so the stiffness is re-derived each time this row's distance
        // from focus changes.
        val dynamicStiffness = androidx.compose.runtime.remember(distanceWeight.value) {
            androidx.compose.runtime.derivedStateOf(
                com.valnomex.accompanist.lyrics.ui.composable.lyrics.utils.dynamicStiffnessFunction(
                    distanceWeight
                )
            )
        }

        // The placement key joins start, end and index, so two lines with identical timings still
        // get separate keys.
        val lineModifier = androidx.compose.ui.Modifier.fillMaxWidth()
            .springPlacement(
                lookaheadScope,
                "${line.start}-${line.end}-$i",
                isManualScrollingState.value,
                dynamicStiffness.value
            )

        androidx.compose.foundation.layout.Column(
            modifier = lineModifier,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = if (isLineRtl2) androidx.compose.ui.Alignment.End else androidx.compose.ui.Alignment.Start
        ) {
            // Assumes items and lyrics.lines share indexing; for row 0 there is no previous line
            // and null is passed.
            val previousLine = lyrics.lines.getOrNull(i - 1)
            val interludeIndex = currentFocusState.activeInterludeIndex
            // The intro can only appear above the first row.
            val isIntro = currentFocusState.activeIntro && i == 0
            // Interlude content sits above the line whose index equals activeInterludeIndex,
            // before that line is sung.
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

            // Blur drops to 0 when blur is off, the weight is zero or less, or the user is
            // scrolling (a scroll not flagged by scrollInCode). Otherwise, a weight of 2 with
            // blurDelta 1.5 targets 3f, eased over 300 ms.
            val blurAmount = androidx.compose.animation.core.animateFloatAsState(
                targetValue = if (!useBlurEffect || distanceWeight.value <= 0 || (listState.isScrollInProgress && !scrollInCode.value)) 0f else distanceWeight.value.toFloat() * blurDelta,
                animationSpec = androidx.compose.animation.core.tween(300)
            )

            if (line is com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine) {
                // Among karaoke lines, only MainKaraokeLine draws anything here.
                when (line) {
                    is com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine.MainKaraokeLine -> {
                        // Remembered so the callback keeps the same identity across recompositions
                        // until the handler or line changes.
                        val onLineClickedLyrics = androidx.compose.runtime.remember(onLineClicked, line) {
                            {
                                onLineClicked(line)
                            }
                        }
                        val onLinePressedLyrics = androidx.compose.runtime.remember(onLinePressed, line) {
                            {
                                onLinePressed(line)
                            }
                        }
                        // Passes a reader instead of the value, so blurAmount is read when the
                        // lambda runs, not while this row composes.
                        val onBlurMap = androidx.compose.runtime.remember(blurAmount) {
                            { blurAmount.value }
                        }

                        LyricsLineItem(
                            isFirstActive,
                            isLineRtl2,
                            onLineClickedLyrics,
                            onLinePressedLyrics,
                            onBlurMap,
                            androidx.compose.ui.Modifier,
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
            } else if (line is com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine)
            {
                // Plain synced lines take direction from their own text only; karaoke end
                // alignment does not apply here.
                val isNonKaraokeLineRtl =
                    androidx.compose.runtime.remember(line.content) { isRtl(line.content) }

                val onLineClickedLyrics = androidx.compose.runtime.remember(onLineClicked, line) {
                    {
                        onLineClicked(line)
                    }
                }
                val onLinePressedLyrics = androidx.compose.runtime.remember(onLinePressed, line) {
                    {
                        onLinePressed(line)
                    }
                }
                val onBlurMap = androidx.compose.runtime.remember(blurAmount) {
                    { blurAmount.value }
                }

                LyricsLineItem(
                    isFirstActive,
                    isNonKaraokeLineRtl,
                    onLineClickedLyrics,
                    onLinePressedLyrics,
                    onBlurMap,
                    androidx.compose.ui.Modifier, 1f, .4f,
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
