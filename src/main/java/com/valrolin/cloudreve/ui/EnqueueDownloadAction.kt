/*
 * Wraps enqueueDownload as a () -> Unit, letting UI code pass it wherever a plain callback is
 * expected.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.transfer.TransferScheduler
import kotlinx.coroutines.CoroutineScope

internal class EnqueueDownloadAction(
    private val scope: CoroutineScope,
    private val transferScheduler: TransferScheduler,
    private val currentFile: MutableState<FileNode?>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call forwards the same captured scope, scheduler, state holders and context, so
     * repeated taps reuse them rather than capturing new ones.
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
