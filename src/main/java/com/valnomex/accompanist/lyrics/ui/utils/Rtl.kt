package com.valnomex.accompanist.lyrics.ui.utils

fun isRtl(text: String): Boolean = text.any {
    Character.getDirectionality(it).let { d ->
        d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    }
}
