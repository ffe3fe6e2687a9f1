package com.valrolin.cloudreve.feature.preview

import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import java.time.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** One image of the drive; createdAtEpochMillis places it under its day. */
data class AlbumMediaItem(
    val uri: CloudreveUri,
    val name: String,
    val size: Long,
    val mimeType: String?,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val isFavorite: Boolean,
    val thumbnailUrl: String?,
)

sealed class AlbumGridItem {
    data class Header(val date: LocalDate) : AlbumGridItem()
    data class Photo(val media: AlbumMediaItem) : AlbumGridItem()
}

internal fun FileNode.toAlbumMediaItem() =
    AlbumMediaItem(uri, name, size, mimeType, createdAtEpochMillis, updatedAtEpochMillis, isFavorite, thumbnailUrl)

/** Newest first, a Header before the photos of each day. */
internal fun List<AlbumMediaItem>.toAlbumGridItems(zone: ZoneId = ZoneId.systemDefault()): List<AlbumGridItem> =
    sortedByDescending { it.createdAtEpochMillis }
        .groupBy { Instant.ofEpochMilli(it.createdAtEpochMillis).atZone(zone).toLocalDate() }
        .flatMap { (date, photos) -> listOf(AlbumGridItem.Header(date)) + photos.map(AlbumGridItem::Photo) }

/** A blank query keeps everything; otherwise the names containing it, ignoring case. */
internal fun List<AlbumMediaItem>.filterByName(query: String): List<AlbumMediaItem> =
    query.trim().let { text -> if (text.isEmpty()) this else filter { it.name.contains(text, ignoreCase = true) } }

class CloudreveAlbumRepository(private val repository: CloudreveRepository, private val dispatchers: DispatchersProvider) {
    /** True until the first scan of this process starts. */
    @Volatile
    var needsSync = true
        private set

    fun observeMedia() = repository.observeCachedImages().map { files -> files.map { it.toAlbumMediaItem() } }

    /** Scans the drive for images; returns how many it found. */
    suspend fun sync(): Int {
        needsSync = false
        return withContext(dispatchers.io) { repository.syncImages().size }
    }

    suspend fun thumbnailUrl(uri: CloudreveUri) = withContext(dispatchers.io) { repository.createThumbnailUrl(uri) }
}
