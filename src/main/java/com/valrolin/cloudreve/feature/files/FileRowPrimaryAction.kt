/*
 * Click handler for a file row. In selection mode it toggles the file's selection. Otherwise it
 * opens the file according to its type, so an image tapped in selection mode is toggled, not
 * opened.
 */
package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.domain.model.FileType

internal class FileRowPrimaryAction(
    private val selectionActive: Boolean,
    private val onToggleSelection: (FileNode) -> Unit,
    private val file: FileNode,
    private val onOpenFolder: (FileNode) -> Unit,
    private val onOpenImage: (FileNode) -> Unit,
    private val onOpenAudio: (FileNode) -> Unit,
    private val onOpenFileDetails: (FileNode) -> Unit,
) : () -> Unit {
   override fun invoke() {
      if (selectionActive) {
         onToggleSelection(file)
      } else {
         // Only Folder, Image and Audio have their own openers; every other type falls through to
         // the details callback.
         when (file.type) {
            FileType.Folder -> onOpenFolder(file)
            FileType.Image -> onOpenImage(file)
            FileType.Audio -> onOpenAudio(file)
            else -> onOpenFileDetails(file)
         }
      }
   }
}
