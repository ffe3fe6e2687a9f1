/*
 * Album view model that merges the repository's media stream with the search query, sync flag and
 * loaded thumbnails into grid state. The state is computed on the default dispatcher and shared
 * while collected. Only one sync runs at a time, and it reports progress, completion and failure
 * through the notification controller.
 */
package com.valrolin.cloudreve.feature.preview

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

data class AlbumUiState(val items: List<AlbumGridItem> = emptyList(), val photoCount: Int = 0, val isSyncing: Boolean = false)

class AlbumViewModel(
    private val albumRepository: CloudreveAlbumRepository,
    private val notifications: AlbumSyncNotificationController,
    dispatchers: DispatchersProvider,
) : ViewModel() {
    private val query = MutableStateFlow("")
    private val syncing = MutableStateFlow(false)
    private val thumbnails = MutableStateFlow(mapOf<CloudreveUri, String>())
    private val requested = mutableSetOf<CloudreveUri>()

    val state =
        combine(albumRepository.observeMedia(), query, syncing, thumbnails) { media, text, isSyncing, loaded ->
            val matches = media.filterByName(text).map { it.copy(thumbnailUrl = loaded[it.uri] ?: it.thumbnailUrl) }
            AlbumUiState(matches.toAlbumGridItems(), matches.size, isSyncing)
        }.flowOn(dispatchers.default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AlbumUiState())

    init {
        if (albumRepository.needsSync) sync()
    }

    fun onQueryChange(value: String) {
        query.value = value
    }

    fun sync() {
        // compareAndSet makes a call during a running sync return at once.
        if (!syncing.compareAndSet(expect = false, update = true)) return
        notifications.showProgress()
        viewModelScope.launch {
            runCatching { albumRepository.sync() }
                .onSuccess(notifications::showCompleted)
                .onFailure { if (isActive) notifications.showFailed() else notifications.dismiss() }
            syncing.value = false
        }
    }

    fun ensureThumbnail(item: AlbumMediaItem) {
        // Each URI is requested once; failures are dropped and never retried.
        if (!requested.add(item.uri)) return
        viewModelScope.launch {
            runCatching { albumRepository.thumbnailUrl(item.uri) }.onSuccess { url -> thumbnails.update { it + (item.uri to url) } }
        }
    }
}
