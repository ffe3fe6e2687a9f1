/*
 * Lets the user type a file uri and request a share link. ShareViewModel does the request. The
 * screen shows the link in a card on success or an error text on failure. The typed uri lives only
 * in remembered composition state.
 */
package com.valrolin.cloudreve.feature.share

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun ShareRoute(contentPadding: PaddingValues) {
    val viewModel: ShareViewModel = koinViewModel()
    val result by viewModel.result.collectAsStateWithLifecycle()
    var uri by remember { mutableStateOf("") }
    Column(Modifier.padding(contentPadding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextField(uri, { uri = it }, Modifier.fillMaxWidth(), label = stringResource(R.string.share_uri_label))
        Button({ viewModel.createShare(uri) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.share_create_button)) }
        // A null result, meaning nothing requested or a request still running, shows nothing.
        // onSuccess returns the same Result, so onFailure can chain on it.
        result?.onSuccess { Card { BasicComponent(it.url) } }?.onFailure {
            Text(stringResource(R.string.share_error_failed), color = MiuixTheme.colorScheme.error)
        }
    }
}
