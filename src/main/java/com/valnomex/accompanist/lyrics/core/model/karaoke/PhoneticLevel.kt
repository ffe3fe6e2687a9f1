/*
 * Two-value enum that separates line and syllable levels for phonetics.
 */
package com.valnomex.accompanist.lyrics.core.model.karaoke

enum class PhoneticLevel { LINE, SYLLABLE }
