package com.valrolin.cloudreve.feature.settings

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.domain.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.koin.core.module.dsl.*
import org.koin.dsl.*

class SettingsViewModel(
    private val repository: CloudreveRepository,
    private val languageController: AppLanguageController,
) : ViewModel() {
    val language: StateFlow<AppLanguage> = languageController.currentLanguage

    fun setLanguage(language: AppLanguage) = languageController.setLanguage(language)

    /** The repository drops the stored session even when the server call fails. */
    fun signOut() {
        viewModelScope.launch { runCatching { repository.signOut() } }
    }
}

val settingsModule = module {
    viewModel { SettingsViewModel(repository = get(), languageController = get()) }
}
