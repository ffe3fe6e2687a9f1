/*
 * View model for one folder's file list. It combines the repository's file stream with the search
 * query into full and filtered lists, and keeps the selection as a set of URIs. Uploads and
 * downloads go to TransferScheduler. Suspending actions run through launchAction, which sets or
 * clears the error and ends the refreshing state; synchronous enqueue calls set an error only if
 * they throw.
 */
package com.valrolin.cloudreve.feature.files

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.common.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import com.valrolin.cloudreve.core.transfer.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

data class FilesUiState(
    val files: List<FileNode> = emptyList(),
    val visibleFiles: List<FileNode> = emptyList(),
    val query: String = "",
    val isRefreshing: Boolean = false,
    val errorRes: Int? = null,
    val selectedUris: Set<CloudreveUri> = emptySet(),
    val thumbnailUrls: Map<CloudreveUri, String> = emptyMap(),
    val thumbnailCacheGeneration: Int = 0,
)

class FilesViewModel(
    private val repository: CloudreveRepository,
    private val transferScheduler: TransferScheduler,
    private val dispatchers: DispatchersProvider,
    private val initialPath: CloudreveUri,
) : ViewModel() {
    private val _uiState = MutableStateFlow(FilesUiState())
    val uiState: StateFlow<FilesUiState> = _uiState
    // URIs already asked for a thumbnail; entries are never removed, so a file is requested at
    // most once even when the request fails.
    private val thumbnailRequests = mutableSetOf<CloudreveUri>()

    init {
        viewModelScope.launch {
            // distinctUntilChanged keeps selection and thumbnail updates from refiltering;
            // matching is a case-insensitive substring test, so an empty query matches every name.
            combine(repository.observeFiles(initialPath), _uiState.map { it.query }.distinctUntilChanged()) { files, query ->
                FilesSnapshot(files, files.filter { it.name.contains(query, ignoreCase = true) })
            }.collect { snapshot -> _uiState.update { it.copy(files = snapshot.files, visibleFiles = snapshot.visibleFiles) } }
        }
        // The first refresh runs after the observer above is launched.
        refresh()
    }

    fun refresh() {
        _uiState.update { it.copy(isRefreshing = true) }
        // launchAction clears isRefreshing whether the refresh succeeds or fails.
        launchAction(R.string.files_error_refresh_failed) { repository.refreshFiles(initialPath) }
    }

    fun onQueryChange(query: String) = _uiState.update { it.copy(query = query) }

    fun toggleSelection(file: FileNode) = _uiState.update {
        it.copy(selectedUris = if (file.uri in it.selectedUris) it.selectedUris - file.uri else it.selectedUris + file.uri)
    }

    fun clearSelection() = _uiState.update { it.copy(selectedUris = emptySet()) }

    fun enqueueUploads(sourceUris: List<String>) =
        enqueue(R.string.files_error_upload_failed) { transferScheduler.enqueueUploads(initialPath, sourceUris) }

    fun enqueueDirectoryUpload(treeUri: String) =
        enqueue(R.string.files_error_upload_failed) { transferScheduler.enqueueDirectoryUpload(initialPath, treeUri) }

    fun createFolder(name: String) = create(name, repository::createFolder)

    fun createFile(name: String) = create(name, repository::createFile)

    fun deleteSelected() = launchAction(R.string.files_error_delete_failed) {
        // The selection is cleared only after the delete succeeds; on failure it stays and the
        // error shows.
        repository.deleteFiles(_uiState.value.selectedUris.toList())
        clearSelection()
    }

    fun downloadSelected() = enqueue(R.string.files_error_download_failed) {
        // Only selected files that are still in the full list are downloaded, one task each.
        _uiState.value.run { files.filter { it.uri in selectedUris } }.forEach(transferScheduler::enqueueDownload)
        clearSelection()
    }

    fun shareSelected(onShared: (ShareLink) -> Unit) = launchAction(R.string.files_error_share_failed) {
        onShared(repository.shareFiles(_uiState.value.selectedUris.toList()))
        clearSelection()
    }

    fun ensureThumbnail(file: FileNode) {
        if (!thumbnailRequests.add(file.uri)) return
        viewModelScope.launch(dispatchers.io) {
            val url = runCatching { repository.createThumbnailUrl(file.uri) }.getOrNull() ?: return@launch
            // Each loaded URL raises thumbnailCacheGeneration by one.
            _uiState.update {
                it.copy(thumbnailUrls = it.thumbnailUrls + (file.uri to url), thumbnailCacheGeneration = it.thumbnailCacheGeneration + 1)
            }
        }
    }

    private fun create(name: String, call: suspend (CloudreveUri, String) -> Unit) {
        // Blank names are ignored without an error; other names are trimmed before the call.
        if (name.isNotBlank()) launchAction(R.string.files_error_create_failed) { call(initialPath, name.trim()) }
    }

    private fun enqueue(errorRes: Int, block: () -> Unit) {
        // Only synchronous failures are caught here; failures inside scheduler jobs show up on
        // their tasks. A success does not clear an earlier error.
        if (runCatching(block).isFailure) _uiState.update { it.copy(errorRes = errorRes) }
    }

    private fun launchAction(errorRes: Int, block: suspend () -> Unit) {
        viewModelScope.launch {
            val failed = runCatching { block() }.isFailure
            _uiState.update { it.copy(errorRes = if (failed) errorRes else null, isRefreshing = false) }
        }
    }
}
