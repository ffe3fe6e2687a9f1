/*
 * Callback object that, when invoked, toggles the selection of the one file it was built with.
 */
package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.FileNode

internal class FileRowCheckAction(private val onToggleSelection: (FileNode) -> Unit, private val file: FileNode) : () -> Unit {
   override fun invoke() {
      onToggleSelection(file)
   }
}
