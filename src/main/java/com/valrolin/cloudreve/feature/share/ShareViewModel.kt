package com.valrolin.cloudreve.feature.share

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.koin.core.module.dsl.*
import org.koin.dsl.*

data class ShareUiState(
    val uri: String = "",
    val isLoading: Boolean = false,
    val link: ShareLink? = null,
    val failed: Boolean = false,
)

class ShareViewModel(private val repository: CloudreveRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(ShareUiState())
    val uiState: StateFlow<ShareUiState> = _uiState.asStateFlow()

    fun onUriChange(value: String) = _uiState.update { it.copy(uri = value, failed = false) }

    /** An invalid URI and a server failure both end in failed = true. */
    fun createShare() {
        if (_uiState.value.isLoading) return
        val uri = runCatching { CloudreveUri.parse(_uiState.value.uri) }.getOrElse {
            _uiState.update { it.copy(link = null, failed = true) }
            return
        }
        _uiState.update { it.copy(isLoading = true, link = null, failed = false) }
        viewModelScope.launch {
            val link = runCatching { repository.shareFiles(listOf(uri)) }.getOrNull()
            _uiState.update { it.copy(isLoading = false, link = link, failed = link == null) }
        }
    }
}

val shareModule = module {
    viewModel { ShareViewModel(repository = get()) }
}
