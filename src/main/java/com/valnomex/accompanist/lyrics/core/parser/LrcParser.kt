package com.valnomex.accompanist.lyrics.core.parser

import com.valnomex.accompanist.lyrics.core.model.*
import com.valnomex.accompanist.lyrics.core.model.karaoke.*
import com.valnomex.accompanist.lyrics.core.model.synced.*
import kotlin.math.*

object LrcParser {
    private val lineTag = Regex("""^\[(\d+):(\d+(?:\.\d+)?)]""")
    private val wordTag = Regex("""<(\d+):(\d+(?:\.\d+)?)>""")

    private fun millis(tag: MatchResult) =
        tag.groupValues[1].toInt() * 60_000 + (tag.groupValues[2].toDouble() * 1000).roundToInt()

    fun parse(text: String): SyncedLyrics {
        val texts = sortedMapOf<Int, MutableList<String>>()
        for (raw in text.lines()) {
            var rest = raw.trim()
            val times = generateSequence { lineTag.find(rest)?.also { rest = rest.substring(it.range.last + 1) } }.toList()
            times.forEach { texts.getOrPut(millis(it)) { mutableListOf() } += rest.trim() }
        }
        val starts = texts.keys.toList()
        return SyncedLyrics(starts.mapIndexedNotNull { k, start ->
            val lines = texts.getValue(start).filter { it.isNotBlank() }
            lines.firstOrNull()?.let { line(it, lines.getOrNull(1)?.replace(wordTag, ""), start, starts.getOrElse(k + 1) { start + 5000 }) }
        })
    }

    private fun line(text: String, translation: String?, start: Int, end: Int): ISyncedLine {
        val tags = wordTag.findAll(text).toList()
        if (tags.isEmpty()) return UncheckedSyncedLine(text, translation, start, end).toSyncedLine()
        val syllables = tags.mapIndexedNotNull { k, tag ->
            val next = tags.getOrNull(k + 1)
            val from = millis(tag)
            text.substring(tag.range.last + 1, next?.range?.first ?: text.length).takeIf { it.isNotEmpty() }
                ?.let { KaraokeSyllable(it, from, maxOf(from, next?.let(::millis) ?: end)) }
        }
        return KaraokeLine.MainKaraokeLine(syllables, translation, KaraokeAlignment.Unspecified, start, end)
    }
}
