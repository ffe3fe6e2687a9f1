/*
 * Timed syllable; progress maps a playback time to a 0..1 fill fraction.
 */
package com.valnomex.accompanist.lyrics.core.model.karaoke

data class KaraokeSyllable(
    val content: String,
    val start: Int,
    val end: Int,
    val phonetic: String? = null,
) {
    init {
        require(end >= start)
    }

    val duration: Int = end - start
    /**
     * Start 100, end 300 and current 200 give 0.5; a zero duration divides by 1 instead.
     */
    fun progress(current: Int): Float {
        return if (current in start..end) {
            (current - start).toFloat() / duration.coerceAtLeast(1)
        } else if (current > end) {
            1f
        } else {
            0f
        }.coerceIn(0f, 1f)
    }
}
