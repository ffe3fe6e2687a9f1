/*
 * Adapts a per-file content-type function into an index-based one by reading items at that index.
 */
package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.FileNode

class FilesItemContentTypes(private val contentType: (FileNode) -> Any?, private val items: List<FileNode>) : (Int) -> Any? {
   override fun invoke(i: Int): Any? {
      return contentType(items[i])
   }
}
