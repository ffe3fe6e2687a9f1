/*
 * Derives three colors from encoded image bytes by sampling pixels at one quarter, one half and
 * three quarters along the image diagonal. Each channel is clamped. An empty list is returned if
 * decoding fails or the image has no area.
 */
package com.valrolin.cloudreve.feature.preview

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color

internal fun extractPalette(bytes: ByteArray): List<Color> {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return emptyList()
    if (bitmap.width <= 0 || bitmap.height <= 0) {
        return emptyList()
    }
    val samples =
        listOf(
            bitmap.getPixel(bitmap.width / 4, bitmap.height / 4),
            bitmap.getPixel(bitmap.width / 2, bitmap.height / 2),
            bitmap.getPixel(bitmap.width * 3 / 4, bitmap.height * 3 / 4),
        )
    // The clamps keep every channel away from 0 and 1; for example, a black pixel becomes red
    // 0.12, green 0.08, blue 0.10.
    return samples.map { pixel ->
        Color(
            red = (((pixel shr 16) and 0xff) / 255f).coerceIn(0.12f, 0.92f),
            green = (((pixel shr 8) and 0xff) / 255f).coerceIn(0.08f, 0.88f),
            blue = ((pixel and 0xff) / 255f).coerceIn(0.10f, 0.94f),
        )
    }
}
