package com.valnomex.accompanist.lyrics.ui.utils

fun isRtl(text: String): Boolean = text.any {
    Character.getDirectionality(it) in Character.DIRECTIONALITY_RIGHT_TO_LEFT..Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
}
