/*
 * Converts a line-timed synced line into a main karaoke line whose single syllable covers the
 * whole text and time range.
 */
package com.valnomex.accompanist.lyrics.core.model.karaoke.mapper

import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeAlignment
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeLine
import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeSyllable
import com.valnomex.accompanist.lyrics.core.model.synced.SyncedLine

/**
 * The syllable and the line share start and end, so the syllable's progress runs from 0 to 1
 * across the entire line; no phonetic is set and alignment stays unspecified.
 */
fun SyncedLine.toKaraokeLine(): KaraokeLine
    = KaraokeLine.MainKaraokeLine(
        syllables = listOf(
            KaraokeSyllable(
                content = content,
                start = start,
                end = end,
                phonetic = null
            )
        ),
        translation = translation,
        alignment = KaraokeAlignment.Unspecified,
        start = start,
        end = end
    )
