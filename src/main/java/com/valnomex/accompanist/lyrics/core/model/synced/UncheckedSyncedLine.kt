package com.valnomex.accompanist.lyrics.core.model.synced

import com.valnomex.accompanist.lyrics.core.model.ISyncedLine

/**
 * A synced line whose end is not checked against its start; a negative duration becomes 0.
 */
data class UncheckedSyncedLine(
    val content: String,
    val translation: String?,
    override val start: Int,
    override val end: Int,
) : ISyncedLine {

    override val duration: Int = (end - start).takeIf { it >= 0 } ?: 0

    /**
     * Throws IllegalArgumentException when end is before start, because SyncedLine requires end >=
     * start.
     */
    fun toSyncedLine() = SyncedLine(content, translation, start, end)

}
