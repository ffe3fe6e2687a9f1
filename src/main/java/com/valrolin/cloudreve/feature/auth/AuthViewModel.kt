package com.valrolin.cloudreve.feature.auth

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.domain.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** On success the repository's activeSession flips and the app leaves this screen. */
class AuthViewModel(private val repository: CloudreveRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun onServerUrlChange(value: String) = edit { copy(serverUrl = value) }

    fun onUsernameChange(value: String) = edit { copy(username = value) }

    fun onPasswordChange(value: String) = edit { copy(password = value) }

    fun onTwoFactorCodeChange(value: String) = edit { copy(twoFactorCode = value) }

    fun signIn() {
        val form = _uiState.value
        if (form.isLoading) return
        if (form.serverUrl.isBlank() || form.username.isBlank() || form.password.isBlank()) {
            _uiState.update { it.copy(errorMessage = null, errorRes = R.string.auth_error_required_fields) }
            return
        }
        _uiState.update { it.copy(isLoading = true, errorMessage = null, errorRes = null) }
        viewModelScope.launch {
            runCatching {
                val code = form.twoFactorCode.trim().ifEmpty { null }
                repository.signIn(form.serverUrl.trim(), form.username.trim(), form.password, code)
            }.onSuccess {
                _uiState.update { it.copy(isLoading = false, password = "", twoFactorCode = "") }
            }.onFailure { e ->
                val message = e.message?.takeIf { it.isNotBlank() }
                val fallback = if (message == null) R.string.auth_error_sign_in_failed else null
                _uiState.update { it.copy(isLoading = false, errorMessage = message, errorRes = fallback) }
            }
        }
    }

    private fun edit(change: AuthUiState.() -> AuthUiState) =
        _uiState.update { it.change().copy(errorMessage = null, errorRes = null) }
}
