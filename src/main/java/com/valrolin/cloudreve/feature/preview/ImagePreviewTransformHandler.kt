/*
 * Turns pinch and pan gestures into writes to Compose state for image scale and offset. The caller
 * owns the three state holders and reads them to draw, while this handler only reads viewport
 * size. On each gesture event it reads the current scale, clamps the new scale to 1–6, and
 * recomputes the offset around the centroid relative to the viewport centre. It then passes the
 * offset through boundToViewport with the new scale before storing both values.
 */
package com.valrolin.cloudreve.feature.preview

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class ImagePreviewTransformHandler(
    private val imageScale: MutableFloatState,
    private val viewportSize: MutableState<IntSize>,
    private val imageOffset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            val currentScale = imageScale.floatValue
            // Scale 5 with zoom 1.5 gives 7.5, which is stored as 6.
            val newScale = (currentScale * zoom).coerceIn(1f, 6f)
            val boxCenter = Offset(
                x = viewportSize.value.width / 2f,
                y = viewportSize.value.height / 2f,
            )
            // Zoom around the gesture centroid relative to the viewport centre
            val focusOffset = centroid - boxCenter
            // Back at scale 1 the offset resets to zero and that event's pan is dropped, so a
            // fully zoomed-out image recentres.
            val nextOffset = if (newScale == 1f) {
                Offset.Zero
            } else {
                // Keeps the point under the centroid fixed: offset 0, focus 100, scale 1→2 gives
                // (0-100)*2+100 = -100, then pan is added.
                val nextRawOffset = (imageOffset.value - focusOffset) * (newScale / currentScale) + focusOffset + pan
                nextRawOffset.boundToViewport(
                    viewportSize = viewportSize.value,
                    scale = newScale,
                )
            }
            imageScale.floatValue = newScale
            imageOffset.value = nextOffset
        }
    }
}
