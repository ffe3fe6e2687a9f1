/*
 * Holds everything shareFile needs and exposes it as a no-argument function, so a menu item can
 * trigger sharing with a single call.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import kotlinx.coroutines.CoroutineScope

internal class ShareFileAction(
    private val scope: CoroutineScope,
    private val repository: CloudreveRepository,
    private val currentFile: MutableState<FileNode?>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * currentFile is passed as its MutableState holder, not a snapshot, so it reflects the latest
     * selection when invoked.
     */
    override fun invoke() {
        shareFile(
            scope,
            repository,
            currentFile,
            context,
            errorMessage,
        )
    }
}
