/*
 * Feeds tasks into a lazy list keyed by task ID with status as content type, and edits the shared
 * selected-ID set. Each edit assigns a new set instead of mutating the old one, so the state
 * change is seen and recomposes.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.TransferTask

/** 传输任务列表项，以任务 ID 作为列表 key。 */
internal fun LazyListScope.uploadProgressItems(
    items: List<TransferTask>,
    selectionActive: Boolean,
    selectedIds: MutableState<Set<String>>,
) {
    items(
        key = UploadItemKey({ task -> task.id }, items),
        contentType = UploadItemContentType({ task -> task.status }, items),
        count = items.size,
    ) { index ->
        UploadItemContent(items, selectionActive, selectedIds, index)
    }
}

internal fun toggleSelection(selectedIds: MutableState<Set<String>>, task: TransferTask) {
    val currentSelection = selectedIds.value
    // With {a, b}, toggling b gives {a} and toggling c gives {a, b, c}.
    selectedIds.value = if (currentSelection.contains(task.id)) {
        currentSelection - task.id
    } else {
        currentSelection + task.id
    }
}

internal fun selectTask(selectedIds: MutableState<Set<String>>, task: TransferTask) {
    selectedIds.value = selectedIds.value + task.id
}
