/*
 * Lists the transfer scheduler's tasks and lets the user select tasks to retry or delete. The task
 * list comes from the injected TransferScheduler's flow. Selection is a set of task ids held in
 * the composable and shared with the list items, and the top bar shows the actions only while that
 * set is non-empty. Each action gets the selected tasks and runs in a coroutine tied to this
 * composition.
 */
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

@Composable
fun UploadProgressApp(onBack: () -> Unit) {
    val scheduler: TransferScheduler = koinInject()
    val tasks = scheduler.tasks.collectAsStateWithLifecycle().value
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val scope = rememberCoroutineScope()
    // Resolves the selected ids against the current task list, so ids whose task has disappeared
    // are dropped. It clears the selection before the suspend action starts, which leaves
    // selection mode at once. The coroutine is cancelled if the screen leaves composition.
    fun onSelected(action: suspend (TransferScheduler, List<TransferTask>) -> Unit) {
        val picked = tasks.filter { it.id in selectedIds.value }
        selectedIds.value = emptySet()
        scope.launch { action(scheduler, picked) }
    }
    MiuixCloudreveTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    stringResource(R.string.files_action_transfers),
                    navigationIcon = { IconButton(onBack, content = ComposableSingletonsUploadProgressActivity.back_icon) },
                    actions = {
                        if (selectedIds.value.isNotEmpty()) {
                            // The retry and delete functions are passed by reference and take the
                            // scheduler and the picked tasks.
                            TextButton(stringResource(R.string.transfers_retry), { onSelected(::retrySelectedUploads) })
                            TextButton(stringResource(R.string.files_action_delete), { onSelected(::deleteSelectedTransfers) })
                        }
                    },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                // Selection mode is derived from whether any id is selected. The mutable set is
                // passed so items can add or remove their own id.
                uploadProgressItems(tasks, selectedIds.value.isNotEmpty(), selectedIds)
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
    Card(Modifier.padding(16.dp, 6.dp).combinedClickable(onLongClick = onLongClick, onClick = onCardClick)) {
        // Indexed by the status enum's ordinal, so this list must follow that enum's declaration
        // order. A fifth status would index past the end and throw.
        val status = listOf(
            R.string.transfers_status_queued,
            R.string.transfers_status_running,
            R.string.transfers_status_completed,
            R.string.transfers_status_failed,
        )[task.status.ordinal]
        BasicComponent(task.name, stringResource(status)) {
            // The checkbox is shown only in selection mode.
            if (selectionMode) Checkbox(selected, { onToggleSelection() })
        }
        LinearProgressIndicator(task.progress, Modifier.padding(16.dp, 0.dp, 16.dp, 12.dp))
    }
}
