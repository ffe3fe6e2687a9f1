/*
 * Holds login form fields, a loading flag, and errors as text or an Int resource.
 */
package com.valrolin.cloudreve.feature.auth

data class AuthUiState(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val twoFactorCode: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val errorRes: Int? = null,
)
