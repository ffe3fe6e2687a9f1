/*
 * Passes the selected tasks unchanged to the scheduler's batch retry as one suspending call.
 */
package com.valrolin.cloudreve.ui

import com.valrolin.cloudreve.core.domain.model.TransferTask
import com.valrolin.cloudreve.core.transfer.TransferScheduler

/** 批量重试选中的任务。 */
internal suspend fun retrySelectedUploads(
    scheduler: TransferScheduler,
    targetTasks: List<TransferTask>,
) {
    scheduler.retryUploads(targetTasks)
}
