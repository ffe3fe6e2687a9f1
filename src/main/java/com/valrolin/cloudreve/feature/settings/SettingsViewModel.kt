/*
 * Connects the settings screen to the language controller and the repository, and registers the
 * view model in a Koin module.
 */
package com.valrolin.cloudreve.feature.settings

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.common.locale.*
import com.valrolin.cloudreve.core.domain.repository.*
import kotlinx.coroutines.*
import org.koin.core.module.dsl.*
import org.koin.dsl.*

class SettingsViewModel(
    private val repository: CloudreveRepository,
    private val languageController: AppLanguageController,
) : ViewModel() {
    // The controller's flow is exposed as is, with no mapping, for the screen to collect.
    val language = languageController.currentLanguage

    fun setLanguage(language: AppLanguage) = languageController.setLanguage(language)

    fun signOut() {
        // Runs in viewModelScope, so it is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch { repository.signOut() }
    }
}

val settingsModule = module { viewModelOf(::SettingsViewModel) }
