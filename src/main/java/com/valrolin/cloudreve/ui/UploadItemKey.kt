/*
 * Turns a per-task key function into a lookup by index over the captured list.
 */
package com.valrolin.cloudreve.ui

import com.valrolin.cloudreve.core.domain.model.TransferTask

internal class UploadItemKey(
    private val key: (TransferTask) -> Any,
    private val items: List<TransferTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
