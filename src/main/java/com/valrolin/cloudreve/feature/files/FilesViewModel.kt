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
    val shareLink: ShareLink? = null,
)

class FilesViewModel(
    private val repository: CloudreveRepository,
    private val transferScheduler: TransferScheduler,
    private val dispatchers: DispatchersProvider,
    private val initialPath: CloudreveUri,
) : ViewModel() {
    private val _uiState = MutableStateFlow(FilesUiState())
    val uiState: StateFlow<FilesUiState> = _uiState.asStateFlow()
    private val thumbnailRequests = mutableSetOf<CloudreveUri>()

    init {
        viewModelScope.launch {
            combine(repository.observeFiles(initialPath), _uiState.map { it.query }.distinctUntilChanged()) { files, query ->
                FilesSnapshot(files, files.filter { it.name.contains(query, ignoreCase = true) })
            }.collect { snapshot -> _uiState.update { it.copy(files = snapshot.files, visibleFiles = snapshot.visibleFiles) } }
        }
        viewModelScope.launch {
            transferScheduler.tasks.map { tasks ->
                tasks.count { it.type == TransferType.Upload && it.status == TransferStatus.Completed && it.target.startsWith(initialPath.value) }
            }.distinctUntilChanged().drop(1).collect { refresh() }
        }
        refresh()
    }

    fun refresh() {
        _uiState.update { it.copy(isRefreshing = true) }
        launchAction(R.string.files_error_refresh_failed) {
            try {
                repository.refreshFiles(initialPath)
            } finally {
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun onQueryChange(query: String) = _uiState.update { it.copy(query = query) }

    fun toggleSelection(file: FileNode) = _uiState.update {
        it.copy(selectedUris = if (file.uri in it.selectedUris) it.selectedUris - file.uri else it.selectedUris + file.uri)
    }

    fun clearSelection() = _uiState.update { it.copy(selectedUris = emptySet()) }

    fun enqueueUploads(sourceUris: List<String>) = enqueue { transferScheduler.enqueueUploads(initialPath, sourceUris) }

    fun enqueueDirectoryUpload(treeUri: String) = enqueue { transferScheduler.enqueueDirectoryUpload(initialPath, treeUri) }

    fun createFolder(name: String) = create(name, repository::createFolder)

    fun createFile(name: String) = create(name, repository::createFile)

    fun deleteSelected() {
        val uris = _uiState.value.selectedUris.toList()
        if (uris.isEmpty()) return
        launchAction(R.string.files_error_delete_failed) {
            repository.deleteFiles(uris)
            clearSelection()
        }
    }

    fun downloadSelected() {
        val state = _uiState.value
        val files = state.files.filter { it.uri in state.selectedUris }
        if (files.isEmpty()) return
        if (runCatching { files.forEach(transferScheduler::enqueueDownload) }.isFailure) {
            _uiState.update { it.copy(errorRes = R.string.files_error_download_failed) }
        }
        clearSelection()
    }

    fun shareSelected() {
        val uris = _uiState.value.selectedUris.toList()
        if (uris.isEmpty()) return
        launchAction(R.string.files_error_share_failed) {
            val link = repository.shareFiles(uris)
            _uiState.update { it.copy(shareLink = link, selectedUris = emptySet()) }
        }
    }

    fun clearShareLink() = _uiState.update { it.copy(shareLink = null) }

    /** Asks once per file; a failure leaves the row without a thumbnail. */
    fun ensureThumbnail(file: FileNode) {
        if (!thumbnailRequests.add(file.uri)) return
        viewModelScope.launch {
            runCatching { withContext(dispatchers.io) { repository.createThumbnailUrl(file.uri) } }.onSuccess { url ->
                _uiState.update {
                    it.copy(thumbnailUrls = it.thumbnailUrls + (file.uri to url), thumbnailCacheGeneration = it.thumbnailCacheGeneration + 1)
                }
            }
        }
    }

    private fun create(name: String, call: suspend (CloudreveUri, String) -> Unit) {
        if (name.isBlank()) return
        launchAction(R.string.files_error_create_failed) { call(initialPath, name.trim()) }
    }

    private fun enqueue(block: () -> Unit) {
        if (runCatching(block).isFailure) _uiState.update { it.copy(errorRes = R.string.files_error_upload_failed) }
    }

    private fun launchAction(errorRes: Int, block: suspend () -> Unit) {
        viewModelScope.launch {
            val failed = runCatching { withContext(dispatchers.io) { block() } }.isFailure
            _uiState.update { it.copy(errorRes = if (failed) errorRes else null) }
        }
    }
}
