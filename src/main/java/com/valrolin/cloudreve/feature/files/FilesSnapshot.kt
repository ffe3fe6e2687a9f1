/*
 * Groups the full file list, a visible file list and a set of available URIs, which defaults to
 * empty.
 */
package com.valrolin.cloudreve.feature.files

import com.valrolin.cloudreve.core.domain.model.CloudreveUri
import com.valrolin.cloudreve.core.domain.model.FileNode

internal data class FilesSnapshot(
   val files: List<FileNode>,
   val visibleFiles: List<FileNode>,
   val availableUris: Set<CloudreveUri> = emptySet()
)
