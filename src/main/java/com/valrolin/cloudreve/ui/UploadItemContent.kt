/*
 * Draws one transfer task card in a lazy list row and ties its gestures to a shared set of
 * selected IDs. UploadItemContentType turns a per-task content type function into a lookup by
 * index over the same list.
 */
package com.valrolin.cloudreve.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.TransferTask

internal class UploadItemContentType(
    private val contentType: (TransferTask) -> Any?,
    private val items: List<TransferTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * A tap toggles the selection only while selection mode is on; a long press always adds the task
 * and never removes it.
 */
@Composable
internal fun LazyItemScope.UploadItemContent(
    items: List<TransferTask>,
    selectionActive: Boolean,
    selectedIds: MutableState<Set<String>>,
    index: Int,
) {
    val task = items[index]
    TransferTaskCard(
        task = task,
        selectionMode = selectionActive,
        selected = selectedIds.value.contains(task.id),
        onToggleSelection = { toggleSelection(selectedIds, task) },
        onCardClick = {
            if (selectionActive) {
                toggleSelection(selectedIds, task)
            }
        },
        onLongClick = { selectTask(selectedIds, task) },
    )
}
