/*
 * Adapts a per-file key function into an index-based one; the index must lie within items.
 */
package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.FileNode

class FilesItemKeys(private val key: (FileNode) -> Any, private val items: List<FileNode>) : (Int) -> Any {
   override fun invoke(i: Int): Any {
      return key(items[i])
   }
}
