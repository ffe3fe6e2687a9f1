/*
 * Builds each grid key by passing the index and its item to key.
 */
package com.valrolin.cloudreve.feature.preview

internal class AlbumGridKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<AlbumGridItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
