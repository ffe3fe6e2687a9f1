package com.valrolin.cloudreve.feature.share

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import com.valrolin.cloudreve.R as AppR
import org.koin.compose.viewmodel.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun ShareRoute(contentPadding: PaddingValues) {
    val viewModel: ShareViewModel = koinViewModel()
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().padding(contentPadding).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.share_create_title), style = MiuixTheme.textStyles.title2)
        TextField(state.uri, viewModel::onUriChange, Modifier.fillMaxWidth(), label = stringResource(R.string.share_uri_label))
        Button(onClick = viewModel::createShare, modifier = Modifier.fillMaxWidth(), enabled = !state.isLoading) {
            Text(stringResource(R.string.share_create_button))
        }
        if (state.isLoading) InfiniteProgressIndicator()
        if (state.failed) Text(stringResource(R.string.share_error_failed), color = MiuixTheme.colorScheme.error)
        state.link?.let { link ->
            Card(Modifier.fillMaxWidth()) {
                BasicComponent(
                    title = link.url,
                    summary = link.password?.takeIf { it.isNotBlank() }
                        ?.let { stringResource(AppR.string.share_link_password, it) },
                )
            }
        }
    }
}
