/*
 * Renders one row of the file list by index. It looks up the file and checks whether its URI is in
 * the selected set. It then builds the row's click, long-click and check callbacks and hands them
 * to FileRow with a thumbnail URL.
 */
package com.valrolin.cloudreve.feature.files

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrolin.cloudreve.core.domain.model.FileNode
import com.valrolin.cloudreve.core.ui.FileRow

class FilesItemContent(
   private val items: List<FileNode>,
   private val state: FilesUiState,
   private val selectionActive: Boolean,
   private val onToggleSelection: (FileNode) -> Unit,
   private val onOpenFolder: (FileNode) -> Unit,
   private val onOpenImage: (FileNode) -> Unit,
   private val onOpenAudio: (FileNode) -> Unit,
   private val onOpenFileDetails: (FileNode) -> Unit
) {
   @Composable
   operator fun invoke(
      scope: LazyItemScope,
      index: Int
   ) {
      // index must lie within items; an out-of-range index throws.
      val file = items[index]
      val selected = state.selectedUris.contains(file.uri)
      // remember keeps the same action object across recompositions and builds a new one only when
      // a key changes, for example when selectionActive flips from false to true.
      val onClick = remember(
         selectionActive,
         onToggleSelection,
         file,
         onOpenFolder,
         onOpenImage,
         onOpenAudio,
         onOpenFileDetails
      ) {
         FileRowPrimaryAction(selectionActive, onToggleSelection, file, onOpenFolder, onOpenImage, onOpenAudio, onOpenFileDetails)
      }
      // Long-click and check both only toggle selection, so the toggle callback and the file are
      // their only keys.
      val onLongClick = remember(onToggleSelection, file) {
         FileRowSelectionAction(onToggleSelection, file)
      }
      val onCheck = remember(onToggleSelection, file) {
         FileRowCheckAction(onToggleSelection, file)
      }
      FileRow(
         file,
         selected,
         selectionActive,
         onClick,
         onLongClick,
         onCheck,
         Modifier.padding(horizontal = 16.dp),
         // A freshly loaded thumbnail URL takes precedence over the one stored on the file.
         state.thumbnailUrls[file.uri] ?: file.thumbnailUrl,
         state.thumbnailCacheGeneration
      )
   }
}
