/*
 * Immutable line-timed lyric with an optional translation; construction throws when end precedes
 * start, so duration is never negative.
 */
package com.valnomex.accompanist.lyrics.core.model.synced

import com.valnomex.accompanist.lyrics.core.model.ISyncedLine

data class SyncedLine(
    val content: String,
    val translation: String?,
    override val start: Int,
    override val end: Int,
) : ISyncedLine {
    init {
        require(end >= start)
    }

    override val duration: Int = end - start
}
