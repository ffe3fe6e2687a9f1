package com.valnomex.accompanist.lyrics.core.parser

import com.valnomex.accompanist.lyrics.core.model.ISyncedLine
import com.valnomex.accompanist.lyrics.core.model.SyncedLyrics
import com.valnomex.accompanist.lyrics.core.model.karaoke.*
import com.valnomex.accompanist.lyrics.core.model.synced.UncheckedSyncedLine
import kotlin.math.roundToInt

/**
 * LRC: `[mm:ss.xx]` tags (several per line); a second text at one time is the translation;
 * `<mm:ss.xx>` word tags make a karaoke line; a blank timed line only ends the line before it.
 */
object LrcParser {
    private val lineTags = Regex("""^((?:\[\d+:\d+(?:\.\d+)?])+)(.*)""")
    private val time = Regex("""(\d+):(\d+(?:\.\d+)?)""")
    private val wordTag = Regex("""<(\d+:\d+(?:\.\d+)?)>""")

    private fun millis(tag: String) =
        time.find(tag)!!.destructured.let { (m, s) -> m.toInt() * 60_000 + (s.toDouble() * 1000).roundToInt() }

    fun parse(text: String): SyncedLyrics {
        val entries = text.lineSequence().flatMap { raw ->
            lineTags.find(raw.trim())?.let { m -> time.findAll(m.groupValues[1]).map { millis(it.value) to m.groupValues[2].trim() } }
                ?: emptySequence()
        }.sortedBy { it.first }.groupBy({ it.first }, { it.second })
        val times = entries.keys.toList()
        return SyncedLyrics(times.mapIndexedNotNull { k, start ->
            val texts = entries.getValue(start).filter { it.isNotBlank() }
            texts.firstOrNull()?.let {
                line(it, texts.getOrNull(1)?.replace(wordTag, ""), start, times.getOrNull(k + 1) ?: (start + 5000))
            }
        })
    }

    private fun line(text: String, translation: String?, start: Int, end: Int): ISyncedLine {
        val tags = wordTag.findAll(text).toList()
        if (tags.isEmpty()) return UncheckedSyncedLine(text, translation, start, end).toSyncedLine()
        val syllables = tags.mapIndexedNotNull { k, tag ->
            val next = tags.getOrNull(k + 1)
            val from = millis(tag.value)
            text.substring(tag.range.last + 1, next?.range?.first ?: text.length).takeIf { it.isNotEmpty() }
                ?.let { KaraokeSyllable(it, from, maxOf(from, next?.let { n -> millis(n.value) } ?: end)) }
        }
        return KaraokeLine.MainKaraokeLine(syllables, translation, KaraokeAlignment.Unspecified, start, end)
    }
}
