/*
 * Sign-in form bound to AuthViewModel: each field writes back through its change handler, and the
 * button starts sign-in. While loading, the button is disabled and shows a spinner.
 */
package com.valrolin.cloudreve.feature.auth

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun AuthRoute(contentPadding: PaddingValues) {
    val viewModel: AuthViewModel = koinViewModel()
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val fill = Modifier.fillMaxWidth()
    Column(
        Modifier.padding(contentPadding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextField(state.serverUrl, viewModel::onServerUrlChange, fill, label = stringResource(R.string.auth_server_url_label))
        TextField(state.username, viewModel::onUsernameChange, fill, label = stringResource(R.string.auth_email_label))
        // The password is masked only on screen; the state still holds the plain text.
        TextField(
            state.password, viewModel::onPasswordChange, fill,
            label = stringResource(R.string.auth_password_label), visualTransformation = PasswordVisualTransformation(),
        )
        TextField(state.twoFactorCode, viewModel::onTwoFactorCodeChange, fill, label = stringResource(R.string.auth_two_factor_label))
        (state.errorMessage?.ifBlank { null } ?: state.errorRes?.let { stringResource(it) })?.let {
            Text(it, color = MiuixTheme.colorScheme.error)
        }
        Button(viewModel::signIn, fill, enabled = !state.isLoading) {
            if (state.isLoading) InfiniteProgressIndicator() else Text(stringResource(R.string.auth_sign_in_button))
        }
    }
}
