/*
 * Holds the sign-in form and sends it to the repository. Every edit clears the shown error before
 * applying its change. signIn checks the required fields before launching the request on
 * viewModelScope.
 */
package com.valrolin.cloudreve.feature.auth

import androidx.lifecycle.*
import com.valrolin.cloudreve.core.domain.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class AuthViewModel(private val repository: CloudreveRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState = _uiState.asStateFlow()

    fun onServerUrlChange(value: String) = edit { copy(serverUrl = value) }

    fun onUsernameChange(value: String) = edit { copy(username = value) }

    fun onPasswordChange(value: String) = edit { copy(password = value) }

    fun onTwoFactorCodeChange(value: String) = edit { copy(twoFactorCode = value) }

    fun signIn() {
        // The form is read once, so edits made while the request runs do not change what is sent.
        val form = _uiState.value
        if (form.serverUrl.isBlank() || form.username.isBlank() || form.password.isBlank()) {
            return edit { copy(errorRes = R.string.auth_error_required_fields) }
        }
        edit { copy(isLoading = true) }
        viewModelScope.launch {
            val error = runCatching {
                // A blank two-factor code is sent as null.
                repository.signIn(form.serverUrl, form.username, form.password, form.twoFactorCode.ifBlank { null })
            }.exceptionOrNull()
            // On failure both the exception message and a generic resource are set; on success
            // both end up null.
            edit { copy(isLoading = false, errorMessage = error?.message, errorRes = error?.let { R.string.auth_error_sign_in_failed }) }
        }
    }

    private fun edit(change: AuthUiState.() -> AuthUiState) =
        _uiState.update { it.copy(errorMessage = null, errorRes = null).change() }
}
