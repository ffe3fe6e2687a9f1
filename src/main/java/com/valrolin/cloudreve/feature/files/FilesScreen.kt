/*
 * File list screen for one folder, driven by FilesViewModel. A search field filters names, an
 * action bar appears once any file is selected, and pull to refresh reloads the folder. The screen
 * watches which rows are on screen and requests thumbnails only for visible images. Delete asks
 * for confirmation in a dialog, and share sends the returned link through the system chooser.
 */
package com.valrolin.cloudreve.feature.files

import android.content.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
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
    val state = viewModel.uiState.collectAsStateWithLifecycle().value
    val activity = LocalView.current.context
    val listState = rememberLazyListState()
    var confirmDelete by remember { mutableStateOf(false) }
    val files = state.visibleFiles
    val selectionActive = state.selectedUris.isNotEmpty()
    val shareTitle = stringResource(R.string.files_action_share)
    // Restarts when the list state or file list changes, and snapshotFlow emits again whenever the
    // visible rows change; row indexes map into the filtered files.
    LaunchedEffect(listState, files) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { files.getOrNull(it.index) } }
            .collect { visible -> visible.filter { it.type == FileType.Image }.forEach(viewModel::ensureThumbnail) }
    }

    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        TextField(
            state.query, viewModel::onQueryChange, Modifier.fillMaxWidth().padding(16.dp, 8.dp), stringResource(R.string.files_search_label),
            trailingIcon = if (state.query.isEmpty()) null else {
                { IconButton({ viewModel.onQueryChange("") }, content = ComposableSingletonsFilesScreenKt.closeSearchIcon) }
            },
        )
        val hint = Modifier.padding(16.dp, 4.dp)
        // The match count shows only while searching.
        if (state.query.isNotEmpty()) Text(stringResource(R.string.files_search_count, files.size), hint)
        state.errorRes?.let { Text(stringResource(it), hint, MiuixTheme.colorScheme.error) }
        if (selectionActive) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                TextButton(stringResource(R.string.files_clear_selection), viewModel::clearSelection)
                TextButton(stringResource(R.string.files_action_delete), { confirmDelete = true })
                TextButton(stringResource(R.string.files_action_download), viewModel::downloadSelected)
                // The chooser title is read during composition, since the share callback runs
                // outside it.
                TextButton(shareTitle, {
                    viewModel.shareSelected { link ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.url)
                        activity.startActivity(Intent.createChooser(send, shareTitle))
                    }
                })
            }
        }
        PullToRefresh(
            state.isRefreshing, viewModel::refresh, Modifier.weight(1f),
            listOf(
                R.string.files_pull_refresh_pull,
                R.string.files_pull_refresh_release,
                R.string.files_pull_refresh_refreshing,
                R.string.files_pull_refresh_done,
            ).map { stringResource(it) },
        ) {
            LazyColumn(Modifier.fillMaxSize(), listState) {
                // The empty hint checks the unfiltered list, so a search with no matches shows
                // only a count of zero.
                if (state.files.isEmpty() && !state.isRefreshing) {
                    item { Text(stringResource(R.string.files_empty_refresh), Modifier.padding(32.dp)) }
                }
                // Rows are keyed by the file URI's value and typed by file type, through helpers
                // built from these lambdas over files.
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
        // Dismissing the dialog only closes it; the delete button closes it first and then calls
        // deleteSelected.
        Dialog({ confirmDelete = false }) {
            Card {
                Text(stringResource(R.string.files_delete_count, state.selectedUris.size), Modifier.padding(24.dp))
                Row(Modifier.padding(8.dp)) {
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
