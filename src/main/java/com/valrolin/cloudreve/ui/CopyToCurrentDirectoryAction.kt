/*
 * Packages a copyToCurrentDirectory call as a no-argument function object that a click handler can
 * hold and run later.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import kotlinx.coroutines.CoroutineScope

internal class CopyToCurrentDirectoryAction(
    private val scope: CoroutineScope,
    private val repository: CloudreveRepository,
    private val currentFile: MutableState<FileNode?>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * The MutableState holders are passed themselves, not their values, so the callee can read the
     * file that is current when this runs, not when it was built.
     */
    override fun invoke() {
        copyToCurrentDirectory(
            scope,
            repository,
            currentFile,
            context,
            errorMessage,
        )
    }
}
