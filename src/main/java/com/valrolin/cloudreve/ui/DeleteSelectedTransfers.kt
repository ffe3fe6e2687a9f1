/*
 * Maps the chosen tasks to their IDs and asks the scheduler to delete them in one call.
 */
package com.valrolin.cloudreve.ui

import com.valrolin.cloudreve.core.domain.model.TransferTask
import com.valrolin.cloudreve.core.transfer.TransferScheduler

/** 按任务 ID 删除选中的传输任务。 */
internal suspend fun deleteSelectedTransfers(
    scheduler: TransferScheduler,
    targetTasks: List<TransferTask>,
) {
    scheduler.deleteTransfers(targetTasks.map { transfer -> transfer.id })
}
