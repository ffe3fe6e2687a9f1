package com.valrolin.cloudreve.feature.files

import android.content.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import androidx.lifecycle.compose.*
import com.valrolin.cloudreve.R as AppR
import com.valrolin.cloudreve.core.domain.model.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun FilesRoute(
    contentPadding: PaddingValues,
    onOpenFolder: (FileNode) -> Unit,
    onOpenImage: (FileNode) -> Unit,
    onOpenAudio: (FileNode) -> Unit,
    onOpenFileDetail: (FileNode) -> Unit,
    viewModel: FilesViewModel,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val activity = LocalView.current.context
    val listState = rememberLazyListState()
    var confirmDelete by remember { mutableStateOf(false) }
    val files = state.visibleFiles
    val selectionActive = state.selectedUris.isNotEmpty()

    LaunchedEffect(listState, files) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { files.getOrNull(it.index) } }
            .collect { visible -> visible.filter { it.type == FileType.Image && it.thumbnailUrl == null }.forEach(viewModel::ensureThumbnail) }
    }
    val shareTitle = stringResource(R.string.files_action_share)
    LaunchedEffect(state.shareLink) {
        val link = state.shareLink ?: return@LaunchedEffect
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.url)
        activity.startActivity(Intent.createChooser(send, shareTitle))
        viewModel.clearShareLink()
    }

    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        TextField(
            value = state.query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            label = stringResource(R.string.files_search_label),
            trailingIcon = if (state.query.isEmpty()) null else {
                { IconButton(onClick = { viewModel.onQueryChange("") }, content = ComposableSingletonsFilesScreenKt.closeSearchIcon) }
            },
        )
        val hint = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        if (state.query.isNotEmpty()) {
            Text(stringResource(R.string.files_search_count, files.size), hint, MiuixTheme.colorScheme.onSurfaceVariantSummary)
        }
        state.errorRes?.let { Text(stringResource(it), hint, MiuixTheme.colorScheme.error) }
        if (selectionActive) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(stringResource(R.string.files_clear_selection), viewModel::clearSelection)
                TextButton(stringResource(R.string.files_action_delete), { confirmDelete = true })
                TextButton(stringResource(R.string.files_action_download), viewModel::downloadSelected)
                TextButton(stringResource(R.string.files_action_share), viewModel::shareSelected)
            }
        }
        PullToRefresh(
            isRefreshing = state.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.weight(1f),
            refreshTexts = listOf(
                stringResource(R.string.files_pull_refresh_pull),
                stringResource(R.string.files_pull_refresh_release),
                stringResource(R.string.files_pull_refresh_refreshing),
                stringResource(R.string.files_pull_refresh_done),
            ),
        ) {
            LazyColumn(Modifier.fillMaxSize(), listState) {
                if (state.files.isEmpty() && !state.isRefreshing) {
                    item {
                        Text(stringResource(R.string.files_empty_refresh), Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center)
                    }
                }
                items(
                    files.size,
                    key = FilesItemKeys({ it.uri.value }, files),
                    contentType = FilesItemContentTypes({ it.type }, files),
                    itemContent = FilesItemContent(
                        files, state, selectionActive, viewModel::toggleSelection,
                        onOpenFolder, onOpenImage, onOpenAudio, onOpenFileDetail,
                    )::invoke,
                )
            }
        }
    }

    if (confirmDelete) {
        Dialog(onDismissRequest = { confirmDelete = false }) {
            Card {
                Text(stringResource(R.string.files_delete_count, state.selectedUris.size), Modifier.padding(24.dp))
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(stringResource(AppR.string.files_cancel), { confirmDelete = false })
                    TextButton(stringResource(R.string.files_action_delete), {
                        confirmDelete = false
                        viewModel.deleteSelected()
                    })
                }
            }
        }
    }
}
