/*
 * Returns a content-type tag for each grid index, so header items and photo items are reused
 * separately.
 */
package com.valrolin.cloudreve.feature.preview

internal class AlbumGridContentType(
    private val items: List<AlbumGridItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = when (items[index]) {
        is AlbumGridItem.Header -> "album_header"
        is AlbumGridItem.Photo -> "album_photo"
    }
}
