/*
 * Joins syllable collections into plain text.
 */
package com.valnomex.accompanist.lyrics.core.model.karaoke.mapper

import com.valnomex.accompanist.lyrics.core.model.karaoke.KaraokeSyllable

fun Collection<KaraokeSyllable>.contentToString(): String {
    return joinToString("") { it.content }
}

fun Collection<KaraokeSyllable>.phoneticToString(): String {
    // A null phonetic adds empty text but still keeps its space separator.
    return joinToString(" ") { it.phonetic ?: "" }
}
