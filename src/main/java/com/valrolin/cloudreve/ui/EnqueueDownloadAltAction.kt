/*
 * Turns an enqueueDownload call into a parameterless function object that a screen can keep and
 * invoke on demand.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.transfer.TransferScheduler
import kotlinx.coroutines.CoroutineScope

internal class EnqueueDownloadAltAction(
    private val scope: CoroutineScope,
    private val transferScheduler: TransferScheduler,
    private val currentFile: MutableState<FileNode?>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * currentFile and errorMessage are forwarded as shared MutableState, so whatever the callee
     * reads or writes there is visible to the composable that built this action.
     */
    override fun invoke() {
        enqueueDownload(
            scope,
            transferScheduler,
            currentFile,
            context,
            errorMessage,
        )
    }
}
