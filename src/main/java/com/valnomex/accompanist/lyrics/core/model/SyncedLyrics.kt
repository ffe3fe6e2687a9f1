package com.valnomex.accompanist.lyrics.core.model

interface ISyncedLine {
    val start: Int
    val end: Int
    val duration: Int
}

data class SyncedLyrics(val lines: List<ISyncedLine>)
