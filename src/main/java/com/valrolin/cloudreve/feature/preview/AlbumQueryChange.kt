/*
 * Passes each new query text to the view model's onQueryChange.
 */
package com.valrolin.cloudreve.feature.preview

internal class AlbumQueryChange(private val receiver: AlbumViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onQueryChange(value)
}
