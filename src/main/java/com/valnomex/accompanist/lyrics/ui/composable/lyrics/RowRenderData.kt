/*
 * Holds one lyric row's syllable layouts with its horizontal extent and width, its syllable range
 * and its layer bounds.
 */
package com.valnomex.accompanist.lyrics.ui.composable.lyrics

import androidx.compose.ui.geometry.Rect

data class RowRenderData(
    val rowLayouts: List<SyllableLayout>,
    val totalMinX: Float,
    val totalMaxX: Float,
    val totalWidth: Float,
    val firstSyllableStart: Int,
    val lastSyllableEnd: Int,
    val layerBounds: Rect
)
