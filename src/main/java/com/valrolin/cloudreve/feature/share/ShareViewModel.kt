/*
 * Holds the outcome of the latest share request as a nullable Result. null means no request has
 * finished since the last tap.
 */
package com.valrolin.cloudreve.feature.share

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.domain.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.koin.core.module.dsl.*
import org.koin.dsl.*

class ShareViewModel(private val repository: CloudreveRepository) : ViewModel() {
    private val _result = MutableStateFlow<Result<ShareLink>?>(null)

    val result = _result.asStateFlow()

    fun createShare(uri: String) {
        // Cleared first so the previous link or error disappears while the new request runs.
        _result.value = null
        // Parsing inside runCatching turns a malformed uri into a failure result. With overlapping
        // taps, whichever request finishes last writes the value.
        viewModelScope.launch { _result.value = runCatching { repository.shareFiles(listOf(CloudreveUri.parse(uri))) } }
    }
}

val shareModule = module { viewModelOf(::ShareViewModel) }
