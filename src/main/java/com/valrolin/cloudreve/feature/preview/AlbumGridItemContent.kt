/*
 * Draws the grid cell at an index. A header entry draws nothing here. A photo entry becomes an
 * AlbumPhotoTile, which gets the callbacks for opening the image and for reporting that the photo
 * is visible.
 */
package com.valrolin.cloudreve.feature.preview

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class AlbumGridItemContent(
    private val items: List<AlbumGridItem>,
    private val onOpenImage: (AlbumMediaItem) -> Unit,
    private val onVisiblePhoto: (AlbumMediaItem) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        when (val item = items[index]) {
            is AlbumGridItem.Header -> Unit
            is AlbumGridItem.Photo -> AlbumPhotoTile(item, onOpenImage, onVisiblePhoto)
        }
    }
}
