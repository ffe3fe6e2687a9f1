package com.valnomex.accompanist.lyrics.ui.composable.lyrics.utils

import androidx.compose.animation.core.Spring
import androidx.compose.runtime.State
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.FocusState
import kotlin.math.abs

/** Distance of row [index] from the focus: 0 for an active row, at most 5. */
fun distanceWeightFunction(index: Int, focus: State<FocusState>): () -> Int = {
    if (index in focus.value.allIndices) 0 else abs(index - focus.value.anchorIndex).coerceAtMost(5)
}

/** Rows far from the focus follow more softly, so lines move in a cascade. */
fun dynamicStiffnessFunction(distanceWeight: State<Int>): () -> Float =
    { Spring.StiffnessMediumLow / (1 + distanceWeight.value * 0.5f) }
