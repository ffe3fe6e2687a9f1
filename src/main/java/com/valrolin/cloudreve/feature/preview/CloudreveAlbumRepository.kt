/*
 * Turns cached image file nodes into a grid list grouped by day and wraps the repository calls
 * that the album needs. The extension functions work only in memory. The class forwards observe
 * and thumbnail calls and runs image sync on the IO dispatcher.
 */
package com.valrolin.cloudreve.feature.preview

import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import java.time.*
import kotlinx.coroutines.*

typealias AlbumMediaItem = FileNode

sealed class AlbumGridItem {
    data class Header(val date: LocalDate) : AlbumGridItem()
    data class Photo(val media: AlbumMediaItem) : AlbumGridItem()
}

/**
 * Sorting newest first before groupBy puts each day's Header ahead of its photos, newest first.
 * Days come in descending order. For example, three photos on two local days in the given zone
 * yield [Header, Photo, Photo, Header, Photo].
 */
internal fun List<AlbumMediaItem>.toAlbumGridItems(zone: ZoneId = ZoneId.systemDefault()): List<AlbumGridItem> =
    sortedByDescending { it.createdAtEpochMillis }
        .groupBy { Instant.ofEpochMilli(it.createdAtEpochMillis).atZone(zone).toLocalDate() }
        .flatMap { (date, photos) -> listOf(AlbumGridItem.Header(date)) + photos.map(AlbumGridItem::Photo) }

internal fun List<AlbumMediaItem>.filterByName(query: String) = filter { it.name.contains(query.trim(), ignoreCase = true) }

class CloudreveAlbumRepository(private val repository: CloudreveRepository, private val dispatchers: DispatchersProvider) {
    var needsSync = true
        private set

    fun observeMedia() = repository.observeCachedImages()

    suspend fun sync(): Int {
        // The flag is cleared before the sync call, so it stays false even if syncImages throws.
        needsSync = false
        return withContext(dispatchers.io) { repository.syncImages().size }
    }

    suspend fun thumbnailUrl(uri: CloudreveUri) = repository.createThumbnailUrl(uri)
}
