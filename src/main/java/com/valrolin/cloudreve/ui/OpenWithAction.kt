/*
 * Binds an openWith call to its five dependencies and exposes it as a () -> Unit for use as an
 * event callback.
 */
package com.valrolin.cloudreve.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.domain.repository.CloudreveRepository
import kotlinx.coroutines.CoroutineScope

internal class OpenWithAction(
    private val scope: CoroutineScope,
    private val repository: CloudreveRepository,
    private val currentFile: MutableState<FileNode?>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * The state holders are forwarded rather than read here, so the file used is the one current
     * at invocation time.
     */
    override fun invoke() {
        openWith(
            scope,
            repository,
            currentFile,
            context,
            errorMessage,
        )
    }
}
