package com.valrolin.cloudreve.feature.preview

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import kotlinx.coroutines.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.*

/** items: the photos matching query, grouped by day, with any loaded thumbnail URL applied. */
data class AlbumUiState(
    val items: List<AlbumGridItem> = emptyList(),
    val photoCount: Int = 0,
    val query: String = "",
    val isSyncing: Boolean = false,
    val thumbnails: Map<CloudreveUri, String> = emptyMap(),
)

class AlbumViewModel(
    private val albumRepository: CloudreveAlbumRepository,
    private val notifications: AlbumSyncNotificationController,
    dispatchers: DispatchersProvider,
) : ViewModel() {
    private val query = MutableStateFlow("")
    private val syncing = MutableStateFlow(false)
    private val thumbnails = MutableStateFlow<Map<CloudreveUri, String>>(emptyMap())
    private val requested = mutableSetOf<CloudreveUri>()

    val state: StateFlow<AlbumUiState> =
        combine(albumRepository.observeMedia(), query, syncing, thumbnails) { media, text, isSyncing, loaded ->
            val matches = media.filterByName(text).map { item ->
                loaded[item.uri]?.let { item.copy(thumbnailUrl = it) } ?: item
            }
            AlbumUiState(matches.toAlbumGridItems(), matches.size, text, isSyncing, loaded)
        }.flowOn(dispatchers.default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AlbumUiState())

    init {
        if (albumRepository.needsSync) sync()
    }

    fun onQueryChange(value: String) {
        query.value = value
    }

    /** Scans the drive once at a time, reporting through the sync notification. */
    fun sync() {
        if (!syncing.compareAndSet(expect = false, update = true)) return
        notifications.showProgress()
        viewModelScope.launch {
            runCatching { albumRepository.sync() }
                .onSuccess(notifications::showCompleted)
                .onFailure { if (it is CancellationException) notifications.dismiss() else notifications.showFailed() }
            syncing.value = false
        }
    }

    /** Loads a fresh thumbnail URL for item, once per view model. */
    fun ensureThumbnail(item: AlbumMediaItem) {
        if (!requested.add(item.uri)) return
        viewModelScope.launch {
            runCatching { albumRepository.thumbnailUrl(item.uri) }
                .onSuccess { url -> thumbnails.update { it + (item.uri to url) } }
        }
    }
}
