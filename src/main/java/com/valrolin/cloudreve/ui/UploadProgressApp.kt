package com.valrolin.cloudreve.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.compose.*
import com.valrolin.cloudreve.R
import com.valrolin.cloudreve.core.domain.model.*
import com.valrolin.cloudreve.core.transfer.*
import com.valrolin.cloudreve.core.ui.*
import kotlinx.coroutines.*
import org.koin.compose.*
import top.yukonga.miuix.kmp.basic.*
import top.yukonga.miuix.kmp.theme.*

@Composable
fun UploadProgressApp(onBack: () -> Unit) {
    val scheduler: TransferScheduler = koinInject()
    val tasks by scheduler.tasks.collectAsStateWithLifecycle()
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val selectionActive = selectedIds.value.isNotEmpty()
    val scope = rememberCoroutineScope()
    fun onSelected(action: suspend (TransferScheduler, List<TransferTask>) -> Unit) {
        val picked = tasks.filter { it.id in selectedIds.value }
        selectedIds.value = emptySet()
        scope.launch { action(scheduler, picked) }
    }
    MiuixCloudreveTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = stringResource(R.string.files_action_transfers),
                    navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsUploadProgressActivity.back_icon) },
                    actions = {
                        if (selectionActive) {
                            TextButton(stringResource(R.string.transfers_retry), {
                                onSelected { s, picked -> retrySelectedUploads(s, picked.filter { it.type == TransferType.Upload }) }
                            }, Modifier.padding(horizontal = 8.dp))
                            TextButton(stringResource(R.string.transfers_delete), { onSelected(::deleteSelectedTransfers) }, Modifier.padding(horizontal = 8.dp))
                        }
                    },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                uploadProgressItems(tasks, selectionActive, selectedIds)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TransferTaskCard(
    task: TransferTask,
    selectionMode: Boolean,
    selected: Boolean,
    onToggleSelection: () -> Unit,
    onCardClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .combinedClickable(onLongClick = onLongClick, onClick = onCardClick),
    ) {
        Row(Modifier.padding(16.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f), Arrangement.spacedBy(6.dp)) {
                Text(task.name, maxLines = 1)
                val status = when (task.status) {
                    TransferStatus.Queued -> R.string.transfers_status_queued
                    TransferStatus.Running -> R.string.transfers_status_running
                    TransferStatus.Completed -> R.string.transfers_status_completed
                    TransferStatus.Failed -> R.string.transfers_status_failed
                }
                Text(stringResource(status), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.footnote1)
                LinearProgressIndicator(task.progress)
            }
            if (selectionMode) Checkbox(selected, { onToggleSelection() })
        }
    }
}
