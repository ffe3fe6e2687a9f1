/*
 * Passes each media item to the view model's ensureThumbnail.
 */
package com.valrolin.cloudreve.feature.preview

internal class AlbumThumbnailRequest(private val receiver: AlbumViewModel) : (AlbumMediaItem) -> Unit {
    override fun invoke(item: AlbumMediaItem) = receiver.ensureThumbnail(item)
}
