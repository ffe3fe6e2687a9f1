package com.valnomex.accompanist.lyrics.ui.composable.lyrics.utils

import androidx.compose.animation.core.*
import androidx.compose.runtime.*
import com.valnomex.accompanist.lyrics.ui.composable.lyrics.*
import kotlin.math.*

fun distanceWeightFunction(index: Int, focus: State<FocusState>): () -> Int = {
    if (index in focus.value.allIndices) 0 else abs(index - focus.value.anchorIndex).coerceAtMost(5)
}

fun dynamicStiffnessFunction(distanceWeight: State<Int>): () -> Float =
    { Spring.StiffnessMediumLow / (1 + distanceWeight.value * 0.5f) }
