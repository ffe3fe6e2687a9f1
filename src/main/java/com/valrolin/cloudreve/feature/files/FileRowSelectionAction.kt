/*
 * Callback object that toggles selection of its captured file; FilesItemContent uses it for the
 * row's long-click.
 */
package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.FileNode

internal class FileRowSelectionAction(private val onToggleSelection: (FileNode) -> Unit, private val file: FileNode) : () -> Unit {
   override fun invoke() {
      onToggleSelection(file)
   }
}
