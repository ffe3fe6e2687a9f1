package com.valnomex.accompanist.lyrics.core.model.karaoke

import com.valnomex.accompanist.lyrics.core.model.*

enum class KaraokeAlignment { Unspecified, Start, End }

sealed interface KaraokeLine : ISyncedLine {
    val syllables: List<KaraokeSyllable>
    val translation: String?
    val alignment: KaraokeAlignment

    data class MainKaraokeLine(
        override val syllables: List<KaraokeSyllable>,
        override val translation: String?,
        override val alignment: KaraokeAlignment,
        override val start: Int,
        override val end: Int,
    ) : KaraokeLine {
        override val duration get() = end - start
    }
}
